package com.galnevik.internal.common.java;

import android.support.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Remembers a position of the wrapped stream and rewinds the wrapped stream to it. The mark is
 * set on the wrapped stream itself, so reads made straight from that stream are rewound too.
 * Closing this stream closes the wrapped one.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class MarkableInputStream extends FilterInputStream {

    public MarkableInputStream(@NonNull InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Marks the current position. Everything read after it stays rewindable, however much that is.
     */
    public final void setMark() {
        in.mark(Integer.MAX_VALUE);
    }

    /**
     * Rewinds to the position saved by {@link #setMark}.
     *
     * @throws IOException when the wrapped stream can't be rewound (no mark support, or no mark)
     */
    public final void resetMark() throws IOException {
        if (!in.markSupported()) {
            throw new IOException("Stream can't be rewound: mark is not supported");
        }
        in.reset();
    }
}
