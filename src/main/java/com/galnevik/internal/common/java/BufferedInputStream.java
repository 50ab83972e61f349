package com.galnevik.internal.common.java;

import android.support.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.InputStream;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Buffered stream over another stream, with real mark/reset support, so a first pass over an
 * image header can be rewound (see {@link MarkableInputStream}).
 *
 * {@link BufferedSourceInputStream} can't serve here: its mark/reset are final and go to Okio's
 * stream view, which has no mark support. The buffering is done by a java.io.BufferedInputStream
 * held inside rather than inherited, so metadata readers that re-mark any
 * java.io.BufferedInputStream they are given wrap this stream instead of overwriting its mark.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class BufferedInputStream extends FilterInputStream {

    public BufferedInputStream(@NonNull InputStream inputStream) {
        super(new java.io.BufferedInputStream(inputStream));
    }
}
