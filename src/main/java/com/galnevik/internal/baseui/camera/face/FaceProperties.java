package com.galnevik.internal.baseui.camera.face;

import android.animation.TypeEvaluator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galnevik.internal.common.SimpleSyncPool;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Kept from shrinking and renaming so the class and its members keep their names.
 */
@Keep @KeepClassMembers
public final class FaceProperties {
    private static final String TAG = "FaceProperties";
    private static final int ALLOCATION_SIZE = 36;
    private static final int FLAG_IN_USE = 1;
    /**
     * Stays null until enablePool runs. While it is null, obtain always allocates and recycle
     * always returns false.
     */
    private static SimpleSyncPool<FaceProperties> sPool = null;
    private int mFlags = 0;

    private float mLeft = 0.0F;
    private float mTop = 0.0F;
    private float mRight = 0.0F;
    private float mBottom = 0.0F;
    private float mEulerZ = 0.0F;
    private float mEulerY = 0.0F;

    public FaceProperties() {

    }

    FaceProperties(float left, float top, float right, float bottom, float eulerZ, float eulerY) {
        set(left, top, right, bottom, eulerZ, eulerY);
    }

    /**
     * A null argument leaves every field unchanged.
     */
    public void set(@Nullable FaceProperties faceProperties) {
        if (faceProperties != null) {
            this.mLeft = faceProperties.mLeft;
            this.mTop = faceProperties.mTop;
            this.mRight = faceProperties.mRight;
            this.mBottom = faceProperties.mBottom;
            this.mEulerZ = faceProperties.mEulerZ;
            this.mEulerY = faceProperties.mEulerY;
        }
    }

    /**
     * Only the four edges count, and only an exact zero for each. The Euler angles are ignored, so
     * a recycled instance always reads as empty.
     */
    public boolean isEmpty() {
        return (getLeft() == 0.0F) && (getTop() == 0.0F) && (getRight() == 0.0F) && (getBottom() == 0.0F);
    }

    void set(float left, float top, float right, float bottom, float eulerZ, float eulerY) {
        this.mLeft = left;
        this.mTop = top;
        this.mRight = right;
        this.mBottom = bottom;
        this.mEulerZ = eulerZ;
        this.mEulerY = eulerY;
    }

    @SuppressWarnings("WeakerAccess")
    public final float getLeft() {
        return mLeft;
    }

    @SuppressWarnings("WeakerAccess")
    public final float getTop() {
        return mTop;
    }

    @SuppressWarnings("WeakerAccess")
    public final float getRight() {
        return mRight;
    }

    @SuppressWarnings("WeakerAccess")
    public final float getBottom() {
        return mBottom;
    }

    @SuppressWarnings("WeakerAccess")
    public final float getEulerZ() {
        return mEulerZ;
    }

    @SuppressWarnings("WeakerAccess")
    public final float getEulerY() {
        return mEulerY;
    }

    /**
     * Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FaceProperties)) return false;

        FaceProperties that = (FaceProperties) o;

        if (Float.compare(that.mLeft, mLeft) != 0) return false;
        if (Float.compare(that.mTop, mTop) != 0) return false;
        if (Float.compare(that.mRight, mRight) != 0) return false;
        if (Float.compare(that.mBottom, mBottom) != 0) return false;
        if (Float.compare(that.mEulerZ, mEulerZ) != 0) return false;
        return Float.compare(that.mEulerY, mEulerY) == 0;

    }

    /**
     * Enables pooling. May be called only once; a second call throws an IllegalStateException.
     *
     * @param context               - context Call as soon as possible
     * @param memorySizePercentage- The percentage of the heap to use for the Pool
     */
    @SuppressWarnings("unused")
    public static void enablePool(@NonNull Context context, int memorySizePercentage) {
        // A second call throws, so the pool size and allocation size are fixed after the first
        // call.
        if (sPool != null) throw new IllegalStateException("The Pool already using!");
        sPool = new SimpleSyncPool<>(context, memorySizePercentage, ALLOCATION_SIZE);
        Log.d(TAG, "enablePool: " + memorySizePercentage + ' ' + ALLOCATION_SIZE);
    }

    public static FaceProperties obtain(float left, float top, float right, float bottom, float eulerZ, float eulerY) {
        FaceProperties instance;
        // Falls back to a new instance when pooling is off or the pool has nothing to hand out.
        // All six fields are then overwritten, so values from a previous user never survive.
        if (sPool == null || (instance = sPool.acquire()) == null) {
            instance = new FaceProperties();
        }
        instance.mLeft = left;
        instance.mTop = top;
        instance.mRight = right;
        instance.mBottom = bottom;
        instance.mEulerZ = eulerZ;
        instance.mEulerY = eulerY;

        return instance;
    }

    /**
     * Return this instance back to the pool. If the pool is at the ceiling or this
     * is a standalone instance, nothing will happen (it will be left to the GC).
     * Calling this method is optional, because if it is not called eventually it will be
     * deleted from the GC.
     * <p/>
     * Calling this method is optional, But do not
     * use it on instances that will continue to be used.
     *
     * @return - true If this instance is recycled in the pool, else the instance will be left to GC
     */
    @SuppressWarnings("UnusedReturnValue")
    public final boolean recycle() {
        // Clean before release
        this.mLeft = 0.0F;
        this.mTop = 0.0F;
        this.mRight = 0.0F;
        this.mBottom = 0.0F;
        this.mEulerZ = 0.0F;
        this.mEulerY = 0.0F;

        // The fields are zeroed even when the pool is off or rejects the instance. Whatever the
        // result, the caller must stop using this instance.
        return sPool != null && sPool.release(this);
    }

    /**
     * With a reuse instance, every evaluate call returns that same object, so each result
     * overwrites the one before. Without one, each call allocates.
     */
    public static final class FaceEvaluator implements TypeEvaluator<FaceProperties> {
        private FaceProperties mFaceProperties = null;

        public FaceEvaluator() {
        }

        @SuppressWarnings("WeakerAccess")
        public FaceEvaluator(@NonNull FaceProperties reuseFaceProperties) {
            mFaceProperties = reuseFaceProperties;
        }

        @Override
        final public FaceProperties evaluate(float fraction, FaceProperties startValue, FaceProperties endValue) {
            // startValue and endValue must be non-null.
            float left = evaluateValue(fraction, startValue.mLeft, endValue.mLeft);
            float top = evaluateValue(fraction, startValue.mTop, endValue.mTop);
            float right = evaluateValue(fraction, startValue.mRight, endValue.mRight);
            float bottom = evaluateValue(fraction, startValue.mBottom, endValue.mBottom);
            float eulerZ = evaluateValue(fraction, startValue.mEulerZ, endValue.mEulerZ);
            float eulerY = evaluateValue(fraction, startValue.mEulerY, endValue.mEulerY);
            if (mFaceProperties == null) {
                return new FaceProperties(left, top, right, bottom, eulerZ, eulerY);
            } else {
                mFaceProperties.set(left, top, right, bottom, eulerZ, eulerY);
            }
            return mFaceProperties;
        }

        private float evaluateValue(float fraction, float startValue, float endValue) {
            // Linear interpolation: start 10, end 30, fraction 0.25 gives 15. A fraction outside
            // 0..1 extrapolates past the ends.
            return startValue + fraction * (endValue - startValue);
        }
    }
}
