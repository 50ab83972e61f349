/*
 * Adapts an Okio BufferedSource to the java.io InputStream API so code that expects plain streams
 * can read from files, streams or sources backed by Okio. Reads, skips and mark calls all go to
 * one InputStream view, which the constructor takes from the source, while close and available are
 * handled here. A length supplied by the caller, such as a file size, can replace the view's own
 * estimate in available. Without one, available asks the view.
 */
package com.galnevik.internal.common.java;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.internal.Util;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * {@code InputStream} wrapper for {@link BufferedSource}.
 */
@Keep
@KeepPublicProtectedClassMembers
public class BufferedSourceInputStream extends InputStream {

    /** Source of the stream */
    private final BufferedSource mBufferedSource;

    /**
     * View over mBufferedSource, created once at construction; it consumes from that source, so
     * reading both the view and the source directly would split the data between them.
     */
    private final InputStream mInputStream;

    /** Reported by {@link #available} unless in default mode */
    private final long mContentLength;

    /** If true, {@link #available} is delegated to the wrapped stream */
    private final boolean mDefaultMode;

    /**
     * Default mode never reports the -1 length, because available asks the wrapped view instead.
     */
    public BufferedSourceInputStream(@NonNull BufferedSource bufferedSource) {
        this(bufferedSource, -1L, true);
    }

    public BufferedSourceInputStream(@NonNull BufferedSource bufferedSource, long contentLength) {
        this(bufferedSource, contentLength, false);
    }

    private BufferedSourceInputStream(@NonNull BufferedSource bufferedSource,
            long contentLength, boolean defaultMode) {
        mBufferedSource = bufferedSource;
        mInputStream = mBufferedSource.inputStream();
        mContentLength = contentLength;
        mDefaultMode = defaultMode;
    }

    @Override
    public final int available() throws IOException {
        // Fixed mode returns the length passed at construction, narrowed to int; default mode
        // returns whatever the Okio view reports.
        return mDefaultMode ? mInputStream.available() : (int) mContentLength;
    }

    @Override
    public void close() {
        // Closes the source rather than the view. closeQuietly swallows checked failures, which
        // lets this override drop IOException from its signature.
        Util.closeQuietly(mBufferedSource);
    }

    @Override
    public final void mark(int readLimit) {
        mInputStream.mark(readLimit);
    }

    @Override
    public final int read() throws IOException {
        return mInputStream.read();
    }

    @Override
    public final int read(@NonNull byte[] buffer) throws IOException {
        return mInputStream.read(buffer);
    }

    @Override
    public final int read(@NonNull byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        return mInputStream.read(buffer, byteOffset, byteCount);
    }

    @Override
    public final void reset() throws IOException {
        mInputStream.reset();
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        return mInputStream.skip(byteCount);
    }

    @Override
    public final boolean markSupported() {
        return mInputStream.markSupported();
    }

    /**
     * Wraps {@link BufferedSource} from given file.
     */
    @NonNull
    public static BufferedSourceInputStream fromFile(@NonNull File inputFile)
            throws FileNotFoundException {
        final Source source = Okio.source(inputFile);
        final BufferedSource bufferedSource = Okio.buffer(source);
        // The length is the file size at the moment of this call, and it becomes the fixed value
        // for available.
        return new BufferedSourceInputStream(bufferedSource, inputFile.length());
    }

    /**
     * Wraps {@link BufferedSource} from given stream with unspecified length.
     */
    @NonNull
    public static BufferedSourceInputStream fromStream(@NonNull InputStream inputStream) {
        final Source source = Okio.source(inputStream);
        final BufferedSource bufferedSource = Okio.buffer(source);
        // No length is known for an arbitrary stream, so available defers to the buffered view.
        return new BufferedSourceInputStream(bufferedSource);
    }

    /**
     * Wraps {@link BufferedSource} from given stream with specified length.
     * @param contentLength Used for method {@link #available}
     */
    @NonNull
    public static BufferedSourceInputStream fromStream(@NonNull InputStream inputStream,
            long contentLength) {
        final Source source = Okio.source(inputStream);
        final BufferedSource bufferedSource = Okio.buffer(source);
        return new BufferedSourceInputStream(bufferedSource, contentLength);
    }
}
