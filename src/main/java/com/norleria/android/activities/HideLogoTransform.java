package com.norleria.android.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import pl.droidsonroids.gif.transforms.Transform;

/**
 * GIF transform that draws each frame and then the mask bitmap over it, both stretched to the
 * drawable's bounds.
 */
public final class HideLogoTransform implements Transform {

    private final @NonNull RectF mDstRectF = new RectF();

    private final Bitmap mMask;

    public HideLogoTransform(@NonNull Bitmap bitmap) {
        this.mMask = bitmap;
    }

    /**
     * These bounds are the destination rectangle for both draws in onDraw.
     */
    @Override
    public final void onBoundsChange(Rect rect) {
        mDstRectF.set(rect);
    }

    @Override
    public final void onDraw(Canvas canvas, Paint paint, Bitmap buffer) {
        // Draw actual frame from gif to the Canvas scaling it to view dimensions - bounds of this
        // Transform.
        canvas.drawBitmap(buffer, null, mDstRectF, paint);

        // Draw the mask on top.
        canvas.drawBitmap(mMask, null, mDstRectF, paint);
    }

}
