// Stand-in for com.glidebitmappool.internal.Util (glide-bitmap-pool library), written for this
// project's callers.
package com.glidebitmappool.internal;

import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

public final class Util {

    private Util() {
    }

    /**
     * The largest power of two that, used as inSampleSize, keeps both decoded sides at least the
     * requested size. Example: 4000x3000 for 1000x700 gives 4 (1000x750).
     */
    public static int calculateInSampleSize(@NonNull BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
