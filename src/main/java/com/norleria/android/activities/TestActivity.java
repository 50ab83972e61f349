/*
 * Shows a centred ImageView as the whole screen; tapping it clears the image and opens a content
 * picker limited to JPEG images. The picker result reaches onActivityResult, which only passes it
 * to the superclass. Three helpers work apart from that screen. getShareFile names a new file in
 * the prefetch collection directory from the current clock time. detect runs a content URI's
 * stream through ImageUtils twice. getBytesPerPixel maps a bitmap config to its pixel size in
 * bytes.
 */
package com.norleria.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norleria.android.FileUtils;
import com.norleria.android.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.internal.Util;

public final class TestActivity extends AppCompatActivity {
    private static final String TAG = "TestActivity";
    private static final boolean FACE_DETECTOR_TRACKING_ENABLED = true;
    private static final int FACE_DETECTOR_MODE = 1;
    private static final int FACE_DETECTOR_LANDMARK_TYPE = 0;
    private static final int FACE_DETECTOR_CLASSIFICATION_TYPE = 0;
    private static final boolean FACE_DETECTOR_PROMINENT_FACE_ONLY = false;
    private static final float FACE_DETECTOR_MIN_FACE_SIZE = 0.1f;
    private static final String SHARE_FILE_FORMAT = "%d.%s";

    private
    @Nullable
    ImageView mImageView = null;

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageView = new ImageView(this);
        // FrameLayout.LayoutParams sizes are in pixels, so the view is 480 by 480 pixels whatever
        // the screen density.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(480, 480);
        params.gravity = Gravity.CENTER;
        mImageView.setLayoutParams(params);
        // CENTER_INSIDE shrinks a larger image to fit while keeping its aspect ratio and leaves a
        // smaller one at its own size.
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setContentView(mImageView);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing first means the old picture is gone while the picker is open.
                mImageView.setImageDrawable(null);
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/jpeg");
                // The request code 0x23 comes back as requestCode in onActivityResult.
                startActivityForResult(intent, 0x23);
            }
        });

    }

    //region GIF
    @NonNull
    private static File getShareFile(@NonNull final Context context, boolean gif) {
        final File dir = FileUtils.getPrefetchCollectionDir(context);
        final String ext = gif ? "gif" : "jpg";
        final String file;
        // Locale.US keeps the digits ASCII; a clock value of 1234 with gif false gives the name
        // 1234.jpg.
        file = String.format(Locale.US, SHARE_FILE_FORMAT, System.currentTimeMillis(), ext);
        return new File(dir, file);
    }

    public final void onClicked(@NonNull View view) {
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The stream is opened only while it is null, so both passes use the same stream object. The
     * first pass hands it to calcMatrix. Because the stream is still set, the loop runs again, and
     * the second pass calls decodeStream, closes the stream and clears it, which ends the loop.
     */
    private boolean detect(@NonNull final Uri uri) {
        InputStream stream = null;
        ImageUtils.PostExif postExif = null;
        // First pass reads the EXIF data, second pass decodes the image.
        do {
            if (stream != null && stream.markSupported()) {
            }
            if (stream == null) {
                try {
                    stream = getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    // When the URI cannot be opened, the stream stays null, neither pass runs, and
                    // the loop exits after one turn.
                    Log.w(TAG, e);
                }
            }
            if (stream != null) {
                if (postExif == null)
                    postExif = ImageUtils.calcMatrix(stream);
                else {
                    postExif.decodeStream(stream);
                    Util.closeQuietly(stream);
                    // Clearing the reference is what stops the do-while loop.
                    stream = null;
                }
            }
        } while (stream != null);
        // Every normal return yields true, including when the stream could not be opened.
        return true;
    }

    private static final class Balancing {
        public final String server;

        private Balancing() {
            // The only constructor is private and sets server to null.
            server = null;
        }
    }


    /**
     * @param config image config
     * @return bytesPerPixel
     */
    public static int getBytesPerPixel(Bitmap.Config config) {
        // ALPHA_8 stores one byte per pixel and RGB_565 two. Every other config, and a null
        // config, returns 4; for example ARGB_8888 gives 4.
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else {
            return 4;
        }
    }
}
