// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), written for this project's
// callers: an animated Drawable over GifFrames (JDK GIF reader) instead of the native decoder.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.transforms.Transform;

/**
 * Plays from creation. Frames advance on the main thread (a main-looper Handler, timed by the
 * frame delays) while the drawable is running, visible and has a callback (a View or a wrapping
 * drawable); with no callback at a frame's time it pauses until it is drawn, made visible or
 * started again. The animation stops on the last frame once the GIF's loop count is played.
 */
public class GifDrawable extends Drawable implements Animatable, Runnable {

    private final GifFrames mFrames;
    private final int mSampleSize;
    private final Bitmap mBuffer;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Nullable
    private Transform mTransform;
    private boolean mIsRunning = true;
    private boolean mScheduled;
    /** When the scheduled frame is due, in uptime milliseconds. */
    private long mNextFrameTime;
    private int mLoopsPlayed;

    public GifDrawable(@NonNull byte[] bytes) throws IOException {
        this(GifFrames.decode(bytes), 1);
    }

    public GifDrawable(@NonNull File file) throws IOException {
        this(GifFrames.decode(new InputSource.FileSource(file).read()), 1);
    }

    GifDrawable(@NonNull GifFrames frames, int sampleSize) throws IOException {
        mFrames = frames;
        mSampleSize = sampleSize;
        mBuffer = Bitmap.createBitmap(Math.max(1, frames.getWidth() / sampleSize),
                Math.max(1, frames.getHeight() / sampleSize), Bitmap.Config.ARGB_8888);
        showFrame(0);
        scheduleNextFrame();
    }

    /** A copy of the frame shown now. */
    public Bitmap getCurrentFrame() {
        return mBuffer.copy(mBuffer.getConfig(), mBuffer.isMutable());
    }

    public int getNumberOfFrames() {
        return mFrames.getFrameCount();
    }

    /** Shows the given frame (0-based) and returns a copy of it. */
    public Bitmap seekToFrameAndGet(int frameIndex) {
        try {
            showFrame(frameIndex);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        invalidateSelf();
        return getCurrentFrame();
    }

    /** The transform draws each frame in place of the default drawing; null restores it. */
    public void setTransform(@Nullable Transform transform) {
        mTransform = transform;
        if (transform != null) {
            transform.onBoundsChange(getBounds());
        }
        invalidateSelf();
    }

    private void showFrame(int index) throws IOException {
        mFrames.seekTo(index);
        mFrames.copyTo(mBuffer, mSampleSize);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (mTransform != null) {
            mTransform.onDraw(canvas, mPaint, mBuffer);
        } else {
            canvas.drawBitmap(mBuffer, null, getBounds(), mPaint);
        }
        scheduleNextFrame();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (mTransform != null) {
            mTransform.onBoundsChange(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBuffer.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBuffer.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        final boolean changed = super.setVisible(visible, restart);
        if (visible) {
            scheduleNextFrame();
        } else {
            cancelNextFrame();
        }
        return changed;
    }

    @Override
    public void start() {
        mIsRunning = true;
        scheduleNextFrame();
    }

    @Override
    public void stop() {
        mIsRunning = false;
        cancelNextFrame();
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    /** Advances to the next frame; scheduled with the current frame's delay. */
    @Override
    public void run() {
        mScheduled = false;
        if (!mIsRunning || getCallback() == null) {
            return;
        }
        int next = mFrames.getIndex() + 1;
        if (next == mFrames.getFrameCount()) {
            mLoopsPlayed++;
            if (mFrames.getLoopCount() != 0 && mLoopsPlayed >= mFrames.getLoopCount()) {
                mIsRunning = false;
                return;
            }
            next = 0;
        }
        try {
            showFrame(next);
        } catch (IOException e) {
            // A frame the reader cannot decode ends the animation on the frame shown.
            mIsRunning = false;
            return;
        }
        invalidateSelf();
        // Timed from when this frame was due, so small delays in running do not add up; after a
        // long stall the timing starts again from now.
        final long now = SystemClock.uptimeMillis();
        scheduleNextFrame(mNextFrameTime + mFrames.getDelay(next) < now ? now : mNextFrameTime);
    }

    private void scheduleNextFrame() {
        scheduleNextFrame(SystemClock.uptimeMillis());
    }

    private void scheduleNextFrame(long frameShownAt) {
        if (mScheduled || !mIsRunning || !isVisible() || mFrames.getFrameCount() < 2) {
            return;
        }
        mScheduled = true;
        mNextFrameTime = frameShownAt + mFrames.getDelay(mFrames.getIndex());
        mHandler.postAtTime(this, mNextFrameTime);
    }

    private void cancelNextFrame() {
        if (mScheduled) {
            mScheduled = false;
            mHandler.removeCallbacks(this);
        }
    }
}
