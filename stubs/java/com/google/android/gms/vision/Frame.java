// Stand-in for com.google.android.gms.vision.Frame (Play services vision), written for this
// project's callers: an image (NV21 camera data or a Bitmap) with its metadata. Rotation follows
// the documented meaning: the counter-clockwise rotation of the image from upright, in quarter
// turns (ROTATION_0..ROTATION_270).
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata mMetadata;
    private final ByteBuffer mImageData;
    private final Bitmap mBitmap;

    private Frame(Metadata metadata, ByteBuffer imageData, Bitmap bitmap) {
        mMetadata = metadata;
        mImageData = imageData;
        mBitmap = bitmap;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    /**
     * The bitmap the frame was built from, or null for a frame built from image data.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The NV21 data the frame was built from, or null for a frame built from a bitmap. The
     * buffer is the caller's, not a copy.
     */
    public ByteBuffer getImageData() {
        return mImageData;
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;
        private int mId;
        private long mTimestampMillis;
        private int mRotation;
        private int mFormat = -1;

        public Metadata() {
        }

        public Metadata(Metadata metadata) {
            mWidth = metadata.mWidth;
            mHeight = metadata.mHeight;
            mId = metadata.mId;
            mTimestampMillis = metadata.mTimestampMillis;
            mRotation = metadata.mRotation;
            mFormat = metadata.mFormat;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getId() {
            return mId;
        }

        public long getTimestampMillis() {
            return mTimestampMillis;
        }

        public int getRotation() {
            return mRotation;
        }

        /**
         * The ImageFormat of the image data, or -1 for a bitmap frame.
         */
        public int getFormat() {
            return mFormat;
        }

        /**
         * The same frame described upright: width and height swap for a quarter turn. Detectors
         * report positions in this space.
         */
        Metadata upright() {
            final Metadata upright = new Metadata(this);
            if (mRotation == ROTATION_90 || mRotation == ROTATION_270) {
                upright.mWidth = mHeight;
                upright.mHeight = mWidth;
            }
            upright.mRotation = ROTATION_0;
            return upright;
        }
    }

    /**
     * May be reused: every build() makes a new Frame with its own copy of the metadata.
     */
    public static class Builder {
        private final Metadata mMetadata = new Metadata();
        private ByteBuffer mImageData;
        private Bitmap mBitmap;

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // Only NV21 is read by the stand-in detector.
            if (format != ImageFormat.NV21) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            mImageData = data;
            mBitmap = null;
            mMetadata.mWidth = width;
            mMetadata.mHeight = height;
            mMetadata.mFormat = format;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            mImageData = null;
            mMetadata.mWidth = bitmap.getWidth();
            mMetadata.mHeight = bitmap.getHeight();
            mMetadata.mFormat = -1;
            return this;
        }

        public Builder setId(int id) {
            mMetadata.mId = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            mMetadata.mTimestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            mMetadata.mRotation = rotation;
            return this;
        }

        public Frame build() {
            if (mImageData == null && mBitmap == null) {
                throw new IllegalStateException("Missing image data.");
            }
            return new Frame(new Metadata(mMetadata), mImageData, mBitmap);
        }
    }
}
