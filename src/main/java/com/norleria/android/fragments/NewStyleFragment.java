/*
 * Shows a promotion for one style: the arguments supply a style id and a display name.
 * invalidateWidgets writes the name into a formatted text and loads the style's GIF from the app's
 * files directory, and onClickWidget sends the id to MainActivity. Arguments survive recreation
 * because onSaveState saves them and onCreate prefers the saved copy. The attach context must
 * implement ActivityCallback or the cast throws ClassCastException.
 */
package com.norleria.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.norleria.android.MainActivity;
import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseFragment;
import com.galnevik.internal.baseui.PreferencesManager;
import com.galnevik.internal.common.Objects;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class NewStyleFragment extends BaseFragment {

  // Variables (static) -----------------------------------------------------

  public static final String TAG = "NewStyleFragment";

  private static final String STATE_ARGUMENTS = "arguments";

  // Variables (members) ----------------------------------------------------

  @Nullable
  private Bundle mArguments = null;

  private final Callback mCallback = new Callback(this);

  @Nullable
  private ActivityCallback mActivityCallback = null;

  private boolean mAnimationsFinished = false;
  /**
   * Null until invalidateWidgets copies the "style_id" argument into it; onClickWidget sends
   * whatever value it holds at click time.
   */
  public String mStyleId =null;

  // Methods ----------------------------------------------------------------

  @Override
  protected final int getLayoutId() {
    return R.layout.fragment_new_style;
  }

  @Override
  protected final int getBackgroundId() {
    return R.color.htg_color;
  }

  @Override
  public final void onAttach(final Context context) {
    super.onAttach(context);
    mActivityCallback = (ActivityCallback) context;
  }

  @Override
  public final void onDetach() {
    mActivityCallback = null;
    super.onDetach();
  }

  @Override
  protected final void onSaveState(final Bundle out) {
    out.putBundle(STATE_ARGUMENTS, mArguments);
    super.onSaveState(out);
  }

  @Override
  public final void onViewCreated(final View view, @Nullable final Bundle state) {
    super.onViewCreated(view, state);
    invalidateWidgets();
  }

  @Override
  protected final void onArgumentsChanged(@Nullable final Bundle newArguments) {
    // Skips the work when the bundle is unchanged per Objects.equals. Widgets are refreshed here
    // only if they exist; otherwise onViewCreated does it.
    if (!Objects.equals(mArguments, newArguments)) {
      mArguments = newArguments;
      invalidateContext();
      if (isWidgetsAvailable()) {
        invalidateWidgets();
      }
    }
  }

  @Override
  protected final void onCreate(final Bundle arguments, final Bundle state) {
    super.onCreate(arguments, state);
    // state is read without a null check; a saved bundle overrides the supplied arguments.
    final Bundle newArguments = state.getBundle(STATE_ARGUMENTS);
    onArgumentsChanged(newArguments != null ? newArguments : arguments);
  }

  /**
   * Asks MainActivity to clean its references before the base destroy runs, so getActivity must
   * still return that host here.
   */
  @Override
  public final void onDestroy() {
    ((MainActivity) getActivity()).cleanRefs();
    super.onDestroy();
  }

  @Override
  protected final void onCreateWidgets(final View rootView, final View.OnClickListener listener) {
    super.onCreateWidgets(rootView, listener);
  }

  @Override
  protected final void onDestroyWidgets() {
    super.onDestroyWidgets();
  }

  @Override
  protected void onClickWidget(final int id) {
    // Any clicked widget hides the fragment and passes the current style id. The host must be
    // MainActivity. The host passes clicks to every fragment it ever attached: an earlier promo,
    // closed and no longer added, ignores them.
    super.onClickWidget(id);
    if (isAdded()) {
      ((MainActivity) getActivity()).hideNewStyleFragment(mStyleId);
    }
  }

  // Utility methods --------------------------------------------------------

  private void invalidateContext() {
    // Intentionally empty.
  }

  private void invalidateWidgets() {
    // Without arguments nothing is updated. The GIF name joins the stored current profile, an
    // underscore, the style id and "_00.gif": profile p1 and style s2 give p1_s2_00.gif. With no
    // stored profile, the name begins with null.
    if (mArguments != null) {
      mStyleId = mArguments.getString("style_id");
      ((TextView) getView().findViewById(R.id.textView8)).setText(getString(R.string.try_new_style, mArguments.getString("name")));
      String prof =  PreferencesManager.getDefaultSharedPreferences(getContext()).
          getString("current_profile", null);
      try {
        GifImageView gif =  (GifImageView) getView().findViewById(R.id.smile_id);
        gif.setImageDrawable(new GifDrawable(new File(getContext().getFilesDir(),
                    prof + '_' + mStyleId + "_00.gif")));
      } catch (IOException e) {
        // An absent or unreadable GIF raises IOException, which is only printed; the text is
        // already set, but the image view keeps its previous drawable.
        e.printStackTrace();
      }
    }
  }
  public interface ActivityCallback {
    void onOkClicked(long hideDurationAnimation);
  }
  private static final class Callback {

    private final WeakReference<NewStyleFragment> mFragment;

    Callback(final NewStyleFragment fragment) {
      mFragment = new WeakReference<>(fragment);
    }


  }
  // End of methods ---------------------------------------------------------
}
