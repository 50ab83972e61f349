/*
 * Supplies the navigation layout and background color to the base fragment and routes Callback
 * calls to the host activity while attached. Before attach and after detach, mCallback refers to
 * the empty Callbacks, so its method can be called at any time without a null check. The cast in
 * onAttach requires the host activity to implement Callback, otherwise it throws
 * ClassCastException.
 */
package com.norleria.android.fragments;

import android.content.Context;
import android.os.Bundle;

import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseFragment;

import java.lang.ref.WeakReference;

public final class NavigationFragment extends BaseFragment {

    // Variables (static) -----------------------------------------------------

    public static final String TAG = "NavigationFragment";

    // Variables (members) ----------------------------------------------------

    private final Callbacks mCallbacks = new Callbacks(this);

    /**
     * Relies on mCallbacks being declared first, because field initializers run top to bottom;
     * otherwise this would start as null.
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
        return R.layout.fragment_navigation;
    }

    @Override
    protected final int getBackgroundId() {
        return R.color.fragment_navigation_background;
    }

    @Override
    protected final void onCreate(final Bundle arguments, final Bundle state) {
        super.onCreate(arguments, state);
    }

    // Classes ----------------------------------------------------------------

    public interface Callback {
        void onCollectionsFragmentSmileSelected();
    }

    /**
     * Keeps the fragment only through a WeakReference and answers every call with an empty body.
     */
    private static final class Callbacks implements Callback {

        private final WeakReference<NavigationFragment> mFragment;

        Callbacks(final NavigationFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public final void onCollectionsFragmentSmileSelected() {
        }
    }
}
