/*
 * A service that runs one task per distinct intent and hands out each running task's binder.
 * onStartCommand ignores an intent that is filter-equal to a running one. Otherwise it builds a
 * task of the subclass's type argument on a BackgroundExecutor and records the task's binder in
 * mCurrentTasks. onBind returns that binder, or a default binder when no task matches. When the
 * executor posts TASK_STOPPED, handleMessage drops the entry, calls completeWakefulIntent for the
 * intent, and stops the service once no task remains.
 */
package com.galnevik.internal.common.background;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.util.concurrent.ConcurrentHashMap;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public class BackgroundService<T extends BackgroundTask> extends Service {

    private static final String TAG = "BackgroundService";

    private static final int NOTIFICATION_ID = 1;

    private static final int NO_TASKS = -1;

    /**
     * onBind returns this binder when no task matches. queryLocalInterface on it yields null, so
     * BackgroundTask.getState takes the transact path, which this plain Binder does not answer.
     */
    private static final Binder DEFAULT_BINDER = getDefaultBinder();

    private final Callback mCallback;
    private final Handler mHandler;
    /**
     * A lookup key that is wrapped around each new intent, so it must never be stored in the map
     * itself.
     */
    private final IntentKey mIntentKey;
    /**
     * Maps an intent to its running task's binder. Keys compare by Intent.filterEquals, so extras
     * do not tell two intents apart.
     */
    private final ConcurrentHashMap<IntentKey, IBinder> mCurrentTasks;

    private Notification mNotification;
    private BackgroundExecutor mBackgroundExecutor;

    public BackgroundService() {
        super();
        mCallback = new Callback(this);
        // A Handler made this way uses the looper of the thread that constructs the service, so
        // TASK_STOPPED messages run on that thread.
        mHandler = new Handler(mCallback);
        mIntentKey = new IntentKey();
        mCurrentTasks = new ConcurrentHashMap<>();
        mNotification = null;

        mBackgroundExecutor = null;
    }

    @Override
    public final void onCreate() {
        mBackgroundExecutor = new BackgroundExecutor(mHandler);
        mNotification = getNotification();
    }

    @Override
    public final void onDestroy() {
        mBackgroundExecutor.close();
        mBackgroundExecutor = null;
        // The foreground was entered only when a notification exists, so only then is it left.
        if (null != mNotification) {
            stopForeground(true);
        }
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // An explicit intent may carry no action; it takes the default branch like any other.
        switch (null != intent.getAction() ? intent.getAction() : "") {
            default:
                // A null executor means onDestroy has run. For example, two starts whose intents
                // differ only in extras run a single task.
                if (null != mBackgroundExecutor
                        && !mCurrentTasks.containsKey(mIntentKey.wrap(intent))) {
                    // The service enters the foreground when the first task of an idle service
                    // starts, and leaves it only in onDestroy.
                    if (mCurrentTasks.isEmpty() && null != mNotification) {
                        startForeground(NOTIFICATION_ID, mNotification);
                    }

                    // When execute returns null (a reflection failure), no entry is recorded.
                    final BackgroundTask task = mBackgroundExecutor.execute(getGenericType(), this, intent);
                    if (null != task) {
                        // A key of its own: mIntentKey is rewrapped by every later lookup.
                        mCurrentTasks.put(new IntentKey().wrap(intent), task.getBinder());
                    }
                }
        }

        // With START_NOT_STICKY, a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Nullable
    protected Notification getNotification() {
        return null;
    }

    @SuppressWarnings("unchecked")
    private Class<T> getGenericType() {
        // This works only when the runtime class directly extends BackgroundService with a
        // concrete type argument, e.g. class S extends BackgroundService<MyTask>.
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    @Nullable
    @Override
    public final IBinder onBind(final Intent intent) {
        IBinder result = mCurrentTasks.get(mIntentKey.wrap(intent));
        if (null == result) {
            result = DEFAULT_BINDER;
        }
        return result;
    }

    private void handleMessage(@NonNull final Message msg) {
        switch (msg.what) {
            case BackgroundExecutor.TASK_STOPPED:
                // Removal uses the filter-equal key, so the entry goes away even if the stored key
                // wraps a different Intent object.
                mCurrentTasks.remove(mIntentKey.wrap((Intent) msg.obj));
                WakefulBroadcastReceiver.completeWakefulIntent((Intent) msg.obj);
                // Once the last task has been removed, the service stops itself; while tasks
                // remain it keeps running.
                checkForStop();
                break;
        }
    }

    private boolean checkForStop() {
        final boolean result;
        if (!mCurrentTasks.isEmpty()) {
            result = true;
        } else {
            stopSelf();
            result = false;
        }
        return result;
    }

    /**
     * Keys compare wrapped intents with filterEquals and hash them with filterHashCode, so two
     * keys agree exactly when their intents are filter-equal.
     */
    private static final class IntentKey {

        private Intent mIntent;

        IntentKey() {
            super();
            mIntent = null;
        }

        final IntentKey wrap(final Intent intent) {
            mIntent = intent;
            return this;
        }

        @Override
        public final boolean equals(final Object object) {
            if (mIntent == object) {
                return true;
            } else if (null != mIntent && object instanceof IntentKey) {
                final IntentKey intentKey = (IntentKey) object;
                return mIntent.filterEquals(intentKey.mIntent);
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            // A key with no wrapped intent falls back to identity hashing.
            return (null != mIntent) ? mIntent.filterHashCode() : super.hashCode();
        }

    }

    @NonNull
    private static Binder getDefaultBinder() {
        final Binder result;
        result = new Binder();
        result.attachInterface(null, BackgroundTask.TaskState.DESCRIPTOR);
        return result;
    }

    private static final class Callback implements Handler.Callback {

        /**
         * Weak, so queued messages do not keep a destroyed service alive.
         */
        private final WeakReference<BackgroundService> mService;

        Callback(@NonNull final BackgroundService service) {
            super();
            mService = new WeakReference<>(service);
        }

        @Override
        public final boolean handleMessage(@NonNull final Message msg) {
            final BackgroundService service = mService.get();
            if (null != service) {
                service.handleMessage(msg);
            }
            // Always reports the message as handled, even after the service is gone.
            return true;
        }

    }

}
