package com.norleria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.galnevik.internal.common.bitmaps.BitmapDecoder;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads picked photos the right way up (EXIF orientation) and checks them for a face.
 */
public final class ImageUtils {
    private static final String TAG = "ImageUtils";

    private ImageUtils() {
        throw new AssertionError();
    }

    /**
     * The image at the uri with its EXIF orientation applied, or null when it can't be read or
     * the detector finds no face in it.
     */
    @Nullable
    public static Bitmap prepareImage(@NonNull Context context, @NonNull Uri uri, @NonNull FaceDetector detector) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapDecoder.getInstance().decode(uri.toString(), Bitmap.Config.ARGB_8888, true);
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        if (bitmap != null && detector.detect(new Frame.Builder().setBitmap(bitmap).build()).size() == 0) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * First pass of a two-pass read: the EXIF orientation of the stream as a matrix.
     */
    @NonNull
    public static PostExif calcMatrix(@NonNull InputStream stream) {
        final Matrix matrix = new Matrix();
        try {
            ExifIFD0Directory exif = ImageMetadataReader.readMetadata(stream).getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (exif != null && exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                switch (exif.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                    case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                    case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                    default: break;
                }
            }
        } catch (ImageProcessingException | MetadataException | IOException e) {
            Log.w(TAG, e);
        }
        return new PostExif(matrix);
    }

    /**
     * Second pass: decodes an image and turns it by the matrix of the first.
     */
    public static final class PostExif {
        @NonNull
        private final Matrix mMatrix;

        private PostExif(@NonNull Matrix matrix) {
            mMatrix = matrix;
        }

        @Nullable
        public Bitmap decodeStream(@NonNull InputStream stream) {
            final Bitmap bitmap = BitmapFactory.decodeStream(stream);
            return bitmap == null || mMatrix.isIdentity() ? bitmap
                    : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, true);
        }
    }
}
