/*
 * Writes one Serializable to a file by Java serialization, as a Runnable meant for a worker
 * thread. run first deletes any existing file and then writes the object with ObjectOutputStream.
 * Failures are only logged, so the caller cannot tell whether the write succeeded.
 */
package com.galnevik.internal.common;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

import okhttp3.internal.Util;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class WriteObjectRunnable implements Runnable {

    /**
     * A missing file is a no-op, and a failed delete is only logged as a warning.
     */
    public static void deleteFile(File f) {
        if (f.exists()) {
            boolean res = f.delete();
            if (!res) {
                final String msg = String.format(LOC, "File '%s' wasn't deleted!", f.getName());
                Log.w(TAG, msg);
            }
        }
    }

    private final File mFile;
    private final Serializable mContent;

    public WriteObjectRunnable(File f, Serializable serializable) {
        mFile = f;
        mContent = serializable;
    }

    @Override
    public final void run() {
        // The thread keeps this name after the task ends, which matters when a pool reuses the
        // thread.
        Thread.currentThread().setName("Serialization-Thread");
        // Even if the delete fails, writing still goes ahead, because FileOutputStream truncates
        // the file anyway.
        deleteFile(mFile);
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(mFile));
            oos.writeObject(mContent);
            oos.flush();

        } catch (IOException e) {
            Log.w(TAG, e);
        } finally {
            // Closes the stream whether or not the write succeeded, and errors from closing are
            // swallowed.
            Util.closeQuietly(oos);
        }
    }

    private static final String TAG = "WriteObjectRunnable";
    private static final Locale LOC = Locale.ENGLISH;
}
