/*
 * Shows a camera preview with live face detection and tints an image view green while the tracked
 * face looks straight at the camera, and red otherwise; tapping that view switches between the
 * front and back cameras. openCamera builds a face detector whose largest-face processor feeds
 * FaceTracker, then wraps the detector in a CameraSource. swapCamera releases the old source
 * before building the new one. The camera starts 200 ms after each resume or toggle, stops on
 * pause and is released on destroy.
 */
package com.norleria.android.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;
import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseAppCompatActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class TakePhotoActivity extends BaseAppCompatActivity {
    private static final String TAG = "TakePhotoActivity";

    private static final boolean FACE_DETECTOR_TRACKING_ENABLED = true;
    /**
     * setMinFaceSize takes a fraction of the image width: with 0.10, faces narrower than 64 px in
     * a 640-px-wide frame are ignored.
     */
    private static final float FACE_DETECTOR_MIN_FACE_SIZE = 0.10f;
    private static final int FACE_DETECTOR_MODE = 1;
    private static final int FACE_DETECTOR_LANDMARK_TYPE = 0;
    private static final int FACE_DETECTOR_CLASSIFICATION_TYPE = 0;
    private static final boolean FACE_DETECTOR_PROMINENT_FACE_ONLY = false;

    private static final int RC_HANDLE_GMS = 9001;

    private AppCompatImageView mAppCompatImageView;

    /**
     * Built once with the activity and passed to every CameraSource created here, so the same
     * tracker keeps receiving detections after a camera swap.
     */
    private final FaceTracker mFaceTracker = new FaceTracker(this);
    private CameraSource mCameraSource = null;

    /**
     * Receives results for the single face chosen by the processor. It counts updates, accumulates
     * head angles and drives the image view's tint from the detector's thread.
     */
    private static final class FaceTracker extends com.google.android.gms.vision.Tracker<Face> {
        FaceTracker(TakePhotoActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        private double eulerYSum = 0;
        private double eulerZSum = 0;
        private int updateCount = 0;
        /**
         * A weak reference, so the detector, which holds this tracker, does not keep the activity
         * alive.
         */
        private final WeakReference<TakePhotoActivity> mActivity;

        @Override
        public final void onNewItem(int i, Face face) {
            super.onNewItem(i, face);
            Log.d(TAG, "onNewItem() called with: i = [" + i + "], face = [" + face.getId() + "]");
        }

        @Override
        public final void onUpdate(Detector.Detections<Face> detections, final Face face) {
            super.onUpdate(detections, face);
            // updateCount and the two sums keep growing for as long as the tracker lives, across
            // faces and camera swaps.
            updateCount += 1;

            eulerYSum += face.getEulerY();
            eulerZSum += face.getEulerZ();

            // Green when the face looks straight at the camera, red otherwise.
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both angles are rounded and then must lie strictly between -5 and 5, so
                    // rounded values from -4 to 4 count as straight. For example, eulerY 4.4
                    // rounds to 4 and passes, while 4.6 rounds to 5 and fails.
                    if(Math.round(face.getEulerY()) > -5 && Math.round(face.getEulerY()) < 5 && Math.round(face.getEulerZ()) > -5 && Math.round(face.getEulerZ()) < 5) {
                        mActivity.get().mAppCompatImageView.setColorFilter(Color.GREEN);
                    } else {
                        mActivity.get().mAppCompatImageView.setColorFilter(Color.RED);
                    }
                }
            });
        }

        @Override
        public final void onMissing(Detector.Detections<Face> detections) {
            super.onMissing(detections);
            Log.d(TAG, "onMissing() called with: detections = [" + detections.getDetectedItems().size() + "]");
            // A face missing from a frame also turns the tint red, the same as a turned face.
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.get().mAppCompatImageView.setColorFilter(Color.RED);
                }
            });
        }

        @Override
        public final void onDone() {
            super.onDone();
            Log.d(TAG, "onDone() called");
        }
    }

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The camera source is built before the layout is set. It is only started later by
        // startCameraSource, after mPreview has been assigned.
        mCameraSource = openCamera(getApplicationContext(), mFaceTracker, CameraSource.CAMERA_FACING_FRONT);

        setContentView(R.layout.fragment_camera_3);

        mPreview = (SurfaceView)findViewById(R.id.surface_view);

        mAppCompatImageView = (AppCompatImageView) findViewById(R.id.pizda);
        mAppCompatImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCamera();
            }
        });
    }

    private int mCameraFacing = CameraSource.CAMERA_FACING_FRONT;

    private void toggleCamera() {
        mCameraFacing = mCameraFacing == CameraSource.CAMERA_FACING_FRONT ? CameraSource.CAMERA_FACING_BACK : CameraSource.CAMERA_FACING_FRONT;
        // The new source is not running when it is built, so it has to be started again after the
        // swap.
        mCameraSource = swapCamera(getApplicationContext(), mFaceTracker, mCameraFacing, mCameraSource);
        startCameraSource();
    }

    private SurfaceView mPreview = null;

    private static @CheckResult
    CameraSource swapCamera(@NonNull Context context, @NonNull Tracker<Face> faceTracker, int facing, @Nullable CameraSource oldCamera) {
        closeCamera(oldCamera);
        return openCamera(context, faceTracker, facing);
    }

    /**
     * Null is accepted, so a caller can pass a source that was never created or has already been
     * cleared.
     */
    private static void closeCamera(@Nullable CameraSource oldCamera) {
        if (oldCamera != null) {
            oldCamera.release();
        }
    }

    private static @CheckResult
    CameraSource openCamera(@NonNull Context context, @NonNull Tracker<Face> faceTracker, int facing) {
        final FaceDetector detector = new FaceDetector.Builder(context)
                .setLandmarkType(FACE_DETECTOR_LANDMARK_TYPE)
                .setClassificationType(FACE_DETECTOR_CLASSIFICATION_TYPE)
                .setMode(FACE_DETECTOR_MODE)
                .setMinFaceSize(FACE_DETECTOR_MIN_FACE_SIZE)
                .setProminentFaceOnly(FACE_DETECTOR_PROMINENT_FACE_ONLY)
                .setTrackingEnabled(FACE_DETECTOR_TRACKING_ENABLED)
                .build();

        // The processor passes only the largest detected face to the tracker and follows it until
        // that face is lost.
        detector.setProcessor(
                new LargestFaceFocusingProcessor.Builder(detector, faceTracker)
                        .build());

        if (!detector.isOperational()){
            // The detector's native dependencies may not be available yet.
            Log.w(TAG, "Face detector dependencies are not yet available.");
        }

        // Build the camera source with the configuration settings.
        return new CameraSource.Builder(context, detector)
                .setFacing(facing)
                .setAutoFocusEnabled(true)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    private final Handler mHandler = new Handler();

    /**
     * The start is posted 200 ms later on the main looper; onPause drops a start still pending. A
     * start IOException is only printed.
     */
    private void startCameraSource() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads mCameraSource when the delay ends, so after a toggle it starts the
                    // newly built source.
                    mCameraSource.start(mPreview.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera and detector are stopped while the screen is away; onResume starts them again.
        mHandler.removeCallbacksAndMessages(null);
        mCameraSource.stop();
    }

    @Override
    protected final void onDestroy() {
        // release() frees both the camera and its detector. The field is then cleared so no later
        // call reuses the released source.
        closeCamera(mCameraSource);
        mCameraSource = null;
        super.onDestroy();
    }

}
