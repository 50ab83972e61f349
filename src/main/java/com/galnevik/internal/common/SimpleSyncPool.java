package com.galnevik.internal.common;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.Pools;

import java.lang.ref.WeakReference;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * <p>Simple, synchronized implementation of object pool {@link android.support.v4.util.Pools}.
 * Release all objects of pool when memory is trimmed</p>
 *
 * @param <T> type of objects you will store in this pool
 */
@Keep
@KeepPublicProtectedClassMembers
public class SimpleSyncPool<T> extends Pools.SynchronizedPool<T> {
    /**
     * @param context applications context
     * @param percentOfFreeHeap percent of free heap memory to use for pool
     * @param objectSizeInHeap heap size of objects stored in pool
     */
    public SimpleSyncPool(@NonNull Context context, int percentOfFreeHeap, int objectSizeInHeap) {
        // Capacity is fixed once, from the heap free at construction. A result of 0 or less is
        // rejected by the pool's constructor.
        super(calcPoolSize(percentOfFreeHeap, objectSizeInHeap));

        // Registered on the application context. The listener holds the pool weakly, so it does
        // not keep the pool alive.
        ComponentCallbacks2 listener = new ComponentCallbacks(this);
        context.getApplicationContext().registerComponentCallbacks(listener);
    }

    /**
     * Drops every pooled object, whatever the trim level.
     */
    private void onTrimMemory() {
        while (acquire() != null)
        {}
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static int calcPoolSize(int percentOfFreeHeap, int objectSizeInHeap) {
        // Calculate how many objects you can put in your percentOfFreeHeap% of free heap memory
        Runtime runtime = Runtime.getRuntime();
        // This counts heap the runtime may still grow into plus free space inside the current
        // heap.
        long freeHeapSizeInBytes = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();

        // Example: maxMemory 256 MiB, totalMemory 64 MiB and freeMemory 0 leave 201326592 bytes;
        // 10 percent at 1024 bytes per object gives 19660.8, rounded to 19661.
        return Math.round((float) freeHeapSizeInBytes * percentOfFreeHeap / (objectSizeInHeap * 100.0F));
    }

    private static final class ComponentCallbacks implements ComponentCallbacks2 {
        private final WeakReference<SimpleSyncPool> mSimplePool;

        ComponentCallbacks(SimpleSyncPool simplePool) {
            this.mSimplePool = new WeakReference<>(simplePool);
        }

        @Override
        public final void onConfigurationChanged(Configuration newConfig) {
            // Do nothing
        }

        @Override
        public final void onLowMemory() {
            // Do nothing
        }

        @Override
        public final void onTrimMemory(int level) {
            SimpleSyncPool simplePool = mSimplePool.get();
            if (simplePool != null) {
                simplePool.onTrimMemory();
            }
        }
    }
}
