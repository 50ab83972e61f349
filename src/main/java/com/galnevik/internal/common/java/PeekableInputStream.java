/*
 * Consumes an expected header from the start of a stream and fails if it differs. It then replays
 * those header bytes ahead of the rest, so readers still see the whole stream. Both constructors
 * read and compare the header at once; the int form checks four bytes in big-endian order. Later
 * reads first drain the stored header through mPeekBytesOffset, and only then pull from the
 * wrapped stream.
 */
package com.galnevik.internal.common.java;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class PeekableInputStream extends InputStream {

    private final InputStream mInputStream;

    private byte[] mPeekBytes;

    /**
     * Index of the next header byte to hand out; it equals mPeekBytes.length once every header
     * byte has been replayed.
     */
    private int mPeekBytesOffset = 0;

    public PeekableInputStream(@NonNull InputStream inputStream, int peekBytesInt)
            throws IOException {
        this(inputStream, unpack(peekBytesInt));
    }

    public PeekableInputStream(@NonNull InputStream inputStream, @NonNull byte[] peekBytes)
            throws IOException {
        // Read bytes from the stream and verify they match the expected header
        mPeekBytes = new byte[peekBytes.length];

        // A single read call must return the whole header, so a short read, such as 2 of 4 bytes,
        // fails even if the stream holds more.
        final int readAmount = inputStream.read(mPeekBytes);
        if (readAmount != mPeekBytes.length || !Arrays.equals(mPeekBytes, peekBytes)) {
            throw new IOException("Unexpected Content Body");
        }

        mInputStream = inputStream;
    }

    @Override
    public final int read() throws IOException {
        int byteValue;

        final int bytesLeft = mPeekBytes.length - mPeekBytesOffset;
        if (bytesLeft == 0) {
            byteValue = mInputStream.read();
        } else {
            // Masking yields 0 to 255, so a header byte 0xFF is returned as 255 rather than -1,
            // which callers take as end of stream.
            byteValue = mPeekBytes[mPeekBytesOffset] & 0xFF;
            mPeekBytesOffset++;
        }

        return byteValue;
    }

    @Override
    public int read(@NonNull byte[] bytes, int offset, int count) throws IOException {
        final int bytesRead = readPeekBytes(bytes, offset, count);

        final int bytesRemaining = count - bytesRead;
        if (bytesRemaining != 0) {
            // With 4 header bytes unread and count 10, 4 come from the header and 6 are requested
            // from the stream at offset + 4.
            final int streamBytesRead = mInputStream.read(bytes, offset + bytesRead, bytesRemaining);
            if (streamBytesRead == -1) {
                // End of stream: report peeked bytes if any were copied
                return bytesRead != 0 ? bytesRead : -1;
            }
            return bytesRead + streamBytesRead;
        } else {
            return count;
        }
    }

    @Override
    public void close() throws IOException {
        // Releases the wrapped stream, such as a response body and its connection.
        mInputStream.close();
    }

    private int readPeekBytes(@NonNull byte[] bytes, int offset, int count) {
        int readAmount;

        final int bytesLeft = mPeekBytes.length - mPeekBytesOffset;
        if (bytesLeft == 0) {
            readAmount = 0;
        } else {
            readAmount = Math.min(bytesLeft, count);
            System.arraycopy(mPeekBytes, mPeekBytesOffset, bytes, offset, readAmount);
            mPeekBytesOffset += readAmount;
        }

        return readAmount;
    }

    /** Splits an int into its four bytes, most significant first. */
    @NonNull
    private static byte[] unpack(int bytes) {
        return new byte[] { (byte) (bytes >> 24), (byte) (bytes >> 16), (byte) (bytes >> 8),
                (byte) (bytes >> 0), };
    }
}
