/*
 * Runs a vision detector over camera preview frames on a lowest-priority background thread. The
 * camera's buffered preview callback passes each frame array to onPreviewFrame, which maps it to
 * its ByteBuffer and keeps it under a lock as the single pending frame. Any older frame that was
 * not processed goes back to the camera, so only the newest one waits. run waits on the same lock
 * and wraps the pending buffer in an NV21 Frame with an id and a timestamp, then calls the
 * detector outside the lock and returns the buffer to the camera. The constructor registers the
 * callback and starts the thread; release stops, joins and unregisters.
 */
package com.galnevik.internal.baseui.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
final class FrameProcessingThread extends Thread implements Camera.PreviewCallback {
    private static final String PROCESSING_THREAD_NAME = "FrameProcessing-Thread";
    private static final int PROCESSING_THREAD_PRIORITY = Process.THREAD_PRIORITY_LOWEST;
    private static final String TAG = "FrameProcessingThread";
    /**
     * Guards the active flag and every pending-frame field shared by the camera callback and the
     * worker loop.
     */
    private final Object mLock = new Object();
    private final Detector<?> mDetector;
    private final Camera mCamera;
    private final Camera.Parameters mParameters;
    private final Frame.Builder mFrameBuilder = new Frame.Builder();
    private final long mStartTimeMillis = SystemClock.elapsedRealtime();
    private boolean mActive = true;
    /**
     * Maps the camera's preview arrays to the ByteBuffers that wrap them; frames whose array is
     * not in the map are skipped.
     */
    private Map<byte[], ByteBuffer> mBytesToByteBuffer;
    private ByteBuffer mPendingFrameData = null;
    private long mPendingTimeMillis = 0L;
    private int mPendingFrameId = 0;
    /**
     * 0 wakes the worker for every stored frame; N wakes it only on every Nth one. With N = 3 the
     * counter runs 1, 2, 0, so the third frame notifies. Frames stored in between still replace
     * the pending one, and the worker picks them up if it checks on its own.
     */
    private int mFPSDivider = 0;
    private int mFrameCounter = 0;

    /**
     * These private constructors throw, which leaves the detector-and-camera constructor as the
     * only way to create the thread.
     */
    private FrameProcessingThread() {
        throw new AssertionError();
    }

    FrameProcessingThread( Detector<?> detector, Camera camera, int rotation, Map<byte[], ByteBuffer> bytesToByteBuffer, int FPSDivider) {
        super(PROCESSING_THREAD_NAME);
        mFPSDivider = FPSDivider;
        mDetector = detector;
        mCamera = camera;
        // The callback is registered before start, so frames can be stored before the loop first
        // waits.
        mCamera.setPreviewCallbackWithBuffer(this);
        mParameters = camera.getParameters();
        // The rotation is fixed for the thread's lifetime and stamped on every frame it builds.
        mFrameBuilder.setRotation(rotation);
        mBytesToByteBuffer = bytesToByteBuffer;
        setActive(true);
        start();
    }

    private FrameProcessingThread(Runnable runnable) {
        throw new AssertionError();
    }

    private FrameProcessingThread(Runnable runnable, String threadName) {
        throw new AssertionError();
    }

    private FrameProcessingThread(String threadName) {
        throw new AssertionError();
    }

    private FrameProcessingThread(ThreadGroup group, Runnable runnable) {
        throw new AssertionError();
    }

    private FrameProcessingThread(ThreadGroup group, Runnable runnable, String threadName) {
        throw new AssertionError();
    }

    private FrameProcessingThread(ThreadGroup group, Runnable runnable, String threadName, long stackSize) {
        throw new AssertionError();
    }

    private FrameProcessingThread(ThreadGroup group, String threadName) {
        throw new AssertionError();
    }

    /**
     * Clearing the flag wakes the loop, which exits; join then waits for any detector call in
     * progress before the callback is removed.
     */
    final void release() {
        setActive(false);
        try {
            join();
        } catch (InterruptedException e) {
            Log.w(TAG, "Frame processing thread interrupted on release.");
        }
        mCamera.setPreviewCallbackWithBuffer(null);
    }

    private void setActive(boolean active) {
        synchronized (mLock) {
            mActive = active;
            mLock.notifyAll();
        }
    }

    private void setNextFrame(byte[] data) {
        synchronized (mLock) {
            if (mPendingFrameData != null) {
                // Handing the replaced buffer back keeps the camera supplied with buffers while
                // only the newest frame waits.
                mCamera.addCallbackBuffer(mPendingFrameData.array());
                mPendingFrameData = null;
            }

            if (!mBytesToByteBuffer.containsKey(data)) {
                Log.d(TAG,
                        "Skipping frame.  Could not find ByteBuffer associated with the image "
                                + "data from the camera.");
                return;
            }

            // Timestamps count from the thread's construction, not from boot.
            mPendingTimeMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
            mPendingFrameId++;
            mPendingFrameData = mBytesToByteBuffer.get(data);
            if( mFPSDivider == 0 ) {
                mLock.notifyAll();
            } else {
                mFrameCounter++;
                mFrameCounter = mFrameCounter % mFPSDivider;
                if( mFrameCounter == 0 ) {
                    mLock.notifyAll();
                }
            }


        }
    }

    @Override
    public final void run() {
        Frame outputFrame;
        ByteBuffer data;
        Process.setThreadPriority(PROCESSING_THREAD_PRIORITY);
        while (true) {
            synchronized (mLock) {
                // The loop sleeps until there is a frame to process or release clears the flag.
                while (mActive && mPendingFrameData == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Frame processing loop terminated.", e);
                        return;
                    }
                }
                // A pending frame is dropped once the thread is inactive.
                if (!mActive) {
                    return;
                }
                // The size comes from parameters read at construction, so it must match the
                // buffers the camera fills.
                Camera.Size size = mParameters.getPreviewSize();
                outputFrame = mFrameBuilder.setId(mPendingFrameId)
                        .setImageData(mPendingFrameData, size.width, size.height, ImageFormat.NV21)
                        .setTimestampMillis(mPendingTimeMillis)
                        .build();
                data = mPendingFrameData;
                mPendingFrameData = null;
            }
            try {
                // The detector runs outside the lock, so the camera callback can store the next
                // frame meanwhile.
                mDetector.receiveFrame(outputFrame);
            } catch (Throwable t) {
                Log.e(TAG, "CameraSourceException thrown from receiver.", t);
            } finally {
                // The buffer goes back to the camera even when the detector throws.
                mCamera.addCallbackBuffer(data.array());
            }
        }
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are only queued while a detector exists and reports itself operational.
        if ((mDetector != null) && mDetector.isOperational()) {
            setNextFrame(data);
        }
    }
}
