package com.galnevik.internal.baseui.gif;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Operations on native GIF decoder handles, as GifDrawable and GifCache use them.
 * <p/>
 * This project contains no GIF decoder and no code that opens a handle, so every handle is
 * unknown here: reset fails, renderFrame stops the frame loop and free has nothing to release.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class GifInfoHandle {

    /**
     * Returned by renderFrame to stop the frame loop.
     */
    private static final long NO_NEXT_FRAME = -1L;

    private GifInfoHandle() {
        throw new AssertionError();
    }

    /**
     * Releases the decoder behind the handle.
     */
    public static void free(final long handle) {
        // No handle can have been opened, so there is nothing to release.
    }

    /**
     * Rewinds the GIF to its first frame.
     *
     * @return false, since the handle is unknown
     */
    public static boolean reset(final long handle) {
        return false;
    }

    /**
     * Renders the next frame into output.
     *
     * @return the delay in ms before the next frame, or a value below 0 to stop; always the
     * latter here, and output is left unchanged
     */
    public static long renderFrame(final long handle, @NonNull final Bitmap output) {
        return NO_NEXT_FRAME;
    }
}
