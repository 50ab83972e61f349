package com.norleria.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import java.io.ByteArrayOutputStream;

/** Test pictures, drawn and encoded by the framework. */
final class Photos {
    private Photos() {}

    /** A JPEG selfie: a skin-coloured face in the middle of a blue background. */
    static byte[] selfie(int width, int height) {
        return jpeg(face(width, height, 0.5f));
    }

    /** A JPEG selfie whose head leans sideways by the given degrees. */
    static byte[] tilted(int width, int height, float degrees) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 70, 160));
        canvas.rotate(degrees, width / 2f, height / 2f);
        canvas.drawBitmap(face(width, height, 0.5f), 0, 0, null);
        return jpeg(bitmap);
    }

    /** A JPEG of a plain wall, with no face. */
    static byte[] blank(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 200, 210));
        return jpeg(bitmap);
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A face whose centre is at the given fraction of the width, on a blue background. */
    static Bitmap face(int width, int height, float centerX) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 70, 160));
        Paint skin = new Paint();
        skin.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(width * (centerX - 0.2f), height * 0.25f, width * (centerX + 0.2f), height * 0.75f, skin);
        return bitmap;
    }

    /** The picture as a camera's NV21 preview frame, written into the camera's buffer. */
    static void nv21(Bitmap bitmap, byte[] frame) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                frame[y * width + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    frame[uv] = (byte) (0.5 * r - 0.4187 * g - 0.0813 * b + 128);
                    frame[uv + 1] = (byte) (-0.1687 * r - 0.3313 * g + 0.5 * b + 128);
                }
            }
        }
    }
}
