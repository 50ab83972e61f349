/*
 * Tracks every attached fragment and forwards dialog results and widget clicks to each live
 * BaseFragment, while activity results, permission results and sequences go through an
 * AsyncController. Fragments are held weakly in attach order. The position of the fragment on top
 * of the back stack is saved and restored with the instance state. On each back stack change, the
 * top entry is matched to a BaseFragment by back stack id and subclasses hear about it through
 * onBackStackChanged(fragment, title). A detached former top fragment that carries a request_id
 * then has its result delivered to the new top fragment or the root fragment. The private
 * Callbacks class adapts the controller's callbacks and the back stack listener to the protected
 * hooks, which by default do nothing or return neutral values.
 */
package com.galnevik.internal.baseui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseAppCompatActivity extends AppCompatActivity implements BaseAlert.Callbacks {
    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;
    private static final String TAG = BaseAppCompatActivity.class.getSimpleName();
    private static final int NO_TOP_FRAGMENT = -1;
    private static final String STATE_TOP_FRAGMENT_INDEX = "top_fragment";
    /**
     * Declared before mAsyncController so it is already set when the controller's initializer
     * receives it.
     */
    private final Callbacks mCallbacks = new Callbacks(this);
    private final AsyncController mAsyncController = new AsyncController(mCallbacks);
    /**
     * Only appended to, never removed from here, so positions stay meaningful for
     * mCurrentTopIndex; cleared references remain as entries.
     */
    private final List<WeakReference<Fragment>> mFragments = new ArrayList<>();
    private FragmentManager mFragmentManager = null;
    /**
     * Position in mFragments of the fragment that matches the top back stack entry, or
     * NO_TOP_FRAGMENT (-1) when the stack is empty or no BaseFragment matches.
     */
    private int mCurrentTopIndex = NO_TOP_FRAGMENT;

    @Override
    public final void onAttachFragment(Fragment fragment) {
        mFragments.add(new WeakReference<>(fragment));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
        // Removed again in onDestroy before mFragmentManager is nulled; the handler reads that
        // field, so it must not fire afterwards.
        mFragmentManager.addOnBackStackChangedListener(mCallbacks);
        mAsyncController.onCreate();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in reverse of onCreate before the manager reference is dropped.
        mAsyncController.onDestroy();
        mFragmentManager.removeOnBackStackChangedListener(mCallbacks);
        mFragmentManager = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An empty bundle is skipped, leaving both the index and the controller state unchanged.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mCurrentTopIndex = savedInstanceState.getInt(STATE_TOP_FRAGMENT_INDEX, mCurrentTopIndex);
            // The index is a position in the earlier instance's list; past this list's end it
            // names no fragment here.
            if (mCurrentTopIndex >= mFragments.size()) {
                mCurrentTopIndex = NO_TOP_FRAGMENT;
            }
            mAsyncController.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mAsyncController.onSaveInstanceState(outState);
        // Each live, added fragment is stored under its own tag; detached or collected fragments
        // are skipped.
        for (WeakReference<Fragment> fragmentWeakReference : mFragments) {
            Fragment fragment = fragmentWeakReference.get();
            if (fragment != null && fragment.isAdded()) {
                mFragmentManager.putFragment(outState, fragment.getTag(), fragment);
            }
        }
        // A raw list position; onRestoreInstanceState checks it against the size of the new list.
        outState.putInt(STATE_TOP_FRAGMENT_INDEX, mCurrentTopIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Final, so subclasses cannot bypass the controller; the superclass handling runs first.
        mAsyncController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAsyncController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDialogResult(int code, int result, Bundle data) {
        // The controller sees the result first, then every live BaseFragment in attach order,
        // whichever fragment opened the dialog.
        mAsyncController.onDialogResult(code, result, data);
        for (WeakReference<Fragment> fragmentWeakReference : mFragments) {
            Fragment fragment = fragmentWeakReference.get();
            if (fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onDialogResult(code, result, data);
            }
        }
    }

    @CallSuper
    public void onClickWidget(View view) {
        for (WeakReference<Fragment> fragmentWeakReference : mFragments) {
            Fragment fragment = fragmentWeakReference.get();
            if (fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onClickWidget(view.getId());
            }
        }
    }

    private void onBackStackChanged() {
        // These defaults describe an empty back stack: no index, no title and no fragment.
        int topFragmentIndex = NO_TOP_FRAGMENT;
        String topFragmentTag = null;
        BaseFragment newTopFragment = null;
        BaseFragment rootFragment;
        if (mFragmentManager.getBackStackEntryCount() != 0) {
            // The newest entry is the last one, and its name is passed on as the title.
            FragmentManager.BackStackEntry topFragmentEntry = mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1);
            topFragmentTag = topFragmentEntry.getName();
            for (int i = 0, n = mFragments.size(); i != n; ++i) {
                Fragment fragment = mFragments.get(i).get();
                if (fragment != null && fragment instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    // The first BaseFragment in attach order whose back stack id matches wins, and
                    // its list position becomes the new top index.
                    if (baseFragment.getBackStackEntry() == topFragmentEntry.getId()) {
                        newTopFragment = baseFragment;
                        topFragmentIndex = i;
                        break;
                    }
                }
            }
        }

        // The old index is kept before it is overwritten so that its fragment can be checked for a
        // pending result below.
        int previousTopFragmentIndex = mCurrentTopIndex;
        mCurrentTopIndex = topFragmentIndex;

        // Called before any result delivery, with null arguments when the stack is empty or
        // nothing matched.
        onBackStackChanged(newTopFragment, topFragmentTag);

        if (newTopFragment != null) {
            rootFragment = newTopFragment;
        } else {
            // Falls back to the root fragment when nothing matches the top entry, for example
            // after the stack empties.
            rootFragment = getRootFragment();
        }

        // Deliver the result of a detached request fragment to the fragment now shown
        if (previousTopFragmentIndex != NO_TOP_FRAGMENT) {
            WeakReference<Fragment> previousTopWeakReference = mFragments.get(previousTopFragmentIndex);
            if (previousTopWeakReference != null) {
                Fragment previousTopFragment = previousTopWeakReference.get();
                if (previousTopFragment != null && previousTopFragment instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) previousTopFragment;
                    // Example: request_id 7 with getResultData() returning a bundle calls
                    // rootFragment.onDialogResult(7, ALERT_RESULT_OK, bundle); a null result calls
                    // it with (7, ALERT_RESULT_CANCELED, null).
                    if (baseFragment.getArguments().containsKey("request_id") && previousTopFragment.isDetached() && rootFragment != null) {
                        Bundle result = baseFragment.getResultData();
                        rootFragment.onDialogResult(baseFragment.getArguments().getInt("request_id"),
                                result != null ? BaseAlert.ALERT_RESULT_OK : BaseAlert.ALERT_RESULT_CANCELED,
                                result);
                    }
                }
            }
        }
    }

    /**
     * Scans live, added BaseFragments in attach order and stops at the first whose isRoot() is
     * true. If none is root, it returns the last one seen, or null if there are none. Example:
     * added A (not root), detached B (root), added C (not root) yields C.
     */
    private BaseFragment getRootFragment() {
        BaseFragment result = null;
        for (WeakReference<Fragment> reference : mFragments) {
            Fragment fragment = reference.get();
            if (fragment != null && fragment.isAdded() && fragment instanceof BaseFragment) {
                result = (BaseFragment) fragment;
                if (result.isRoot()) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Hook for subclasses; the title is the name of the top back stack entry.
     */
    protected void onBackStackChanged(@Nullable BaseFragment fragmentToShow, @Nullable String title) {
    }

    protected final void startSequence(int sequenceId, Bundle bundle) {
        mAsyncController.startSequence(sequenceId, bundle);
    }

    protected void initSequences(AsyncScheduler.Builder schedulerBuilder) {
    }

    /**
     * No loader class for any id by default.
     */
    protected Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int loaderId) {
        return null;
    }

    protected int getPermissionsActionId() {
        return AsyncController.NO_PERMISSIONS_ID;
    }

    protected void onLoadProgress(int progressId, Bundle bundle) {
    }

    protected void onSequenceCompleted(int sequenceId, Bundle bundle) {
    }

    protected void onSequenceFailed(int sequenceId, int actionId, Bundle bundle) {
    }

    /**
     * Returns true by default, the same answer Callbacks gives once the activity is gone.
     */
    protected boolean handleAction(int sequenceId, int actionId, Bundle bundle) throws AsyncScheduler.AsyncSchedulerException {
        return true;
    }

    /**
     * Shared by the controller and the fragment manager; it holds the activity weakly, and each
     * method does nothing or returns a default once the activity is collected.
     */
    private static final class Callbacks implements AsyncController.Callbacks, FragmentManager.OnBackStackChangedListener {
        private final WeakReference<BaseAppCompatActivity> mBaseAppCompatActivity;

        private Callbacks(BaseAppCompatActivity baseAppCompatActivity) {
            mBaseAppCompatActivity = new WeakReference<>(baseAppCompatActivity);
        }

        @Override
        public final FragmentActivity getFragmentActivity() {
            return mBaseAppCompatActivity.get();
        }

        @Override
        public final Fragment getFragment() {
            // Always null; the host is the activity, which getFragmentActivity reports.
            return null;
        }

        @Override
        public final void initSequences(AsyncScheduler.Builder schedulerBuilder) {
            BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity != null) {
                baseAppCompatActivity.initSequences(schedulerBuilder);
            }
        }

        @Override
        public final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int loaderId) {
            BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            return baseAppCompatActivity == null ? null : baseAppCompatActivity.getLoaderClassById(loaderId);
        }

        @Override
        public final int getPermissionsActionId() {
            BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            return baseAppCompatActivity == null ? AsyncController.NO_PERMISSIONS_ID : baseAppCompatActivity.getPermissionsActionId();
        }

        @Override
        public final void onLoadProgress(int progressId, Bundle bundle) {
            BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity != null) {
                baseAppCompatActivity.onLoadProgress(progressId, bundle);
            }
        }

        @Override
        public final void onSequenceCompleted(int sequenceId, Bundle bundle) {
            BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity != null) {
                baseAppCompatActivity.onSequenceCompleted(sequenceId, bundle);
            }
        }

        @Override
        public final void onSequenceFailed(int sequenceId, int actionId, Bundle bundle) {
            BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity != null) {
                baseAppCompatActivity.onSequenceFailed(sequenceId, actionId, bundle);
            }
        }

        @Override
        public final boolean handleAction(int sequenceId, int actionId, Bundle bundle) throws AsyncScheduler.AsyncSchedulerException {
            BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            // With the activity gone, the short-circuit yields true without calling any hook.
            return baseAppCompatActivity == null || baseAppCompatActivity.handleAction(sequenceId, actionId, bundle);
        }

        @Override
        public final void onBackStackChanged() {
            BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity != null) {
                baseAppCompatActivity.onBackStackChanged();
            }
        }
    }
}
