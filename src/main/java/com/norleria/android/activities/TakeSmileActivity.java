/*
 * Hosts one CollectionsFragment in the window's root content view and finishes when that fragment
 * reports a selection through its callback. The fragment manager is fetched in onCreate and
 * released in onDestroy. The activity lifecycle runs onRestoreInstanceState before onPostCreate.
 * So a fragment restored from saved state is already set when onPostCreate checks for it, and a
 * new fragment is created only on a fresh start.
 */
package com.norleria.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.norleria.android.fragments.CollectionsFragment;
import com.galnevik.internal.baseui.BaseAppCompatActivity;
import com.galnevik.internal.baseui.BaseFragment;

public final class TakeSmileActivity extends BaseAppCompatActivity implements CollectionsFragment.Callback {
    private static final String TAG = "TakeSmileActivity";
    /**
     * android.R.id.content is the activity's root content container, so the fragment fills the
     * window without a layout file.
     */
    static final int COLLECTIONS_FRAGMENT_CONTAINER = android.R.id.content;

    private FragmentManager mFragmentManager = null;
    private
    @Nullable
    BaseFragment mCollectionsFragment = null;

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
    }

    @Override
    protected final void onDestroy() {
        mFragmentManager = null;
        super.onDestroy();
    }

    @Override
    protected final void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Null means nothing was restored; a restored fragment is kept rather than replaced by a
        // second copy.
        if (mCollectionsFragment == null) {
            final Bundle arguments = new Bundle();
            mCollectionsFragment = new CollectionsFragment().withArguments(arguments);
            mCollectionsFragment.replace(this, COLLECTIONS_FRAGMENT_CONTAINER);
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // The key must match the one read back in onRestoreInstanceState.
        mFragmentManager.putFragment(outState, "CollectionsFragment", mCollectionsFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The cast assumes the fragment stored under this key is a CollectionsFragment.
        mCollectionsFragment = (CollectionsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "CollectionsFragment");
    }

    @Override
    public final void onCollectionsFragmentSmileSelected() {
        Log.d(TAG, "onTakePhotoSelected: ");
        // Ending the activity returns control to whatever started it.
        finish();
    }
}
