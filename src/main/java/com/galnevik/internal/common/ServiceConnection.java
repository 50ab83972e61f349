/*
 * Reads a bound service's state and related broadcasts through a support-library loader, and hands
 * each result to a subclass's onStateChanged or onNotificationReceived. A Builder, made from an
 * activity, fragment or view, collects a bind intent, a broadcast filter, a notification action, a
 * state extractor and a connection id. connect() packs these into loader arguments and starts or
 * reuses a loader under that id. On a background thread, the loader checks that the service is
 * running, binds to it, waits for the binder, asks the StateExtractor for a Bundle, then unbinds.
 * While started, the loader also merges extras from matching broadcasts into its cached state, or
 * passes them on as notifications.
 */
package com.galnevik.internal.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class ServiceConnection {
    private static final String TAG = "Service Connection";
    /**
     * Format string that logd fills with the bind intent when bindService returns false.
     */
    private static final String LOG_FORMAT_CNT_BIND_TO_SERVICE =
            "Can not bind to service with '%s'";

    /**
     * Keys under which connect stores the loader arguments and onCreateLoader reads them back; the
     * two places must use the same keys.
     */
    private static final String BUNDLE_SERVICE_BIND_INTENT = "service_bind_intent";
    private static final String BUNDLE_BROADCASTS_INTENT_FILTER = "broadcasts_intent_filter";
    private static final String BUNDLE_NOTIFICATION_BROADCAST_ACTION = "notification_broadcast_action";

    private static final Locale LOC = Locale.ENGLISH;
    /**
     * Threshold shared by all instances; each log helper emits only when this is at or below its
     * own priority, so the default INFO drops verbose and debug output.
     */
    private static int sLogLevel = Log.INFO;
    private static final DefaultStateExtractor DEFAULT_STATE_EXTRACTOR = new DefaultStateExtractor();

    /**
     * Sentinel connection id that makes connect search for an unused loader id instead of reusing
     * one.
     */
    public static final int NEW_CONNECTION = -1;

    /**
     * Last id handed out, shared across every LoaderManager because it is static; it only grows,
     * so the search starts after ids used anywhere before.
     */
    public static int LAST_GENERATED_ID = -1;

    @NonNull
    public static Builder onAttachedToWindow(View view, ServiceConnection serviceConnection) {
        // The view's context is cast straight to FragmentActivity, so a view hosted in any other
        // context throws ClassCastException here.
        return onCreate((FragmentActivity) view.getContext(), serviceConnection);
    }

    public static Builder onCreate(FragmentActivity activity, ServiceConnection serviceConnection) {
        // The activity is passed with a null fragment; if either lookup yields null, the Builder
        // constructor throws IllegalArgumentException.
        Context context = Utils.getContext(activity, null);
        LoaderManager loaderManager = Utils.getLoaderManager(activity, null);

        return new Builder(context, loaderManager, serviceConnection);
    }

    public static Builder onCreate(Fragment fragment, ServiceConnection serviceConnection) {
        Context context = Utils.getContext(null, fragment);
        LoaderManager loaderManager = Utils.getLoaderManager(null, fragment);

        return new Builder(context, loaderManager, serviceConnection);
    }

    /**
     * Returns the loader id used, which callers can pass back through withConnectionId to reach
     * the same loader later.
     */
    private static int connect(
            Context context,
            LoaderManager loaderManager,
            ServiceConnection serviceConnection,
            StateExtractor stateExtractor,
            Intent serviceBindIntent,
            IntentFilter broadcastsIntentFilter,
            String notificationBroadcastAction,
            int connectionId) {
        if (connectionId == NEW_CONNECTION) {
            // Find the first loader id not yet in use
            while (loaderManager.getLoader(++LAST_GENERATED_ID) != null)
            {}

            // Pre-increment starts the scan one past the last id; with LAST_GENERATED_ID at -1 and
            // ids 0 and 1 taken, it checks 0, then 1, then settles on 2.
            connectionId = LAST_GENERATED_ID;
        }

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_SERVICE_BIND_INTENT, serviceBindIntent);
        args.putParcelable(BUNDLE_BROADCASTS_INTENT_FILTER, broadcastsIntentFilter);
        args.putString(BUNDLE_NOTIFICATION_BROADCAST_ACTION, notificationBroadcastAction);

        // A null extractor falls back to the default, because Connection throws
        // IllegalArgumentException when given null.
        stateExtractor = stateExtractor == null ? DEFAULT_STATE_EXTRACTOR : stateExtractor;
        LoaderManager.LoaderCallbacks<Bundle> loaderCallbacks
                = new BundleLoaderCallbacks(serviceConnection, context, stateExtractor);

        // If a loader with this id already exists, LoaderManager reuses it, so the bind intent and
        // filter from its first connect stay in force.
        loaderManager.initLoader(connectionId, args, loaderCallbacks);

        return connectionId;
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public interface StateExtractor {
        /**
         * Called on the loader's background thread with the live binder, while the service is
         * still bound; it must return a non-null Bundle.
         */
        @NonNull Bundle getState(IBinder iBinder);
    }

    /**
     * Receives the merged state. The loader later clears this Bundle in place when newer state
     * replaces it, so a subclass must copy any values it keeps.
     */
    protected abstract void onStateChanged(@NonNull Bundle bundle);

    /**
     * Receives a broadcast's extras with the notification flag already removed; these never enter
     * the cached state.
     */
    protected abstract void onNotificationReceived(@NonNull Bundle bundle);

    /**
     * DEBUG logs will only show if you set this value to true. Error logs will always show.
     *
     * @param show whether verbose and debug logs are shown.
     */
    public static void enableDebugLogging(boolean show) {
        sLogLevel = show ? Log.VERBOSE : Log.INFO;
    }

    /**
     * Each helper pair compares sLogLevel with its own priority; the message overloads pass format
     * arguments and an English locale to Utils.log.
     */
    private static void logv(@NonNull String message, Object... args) {
        if (sLogLevel <= Log.VERBOSE) Utils.log(Log.VERBOSE, TAG, LOC, message, args);
    }

    private static void logv(@NonNull Throwable tr) {
        if (sLogLevel <= Log.VERBOSE) Utils.log(Log.VERBOSE, TAG, tr);
    }

    private static void logd(@NonNull String message, Object... args) {
        if (sLogLevel <= Log.DEBUG) Utils.log(Log.DEBUG, TAG, LOC, message, args);
    }

    private static void logd(@NonNull Throwable tr) {
        if (sLogLevel <= Log.DEBUG) Utils.log(Log.DEBUG, TAG, tr);
    }

    private static void logi(@NonNull String message, Object... args) {
        if (sLogLevel <= Log.INFO) Utils.log(Log.INFO, TAG, LOC, message, args);
    }

    private static void logi(@NonNull Throwable tr) {
        if (sLogLevel <= Log.INFO) Utils.log(Log.INFO, TAG, tr);
    }

    private static void logw(@NonNull String message, Object... args) {
        if (sLogLevel <= Log.WARN) Utils.log(Log.WARN, TAG, LOC, message, args);
    }

    private static void logw(@NonNull Throwable tr) {
        if (sLogLevel <= Log.WARN) Utils.log(Log.WARN, TAG, tr);
    }

    private static void loge(@NonNull String message, Object... args) {
        if (sLogLevel <= Log.ERROR) Utils.log(Log.ERROR, TAG, LOC, message, args);
    }

    private static void loge(@NonNull Throwable tr) {
        if (sLogLevel <= Log.ERROR) Utils.log(Log.ERROR, TAG, tr);
    }

    private static void loga(@NonNull String message, Object... args) {
        if (sLogLevel <= Log.ASSERT) Utils.log(Log.ASSERT, TAG, LOC, message, args);
    }

    private static void loga(@NonNull Throwable tr) {
        if (sLogLevel <= Log.ASSERT) Utils.log(Log.ASSERT, TAG, tr);
    }

    /**
     * Bridges LoaderManager to a ServiceConnection: it builds a ServiceStateLoader from the stored
     * arguments and routes each delivered Bundle to one of the two abstract callbacks.
     */
    private static final class BundleLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bundle> {
        private final ServiceConnection mServiceConnection;
        private final Context mContext;
        private final StateExtractor mStateExtractor;

        private BundleLoaderCallbacks(
                ServiceConnection serviceConnection,
                Context context,
                StateExtractor stateExtractor) {
            mServiceConnection = serviceConnection;
            mContext = context;
            mStateExtractor = stateExtractor;
        }

        @NonNull
        @Override
        public final Loader<Bundle> onCreateLoader(int id, Bundle parameters) {
            // Null or empty arguments give a loader with no bind intent, filter or action; such a
            // loader only ever loads an empty state and registers no receiver.
            return new ServiceStateLoader(
                    mContext,
                    mStateExtractor,
                    parameters == null || parameters.isEmpty() ?
                            null : (Intent) parameters.getParcelable(BUNDLE_SERVICE_BIND_INTENT),
                    parameters == null || parameters.isEmpty() ?
                            null : (IntentFilter) parameters.getParcelable(BUNDLE_BROADCASTS_INTENT_FILTER),
                    parameters == null || parameters.isEmpty() ?
                            null : parameters.getString(BUNDLE_NOTIFICATION_BROADCAST_ACTION));
        }

        @Override
        public final void onLoadFinished(Loader<Bundle> loader, @NonNull Bundle data) {
            boolean isNotification = data.getBoolean(ServiceStateLoader.EXTRA_IS_NOTIFICATION);
            // The flag is removed here so subclasses see only the broadcast's own extras;
            // non-notification results had it removed already in deliverResult.
            data.remove(ServiceStateLoader.EXTRA_IS_NOTIFICATION);

            if (isNotification) {
                mServiceConnection.onNotificationReceived(data);
            } else {
                mServiceConnection.onStateChanged(data);
            }
        }

        @Override
        public final void onLoaderReset(Loader<Bundle> loader) {
            // Do nothing
        }
    }

    /**
     * Caches the latest state in mData and delivers notifications without touching that cache;
     * loads and broadcasts both pass through deliverResult.
     */
    private static final class ServiceStateLoader extends AsyncTaskLoader<Bundle> {
        static final String EXTRA_IS_NOTIFICATION = "is_notification";

        private final Connection mConnection;
        private final Intent mBindIntent;
        private final IntentFilter mBroadcastsFilter;
        private final String mNotificationBroadcastAction;

        /**
         * Latest merged state, null before the first delivery and again after reset;
         * onStartLoading uses null to decide that a load is needed.
         */
        private Bundle mData = null;
        private BroadcastReceiver mChangeStateReceiver = null;

        public ServiceStateLoader(
                Context context,
                StateExtractor stateExtractor,
                Intent serviceBindIntent,
                IntentFilter broadcastsFilter,
                String notificationsBroadcastAction) {
            super(context);

            mConnection = new Connection(this, stateExtractor);
            mBindIntent = serviceBindIntent;
            mBroadcastsFilter = broadcastsFilter;
            mNotificationBroadcastAction = notificationsBroadcastAction;
        }

        @NonNull
        @Override
        public final Bundle loadInBackground() {
            Bundle state;

            // With no bind intent there is nothing to query, so the state is empty.
            if (mBindIntent == null) {
                state = new Bundle();
            } else if (!isServiceRunning(
                    getContext(), getServiceClassName(getContext(), mBindIntent))) {
                state = new Bundle();
            } else {
                // mConnection.getState below blocks this background thread until
                // onServiceConnected stores the binder.
                boolean bound = getContext().bindService(
                        mBindIntent, mConnection,
                        Context.BIND_AUTO_CREATE);

                if (!bound) {
                    logd(LOG_FORMAT_CNT_BIND_TO_SERVICE, mBindIntent);
                }

                // No binder comes after a failed bind, so the state is empty rather than awaited.
                state = bound ? mConnection.getState() : new Bundle();
                // The service is unbound after each load, so every reload binds again and waits
                // for a fresh binder.
                getContext().unbindService(mConnection);
            }

            return state;
        }

        @Override
        public final void deliverResult(Bundle data) {
            // After reset the result is dropped and its Bundle cleared instead of being cached or
            // delivered.
            if (isReset()) {
                releaseResources(data);
                return;
            }

            // A non-notification result is merged over the cache: cached {a=1, b=2} plus broadcast
            // extras {b=3} delivers {a=1, b=3}. An empty result skips the merge and replaces the
            // cache, so an empty load wipes the previous state.
            boolean isNotification = !data.isEmpty() && data.getBoolean(EXTRA_IS_NOTIFICATION, false);
            if (!isNotification) {
                data.remove(EXTRA_IS_NOTIFICATION);
                if (!data.isEmpty() && mData != null) {
                    // newData = mData + data
                    Bundle newData = new Bundle(mData);
                    newData.putAll(data);
                    data = newData;
                }
            }

            // Notifications leave the cache as it was and release nothing; they reach the
            // callbacks only while the loader is started.
            Bundle oldData = isNotification ? null : mData;
            mData = isNotification ? mData : data;

            if (isStarted()) {
                super.deliverResult(data);
            }

            // The replaced Bundle is cleared. The identity check keeps the Bundle just delivered
            // intact when onStartLoading redelivers mData itself.
            if (oldData != null && oldData != data) {
                releaseResources(oldData);
            }
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();

            if (mData != null) {
                // A restarted loader hands back its cached state at once, before any reload
                // finishes.
                deliverResult(mData);
            }

            // The receiver is registered at most once, and only when a filter was given; it stays
            // registered across stops and is removed only in onReset.
            if (mChangeStateReceiver == null && mBroadcastsFilter != null) {
                mChangeStateReceiver = new ChangeStateReceiver(this);
                getContext().registerReceiver(mChangeStateReceiver, mBroadcastsFilter);
            }

            // A reload runs when content changed while stopped, or when nothing is cached yet.
            if (takeContentChanged() || mData == null) {
                forceLoad();
            }
        }

        @Override
        protected final void onStopLoading() {
            super.onStopLoading();

            // Stopping cancels any load in progress; its result arrives in onCanceled and is
            // cleared there.
            this.cancelLoad();
        }

        @Override
        public final void onCanceled(Bundle data) {
            super.onCanceled(data);

            releaseResources(data);
        }

        @Override
        protected final void onReset() {
            super.onReset();

            // Reset stops loading, then clears and drops the cache so the next start loads from
            // scratch.
            this.onStopLoading();

            Bundle data = mData;
            mData = null;
            releaseResources(data);

            if (mChangeStateReceiver != null) {
                getContext().unregisterReceiver(mChangeStateReceiver);
                mChangeStateReceiver = null;
            }
        }

        /**
         * Clearing empties the Bundle in place, so any holder of the same object sees it empty
         * afterwards.
         */
        private static void releaseResources(Bundle data) {
            if (data != null) {
                data.clear();
            }
        }

        private void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // TextUtils.equals treats two nulls as equal, so when no notification action was
                // set, a broadcast with no action counts as a notification.
                intent.putExtra(EXTRA_IS_NOTIFICATION,
                        TextUtils.equals(intent.getAction(), mNotificationBroadcastAction));
                // Broadcast extras go through the same deliverResult path as background loads.
                deliverResult(intent.getExtras());
            }
        }

        private static boolean isServiceRunning(Context context, String className) {
            ActivityManager manager
                    = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo service :
                    manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(className)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * A bind intent set by action or package names its service through the one it resolves
         * to; null when none does.
         */
        private static String getServiceClassName(Context context, Intent intent) {
            if (intent.getComponent() != null) {
                // An explicit component names the class directly, without asking the package
                // manager.
                return intent.getComponent().getClassName();
            }
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            return info != null ? info.serviceInfo.name : null;
        }

        private static class ChangeStateReceiver extends BroadcastReceiver {
            /**
             * A weak reference keeps the registered receiver from holding the loader alive; once
             * the loader is collected, broadcasts are ignored.
             */
            private final WeakReference<ServiceStateLoader> mServiceStateLoader;

            ChangeStateReceiver(ServiceStateLoader serviceStateLoader) {
                mServiceStateLoader = new WeakReference<>(serviceStateLoader);
            }

            @Override
            public final void onReceive(Context context, Intent intent) {
                ServiceStateLoader serviceStateLoader = mServiceStateLoader.get();
                if (serviceStateLoader != null) {
                    serviceStateLoader.onReceive(context, intent);
                }
            }
        }

        private static final class Connection implements android.content.ServiceConnection {
            /**
             * Bounds each wait only; getState's loop checks mBinder again after every timeout and
             * keeps waiting.
             */
            private static final long WAIT_CONNECTION_MILLS = 200;

            private final StateExtractor mStateExtractor;
            private final WeakReference<ServiceStateLoader> mServiceStateLoader;

            private final Object mMonitor = new Object();
            /**
             * Volatile because getState reads it outside the lock when passing it to the
             * extractor.
             */
            private volatile IBinder mBinder = null;

            private Connection(
                    ServiceStateLoader serviceStateLoader,
                    StateExtractor stateExtractor) {
                if (stateExtractor == null) {
                    throw new IllegalArgumentException();
                }

                mStateExtractor = stateExtractor;
                mServiceStateLoader = new WeakReference<>(serviceStateLoader);
            }

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceStateLoader connectionStateLoader = mServiceStateLoader.get();
                // The binder is stored only while the loader is still reachable, and notifyAll
                // wakes a getState blocked in wait.
                if (connectionStateLoader != null) {
                    synchronized (mMonitor) {
                        mBinder = service;
                        mMonitor.notifyAll();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                ServiceStateLoader connectionStateLoader = mServiceStateLoader.get();
                if (connectionStateLoader != null) {
                    synchronized (mMonitor) {
                        // Clearing the binder on disconnect makes a getState that has not yet left
                        // its loop go on waiting for a reconnect.
                        mBinder = null;
                        mMonitor.notifyAll();
                    }
                }
            }

            @NonNull
            final Bundle getState() {
                // Wait until the service is connected
                synchronized (mMonitor) {
                    // The loop covers timeouts and early wake-ups; an interrupt is logged and
                    // waiting carries on.
                    while (mBinder == null) {
                        try {
                            mMonitor.wait(WAIT_CONNECTION_MILLS);
                        } catch (InterruptedException e) {
                            loge(e);
                        }
                    }
                }

                Bundle data = mStateExtractor.getState(mBinder);
                // Reset after use so the next load, which binds again, waits for its own binder
                // rather than reusing this one.
                mBinder = null;

                return data;
            }
        }
    }

    /**
     * Treats the binder as IServiceInterface and returns its state; a RemoteException gives an
     * empty Bundle instead.
     */
    private static final class DefaultStateExtractor implements StateExtractor {
        @NonNull
        @Override
        public final Bundle getState(IBinder iBinder) {
            Bundle state;
            try {
                state = IServiceInterface.Stub.asInterface(iBinder).getState();
            } catch (RemoteException e) {
                logw("DefStateExtractor", true, e);
                state = new Bundle();
            }

            return state;
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder {
        private final Context mContext;
        private final ServiceConnection mServiceConnection;

        private final LoaderManager mLoaderManager;

        private StateExtractor mStateExtractor = null;
        private Intent mBindIntent = null;
        private IntentFilter mEventsIntentFilter = null;
        private String mNotificationsEventAction = null;
        /**
         * Defaults to NEW_CONNECTION, so connect picks a fresh loader id unless withConnectionId
         * sets one.
         */
        private int mConnectionId = NEW_CONNECTION;

        private Builder(Context context,
                       LoaderManager loaderManager,
                       ServiceConnection serviceConnection) {
            // Any null argument throws, whichever of the three it is.
            if (context == null || loaderManager == null || serviceConnection == null) {
                throw new IllegalArgumentException("Context must not be null");
            }

            mContext = context;
            mLoaderManager = loaderManager;
            mServiceConnection = serviceConnection;
        }

        /**
         * Can be called more than once; with the default id, each call starts a separate loader
         * under a new id.
         */
        public final int connect() {
            return ServiceConnection.connect(
                    mContext, mLoaderManager, mServiceConnection, mStateExtractor,
                    mBindIntent, mEventsIntentFilter, mNotificationsEventAction, mConnectionId);
        }

        public final Builder withStateExtractor(StateExtractor stateExtractor) {
            mStateExtractor = stateExtractor;
            return this;
        }

        public final Builder withBindIntent(Intent bindIntent) {
            mBindIntent = bindIntent;
            return this;
        }

        public final Builder withIntentFilter(IntentFilter eventsIntentFilter) {
            mEventsIntentFilter = eventsIntentFilter;
            return this;
        }

        public final Builder withNotifications(String notificationsEventAction) {
            mNotificationsEventAction = notificationsEventAction;
            return this;
        }

        public final Builder withConnectionId(int connectionId) {
            // Passing an id returned by an earlier connect reaches that existing loader instead of
            // creating one.
            mConnectionId = connectionId;
            return this;
        }
    }
}
