// Stand-in for jp.wasabeef.glide.transformations.MaskTransformation (glide-transformations for
// Glide 3), written for this project's callers: keeps the image only where a drawable mask is
// opaque.
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Output keeps the source bitmap's size whatever outWidth and outHeight ask, reusing an ARGB_8888
 * bitmap from Glide's pool when one is free and returning the result wrapped for that pool.
 */
public class MaskTransformation implements Transformation<Bitmap> {

    private final Context mContext;
    private final BitmapPool mBitmapPool;
    private final int mMaskId;

    public MaskTransformation(@NonNull Context context, @DrawableRes int maskId) {
        mContext = context.getApplicationContext();
        mBitmapPool = Glide.get(context).getBitmapPool();
        mMaskId = maskId;
    }

    /** Draws the mask stretched over the frame's size, then the frame through it (SRC_IN). */
    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        final Bitmap source = resource.get();
        final int width = source.getWidth();
        final int height = source.getHeight();

        Bitmap result = mBitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        final Drawable mask = ContextCompat.getDrawable(mContext, mMaskId);
        final Canvas canvas = new Canvas(result);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);

        final Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);

        return BitmapResource.obtain(result, mBitmapPool);
    }

    @Override
    public String getId() {
        return "MaskTransformation(maskId=" + mMaskId + ")";
    }
}
