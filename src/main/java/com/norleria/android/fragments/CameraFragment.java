/*
 * Shows the camera layout on the style-edit background and, three seconds after creation, closes
 * itself through the inherited close, passing a small argument bundle. While attached, mCallback
 * refers to the host activity. The host must implement Callback or the cast in onAttach throws
 * ClassCastException. After detach, mCallback refers back to the empty Callbacks, so calls made
 * through it never reach a null reference.
 */
package com.norleria.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseFragment;

import java.lang.ref.WeakReference;

public final class CameraFragment extends BaseFragment {

    // Variables (static) -----------------------------------------------------

    public static final String TAG = "CameraFragment";

    // Variables (members) ----------------------------------------------------

    private final Callbacks mCallbacks = new Callbacks(this);

    /**
     * Initialized from mCallbacks, which is declared above it; field initializers run top to
     * bottom, so swapping the two declarations would leave this null until attach.
     */
    private Callback mCallback = mCallbacks;

    // Methods ----------------------------------------------------------------

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        mCallback = (Callback) getActivity();
    }

    @Override
    public final void onDetach() {
        mCallback = mCallbacks;
        super.onDetach();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_camera2;
    }

    @Override
    protected final int getBackgroundId() {
        return R.color.fragment_style_edit_background;
    }

    @Override
    protected final void onCreate(final Bundle arguments, final Bundle state) {
        super.onCreate(arguments, state);
        // The no-argument Handler posts to the looper of the thread running onCreate. When the
        // task fires after 3000 ms it builds a fresh Bundle and hands it to close.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putString("custom_key", "custom_value");
                close(args);
            }
        }, 3000);
    }

    // Classes ----------------------------------------------------------------

    public interface Callback {
        void onCollectionsFragmentSmileSelected();
    }

    private static final class Callbacks implements Callback {

        private final WeakReference<CameraFragment> mFragment;

        Callbacks(final CameraFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public final void onCollectionsFragmentSmileSelected() {
        }
    }
}
