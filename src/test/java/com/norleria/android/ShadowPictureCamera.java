package com.norleria.android;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/** A camera that hands over a real picture, as a device's does, instead of Robolectric's empty one. */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    static byte[] sPicture;
    /** The camera whose preview frames go to the face detector. */
    static ShadowPictureCamera sPreviewing;

    @RealObject
    private Camera mCamera;

    @Resetter
    public static void reset() {
        sPicture = null;
        sPreviewing = null;
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        sPreviewing = callback != null ? this : null;
    }

    /** The camera delivers a preview frame of a face (its centre at a fraction of the width). */
    void showFace(float centerX) {
        Camera.Size size = getParameters().getPreviewSize();
        byte[] buffer = getAddedCallbackBuffers().get(0);
        Photos.nv21(Photos.face(size.width, size.height, centerX), buffer);
        invokePreviewCallback(buffer);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] picture = sPicture;
        new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(picture, mCamera));
    }
}
