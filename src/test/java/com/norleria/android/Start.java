/*
 * Launches the app as the launcher would, with the in-process backend running. It waits until the
 * camera fragment is attached, then renders the whole window off-screen at a fixed phone size into
 * a PNG. Finally it prints the texts the user could see, walking the view tree depth-first.
 */
package com.norleria.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Backend;
import java.io.FileOutputStream;
import org.junit.Test;

/**
 * The start command (README): the backend stand-in, then the app as the launcher starts it; a PNG
 * of the window goes to target/start.png and the texts it shows are printed.
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        Backend.start();
        MainActivity activity = Flows.launch();
        // The screenshot is taken only after the fragment manager holds a fragment tagged
        // fragment_camera.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_camera") != null);
        View window = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 720x1280, the size of the bitmap, so that
        // draw fills the whole bitmap whatever size the window had before.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // For PNG the quality argument is ignored, since the format is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(window);
        Backend.stop();
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so texts
        // inside a hidden container are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
