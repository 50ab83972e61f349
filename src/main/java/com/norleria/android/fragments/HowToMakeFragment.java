/*
 * Plays a timed how-to sequence of fades over titles, text and example images. The button can end
 * the sequence early and, once it has ended, leaves via the back stack. Every delay is a multiple
 * of OFFSET: onCreateWidgets schedules the view fades, the image fades and a final Callback at
 * step 16, and onResume adds a circular reveal of the check view on Lollipop and later. Each
 * pending task is posted on its view and kept in that view's tag, so endAnimations and onPause can
 * remove it. endAnimations jumps each widget to its final state and sets mAnimationsFinished,
 * which the button, onResume and endAnimations consult.
 */
package com.norleria.android.fragments;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.norleria.android.FadeAnimator;
import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseFragment;
import com.galnevik.internal.common.Objects;

import java.lang.ref.WeakReference;

public final class HowToMakeFragment extends BaseFragment {

    // Variables (static) -----------------------------------------------------

    public static final String TAG = "HowToMakeFragment";

    /**
     * Key under which onSaveState stores the current arguments and onCreate reads them back, so
     * restored arguments take precedence over the originally supplied ones.
     */
    private static final String STATE_ARGUMENTS = "arguments";

    private static final int DURATION = 1000;   // 1sec
    /**
     * A step count n becomes a start delay of n * 700 ms; step 13, for example, starts at 9100 ms.
     */
    private static final int OFFSET = 700;      // 0.7sec

    // Variables (members) ----------------------------------------------------

    @Nullable
    private Bundle mArguments = null;

    /**
     * The same instance is posted on the button and stored as its tag, so endWidgetPending can
     * remove exactly this runnable.
     */
    private final Callback mCallback = new Callback(this);

    /**
     * Taken from the attach context, which must implement ActivityCallback or the cast throws
     * ClassCastException; cleared again on detach.
     */
    @Nullable
    private ActivityCallback mActivityCallback = null;

    /**
     * Set to true only in endAnimations and never reset here. While false, a click skips to the
     * end state and onResume schedules the reveal. Once true, a click pops the back stack.
     */
    private boolean mAnimationsFinished = false;

    @Nullable
    private Button mButton = null;

    @Nullable
    private TextView mTextViewTitle = null;

    @Nullable
    private TextView mTextViewWrongSelfies = null;

    @Nullable
    private TextView mTextViewGoodSelfie = null;

    @Nullable
    private View mViewCheck = null;

    /**
     * The image fade animators are kept in fields so endAnimations can end each one. bad0 to bad8
     * start at steps 3 to 11 (2100 to 7700 ms), and the good image starts at step 13 (9100 ms).
     */
    @Nullable
    private FadeAnimator mFadeAnimator2 = null;

    @Nullable
    private FadeAnimator mFadeAnimator3 = null;

    @Nullable
    private FadeAnimator mFadeAnimator4 = null;

    @Nullable
    private FadeAnimator mFadeAnimator5 = null;

    @Nullable
    private FadeAnimator mFadeAnimator6 = null;

    @Nullable
    private FadeAnimator mFadeAnimator7 = null;

    @Nullable
    private FadeAnimator mFadeAnimator8 = null;

    @Nullable
    private FadeAnimator mFadeAnimator9 = null;

    @Nullable
    private FadeAnimator mFadeAnimator10 = null;

    @Nullable
    private FadeAnimator mFadeAnimator11 = null;

    // Methods ----------------------------------------------------------------

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_how_to_make;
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

    /**
     * Acts only when the new bundle differs from the stored one by Objects.equals. Widgets are
     * refreshed here only if they already exist; otherwise onViewCreated refreshes them later.
     */
    @Override
    protected final void onArgumentsChanged(@Nullable final Bundle newArguments) {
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
        // state is read without a null check, so it must be non-null here; a saved bundle wins,
        // otherwise the incoming arguments are used.
        final Bundle newArguments = state.getBundle(STATE_ARGUMENTS);
        onArgumentsChanged(newArguments != null ? newArguments : arguments);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void onCreateWidgets(final View rootView, final View.OnClickListener listener) {
        super.onCreateWidgets(rootView, listener);

        // Initialize widgets
        //noinspection ConstantConditions
        mButton = (Button) rootView.findViewById(R.id.button_howToMake);
        assert mButton != null;
        // Clicks on this button go through this explicit listener rather than onClickWidget, which
        // is empty.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                onButtonClicked();
            }
        });
        //noinspection ConstantConditions
        mTextViewTitle = (TextView) rootView.findViewById(R.id.textView_howToMake_title);
        //noinspection ConstantConditions
        mTextViewWrongSelfies = (TextView) rootView.findViewById(R.id.textView_howToMake_wrongSelfies);
        //noinspection ConstantConditions
        mTextViewGoodSelfie = (TextView) rootView.findViewById(R.id.textView_howToMake_goodSelfie);
        //noinspection ConstantConditions
        mViewCheck = rootView.findViewById(R.id.view_howToMake_check);

        // Animate widgets
        assert mTextViewTitle != null;
        // The title fades in from step 1 (700 ms) and the wrong-selfies text from step 2 (1400
        // ms), each lasting 1000 ms.
        animateWidget(mTextViewTitle, 1, false);
        assert mTextViewWrongSelfies != null;
        animateWidget(mTextViewWrongSelfies, 2, false);
        // A fade-out of the same text is posted for step 13 (9100 ms) and kept in its tag so
        // endAnimations can cancel it; the good-selfie text then fades in at step 14 (9800 ms).
        animateWidgetPending(mTextViewWrongSelfies, 13, true);
        assert mTextViewGoodSelfie != null;
        animateWidget(mTextViewGoodSelfie, 14, false);

        // Initialize a check
        assert mViewCheck != null;
        // The check starts transparent; on Lollipop and later, PendingReveal makes it opaque when
        // the reveal runs.
        mViewCheck.setAlpha(0.0f);

        // Initialize images
        //noinspection ConstantConditions
        mFadeAnimator2 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_bad0).getBackground(), DURATION, 3 * OFFSET);
        //noinspection ConstantConditions
        mFadeAnimator3 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_bad1).getBackground(), DURATION, 4 * OFFSET);
        //noinspection ConstantConditions
        mFadeAnimator4 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_bad2).getBackground(), DURATION, 5 * OFFSET);
        //noinspection ConstantConditions
        mFadeAnimator5 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_bad3).getBackground(), DURATION, 6 * OFFSET);
        //noinspection ConstantConditions
        mFadeAnimator6 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_bad4).getBackground(), DURATION, 7 * OFFSET);
        //noinspection ConstantConditions
        mFadeAnimator7 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_bad5).getBackground(), DURATION, 8 * OFFSET);
        //noinspection ConstantConditions
        mFadeAnimator8 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_bad6).getBackground(), DURATION, 9 * OFFSET);
        //noinspection ConstantConditions
        mFadeAnimator9 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_bad7).getBackground(), DURATION, 10 * OFFSET);
        //noinspection ConstantConditions
        mFadeAnimator10 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_bad8).getBackground(), DURATION, 11 * OFFSET);
        //noinspection ConstantConditions
        mFadeAnimator11 = new FadeAnimator(rootView.findViewById(R.id.view_howToMake_good).getBackground(), DURATION, 13 * OFFSET);

        // Before Lollipop there is no circular reveal, so the check is made opaque and its
        // background fades from step 15 (10500 ms) instead. The field is overwritten, so
        // endAnimations ends this animator.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            //noinspection ConstantConditions
            mViewCheck.setAlpha(1.0f);
            mFadeAnimator11 = new FadeAnimator(mViewCheck.getBackground(), DURATION, 15 * OFFSET);
        }

        // Set callback
        assert mButton != null;
        // Step 16 (11200 ms) is one step after the last start at step 15, so Callback ends the
        // sequence automatically; the tag lets endWidgetPending remove it if a click ends things
        // first.
        mButton.setTag(mCallback);
        mButton.postDelayed(mCallback, 16 * OFFSET);
    }

    @Override
    protected final void onDestroyWidgets() {
        mTextViewGoodSelfie = null;
        mTextViewWrongSelfies = null;
        mTextViewTitle = null;
        // The end callback must not run on a destroyed view.
        mButton.removeCallbacks(mCallback);
        mButton = null;
        super.onDestroyWidgets();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Reveal the check
        if (!mAnimationsFinished && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            assert mViewCheck != null;
            // Runs at 15 * 700 = 10500 ms after each resume until the animations have ended. The
            // view tag is replaced with the new reveal task.
            animateWidgetReveal(mViewCheck, 15, false);
        }
    }

    @Override
    public final void onPause() {
        // A pending reveal is dropped; onResume posts it again.
        assert mViewCheck != null;
        mViewCheck.removeCallbacks((Runnable) mViewCheck.getTag());
        super.onPause();
    }

    @Override
    protected final void onClickWidget(final int id) {
    }

    // Utility methods --------------------------------------------------------

    private void invalidateWidgets() {
    }

    private void invalidateContext() {
    }

    /**
     * During the sequence a click only jumps to the end state, so leaving always takes a click
     * after the final state is shown.
     */
    private void onButtonClicked() {
        if (mAnimationsFinished) {
            getFragmentManager().popBackStack();
        } else {
            endAnimations();
        }
    }

    /**
     * Pending tasks are removed before final values are forced, so a delayed fade-out or reveal
     * cannot run afterwards and undo them. The guard makes any second call do nothing.
     */
    private void endAnimations() {
        if (!mAnimationsFinished) {
            assert mButton != null;
            // Removes the step-16 Callback held in the button tag, then relabels the button for
            // leaving.
            endWidgetPending(mButton);
            mButton.setText(R.string.htm_ok);
            assert mViewCheck != null;
            // Drops any pending reveal and shows the check fully on both release paths.
            endWidgetPending(mViewCheck);
            mViewCheck.setAlpha(1.0f);
            mViewCheck.setVisibility(View.VISIBLE);
            assert mTextViewGoodSelfie != null;
            endWidget(mTextViewGoodSelfie);
            assert mTextViewWrongSelfies != null;
            // The wrong-selfies text ends hidden, the state its step-13 fade-out would have
            // produced.
            endWidgetPending(mTextViewWrongSelfies);
            mTextViewWrongSelfies.setVisibility(View.INVISIBLE);
            assert mTextViewTitle != null;
            endWidget(mTextViewTitle);
            mFadeAnimator2.end();
            mFadeAnimator3.end();
            mFadeAnimator4.end();
            mFadeAnimator5.end();
            mFadeAnimator6.end();
            mFadeAnimator7.end();
            mFadeAnimator8.end();
            mFadeAnimator9.end();
            mFadeAnimator10.end();
            mFadeAnimator11.end();
            mAnimationsFinished = true;
        }
    }

    /**
     * Uses the default 1000 ms duration.
     */
    private static void animateWidget(@NonNull final View widget,
                                      final int steps,
                                      final boolean reverse) {
        animateWidget(widget, steps, reverse, DURATION);
    }

    /**
     * Fades from transparent to opaque, or the reverse when reverse is set, after steps * OFFSET;
     * with steps 2 the 1000 ms fade begins at 1400 ms. The listener writes the final alpha into
     * the view, because an Animation only changes how the view is drawn, not its alpha property.
     */
    private static void animateWidget(@NonNull final View widget,
                                      final int steps,
                                      final boolean reverse,
                                      final int duration) {
        final Animation animation;
        if (reverse) {
            animation = new AlphaAnimation(1.0f, 0.0f);
        } else {
            animation = new AlphaAnimation(0.0f, 1.0f);
        }
        animation.setDuration(duration);
        animation.setStartOffset(steps * OFFSET);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        animation.setAnimationListener(new AnimationListener(widget, reverse));
        widget.startAnimation(animation);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void animateWidget(@NonNull final View widget,
                                      @NonNull final Animator animator,
                                      final boolean reverse) {
        animateWidget(widget, animator, reverse, DURATION);
    }

    /**
     * Same duration, easing and end handling as the Animation path, but for an Animator such as
     * the circular reveal. The Animator starts at once, so any delay must come from the caller's
     * post.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void animateWidget(@NonNull final View widget,
                                      @NonNull final Animator animator,
                                      final boolean reverse,
                                      final int duration) {
        animator.setDuration(duration);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addListener(new AnimationListener(widget, reverse));
        animator.start();
    }

    /**
     * Does nothing when no Animation is attached; otherwise cancels it and detaches it so the view
     * draws with its own alpha.
     */
    private static void endWidget(@NonNull final View widget) {
        final Animation animation = widget.getAnimation();
        if (animation != null) {
            animation.cancel();
            widget.clearAnimation();
        }
    }

    /**
     * Posts a PendingAnimation after steps * OFFSET and records it in the view tag. A later call
     * on the same view replaces the tag, so only the newest task can be removed through
     * endWidgetPending.
     */
    private static void animateWidgetPending(@NonNull final View widget,
                                             final int steps,
                                             final boolean reverse) {
        final Runnable task = new PendingAnimation(widget, reverse);
        widget.setTag(task);
        widget.postDelayed(task, steps * OFFSET);
    }

    /**
     * Posts a PendingReveal after steps * OFFSET and stores it in the tag that onPause and
     * endWidgetPending read.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void animateWidgetReveal(@NonNull final View widget,
                                            final int steps,
                                            final boolean reverse) {
        final Runnable task = new PendingReveal(widget, reverse);
        widget.setTag(task);
        widget.postDelayed(task, steps * OFFSET);
    }

    /**
     * Removes whatever runnable the tag holds, then cancels any running Animation, so a widget is
     * stopped both before and during its fade.
     */
    private static void endWidgetPending(@NonNull final View widget) {
        final Runnable task = (Runnable) widget.getTag();
        widget.removeCallbacks(task);
        endWidget(widget);
    }

    // End of methods ---------------------------------------------------------

    public interface ActivityCallback {
        void onOkClicked(long hideDurationAnimation);
    }

    /**
     * One class serves both the Animation path and the Animator path. It holds the view weakly
     * and, on either end callback, fixes the view's final alpha and visibility.
     */
    private static final class AnimationListener implements Animation.AnimationListener, Animator.AnimatorListener {

        private final WeakReference<View> mWidget;

        private final boolean mReverse;

        AnimationListener(@NonNull final View widget, final boolean reverse) {
            mWidget = new WeakReference<>(widget);
            mReverse = reverse;
        }

        @Override
        public final void onAnimationStart(final Animation animator) {
        }

        @Override
        public final void onAnimationRepeat(final Animation animator) {
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final void onAnimationStart(final Animator animator) {
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final void onAnimationCancel(final Animator animator) {
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final void onAnimationRepeat(final Animator animator) {
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final void onAnimationEnd(final Animator animator) {
            resetAnimation();
        }

        @Override
        public final void onAnimationEnd(final Animation animator) {
            resetAnimation();
        }

        /**
         * Reverse leaves the view transparent and INVISIBLE; forward only sets alpha to 1 and
         * leaves visibility unchanged. A collected view is skipped.
         */
        private void resetAnimation() {
            final View widget = mWidget.get();
            if (widget != null) {
                if (mReverse) {
                    widget.setAlpha(0.0f);
                    widget.setVisibility(View.INVISIBLE);
                } else {
                    widget.setAlpha(1.0f);
                }
            }
        }
    }

    /**
     * Posted on the button at step 16. The weak reference keeps a pending post from holding the
     * fragment, and a collected fragment turns the run into a no-op.
     */
    private static final class Callback implements Runnable {

        private final WeakReference<HowToMakeFragment> mFragment;

        Callback(final HowToMakeFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public final void run() {
            final HowToMakeFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.endAnimations();
            }
        }
    }

    /**
     * Starts the fade with zero start offset, because the post delay has already covered the wait.
     */
    private static final class PendingAnimation implements Runnable {

        private final WeakReference<View> mWidget;

        private final boolean mReverse;

        PendingAnimation(@NonNull final View widget, final boolean reverse) {
            mWidget = new WeakReference<>(widget);
            mReverse = reverse;
        }

        @Override
        public final void run() {
            final View widget = mWidget.get();
            if (widget != null) {
                animateWidget(widget, 0, mReverse);
            }
        }
    }

    /**
     * Builds the circular reveal only when it runs, so the view's size is read at that moment
     * rather than when the reveal is scheduled.
     */
    private static final class PendingReveal implements Runnable {

        private final WeakReference<View> mWidget;

        private final boolean mReverse;

        PendingReveal(@NonNull final View widget, final boolean reverse) {
            mWidget = new WeakReference<>(widget);
            mReverse = reverse;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public final void run() {
            final View widget = mWidget.get();
            if (widget != null) {
                // The reveal centres on the middle of the left edge, and its radius grows from 0
                // to 1.5 times the width. For a 100 by 100 view the farthest corner is about 112
                // px away, inside the 150 px end radius, so the whole view is shown.
                final Animator animator = ViewAnimationUtils.createCircularReveal(
                        widget,
                        0,
                        widget.getHeight() / 2,
                        0.0f,
                        widget.getWidth() * 1.5f
                );
                // onCreateWidgets left the check transparent; making it opaque here lets the
                // growing clip show it.
                widget.setAlpha(1.0f);
                animateWidget(widget, animator, mReverse);
            }
        }
    }
}
