package com.norleria.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galnevik.internal.baseui.BaseAppCompatActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Base class for Activities that handles Intents.
 *
 * <p>This base class handles reading data from Intents and handling Intent actions with
 * the following logic: <br/>
 * 1. {@link #onCreate(Bundle)} or {@link #onNewIntent(Intent)} saves the current intent from the
 *      activity into private field {@link #mCurrentIntent}. <br/>
 * 2. A private method {@link #handleIntentInternal(int)} is called. This method either calls 1.
 *      {@link #handleIntent(Intent, int)} or 2. {@link #onEmptyIntent(int)}. <br/>
 * 3. If {@link #handleIntent(Intent, int)} does not handle the {@link Intent},
 *      {@link #handleIntentInternal(int)} will call {@link #onUnknownAction(Intent, int)}.</p>
 *
 * <p>Also {@link BaseAppActivity} does no state save/restore.</p>
 */
abstract class BaseAppActivity extends BaseAppCompatActivity {
  private static final String TAG = "BaseAppActivity";

  /** Stored intent from acitvity. This field should never be accessed from external code. */
  private Intent mCurrentIntent = null;

  /** Gets intent from activity that was batch with activity instance right after activity creation,
   *  or when new intent was passed to the activity via {@link #onNewIntent(Intent)}.
   *  Intent can be empty (<code>null</code>) */
  @Nullable
  protected final Intent getCurrentIntent() {
    return this.mCurrentIntent;
  }

  /**
   * The lifecycle entry points are final, so subclasses react only through handleIntent,
   * onEmptyIntent and onUnknownAction, which receive the mode ON_CREATE, ON_NEW_INTENT or
   * ON_DESTROY.
   */
  @Override
  protected final void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getIntent() may return null. In that case the ON_CREATE pass goes to onEmptyIntent rather
    // than handleIntent.
    mCurrentIntent = getIntent();

    handleIntentInternal(IntentMode.ON_CREATE);
  }

  @Override
  protected final void onDestroy() {
    // The hooks run before the field is cleared, so ON_DESTROY handlers still see the last intent.
    // Once this method ends, getCurrentIntent returns null.
    handleIntentInternal(IntentMode.ON_DESTROY);

    mCurrentIntent = null;

    super.onDestroy();
  }

  @Override
  protected final void onNewIntent(@NonNull final Intent intent) {
    super.onNewIntent(intent);

    // Only the stored copy is replaced here. getIntent() keeps returning the launch intent, so
    // getCurrentIntent() and getIntent() can differ after a new intent arrives.
    mCurrentIntent = intent;

    handleIntentInternal(IntentMode.ON_NEW_INTENT);
  }

  /** Internal Intent handling method.
   * It will call {@link #onEmptyIntent(int)} or simply call {@link #handleIntent(Intent, int)} */
  private void handleIntentInternal(final int mode) {
    // Each pass calls either onEmptyIntent or handleIntent, never both. onUnknownAction follows
    // only when handleIntent returns false.
    if (mCurrentIntent == null) {
      onEmptyIntent(mode);
    } else {
      if (!handleIntent(mCurrentIntent, mode)) {
        onUnknownAction(mCurrentIntent, mode);
      }
    }
  }

  /** Method for handle Intent actions. Return <code>true</code> in overriding method if you handle
   * Intent action, otherwise return {@link #handleIntent(Intent, int)}.
   * Default implementation returns always <code>false</code>. */
  protected boolean handleIntent(@NonNull final Intent intent, final int mode) {
    // With this default, every non-null intent ends in onUnknownAction unless a subclass overrides
    // this method.
    return false;
  }

  /** This method is called if we have no Intent was passed to {@link BaseAppActivity}
   *  either able to get Intent from {@link #getIntent()} or by
   *  {@link #onNewIntent(Intent)}.
   *  Default implementation only logs at debug level.
   */
  protected void onEmptyIntent(final int mode) {
    // When reached through handleIntentInternal, mCurrentIntent is always null here. Output
    // appears only when DEBUG logging is enabled for this tag.
    if (Log.isLoggable(TAG, Log.DEBUG))
      Log.d(TAG, "Handle empty intent " + mCurrentIntent + " " + mode);
  }

  /** Method that called when {@link #handleIntent(Intent, int)}
   * was not able to handle Intent action.
   * Default implementation only logs at debug level. */
  protected void onUnknownAction(@NonNull final Intent intent, final int mode) {
    if (Log.isLoggable(TAG, Log.DEBUG))
      Log.d(TAG, "Handle unknown intent " + intent + " " + mode);
  }

  /**
   * SOURCE retention means only the tooling checks these values. At runtime the mode is a plain
   * int in the range 0 to 2.
   */
  @IntDef({
      IntentMode.ON_CREATE,
      IntentMode.ON_DESTROY,
      IntentMode.ON_NEW_INTENT
  })
  @Retention(RetentionPolicy.SOURCE)
  @Keep
  @KeepPublicClassMembers
  protected @interface IntentMode {
    int ON_CREATE = 0;
    int ON_DESTROY = 1;
    int ON_NEW_INTENT = 2;
  }
}
