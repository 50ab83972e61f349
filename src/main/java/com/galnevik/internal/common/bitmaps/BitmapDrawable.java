package com.galnevik.internal.common.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Draws a bitmap stretched over its bounds, with rounded corners of the given radius.
 * <p/>
 * The bitmap can be swapped; close() drops it but does not recycle it, as the caller owns it.
 */
@Keep
@KeepPublicProtectedClassMembers
public class BitmapDrawable extends Drawable implements Closeable {
    private final int mWidth;
    private final int mHeight;
    private final float mRound;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF mDstRect = new RectF();
    private final Matrix mShaderMatrix = new Matrix();
    @Nullable
    private Bitmap mBitmap;

    /**
     * An empty drawable of the given intrinsic size; see {@link #setBitmap(Bitmap)}.
     *
     * @param round corner radius in pixels
     */
    public BitmapDrawable(final int width, final int height, final int round) {
        mWidth = width;
        mHeight = height;
        mRound = round;
    }

    /**
     * A drawable of the bitmap's size.
     *
     * @param round corner radius in pixels
     */
    public BitmapDrawable(@NonNull final Bitmap bitmap, final int round) {
        this(bitmap.getWidth(), bitmap.getHeight(), round);
        setBitmap(bitmap);
    }

    @Nullable
    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(@Nullable final Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint.setShader(bitmap != null ? new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
        updateShaderMatrix();
        invalidateSelf();
    }

    @Override
    public void close() {
        setBitmap(null);
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.drawRoundRect(mDstRect, mRound, mRound, mPaint);
        }
    }

    /**
     * Public, so an owner can pass its bounds on to a drawable it draws itself.
     */
    @Override
    public void onBoundsChange(final Rect bounds) {
        mDstRect.set(bounds);
        updateShaderMatrix();
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(final int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable final ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    // Maps the whole bitmap onto the drawing rect.
    private void updateShaderMatrix() {
        final Shader shader = mPaint.getShader();
        if (shader != null && mBitmap != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
            mShaderMatrix.setScale(mDstRect.width() / mBitmap.getWidth(), mDstRect.height() / mBitmap.getHeight());
            mShaderMatrix.postTranslate(mDstRect.left, mDstRect.top);
            shader.setLocalMatrix(mShaderMatrix);
        }
    }
}
