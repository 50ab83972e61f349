/*
 * Animates a target object's Face property, through its getFace and setFace pair, between two
 * FaceProperties held by this class. It uses a FaceEvaluator that writes every frame into one
 * reused instance. Requests arrive as messages on a Handler bound to the main looper, so the
 * ObjectAnimator is started on the main thread whatever thread asks. hide sets the end value to
 * the all-zero box and starts a run, while morphTo logs the six values it receives.
 */
package com.galnevik.internal.baseui.camera.face;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.Log;

import com.galnevik.internal.common.Reflection;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

final class FaceTrackerAnimator {
    private static final String TAG = "FaceTrackerAnimator";

    private static final int WHAT_START_ANIMATION = 0;
    private static final int WHAT_HIDE_REQUEST = 1;

    @SuppressWarnings("WeakerAccess")
    private final ObjectAnimator mAnimator;


    private final Callback mCallback = new Callback(this);
    private final Method mGetter;
    private final Method mSetter;
    private final FaceProperties mCurrent = new FaceProperties();
    private final FaceProperties mNext = new FaceProperties();
    /**
     * Bound to the main looper so that handleMessage, and with it each animator start, runs on the
     * main thread even when hide is called from the detector's thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), mCallback);
    private static final String PROPERTY_NAME = "Face";

    FaceTrackerAnimator(@NonNull Object target) {
        // Because the evaluator reuses one FaceProperties, setFace receives the same object on
        // every frame; a target that keeps the values must copy them, for example with
        // FaceProperties.set.
        mAnimator = ObjectAnimator.ofObject(target, PROPERTY_NAME, new FaceProperties.FaceEvaluator(new FaceProperties()), mCurrent, mNext);
        mAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        // Each run lasts 250 ms and decelerates toward its end value.
        mAnimator.setDuration(250L);
        mGetter = Reflection.getMethodForClass(SmoothFaceTracker.Callback.class, "getFace");
        mSetter = Reflection.getMethodForClass(SmoothFaceTracker.Callback.class, "setFace");
    }

    void morphTo(float left, float top, float right, float bottom, float eulerZ, float eulerY) {
        Log.d(TAG, "morphTo() called with:" + " left = [" + left + "]" 			// NON-NLS
                + ", top = [" + top + "]" 			// NON-NLS
                + ", right = [" + right + "]" 		// NON-NLS
                + ", bottom = [" + bottom + "]" 	// NON-NLS
                + ", eulerZ = [" + eulerZ + "]" 	// NON-NLS
                + ", eulerY = [" + eulerY + "]"); 	// NON-NLS
    }

    void hide() {
        Message.obtain(mHandler, WHAT_HIDE_REQUEST).sendToTarget();
    }

    /**
     * Holds the animator weakly so queued messages do not keep it alive; once it has been
     * collected, messages are still reported as handled but do nothing.
     */
    private static final class Callback implements Handler.Callback {
        @SuppressWarnings("WeakerAccess")
        private final WeakReference<FaceTrackerAnimator> mAnimator;

        @SuppressWarnings("WeakerAccess")
        Callback(FaceTrackerAnimator animator) {
            this.mAnimator = new WeakReference<>(animator);
        }

        @Override
        public final boolean handleMessage(Message msg) {
            boolean result = true;
            final FaceTrackerAnimator animator = this.mAnimator.get();
            if (animator != null) {
                switch (msg.what) {
                    case WHAT_START_ANIMATION: {
                        animator.mAnimator.start();
                        break;
                    }
                    case WHAT_HIDE_REQUEST: {
                        // The face morphs to an empty rectangle, which reads as no face.
                        animator.mNext.set(0F, 0F, 0F, 0F, 0F, 0F);
                        animator.mAnimator.start();
                        break;
                    }
                    default: {
                        // Returning false lets the Handler fall back to its own handleMessage for
                        // codes not listed here.
                        result = false;
                    }
                }
            }
            return result;
        }
    }
}
