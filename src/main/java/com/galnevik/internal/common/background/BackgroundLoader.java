/*
 * A loader that returns a task's state bundle, first by binding to the service and then from the
 * broadcasts the task sends. loadInBackground asks BackgroundConnection for a snapshot.
 * onStartLoading registers a local receiver for the intent's action. Each broadcast's extras go
 * through deliverResult, which caches them in mData. When a broadcast carries EXTRA_RESULT,
 * Bundle.EMPTY is delivered right after it. That replaces the cached bundle, so clients see null.
 */
package com.galnevik.internal.common.background;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.OperationCanceledException;

import java.lang.ref.WeakReference;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class BackgroundLoader extends AsyncTaskLoader<Bundle> {

    private static final String TAG = "BackgroundLoader";

    private BroadcastReceiver mLoaderReceiver = null;
    /**
     * The last delivered bundle. Bundle.EMPTY marks a finished task and reaches clients as null.
     * It is volatile because loadInBackground reads it on a worker thread.
     */
    private volatile Bundle mData = null;
    private final Intent mIntent;

    public BackgroundLoader(@NonNull final Context context, @NonNull final Intent intent) {
        super(context);
        mIntent = intent;
    }

    @Nullable
    public final ComponentName startService() {
        // Returns the started component's name, or null if no matching service exists, as
        // Context.startService does.
        return getContext().startService(mIntent);
    }

    @Override
    @NonNull
    public final Bundle loadInBackground() {
        // The bind always happens. If a broadcast has cached a bundle by the time the bind
        // returns, that bundle wins over the snapshot.
        Bundle result = BackgroundConnection.getState(getContext(), mIntent);
        if (null != mData) {
            result = mData;
        }
        return result;
    }

    protected final void checkForCancel() {
        if (isLoadInBackgroundCanceled()) {
            throw new OperationCanceledException();
        }
    }

    @Override
    public final void deliverResult(@NonNull final Bundle data) {
        if (isReset()) {
            // A result came in after the loader was reset; it is not needed.
            releaseResources(data);
        } else {
            final Bundle oldData = mData;
            mData = data;
            if (isStarted()) {
                // Clients see null instead of the empty bundle. For example, after a result
                // broadcast the second delivery passes EMPTY, so the client's data becomes null.
                super.deliverResult((data == Bundle.EMPTY) ? null : data);
            }

            // The replaced bundle is cleared in place, so a client must not keep an earlier bundle
            // once a newer one arrives.
            if ((oldData != null) && (oldData != data)) {
                releaseResources(oldData);
            }
        }
    }

    @Override
    protected final void onStartLoading() {
        super.onStartLoading();

        // Cached data is delivered again at once; a fresh load runs only when nothing is cached.
        if (mData != null) {
            deliverResult(mData);
        }

        // Registered once until reset. The action comes from the intent's filter hash, so only
        // broadcasts from tasks with a filter-equal intent match; being local, only this process
        // can send them.
        if (null == mLoaderReceiver) {
            mLoaderReceiver = new LoaderReceiver(this);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLoaderReceiver, new IntentFilter(BackgroundTask.getActionPrefix(mIntent)));
        }

        if (null == mData) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        super.onStopLoading();
        // A load still running is canceled, and its result then goes to onCanceled instead of
        // deliverResult.
        cancelLoad();
    }

    @Override
    public final void onCanceled(@NonNull final Bundle data) {
        super.onCanceled(data);
        // A load that returned the cached bundle must not clear it: later starts deliver it again.
        if (data != mData) {
            releaseResources(data);
        }
    }

    @Override
    protected final void onReset() {
        super.onReset();

        // Any running load is canceled before the cache is cleared and the receiver removed.
        onStopLoading();

        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }

        if (mLoaderReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
        }
    }

    private void releaseResources(@Nullable final Bundle data) {
        // Bundle.EMPTY is a shared instance, so it is never cleared.
        if ((null != data) &&(data != Bundle.EMPTY)) {
            data.clear();
        }
    }

    private static class LoaderReceiver extends BroadcastReceiver {

        /**
         * Weak, so the registered receiver does not keep the loader alive.
         */
        private final WeakReference<BackgroundLoader> mLoader;

        LoaderReceiver(final BackgroundLoader loader) {
            super();
            mLoader = new WeakReference<>(loader);
        }

        @Override
        public final void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            final BackgroundLoader loader = mLoader.get();
            if (null != loader) {
                final Bundle extras = intent.getExtras();
                // LocalBroadcastManager delivers on the main thread, so deliverResult runs there.
                // When the result broadcast is followed by EMPTY, the bundle just delivered is
                // cleared.
                loader.deliverResult(extras);
                if (extras.containsKey(BackgroundTask.EXTRA_RESULT)) {
                    loader.deliverResult(Bundle.EMPTY);
                }
            }
        }

    }

}
