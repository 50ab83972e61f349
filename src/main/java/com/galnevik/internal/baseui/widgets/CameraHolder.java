/*
 * Shows the camera preview in a SurfaceView through a CameraController and, when Google Play
 * services report success, attaches a face detector to the frames. The face processor posts
 * messages to mHandler, and the nested Callback turns them into an animation. It copies each new
 * face, then morphTo runs an ObjectAnimator from the current face to that copy for 250 ms. The
 * animator writes each step back through setFaceProperties, which stores it and tells
 * OnFaceChangedListener with the preview size and scale. Layout, capture, toggling and preview
 * calls go to the controller. In edit mode no controller, detector or animator is created.
 */
package com.galnevik.internal.baseui.widgets;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.galnevik.internal.baseui.R;
import com.galnevik.internal.baseui.camera.CameraController;
import com.galnevik.internal.baseui.camera.face.FaceProperties;
import com.galnevik.internal.baseui.camera.face.FaceTrackerAdapter;
import com.galnevik.internal.baseui.camera.face.SmoothFaceTracker;

import java.lang.ref.WeakReference;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepClassMembers
public final class CameraHolder extends SurfaceView implements FaceTrackerAdapter.IFaceView {
	/**
	 * Static, so one switch covers every instance; when set, setFaceProperties moves mFd over the
	 * face bounds and redraws.
	 */
	public static boolean DEBUG = false;
	
	
	//** Variables */
	private static final String TAG = "CameraPreview";
	
	/**
	 * Passed to FaceDetector.Builder by both detector-building constructors; tracking on keeps
	 * face identities across frames, and prominent-only off lets several faces be reported.
	 */
	private static final int FACE_DETECTOR_MODE = 1;
	private static final int FACE_DETECTOR_CLASSIFICATION_TYPE = 0;
	private static final int FACE_DETECTOR_LANDMARK_TYPE = 0;
	private static final float FACE_DETECTOR_MIN_FACE_SIZE = 0.1f;
	private static final boolean FACE_DETECTOR_PROMINENT_FACE_ONLY = false;
	private static final boolean FACE_DETECTOR_TRACKING_ENABLED = true;
    /**
     * One object serves as the smooth tracker callback, the Handler callback and the controller's
     * front-facing listener.
     */
    private final Callback mCallback;
	private final SmoothFaceTracker mSmoothFaceTracker;
	/**
	 * Handler(Callback) binds to the looper of the thread that builds the view, so face messages
	 * are handled on that thread.
	 */
	private final Handler mHandler;
	/**
	 * Stays null in edit mode or when Play services are not available; then onFacingFrontSetup
	 * creates no processor and the controller gets a null detector.
	 */
	private Detector<Face> mDetector;
	
	/**
	 * Reused by getPreviewSize, so every caller gets this same instance, refilled on each call.
	 */
	private final Point mPreviewSize = new Point();
	/**
	 * Holds the face the animator last wrote, which may be a value between two detections; null
	 * after the face is lost.
	 */
	private FaceProperties mFaceProperties;
	private Drawable mFd;
	public OnFaceChangedListener mOnFaceChangedListener;
	private ObjectAnimator mAnimator;
	private CameraController mCameraController;
	
	
	//** Классы */
	private static final class Callback implements CameraController.FrontFacingListener, SmoothFaceTracker.Callback, Handler.Callback {
		/**
		 * Weak, so the tracker, handler and controller that keep this Callback do not keep the
		 * view alive; each method does nothing once the view is gone.
		 */
		private final WeakReference<CameraHolder> mCameraPreview;
		
		
		/** Конструктор */
		Callback(CameraHolder cameraPreview) {
			mCameraPreview = new WeakReference<>(cameraPreview);
		}
		
		
		/**
		 * Only logs the bounds, truncated to ints, while the view still exists.
		 */
		@Override
		public void setFace(FaceProperties face) {
			final CameraHolder cameraPreview = mCameraPreview.get();
			if (cameraPreview != null) {
				Log.d(TAG, String.format(Locale.US, "setFace: %d %d %d %d", (int)face.getLeft(), (int)face.getTop(), (int)face.getRight(), (int)face.getBottom()));
			}
		}
		
		/**
		 * Always returns null.
		 */
		@Override
		public FaceProperties getFace() {
			Log.d(TAG, "setFace: null");
			return null;
		}
		
		/**
		 * Hands the facing to the view, which builds a face processor for it.
		 */
		@Override
		public final void onFacingFrontSetup(boolean isFront) {
			final CameraHolder cameraPreview = mCameraPreview.get();
			if (cameraPreview != null) {
				cameraPreview.onFacingFrontSetup(isFront);
			}
		}

		/**
		 * Message codes: ON_UPDATE carries a FaceProperties in obj, ON_MISSING means the face was
		 * lost. Unknown codes return false. When the view is already gone, the message is dropped
		 * and still counted as handled.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			boolean result = true;
			final CameraHolder cameraPreview = mCameraPreview.get();
			if (cameraPreview != null) {
                switch (msg.what) {
                    // face detected: animate towards the new position
                    case FaceTrackerAdapter.ON_UPDATE: {
        				// The copy is taken before recycle(), so the animation target does not
        				// rely on the message object after it is recycled.
        				final FaceProperties faceProperties = (FaceProperties)msg.obj;

        				final FaceProperties hFaceProperties = new FaceProperties();
        				hFaceProperties.set(faceProperties);

        				faceProperties.recycle();

        				cameraPreview.morphTo(hFaceProperties);

                    } break;

                    // face lost
                    case FaceTrackerAdapter.ON_MISSING: {
        				// Loss is applied at once without animating, and listeners receive null;
        				// the next detection then animates from an empty FaceProperties.
        				cameraPreview.setFaceProperties(null);

                    } break;
					
					default: {
						result = false;
					} break;
				}
			}
			
			return result;
		}
	}
	
	
	/**
	 * Called from setFaceProperties on every animation step and on face loss; properties can be
	 * null.
	 */
	@Keep
	@KeepPublicClassMembers
	public interface OnFaceChangedListener {
		void onChanged(FaceProperties properties, Point viewSize, PointF scaleBetweenViewAndPreview);
	}
	
	
	//** Конструкторы */
	@SuppressWarnings("unused")
	public CameraHolder(Context context) {
		this(context, null);
	}
	
	@SuppressWarnings("unused")
	public CameraHolder(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.cameraPreviewStyle);
	}

	@SuppressWarnings("unused")
	public CameraHolder(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		// The Callback must exist first because the tracker and the handler both take it.
		mCallback = new Callback(this);
		mSmoothFaceTracker = new SmoothFaceTracker(mCallback);
		mHandler = new Handler(mCallback);
		mDetector = null;
		
		mFaceProperties = new FaceProperties();
		mOnFaceChangedListener = null;
		mAnimator = null;
		
		// Layout editors get a plain view: mCameraController stays null, and layout() checks edit
		// mode before using it.
		if (!isInEditMode()) {
			final GoogleApiAvailability googlePlay = GoogleApiAvailability.getInstance();
			final int codeGoogleServices = googlePlay.isGooglePlayServicesAvailable(context);
			if (codeGoogleServices == ConnectionResult.SUCCESS) {
				mDetector =
						new FaceDetector.Builder(context)
								.setLandmarkType(FACE_DETECTOR_LANDMARK_TYPE)
								.setClassificationType(FACE_DETECTOR_CLASSIFICATION_TYPE)
								.setMode(FACE_DETECTOR_MODE)
								.setMinFaceSize(FACE_DETECTOR_MIN_FACE_SIZE)
								.setProminentFaceOnly(FACE_DETECTOR_PROMINENT_FACE_ONLY)
								.setTrackingEnabled(FACE_DETECTOR_TRACKING_ENABLED)
								.build();
			}
			
			// The controller gets this view, the smooth tracker and the detector, which may be
			// null.
			mCameraController =
					new CameraController(
							context, attrs, defStyleAttr,
							R.style.Widget_CameraPreview,
							this, mSmoothFaceTracker,
							mDetector
					);
			// The controller reports the facing through this listener, which leads to
			// onFacingFrontSetup and the face processor.
			mCameraController.setFrontFacingListener(mCallback);
			
			// SurfaceView does not draw by default, and this turns drawing back on so invalidate()
			// from setFaceProperties reaches onDraw.
			setWillNotDraw(false);
			init(context, attrs, defStyleAttr);
		}
	}
	
	/**
	 * Works like the three-argument constructor, and also loads mFd, the drawable placed over the
	 * face in DEBUG mode.
	 */
	@SuppressWarnings("unused")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CameraHolder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		mCallback = new Callback(this);
		mSmoothFaceTracker = new SmoothFaceTracker(mCallback);
		mHandler = new Handler(mCallback);
		mDetector = null;
		
		mFaceProperties = new FaceProperties();
		mOnFaceChangedListener = null;
		mAnimator = null;
		
		if (!isInEditMode()) {
			final GoogleApiAvailability googlePlay = GoogleApiAvailability.getInstance();
			final int codeGoogleServices = googlePlay.isGooglePlayServicesAvailable(context);
			if (codeGoogleServices == ConnectionResult.SUCCESS) {
				mDetector =
						new FaceDetector.Builder(context)
								.setLandmarkType(FACE_DETECTOR_LANDMARK_TYPE)
								.setClassificationType(FACE_DETECTOR_CLASSIFICATION_TYPE)
								.setMode(FACE_DETECTOR_MODE)
								.setMinFaceSize(FACE_DETECTOR_MIN_FACE_SIZE)
								.setProminentFaceOnly(FACE_DETECTOR_PROMINENT_FACE_ONLY)
								.setTrackingEnabled(FACE_DETECTOR_TRACKING_ENABLED)
								.build();
			}
			
			mCameraController =
					new CameraController(
							context, attrs, defStyleAttr,
							R.style.Widget_CameraPreview,
							this, mSmoothFaceTracker,
							mDetector
					);
			mCameraController.setFrontFacingListener(mCallback);
			
			mFd = ContextCompat.getDrawable(context, R.drawable.ic_android_black_24dp);
			
			setWillNotDraw(false);
			init(context, attrs, defStyleAttr);
		}
	}
	
	
	//** Кастыли */
	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}
	
	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	}
	
	@Override
	public final void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	
	/**
	 * Returns the controller's bounds.
	 */
	public final Rect getOriginBounds() {
		return mCameraController.getBounds();
	}
	
	
	//** Методы */
	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		if (!isInEditMode()) {
			// The property name "FaceProperties" makes ObjectAnimator call setFaceProperties and
			// getFaceProperties by name, so renaming them breaks the animation. The two empty
			// start and end values are placeholders that morphTo replaces.
			final ObjectAnimator animator =
					ObjectAnimator.ofObject(
							this, "FaceProperties",
							new FaceProperties.FaceEvaluator(new FaceProperties()),
							new FaceProperties(), new FaceProperties());
			animator.setInterpolator(new LinearInterpolator());
			animator.setDuration(250L);
			
			mAnimator = animator;
		}
	}
	
	public static boolean isCameraAllowed() {
		return CameraController.isCameraAllowed();
	}
	
	
	public void setCameraAllowed() {
		mCameraController.setCameraAllowed();
	}
	
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * The controller may return other bounds for the view; on null the parent's bounds are kept.
	 */
	@Override
	public final void layout(int l, int t, int r, int b) {
		if (isInEditMode()) {
			super.layout(l, t, r, b);
		} else {
			final Rect result = mCameraController.layout(l, t, r, b);
			if (result != null) {
				super.layout(result.left, result.top, result.right, result.bottom);
			} else {
				super.layout(l, t, r, b);
			}
		}
	}
	
	public final void release() {
		mCameraController.release();
	}
	
	public final void toggleCamera() {
		mCameraController.toggleCamera();
	}
	
	public final void captureCamera() {
		mCameraController.captureCamera();
	}
	
	public final void startPreview() {
		mCameraController.startPreview();
	}
	
	public final int getFrameRotation() {
		return mCameraController.getFrameRotation();
	}
	
	public final void setOnPictureTakeListener(CameraController.OnPictureTakeListener onPictureTakeListener) {
		mCameraController.setOnPictureTakeListener(onPictureTakeListener);
	}
	
	/**
	 * Fills and returns the shared mPreviewSize, so a caller that keeps it sees later changes.
	 */
	public final Point getPreviewSize() {
		mCameraController.getPreviewSize(mPreviewSize);
		return mPreviewSize;
	}
	
	
	/**
	 * Called for each facing report; the processor gets this view as the face sink and mHandler
	 * for its messages.
	 */
	private void onFacingFrontSetup(boolean isFront) {
		if (mDetector != null) {
			FaceTrackerAdapter.createProcessor(
					mDetector,
					this, isFront, mHandler
			);
		}
	}

	/**
	 * Called by the animator on every step and by the handler on loss; stores the reference, not a
	 * copy.
	 */
	@Override
    public final void setFaceProperties(@Nullable FaceProperties face) {
		if (!isInEditMode()) {
            mFaceProperties = face;

            if (mOnFaceChangedListener != null) {
                mOnFaceChangedListener.onChanged(
                        mFaceProperties, getPreviewSize(), getPreviewScale()
                );
            }
            // The drawable bounds change only for a non-empty face, but the view is invalidated in
            // every DEBUG call.
            if (DEBUG) {
                if (mFaceProperties != null && !mFaceProperties.isEmpty()) {
                    mFd.setBounds(
                            (int)mFaceProperties.getLeft(),
                            (int)mFaceProperties.getTop(),
                            (int)mFaceProperties.getRight(),
                            (int)mFaceProperties.getBottom()
                    );
                }
                invalidate();
            }
        }
	}
	
	@Override
    public final FaceProperties getFaceProperties() {
		return mFaceProperties;
	}
	
	public final PointF getPreviewScale() {
		return mCameraController.getPreviewScale();
	}
	
	
	/**
	 * Starts from the current face, or from an empty one after a loss. With the linear
	 * interpolator, 125 ms into the 250 ms run the evaluator gets fraction 0.5. A new call
	 * restarts from wherever the face is now.
	 */
	private void morphTo(FaceProperties hFaceProperties) {
		mAnimator.setObjectValues(mFaceProperties != null ? mFaceProperties : new FaceProperties(), hFaceProperties);
		mAnimator.start();
	}
}
