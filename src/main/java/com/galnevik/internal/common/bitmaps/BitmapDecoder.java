/*
 * Decodes images into Bitmaps for Universal Image Loader, either from the library's
 * ImageDecodingInfo or from a uri through two overloads that build one. The private decode marks
 * the stream and reads the image size (and, when EXIF is wanted, the JPEG orientation through
 * metadata-extractor). It then rewinds or reopens the stream and fills sample size, density
 * scaling and a pooled reuse bitmap in prepareDecodingOptions. The actual decode uses a pooled
 * temp buffer, and any orientation is then applied by native BitmapHolder calls. The downloader
 * set through withLoader is held by the shared instance from getInstance, so it changes where
 * every caller's streams come from.
 */
package com.galnevik.internal.common.bitmaps;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.annotations.NotNull;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.png.PngDirectory;
import com.glidebitmappool.GlideBitmapPool;
import com.glidebitmappool.internal.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;
import com.galnevik.internal.common.BitmapHolder;
import com.galnevik.internal.common.BuffersPool;
import com.galnevik.internal.common.MimeTypes;
import com.galnevik.internal.common.java.BufferedInputStream;
import com.galnevik.internal.common.java.MarkableInputStream;

import java.io.IOException;
import java.io.InputStream;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class BitmapDecoder extends BaseImageDecoder {

    /**
     * Pairs decoding options with optional EXIF data; the one-argument constructor leaves the EXIF
     * part null.
     */
    private static final class ImageMeta {
        private final BitmapFactory.Options mOptions;
        @Nullable
        private final ExifInfo mExifInfo;

        ImageMeta(BitmapFactory.Options options) {
            mOptions = options;
            mExifInfo = null;
        }

        ImageMeta(BitmapFactory.Options options, @Nullable ExifInfo exif) {
            mOptions = options;
            mExifInfo = exif;
        }
    }

    /**
     * Gives this decoder access to the base class's rotation and horizontal-flip pair.
     */
    private static final class ExifInfo extends BaseImageDecoder.ExifInfo {

        ExifInfo(int rotation, boolean flip) {
            super(rotation, flip);
        }

        @NonNull
        static ExifInfo createExif(int orientation) {
            ExifInfo exif;
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    exif = new ExifInfo(0, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    exif = new ExifInfo(180, false);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    exif = new ExifInfo(180, true);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    exif = new ExifInfo(90, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    exif = new ExifInfo(90, false);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    exif = new ExifInfo(-90, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    exif = new ExifInfo(-90, false);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    exif = new ExifInfo(0, false);
            }
            return exif;
        }
    }

    private static final String TAG = "BitmapDecoder";
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static BitmapDecoder sSingleton = null;
    /**
     * Volatile so a downloader set by withLoader is seen by decoding threads; null means the base
     * class opens streams itself.
     */
    private volatile ImageDownloader mDownloader = null;

    /**
     * Heap still free to grow into plus the free part of the heap already reserved. For example, a
     * 256 MB max with 64 MB reserved, 16 MB of it free, leaves 208 MB.
     */
    private static long getMaxBitmapHeap() {
        return Runtime.getRuntime().maxMemory() -
                Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }

    public BitmapDecoder() {
        // Turns off the base decoder's logging.
        super(false);
    }

    @Override
    public final Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
        Bitmap decodedBitmap;

        InputStream imageStream = getImageStream(decodingInfo);
        // A missing stream is logged and yields null instead of an exception.
        if (imageStream == null) {
            L.e("No stream for image [%s]", decodingInfo.getImageKey());
            decodedBitmap = null;
        } else {
            // Streams are wrapped in the project's BufferedInputStream before the size probe reads
            // from them and the stream is rewound.
            if (!(imageStream instanceof BufferedInputStream)) {
                imageStream = new BufferedInputStream(imageStream);
            }

            decodedBitmap = decode(imageStream, decodingInfo);
        }

        return decodedBitmap;
    }

    public final Bitmap decode(@NonNull String uri,
                               final Bitmap.Config config,
                               boolean considerEXIF) throws IOException {
        // Full-size decode: with NONE the sample size depends only on free heap, so
        // prepareDecodingOptions never reads the null target size passed below.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.NONE)
                .considerExifParams(considerEXIF)
                .bitmapConfig(config)
                .build();
        // Empty image key and original uri, no target size and no view scale type.
        ImageDecodingInfo decodingInfo = new ImageDecodingInfo("",
                uri, "", null, null, mDownloader, options);
        return decode(decodingInfo);
    }

    public final Bitmap decode(@NonNull String uri,
                               final Bitmap.Config config,
                               boolean considerEXIF,
                               int width, int height) throws IOException {
        // IN_SAMPLE_INT makes prepareDecodingOptions subsample and density-scale toward width and
        // height and try a pooled reuse bitmap.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(considerEXIF)
                .bitmapConfig(config)
                .build();
        ImageDecodingInfo decodingInfo = new ImageDecodingInfo("",
                uri, "", new ImageSize(width, height), null, mDownloader, options);
        return decode(decodingInfo);
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Bitmap decode(@NonNull InputStream imageStream,
                          @NonNull ImageDecodingInfo decodingInfo) throws IOException {
        final BitmapFactory.Options decodingOptions = decodingInfo.getDecodingOptions();
        final boolean considerExifParams = decodingInfo.shouldConsiderExifParams();
        final ImageScaleType imageScaleType = decodingInfo.getImageScaleType();
        final ViewScaleType viewScaleType = decodingInfo.getViewScaleType();
        final ImageSize targetSize = decodingInfo.getTargetSize();

        @SuppressWarnings("resource")
        MarkableInputStream inputStream = new MarkableInputStream(imageStream);
        Bitmap decodedBitmap;
        ExifInfo ei = null;
        try {
            // Marks the start so the bytes consumed by the size and metadata probe can be replayed
            // for the real decode.
            inputStream.setMark();
            try {
                // Fills outWidth, outHeight and outMimeType in decodingOptions; the result is
                // non-null only for a JPEG read with EXIF considered.
                ei = detectSizeExif(decodingOptions, imageStream, considerExifParams);
            } catch (ImageProcessingException | MetadataException e) {
                // Metadata parsing failures surface as IOException, the only checked type this
                // method declares.
                throw new IOException("Can't meter size", e);
            }

            // The stream can't be rewound: open it again
            try {
                inputStream.resetMark();
            } catch (IOException e) {
                IoUtils.closeSilently(inputStream);
                imageStream = getImageStream(decodingInfo);
                inputStream = new MarkableInputStream(imageStream);
            }
            // Must run after the probe because it reads outWidth and outHeight.
            prepareDecodingOptions(decodingOptions, considerExifParams, imageScaleType, viewScaleType, targetSize);

            // The temp buffer is borrowed from the shared pool for this decode only and handed
            // back right after.
            decodingOptions.inTempStorage = BuffersPool.getInstance().getBuffer();
            decodedBitmap = BitmapFactory.decodeStream(imageStream, null, decodingOptions);
            BuffersPool.getInstance().release(decodingOptions.inTempStorage);
        } finally {
            // Closes the stream whether decoding returned or threw.
            IoUtils.closeSilently(inputStream);
        }

        if (decodedBitmap == null) {
            L.e(ERROR_CANT_DECODE_IMAGE, decodingInfo.getImageKey());
        } else {
            // Marks the result opaque, without mipmaps and not premultiplied; each setter is
            // guarded by the API level that introduced it.
            decodedBitmap.setHasAlpha(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                decodedBitmap.setHasMipMap(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decodedBitmap.setPremultiplied(false);
            }
        }
        // Only a JPEG probed with EXIF has orientation data; the bitmap returned by the native
        // transform replaces the decoded one.
        if (ei != null && decodedBitmap != null) {
            decodedBitmap = considerExactScaleAndOrientatiton(decodedBitmap, decodingInfo, ei.rotation, ei.flipHorizontal);
        }
        return decodedBitmap;
    }

    @Override
    protected final InputStream getImageStream(ImageDecodingInfo decodingInfo) throws IOException {
        // Without a downloader the base class resolves the uri; otherwise the downloader receives
        // the uri and the extra object.
        if (mDownloader == null) {
            return super.getImageStream(decodingInfo);
        }
        return mDownloader.getStream(decodingInfo.getImageUri(), decodingInfo.getExtraForDownloader());
    }

    protected final void prepareDecodingOptions(@NonNull BitmapFactory.Options options,
                                                boolean considerEXIF,
                                                ImageScaleType imageScaleType,
                                                ViewScaleType viewScaleType,
                                                ImageSize targetSize) {
        // With NONE, the sample size is the side ratio that brings the pixel count within the
        // pixels the free heap can hold: the square root of the pixel ratio, rounded up, at least
        // 1. Example: 4000x3000 is 12,000,000 pixels against 8,000,000 allowed, so ceil(sqrt(1.5))
        // is 2, and the decode is 2000x1500.
        options.inSampleSize = imageScaleType == ImageScaleType.NONE ? java.lang.Math.max(1, (int) Math.ceil(Math.sqrt((double) options.outWidth * options.outHeight /
                (double) getMaxPixels(options.inPreferredConfig)))) :
                Util.calculateInSampleSize(options, targetSize.getWidth(), targetSize.getHeight());
        // Target-size path: the decoded bitmap is made mutable, which BitmapFactory requires for
        // inBitmap reuse.
        if (imageScaleType != ImageScaleType.NONE) {
            options.inMutable = true;
            float widthScale = (float) targetSize.getWidth() / options.outWidth;
            float heightScale = (float) targetSize.getHeight() / options.outHeight;
            // Density scaling happens only when the source is larger than the target on some side,
            // so images are never upscaled here.
            if (widthScale < 1 || heightScale < 1) {
                int sourceDensity,
                        targetDensity;
                // Scales by the side that must shrink most. Example: 4000x3000 to 1000x1000 gives
                // scales 0.25 and 0.33, so inDensity is 4000; with sample size 2 the target
                // density is 2000, and the 2000-wide subsampled decode is scaled by 2000/4000 to
                // 1000.
                if (widthScale < heightScale) {
                    sourceDensity = options.outWidth;
                    targetDensity = targetSize.getWidth();
                } else {
                    sourceDensity = options.outHeight;
                    targetDensity = targetSize.getHeight();
                }
                options.inDensity = sourceDensity;
                options.inTargetDensity = targetDensity * options.inSampleSize;
                options.inScaled = options.inDensity != options.inTargetDensity;
                // Equal densities mean no scaling, so both fields go back to 0, their unset value.
                if (!options.inScaled) {
                    options.inTargetDensity = 0;
                    options.inDensity = 0;
                }
            } else {
                options.inScaled = false;
            }
            // Adds half a pixel before rounding when scaling, so a 1000 target asks the pool for
            // 1001.
            float percentScaled = (options.inScaled ? 0.5f : 0.0f);
            int finalHeight = Math.round(targetSize.getHeight() + percentScaled);
            int finalWidth = Math.round(targetSize.getWidth() + percentScaled);
            // A pooled bitmap is requested only when the predicted decode fits it; if the pool
            // returns one it becomes inBitmap.
            Bitmap bitmap = !canUseForInBitmap(finalWidth, finalHeight, options) ? null :
                    GlideBitmapPool.getBitmap(finalWidth, finalHeight, options.inPreferredConfig);
            if (bitmap != null) {
                options.inMutable = true;
                options.inBitmap = bitmap;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                options.inPremultiplied = false;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean canUseForInBitmap(
            int targetWidth, int targetHeight, BitmapFactory.Options options) {
        boolean canUse;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            canUse = options.inSampleSize == 1 &&
                    options.outWidth == targetWidth &&
                    options.outHeight == targetHeight;
        } else {
            float scale = options.inScaled ? ((float) options.inTargetDensity / options.inDensity) : 1.f;
            scale /= options.inSampleSize;
            int decodingWidth = Math.round(options.outWidth * scale + 0.5f),
                    decodingHeight = Math.round(options.outHeight * scale + 0.5f);
            canUse = decodingWidth * decodingHeight <= targetWidth * targetHeight;
        }
        return canUse;
    }

    public static int getBitmapByteSize(int width, int height, Bitmap.Config config) {
        // Byte size from the per-pixel size of the config, computed in int arithmetic.
        return width * height * getBytesPerPixel(config);
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        // A null config is counted as ARGB_8888; any config not listed counts as 4 bytes.
        if (config == null) config = Bitmap.Config.ARGB_8888;
        int n;
        switch (config) {
            case ALPHA_8:
                n = 1;
                break;
            case ARGB_4444:
            case RGB_565:
                n = 2;
                break;
            case ARGB_8888:
            default:
                n = 4;
                break;
        }
        return n;
    }

    /**
     * Calculate optimal down-sampling factor given the dimensions of a source
     * image, the dimensions of a target ImageView and scaling option.
     *
     * @param options       {@link BitmapFactory.Options} with image dimensions. **Must** be filled by
     *                      {@link BitmapFactory#decodeStream(InputStream, android.graphics.Rect, BitmapFactory.Options) decodeStream()} method with
     *                      <b>inJustDecodeBounds=true</b>
     * @param targetSize    Target size of result image
     * @param viewScaleType Scale type of the target view
     * @param powerOf2Scale Whether the factor must be a power of 2
     * @return Optimal <var>inSampleSize</var> value for resizing source image
     */
    public static int computeImageSampleSize(BitmapFactory.Options options, ImageSize targetSize,
                                             ViewScaleType viewScaleType, boolean powerOf2Scale) {
        final int srcWidth = options.outWidth;
        final int srcHeight = options.outHeight;
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        int scale = 1;
        // For 4000x3000 into 1000x1000: the power-of-2 loops compare the half sizes 2000x1500 and
        // stop at 2 for both FIT_INSIDE and CROP, while the plain division gives max(4,3)=4 for
        // FIT_INSIDE and min(4,3)=3 for CROP. Any other view scale type keeps 1 before the clamp.
        switch (viewScaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    // FIT_INSIDE keeps doubling while either half side exceeds the target, so the
                    // whole image ends up within it.
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) { // ||
                        scale *= 2;
                    }
                } else {
                    scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight); // max
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    // CROP stops doubling once either half side reaches the target, so the cropped
                    // side stays at least as large as the view.
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) { // &&
                        scale *= 2;
                    }
                } else {
                    scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight); // min
                }
                break;
        }

        if (scale < 1) {
            scale = 1;
        }
        // Raises the factor further if a side would still exceed what the free heap can hold.
        scale = considerMaxTextureSize(options, scale, powerOf2Scale);

        return scale;
    }

    private static int considerMaxTextureSize(BitmapFactory.Options options, int scale, boolean powerOf2) {
        final int maxWidth = getMaxBitmapSize(options.inPreferredConfig);
        // Grows the factor until both sides fit the square side allowed by free heap. Example:
        // 4,000,000 allowed pixels give a 2000 side, so 4000x3000 needs scale 2.
        while (options.outWidth / scale > maxWidth || options.outHeight / scale > maxWidth) {
            if (powerOf2) {
                scale *= 2;
            } else {
                scale++;
            }
        }
        return scale;
    }

    private static int getMaxBitmapSize(@NonNull Bitmap.Config config) {
        // Side of a square holding the heap-allowed pixel count.
        return (int) Math.round(Math.sqrt(getMaxPixels(config)));
    }

    private static long getMaxPixels(@NonNull Bitmap.Config config) {
        // Pixels that fit in the free heap at this config's bytes per pixel; for example 208 MB at
        // 4 bytes is 52 MB of pixels.
        return getMaxBitmapHeap() / getBytesPerPixel(config);
    }

    @Nullable
    private static ExifInfo detectSizeExif(@NonNull BitmapFactory.Options options,
                                           @NotNull InputStream inputStream,
                                           boolean considerExifParams) throws ImageProcessingException, IOException, MetadataException {
        ExifInfo exifInfo = null;
        // Bounds-only decode fills the size and mime type without allocating pixels; the flag is
        // cleared so the later decode yields a bitmap.
        if (!considerExifParams) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            options.inJustDecodeBounds = false;
        } else {
            // metadata-extractor parses the headers instead; only JPEG and PNG directories are
            // checked, and for other formats the options keep whatever size they already held.
            Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
            JpegDirectory jpegDirectory = metadata.getFirstDirectoryOfType(JpegDirectory.class);
            if (jpegDirectory != null) {
                ExifIFD0Directory exifIFD0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                try {
                    // A missing IFD0 directory counts as normal orientation; an unreadable
                    // orientation tag leaves the result null, so no rotation is applied.
                    exifInfo = ExifInfo.createExif(exifIFD0Directory != null
                            ? exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION)
                            : ExifInterface.ORIENTATION_NORMAL);
                } catch (MetadataException ignored) {
                }
                options.outMimeType = MimeTypes.IMAGE_JPEG;
                options.outWidth = jpegDirectory.getImageWidth();
                options.outHeight = jpegDirectory.getImageHeight();
            } else {
                PngDirectory pngDirectory = metadata.getFirstDirectoryOfType(PngDirectory.class);
                // PNG size comes from the PNG directory tags; no EXIF is returned for PNG.
                if (pngDirectory != null) {
                    options.outMimeType = MimeTypes.IMAGE_PNG;
                    options.outWidth = pngDirectory.getInt(PngDirectory.TAG_IMAGE_WIDTH);
                    options.outHeight = pngDirectory.getInt(PngDirectory.TAG_IMAGE_HEIGHT);
                }
            }
        }
        return exifInfo;
    }

    /*
     * Applies the EXIF rotation and flip natively.
     */
    @Override
    protected Bitmap considerExactScaleAndOrientatiton(Bitmap subsampledBitmap,
                                                       ImageDecodingInfo decodingInfo,
                                                       int rotation, boolean flipHorizontal) {
        // RGB_565 bitmaps go to their own native routine and every other config to the general
        // one; the base class's exact scaling is not done here.
        return subsampledBitmap.getConfig() == Bitmap.Config.RGB_565 ?
                BitmapHolder.jniExifBitmapRGB(subsampledBitmap, flipHorizontal, rotation) :
                BitmapHolder.jniExifBitmap(subsampledBitmap, flipHorizontal, rotation);
    }

    /**
     * Shared instance, so a downloader set with withLoader applies to all its users.
     */
    public static synchronized BitmapDecoder getInstance() {
        if (sSingleton == null) {
            sSingleton = new BitmapDecoder();
        }
        return sSingleton;
    }

    /**
     * Returns this so the call can be chained after getInstance.
     */
    public synchronized BitmapDecoder withLoader(@NonNull ImageDownloader loaderOrNull) {
        this.mDownloader = loaderOrNull;
        return this;
    }
}
