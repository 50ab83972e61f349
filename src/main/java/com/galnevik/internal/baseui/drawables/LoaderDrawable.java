package com.galnevik.internal.baseui.drawables;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.util.Xml;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Shows the image at a URL, loaded through the shared Universal Image Loader, and a placeholder
 * until then. New content cross-fades in. It is configured from an XML resource whose root element
 * may carry:
 * <ul>
 * <li>android:drawable - the placeholder (a drawable or a colour), transparent when absent;</li>
 * <li>android:duration - the cross-fade in milliseconds, no fade when absent or 0.</li>
 * </ul>
 * With a size, the drawable is that size (intrinsic size too) and is centred in its bounds.
 * The ImageLoader must have been initialised before load() is called.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class LoaderDrawable extends WrapperDrawable implements ImageAware {

    /**
     * Attributes read from the XML root element; ids must be in ascending order.
     */
    private static final int[] ATTRS = {android.R.attr.duration, android.R.attr.drawable};
    private static final int ATTR_DURATION = 0;
    private static final int ATTR_DRAWABLE = 1;

    @NonNull
    private final Resources mResources;
    @NonNull
    private final Drawable mPlaceholder;
    private final int mId;
    private final boolean mSmooth;
    @NonNull
    private final DisplayImageOptions mOptions;

    /**
     * Read by the loader's worker threads through isCollected().
     */
    private volatile boolean mReleased = false;

    private LoaderDrawable(@NonNull Resources resources,
                           @Nullable Point size,
                           int duration,
                           @Nullable Drawable placeholder,
                           int id) {
        super(size, duration);
        mResources = resources;
        mId = id;
        mSmooth = duration > 0;
        mPlaceholder = fit(placeholder != null ? placeholder : new ColorDrawable(Color.TRANSPARENT));
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(mPlaceholder)
                .showImageForEmptyUri(mPlaceholder)
                .showImageOnFail(mPlaceholder)
                .cacheInMemory(true)
                .build();
        setDrawable(mPlaceholder, false);
    }

    /**
     * @param xmlRes XML resource with the placeholder and cross-fade duration (see the class doc)
     * @param size   fixed size of the drawable, or null to follow the content's size
     * @param id     id of the view showing the drawable, which identifies its loads (a newer load
     *               for the same id supersedes an older one); 0 means this drawable alone
     */
    @NonNull
    public static LoaderDrawable createFromXml(@NonNull Resources resources,
                                               @XmlRes int xmlRes,
                                               @Nullable Point size,
                                               int id) {
        int duration;
        Drawable placeholder;
        final XmlResourceParser parser = resources.getXml(xmlRes);
        try {
            int type;
            do {
                type = parser.next();
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }
            final TypedArray a = resources.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
            try {
                duration = a.getInt(ATTR_DURATION, 0);
                placeholder = a.getDrawable(ATTR_DRAWABLE);
            } finally {
                a.recycle();
            }
        } catch (XmlPullParserException | IOException e) {
            final Resources.NotFoundException notFound = new Resources.NotFoundException(
                    "Can't read loader drawable from XML resource #0x" + Integer.toHexString(xmlRes));
            notFound.initCause(e);
            throw notFound;
        } finally {
            parser.close();
        }
        return new LoaderDrawable(resources, size, duration, placeholder, id);
    }

    /**
     * Starts loading the image; the placeholder shows until it arrives. Must be called on the main
     * thread, where the image is then shown.
     */
    public final void load(String url) {
        mReleased = false;
        ImageLoader.getInstance().displayImage(url, this, mOptions);
    }

    /**
     * Cancels a pending load and drops the loaded image, showing the placeholder. A later load()
     * works again.
     */
    public final void release() {
        mReleased = true;
        final ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.cancelDisplayTask(this);
        }
        setDrawable(mPlaceholder, false);
    }

    /**
     * With a fixed size, content reports that size as its intrinsic size, so this drawable does
     * too.
     */
    @NonNull
    private Drawable fit(@NonNull Drawable drawable) {
        final Rect sizes = getSizes();
        return sizes == null ? drawable : new SizedDrawable(drawable, sizes.left, sizes.top);
    }

    @Override
    public final ViewScaleType getScaleType() {
        // Content is stretched over the whole area, so neither side may be decoded smaller.
        return ViewScaleType.CROP;
    }

    @Override
    public final View getWrappedView() {
        return null;
    }

    @Override
    public final boolean isCollected() {
        return mReleased;
    }

    @Override
    public final int getId() {
        return mId != 0 ? mId : System.identityHashCode(this);
    }

    @Override
    public final boolean setImageDrawable(Drawable drawable) {
        // Only the placeholder comes this way (loading, empty url, failure).
        setDrawable(drawable != null ? drawable : mPlaceholder, false);
        return true;
    }

    @Override
    public final boolean setImageBitmap(Bitmap bitmap) {
        setDrawable(fit(new BitmapDrawable(mResources, bitmap)), mSmooth);
        return true;
    }

    /**
     * Passes everything to the wrapped drawable but reports a fixed intrinsic size.
     */
    private static final class SizedDrawable extends InsetDrawable {
        private final int mWidth;
        private final int mHeight;

        SizedDrawable(@NonNull Drawable drawable, int width, int height) {
            super(drawable, 0);
            mWidth = width;
            mHeight = height;
        }

        @Override
        public final int getIntrinsicWidth() {
            return mWidth;
        }

        @Override
        public final int getIntrinsicHeight() {
            return mHeight;
        }
    }
}
