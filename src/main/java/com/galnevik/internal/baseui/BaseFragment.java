package com.galnevik.internal.baseui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galnevik.internal.common.Reflection;
import com.galnevik.internal.common.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Base fragment. It extends {@link Fragment}, and implements some boilerplate procedures,
 * related with fragment lifecycle.
 * It also implements async sequence functionality, using {@link Callbacks}.
 */
@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseFragment extends Fragment {
    /**
     * This extra property will be put to the arguments, containing the request id,
     * with which this fragment was opened.
     */
    public static final String KEY_REQUEST_ID = "request_id";
    //key for the arguments bundle (containing extras)
    private static final String KEY_ARGUMENTS = "arguments";
    //key for the state saving bundle (filled in onSaveState(Bundle))
    private static final String KEY_STATE = "state";
    //key for the back stack name
    private static final String KEY_ARGS_STACK = "stack";
    //fallback fragment tag
    private static final String TAG = BaseFragment.class.getSimpleName();
    //name of the static field of a subclass, holding its fragment tag
    private static final String TAG_FIELD_NAME = "TAG";
    //the fragment has no layout (layout ID = NO_LAYOUT)
    private static final int NO_LAYOUT = -1;
    //background of the layout is transparent (id = NO_BACKGROUND)
    private static final int NO_BACKGROUND = 0;
    //fragment was opened without starting a new fragment transaction (id = NO_BACK_STACK_ENTRY)
    private static final int NO_BACK_STACK_ENTRY = -1;
    //initial sequence is undefined (id = NO_INITIAL_SEQUENCE)
    private static final int NO_INITIAL_SEQUENCE = -1;
    //fragment was not opened with a request id
    private static final int NO_REQUEST_ID = -1;
    //consumes all touches on the root view
    private static final View.OnTouchListener TOUCH_LISTENER = new OpaqueTouchListener();
    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;
    //reference callbacks
    private final Callbacks mCallbacks = new Callbacks(this);
    /**
     * Must stay below mCallbacks, since field initializers run in order and the controller would
     * otherwise receive a null callbacks object.
     */
    private final AsyncController mAsyncController = new AsyncController(mCallbacks);
    //entry ID of the fragment transaction, with which the fragment was opened
    private int mBackStackEntry = NO_BACK_STACK_ENTRY;
    //indicates that all the widgets are available
    private boolean mWidgetsAvailable = false;
    //data, returned by the fragment, while closing
    private Bundle mResultData = null;

    /**
     * Constructs the base fragment object
     */
    public BaseFragment() {
        // Must run before anything else touches arguments, because the overridden setArguments
        // writes into getArguments() and needs it non-null. Super is used so the bundle is not
        // nested under KEY_ARGUMENTS.
        if (getArguments() == null) {
            Bundle fragmentArguments = new Bundle();
            fragmentArguments.putBundle(KEY_STATE, new Bundle());
            super.setArguments(fragmentArguments);
        }
        // Retaining the instance keeps mAsyncController, mBackStackEntry and mResultData across
        // activity recreation.
        setRetainInstance(true);
    }

    public final int add(@NonNull FragmentActivity activity,
                         @IdRes int container,
                         @NonNull String backStack,
                         int requestID) {
        // An empty name would make open() take the replace path, so add() rejects it.
        if (TextUtils.isEmpty(backStack)) {
            throw new IllegalArgumentException();
        } else {
            return open(activity, null, container, backStack, requestID);
        }
    }

    public final int add(@NonNull Fragment fragment,
                         @IdRes int container,
                         @NonNull String backStack,
                         int requestID) {
        if (TextUtils.isEmpty(backStack)) {
            throw new IllegalArgumentException();
        } else {
            return open(null, fragment, container, backStack, requestID);
        }
    }

    public final int replace(FragmentActivity activity, @IdRes int container) {
        return open(activity, null, container, null, NO_REQUEST_ID);
    }

    public final int replace(Fragment fragment, @IdRes int container) {
        return open(null, fragment, container, null, NO_REQUEST_ID);
    }

    //Add/replace a new fragment in an activity
    private int open(FragmentActivity activity, Fragment fragment,
                     @IdRes int container, String backStack, int requestID) {

        // Written before the commit, so the fragment can already read them from its arguments when
        // it is created.
        if (requestID != NO_REQUEST_ID) {
            getArguments().putInt(KEY_REQUEST_ID, requestID);
        }
        if (!TextUtils.isEmpty(backStack)) {
            getArguments().putString(KEY_ARGS_STACK, backStack);
        }

        FragmentManager fragmentManager = Utils.getFragmentManager(activity, fragment);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The tag comes from a static TAG field of the concrete subclass. When that lookup yields
        // null, every such fragment shares the "BaseFragment" tag.
        Object fragmentTag = Reflection.getStaticFieldOfClass(getClass(), TAG_FIELD_NAME);
        final String tag;
        if (fragmentTag != null) {
            tag = String.valueOf(fragmentTag);
        } else {
            tag = TAG;
        }

        // A non-empty back stack name stacks this fragment over the current one and records it, so
        // close() or Back can pop it. Without one, the container's content is replaced and no back
        // stack entry is recorded.
        if (!TextUtils.isEmpty(backStack)) {
            fragmentTransaction
                    .add(container, this, tag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(backStack);
        } else {
            fragmentTransaction
                    .replace(container, this, tag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        // Returns the back stack entry id when addToBackStack was called, otherwise a negative
        // number. Allowing state loss avoids an exception after the activity saved its state, but
        // the transaction can then be lost on restore.
        mBackStackEntry = fragmentTransaction.commitAllowingStateLoss();
        return mBackStackEntry;
    }

    /**
     * Closes fragment, and pops the back-stack. Stores the provided parameter in a field.
     *
     * @param resultData data to be stored while fragment is closing.
     */
    public final void close(@NonNull Bundle resultData) {
        FragmentManager fragmentManager = getFragmentManager();
        // Without a fragment manager nothing is popped and resultData is not stored. popBackStack
        // removes the top entry, which is this fragment only while it is on top.
        if (fragmentManager != null) {
            mResultData = resultData;
            fragmentManager.popBackStack();
        }
    }

    final Bundle getResultData() {
        return mResultData;
    }

    final int getBackStackEntry() {
        return mBackStackEntry;
    }

    /**
     * Stores the given arguments inside the fragment's own arguments bundle, and calls
     * {@link #onArgumentsChanged(Bundle)} if the fragment is already created.
     *
     * @param arguments arguments to be set.
     */
    @Override
    public final void setArguments(Bundle arguments) {
        // The given bundle is nested under KEY_ARGUMENTS instead of replacing the whole arguments,
        // so the state bundle, request id and back stack name survive. Super is never called here,
        // so arguments can be changed after creation and onArgumentsChanged reports it.
        getArguments().putBundle(KEY_ARGUMENTS, arguments);
        if (Reflection.isFragmentCreated(this)) {
            onArgumentsChanged(arguments);
        }
    }

    protected void onArgumentsChanged(@Nullable Bundle arguments) {
    }

    public final BaseFragment withArguments(Bundle arguments) {
        setArguments(arguments);
        return this;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAsyncController.onCreate();
        onCreate(getArguments().getBundle(KEY_ARGUMENTS), getArguments().getBundle(KEY_STATE));
    }

    @Override
    public final void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The controller restores only from a non-empty bundle. A null or empty one leaves its
        // current state unchanged.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mAsyncController.onRestoreInstanceState(savedInstanceState);
        }
        // This runs on every call, so the initial sequence starts again each time the view state
        // is restored, not only the first time.
        int initialSequenceId = getInitialSequenceId();
        if (initialSequenceId != NO_INITIAL_SEQUENCE) {
            startSequence(initialSequenceId, getInitialSequenceParams());
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Subclass state goes into the bundle kept inside the arguments, not into outState.
        // onCreate later hands that same bundle back; outState carries only the controller's
        // state.
        onSaveState(getArguments().getBundle(KEY_STATE));
        mAsyncController.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // The controller is shut down before the framework tears the fragment down.
        mAsyncController.onDestroy();
        super.onDestroy();
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        final View view;
        // Without a layout, no widgets are created and mWidgetsAvailable stays false.
        if (layoutId == NO_LAYOUT) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            view = inflater.inflate(layoutId, container, false);
            // Set before onCreateWidgets, so isWidgetsAvailable() already returns true inside it.
            mWidgetsAvailable = true;
            onCreateWidgets(view, mCallbacks);
            // The default NO_BACKGROUND (0) removes any background, leaving the view transparent.
            view.setBackgroundResource(getBackgroundId());
            // Consumes every touch so it does not reach fragments added below this one in the same
            // container.
            view.setOnTouchListener(TOUCH_LISTENER);
        }
        return view;
    }

    @Override
    public final void onDestroyView() {
        View view = getView();
        // onDestroyWidgets runs only when a view exists, but the flag is cleared in every case.
        if (view != null) {
            onDestroyWidgets();
            view.setOnTouchListener(null);
        }
        mWidgetsAvailable = false;
        super.onDestroyView();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mAsyncController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAsyncController.onActivityResult(requestCode, resultCode, data);
    }

    public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
        mAsyncController.onDialogResult(requestCode, resultCode, data);
    }

    /**
     * @return {@code true} if all the widgets are available, else {@code false}
     */
    protected final boolean isWidgetsAvailable() {
        return mWidgetsAvailable;
    }

    /**
     * Starts a sequence in the async controller
     *
     * @param sequenceId sequence id
     * @param parameters parameters
     */
    protected final void startSequence(int sequenceId, Bundle parameters) {
        mAsyncController.startSequence(sequenceId, parameters);
    }

    protected boolean isRoot() {
        return false;
    }

    /**
     * Called from {@link #onCreate(Bundle)}.
     *
     * @param arguments arguments set with {@link #setArguments(Bundle)}.
     * @param state     a state saved earlier with method {@link #onSaveState(Bundle)}.
     */
    protected void onCreate(Bundle arguments, Bundle state) {
    }

    /**
     * @param state Saved state.
     * @see #onCreate(Bundle, Bundle)
     */
    protected void onSaveState(Bundle state) {
    }

    /**
     * Must return the ID of one of the layout files stored in the /res/layout folder.
     *
     * @return layout id, or {@link #NO_LAYOUT} if there is no view
     */
    protected int getLayoutId() {
        return NO_LAYOUT;
    }

    /**
     * Must return the ID of the drawable, which will be set as a background drawable to the view, returned
     * from {@link #getView()}
     *
     * @return drawable id, or {@link #NO_BACKGROUND} if you want to have a transparent background
     */
    protected int getBackgroundId() {
        return NO_BACKGROUND;
    }

    /**
     * Must find and bind the widgets from the view, inflated from your layout, which {@link #getLayoutId()} returns.
     * Set the view click listener and use the {@link #onClickWidget(int)} inside.
     *
     * @param view     inflated view
     * @param callback the widget listener.
     */
    protected void onCreateWidgets(View view, View.OnClickListener callback) {
    }

    /**
     * Must unbind the widgets, set to {@code null} allocated resources.
     */
    protected void onDestroyWidgets() {
    }

    /**
     * Overwrite this method to handle click events.
     *
     * @param widgetId ID of the clicked widget
     */
    protected void onClickWidget(int widgetId) {
    }

    /**
     * @param builder builder to register the fragment's sequences in
     */
    protected void initSequences(AsyncScheduler.Builder builder) {
    }

    /**
     * Must return loader class by it's id.
     *
     * @param loaderId loader ID
     * @return loader class, which must extend {@link DisposableLoaders.BundleLoader}, or {@code null}
     */
    protected Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int loaderId) {
        return null;
    }

    protected int getPermissionsActionId() {
        return AsyncController.NO_PERMISSIONS_ID;
    }

    protected int getInitialSequenceId() {
        return NO_INITIAL_SEQUENCE;
    }

    protected Bundle getInitialSequenceParams() {
        return null;
    }

    protected void onLoadProgress(int loaderId, Bundle progress) {
    }

    protected void onSequenceCompleted(int sequenceId, Bundle store) {
    }

    protected void onSequenceFailed(int sequenceId, int actionId, Bundle store) {
    }

    protected boolean handleAction(int sequenceId, int actionId, Bundle params)
            throws AsyncScheduler.AsyncSchedulerException {
        return true;
    }

    private static final class Callbacks implements AsyncController.Callbacks,
            View.OnClickListener {

        /**
         * Held weakly, so objects given these callbacks, such as widgets using them as click
         * listener, do not keep the fragment reachable. Every method below tolerates a cleared
         * reference.
         */
        private final WeakReference<BaseFragment> mBaseFragment;

        private Callbacks(BaseFragment baseFragment) {
            mBaseFragment = new WeakReference<>(baseFragment);
        }

        @Override
        public final void initSequences(AsyncScheduler.Builder builder) {
            BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment != null) {
                baseFragment.initSequences(builder);
            }
        }

        @Override
        public final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int loaderId) {
            BaseFragment baseFragment = mBaseFragment.get();
            // Null when the fragment is gone, the same as the default getLoaderClassById().
            return baseFragment == null ? null : baseFragment.getLoaderClassById(loaderId);
        }

        @Override
        public final int getPermissionsActionId() {
            BaseFragment baseFragment = mBaseFragment.get();
            // -1 when the fragment is gone, the same value as the default
            // getPermissionsActionId().
            return baseFragment == null ? AsyncController.NO_PERMISSIONS_ID : baseFragment.getPermissionsActionId();
        }

        @Override
        public final void onLoadProgress(int loaderId, Bundle info) {
            BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment != null) {
                baseFragment.onLoadProgress(loaderId, info);
            }
        }

        @Override
        public final FragmentActivity getFragmentActivity() {
            BaseFragment baseFragment = mBaseFragment.get();
            return baseFragment == null ? null : baseFragment.getActivity();
        }

        @Override
        public final Fragment getFragment() {
            return mBaseFragment.get();
        }

        @Override
        public final void onSequenceCompleted(int sequenceId, Bundle actionParams) {
            BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment != null) {
                baseFragment.onSequenceCompleted(sequenceId, actionParams);
            }
        }

        @Override
        public final void onSequenceFailed(int sequenceId, int actionId,
                                           Bundle failedActionParams) {
            BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment != null) {
                baseFragment.onSequenceFailed(sequenceId, actionId, failedActionParams);
            }
        }

        @Override
        public final boolean handleAction(int sequenceId, int actionId, Bundle params)
                throws AsyncScheduler.AsyncSchedulerException {
            BaseFragment baseFragment = mBaseFragment.get();
            // Reports true when the fragment is gone, matching the default handleAction().
            return baseFragment == null || baseFragment.handleAction(sequenceId, actionId, params);
        }

        @Override
        public final void onClick(View v) {
            BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment != null && v != null) {
                baseFragment.onClickWidget(v.getId());
            }
        }
    }

    /**
     * Opaque for touch events.
     */
    private static class OpaqueTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true marks every event as handled. No click is ever performed, hence the
            // lint suppression.
            return true;
        }
    }
}
