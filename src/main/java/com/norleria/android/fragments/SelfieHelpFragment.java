package com.norleria.android.fragments;

import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseFragment;

/**
 * A fragment to help the user to make right selfie picture for creating norleRia feature.
 */
public final class SelfieHelpFragment extends BaseFragment {
    
    /**
     * Only the layout and background are supplied here; everything else is left to BaseFragment.
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.selfie_help_fragment;
    }

    @Override
    protected int getBackgroundId() {
        return R.color.all_background_color;
    }
}
