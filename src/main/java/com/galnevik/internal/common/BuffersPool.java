/*
 * Holds one shared pool of byte arrays, built once by init; getInstance throws until init has run,
 * and a second init throws too. getBuffer takes an array from the pool and recycle gives it back.
 */
package com.galnevik.internal.common;

import android.content.Context;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class BuffersPool extends SimpleSyncPool<byte[]> {

    public static final int BUFFER_SIZE = 1024;
    /**
     * Handed to the parent constructor instead of BUFFER_SIZE: 1024 + 4 = 1028.
     */
    private static final int ALLOCATION_SIZE = BUFFER_SIZE + 4;
    private static BuffersPool sInstance = null;

    private BuffersPool(@NonNull final Context context, final int memorySizePercentage) {
        super(context, memorySizePercentage, ALLOCATION_SIZE);
    }

    public static BuffersPool getInstance() {
        if (sInstance == null) {
            throw new IllegalArgumentException("The Buffers Pool not initialized!");
        }
        return sInstance;
    }

    public static void init(@NonNull final Context context, final int memorySizePercentage) {
        if (sInstance == null) {
            synchronized (BuffersPool.class) {
                sInstance = new BuffersPool(context, memorySizePercentage);
                return;
            }
        }
        // Reached only when an instance already exists, since the branch above returns.
        throw new IllegalArgumentException("The Buffers Pool already initialized!");
    }

    public static byte[] newBuffer(){
        return new byte[BUFFER_SIZE];
    }

    @NonNull
    public final byte[] getBuffer() {
        byte[] buffer = acquire();
        // A null from acquire is replaced by a fresh 1024-byte array, so callers never receive
        // null.
        if (buffer == null) {
            buffer = newBuffer();
        }
        return buffer;
    }

    public final boolean recycle(@NonNull final byte[] buffer) {
        return release(buffer);
    }
}
