package com.galnevik.internal.baseui.gif;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import java.io.Closeable;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * An LRU cache of native GIF handles.
 * <p/>
 * Evicted handles are freed; closing the cache cancels pending work and evicts all entries.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@Keep
@KeepPublicProtectedClassMembers
public class GifCache extends LruCache<Long, Object> implements Closeable {
    private final int mInSampleSize;
    private final boolean mIsOpaque;
    @Nullable
    private CancellationSignal mCancellationSignal;

    /**
     * See {@link LruCache#LruCache(int)} for more info.
     *
     * @param maxSize      for caches that do not override {@link #sizeOf}, this is
     *                     the maximum number of entries in the cache. For all other caches,
     *                     this is the maximum sum of the sizes of the entries in this cache.
     * @param inSampleSize Down sample size value
     * @param isOpaque     Whether it is opaque, and may not have transparent areas
     */
    public GifCache(int maxSize, int inSampleSize, boolean isOpaque) {
        super(maxSize);
        mCancellationSignal = null;
        mInSampleSize = inSampleSize;
        mIsOpaque = isOpaque;
    }

    /**
     * Cancels the pending signal under this object's lock, then evicts every entry. Eviction frees
     * each native handle through entryRemoved.
     */
    @Override
    public final void close() {
        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }
        evictAll();
    }

    @Override
    protected final int sizeOf(Long key, Object value) {
        // Every entry weighs 8 bytes (64 / 8), so maxSize counts bytes. For example, maxSize 80
        // holds 10 handles.
        return Long.SIZE / Byte.SIZE;
    }

    @Override
    protected final void entryRemoved(boolean evicted, Long key, Object oldValue, Object newValue) {
        if (evicted) {
            // Only evicted handles are freed here. Values dropped by remove or replaced by put are
            // left to the caller. Values must be Long handles, or this cast fails.
            GifInfoHandle.free((long) oldValue);
        } else {
            super.entryRemoved(false, key, oldValue, newValue);
        }
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    @Nullable
    protected AssetFileDescriptor load(@NonNull ContentProviderClient contentProviderClient, @NonNull CancellationSignal cancellationSignal, long key) {
        return null;
    }
}
