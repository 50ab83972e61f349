// Stand-in for pl.droidsonroids.gif.GifDrawableBuilder (android-gif-drawable), written for this
// project's callers.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

public class GifDrawableBuilder {

    private InputSource mInputSource;
    private int mSampleSize = 1;

    public GifDrawableBuilder from(@NonNull File file) {
        mInputSource = new InputSource.FileSource(file);
        return this;
    }

    public GifDrawableBuilder from(@NonNull AssetManager assets, @NonNull String assetName) {
        mInputSource = new InputSource.AssetSource(assets, assetName);
        return this;
    }

    /** Accepted for the callers; frames are decoded on the main thread as they are shown, with no pool. */
    public GifDrawableBuilder threadPoolSize(int threadPoolSize) {
        return this;
    }

    /** Each side of the drawable is divided by this (1 keeps the full size). */
    public GifDrawableBuilder sampleSize(int sampleSize) {
        mSampleSize = sampleSize;
        return this;
    }

    public GifDrawable build() throws IOException {
        return new GifDrawable(GifFrames.decode(mInputSource.read()), mSampleSize);
    }
}
