/*
 * Reads a running task's state by binding to its service and then blocking until the binder
 * arrives. The static getState binds with the given intent. The instance getState then waits on
 * mMonitor until onServiceConnected stores a binder, and passes that binder to
 * BackgroundTask.getState. After that the caller unbinds. The call blocks, so it must not run on
 * the thread that delivers the connection callbacks, or the wait never ends.
 */
package com.galnevik.internal.common.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class BackgroundConnection implements ServiceConnection {

    /**
     * Length of one wait slice. The loop rechecks mBinder after each slice, so a missed notify
     * costs at most 200 ms.
     */
    private static final long WAIT_CONNECTION_MILLS = 200;

    private final Object mMonitor = new Object();
    /**
     * Written by the connection callbacks and read by the waiting thread; volatile makes the read
     * after the lock see the latest value.
     */
    private volatile IBinder mBinder = null;

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
        synchronized (mMonitor) {
            // notifyAll wakes every thread blocked in getState so it rechecks mBinder.
            mBinder = service;
            mMonitor.notifyAll();
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        synchronized (mMonitor) {
            // A disconnect puts mBinder back to null, so a waiter keeps waiting for a new
            // connection.
            mBinder = null;
            mMonitor.notifyAll();
        }
    }

    private Bundle getState() {
        synchronized (mMonitor) {
            // Loops until a binder is stored; an interrupt only starts another pass.
            while (null == mBinder) {
                try {
                    mMonitor.wait(WAIT_CONNECTION_MILLS);
                } catch (final InterruptedException e) {
                }
            }
        }
        final Bundle result = BackgroundTask.getState(mBinder);
        mBinder = null;
        return result;
    }

    @NonNull
    public static Bundle getState(@NonNull final Context context, @NonNull final Intent intent) {
        final BackgroundConnection connection = new BackgroundConnection();
        final Bundle result;
        // If binding fails, no callback ever arrives, so Bundle.EMPTY is returned without waiting.
        // A null state from the task also becomes Bundle.EMPTY, so this method never returns null.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            result = connection.getState();
            context.unbindService(connection);
            if (null == result) {
                return Bundle.EMPTY;
            }
        } else {
            result = Bundle.EMPTY;
        }
        return result;
    }

}
