// Stand-in for com.google.android.gms.vision.face.FaceDetector (Play services vision), written for
// this project's callers. android.media.FaceDetector cannot take over here: under Robolectric its
// native methods are empty, so it finds no face in any image. The stand-in uses a plain
// skin-colour rule instead:
// - The upright image (see Frame rotation) is sampled on a grid of at most GRID_CELLS cells on its
//   long side. A cell is skin when the sampled pixel has Cb in 77..127 and Cr in 133..173
//   (YCbCr; NV21 data gives Cb and Cr directly, a Bitmap pixel is converted).
// - Each 4-connected region of skin cells is a face when its box is at least minFaceSize times
//   the image width wide and the region fills at least MIN_FILL of its box.
// - Yaw (Euler Y): MAX_YAW times (right - left) / (right + left), counting skin cells either side
//   of the box centre, so a symmetric region gives 0.
// - Roll (Euler Z): the lean of the line from the centroid of the bottom half of the region to the
//   centroid of its top half, from vertical (positive when the top leans left).
// - With tracking enabled a face keeps the id of the face in the previous frame it overlaps most;
//   otherwise it gets a new id. With tracking disabled ids are the face's index in the frame.
// Landmarks, classification and mode are accepted and unused.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FaceDetector extends Detector<Face> {
    private static final int GRID_CELLS = 160;
    private static final float MIN_FILL = 0.4f;
    private static final float MAX_YAW = 45f;

    private final float mMinFaceSize;
    private final boolean mProminentFaceOnly;
    private final boolean mTrackingEnabled;

    private final Object mLock = new Object();
    private SparseArray<Face> mLastFaces = new SparseArray<>();
    private int mNextId = 0;

    private FaceDetector(float minFaceSize, boolean prominentFaceOnly, boolean trackingEnabled) {
        mMinFaceSize = minFaceSize;
        mProminentFaceOnly = prominentFaceOnly;
        mTrackingEnabled = trackingEnabled;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        final List<float[]> boxes = findSkinRegions(frame);
        if (mProminentFaceOnly && boxes.size() > 1) {
            float[] largest = boxes.get(0);
            for (float[] box : boxes) {
                if (box[2] * box[3] > largest[2] * largest[3]) {
                    largest = box;
                }
            }
            boxes.clear();
            boxes.add(largest);
        }
        synchronized (mLock) {
            final SparseArray<Face> faces = new SparseArray<>();
            for (int i = 0; i < boxes.size(); i++) {
                final float[] box = boxes.get(i);
                final int id = mTrackingEnabled ? matchId(box, faces) : i;
                faces.put(id, new Face(id, box[0], box[1], box[2], box[3], box[4], box[5]));
            }
            mLastFaces = faces;
            return faces;
        }
    }

    /**
     * The id of the not yet taken face of the previous frame that overlaps the box most, or a new
     * id.
     */
    private int matchId(float[] box, SparseArray<Face> taken) {
        int id = -1;
        float best = 0f;
        for (int i = 0; i < mLastFaces.size(); i++) {
            final Face last = mLastFaces.valueAt(i);
            if (taken.get(last.getId()) != null) {
                continue;
            }
            final float w = Math.min(box[0] + box[2], last.getPosition().x + last.getWidth()) - Math.max(box[0], last.getPosition().x);
            final float h = Math.min(box[1] + box[3], last.getPosition().y + last.getHeight()) - Math.max(box[1], last.getPosition().y);
            if (w > 0 && h > 0 && w * h > best) {
                best = w * h;
                id = last.getId();
            }
        }
        return id >= 0 ? id : mNextId++;
    }

    /**
     * Each face as {left, top, width, height, eulerY, eulerZ} in upright image pixels.
     */
    private List<float[]> findSkinRegions(Frame frame) {
        final Frame.Metadata meta = frame.getMetadata();
        final int rotation = meta.getRotation();
        final boolean quarterTurn = rotation == Frame.ROTATION_90 || rotation == Frame.ROTATION_270;
        final int width = quarterTurn ? meta.getHeight() : meta.getWidth();
        final int height = quarterTurn ? meta.getWidth() : meta.getHeight();
        final int step = Math.max(1, (Math.max(width, height) + GRID_CELLS - 1) / GRID_CELLS);
        final int gridW = width / step;
        final int gridH = height / step;

        final boolean[] skin = new boolean[gridW * gridH];
        for (int gy = 0; gy < gridH; gy++) {
            for (int gx = 0; gx < gridW; gx++) {
                skin[gy * gridW + gx] = isSkin(frame, gx * step + step / 2, gy * step + step / 2);
            }
        }

        final List<float[]> boxes = new ArrayList<>();
        final boolean[] seen = new boolean[skin.length];
        // Every cell is queued at most once, so one queue holds all regions one after another.
        final int[] queue = new int[skin.length];
        int tail = 0;
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            final int first = tail;
            seen[start] = true;
            queue[tail++] = start;
            int minX = gridW, minY = gridH, maxX = -1, maxY = -1;
            for (int head = first; head < tail; head++) {
                final int x = queue[head] % gridW;
                final int y = queue[head] / gridW;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                final int[] next = {x > 0 ? queue[head] - 1 : -1, x < gridW - 1 ? queue[head] + 1 : -1,
                        y > 0 ? queue[head] - gridW : -1, y < gridH - 1 ? queue[head] + gridW : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            final int boxW = maxX - minX + 1;
            final int boxH = maxY - minY + 1;
            final int count = tail - first;
            if (boxW * step < mMinFaceSize * width || count < MIN_FILL * boxW * boxH) {
                continue;
            }

            final float centreX = minX + boxW / 2f;
            final float centreY = minY + boxH / 2f;
            int left = 0, right = 0, top = 0, bottom = 0;
            float topX = 0, topY = 0, bottomX = 0, bottomY = 0;
            for (int i = first; i < tail; i++) {
                final float x = queue[i] % gridW + 0.5f;
                final float y = queue[i] / gridW + 0.5f;
                if (x < centreX) {
                    left++;
                } else {
                    right++;
                }
                if (y < centreY) {
                    top++;
                    topX += x;
                    topY += y;
                } else {
                    bottom++;
                    bottomX += x;
                    bottomY += y;
                }
            }
            final float eulerY = MAX_YAW * (right - left) / count;
            final float eulerZ = (top == 0 || bottom == 0) ? 0f : (float) Math.toDegrees(Math.atan2(
                    bottomX / bottom - topX / top, bottomY / bottom - topY / top));
            boxes.add(new float[]{minX * step, minY * step, boxW * step, boxH * step, eulerY, eulerZ});
        }
        return boxes;
    }

    /**
     * Whether the pixel at upright (x, y) has skin colour. The rotation tells how the stored image
     * is turned from upright (counter-clockwise, in quarter turns).
     */
    private static boolean isSkin(Frame frame, int x, int y) {
        final Frame.Metadata meta = frame.getMetadata();
        final int rawW = meta.getWidth();
        final int rawH = meta.getHeight();
        final int rawX;
        final int rawY;
        switch (meta.getRotation()) {
            case Frame.ROTATION_90:
                rawX = y;
                rawY = rawH - 1 - x;
                break;
            case Frame.ROTATION_180:
                rawX = rawW - 1 - x;
                rawY = rawH - 1 - y;
                break;
            case Frame.ROTATION_270:
                rawX = rawW - 1 - y;
                rawY = x;
                break;
            default:
                rawX = x;
                rawY = y;
                break;
        }
        final int cb;
        final int cr;
        final Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            final int pixel = bitmap.getPixel(rawX, rawY);
            final int r = Color.red(pixel);
            final int g = Color.green(pixel);
            final int b = Color.blue(pixel);
            cb = Math.round(128 - 0.168736f * r - 0.331264f * g + 0.5f * b);
            cr = Math.round(128 + 0.5f * r - 0.418688f * g - 0.081312f * b);
        } else {
            // NV21: the luma plane, then V (Cr) and U (Cb) interleaved for every 2x2 block.
            final ByteBuffer data = frame.getImageData();
            final int index = rawW * rawH + (rawY / 2) * (rawW + (rawW & 1)) + (rawX / 2) * 2;
            cr = data.get(index) & 0xFF;
            cb = data.get(index + 1) & 0xFF;
        }
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }

    public static class Builder {
        private float mMinFaceSize = 0.1f;
        private boolean mProminentFaceOnly = false;
        private boolean mTrackingEnabled = true;

        public Builder(Context context) {
        }

        /**
         * Accepted and unused: the stand-in finds no landmarks.
         */
        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        /**
         * Accepted and unused: the stand-in does no classification.
         */
        public Builder setClassificationType(int classificationType) {
            return this;
        }

        /**
         * Accepted and unused: the stand-in has one mode.
         */
        public Builder setMode(int mode) {
            return this;
        }

        /**
         * Smallest face to report, as a share of the image width.
         */
        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            mMinFaceSize = proportionalMinFaceSize;
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            mProminentFaceOnly = prominentFaceOnly;
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            mTrackingEnabled = trackingEnabled;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(mMinFaceSize, mProminentFaceOnly, mTrackingEnabled);
        }
    }
}
