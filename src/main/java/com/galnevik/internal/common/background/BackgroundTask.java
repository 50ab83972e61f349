/*
 * A base for work run by BackgroundExecutor, which publishes its Properties as state. Subclasses
 * implement run and call onStateChanged to broadcast. The executor calls onStarted and onStopped
 * around run. Every broadcast goes through LocalBroadcastManager under an action built from the
 * intent's filter hash, which is the action BackgroundLoader listens for. The same Properties back
 * a TaskState binder that the service hands out on bind, and getState reads it either directly
 * in-process or through a binder transaction.
 */
package com.galnevik.internal.common.background;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.galnevik.internal.common.Properties;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BackgroundTask implements Runnable {

    /**
     * Put only by onStopped, so its presence marks the final broadcast. It holds the Throwable
     * that ended run, or null.
     */
    public static final String EXTRA_RESULT = "result";

    private final TaskState mTaskState;
    private final Intent mIntent;
    private final String mId;
    private final Context mContext;

    public BackgroundTask(@NonNull final Context context,
                          @NonNull final Intent intent) {
        super();
        mTaskState = new TaskState();
        mIntent = intent;
        // The action for every broadcast of this task; filter-equal intents give the same string.
        mId = getActionPrefix(mIntent);
        // Keeps the application context rather than the context passed in, for the whole time the
        // task runs.
        mContext = context.getApplicationContext();
    }

    final IBinder getBinder() {
        return mTaskState;
    }

    final void onStarted() {
        // Runs on the pool thread just before run, so the first broadcast carries the initial
        // properties.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(newStateIntent().putExtras(getProperties().getBundle(false)));
    }

    @NonNull
    private Intent newStateIntent() {
        // Sent locally, so only receivers in this process get it; setPackage names this app.
        return new Intent(mId).setPackage(mContext.getPackageName());
    }

    final void onStopped(@Nullable final Throwable result) {
        // Locks the Properties object, so the snapshot is consistent against any writer that holds
        // the same lock.
        synchronized (getProperties()) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(newStateIntent()
                    .putExtras(getProperties().getBundle(false))
                    .putExtra(EXTRA_RESULT, result));
        }
    }

    protected final void onStateChanged() {
        synchronized (getProperties()) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(newStateIntent()
                    .putExtras(getProperties().getBundle(false)));
        }
    }

    @NonNull
    final Intent getIntent() {
        return mIntent;
    }

    @NonNull
    protected final Properties getProperties() {
        return mTaskState.mProperties;
    }

    @Nullable
    static Bundle getState(@Nullable final IBinder binder) {
        return TaskState.getState(binder);
    }

    @NonNull
    public static String getActionPrefix(@NonNull final Intent intent) {
        // For example, an intent whose filterHashCode is 42 gives ON_TASK_PROGRESS_42. Intents
        // that are not filter-equal can still share a hash and so an action.
        return "ON_TASK_PROGRESS_" + String.valueOf(intent.filterHashCode());
    }

    static final class TaskState extends Binder implements IInterface {

        /**
         * The interface token that onTransact checks and that getState uses to find a local
         * instance.
         */
        static final String DESCRIPTOR = "task_state";

        private final Properties mProperties;

        TaskState() {
            super();
            mProperties = new Properties();
            // Registering here makes queryLocalInterface(DESCRIPTOR) in the same process return
            // this object, so no parceling is needed.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        protected final boolean onTransact(final int code,
                                           final Parcel data,
                                           final Parcel reply,
                                           final int flags)
                throws RemoteException {
            // The base class handles system codes, such as interface queries, first.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
            switch (code) {
                // transaction code for reading the task state
                case IBinder.FIRST_CALL_TRANSACTION:
                    // Throws SecurityException when the caller's interface token differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    // The reply holds a no-exception header, then a 1 flag meaning data follows,
                    // then the properties. getState reads them back in that order, as a Bundle.
                    reply.writeInt(1);
                    mProperties.writeToParcel(reply);
                    return true;
                default:
                    return false;
            }
        }

        private static Bundle getState(final IBinder binder) {
            if (null == binder) {
                return null;
            } else {
                final IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
                // The in-process path reads the bundle directly without any transaction.
                if (null != iface && iface instanceof TaskState) {
                    return ((TaskState) iface).mProperties.getBundle(true);
                } else {
                    final Parcel data = Parcel.obtain();
                    final Parcel reply = Parcel.obtain();
                    data.writeInterfaceToken(DESCRIPTOR);
                    try {
                        // The remote path: a 0 flag yields null, and the finally block recycles
                        // both parcels in every outcome.
                        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                        reply.readException();
                        final int hasResult = reply.readInt();
                        return (hasResult == 0) ? null : Bundle.CREATOR.createFromParcel(reply);
                    } catch (final RemoteException e) {
                        // A failed transaction yields null, which BackgroundConnection turns into
                        // Bundle.EMPTY.
                        return null;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            }
        }

    }

}
