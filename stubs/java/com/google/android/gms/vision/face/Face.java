// Stand-in for com.google.android.gms.vision.face.Face (Play services vision), written for this
// project's callers: one face found by the stand-in FaceDetector, in upright frame coordinates.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final int mId;
    private final float mLeft;
    private final float mTop;
    private final float mWidth;
    private final float mHeight;
    private final float mEulerY;
    private final float mEulerZ;

    Face(int id, float left, float top, float width, float height, float eulerY, float eulerZ) {
        mId = id;
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
        mEulerY = eulerY;
        mEulerZ = eulerZ;
    }

    public int getId() {
        return mId;
    }

    /**
     * Top-left corner of the face box.
     */
    public PointF getPosition() {
        return new PointF(mLeft, mTop);
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * Yaw in degrees, 0 for a face seen straight on.
     */
    public float getEulerY() {
        return mEulerY;
    }

    /**
     * Roll in degrees, 0 for an upright face; positive is counter-clockwise in the image.
     */
    public float getEulerZ() {
        return mEulerZ;
    }
}
