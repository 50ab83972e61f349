/*
 * Static Android helpers in six groups: creating and stopping thread pools, copying streams,
 * logging, parsing HTML, calls that take an activity and fragment pair, and building prefixed
 * intent names. Pools from newExecutor are sized from the processor count. waitExecutor and
 * stopExecutor report how shutdown ended as a TerminateResult, which pairs the tasks that never
 * ran with a code. Every activity/fragment method runs checkActivityAndFragmentNotNull first, so
 * at least one argument must be non-null. When the fragment is non-null it is used, and the
 * activity is ignored. The wrap methods join a fixed "com.galnevik.intent." prefix with the
 * caller's key.
 */
package com.galnevik.internal.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Holds only static members and is final, so it cannot be subclassed.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class Utils {

    private static final String PACKAGE_DOMAIN = "com";
    private static final String PACKAGE_COMPANY = "galnevik";
    private static final String PACKAGE_PROJECT = "intent";
    /**
     * Evaluates to "com.galnevik.intent." with a trailing dot, and the other prefixes are built
     * from it.
     */
    private static final String PACKAGE_PREFIX = PACKAGE_DOMAIN + '.' + PACKAGE_COMPANY + '.' + PACKAGE_PROJECT + '.';

    /**
     * The project prefix without its trailing dot, "com.galnevik.intent".
     */
    private static final String PREFIX_PACKAGE = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    /**
     * Has no trailing dot, so wrapAction adds the '.' separator itself; the category and extras
     * prefixes follow the same rule.
     */
    private static final String PREFIX_ACTION = PACKAGE_PREFIX + "action";
    private static final String PREFIX_CATEGORY = PACKAGE_PREFIX + "category";
    private static final String PREFIX_EXTRAS = PACKAGE_PREFIX + "extras";

    /**
     * Metod awaits of a terminating of a working threads for this {@link ExecutorService}
     *
     * @param es      Executor service instance
     * @param timeout The maximum time to wait
     * @param unit    The time unit of the timeout argument
     */
    @NonNull
    public static TerminateResult waitExecutor(@NonNull ExecutorService es,
                                               long timeout, TimeUnit unit) {
        // shutdown comes first, so no new tasks are accepted but tasks already queued still run
        // while awaitTermination waits.
        es.shutdown();
        int code;
        try {
            boolean terminated = es.awaitTermination(timeout, unit);
            if (terminated) {
                code = TerminateResult.TerminateCode.NORMAL;
            } else {
                code = TerminateResult.TerminateCode.TIMEOUT;
            }
        } catch (InterruptedException e) {
            // The wait was cut short, so the pool may still be running; shutdownNow below
            // interrupts it.
            Log.w(TAG, e);
            code = TerminateResult.TerminateCode.INTERRUPT;
        }
        // shutdownNow runs in every case: after a NORMAL end the pool is empty and the list is
        // empty; after TIMEOUT or INTERRUPT it interrupts running workers and returns the queued
        // tasks that never started.
        return new TerminateResult(es.shutdownNow(), code);
    }

    /**
     * Metod interrupts all threads from this {@code es} collection
     *
     * @param es      Executor service instance
     * @param timeout The maximum time to wait
     * @param unit    The time unit of the timeout argument
     */
    @NonNull
    public static TerminateResult stopExecutor(@NonNull ExecutorService es,
                                               long timeout, TimeUnit unit) {
        // Unlike waitExecutor, the queue is drained and workers are interrupted before waiting, so
        // queued tasks never run and come back in runnableList.
        List<Runnable> runnableList = es.shutdownNow();
        TerminateResult result;
        try {
            // The boolean constructor maps true to NORMAL and false to TIMEOUT, meaning some
            // interrupted task ignored the interrupt within the timeout.
            result = new TerminateResult(runnableList, es.awaitTermination(timeout, unit));
        } catch (InterruptedException e) {
            Log.w(TAG, e);
            // An interrupted wait still returns the drained tasks, with code INTERRUPT.
            result = new TerminateResult(runnableList);
        }
        return result;
    }

    /**
     * Metod creates new multithread {@link ThreadPoolExecutor}
     */
    public static ExecutorService newExecutor() {
        // CoreSize = processorsNumber + 1
        // MaxSize = processorsNumber * 2
        return new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Metod writes all available data from <code>is</code> to the <code>os</code>
     *
     * @param is stream for reading
     * @param os stream for writing
     * @param bp {@link BuffersPool} instance or <code>null</code>
     */
    public static boolean copyInToOut(@NonNull InputStream is, @NonNull OutputStream os,
                                      @Nullable BuffersPool bp) {
        // Stays false unless the loop reaches end of input without an IOException.
        boolean res = false;
        final byte[] buffer;
        if (bp != null) {
            buffer = bp.getBuffer();

        } else buffer = BuffersPool.newBuffer();
        try {
            int readed;
            // read returns -1 only at end of stream; a zero-length read writes nothing and the
            // loop goes on.
            while ((readed = is.read(buffer)) != -1) {
                os.write(buffer, 0, readed);
            }
            res = true;
        } catch (IOException e) {
            // the copy failed, false is returned
        } finally {
            // Both streams are closed on success and on failure, so callers must not use them
            // afterwards, and errors from closing are swallowed.
            Util.closeQuietly(is);
            Util.closeQuietly(os);
        }
        return res;
    }

    /**
     * Metod writes message <code>msg</code> to the log
     *
     * @param lev   message level
     * @param tag   message tag
     * @param loc   {@link Locale} instance
     * @param msg   message template
     * @param arg   message arguments
     */
    public static void log(@LogLevel int lev, @NonNull String tag,
                           @NonNull Locale loc, @NonNull String msg,
                           Object... arg) {
        // With no arguments the template is printed as is, so a literal '%' such as "100% done"
        // never reaches String.format and cannot throw.
        if (arg == null || arg.length == 0) {
            Log.println(lev, tag, msg);
        } else Log.println(lev, tag, String.format(loc, msg, arg));
    }

    /**
     * Metod writes message <code>thr</code> to the log
     *
     * @param lev message level
     * @param tag message tag
     * @param thr {@link Throwable} instance
     */
    public static void log(@LogLevel int lev, @NonNull String tag,
                           @NonNull Throwable thr) {
        // The message is preferred; the full stack trace is logged only when the message is null
        // or empty.
        String errMessage = thr.getMessage();
        if (!TextUtils.isEmpty(errMessage)) {
            Log.println(lev, tag, errMessage);
        } else {
            Log.println(lev, tag, Log.getStackTraceString(thr));
        }
    }

    /**
     * Log all {@code Bundle} keys and values
     *
     * @param tagOut    - log tag
     * @param logOn     - log flag
     * @param bundleOut - Bundle instance
     */
    public static void logBnd(@NonNull String tagOut, boolean logOn, @NonNull Bundle bundleOut) {
        if (logOn) {
            Log.v(tagOut, "/*** Bundle ***");
            // Keys are copied to an array first, and each is cast to String, which is the type
            // Bundle keys have.
            Object[] keysSet = bundleOut.keySet().toArray();
            for (Object aKeysSet : keysSet) {
                String key = (String) aKeysSet;
                // Only the part after the last '.' is shown, so
                // "com.galnevik.intent.extras.id" prints as "id".
                Log.v(tagOut, " * " + key.substring(key.lastIndexOf(".") + 1) + ": " + bundleOut.get(key));
            }
            // The header line and this footer line bracket the entries so one dump can be picked
            // out of the log.
            Log.v(tagOut, " **************/");
        }
    }

    /**
     * Lint would flag the two-argument overload, which needs API 24; the SDK check below keeps
     * older devices off it.
     */
    @SuppressLint("NewApi")
    public static Spanned fromHtmlCompat(String html) {
        // Below API 24 only the one-argument form exists; from 24 on, FROM_HTML_MODE_LEGACY asks
        // for the same legacy parsing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(html);
        } else {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
    }

    /**
     * Creates or overwrites dst and copies in 8 KiB chunks; IOExceptions propagate to the caller,
     * and the finally block closes both streams either way.
     */
    public static void copyFile(InputStream src, File dst) throws IOException {
        FileOutputStream out = new FileOutputStream(dst);
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024 * 8];
            int len;
            while ((len = src.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            src.close();
            out.close();
        }
    }

    /**
     * The context comes from getContext, so a non-null fragment wins; the result is
     * ContextCompat's granted or denied constant.
     */
    public static int checkSelfPermission(FragmentActivity activity, Fragment fragment,
                                          @NonNull String permission) {
        final Context c = getContext(activity, fragment);
        return ContextCompat.checkSelfPermission(c, permission);
    }

    public static boolean shouldShowRequestPermissionRationale(FragmentActivity activity, Fragment fragment,
                                                               @NonNull String permission) {
        // Runtime permissions start at API 23, so older devices answer false before the arguments
        // are even checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        checkActivityAndFragmentNotNull(activity, fragment);
        // Asking through the fragment lets the fragment's own permission state decide, rather than
        // its host activity's.
        if (fragment != null) {
            return fragment.shouldShowRequestPermissionRationale(permission);
        } else {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
    }

    public static void requestPermissions(FragmentActivity activity, Fragment fragment,
                                          @NonNull String[] permissions, int requestCode) {
        checkActivityAndFragmentNotNull(activity, fragment);
        // A fragment request sends the result to the fragment's onRequestPermissionsResult; the
        // activity path sends it to the activity.
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Both formats take the package name for %s; the first uses the market scheme handled by a
     * store app, the second is a web page.
     */
    private static final String GOOGLE_PLAY_APP_URL_FORMAT = "market://details?id=%s";
    private static final String GOOGLE_PLAY_BROWSER_URL_FORMAT = "http://play.google.com/store/apps/details?id=%s";

    /**
     * The store app is tried first; if no activity resolves it, ActivityNotFoundException triggers
     * the browser URL, and a failure there propagates to the caller.
     */
    public static void openMeOnGooglePlay(FragmentActivity activity, Fragment fragment) {
        final String my_package_name = getContext(activity, fragment).getPackageName();

        try {
            Utils.startActivity(activity, fragment,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(LOG_LOCALE, GOOGLE_PLAY_APP_URL_FORMAT, my_package_name))), null);
        } catch (ActivityNotFoundException anfe) {
            Utils.startActivity(activity, fragment,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(LOG_LOCALE, GOOGLE_PLAY_BROWSER_URL_FORMAT, my_package_name))), null);
        }
    }

    /**
     * Opens the system details screen for this app, where the user can grant permissions by hand;
     * permitRequestCode lets the caller's onActivityResult notice the return.
     */
    public static void showStandardApplicationSettings(FragmentActivity activity, Fragment fragment, int permitRequestCode) {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext(activity, fragment).getPackageName())).addCategory(Intent.CATEGORY_DEFAULT);
        Utils.startActivityForResult(activity, fragment, settingsIntent, permitRequestCode, null);
    }

    /**
     * The overload that takes an options Bundle appeared in API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startActivityForResult(FragmentActivity activity, Fragment fragment, Intent intent, int requestCode, Bundle options) {
        checkActivityAndFragmentNotNull(activity, fragment);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode, options);
        } else {
            activity.startActivityForResult(intent, requestCode, options);
        }
    }

    /**
     * The fragment path runs on any API level; the activity path needs API 16 for the options
     * overload.
     */
    public static void startActivity(FragmentActivity activity, Fragment fragment, Intent intent, Bundle options) {
        checkActivityAndFragmentNotNull(activity, fragment);
        if (fragment != null) {
            fragment.startActivity(intent, options);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.startActivity(intent, options);
        }
    }

    public static LoaderManager getLoaderManager(FragmentActivity activity, Fragment fragment) {
        checkActivityAndFragmentNotNull(activity, fragment);
        // Returns the fragment's own LoaderManager when a fragment is given, otherwise the
        // activity's support LoaderManager.
        return fragment != null ? fragment.getLoaderManager() : activity.getSupportLoaderManager();
    }

    public static FragmentManager getFragmentManager(FragmentActivity activity, Fragment fragment) {
        checkActivityAndFragmentNotNull(activity, fragment);
        // For a fragment this is the manager that holds that fragment, not its child manager.
        return fragment != null ? fragment.getFragmentManager() : activity.getSupportFragmentManager();
    }

    public static Context getContext(FragmentActivity activity, Fragment fragment) {
        checkActivityAndFragmentNotNull(activity, fragment);
        // A fragment's getContext returns null when it is not attached, so callers such as
        // openMeOnGooglePlay need an attached fragment.
        return fragment != null ? fragment.getContext() : activity;
    }

    /**
     * Throws only when both are null; when both are non-null the check passes and callers use the
     * fragment.
     */
    private static void checkActivityAndFragmentNotNull(FragmentActivity activity, Fragment fragment) {
        if (activity == null && fragment == null)
            throw new IllegalArgumentException(EXC_ACTIVITY_OR_FRAGMENT_IS_NULL);
    }

    /**
     * Wrap action to the 'com.galnevik.intent.action.[your unique key for this application or library]'
     *
     * @param action - String describing an Intent action
     */
    public static String wrapAction(String action) {
        // wrapAction("SYNC") gives "com.galnevik.intent.action.SYNC".
        return PREFIX_ACTION + '.' + action;
    }

    /**
     * Wrap extra to the 'com.galnevik.intent.extras.[your unique key for this application or library]'
     *
     * @param extra - String describing an Intent extra
     */
    public static String wrapExtra(String extra) {
        // wrapExtra("id") gives "com.galnevik.intent.extras.id", which logBnd prints as "id".
        return PREFIX_EXTRAS + "." + extra;
    }

    /**
     * Wrap category to the 'com.galnevik.intent.category.[your unique key for this application or library]'
     *
     * @param category - String describing an Intent category
     */
    public static String wrapCategory(String category) {
        // wrapCategory("MAIN") gives "com.galnevik.intent.category.MAIN".
        return PREFIX_CATEGORY + "." + category;
    }

    /**
     * Read once at class load; for example, 4 processors give a core size of 5 and a max size of
     * 8.
     */
    private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();
    public static final int CORE_POOL_SIZE = AVAILABLE_PROCESSORS + 1;
    public static final int MAX_POOL_SIZE = AVAILABLE_PROCESSORS * 2;

    /**
     * Used by format calls so output is the same on every device locale.
     */
    private static final Locale LOG_LOCALE = Locale.ENGLISH;
    private static final boolean LOG_DEBUG = false;
    private static final String TAG = Utils.class.getSimpleName();

    private static final String EXC_ACTIVITY_OR_FRAGMENT_IS_NULL = "Only one of the activity or fragment mustn't be a null!";

    /**
     * Source-only marker on the lev parameters, which go straight to Log.println as its priority,
     * such as Log.DEBUG or Log.WARN.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    @KeepPublicProtectedClassMembers
    public @interface LogLevel {

    }


    /**
     * An immutable pair of the tasks that never ran and the code telling how shutdown ended.
     */
    @Keep
    @KeepPublicClassMembers
    public static final class TerminateResult {

        /**
         * The list is stored as given and returned by getTasks, not copied.
         */
        private final @NonNull
        List<Runnable> mTasks;
        private final int mCode;

        private TerminateResult(@NonNull List<Runnable> tasks, boolean terminated) {
            mTasks = tasks;
            mCode = terminated ? TerminateCode.NORMAL : TerminateCode.TIMEOUT;
        }

        private TerminateResult(@NonNull List<Runnable> tasks, int code) {
            mTasks = tasks;
            mCode = code;
        }

        private TerminateResult(@NonNull List<Runnable> tasks) {
            mTasks = tasks;
            mCode = TerminateCode.INTERRUPT;
        }

        public final @NonNull
        List<Runnable> getTasks() {
            return mTasks;
        }

        public final int getCode() {
            return mCode;
        }

        @Override
        public final String toString() {
            return "TerminateResult{" +
                    "mTasks=" + mTasks +
                    ", mCode=" + mCode +
                    '}';
        }

        @Retention(RetentionPolicy.SOURCE)
        @Keep
        @KeepPublicClassMembers
        public @interface TerminateCode {

            /**
             * The codes are 0, 1 and 2, and each constructor sets exactly one of them.
             */
            int NORMAL = 0;
            int TIMEOUT = NORMAL + 1;
            int INTERRUPT = NORMAL + 2;

        }

    }

}
