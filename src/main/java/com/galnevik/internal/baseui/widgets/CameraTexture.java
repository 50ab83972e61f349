/*
 * Shows the camera preview in a TextureView and hands layout and camera commands to a
 * CameraController that has no face tracker and no detector. Its Callback only holds a weak
 * reference to the view.
 */
package com.galnevik.internal.baseui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

import com.galnevik.internal.baseui.R;
import com.galnevik.internal.baseui.camera.CameraController;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public final class CameraTexture extends TextureView {
	private static final String TAG = "CameraPreview";

	
	
	
	private final Callback mCallback;
	/**
	 * Built in every constructor, edit mode included, so layout() always has a controller.
	 */
	private final CameraController mCameraController;
	
	
	private static final class Callback {
		private final WeakReference<CameraTexture> mCameraPreview;
		
		
		/** Конструктор */
		Callback(CameraTexture cameraPreview) {
			mCameraPreview = new WeakReference<>(cameraPreview);
		}
		
		
	}
	
	
	/** Конструкторы */
	public CameraTexture(Context context) {
		this(context, null);
	}
	
	public CameraTexture(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.cameraPreviewStyle);
	}

	public CameraTexture(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		mCallback = new Callback(this);
		// This constructor passes the Widget_CameraPreview style resource, while the four-argument
		// one passes the caller's defStyleRes.
		mCameraController =
				new CameraController(
						context, attrs, defStyleAttr,
						R.style.Widget_CameraPreview,
						this, null, null
				);
	}
	
	@SuppressWarnings("unused")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CameraTexture(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		mCallback = new Callback(this);
		mCameraController =
				new CameraController(
						context, attrs, defStyleAttr,
						defStyleRes,
						this, null, null
				);
	}
	
	
	//** Методы */
	@SuppressWarnings({"unused", "UnusedParameters"})
	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {}
	
	@SuppressWarnings("myAccessibility")
	public static boolean isCameraAllowed() {
		return CameraController.isCameraAllowed();
	}
	
	@SuppressWarnings("myAccessibility")
	public void setCameraAllowed() {
		mCameraController.setCameraAllowed();
	}
	
	/**
	 * Uses the controller's bounds when it returns some, otherwise the parent's.
	 */
	@Override
	public final void layout(int l, int t, int r, int b) {
		final Rect result = mCameraController.layout(l, t, r, b);
		if (result != null) {
			super.layout(result.left, result.top, result.right, result.bottom);
		} else {
			super.layout(l, t, r, b);
		}
	}

	@SuppressWarnings({"unused", "myAccessibility"})
	public final void toggleCamera() {
		mCameraController.toggleCamera();
	}
}
