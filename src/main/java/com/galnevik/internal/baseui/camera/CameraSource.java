package com.galnevik.internal.baseui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * One opened android.hardware.Camera: preview on a SurfaceHolder or SurfaceTexture, preview
 * frames fed to the host's vision detector through FrameProcessingThread, and pictures written to
 * the app's files dir. Used on the main thread; CameraLoader opens and releases it.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class CameraSource {

    private static final String TAG = "CameraSource";

    /**
     * Name of the picture file in the app's files dir, where the app's preview screen reads it.
     */
    private static final String PICTURE_FILE = "photo.jpeg";

    /**
     * One frame pending, one being processed, one being filled by the camera.
     */
    private static final int PREVIEW_BUFFERS = 3;

    @NonNull
    private final Context mContext;
    @NonNull
    private final Camera.CameraInfo mCameraInfo;
    @NonNull
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by array identity, as FrameProcessingThread looks buffers up by the array it gets.
     */
    private final Map<byte[], ByteBuffer> mBytesToByteBuffer = new IdentityHashMap<>();
    /**
     * Preview size as the camera delivers it (not turned for the display).
     */
    private final Point mPreviewSize = new Point();
    @Nullable
    private Camera mCamera;
    @Nullable
    private CameraCallbacks mCallbacks = null;
    @Nullable
    private Object mPreviewDisplay = null;
    private boolean mPreviewing = false;
    @Nullable
    private FrameProcessingThread mFrameProcessingThread = null;
    /**
     * Clockwise turn of the preview on screen, in degrees.
     */
    private int mDisplayOrientation = 0;
    /**
     * Rotation of the frames from upright, in Frame.ROTATION_* quarter turns.
     */
    private int mFrameRotation = 0;

    private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The camera hands over the JPEG file's bytes; an empty picture is no picture.
            final boolean success = (data != null) && (data.length != 0) && writePicture(data);
            deliverPictureTaken(success);
        }
    };

    private CameraSource(@NonNull Context context, @NonNull Camera camera, @NonNull Camera.CameraInfo cameraInfo) {
        mContext = context;
        mCamera = camera;
        mCameraInfo = cameraInfo;
        final Camera.Parameters parameters = camera.getParameters();
        // FrameProcessingThread hands the frames on as NV21.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        final Camera.Size size = parameters.getPreviewSize();
        if (size != null) {
            mPreviewSize.set(size.width, size.height);
        }
    }

    /**
     * Opens the first camera with the asked facing, or the first camera when none has it. Returns
     * null when there is no camera or it can't be opened (for example, another app holds it).
     */
    @Nullable
    private static CameraSource open(@NonNull Context context, boolean frontFacing) {
        final int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return null;
        }
        final int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; (i < count) && (cameraId == -1); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
            }
        }
        if (cameraId == -1) {
            cameraId = 0;
            Camera.getCameraInfo(cameraId, cameraInfo);
        }
        final Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't open camera " + cameraId, e);
            return null;
        }
        return camera != null ? new CameraSource(context, camera, cameraInfo) : null;
    }

    private boolean isFrontFacing() {
        return mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Takes the callbacks and turns the preview and the pictures to the display's rotation.
     *
     * @return the rotation of the preview frames from upright, as Frame.ROTATION_* quarter turns
     */
    public final int setCameraCallbacks(@NonNull CameraCallbacks callbacks) {
        mCallbacks = callbacks;
        if (mCamera != null) {
            final WindowManager windowManager = callbacks.getWindowManager();
            final int degrees = windowManager == null ? 0 :
                    getDegrees(windowManager.getDefaultDisplay().getRotation());
            // angle: clockwise turn that makes the camera image upright. The front camera's
            // preview is mirrored, so its display turn goes the other way.
            final int angle;
            if (isFrontFacing()) {
                angle = (mCameraInfo.orientation + degrees) % 360;
                mDisplayOrientation = (360 - angle) % 360;
            } else {
                angle = (mCameraInfo.orientation - degrees + 360) % 360;
                mDisplayOrientation = angle;
            }
            mFrameRotation = angle / 90;
            mCamera.setDisplayOrientation(mDisplayOrientation);
            final Camera.Parameters parameters = mCamera.getParameters();
            // The JPEG comes out turned (or tagged) upright for this display rotation.
            parameters.setRotation(angle);
            mCamera.setParameters(parameters);
        }
        return mFrameRotation;
    }

    private static int getDegrees(int surfaceRotation) {
        switch (surfaceRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    private boolean isTurned() {
        return (mDisplayOrientation % 180) != 0;
    }

    /**
     * Chooses the supported preview size nearest to the given view size, restarting a running
     * preview when it changes.
     *
     * @return the preview size chosen, as shown on the display (width and height swapped when
     * the preview is turned a quarter)
     */
    @NonNull
    public final Point setPreviewSize(int width, int height) {
        if (mCamera != null) {
            final int wantedWidth = isTurned() ? height : width;
            final int wantedHeight = isTurned() ? width : height;
            final Camera.Parameters parameters = mCamera.getParameters();
            final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            Camera.Size best = null;
            int bestDiff = Integer.MAX_VALUE;
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    final int diff = Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight);
                    if (diff < bestDiff) {
                        best = size;
                        bestDiff = diff;
                    }
                }
            }
            if ((best != null) && ((best.width != mPreviewSize.x) || (best.height != mPreviewSize.y))) {
                final boolean previewing = mPreviewing;
                stopPreviewInternal();
                parameters.setPreviewSize(best.width, best.height);
                mCamera.setParameters(parameters);
                mPreviewSize.set(best.width, best.height);
                if (previewing) {
                    startPreview();
                }
            }
        }
        return getScales();
    }

    /**
     * @return the preview's width and height as shown on the display, which give its aspect ratio
     */
    @NonNull
    public final Point getScales() {
        return isTurned() ? new Point(mPreviewSize.y, mPreviewSize.x) : new Point(mPreviewSize);
    }

    /**
     * Shows the preview on a SurfaceHolder or SurfaceTexture and starts it; null stops it and
     * detaches the display.
     */
    public final void setPreviewDisplay(@Nullable Object display) {
        if (mCamera == null) {
            return;
        }
        stopPreviewInternal();
        mPreviewDisplay = null;
        try {
            if (display instanceof SurfaceHolder) {
                mCamera.setPreviewDisplay((SurfaceHolder) display);
                mPreviewDisplay = display;
            } else if (display instanceof SurfaceTexture) {
                mCamera.setPreviewTexture((SurfaceTexture) display);
                mPreviewDisplay = display;
            } else {
                mCamera.setPreviewDisplay(null);
            }
        } catch (IOException e) {
            Log.w(TAG, "Can't set the preview display", e);
        }
        startPreview();
    }

    /**
     * Starts the preview when a display is set, with preview frames going to the host's vision
     * detector (if it has one).
     */
    public final void startPreview() {
        if ((mCamera == null) || mPreviewing || (mPreviewDisplay == null)) {
            return;
        }
        mCamera.startPreview();
        mPreviewing = true;
        final Detector<?> detector = (mCallbacks != null) ? mCallbacks.getVisionDetector(isFrontFacing()) : null;
        if (detector != null) {
            // Buffers are made for the current preview size; releasing the thread drops them.
            final int bufferSize = (int) Math.ceil(mPreviewSize.x * mPreviewSize.y
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0D);
            mBytesToByteBuffer.clear();
            for (int i = 0; i < PREVIEW_BUFFERS; i++) {
                final byte[] buffer = new byte[bufferSize];
                mBytesToByteBuffer.put(buffer, ByteBuffer.wrap(buffer));
            }
            mFrameProcessingThread = new FrameProcessingThread(detector, mCamera, mFrameRotation, mBytesToByteBuffer, 0);
            for (byte[] buffer : mBytesToByteBuffer.keySet()) {
                mCamera.addCallbackBuffer(buffer);
            }
        }
    }

    private void stopFrameProcessing() {
        if (mFrameProcessingThread != null) {
            mFrameProcessingThread.release();
            mFrameProcessingThread = null;
        }
    }

    private void stopPreviewInternal() {
        stopFrameProcessing();
        if (mPreviewing) {
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * Takes a picture from the running preview and writes the camera's JPEG to photo.jpeg in the
     * app's files dir. The preview stops; onPictureTaken(success) then follows on the main thread
     * (false when nothing was written).
     */
    public final void takePicture() {
        if ((mCamera == null) || !mPreviewing) {
            deliverPictureTaken(false);
            return;
        }
        stopFrameProcessing();
        // The camera stops the preview for the capture.
        mPreviewing = false;
        try {
            mCamera.takePicture(null, null, mPictureCallback);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't take a picture", e);
            mPreviewing = true;
            deliverPictureTaken(false);
        }
    }

    private boolean writePicture(@NonNull byte[] data) {
        try {
            final FileOutputStream out = mContext.openFileOutput(PICTURE_FILE, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Can't write the picture", e);
            return false;
        }
    }

    private void deliverPictureTaken(final boolean success) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyPictureTaken(success);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyPictureTaken(success);
                }
            });
        }
    }

    private void notifyPictureTaken(boolean success) {
        final CameraCallbacks callbacks = mCallbacks;
        if (callbacks != null) {
            callbacks.onPictureTaken(success);
        }
    }

    /**
     * Stops the preview and frees the camera. Calls after this do nothing.
     */
    public final void release() {
        if (mCamera != null) {
            stopPreviewInternal();
            mCamera.release();
            mCamera = null;
            mPreviewDisplay = null;
        }
    }

    /**
     * What the source needs from its host.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public interface CameraCallbacks {
        @Nullable
        WindowManager getWindowManager();

        @Nullable
        Configuration getConfiguration();

        /**
         * Asked each time the preview starts; the frames go to the detector returned.
         */
        @Nullable
        Detector<?> getVisionDetector(boolean frontFacing);

        @Nullable
        Tracker<?> getVisionTracker();

        void onPictureTaken(boolean success);
    }

    /**
     * Delivers an opened CameraSource, front-facing first. onContentChanged() switches between
     * the front and back camera. The camera is released while the loader is stopped and opened
     * again when it starts.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class CameraLoader extends Loader<CameraSource> {
        private boolean mFrontFacing = true;
        @Nullable
        private CameraSource mCameraSource = null;

        private CameraLoader(@NonNull Context context) {
            super(context);
        }

        /**
         * @param args not read: the loader always starts with the front camera
         */
        @NonNull
        public static Loader<CameraSource> createInstance(@NonNull Context context, @Nullable Bundle args) {
            return new CameraLoader(context);
        }

        @Override
        public final void onContentChanged() {
            mFrontFacing = !mFrontFacing;
            super.onContentChanged();
        }

        @Override
        protected final void onStartLoading() {
            // A switch made while stopped is already in mFrontFacing.
            takeContentChanged();
            if (mCameraSource != null) {
                deliverResult(mCameraSource);
            } else {
                forceLoad();
            }
        }

        @Override
        protected final void onForceLoad() {
            super.onForceLoad();
            // Only one camera may be open at a time, so the old one goes first.
            releaseCamera();
            mCameraSource = CameraSource.open(getContext(), mFrontFacing);
            deliverResult(mCameraSource);
        }

        @Override
        protected final void onStopLoading() {
            releaseCamera();
        }

        @Override
        protected final void onReset() {
            releaseCamera();
        }

        private void releaseCamera() {
            if (mCameraSource != null) {
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }
}
