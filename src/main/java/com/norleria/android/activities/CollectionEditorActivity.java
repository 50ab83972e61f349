/*
 * Hosts collection editing and serves as the callback target for the style edit, navigation and
 * camera fragments, though the two callback bodies here are empty. It takes the support
 * FragmentManager in onCreate and drops it in onDestroy. It shows a long Snackbar once creation is
 * done and fetches two fragment references from the restore Bundle. It also logs the base class's
 * action and back-stack hooks while passing them on.
 */
package com.norleria.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.norleria.android.R;
import com.norleria.android.fragments.CameraFragment;
import com.norleria.android.fragments.NavigationFragment;
import com.norleria.android.fragments.StyleEditFragment;
import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.BaseAppCompatActivity;
import com.galnevik.internal.baseui.BaseFragment;

/**
 * Activity for collection editing.
 */
public final class CollectionEditorActivity extends BaseAppCompatActivity
    implements StyleEditFragment.Callback,
    NavigationFragment.Callback,
    CameraFragment.Callback {

  private static final String TAG = "CollEditorActivity";
  /**
   * Set in onCreate and cleared in onDestroy, so it is non-null only between those two calls.
   */
  private FragmentManager mFragmentManager = null;

  /**
   * Both fragment fields are assigned only in onRestoreInstanceState, so on a first launch they
   * stay null.
   */
  private StyleEditFragment mStyleEditFragment = null;
  private NavigationFragment mNavigationFragment = null;

  @Override
  protected final void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mFragmentManager = getSupportFragmentManager();
  }

  @Override
  protected final void onDestroy() {

    mStyleEditFragment = null;

    mFragmentManager = null;
    super.onDestroy();
  }

  @Override
  protected final void onPostCreate(@Nullable final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Runs in onPostCreate, after onCreate and any restore, so R.id.preview_container must already
    // be in the view hierarchy. The CLOSE listener is empty, and tapping the action only dismisses
    // the Snackbar.
    Snackbar.make(
        findViewById(R.id.preview_container),
        "This is main activity",
        Snackbar.LENGTH_LONG)
        .setAction("CLOSE", new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
          }
        })
        .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
        .show();
  }

  @Override
  protected final void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // getFragment looks a fragment up by the key it was stored under with putFragment, so these
    // keys must match the saving side exactly.
    mStyleEditFragment = (StyleEditFragment) getSupportFragmentManager().getFragment(savedInstanceState, "StyleEditFragment");

    mNavigationFragment = (NavigationFragment) getSupportFragmentManager().getFragment(savedInstanceState, "NavigationFragment");
  }

  /**
   * Logs every call at debug level without an isLoggable check, then returns whatever the base
   * class decides.
   */
  @Override
  protected boolean handleAction(int id, int actionId, Bundle state) throws AsyncScheduler.AsyncSchedulerException {
    Log.d(TAG, "handleAction() called with: " + "id = [" + id + "], actionId = [" + actionId + "], state = [" + state + "]");
    return super.handleAction(id, actionId, state);
  }

  @Override
  protected void onBackStackChanged(@Nullable BaseFragment topFragment, @Nullable String backStackName) {
    super.onBackStackChanged(topFragment, backStackName);
    Log.d(TAG, "onBackStackChanged() called with: " + "topFragment = [" + topFragment + "], backStackName = [" + backStackName + "]");
  }

  @Override
  public final void onCollectionsFragmentSmileSelected() {

  }

  @Override
  public final void onTakePhotoSelected() {

  }
}
