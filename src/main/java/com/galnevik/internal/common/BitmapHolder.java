package com.galnevik.internal.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Applies an EXIF flip and rotation to a decoded bitmap (done in Java here, with a Matrix).
 */
@Keep
@KeepPublicProtectedClassMembers
public final class BitmapHolder {

    private BitmapHolder() {
        throw new AssertionError();
    }

    /**
     * Returns the bitmap rotated clockwise by rotation degrees (0, 90, 180 or -90), then mirrored
     * left to right (if asked). A new bitmap replaces the source, which is then recycled; with
     * nothing to do the source itself is returned.
     */
    @NonNull
    public static Bitmap jniExifBitmap(@NonNull Bitmap src, boolean flipHorizontal, int rotation) {
        return exifBitmap(src, flipHorizontal, rotation);
    }

    /**
     * Same as {@link #jniExifBitmap} for RGB_565 bitmaps. Quarter turns and flips keep the
     * rectangle, so the result stays RGB_565.
     */
    @NonNull
    public static Bitmap jniExifBitmapRGB(@NonNull Bitmap src, boolean flipHorizontal, int rotation) {
        return exifBitmap(src, flipHorizontal, rotation);
    }

    @NonNull
    private static Bitmap exifBitmap(@NonNull Bitmap src, boolean flipHorizontal, int rotation) {
        if (!flipHorizontal && rotation % 360 == 0) {
            return src;
        }
        // Turn first, then mirror the turned image: with the rotations BitmapDecoder pairs with a
        // flip, this gives EXIF transpose for (90, flip) and transverse for (-90, flip).
        final Matrix matrix = new Matrix();
        if (rotation % 360 != 0) {
            matrix.postRotate(rotation);
        }
        if (flipHorizontal) {
            matrix.postScale(-1F, 1F);
        }
        final Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (result != src) {
            src.recycle();
        }
        return result;
    }
}
