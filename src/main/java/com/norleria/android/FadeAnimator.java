/*
 * Fades a Drawable in by having an ObjectAnimator drive the property "alpha" from 0 to 1 through
 * setAlpha(float). From Lollipop on, the fade is drawn by AlphaMatrixFilter, a color matrix filter
 * whose array is edited in place and then set on the drawable again; on older versions it falls
 * back to Drawable.setAlpha. The Keep annotations preserve the public names, which the animator
 * looks up by name at run time.
 */
package com.norleria.android;

import android.animation.ObjectAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.Log;

import com.galnevik.internal.common.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class FadeAnimator {

    /**
     * Starts as the identity matrix and reaches the superclass's private ColorMatrix through
     * reflection so setAlpha can rewrite its array directly.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class AlphaMatrixFilter extends ColorMatrixColorFilter {
	private static final String TAG = "AlphaMatrixFilter";
	private static final Method UPDATE_METHOD = Reflection.getMethodForClass(ColorMatrixColorFilter.class, "update");
	private static final Field MATRIX_FIELD = Reflection.getPrivateField(ColorMatrixColorFilter.class, "mMatrix");
	private float[] mMatrix;

	public AlphaMatrixFilter() {
	    super(createEmpty());
	    try {
		// mMatrix aliases the array inside the filter's ColorMatrix, so later writes alter the
		// filter itself; if access fails it stays null and setAlpha does nothing.
		this.mMatrix = ((ColorMatrix) MATRIX_FIELD.get(this)).getArray();
	    } catch (IllegalAccessException e) {
		Log.w(TAG, e);
	    }
	}

	/**
	 * Builds a 4x5 row-major matrix with 1 at indexes 0, 6, 12 and 18, the R, G, B and A
	 * diagonals, and zero offsets: the identity.
	 */
	private static float[] createEmpty() {
	    float[] array = new float[20];
	    Arrays.fill(array, 0F);
	    array[18] = 1;
	    array[12] = 1;
	    array[6] = 1;
	    array[0] = 1;
	    return array;
	}

	public final void setAlpha(float alpha) {
	    if (mMatrix != null) {
		// phase is 3 * alpha; the alpha coefficient at index 18 becomes min(phase, 2) / 2, e.g.
		// alpha 0.2 gives 0.3 and any alpha from 2/3 up gives 1. Indexes 4, 9 and 14 are the R, G
		// and B offsets.
		final float phase = alpha * 3;
		// Offset
		mMatrix[18] = Math.min(phase, 2F) / 2;
		// Shift
		float shift = Math.round(100F * (1F - Math.min(phase, 2.5F) / 2.5F));

		// Light/Dark
		mMatrix[4] = mMatrix[9] = mMatrix[14] = 1F - alpha;

		// Desaturation
		final float invSat = 1F - Math.max(0.2F, alpha);
		// Mixes in grey using luminance weights scaled by invSat = 1 - max(0.2, alpha); alpha 0.5
		// gives a red row of 0.6065, 0.3575, 0.036, alpha 1 gives the identity colors, and below
		// 0.2 invSat stays 0.8.
		final float red = 0.213F * invSat;
		final float green = 0.715F * invSat;
		final float blue = 0.072F * invSat;

		mMatrix[0] = red + alpha;
		mMatrix[1] = green;
		mMatrix[2] = blue;

		mMatrix[5] = red;
		mMatrix[6] = green + alpha;
		mMatrix[7] = blue;

		mMatrix[10] = red;
		mMatrix[11] = green;
		mMatrix[12] = blue + alpha;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    Reflection.update(this);
		}
	    }
	}
    }

    private final boolean mAutoInvalidate;
    private final ObjectAnimator mObjectAnimator;
    private final Drawable mTarget;
    private AlphaMatrixFilter mAlphaMatrixFilter;
    private Method mSetAlpha;
    private Method mSetColorFilterMethod;

    public FadeAnimator(@NonNull final Drawable target, final boolean longDuration) {
	super();
	// The property name "alpha" makes the animator call setAlpha(float) on this object each frame,
	// so that method's name and signature must stay.
	mObjectAnimator = ObjectAnimator.ofFloat(this, "alpha", 0F, 1F);
	mTarget = target;
	// 800 ms for the long fade, 400 ms otherwise.
	mObjectAnimator.setDuration(longDuration ? 800 : 400);
	mAutoInvalidate = false;
	mObjectAnimator.setInterpolator(new FastOutSlowInInterpolator());
	// Null below Lollipop selects the Drawable.setAlpha path; updateColorFilter then sets a null
	// filter, clearing any existing one.
	mAlphaMatrixFilter = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : new AlphaMatrixFilter();
	updateColorFilter();
    }

    public FadeAnimator(@NonNull final Drawable target, final int duration, final boolean autoInvalidate) {
	super();
	mObjectAnimator = ObjectAnimator.ofFloat(this, "alpha", 0F, 1F);
	mTarget = target;
	mObjectAnimator.setDuration(duration);
	mAutoInvalidate = autoInvalidate;
	mObjectAnimator.setInterpolator(new FastOutSlowInInterpolator());
	mAlphaMatrixFilter = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : new AlphaMatrixFilter();
	updateColorFilter();
    }

    /**
     * Starts at once: alpha is forced to 0 so the drawable stays hidden during startOffset, and
     * invalidation is always on.
     */
    public FadeAnimator(@NonNull final Drawable target, final int duration, final int startOffset) {
	super();
	mObjectAnimator = ObjectAnimator.ofFloat(this, "alpha", 0F, 1F);
	mTarget = target;
	mObjectAnimator.setDuration(duration);
	mObjectAnimator.setStartDelay(startOffset);
	mAutoInvalidate = true;
	mObjectAnimator.setInterpolator(new FastOutSlowInInterpolator());
	mAlphaMatrixFilter = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : new AlphaMatrixFilter();
	updateColorFilter();
	this.setAlpha(0F);
	mObjectAnimator.start();
    }

    /**
     * Takes alpha in 0..1 and routes it to the matrix filter when one exists, otherwise to the
     * drawable's own 0..255 alpha.
     */
    public final void setAlpha(final float alpha) {
	if (mAlphaMatrixFilter == null) {
	    setAlphaInternal(alpha);
	} else {
	    mAlphaMatrixFilter.setAlpha(alpha);
	    updateColorFilter();
	}
    }

    public final boolean isAvailable() {
	return mAlphaMatrixFilter != null;
    }

    /**
     * Maps 0..255 to 0..1, e.g. 128 gives about 0.502.
     */
    public final void setAlpha(final int alpha) {
	setAlpha(alpha / 255F);
    }

    /**
     * Null data cancels and hides. forceReload restarts only an animator that isn't already
     * running. Always returns true.
     */
    public final boolean onContentChanged(final Object data, final boolean forceReload) {
	if (data == null) {
	    mObjectAnimator.cancel();
	    // Resolves to the int overload, so 0 / 255F gives 0.
	    setAlpha(0);
	} else if (forceReload && !mObjectAnimator.isStarted()) {
	    mObjectAnimator.start();
	}
	return true;
    }

    /**
     * Stops the animation at its end value and leaves the drawable fully visible.
     */
    public final void end() {
	if (mObjectAnimator != null) {
	    mObjectAnimator.end();
	}
	setAlpha(1F); // Set to a 255 alpha value.
    }

    /**
     * Sets the same filter object again after each matrix change; the drawable is invalidated only
     * when mAutoInvalidate is set, otherwise redrawing is left to the caller.
     */
    private void updateColorFilter() {
	mTarget.setColorFilter(mAlphaMatrixFilter);
	if (mAutoInvalidate) {
	    mTarget.invalidateSelf();
	}
    }

    private void setAlphaInternal(final float alpha) {
	// Rounds to 0..255, e.g. 0.5 gives round(127.5) = 128.
	setAlphaInternal(Math.round(255F * alpha));
    }

    private void setAlphaInternal(final int alpha) {
	mTarget.setAlpha(alpha);
	if (mAutoInvalidate) {
	    mTarget.invalidateSelf();
	}
    }
}
