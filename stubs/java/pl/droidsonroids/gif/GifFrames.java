// Part of the stand-in for pl.droidsonroids.gif (android-gif-drawable), written for this
// project's callers: decodes a GIF with the JDK's javax.imageio GIF reader and composes its
// frames, one at a time, onto a full-size ARGB canvas.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decodes in Java, where the real library decodes natively and has no such class; every failure
 * here, from a broken file to a missing reader, comes out as a plain IOException rather than the
 * library's GifIOException with its error reason.
 */
final class GifFrames {

    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";
    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";

    // Delays of 0 or 10 ms are shown for 100 ms, as browsers do.
    private static final int MIN_DELAY = 20;
    private static final int DEFAULT_DELAY = 100;

    private static final int DISPOSE_NONE = 0;
    private static final int DISPOSE_BACKGROUND = 1;
    private static final int DISPOSE_PREVIOUS = 2;

    private final ImageReader mReader;
    private final int mWidth;
    private final int mHeight;
    private final int mFrameCount;
    /** 0 plays forever. */
    private final int mLoopCount;
    private final int[] mLeft;
    private final int[] mTop;
    private final int[] mFrameWidth;
    private final int[] mFrameHeight;
    private final int[] mDelay;
    private final int[] mDisposal;

    private final int[] mCanvas;
    private int[] mSaved;
    private int mIndex = -1;

    private GifFrames(ImageReader reader) throws IOException {
        mReader = reader;
        mFrameCount = reader.getNumImages(true);
        if (mFrameCount < 1) {
            throw new IOException("GIF has no frames");
        }
        mLeft = new int[mFrameCount];
        mTop = new int[mFrameCount];
        mFrameWidth = new int[mFrameCount];
        mFrameHeight = new int[mFrameCount];
        mDelay = new int[mFrameCount];
        mDisposal = new int[mFrameCount];

        int width = 0;
        int height = 0;
        final IIOMetadata streamMetadata = reader.getStreamMetadata();
        if (streamMetadata != null) {
            final Node screen = child(streamMetadata.getAsTree(STREAM_FORMAT), "LogicalScreenDescriptor");
            if (screen != null) {
                width = intAttribute(screen, "logicalScreenWidth", 0);
                height = intAttribute(screen, "logicalScreenHeight", 0);
            }
        }
        int loopCount = 1;
        for (int i = 0; i < mFrameCount; i++) {
            final Node tree = reader.getImageMetadata(i).getAsTree(IMAGE_FORMAT);
            final Node descriptor = child(tree, "ImageDescriptor");
            mLeft[i] = intAttribute(descriptor, "imageLeftPosition", 0);
            mTop[i] = intAttribute(descriptor, "imageTopPosition", 0);
            mFrameWidth[i] = intAttribute(descriptor, "imageWidth", 0);
            mFrameHeight[i] = intAttribute(descriptor, "imageHeight", 0);
            width = Math.max(width, mLeft[i] + mFrameWidth[i]);
            height = Math.max(height, mTop[i] + mFrameHeight[i]);

            final Node control = child(tree, "GraphicControlExtension");
            final int delay = control == null ? 0 : intAttribute(control, "delayTime", 0) * 10;
            mDelay[i] = delay < MIN_DELAY ? DEFAULT_DELAY : delay;
            final String disposal = control == null ? null : attribute(control, "disposalMethod");
            mDisposal[i] = "restoreToBackgroundColor".equals(disposal) ? DISPOSE_BACKGROUND
                    : "restoreToPrevious".equals(disposal) ? DISPOSE_PREVIOUS : DISPOSE_NONE;

            // NETSCAPE2.0 extension: sub-block 1 holds the loop count, little-endian.
            final Node extensions = child(tree, "ApplicationExtensions");
            for (Node n = extensions == null ? null : extensions.getFirstChild(); n != null; n = n.getNextSibling()) {
                final Object data = n instanceof IIOMetadataNode ? ((IIOMetadataNode) n).getUserObject() : null;
                if ("NETSCAPE".equals(attribute(n, "applicationID")) && data instanceof byte[]
                        && ((byte[]) data).length >= 3 && ((byte[]) data)[0] == 1) {
                    final byte[] bytes = (byte[]) data;
                    loopCount = (bytes[1] & 0xFF) | ((bytes[2] & 0xFF) << 8);
                }
            }
        }
        mLoopCount = loopCount;
        mWidth = width;
        mHeight = height;
        mCanvas = new int[width * height];
    }

    @NonNull
    static GifFrames decode(@NonNull byte[] data) throws IOException {
        final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IOException("No GIF reader");
        }
        final ImageReader reader = readers.next();
        reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)), false, false);
        try {
            return new GifFrames(reader);
        } catch (RuntimeException e) {
            // The JDK reader reports some broken files with unchecked exceptions.
            throw new IOException(e);
        }
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    int getFrameCount() {
        return mFrameCount;
    }

    int getLoopCount() {
        return mLoopCount;
    }

    int getDelay(int index) {
        return mDelay[index];
    }

    /** Sum of all frame delays, in milliseconds. */
    int getDuration() {
        int duration = 0;
        for (int delay : mDelay) {
            duration += delay;
        }
        return duration;
    }

    int getIndex() {
        return mIndex;
    }

    /** Composes frames until the canvas shows the given one; going back starts again at 0. */
    void seekTo(int index) throws IOException {
        if (index < 0 || index >= mFrameCount) {
            throw new IndexOutOfBoundsException("Frame " + index + " of " + mFrameCount);
        }
        if (index < mIndex) {
            Arrays.fill(mCanvas, 0);
            mIndex = -1;
        }
        while (mIndex < index) {
            if (mIndex >= 0) {
                dispose(mIndex);
            }
            mIndex++;
            if (mDisposal[mIndex] == DISPOSE_PREVIOUS) {
                mSaved = mCanvas.clone();
            }
            draw(mIndex);
        }
    }

    private void dispose(int index) {
        if (mDisposal[index] == DISPOSE_BACKGROUND) {
            final int right = Math.min(mWidth, mLeft[index] + mFrameWidth[index]);
            final int bottom = Math.min(mHeight, mTop[index] + mFrameHeight[index]);
            for (int y = mTop[index]; y < bottom; y++) {
                Arrays.fill(mCanvas, y * mWidth + mLeft[index], y * mWidth + right, 0);
            }
        } else if (mDisposal[index] == DISPOSE_PREVIOUS && mSaved != null) {
            System.arraycopy(mSaved, 0, mCanvas, 0, mCanvas.length);
        }
    }

    private void draw(int index) throws IOException {
        final BufferedImage image;
        try {
            image = mReader.read(index);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        final int width = Math.min(image.getWidth(), mWidth - mLeft[index]);
        final int height = Math.min(image.getHeight(), mHeight - mTop[index]);
        final int[] row = new int[Math.max(0, width)];
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            final int offset = (mTop[index] + y) * mWidth + mLeft[index];
            for (int x = 0; x < width; x++) {
                // GIF transparency is all or nothing: transparent pixels leave the canvas as it is.
                if ((row[x] >>> 24) != 0) {
                    mCanvas[offset + x] = row[x];
                }
            }
        }
    }

    /** Copies the canvas into the bitmap, taking every sampleSize-th pixel of each side. */
    void copyTo(@NonNull Bitmap bitmap, int sampleSize) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (sampleSize == 1) {
            bitmap.setPixels(mCanvas, 0, mWidth, 0, 0, width, height);
            return;
        }
        final int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                row[x] = mCanvas[y * sampleSize * mWidth + x * sampleSize];
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
    }

    private static Node child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    private static String attribute(Node node, String name) {
        final Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    private static int intAttribute(Node node, String name, int fallback) {
        final String value = node == null ? null : attribute(node, name);
        return value == null ? fallback : Integer.parseInt(value);
    }
}
