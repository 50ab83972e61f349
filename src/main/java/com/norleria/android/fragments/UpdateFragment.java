/*
 * Supplies the base fragment with a fixed layout and background drawable, and publishes keys for
 * old and new version arguments that this class never reads.
 */
package com.norleria.android.fragments;

import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseFragment;

public final class UpdateFragment extends BaseFragment {

    public static final String ARG_NEW_VERSION = "new_version";
    public static final String ARG_OLD_VERSION = "old_version";
    public static final String TAG = "UpdateFragment";

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_update;
    }

    @Override
    protected final int getBackgroundId() {
        return R.drawable.all_background_drawable;
    }
}
