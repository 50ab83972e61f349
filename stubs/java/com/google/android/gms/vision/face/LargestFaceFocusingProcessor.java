// Stand-in for com.google.android.gms.vision.face.LargestFaceFocusingProcessor (Play services
// vision), written for this project's callers. It follows one face: the largest one when nothing
// is followed yet, then the same id until it has been missing for more than MAX_GAP_FRAMES
// frames. The tracker gets onNewItem and onUpdate when a face is picked, onUpdate while it is
// seen, onMissing while it is not, and onDone when it is dropped or the processor is released.
package com.google.android.gms.vision.face;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

public class LargestFaceFocusingProcessor implements Detector.Processor<Face> {
    private static final int NO_FOCUS = -1;
    private static final int MAX_GAP_FRAMES = 3;

    private final Tracker<Face> mTracker;
    private int mFocusId = NO_FOCUS;
    private int mMissingFrames = 0;

    private LargestFaceFocusingProcessor(Tracker<Face> tracker) {
        mTracker = tracker;
    }

    @Override
    public void receiveDetections(Detector.Detections<Face> detections) {
        final SparseArray<Face> faces = detections.getDetectedItems();
        if (mFocusId != NO_FOCUS) {
            final Face face = faces.get(mFocusId);
            if (face != null) {
                mMissingFrames = 0;
                mTracker.onUpdate(detections, face);
                return;
            }
            if (++mMissingFrames <= MAX_GAP_FRAMES) {
                mTracker.onMissing(detections);
                return;
            }
            mFocusId = NO_FOCUS;
            mTracker.onDone();
        }
        Face largest = null;
        for (int i = 0; i < faces.size(); i++) {
            final Face face = faces.valueAt(i);
            if (largest == null || face.getWidth() * face.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = face;
            }
        }
        if (largest != null) {
            mFocusId = largest.getId();
            mMissingFrames = 0;
            mTracker.onNewItem(largest.getId(), largest);
            mTracker.onUpdate(detections, largest);
        }
    }

    @Override
    public void release() {
        if (mFocusId != NO_FOCUS) {
            mFocusId = NO_FOCUS;
            mTracker.onDone();
        }
    }

    public static class Builder {
        private final Tracker<Face> mTracker;

        /**
         * The detector is the one this processor is set on; the stand-in needs nothing from it.
         */
        public Builder(Detector<Face> detector, Tracker<Face> tracker) {
            mTracker = tracker;
        }

        public LargestFaceFocusingProcessor build() {
            return new LargestFaceFocusingProcessor(mTracker);
        }
    }
}
