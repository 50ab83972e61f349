/*
 * Binds a camera preview to a host SurfaceView or TextureView, and sizes that preview. It tracks
 * whether the host's surface exists, obtains a CameraSource from a LoaderManager loader keyed by
 * the host's view id, attaches the surface to that source and computes a centred,
 * aspect-preserving preview rectangle. One inner Callback object receives the surface, loader and
 * camera callbacks and routes them back through a weak reference. The loader starts only after
 * camera access is flagged with setCameraAllowed, a static flag shared by all instances. The host
 * is expected to call layout with its bounds, and a picture listener may also be named as a method
 * in XML.
 */
package com.galnevik.internal.baseui.camera;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.galnevik.internal.baseui.R;
import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicClassMembers
public final class CameraController {

    private static final String TAG = "CameraController";

    /**
     * Shared by every controller in the process; the shown code sets it to true and never clears
     * it.
     */
    private static boolean sCameraAllowed = false;
    /**
     * A single object serves as the surface listener, the loader callbacks and the camera
     * callbacks for this controller.
     */
    private final Callback mCallback = new Callback(this);
    private final View mHostView;
    private final Rect mLayout = new Rect();
    /**
     * Bounds last passed to layout; they stay empty until the first layout, which lets setCamera
     * tell whether the preview can be sized at once.
     */
    private final Rect mOriginBounds = new Rect(0, 0, 0, 0);
    private final LoaderManager mLoaderManager;
    private final Tracker<?> mVisionTracker;
    private final Detector<?> mVisionDetector;
    private SurfaceHolder mSurfaceHolder = null;
    private SurfaceTexture mSurfaceTexture = null;
    private boolean mIsSurfaceCreated = false;
    /**
     * True only while a surface is attached; captureCamera clears it, and the run posted after a
     * picture result restores it.
     */
    private boolean mCaptureAllowed = false;
    private CameraSource mCameraSource = null;
    /**
     * Set when a newly delivered camera is sized against existing bounds, so that the following
     * layout call skips setBounds once.
     */
    private boolean mCameraMeasurement = false;
    private OnPictureTakeListener mOnPictureTakeListener = null;
    private FrontFacingListener mFrontFacingListener = null;
    /**
     * Stays -1 until a CameraSource has reported its rotation in setCamera.
     */
    private int mFrameRotation = -1;
    private Point mPreviewSize = null;
    private final PointF mPreviewScale = new PointF();

    public CameraController(@NonNull Context context,
                           @NonNull AttributeSet attrs,
                           int defStyleAttr,
                           int defStyleRes,
                           @NonNull View host,
                           @Nullable Tracker<?> visionTracker,
                           @Nullable Detector<?> visionDetector) {
        // Only these two view types can supply a preview surface.
        if (!(host instanceof TextureView) && !(host instanceof SurfaceView)) {
            throw new IllegalArgumentException("Unsupported host view.");
        }
        mHostView = host;
        // In edit mode there is no loader manager, so no camera is ever loaded; outside edit mode
        // the context must be a FragmentActivity.
        mLoaderManager = host.isInEditMode() ? null : Utils.getLoaderManager((FragmentActivity) context, null);
        // Reads the optional onPictureTaken attribute, which names a method to be called through
        // reflection when a picture completes.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CameraPreview, defStyleAttr, defStyleRes);
        try {
            final String onPictureTaken = a.getString(R.styleable.CameraPreview_onPictureTaken);
            if (!TextUtils.isEmpty(onPictureTaken)) {
                setOnPictureTakeListener(new DeclaredOnPictureTakeListener(host, onPictureTaken));
            }
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, e);
        } finally {
            a.recycle();
        }
        // Surface listeners are registered only outside edit mode, so a preview in the layout
        // editor never sees a surface.
        if (!host.isInEditMode()) {
            if (host instanceof SurfaceView) {
                mSurfaceHolder = ((SurfaceView) host).getHolder();
                mSurfaceHolder.addCallback(mCallback);
            } else {
                ((TextureView) host).setSurfaceTextureListener(mCallback);
            }
        }
        mVisionTracker = visionTracker;
        mVisionDetector = visionDetector;
        // If an earlier controller already granted access, the loader starts here without another
        // call to setCameraAllowed.
        invalidateCameraAllowed();
    }

    public final void setOnPictureTakeListener(OnPictureTakeListener listener) {
        this.mOnPictureTakeListener = listener;
    }

    public final void setFrontFacingListener(FrontFacingListener listener) {
        this.mFrontFacingListener = listener;
    }

    private int getId() {
        return mHostView.getId();
    }

    private Context getContext() {
        return mHostView.getContext();
    }

    //CAMERA ALLOW PERMISSION HELPER METHODS
    public static boolean isCameraAllowed() {
        return sCameraAllowed;
    }

    /**
     * Only the first call in the process does anything, and it starts only this controller's
     * loader; later calls from any instance return at once.
     */
    public void setCameraAllowed() {
        if (!sCameraAllowed) {
            sCameraAllowed = true;
            invalidateCameraAllowed();
        }
    }

    private void invalidateCameraAllowed() {
        // The view id doubles as the loader id, so onCreateLoader answers only for this host's id.
        if (sCameraAllowed && mLoaderManager != null && mCameraSource == null) {
            mLoaderManager.initLoader(getId(), null, mCallback);
        }
    }

    //SURFACE PROCESSING METHODS
    private void setSurfaceCreated(boolean created) {
        // Acts only on a real change, so repeated create or destroy callbacks do not re-attach the
        // display.
        if (mIsSurfaceCreated != created) {
            mIsSurfaceCreated = created;
            invalidateCameraSurface();
        }
    }

    private void invalidateCameraSurface() {
        if (mCameraSource != null) {
            // Capturing is allowed exactly while a surface is attached.
            mCaptureAllowed = mIsSurfaceCreated;
            // A SurfaceView host supplies its holder; otherwise the TextureView's stored texture
            // is used, and null detaches the display.
            mCameraSource.setPreviewDisplay(mIsSurfaceCreated ?
                    (mSurfaceHolder != null ? mSurfaceHolder : mSurfaceTexture) :
                    null);
        }
    }

    public void startPreview() {
        if (mCameraSource != null) {
            mCameraSource.startPreview();
        }
    }

    //CAMERA SOURCE AND ADDITIONAL INTERACTIONS
    private void setCamera(@Nullable CameraSource camera) {
        // A source that equals the current one is ignored; if both are null (no camera was ever
        // delivered), the user is told the camera is unavailable.
        if (Objects.equals(mCameraSource, camera)) {
            if (camera == null) {
                Toast.makeText(getContext(), "Camera is not available.\nProbably it is being used by another application", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The old source is detached from the display before it is released, and the field is
        // cleared so the other methods see no camera.
        if (camera == null) {
            mCameraSource.setPreviewDisplay(null);
            mCameraSource.release();
            mCameraSource = null;
        } else {
            // The source returns the frame rotation when it takes the callbacks; getFrameRotation
            // exposes it.
            mFrameRotation = camera.setCameraCallbacks(mCallback);
            mCameraSource = camera;
            // If layout has already recorded bounds, the preview size is chosen now, and the flag
            // stops the next layout from repeating setBounds.
            if (!mOriginBounds.isEmpty()) {
                mCameraMeasurement = true;
                invalidateCameraSize();
            }
            // Attaching the display can throw when the camera is busy; in that case the source
            // stays stored but no relayout is requested.
            try {
                invalidateCameraSurface();
            } catch (final Throwable t) {
                Toast.makeText(getContext(), "Camera is not available.\nProbably it is being used by another application", Toast.LENGTH_SHORT).show();
                Log.w(TAG, t);
                return;
            }
            // A new layout pass lets layout recompute the preview rectangle from the new source's
            // scales.
            if (mCameraSource != null) {
                mHostView.requestLayout();
            }
        }
    }

    public final void release() {
        // Destroying the loader triggers onLoaderReset, which through setCamera(null) detaches and
        // releases the source.
        mLoaderManager.destroyLoader(getId());
    }

    private void setBounds(int l, int t, int r, int b) {
        // The preview is resized only when at least one edge actually moves.
        if ((mOriginBounds.left != l) || (mOriginBounds.top != t)
                || (mOriginBounds.right != r) || (mOriginBounds.bottom != b)) {
            mOriginBounds.set(l, t, r, b);
            invalidateCameraSize();
        }
    }

    /**
     * Returns the live field rather than a copy, so callers must not modify it.
     */
    public final Rect getBounds() {
        return mOriginBounds;
    }

    private void invalidateCameraSize() {
        if (mCameraSource != null) {
            // The source picks a preview size for the requested area and returns it for
            // getPreviewSize.
            mPreviewSize = mCameraSource.setPreviewSize(mOriginBounds.width(), mOriginBounds.height());
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private Configuration getConfiguration() {
        return getContext().getResources().getConfiguration();
    }

    public final void toggleCamera() {
        if ((mCameraSource != null) && (mLoaderManager != null)) {
            // Telling the loader its content changed makes it load again, and any new source
            // arrives through onLoadFinished and setCamera.
            mLoaderManager.getLoader(getId()).onContentChanged();
        }
    }

    public final void captureCamera() {
        if ((mCameraSource != null) && mCaptureAllowed) {
            // Cleared before the capture starts so that repeated calls cannot begin a second
            // capture before onPictureTaken posts the re-enabling run.
            mCaptureAllowed = false;
            mCameraSource.takePicture();
        }
    }

    /**
     * Records the host bounds, then returns a rectangle with the camera's aspect ratio. It fills
     * one axis of the bounds, is centred on the other and may extend past the bounds. It returns
     * null while no camera is set.
     */
    public final Rect layout(int l, int t, int r, int b) {
        // Skips setBounds once right after setCamera has already sized the preview for these
        // bounds.
        if (!mCameraMeasurement) {
            setBounds(l, t, r, b);
        } else {
            mCameraMeasurement = false;
        }
        if (mCameraSource != null) {
            final Point size = mCameraSource.getScales();
            // Compares width/height with x/y by cross-multiplying, with no division. For bounds
            // 0,0,1080,1920 and scales 3,4: 4320 < 5760, so the first branch keeps the full
            // height; scale.x is 0.75, the half-width is 720, and with centre 540 the result is
            // -180,0,1260,1920.
            if ((mOriginBounds.width() * size.y) < (mOriginBounds.height() * size.x)) {
                mPreviewScale.set((float) size.x / (float) size.y, 1F);
                r = (int) (mOriginBounds.height() * mPreviewScale.x / 2F);
                l = mOriginBounds.centerX() - r;
                t = mOriginBounds.top;
                r = mOriginBounds.centerX() + r;
                b = mOriginBounds.bottom;
            } else {
                // The bounds are wider than the camera ratio: the full width is kept, and the
                // height is width*y/x centred vertically.
                mPreviewScale.set(1F, (float) size.y / (float) size.x);
                b = (int) (mPreviewScale.y * mOriginBounds.width() / 2F);
                t = mOriginBounds.centerY() - b;
                l = mOriginBounds.left;
                b = mOriginBounds.centerY() + b;
                r = mOriginBounds.right;
            }
            mLayout.set(l, t, r, b);
            return mLayout;
        }
        return null;
    }

    public final int getFrameRotation() {
        return mFrameRotation;
    }

    public final void getPreviewSize(@NonNull Point point) {
        // The preview size exists only after a camera has been sized, so calling this earlier
        // dereferences null.
        point.set(mPreviewSize.x, mPreviewSize.y);
    }

    /**
     * Returns the live scale object that layout updates in place.
     */
    public final PointF getPreviewScale() {
        return mPreviewScale;
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public interface OnPictureTakeListener {
        void onTakePicture(boolean success, View button);
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public interface FrontFacingListener {
        void onFacingFrontSetup(boolean facingFront);
    }

    /**
     * Holds the controller only weakly, so registering it with the holder or loader does not keep
     * the controller alive. Every callback does nothing once the controller has been collected.
     */
    private static final class Callback implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
            LoaderManager.LoaderCallbacks<CameraSource>, CameraSource.CameraCallbacks, Runnable {

        private final WeakReference<CameraController> mCameraPreview;

        Callback(CameraController cameraPreview) {
            mCameraPreview = new WeakReference<>(cameraPreview);
        }

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            final CameraController cameraPreview = mCameraPreview.get();
            // Ignores holders other than the one taken from this controller's SurfaceView.
            if ((cameraPreview != null) && (holder == cameraPreview.mSurfaceHolder)) {
                cameraPreview.setSurfaceCreated(true);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
            final CameraController cameraPreview = mCameraPreview.get();
            if ((cameraPreview != null) && (holder == cameraPreview.mSurfaceHolder)) {
                cameraPreview.setSurfaceCreated(false);
            }
        }

        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            final CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview != null) {
                // The texture is stored before setSurfaceCreated so that invalidateCameraSurface
                // can pass it to the source.
                cameraPreview.mSurfaceTexture = surface;
                cameraPreview.setSurfaceCreated(true);
            }
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            final CameraController cameraPreview = mCameraPreview.get();
            if ((cameraPreview != null) && (surface == cameraPreview.mSurfaceTexture)) {
                // Returning true tells the TextureView it may release the texture; a texture this
                // controller did not store is left alone.
                cameraPreview.setSurfaceCreated(false);
                cameraPreview.mSurfaceTexture = null;
                return true;
            }
            return false;
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        @Override
        public final Loader<CameraSource> onCreateLoader(int id, Bundle args) {
            final CameraController cameraPreview = mCameraPreview.get();
            // Returns null for ids other than this host's view id.
            return ((cameraPreview != null) && (cameraPreview.getId() == id)) ?
                    CameraSource.CameraLoader.createInstance(cameraPreview.getContext(), args) : null;
        }

        @Override
        public final void onLoadFinished(Loader<CameraSource> loader, CameraSource cameraSource) {
            final CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview != null) {
                cameraPreview.setCamera(cameraSource);
            }
        }

        @Override
        public final void onLoaderReset(Loader<CameraSource> loader) {
            final CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview != null) {
                cameraPreview.setCamera(null);
            }
        }

        @Nullable
        @Override
        public final WindowManager getWindowManager() {
            final CameraController cameraPreview = mCameraPreview.get();
            return (cameraPreview == null) ? null : cameraPreview.getWindowManager();
        }

        @Nullable
        @Override
        public final Configuration getConfiguration() {
            final CameraController cameraPreview = mCameraPreview.get();
            return (cameraPreview == null) ? null : cameraPreview.getConfiguration();
        }

        @Nullable
        @Override
        public final Detector<?> getVisionDetector(boolean frontFacing) {
            final CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                return null;
            }
            // The facing-front listener is told which camera is in use each time the source asks
            // for the detector.
            if (cameraPreview.mFrontFacingListener != null) {
                cameraPreview.mFrontFacingListener.onFacingFrontSetup(frontFacing);
            }
            return cameraPreview.mVisionDetector;
        }

        @Nullable
        @Override
        public final Tracker<?> getVisionTracker() {
            final CameraController cameraPreview = mCameraPreview.get();
            return (cameraPreview == null) ? null : cameraPreview.mVisionTracker;
        }

        @Override
        public final void onPictureTaken(boolean success) {
            final CameraController cameraPreview = mCameraPreview.get();
            if ((cameraPreview != null) && (cameraPreview.mOnPictureTakeListener != null)) {
                cameraPreview.mOnPictureTakeListener.onTakePicture(success, cameraPreview.mHostView);
                // Posting itself makes run re-attach the surface and re-enable capture on the
                // view's thread after the listener returns.
                cameraPreview.mHostView.post(this);
            }
        }

        @Override
        public final void run() {
            final CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview != null) {
                cameraPreview.invalidateCameraSurface();
            }
        }

    }

    /**
     * Calls the public method (boolean, View) named in XML, found on the first non-restricted
     * context in the host's context chain that declares it. The method is found on the first
     * picture and then cached.
     */
    private static class DeclaredOnPictureTakeListener implements OnPictureTakeListener {

        private static final String TAG = "OnPictureTakeListener";
        private final View mHostView;
        private final String mMethodName;
        private Method mResolvedMethod = null;
        private Context mResolvedContext = null;

        DeclaredOnPictureTakeListener(@NonNull View hostView, @NonNull String methodName) {
            mHostView = hostView;
            mMethodName = methodName;
        }

        @Override
        public final void onTakePicture(boolean success, View button) {
            // resolveMethod either sets both fields or throws, so invoke never runs without a
            // resolved method.
            if (mResolvedMethod == null) {
                resolveMethod(mHostView.getContext());
            }
            try {
                mResolvedMethod.invoke(mResolvedContext, success, button);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Could not execute non-public method for app:onPictureTaken", e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not execute method for app:onPictureTaken", e);
            }
        }

        private void resolveMethod(@Nullable Context context) {

            // Walks each ContextWrapper's base context, so an Activity wrapped by other contexts
            // is still reached; restricted contexts are skipped.
            while (context != null) {
                try {
                    if (!context.isRestricted()) {
                        final Method method = context.getClass().getMethod(mMethodName, boolean.class, View.class);
                        if (method != null) {
                            mResolvedMethod = method;
                            mResolvedContext = context;
                            return;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    Log.w(TAG, "Failed to find method, keep searching up the hierarchy.");
                }

                if (context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                } else {
                    // Can't search up the hierarchy, null out and fail.
                    context = null;
                }
            }

            // The view's resource entry name is added to the error message only when the view has
            // an id.
            final int id = mHostView.getId();
            final String idText = id == View.NO_ID ? "" : " with id '"
                    + mHostView.getContext().getResources().getResourceEntryName(id) + "'";
            throw new IllegalStateException("Could not find method " + mMethodName + "(View) in a parent or ancestor Context for app:onPictureTaken attribute "
                    + "defined on view " + mHostView.getClass() + idText);
        }

    }

}
