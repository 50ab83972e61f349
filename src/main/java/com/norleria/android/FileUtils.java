/*
 * Static helpers for the app's storage: resolving internal, cache and external directories,
 * listing PNG thumbnails, copying streams and files, and clearing or filling a directory in
 * parallel. cleanDirectory and downloadFiles share one pattern: one Runnable per file on
 * NetworkUtils.EXECUTORS[0], each counting down a CountDownLatch sized to the file count, while
 * awaitLatch blocks the caller until all are done. File openers return null instead of throwing,
 * so callers check for null and close through closeStream.
 */
package com.norleria.android;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileUtils {

    /**
     * Throwing, not just being private, also stops instantiation through reflection.
     */
    private FileUtils() {
        throw new AssertionError();
    }

    public static File getPrefetchCollectionDir(@NonNull final Context context) {
        return getInternalFile(toAppContext(context), FD_PREFETCH_COLLECTION);
    }

    /**
     * Lives under the app's external files root and is created with all missing parents on first
     * use; the mkdirs result is not checked, so the returned directory may still be absent.
     */
    public static File getExternalPrefetchCollectionDir(@NonNull final Context context) {

        final File res = new File(toAppContext(context).getExternalFilesDir(null), FD_PREFETCH_COLLECTION);

        if (!res.exists()) res.mkdirs();
        return res;
    }

    /**
     * Not created here; callers must make sure it exists before writing into it.
     */
    public static File getCollectionsDir(@NonNull final Context context) {
        return getFiles(toAppContext(context), COLLECTIONS_DIR);
    }

    /**
     * Returns only names, not paths, of PNG files directly in the collections directory; File.list
     * yields null if the directory cannot be read.
     */
    public static String[] getCollectionsThumbnails(@NonNull final Context context) {
        final File dir = getCollectionsDir(context);
        return dir.list(new ThumbnailsFileNameFilter(dir));
    }

    /**
     * Compares canonical paths, so relative forms, "." or ".." segments and symbolic links that
     * reach the same location count as equal; a failing path resolution is treated as unequal.
     */
    public static boolean equals(@NonNull final File lhs, @NonNull final File rhs) {
        final boolean res;
        try {
            res = TextUtils.equals(lhs.getCanonicalPath(), rhs.getCanonicalPath());
        } catch (IOException e) {
            Log.w(TAG, e);
            return false;
        }
        return res;
    }

    private static Context toAppContext(@NonNull final Context context) {
        return context.getApplicationContext();
    }

    private static File getCache(@NonNull final Context context, @NonNull final String name) {
        return newFile(context.getCacheDir(), name);
    }


    /**
     * Resolves under the app's external Documents directory, not under the internal files
     * directory that getInternalFile uses.
     */
    private static File getFiles(@NonNull final Context context, @NonNull final String name) {
        return newFile(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name);
    }


    private static File getInternalFile(@NonNull final Context context, @NonNull final String name) {
        return newFile(context.getFilesDir(), name);
    }

    /**
     * Creates only the last path level; returns null when the directory is absent and cannot be
     * made, so callers must check the result.
     */
    @CheckResult
    public static File getNotificationsDirectory(final Context context) {
        final File res = getInternalFile(context, NOTIFICATIONS_DIR);
        return res.exists() || res.mkdir() ? res : null;
    }

    private static File newFile(@NonNull final File parent, @NonNull final String child) {
        return new File(parent, child);
    }

    /**
     * Accepts entries of the bound directory whose names end in ".png": "a.png" passes, while
     * "a.png.bak" and "a.PNG" do not, because the pattern is anchored at the end and
     * case-sensitive.
     */
    private static final class ThumbnailsFileNameFilter implements FilenameFilter {

        @NonNull
        private final File mDirectory;

        public ThumbnailsFileNameFilter(@NonNull final File directory) {
            mDirectory = directory;
        }

        @Override
        public boolean accept(final File dir, final String filename) {
            // reset reuses the one static Matcher for each name instead of building a new one per
            // call.
            return FileUtils.equals(dir, mDirectory) && MATCHER.reset(filename).find();
        }

        private static final Matcher MATCHER = Pattern.compile("\\.(png)$").matcher("");

    }

    /**
     * Deletes one file and always counts down afterwards, even when deletion fails, so the waiting
     * caller is released.
     */
    private static final class DeleteFileRunnable implements Runnable {

        @NonNull
        private final File mFile;

        @NonNull
        private CountDownLatch mLatch;

        DeleteFileRunnable(@NonNull final File file, @NonNull final CountDownLatch latch) {
            mFile = file;
            mLatch = latch;
        }

        @Override
        public final void run() {
            if (!mFile.delete()) Log.w(TAG, "Can't delete file: " + mFile.getName());
            mLatch.countDown();
        }

        private static final String TAG = "DeleteFileRunnable";

    }

    /**
     * Deletes direct children in parallel and blocks until each delete attempt ends;
     * subdirectories that still have content fail File.delete, which is only logged. An empty
     * directory gives a zero-count latch, so the wait returns at once.
     */
    public static void cleanDirectory(@NonNull final File directory) {
        if (directory.exists()) {
            final File[] files = directory.listFiles();
            final CountDownLatch countDownLatch = new CountDownLatch(files.length);
            for (final File file : files) {
                NetworkUtils.EXECUTORS[0].execute(new DeleteFileRunnable(file, countDownLatch));
            }
            awaitLatch(countDownLatch);
        }
    }

    /**
     * Interruption ends the wait early and is only logged, so submitted work may still be running
     * when the caller continues.
     */
    private static void awaitLatch(@NonNull final CountDownLatch countDownLatch) {
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.w(TAG, e);
        }
    }

    public static void downloadFiles(@NonNull final Context context,
                                     @NonNull final String[] srcUris,
                                     @NonNull final File dstDir) {
        final Context app = toAppContext(context);
        // Proceeds when the destination exists or a single-level mkdir succeeds; an empty srcUris
        // also proceeds, but it submits nothing and the zero-count latch returns at once.
        if (srcUris.length <= 0 || dstDir.exists() || dstDir.mkdir()) {
            final CountDownLatch countDownLatch = new CountDownLatch(srcUris.length);
            for (final String uri : srcUris) {
                // Each target file is named by the decimal hashCode of its URI, for example "a"
                // becomes "97", so equal URIs map to the same file.
                NetworkUtils.EXECUTORS[0].execute(new DownloadFileRunnable(app,
                        new File(dstDir, String.valueOf(uri.hashCode())), uri, countDownLatch));
            }
            awaitLatch(countDownLatch);
        }
    }

    public static void closeStream(final Closeable closeable) {
        if (closeable != null) try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Copies in BUFFER_SIZE chunks until read returns -1, then flushes, but closes neither stream;
     * closing stays with the caller.
     */
    public static void copyStreams(@NonNull final InputStream inputStream,
                                   @NonNull final OutputStream outputStream) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
    }

    /**
     * Both streams are closed on every path, including when only one of them opened.
     */
    private static void copyFile(@NonNull final File srcFile, @NonNull final File dstFile) {
        final FileOutputStream fos = openWriteFile(dstFile);
        final FileInputStream fis = openReadFile(srcFile);
        if (fis != null && fos != null) {
            try {
                copyStreams(fis, fos);
            } catch (IOException e) {
                Log.w(TAG, e);
            } finally {
                closeStream(fis);
                closeStream(fos);
            }
        } else {
            closeStream(fis);
            closeStream(fos);
        }
    }

    @CheckResult
    private static FileOutputStream openWriteFile(@NonNull final File file) {
        // Recreates the file so that writing starts from an empty one
        try {
            // createNewFile returns false when the file exists; the file is then deleted and
            // created again, and if either step fails, null is returned instead of a stream.
            if (!file.createNewFile() && !(file.delete() && file.createNewFile())) {
                return null;
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        }
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        return null;
    }

    @CheckResult
    private static FileInputStream openReadFile(@NonNull final File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * Writes one downloaded resource to mFile; the file is recreated empty before the source is
     * opened, so when openNetwork returns null, an empty file remains.
     */
    private static final class DownloadFileRunnable implements Runnable {

        @NonNull
        private final Context mContext;

        @NonNull
        private final File mFile;

        @NonNull
        private final String mUri;

        @NonNull
        private CountDownLatch mLatch;

        DownloadFileRunnable(@NonNull final Context context, @NonNull final File file,
                             @NonNull final String uri, @NonNull final CountDownLatch latch) {
            // Holds the application context, not the caller's, so a queued task does not keep a
            // short-lived context alive.
            mContext = context.getApplicationContext();
            mFile = file;
            mUri = uri;
            mLatch = latch;
        }

        @Override
        public final void run() {
            final FileOutputStream fos = openWriteFile(mFile);
            if (fos != null) {
                final InputStream inputStream = openNetwork();
                if (inputStream != null) {
                    try {
                        copyStreams(inputStream, fos);
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    } finally {
                        closeStream(inputStream);
                        closeStream(fos);
                    }
                }
            }
            // Counted down on every path, so the wait in downloadFiles can finish.
            mLatch.countDown();
        }

        @CheckResult
        private InputStream openNetwork() {
            return null;
        }

        private static final String TAG = "DownloadTask";

    }

    private static final String TAG = "FileUtils";

    private static final int BUFFER_SIZE = 8192;

    private static final String FD_PREFETCH_COLLECTION = "share";

    private static final String COLLECTIONS_DIR = "collections";

    private static final String NOTIFICATIONS_DIR = "notifications";


}
