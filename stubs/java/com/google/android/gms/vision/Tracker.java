// Stand-in for com.google.android.gms.vision.Tracker (Play services vision), written for this
// project's callers: the callbacks a processor makes for one detected item. All do nothing here.
package com.google.android.gms.vision;

public class Tracker<T> {
    /**
     * A new item, seen for the first time with this id.
     */
    public void onNewItem(int id, T item) {
    }

    /**
     * The item was found again in the frame the detections come from.
     */
    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    /**
     * The item was not found in this frame; it may come back.
     */
    public void onMissing(Detector.Detections<T> detections) {
    }

    /**
     * The item is gone for good; no more calls follow for it.
     */
    public void onDone() {
    }
}
