/*
 * Moves a CoordinatorLayout child up while a snackbar overlaps it. A large jump is animated, a
 * small one applied at once. A FloatingActionButton anchored to an AppBarLayout is hidden once the
 * app bar's bottom drops to its minimum visible height, and shown again when it rises above it.
 * Hidden support-library members are reached by reflection, and failures are only logged. Each
 * behavior owns one ValueAnimator and update listener, reused for every snackbar move.
 * onLayoutChild lays the child out itself and then pushes a FAB at a parent edge outward by its
 * shadow padding.
 */
package com.galnevik.internal.baseui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Поведение окна (точнее, формы) в сложном макете.
 * <p>
 * Устанавливается в свойствах подчиненного элемента интерфейса layout_behavior:
 * <pre>
 * android:layout_behavior="com.galnevik.internal.baseui.widgets.CoordinatorLayoutBehavior"
 * </pre>
 */
@Keep
@KeepPublicProtectedClassMembers
public final class CoordinatorLayoutBehavior extends CoordinatorLayout.Behavior<View> {
	private static final String TAG = "CoordinatorBehavior";
	/**
	 * Static and shared by every behavior's animator.
	 */
	private static final FastOutSlowInInterpolator FOSI_INTERPOLATOR = new FastOutSlowInInterpolator();


	//** Classes */
	private static class AnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		/**
		 * The view the animator moves; set just before each animated start, null until then.
		 */
		private View mView = null;


		final void setView(View view) {
			mView = view;
		}


		@Override
		public final void onAnimationUpdate(ValueAnimator animation) {
			if (mView != null) {
				// Each frame's value comes from the two floats given to setFloatValues.
				ViewCompat.setTranslationY(mView, (float) animation.getAnimatedValue());
			}
		}
	}


	//** Variables */
	private final AnimatorUpdateListener mAnimatorUpdateListener;
	private final ValueAnimator mTranslationYAnimator;
	/**
	 * The last target offset; an equal new target skips all work, even if an animation toward it
	 * is still running.
	 */
	private float mTranslationY;
	/**
	 * Scratch rectangle reused by onAppBarViewChanged so no Rect is made per callback.
	 */
	private Rect mTmpRect;


	//** Constructors */
	@SuppressWarnings("unused")
	public CoordinatorLayoutBehavior() {
		super();

		mAnimatorUpdateListener = new AnimatorUpdateListener();
		mTranslationYAnimator = createAnimator(mAnimatorUpdateListener);
		mTranslationY = 0.0f;
		mTmpRect = new Rect();
	}

	@SuppressWarnings("unused")
	public CoordinatorLayoutBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);

		mAnimatorUpdateListener = new AnimatorUpdateListener();
		mTranslationYAnimator = createAnimator(mAnimatorUpdateListener);
		mTranslationY = 0.0f;
		mTmpRect = new Rect();
	}


	//** Methods */
	@Override
	public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		// True makes CoordinatorLayout call onDependentViewChanged when a snackbar or app bar
		// moves.
		return (
				dependency instanceof Snackbar.SnackbarLayout || dependency instanceof AppBarLayout
		);
	}

	@Override
	public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		// The snackbar handler always returns false, so the result is true only when the app bar
		// handler acted.
		if (dependency instanceof Snackbar.SnackbarLayout && onSnackBarViewChanged(parent, child)) return true;
		if (dependency instanceof AppBarLayout && onAppBarViewChanged(parent, child, (AppBarLayout)dependency)) return true;

		return false;
	}

	private boolean onSnackBarViewChanged(CoordinatorLayout parent, View child) {
		if (child.getVisibility() != View.VISIBLE) {
			return false;
		}

		// The target is zero or negative: it is how far up the child must sit to clear overlapping
		// snackbars.
		final float translationYForSnackBar = getTranslationYForSnackbar(parent, child);
		if (mTranslationY != translationYForSnackBar) {
			final float currentTranslationY = ViewCompat.getTranslationY(child);
			if (mTranslationYAnimator.isRunning()) {
				mTranslationYAnimator.cancel();
			}

			// Example: child height 150 gives a threshold of 100.05. A 144-high snackbar moving
			// the target from 0 to -144 is animated, and a later change from -144 to -100 (delta
			// 44) is applied directly.
			float deltaY = Math.abs(currentTranslationY - translationYForSnackBar);
			float height = child.getHeight();
			if (deltaY > (height * 0.667f)) {
				mAnimatorUpdateListener.setView(child);

				mTranslationYAnimator.setFloatValues(currentTranslationY, translationYForSnackBar);
				mTranslationYAnimator.start();
			} else {
				ViewCompat.setTranslationY(child, translationYForSnackBar);
			}

			mTranslationY = translationYForSnackBar;
		}

		// Returns false even after moving the child.
		return false;
	}

	private float getTranslationYForSnackbar(CoordinatorLayout parent, View view) {
		float minOffset = 0.0f;
		final List<View> dependencies = parent.getDependencies(view);
		for (int i = 0, z = dependencies.size(); i < z; i++) {
			View dependency = dependencies.get(i);
			if (dependency instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(view, dependency)) {
				// Each overlapping snackbar adds its translation minus its height. One 144 high at
				// translation 0 gives -144, and partway in at 100 gives -44. With no overlap the
				// result stays 0.
				minOffset = Math.min(minOffset, ViewCompat.getTranslationY(dependency) - dependency.getHeight());
			}
		}

		return minOffset;
	}

	private boolean onAppBarViewChanged(CoordinatorLayout parent, View child, AppBarLayout appBarLayout) {
		Boolean result = false;
		final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
		// If reflection cannot read the user-set visibility, it reads as INVISIBLE and the FAB is
		// left alone.
		if (lp.getAnchorId() == appBarLayout.getId() && child instanceof FloatingActionButton && getUserSetVisibility(child) == View.VISIBLE) {
			Rect rect = mTmpRect;
			ViewGroupUtils.getDescendantRect(parent, appBarLayout, rect);

			// When the minimum height cannot be read it is 0, so the FAB hides only once the app
			// bar's bottom reaches 0 or above.
			if (rect.bottom <= getMinimumHeightForVisibleOverlappingContent(appBarLayout)) {
				hide(child);
			} else {
				show(child);
			}

			result = true;
		}

		return result;
	}

	@Override
	public final boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
		boolean result = false;
		List<View> dependencies = parent.getDependencies(child);
		for (int i = 0, z = dependencies.size(); i < z; i++) {
			View dependency = dependencies.get(i);
			// Stops at the first app bar that handled the child.
			if (dependency instanceof AppBarLayout && onAppBarViewChanged(parent, child, (AppBarLayout) dependency)) {
				result = true;
				break;
			}
		}

		parent.onLayoutChild(child, layoutDirection);

		if (child instanceof FloatingActionButton) {
			offsetIfNeeded(parent, child);
		}

		// The child is laid out above, so true keeps the parent from laying it out again.
		return true;
	}

	/**
	 * Reads the private field mShadowPadding by reflection. If the field is missing, nothing
	 * moves. At an edge, the button is pushed outward by its shadow padding.
	 */
	private void offsetIfNeeded(CoordinatorLayout parent, View child) {
		Rect shadowPadding = null;
		try {
			// get child shadow padding
			Class<?> childClass = child.getClass();
			Field shadowPaddingField = childClass.getDeclaredField("mShadowPadding");
			shadowPaddingField.setAccessible(true);
			shadowPadding = (Rect) shadowPaddingField.get(child);
		} catch (NoSuchFieldException e) {
			Log.w(TAG, Objects.toString(e.getMessage()));
		} catch (IllegalAccessException e) {
			Log.w(TAG, Objects.toString(e.getMessage()));
		}

		// Both padding centres must be positive; right is tested before left and bottom before
		// top, so each axis shifts once. Example: parent width 1080, right margin 48, FAB right
		// 1032 gives dx = shadowPadding.right.
		if (shadowPadding != null && shadowPadding.centerX() > 0 && shadowPadding.centerY() > 0) {
			CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

			int dx = 0;
			if (child.getRight() >= parent.getWidth() - lp.rightMargin) {
				dx = shadowPadding.right;
			} else if (child.getLeft() <= lp.leftMargin) {
				dx = -shadowPadding.left;
			}

			int dy = 0;
			if (child.getBottom() >= parent.getBottom() - lp.bottomMargin) {
				dy = shadowPadding.bottom;
			} else if (child.getTop() <= lp.topMargin) {
				dy = -shadowPadding.top;
			}

			child.offsetTopAndBottom(dy);
			child.offsetLeftAndRight(dx);
		}
	}

	/**
	 * INVISIBLE is the result when the method is not found or the call throws.
	 */
	private static int getUserSetVisibility(View view) {
		int result = View.INVISIBLE;
		Method method = Reflection.getMethodForClass(view.getClass(), "getUserSetVisibility");
		if(method != null) {
			try {
				result = (int)method.invoke(view);
			} catch (IllegalAccessException e) {
				Log.w(TAG, Objects.toString(e.getMessage()));
			} catch (InvocationTargetException e) {
				Log.w(TAG, Objects.toString(e.getMessage()));
			}
		}

		return result;
	}

	private static void show(View view) {
		// Sets VISIBLE through the hidden setter; false is passed as its second argument.
		Method method = Reflection.getMethodForClass(view.getClass(), "internalSetVisibility", int.class, boolean.class);
		if(method != null) {
			try {
				method.invoke(view, View.VISIBLE, false);
			} catch (IllegalAccessException e) {
				Log.w(TAG, Objects.toString(e.getMessage()));
			} catch (InvocationTargetException e) {
				Log.w(TAG, Objects.toString(e.getMessage()));
			}
		}
	}

	private static void hide(View view) {
		Method method = Reflection.getMethodForClass(view.getClass(), "internalSetVisibility", int.class, boolean.class);
		if(method != null) {
			try {
				method.invoke(view, View.GONE, false);
			} catch (IllegalAccessException e) {
				Log.w(TAG, Objects.toString(e.getMessage()));
			} catch (InvocationTargetException e) {
				Log.w(TAG, Objects.toString(e.getMessage()));
			}
		}
	}

	private static int getMinimumHeightForVisibleOverlappingContent(AppBarLayout appBarLayout) {
		int result = 0;
		// 0 is the result when the method is not found or the call throws.
		Method method = Reflection.getMethodForClass(AppBarLayout.class, "getMinimumHeightForVisibleOverlappingContent");
		if(method != null) {
			try {
				result = (int)method.invoke(appBarLayout);
			} catch (IllegalAccessException e) {
				Log.w(TAG, Objects.toString(e.getMessage()));
			} catch (InvocationTargetException e) {
				Log.w(TAG, Objects.toString(e.getMessage()));
			}
		}

		return result;
	}


	//** Static methods */
	private static ValueAnimator createAnimator(AnimatorUpdateListener animatorUpdateListener) {
		// No duration is set, so the library default applies; values and target view are set per
		// move.
		ValueAnimator result = new ValueAnimator();
		result.setInterpolator(FOSI_INTERPOLATOR);
		result.addUpdateListener(animatorUpdateListener);

		return result;
	}
}
