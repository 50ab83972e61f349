// Stand-in for pl.droidsonroids.gif.GifDecoder (android-gif-drawable), written for this project's
// callers: reads a GIF without a Drawable.
package pl.droidsonroids.gif;

import android.support.annotation.NonNull;

import java.io.IOException;

public class GifDecoder {

    private final GifFrames mFrames;

    public GifDecoder(@NonNull InputSource inputSource, @NonNull GifOptions options) throws IOException {
        mFrames = GifFrames.decode(inputSource.read());
    }

    /** Length of one pass of the animation, in milliseconds. */
    public int getDuration() {
        return mFrames.getDuration();
    }
}
