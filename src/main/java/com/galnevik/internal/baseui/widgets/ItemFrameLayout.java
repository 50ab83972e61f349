/*
 * Keeps a FrameLayout background as a two-layer LayerDrawable: the drawable passed to
 * setBackground, and a LoaderDrawable built from a styled XML resource at the content size and
 * then asked to load a url. Styled attributes choose the loader resource, whether the loader draws
 * over or under the background, and whether height follows width. The loader is created only once
 * onSizeChanged reports a nonzero size, so load may be called earlier; the url is stored and
 * passed on when the loader appears. The layer drawable is built the first time both drawables
 * exist and is updated in place afterwards.
 */
package com.galnevik.internal.baseui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.galnevik.internal.baseui.R;
import com.galnevik.internal.baseui.drawables.LoaderDrawable;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/*
 * A FrameLayout that layers its background with a LoaderDrawable
 * created from a resource and loaded from a url.
 */

@Keep
@KeepPublicProtectedClassMembers
public final class ItemFrameLayout extends FrameLayout {
    private static final String TAG = "ItemFrameLayout";
    private Drawable mBackgroundDrawable;
    private int mBackgroundLoaderResId = 0;
    private LoaderDrawable mBackgroundLoaderDrawable = null;
    private boolean mBackgroundUnderLoader = true;
    private String mBackgroundLoaderUrl = null;
    private boolean mSquare = true;

    public ItemFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.itemLayoutStyle);
    }

    public ItemFrameLayout(Context context) {
        this(context, null);
    }

    public ItemFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, R.style.Widget_ItemLayout);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Resources.Theme theme = context.getTheme();
        // Uses Widget_ItemLayout when the theme attribute supplies nothing. The loader sits under
        // the background unless background_over is true, and square defaults to true.
        final TypedArray styledAttributes = theme.obtainStyledAttributes(attrs, R.styleable.ItemFrameLayout, defStyleAttr, defStyleRes);
        try {
            mBackgroundLoaderResId = styledAttributes.getResourceId(R.styleable.ItemFrameLayout_background_loader, 0);
            mBackgroundUnderLoader = !styledAttributes.getBoolean(R.styleable.ItemFrameLayout_background_over, false);
            mSquare = styledAttributes.getBoolean(R.styleable.ItemFrameLayout_square, true);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, e);
        } finally {
            styledAttributes.recycle();
        }
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public final void setBackground(Drawable background) {
        // The drawable is stored rather than passed to super, so the view's background is set
        // through invalidateBackgroundLoader; passing the same instance again does nothing.
        if (mBackgroundDrawable != background) {
            mBackgroundDrawable = background;
            invalidateBackgroundLoader();
        }
    }

    void invalidateBackgroundLoader() {
        // Does nothing until both the background and the loader exist. Ids make id 0 the
        // background and id 1 the loader whichever is on top: with background_over the array is
        // {loader, background} with ids 1 and 0.
        if (mBackgroundDrawable != null && mBackgroundLoaderDrawable != null) {
            // Any existing background is taken to be the layer drawable set here, and later calls
            // replace its two layers by id instead of building a new one.
            LayerDrawable layerDrawable = (LayerDrawable) super.getBackground();
            if (layerDrawable == null) {
                Drawable[] newDrawables = new Drawable[] {
                    mBackgroundUnderLoader ? mBackgroundDrawable : mBackgroundLoaderDrawable,
                    mBackgroundUnderLoader ? mBackgroundLoaderDrawable : mBackgroundDrawable
                };
                layerDrawable = new LayerDrawable(newDrawables);
                layerDrawable.setId(0, mBackgroundUnderLoader ? 0 : 1);
                layerDrawable.setId(1, mBackgroundUnderLoader ? 1 : 0);
                super.setBackgroundDrawable(layerDrawable);
            } else {
                layerDrawable.setDrawableByLayerId(0, mBackgroundDrawable);
                layerDrawable.setDrawableByLayerId(1, mBackgroundLoaderDrawable);
            }
        }
    }

    public final void load(String url) {
        // TextUtils.equals treats two nulls as equal, so repeating the same url, or null, skips
        // reloading.
        if (!TextUtils.equals(mBackgroundLoaderUrl, url)) {
            mBackgroundLoaderUrl = url;
            invalidateLoaderUrl();
        }
    }

    private void invalidateLoaderUrl() {
        // Loading waits while the url is null or empty or the loader is not yet created;
        // setBackgroundLoader calls this again once the loader exists.
        if (mBackgroundLoaderDrawable != null && !TextUtils.isEmpty(mBackgroundLoaderUrl)) {
            mBackgroundLoaderDrawable.load(mBackgroundLoaderUrl);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The loader is sized to the area inside the padding: a 200x200 view with 10 px padding on
        // each side gives 180x180. A new loader is built only when this differs from the current
        // loader's intrinsic size.
        w -= getPaddingLeft() + getPaddingRight();
        h -= getPaddingTop() + getPaddingBottom();
        if (mBackgroundLoaderDrawable == null ||
            mBackgroundLoaderDrawable.getIntrinsicWidth() != w ||
            mBackgroundLoaderDrawable.getIntrinsicHeight() != h) {
            setBackgroundLoader(w, h);
        }
    }

    private void setBackgroundLoader(int w, int h) {
        // Skipped when no loader resource is styled or either side is zero, which keeps the
        // previous loader. The old loader is released before it is replaced, and the new one is
        // put into the background and given the stored url.
        if (mBackgroundLoaderResId != 0 && w != 0 && h != 0) {
            if (mBackgroundLoaderDrawable != null) {
                mBackgroundLoaderDrawable.release();
            }
            mBackgroundLoaderDrawable = LoaderDrawable.createFromXml(getResources(), mBackgroundLoaderResId, new Point(w, h), 0);
            invalidateBackgroundLoader();
            invalidateLoaderUrl();
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When square, the width spec is also passed as the height spec, so height is measured by
        // the same rules as width.
        super.onMeasure(widthMeasureSpec, mSquare ? widthMeasureSpec : heightMeasureSpec);
    }

    @Override
    protected final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public final boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Releases the loader and clears the url so a later load with the same url is not skipped; the
     * loader object stays in place, and with no loader the url is kept.
     */
    public final void cleanCache() {
        if (mBackgroundLoaderDrawable != null) {
            mBackgroundLoaderDrawable.release();
            mBackgroundLoaderUrl = null;
        }
    }

    /**
     * On Lollipop and later takes the outline from the first LoaderDrawable layer, or from
     * LayerDrawable when no layer is one; on older versions the outline is left untouched.
     */
    private static final class LayerBackground extends LayerDrawable {
        private final Drawable[] mDrawables;

        public LayerBackground(@NonNull Drawable[] layers) {
            super(layers);
            mDrawables = layers;
        }

        @Override
        public final void getOutline(@NonNull Outline outline) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (Drawable drawable : mDrawables) {
                    if (drawable instanceof LoaderDrawable) {
                        drawable.getOutline(outline);
                        return;
                    }
                }
                super.getOutline(outline);
            }
        }
    }
}
