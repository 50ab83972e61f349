/*
 * Receives face tracking callbacks from the Play Services vision detector, turns each face's
 * bounding box into view coordinates and posts the result to a Handler. createProcessor puts a new
 * adapter behind a LargestFaceFocusingProcessor, so the detector feeds it one face at a time. Each
 * update scales the box from frame size to view size and mirrors it in front-facing mode. It then
 * sends an ON_UPDATE message carrying a FaceProperties from FaceProperties.obtain, while a lost
 * face sends an empty ON_MISSING. The view and handler are held weakly, and an update is dropped
 * once either has been collected.
 */
package com.galnevik.internal.baseui.camera.face;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;

import java.lang.ref.WeakReference;

public final class FaceTrackerAdapter extends Tracker<Face> {
    @SuppressWarnings("WeakerAccess")
    public static final int ON_MISSING = 1;

    @SuppressWarnings("WeakerAccess")
    private static final String TAG = "FaceTrackerAdapter";
    @SuppressWarnings("WeakerAccess")
    public static final int ON_UPDATE = 0;

    /**
     * Scratch buffer holding the box as two x/y points, left/top then right/bottom, reused on
     * every update instead of allocating per frame.
     */
    @SuppressWarnings("WeakerAccess")
    private final float[] mValues = new float[4];

    @SuppressWarnings("WeakerAccess")
    private final Matrix mTransformMatrix = new Matrix();

    @SuppressWarnings("WeakerAccess")
    private final WeakReference<IFaceView> mFaceView;
    private final boolean mFrontFacingMode;
    private final WeakReference<Handler> mHandler;


    /**
     * Only reached through createProcessor; a null handler gives a weak reference whose get is
     * always null, so such an adapter never posts any message.
     */
    private FaceTrackerAdapter(@NonNull IFaceView faceView, boolean frontFacingMode, @Nullable Handler handler) {
        this.mFaceView = new WeakReference<>(faceView);
        this.mFrontFacingMode = frontFacingMode;
        this.mHandler = new WeakReference<>(handler);
    }

    @AnyThread
    @Nullable
    @SuppressWarnings("WeakerAccess")
    public final IFaceView getFaceView() {
        return this.mFaceView.get();
    }

    @AnyThread
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public final Handler getHandler() {
        return this.mHandler.get();
    }

    @Override
    public final void onUpdate(Detector.Detections<Face> detections, Face face) {
        super.onUpdate(detections, face);
        Handler handler = getHandler();
        IFaceView faceView;
        if (handler != null && (faceView = getFaceView()) != null) {
            Frame.Metadata meta = detections.getFrameMetadata();
            mTransformMatrix.reset();
            // The scale pivots at the origin: a 640x480 frame shown on a 1280x960 view gives
            // factor 2 on both axes, so a box corner at (100, 50) maps to (200, 100).
            mTransformMatrix.setScale(((float) faceView.getWidth() / meta.getWidth()), ((float) faceView.getHeight() / meta.getHeight()), 0.0F, 0.0F);
            mValues[0] = face.getPosition().x;
            mValues[1] = face.getPosition().y;
            mValues[2] = mValues[0] + face.getWidth();
            mValues[3] = mValues[1] + face.getHeight();
            // mapPoints reads the four floats as two x/y pairs and transforms them in place.
            mTransformMatrix.mapPoints(mValues);
            if (mFrontFacingMode) {
                // Mirror horizontally and swap left/right
                mValues[0] = faceView.getWidth() - mValues[0];
                mValues[2] = faceView.getWidth() - mValues[2];
                // Swaps the two edges without a temporary: with view width 100 and mapped edges 20
                // and 60, mirroring gives 80 and 40, and these three steps leave left 40 and right
                // 80, so left stays the smaller edge.
                mValues[0] += mValues[2];
                mValues[2] = mValues[0] - mValues[2];
                mValues[0] -= mValues[2];
            }
            // The instance may come from the pool set up by FaceProperties.enablePool, so whoever
            // handles the message can hand it back with recycle once its values are copied.
            Message.obtain(handler, ON_UPDATE, FaceProperties.obtain(mValues[0], mValues[1], mValues[2], mValues[3], face.getEulerZ(), face.getEulerY())).sendToTarget();
        }
    }

    @Override
    public final void onMissing(Detector.Detections<Face> detections) {
        super.onMissing(detections);
        Handler handler = getHandler();
        if (handler != null) {
            // Sent with no payload; the receiver tells the two cases apart only by the what code.
            Message.obtain(handler, ON_MISSING).sendToTarget();
        }
    }

    @SuppressWarnings("WeakerAccess")
    static void createProcessor(@NonNull Detector<Face> detector, @NonNull IFaceView faceView, boolean frontFacingMode) {
        createProcessor(detector, faceView, frontFacingMode, null);
    }

    @SuppressWarnings("WeakerAccess")
    public static void createProcessor(@NonNull Detector<Face> detector, @NonNull IFaceView faceView, boolean frontFacingMode, @Nullable Handler handler) {
        // The focusing processor passes only the largest face to the tracker, and the new adapter
        // stays reachable only through the detector.
        detector.setProcessor(
                new LargestFaceFocusingProcessor.Builder(detector, new FaceTrackerAdapter(faceView, frontFacingMode, handler)).build());
    }

    @SuppressWarnings("WeakerAccess")
    public interface IFaceView {
        @SuppressWarnings("unused")
        @AnyThread
        int getWidth();

        @SuppressWarnings("unused")
        @AnyThread
        int getHeight();

        @UiThread
        void setFaceProperties(@Nullable FaceProperties faceProperties);

        @AnyThread
        FaceProperties getFaceProperties();
    }
}
