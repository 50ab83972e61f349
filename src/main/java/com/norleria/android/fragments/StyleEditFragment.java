/*
 * Runs a one-step setup through the base fragment's AsyncScheduler: on the first start with no
 * saved state it starts sequence 1, whose action adds a CameraFragment to the editor stack. The
 * current style string is saved and restored through the state bundle, and the host activity,
 * which must implement Callback, is used only while attached.
 */
package com.norleria.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.norleria.android.R;
import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.BaseFragment;
import com.galnevik.internal.common.Utils;

import java.lang.ref.WeakReference;

public final class StyleEditFragment extends BaseFragment {

    public static final String TAG = "StyleEditFragment";
    private static final int SEQUENCE_INIT_STYLE = 1;

    /**
     * Equal in value to the sequence id; it is also passed as the request code when CameraFragment
     * is added.
     */
    private static final int ACTION_INIT_STYLE = 1;

    private static final String STATE_STYLE = "current_style";
    private final Callbacks mCallbacks = new Callbacks(this);
    /**
     * Starts as, and falls back to, the no-op Callbacks, so mCallback is never null while
     * detached.
     */
    private Callback mCallback = mCallbacks;
    private String mStyle = null;

    private boolean mIsInitialStart = false;

    @Override
    protected final void initSequences(AsyncScheduler.Builder builder) {
        builder.withSequence(SEQUENCE_INIT_STYLE, ACTION_INIT_STYLE);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement Callback makes this cast throw
        // ClassCastException.
        mCallback = (Callback) getActivity();
    }

    @Override
    public final void onDetach() {
        mCallback = mCallbacks;
        super.onDetach();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_style_edit;
    }

    @Override
    protected final int getBackgroundId() {
        return R.color.fragment_style_edit_background;
    }

    @Override
    protected final boolean isRoot() {
        return true;
    }

    @Override
    protected final void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);
        // An empty saved state marks a fresh start; an absent style restores as null.
        mIsInitialStart = savedState.isEmpty();
        setStyle(savedState.getString(STATE_STYLE));
    }

    @Override
    protected final void onSaveState(@NonNull Bundle outState) {
        outState.putString(STATE_STYLE, mStyle);
        super.onSaveState(outState);
    }

    @Override
    public final void onStart() {
        if (mIsInitialStart) {
            // Started before super.onStart and only once; clearing the flag keeps later starts
            // from adding another CameraFragment.
            startSequence(SEQUENCE_INIT_STYLE, null);
            mIsInitialStart = false;
        }
        super.onStart();
    }

    @Override
    protected final boolean handleAction(int sequenceId, int actionId, @NonNull Bundle state)
            throws AsyncScheduler.AsyncSchedulerException {
        Log.d(TAG, "handleAction() called with: id = [" + sequenceId + "], actionId = [" + actionId + "], state = [" + state + "]");
        switch (sequenceId) {
            // Sequence 1 goes to its own handler; any other id goes to the base class.
            case SEQUENCE_INIT_STYLE:
                switch (sequenceId) {
                    case SEQUENCE_INIT_STYLE:
                        return initStyleAction(state);
                    default:
                        return super.handleAction(sequenceId, actionId, state);
                }
            default:
                return super.handleAction(sequenceId, actionId, state);
        }
    }

    @Override
    protected final void onSequenceCompleted(int sequenceId, @NonNull Bundle result) {
        switch (sequenceId) {
            case SEQUENCE_INIT_STYLE:
                switch (sequenceId) {
                    case SEQUENCE_INIT_STYLE:
                        onInitStyleCompleted(result);
                        break;
                    default:
                        break;
                }
                // The base class is notified exactly once on either path.
                super.onSequenceCompleted(sequenceId, result);
                return;
            default:
                break;
        }
        super.onSequenceCompleted(sequenceId, result);
    }

    @Override
    protected final void onSequenceFailed(int sequenceId, int actionId, @NonNull Bundle result) {
        switch (sequenceId) {
            case SEQUENCE_INIT_STYLE:
                switch (sequenceId) {
                    case SEQUENCE_INIT_STYLE:
                        onInitStyleFailed(result);
                        break;
                    default:
                        break;
                }
                super.onSequenceFailed(sequenceId, actionId, result);
                return;
            default:
                break;
        }
        super.onSequenceFailed(sequenceId, actionId, result);
    }

    private boolean initStyleAction(@NonNull Bundle state) {
        Log.d(TAG, "initStyleAction() called with: state = [" + state + "]");
        // An empty state adds the CameraFragment and returns false; a non-empty state is logged
        // and returns true.
        if (state.isEmpty()) {
            new CameraFragment().add(this, R.id.collection_editor_stack, "stack", ACTION_INIT_STYLE);
        } else {
            Utils.logBnd(TAG, true, state);
            return true;
        }
        return false;
    }

    private void onInitStyleCompleted(@NonNull Bundle result) {
        Log.d(TAG, "onInitStyleCompleted() called with: state = [" + result + "]");
    }

    private void onInitStyleFailed(@NonNull Bundle result) {
        Log.d(TAG, "onInitStyleFailed() called with: state = [" + result + "]");
    }


    public final void setStyle(String style) {
        // TextUtils.equals treats two nulls as equal, so onStyleChanged runs only on a real
        // change, such as null to "bold", never null to null.
        if (!TextUtils.equals(mStyle, style)) {
            mStyle = style;
            onStyleChanged();
        }
    }

    private void onStyleChanged() {
        Log.d(TAG, "onStyleChanged() called");
    }

    /**
     * Callback used while detached; it does nothing.
     */
    private static final class Callbacks implements Callback {

        private final WeakReference<StyleEditFragment> mFragment;

        Callbacks(StyleEditFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public final void onTakePhotoSelected() {

        }
    }

    public interface Callback {
        void onTakePhotoSelected();
    }
}
