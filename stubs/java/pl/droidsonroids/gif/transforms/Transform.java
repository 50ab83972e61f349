// Stand-in for pl.droidsonroids.gif.transforms.Transform (android-gif-drawable), written for this
// project's callers.
package pl.droidsonroids.gif.transforms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** Draws a GifDrawable's frames in its place; set with GifDrawable.setTransform. */
public interface Transform {

    /** Called with the drawable's bounds when they change and when the transform is set. */
    void onBoundsChange(Rect bounds);

    /** Draws the current frame (buffer) onto the canvas with the drawable's paint. */
    void onDraw(Canvas canvas, Paint paint, Bitmap buffer);
}
