// Stand-in for com.google.android.gms.vision.Detector (Play services vision), written for this
// project's callers. detect() finds items in one frame; receiveFrame() runs detect() and hands the
// result to the processor set with setProcessor(). Positions are reported in the upright frame,
// and the Detections carry the frame's metadata in that same space (see Frame.Metadata.upright).
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private final Object mProcessorLock = new Object();
    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    /**
     * The stand-in needs nothing downloaded, so it is always ready.
     */
    public boolean isOperational() {
        return true;
    }

    public void receiveFrame(Frame frame) {
        synchronized (mProcessorLock) {
            if (mProcessor == null) {
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            }
            final SparseArray<T> items = detect(frame);
            mProcessor.receiveDetections(new Detections<>(items, frame.getMetadata().upright()));
        }
    }

    /**
     * Replaces the processor; the previous one is released.
     */
    public void setProcessor(Processor<T> processor) {
        synchronized (mProcessorLock) {
            if (mProcessor != null) {
                mProcessor.release();
            }
            mProcessor = processor;
        }
    }

    public void release() {
        synchronized (mProcessorLock) {
            if (mProcessor != null) {
                mProcessor.release();
                mProcessor = null;
            }
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> mDetectedItems;
        private final Frame.Metadata mFrameMetadata;

        public Detections(SparseArray<T> detectedItems, Frame.Metadata frameMetadata) {
            mDetectedItems = detectedItems;
            mFrameMetadata = frameMetadata;
        }

        /**
         * Items by id.
         */
        public SparseArray<T> getDetectedItems() {
            return mDetectedItems;
        }

        public Frame.Metadata getFrameMetadata() {
            return mFrameMetadata;
        }
    }
}
