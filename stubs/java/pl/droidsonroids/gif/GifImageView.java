// Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable), written for this
// project's callers and layouts: an ImageView that shows a GifDrawable set with setImageDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
