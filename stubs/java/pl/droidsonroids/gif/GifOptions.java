// Stand-in for pl.droidsonroids.gif.GifOptions (android-gif-drawable), written for this project's
// callers.
package pl.droidsonroids.gif;

/**
 * Decoding options of the native decoder. They change only the frames' pixels; GifDecoder here
 * gives nothing but the duration, so it keeps them without use.
 */
public class GifOptions {

    int mInSampleSize = 1;
    boolean mInIsOpaque;

    /** Each side of the output is divided by this (1 keeps the full size). */
    public void setInSampleSize(int inSampleSize) {
        mInSampleSize = inSampleSize;
    }

    public void setInIsOpaque(boolean inIsOpaque) {
        mInIsOpaque = inIsOpaque;
    }
}
