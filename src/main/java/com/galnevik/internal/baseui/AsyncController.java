/*
 * Connects an AsyncScheduler, which runs action sequences, with DisposableLoaders and an owner
 * given as Callbacks that supplies an activity and a fragment. The constructor lets the owner
 * register sequences and builds the scheduler; onCreate then creates the loaders, and lifecycle,
 * permission, activity and dialog results are forwarded to the scheduler. When the scheduler asks
 * for an action, handleAction sends it to a loader, to PermissionsManager or back to the owner.
 * Scheduler and loaders report through InternalCallbacks, which holds the controller only through
 * a WeakReference.
 */
package com.galnevik.internal.baseui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

import com.galnevik.internal.common.Destroyable;
import com.galnevik.internal.common.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;

final class AsyncController implements Destroyable {
    static final int NO_PERMISSIONS_ID = -1;
    private static final String TAG = AsyncController.class.getSimpleName();
    private static final Locale LOG_LOCALE = Locale.ENGLISH;
    private static final boolean LOG_DEBUG = false;

    /**
     * Field initializers run before the constructor body, so the scheduler builder below already
     * receives a ready InternalCallbacks.
     */
    private final InternalCallbacks mInternalCallbacks = new InternalCallbacks(this);

    private final Callbacks mCallbacks;
    private final AsyncScheduler mAsyncScheduler;
    private final int mPermissionsActionId;
    /**
     * Null until onCreate and again after onDestroy; onRestoreInstanceState and
     * onSaveInstanceState use it without a check, so they must be called between those two.
     */
    private DisposableLoaders mDisposableLoaders;

    AsyncController(Callbacks callbacks) {
        if (callbacks == null) {
            throw new IllegalArgumentException();
        }
        mCallbacks = callbacks;
        // Order matters: the owner's initSequences must register on the builder before build(),
        // and getPermissionsActionId is read only once here, so later changes to the owner's value
        // are not seen.
        final AsyncScheduler.Builder builder = AsyncScheduler.create(mInternalCallbacks);
        mCallbacks.initSequences(builder);
        mAsyncScheduler = builder.build();
        mPermissionsActionId = mCallbacks.getPermissionsActionId();
    }

    final void onCreate() {
        // Utils picks the context and loader manager from the activity or fragment the owner
        // returns.
        final Context context = Utils.getContext(mCallbacks.getFragmentActivity(), mCallbacks.getFragment());
        final LoaderManager loaderManager = Utils.getLoaderManager(mCallbacks.getFragmentActivity(), mCallbacks.getFragment());
        mDisposableLoaders = DisposableLoaders.create(context).withLoaderManager(loaderManager).withCallbacks(mInternalCallbacks).build();
    }

    @Override
    public final void onDestroy() {
        if (mDisposableLoaders != null) {
            mDisposableLoaders.onDestroy();
            mDisposableLoaders = null;
        }
    }

    final void onRestoreInstanceState(Bundle savedInstanceState) {
        mDisposableLoaders.onRestoreInstanceState(savedInstanceState);
        mAsyncScheduler.onRestoreInstanceState(savedInstanceState);
    }

    final void onSaveInstanceState(Bundle savedInstanceState) {
        mDisposableLoaders.onSaveInstanceState(savedInstanceState);
        mAsyncScheduler.onSaveInstanceState(savedInstanceState);
    }

    final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mAsyncScheduler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    final void onActivityResult(int requestCode, int resultCode, Intent data) {
        mAsyncScheduler.onActivityResult(requestCode, resultCode, data);
    }

    final void onDialogResult(int requestCode, int resultCode, Bundle arguments) {
        mAsyncScheduler.onDialogResult(requestCode, resultCode, arguments);
    }

    /**
     * Starts the sequence registered under requestId with the given arguments.
     */
    final void startSequence(int requestId, Bundle arguments) {
        mAsyncScheduler.run(requestId, arguments);
    }

    //Internal events for Scheduler
    private void onLoadFinished(int loaderId, Bundle result) {
        // Loader results go to the scheduler, which moves the sequence on; progress below bypasses
        // the scheduler and goes straight to the owner.
        mAsyncScheduler.onLoaderResult(loaderId, result);
    }

    private void onLoadProgress(int loaderId, Bundle progress) {
        mCallbacks.onLoadProgress(loaderId, progress);
    }

    private void onSequenceCompleted(int sequenceId, Bundle results) {
        mCallbacks.onSequenceCompleted(sequenceId, results);
    }

    private void onSequenceFailed(int failedId, int actionId, Bundle errorArgs) {
        mCallbacks.onSequenceFailed(failedId, actionId, errorArgs);
    }

    /**
     * Routing order: a registered loader class wins, then the permissions id, then the owner; if a
     * loader class is returned for the permissions id, PermissionsManager is not used. The boolean
     * is handed back to the scheduler as this action's result.
     */
    private boolean handleAction(int requestId,
                                 int id,
                                 Bundle args) throws AsyncScheduler.AsyncSchedulerException {
        final Class<? extends DisposableLoaders.BundleLoader> loaderClass = mCallbacks.getLoaderClassById(id);
        if (loaderClass != null) {
            return handleLoader(requestId, args, loaderClass);
        } else {
            if (id == mPermissionsActionId) {
                return PermissionsManager.handleAction(mCallbacks.getFragmentActivity(), mCallbacks.getFragment(), requestId, id, args, mDisposableLoaders);
            } else {
                return mCallbacks.handleAction(requestId, id, args);
            }
        }
    }

    /**
     * Works in two phases on one action: without an "on_loader_result" bundle it starts the loader
     * with the "arguments" sub-bundle and returns false; once args carries that bundle, its
     * "result_data" is merged into args and true is returned.
     */
    private boolean handleLoader(int requestId, Bundle args, Class<? extends DisposableLoaders.BundleLoader> loaderClass) {
        boolean finished = false;
        final Bundle loaderResult = args.getBundle("on_loader_result");
        if (loaderResult == null) {
            mDisposableLoaders.load(requestId, loaderClass, args.getBundle("arguments"));
        } else {
            finished = true;
            args.putAll(loaderResult.getBundle("result_data"));
        }
        return finished;
    }

    interface Callbacks extends AsyncScheduler.Callbacks {
        void initSequences(AsyncScheduler.Builder asyncSchedulerBuilder);

        int getPermissionsActionId();

        FragmentActivity getFragmentActivity();

        Fragment getFragment();

        Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int actionId);

        void onLoadProgress(int loaderId, Bundle progress);
    }

    /**
     * Relays scheduler and loader events to the controller; once the controller has been garbage
     * collected, events are dropped.
     */
    private static final class InternalCallbacks implements AsyncScheduler.Callbacks, DisposableLoaders.Callbacks {
        private final WeakReference<AsyncController> mAsyncController;

        InternalCallbacks(AsyncController asyncController) {
            mAsyncController = new WeakReference<>(asyncController);
        }

        @Override
        public final void onSequenceCompleted(int sequenceId, Bundle results) {
            final AsyncController asyncController = mAsyncController.get();
            if (asyncController != null) {
                asyncController.onSequenceCompleted(sequenceId, results);
            }
        }

        @Override
		public final void onSequenceFailed(int failedId, int actionId, Bundle errorArgs) {
            final AsyncController asyncController = mAsyncController.get();
            if (asyncController != null) {
                asyncController.onSequenceFailed(failedId, actionId, errorArgs);
            }
        }

        @Override
		public final boolean handleAction(int requestId, int id, Bundle args) throws AsyncScheduler.AsyncSchedulerException {
            final AsyncController asyncController = mAsyncController.get();
            // With no controller left this returns true, so the action counts as finished rather
            // than pending.
            return asyncController == null || asyncController.handleAction(requestId, id, args);
		}

        @Override
		public final void onLoadFinished(int loaderId, Bundle result) {
            final AsyncController asyncController = mAsyncController.get();
            if (asyncController != null) {
                asyncController.onLoadFinished(loaderId, result);
            }
		}

        @Override
		public final void onLoadProgress(int loaderId, Bundle progress) {
            final AsyncController asyncController = mAsyncController.get();
            if (asyncController != null) {
                asyncController.onLoadProgress(loaderId, progress);
            }
		}
    }
}
