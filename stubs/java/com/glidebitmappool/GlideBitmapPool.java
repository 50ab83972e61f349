// Stand-in for com.glidebitmappool.GlideBitmapPool (glide-bitmap-pool library), written for
// this project's callers: a pool of mutable bitmaps keyed by width, height and config.
package com.glidebitmappool;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class GlideBitmapPool {

    // Pooled bitmaps may take at most an eighth of the heap; beyond that a put bitmap is dropped.
    private static final long sMaxBytes = Runtime.getRuntime().maxMemory() / 8;

    private static final Map<String, ArrayDeque<Bitmap>> sPool = new HashMap<>();
    private static long sBytes = 0;

    private GlideBitmapPool() {
    }

    /** A cleared pooled bitmap of this size and config, or a new one when none is pooled. */
    @NonNull
    public static Bitmap getBitmap(int width, int height, @NonNull Bitmap.Config config) {
        synchronized (sPool) {
            final ArrayDeque<Bitmap> bitmaps = sPool.get(key(width, height, config));
            final Bitmap bitmap = bitmaps == null ? null : bitmaps.poll();
            if (bitmap != null) {
                sBytes -= bitmap.getAllocationByteCount();
                bitmap.eraseColor(Color.TRANSPARENT);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /** Keeps the bitmap for a later getBitmap of the same size and config. */
    public static void putBitmap(@NonNull Bitmap bitmap) {
        if (bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        synchronized (sPool) {
            final int bytes = bitmap.getAllocationByteCount();
            if (sBytes + bytes > sMaxBytes) {
                return;
            }
            final String key = key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            ArrayDeque<Bitmap> bitmaps = sPool.get(key);
            if (bitmaps == null) {
                bitmaps = new ArrayDeque<>();
                sPool.put(key, bitmaps);
            }
            bitmaps.push(bitmap);
            sBytes += bytes;
        }
    }

    private static String key(int width, int height, Bitmap.Config config) {
        return width + "x" + height + ":" + config;
    }
}
