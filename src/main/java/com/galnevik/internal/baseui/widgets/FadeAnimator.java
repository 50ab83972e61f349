/*
 * Fades a Drawable in by running an ObjectAnimator on this object's "alpha" property from 1 to 0.
 * setAlpha(float) inverts that value, so the drawable goes from hidden to fully shown. On Lollipop
 * and later the value drives an AlphaMatrixFilter, which scales alpha and desaturates toward grey,
 * and the filter is set on the target again after each change. On older versions the value goes to
 * Drawable.setAlpha instead. onContentChanged starts the fade when content arrives and snaps to
 * fully shown when content is cleared.
 */
package com.galnevik.internal.baseui.widgets;

import android.animation.ObjectAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
    @NonNull
    private final Drawable mTarget;
    @NonNull
    private final ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
    @Nullable
    private AlphaMatrixFilter mAlphaMatrixFilter;
    @Nullable
    private Method mSetColorFilterMethod;
    @Nullable
    private Method mSetAlpha;
    private final boolean mAutoInvalidate;

    public FadeAnimator(@NonNull Drawable target, int duration, boolean autoInvalidate) {
        mTarget = target;
        mObjectAnimator.setDuration(duration);
        mAutoInvalidate = autoInvalidate;
        mObjectAnimator.setInterpolator(new FastOutSlowInInterpolator());
        // Below Lollipop no filter is made, which routes setAlpha to the plain Drawable.setAlpha
        // path, makes isAvailable false and makes updateColorFilter set a null filter.
        mAlphaMatrixFilter = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                null :
                new AlphaMatrixFilter();
        updateColorFilter();
    }

    public FadeAnimator(@NonNull Drawable target, boolean longDuration) {
        mTarget = target;
        mObjectAnimator.setDuration(longDuration ? 800 : 400);
        mAutoInvalidate = false;
        mObjectAnimator.setInterpolator(new FastOutSlowInInterpolator());
        mAlphaMatrixFilter = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                null :
                new AlphaMatrixFilter();
        updateColorFilter();
    }

    public final void setAlpha(float alpha) {
        // Inversion: animator value 1 gives 0 (hidden, grey) and 0 gives 1 (identity); for example
        // 0.25 becomes 0.75.
        alpha = 1 - alpha;
        if (mAlphaMatrixFilter == null) {
            // Without a filter the value is scaled to 0..255 and rounded, so 0.5 gives
            // Math.round(127.5) = 128.
            setAlphaInternal(alpha);
        } else {
            mAlphaMatrixFilter.setAlpha(alpha);
            // The filter is set on the target again after its matrix changes, so the target picks
            // up the new values.
            updateColorFilter();
        }
    }

    public final boolean isAvailable() {
        return mAlphaMatrixFilter != null;
    }

    public final void setAlpha(int alpha) {
        // Maps 0..255 to 0..1 before the inversion, so 255 gives 1f and ends as alpha 0.
        setAlpha(alpha / 255f);
    }

    public final boolean onContentChanged(Object data, boolean required) {
        // Clearing content cancels any running fade and calls setAlpha(int) with 0, which after
        // inversion leaves the drawable fully opaque and unfiltered.
        if (data == null) {
            mObjectAnimator.cancel();
            setAlpha(0);
        } else if (required && !mObjectAnimator.isStarted()) {
            mObjectAnimator.start();
        }
        return true;
    }

    private void updateColorFilter() {
        mTarget.setColorFilter(mAlphaMatrixFilter);
        if (mAutoInvalidate) {
            mTarget.invalidateSelf();
        }
    }

    private void setAlphaInternal(float alpha) {
        setAlphaInternal(Math.round(255f * alpha));
    }

    private void setAlphaInternal(int alpha) {
        mTarget.setAlpha(alpha);
        if (mAutoInvalidate) {
            mTarget.invalidateSelf();
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class AlphaMatrixFilter extends ColorMatrixColorFilter {
        private static final String TAG = "AlphaMatrixFilter";
        private static final Method UPDATE_METHOD = Reflection.getMethodForClass(ColorMatrixColorFilter.class, "update");
        private static final Field MATRIX_FIELD = Reflection.getPrivateField(ColorMatrixColorFilter.class, "mMatrix");
        private float[] mMatrix;

        /**
         * Starts from identity, then keeps the array of the parent's private ColorMatrix so
         * setAlpha writes into the filter in place; if that read fails, mMatrix stays null and
         * setAlpha does nothing.
         */
        public AlphaMatrixFilter() {
            super(createEmpty());
            try {
                mMatrix = ((ColorMatrix) MATRIX_FIELD.get(this)).getArray();
            } catch (IllegalAccessException e) {
                Log.w(TAG, e);
            }
        }

        public final void setAlpha(float a) {
            if (mMatrix == null) {
                return;
            }

            // In the 4x5 row-major ColorMatrix layout, index 18 scales alpha and indices 4, 9 and
            // 14 are the red, green and blue offsets. Alpha reaches full scale at a = 2/3, and a =
            // 0.5 gives phase 1.5 and alpha scale 0.75.
            final float phase = a * 3f;
            // Alpha channel scale
            mMatrix[18] = Math.min(phase, 2f) / 2f;

            final float level = Math.round((1 - Math.min(phase, 2.5f) / 2.5f) * 100f);

            // Color channel offsets
            final float ai = 1 - a;
            mMatrix[14] = ai;
            mMatrix[9] = ai;
            mMatrix[4] = ai;

            // Desaturation by luminance weights
            final float s = 1 - Math.max(0.2f, a);

            final float r = 0.213f * s;
            final float g = 0.715f * s;
            final float b = 0.072f * s;

            mMatrix[0] = r + a;
            mMatrix[1] = g;
            mMatrix[2] = b;
            mMatrix[5] = r;
            mMatrix[6] = g + a;
            mMatrix[7] = b;
            mMatrix[10] = r;
            mMatrix[11] = g;
            mMatrix[12] = b + a;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Reflection.update(this);
            }
        }

        /**
         * Identity color matrix: ones on the diagonal at 0, 6, 12 and 18, zeros elsewhere.
         */
        private static float[] createEmpty() {
            float[] a = new float[20];
            Arrays.fill(a, 0);
            a[18] = 1;
            a[12] = 1;
            a[6] = 1;
            a[0] = 1;
            return a;
        }
    }
}
