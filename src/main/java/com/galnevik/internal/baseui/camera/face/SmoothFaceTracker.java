/*
 * Tracks one face from the vision detector, scales its box from the camera preview size to the
 * container size, mirrors it for a front camera and hands it to a FaceTrackerAnimator. That
 * animator animates the Face property of the Callback given at construction. start must run before
 * the first update, because onUpdate divides by the sizes that start stores. When the face is
 * lost, onMissing asks the animator once to shrink the box to zero.
 */
package com.galnevik.internal.baseui.camera.face;

import android.graphics.Matrix;
import android.graphics.Point;
import android.support.annotation.NonNull;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@SuppressWarnings("unused")
@Keep
@KeepPublicProtectedClassMembers
public final class SmoothFaceTracker extends Tracker<Face> {
    private static final int ON_UPDATE = 0;

    private volatile boolean mIsStarted = false;

    private Point mPreviewSize = null;
    private Point mContainerSize = null;
    private boolean mFrontFacing = false;
    private FaceTrackerAnimator mFaceTrackerAnimator = null;
    /**
     * True until the first update, so an early onMissing never touches the animator that is still
     * null, and set again after each hide so one loss is reported once.
     */
    private boolean mNothing = true;
    private final float[] mValues = new float[4];
    private final Matrix mTransformMatrix = new Matrix();
    private final Callback mExternalCallback;

    public SmoothFaceTracker(@NonNull Callback externalCallback) {
        this.mExternalCallback = externalCallback;
    }

    /**
     * Later calls are ignored while started; stop clears the flag so the next start can take new
     * sizes.
     */
    public final void start(@NonNull Point previewSize, int width, int height, boolean frontFacing) {
        if (!mIsStarted) {
            this.mPreviewSize = previewSize;
            this.mContainerSize = new Point(width, height);
            this.mFrontFacing = frontFacing;
            this.mIsStarted = true;
        }
    }

    public final void stop() {
        if (mIsStarted) {
            mIsStarted = false;
        }
    }


    @Override
    public final void onUpdate(Detector.Detections<Face> detections, Face face) {
        super.onUpdate(detections, face);

        // Built lazily on the first update with the external callback as the animated target; its
        // main-looper Handler moves the animation work off the detector's thread.
        if (this.mFaceTrackerAnimator == null) {
            mFaceTrackerAnimator = new FaceTrackerAnimator(mExternalCallback);
        }
        // A face is shown now, so its loss is reported to onMissing.
        mNothing = false;
        mTransformMatrix.reset();
        // Scales preview coordinates to container coordinates: a 1920x1080 preview in a 960x540
        // container halves every coordinate.
        mTransformMatrix.setScale(
                (float) mContainerSize.x / mPreviewSize.x,
                (float) mContainerSize.y / mPreviewSize.y,
                0.0F, 0.0F);
        mValues[0] = face.getPosition().x;
        mValues[1] = face.getPosition().y;
        mValues[2] = mValues[0] + face.getWidth();
        mValues[3] = mValues[1] + face.getHeight();
        mTransformMatrix.mapPoints(mValues);
        // Mirroring swaps the edges: with container width 100 and a mapped box from 20 to 60, left
        // becomes 100 - 60 = 40 and right 100 - 20 = 80.
        if (mFrontFacing) {
            mFaceTrackerAnimator.morphTo(
                    mContainerSize.x - mValues[2],
                    mValues[1],
                    mContainerSize.x - mValues[0],
                    mValues[3],
                    face.getEulerZ(), face.getEulerY());
        } else {
            mFaceTrackerAnimator.morphTo(mValues[0], mValues[1], mValues[2], mValues[3],
                    face.getEulerZ(), face.getEulerY());

        }
    }

    @Override
    public final void onMissing(Detector.Detections<Face> detections) {
        super.onMissing(detections);
        if (!mNothing) {
            mFaceTrackerAnimator.hide();
            mNothing = true;
        }
    }

    @SuppressWarnings("unused")
    @Keep
    @KeepPublicProtectedClassMembers
    public interface Callback {
        FaceProperties getFace();
        void setFace(FaceProperties faceProperties);
    }
}
