/*
 * Checks that decoding a JPEG follows its EXIF orientation: an 80×40 picture tagged as rotated 90
 * degrees comes back as 40×80 with its left half on top.
 */
package com.galnevik.internal.common.bitmaps;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import com.norleria.android.AppTestBase;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BitmapDecoderTest extends AppTestBase {

    @Test
    public void jpegTakenSidewaysComesOutUpright() throws Exception {
        // a camera held sideways: the picture's left half (red) is the top of the scene
        Bitmap sideways = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sideways);
        canvas.drawColor(Color.BLUE);
        // Clips drawing to the left 40×40 square, so only that half is painted red over the blue.
        canvas.clipRect(0, 0, 40, 40);
        canvas.drawColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sideways.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            sideways.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // ROTATE_90 means the stored image must be turned 90 degrees clockwise to be shown
        // upright. Turned clockwise, the left column becomes the top row, so red lands at y 0–39
        // and blue at y 40–79.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap upright = BitmapDecoder.getInstance().decode(Uri.fromFile(file).toString(), Bitmap.Config.ARGB_8888, true);

        assertEquals(40, upright.getWidth());
        assertEquals(80, upright.getHeight());
        assertEquals(Color.RED, nearest(upright.getPixel(20, 20)));
        assertEquals(Color.BLUE, nearest(upright.getPixel(20, 60)));
    }

    private static int nearest(int color) {
        // JPEG compression shifts pixel values, so a pixel is judged only by whether red or blue
        // dominates.
        return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
    }
}
