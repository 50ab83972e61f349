// Stand-in for com.google.android.gms.vision.CameraSource (Play services vision), written for
// this project's one caller, a demo screen. It opens no camera: start() shows nothing and feeds
// the detector no frames; stop() has nothing to stop; release() releases the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private static final String TAG = "CameraSource";

    private final Detector<?> mDetector;

    private CameraSource(Detector<?> detector) {
        mDetector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        Log.w(TAG, "start: the stand-in camera source opens no camera.");
        return this;
    }

    public void stop() {
    }

    public void release() {
        mDetector.release();
    }

    public static class Builder {
        private final Detector<?> mDetector;

        public Builder(Context context, Detector<?> detector) {
            mDetector = detector;
        }

        /**
         * Accepted and unused: no camera is opened.
         */
        public Builder setFacing(int facing) {
            return this;
        }

        /**
         * Accepted and unused: no camera is opened.
         */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(mDetector);
        }
    }
}
