/*
 * Hosts the profiles layout and, once creation is complete, adds an UpdateFragment if the storage
 * version in this activity's private preferences differs from STORAGE_VERSION. onCreate opens the
 * preferences and onPostCreate runs the version check. The fragment reference is saved to and
 * restored from the instance state, so a recreated activity reuses the existing fragment instead
 * of adding another. handleAction and onBackStackChanged only log before deferring to the base
 * class.
 */
package com.norleria.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norleria.android.R;
import com.norleria.android.fragments.UpdateFragment;
import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.BaseAppCompatActivity;
import com.galnevik.internal.baseui.BaseFragment;

public final class ProfilesActivity extends BaseAppCompatActivity {
    private static final String TAG = "ProfilesActivity";

    private static final String MAIN_BACK_STACK = "main";

    private static final String PREF_STORAGE_VERSION = "storage_version";
    private static final int STORAGE_VERSION = 0;

    private @Nullable SharedPreferences mSharedPreferences = null;

    private @Nullable UpdateFragment mUpdateFragment = null;

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profiles);

        mSharedPreferences = getPreferences(MODE_PRIVATE);
    }

    @Override
    protected final void onDestroy() {
        mSharedPreferences = null;

        super.onDestroy();
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Looks the fragment up under the key "UpdateFragment". This finds what saveFragment
        // stored only if the fragment's tag is that same string; otherwise the field stays null.
        mUpdateFragment = (UpdateFragment)getSupportFragmentManager().getFragment(savedInstanceState, "UpdateFragment");
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        saveFragment(mUpdateFragment, outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onRestoreInstanceState, so on recreation mUpdateFragment is
        // already restored before the check.
        checkForUpdate();
    }

    @Override
    protected boolean handleAction(int id, int actionId, Bundle state) throws AsyncScheduler.AsyncSchedulerException {
        Log.d(TAG, "handleAction() called with: id = [" + id + "], actionId = [" + actionId + "], state = [" + state + "]");
        return super.handleAction(id, actionId, state);
    }

    @Override
    protected void onBackStackChanged(@Nullable BaseFragment topFragment, @Nullable String backStackName) {
        Log.d(TAG, "onBackStackChanged() called with: topFragment = [" + topFragment + "], backStackName = [" + backStackName + "]");
        super.onBackStackChanged(topFragment, backStackName);
    }

    /**
     * Stores a fragment reference under the fragment's tag. A null fragment is skipped and leaves
     * the bundle unchanged.
     */
    private void saveFragment(@Nullable Fragment fragment, @NonNull Bundle outState) {
        if(null != fragment) {
            getSupportFragmentManager().putFragment(outState, fragment.getTag(), fragment);
        }
    }

    private void checkForUpdate() {
        // A missing preference reads as -1, which never equals STORAGE_VERSION (0), so a first run
        // always takes the update path.
        final int oldStorageVersion = mSharedPreferences.getInt(PREF_STORAGE_VERSION, -1);
        // The null check keeps a second UpdateFragment from being added when one already exists,
        // for example one restored from saved state.
        if (oldStorageVersion != STORAGE_VERSION && null == mUpdateFragment) {
            mUpdateFragment = new UpdateFragment();
            mUpdateFragment.add(this, R.id.fragment_container_profile, MAIN_BACK_STACK, -1);
        }
    }
}
