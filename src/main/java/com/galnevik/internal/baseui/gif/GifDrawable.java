/*
 * Shows the frames of a native GIF, identified by a long descriptor, in a pooled bitmap drawn by
 * the bitmap-drawable superclass, with an optional mask drawn on top. Rendering runs on the render
 * handler's looper: init renders a first frame into a fresh bitmap and sends it as message 10 to
 * the handler of the constructing thread, which adopts it only if that descriptor is still
 * current, and redraw renders later frames into the bitmap on display and posts a view
 * invalidation. Each successful render schedules the next RENDER_FRAME after the delay the native
 * side returns, so playback is a self-renewing chain of messages. mGifDescriptor is shared by both
 * threads, and the rendering steps recheck it so that close or a content change stops the chain
 * and returns unused bitmaps to the pool.
 */
package com.galnevik.internal.baseui.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.glidebitmappool.GlideBitmapPool;
import com.galnevik.internal.baseui.widgets.FadeAnimator;
import com.galnevik.internal.common.bitmaps.BitmapDrawable;

import java.lang.ref.WeakReference;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * This is an Android implementation of the Gif Drawable.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class GifDrawable extends com.galnevik.internal.common.bitmaps.BitmapDrawable {
    private static final long NO_GIF_DESCRIPTOR = 0L; // value of mGifDescriptor when no native GIF handle is set
    private static final String TAG = "GifDrawable";

    /**
     * SWAP and RENDER_FRAME go to the render handler, which treats arg1 == 1 as a request for init
     * and any other value as redraw.
     */
    private static final int WHAT_RENDER_FRAME = 0;
    private static final int WHAT_INVALIDATION = 1;
    private static final int WHAT_START = 2;
    private static final int WHAT_RESET = 3;
    private static final int WHAT_SWAP = 4;

    /**
     * Shared by both handlers; it holds the drawable only weakly.
     */
    @NonNull
    private final Callback mCallback;
    /**
     * Built with the Handler constructor that takes no looper, so it runs on the thread that
     * constructs the drawable; it receives rendered first frames as message 10.
     */
    @NonNull
    private final Handler mMainThreadHandler;
    /**
     * Runs on the given looper, or the main looper when none is given; all frame rendering happens
     * on this handler.
     */
    @NonNull
    private final Handler mRenderThreadHandler;
    @NonNull
    private final FadeAnimator mFadeAnimator;
    private final int mWidth, mHeight;//size of the rendered frame after down-sampling
    /**
     * New bitmaps are marked as having alpha only when this color is fully transparent.
     */
    @ColorInt
    private final int mColor;
    /**
     * Drawn over each frame, with the same round value and the same bounds as the frame.
     */
    @Nullable
    private final BitmapDrawable mMask;

    /**
     * Volatile because render-thread steps read it while the owning thread can change it in close
     * or setContent2.
     */
    private volatile long mGifDescriptor;
    private volatile boolean mIsRunning;

    /**
     * Reused by redraw, so fetching the view's drawing rect allocates nothing per frame.
     */
    private Rect mDrawingRect = new Rect();

    /**
     * The superclass size is fillSize on both sides while frames are w and h divided by
     * inSampleSize, so 400x300 with 2 gives 200x150 frames; an inSampleSize of 0 throws
     * ArithmeticException.
     */
    public GifDrawable(int w, int h, int fillSize, int round, @ColorInt int color, int inSampleSize, @Nullable Looper looper, @Nullable Bitmap mask, int duration) {
        super(fillSize, fillSize, round);

        mCallback = new Callback(this);
        mMainThreadHandler = new Handler(mCallback);
        mIsRunning = false;
        mGifDescriptor = NO_GIF_DESCRIPTOR;
        mColor = color;
        mWidth = w / inSampleSize;
        mHeight = h / inSampleSize;
        mFadeAnimator = new FadeAnimator(this, duration, false);
        mRenderThreadHandler = new Handler(looper != null ? looper : Looper.getMainLooper(), mCallback);
        mMask = mask != null ? new BitmapDrawable(mask, round) : null;
    }

    /**
     * Same as above, except the superclass gets the down-sampled frame size.
     */
    public GifDrawable(int width, int height, int round, @ColorInt int color, int inSampleSize, @Nullable Looper looper, @Nullable Bitmap mask, int duration) {
        super(width / inSampleSize, height / inSampleSize, round);

        mCallback = new Callback(this);
        mMainThreadHandler = new Handler(mCallback);
        mIsRunning = false;
        mGifDescriptor = NO_GIF_DESCRIPTOR;
        mColor = color;
        mWidth = width / inSampleSize;
        mHeight = height / inSampleSize;
        mFadeAnimator = new FadeAnimator(this, duration, false);
        mRenderThreadHandler = new Handler(looper != null ? looper : Looper.getMainLooper(), mCallback);
        mMask = mask != null ? new BitmapDrawable(mask, round) : null;
    }

    private boolean hasContent() {
        return mGifDescriptor != NO_GIF_DESCRIPTOR;
    }

    public final void setContent(long descr, boolean reset) {
        // A zero descriptor only notifies the fade animator; mGifDescriptor and queued rendering
        // stay as they are.
        if (descr == NO_GIF_DESCRIPTOR) {
            mFadeAnimator.onContentChanged(null, false);
        } else if (descr == mGifDescriptor) {
            if (mIsRunning) {
                mIsRunning = false;
            }
            invalidateSelf();
            // The same descriptor again restarts rendering from the current frame. arg1 is 0, so
            // the message goes to redraw.
            Message.obtain(mRenderThreadHandler, WHAT_RENDER_FRAME, descr).sendToTarget();
        } else {
            // A different descriptor is installed on the render thread by WHAT_SWAP; reset picks
            // init with a fresh bitmap (arg1 1) or redraw into the current one (arg1 0).
            Message.obtain(mRenderThreadHandler, WHAT_SWAP, reset ? 1 : 0, 0, descr).sendToTarget();
        }
    }

    public final void setContent2(long descr, boolean reset) {
        // Unlike setContent, this changes the descriptor on the calling thread: close first
        // empties both queues so no frame of the old GIF is adopted, then init starts the new one.
        if (descr != mGifDescriptor) {
            close();

            mGifDescriptor = descr;
            if (descr != NO_GIF_DESCRIPTOR) {
                Message.obtain(mRenderThreadHandler, WHAT_RENDER_FRAME, 1, 0, descr).sendToTarget();
            }
        }
    }

    private static Bitmap createBitmap(int width, int height, int color) {
        // The bitmap goes back to the pool when render fails or when message 10 finds the
        // descriptor changed.
        Bitmap bitmap = GlideBitmapPool.getBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            bitmap.setHasMipMap(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bitmap.setPremultiplied(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            bitmap.setHasAlpha(color == Color.TRANSPARENT);
        }
        return bitmap;
    }

    /**
     * Drops the current GIF and cancels pending rendering.
     */
    @Override
    public final void close() {
        final long descr = mGifDescriptor;
        // Clearing the descriptor before emptying the queues makes a render already running on the
        // render thread fail its descriptor checks, so its bitmap is neither adopted nor
        // rescheduled.
        mGifDescriptor = NO_GIF_DESCRIPTOR;
        // A null token removes every pending message and callback.
        mRenderThreadHandler.removeCallbacksAndMessages(null);
        mMainThreadHandler.removeCallbacksAndMessages(null);
        super.close();
    }

    @Override
    public final void draw(@NonNull Canvas canvas) {
        // Nothing is drawn, mask included, while no GIF is set.
        if (mGifDescriptor != NO_GIF_DESCRIPTOR) {
            super.draw(canvas);
            if (mMask != null) {
                mMask.draw(canvas);
            }
        }
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        if (mMask != null) {
            mMask.onBoundsChange(bounds);
        }
        super.onBoundsChange(bounds);
    }

    private static final class Callback implements Handler.Callback {
        /**
         * Weak, so queued or delayed messages do not keep a discarded drawable alive; messages
         * that arrive after it is collected are dropped.
         */
        private final WeakReference<GifDrawable> mGifDrawable;

        Callback(GifDrawable gifDrawable) {
            mGifDrawable = new WeakReference<>(gifDrawable);
        }

        @Override
        public final boolean handleMessage(Message msg) {
            final GifDrawable gifDrawable = mGifDrawable.get();
            if (gifDrawable != null) {
                gifDrawable.handleMessage(msg);
            }
            // Returning true stops the Handler from calling its own handleMessage.
            return true;
        }
    }

    private void handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            // Posted by setContent for a new descriptor: it replaces the current one, then renders
            // as WHAT_RENDER_FRAME does with the same arg1.
            case WHAT_SWAP:
                // The render thread installs the new descriptor itself, so the render below passes
                // its descriptor check.
                mGifDescriptor = (Long) msg.obj;
                // fall through
            case WHAT_RENDER_FRAME:
                if (msg.arg1 == 1) {
                    init((Long) msg.obj);
                } else {
                    redraw((Long) msg.obj);
                }
                break;
            // Posted by init with a descriptor and its first-frame bitmap; the bitmap is adopted
            // only if that descriptor is still current, otherwise it goes back to the pool.
            case 10: {
                final Object[] args = (Object[]) msg.obj;
                final Bitmap bitmap = (Bitmap) args[1];
                final long descr = (long) args[0];

                if (mGifDescriptor != descr) {
                    GlideBitmapPool.putBitmap(bitmap);
                } else {
                    setBitmap(bitmap);
                }
            }
            break;
            default:
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Unknown message: " + msg);
                }
                break;
        }
    }

    private void redraw(long descr) {
        if (mGifDescriptor == descr) {
            // Renders the next frame into the bitmap already on display and, on success,
            // invalidates the owning view, but only when the callback is a View.
            if (render(descr, getBitmap())) {
                final Drawable.Callback callback = getCallback();
                final View view = callback != null && callback instanceof View
                        ? (View) callback
                        : null;
                if (view != null) {
                    final Rect bounds = getBounds();
                    // The drawing rect's left and top are the view's scroll offsets, so bounds
                    // 10,20,110,120 with scroll 0,300 invalidate 10,320,110,420; postInvalidate
                    // may be called off the UI thread.
                    view.getDrawingRect(mDrawingRect);
                    view.postInvalidate(bounds.left + mDrawingRect.left,
                            bounds.top + mDrawingRect.top,
                            bounds.right + mDrawingRect.left,
                            bounds.bottom + mDrawingRect.top);
                }
            }
        }
    }

    private void init(long descr) {
        // The descriptor is rechecked around each native step because close or setContent2 on the
        // other thread can replace it meanwhile.
        if (mGifDescriptor == descr && GifInfoHandle.reset(descr)) {
            if (mGifDescriptor == descr) {
                final Bitmap output = createBitmap(mWidth, mHeight, mColor);
                if (mGifDescriptor == descr && render(descr, output)) {
                    // The fresh bitmap is not set here but handed to the owning thread, where
                    // message 10 adopts it.
                    Message.obtain(mMainThreadHandler, 10, new Object[]{descr, output}).sendToTarget();
                }
            }
        }
    }

    private boolean render(long descr, @NonNull Bitmap output) {
        // The returned value is used as the delay before the next frame; only values of 0 or more
        // count as success.
        final long invalidationDelay = GifInfoHandle.renderFrame(descr, output);
        final boolean result = mGifDescriptor == descr && invalidationDelay > -1L;
        if (result) {
            // Dropping every queued RENDER_FRAME first keeps a single frame chain; the new message
            // has arg1 0 and so goes to redraw.
            mRenderThreadHandler.removeMessages(WHAT_RENDER_FRAME);
            mRenderThreadHandler.sendMessageDelayed(Message.obtain(mRenderThreadHandler, WHAT_RENDER_FRAME, descr), invalidationDelay);
        } else if (output != getBitmap()) {
            // The bitmap on display stays with the drawable; only a new one goes back to the pool.
            GlideBitmapPool.putBitmap(output);
        }
        return result;
    }
}
