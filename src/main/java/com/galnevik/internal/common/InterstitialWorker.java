/*
 * Keeps one interstitial ad loaded in the background and shows it when asked, retrying failed
 * loads with a growing, jittered delay. Ad SDK events come in through the nested AdListener, which
 * forwards them to the worker's private handlers. A failed load schedules Callback on a
 * single-thread executor; its run posts a WHAT_LOAD message to a main-looper Handler whose
 * handleMessage calls load, so retries start on the main thread. A show request made while no ad
 * is ready is stored as a timestamp and carried out by onAdLoaded if the ad arrives within two
 * seconds. setAllowed gates both loading and showing.
 */
package com.galnevik.internal.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
final class InterstitialWorker {

    private static final String TAG = InterstitialWorker.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;
    /**
     * Each failure multiplies the retry delay by this factor (the square root of two), so the
     * delay doubles every two failures.
     */
    private static final float ATTEMPTS_DELAY_FACTOR = 1.4142135F;
    /**
     * Standard deviation of the random multiplier applied after growth; 0.1 means about plus or
     * minus 10 percent.
     */
    private static final float ATTEMPTS_DELAY_JITTER = 0.1F;
    private static final long ATTEMPTS_MIN_DELAY = 200;
    /**
     * The cap applies before the jitter, so a delay near the cap can still land a little above or
     * below 180000.
     */
    private static final long ATTEMPTS_MAX_DELAY = 180000; // 3min
    /**
     * A show request counts as pending only if the ad finishes loading within this many
     * milliseconds of the request.
     */
    private static final int SHOW_BY_ON_LOAD_TIMEOUT = 2000;
    /**
     * Sentinel for "no pending show"; with -1, the current time minus it is far above the timeout,
     * so onAdLoaded never shows.
     */
    private static final int NO_SHOW = -1;

    private final ScheduledExecutorService mScheduledExecutorService;
    private final Handler mHandler;
    private final Callback mCallback;
    private final InterstitialAd mInterstitialAd;
    private final String mDeviceId;

    private Random mRandom;
    /**
     * Current retry delay in milliseconds; it grows on each failure and returns to
     * ATTEMPTS_MIN_DELAY through updateRandomizer.
     */
    private long mRequeryDelay;
    private long mShowByOnLoaded;
    /**
     * The pending retry on the executor, kept so that updateRandomizer can cancel it.
     */
    private ScheduledFuture<?> mScheduledTask;
    private boolean mAllowed;

    public InterstitialWorker(final Context context, final String unitID) {
        mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        mCallback = new Callback(this);
        mRandom = new Random(System.currentTimeMillis());
        mRequeryDelay = ATTEMPTS_MIN_DELAY;
        mShowByOnLoaded = NO_SHOW;
        mScheduledTask = null;
        mAllowed = true;
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // The handler runs on the main looper and uses mCallback for its messages, which is where
        // retries from the executor thread end up.
        mHandler = new Handler(Looper.getMainLooper(), mCallback);
        // The ad gets the application context rather than the caller's, so it is not tied to an
        // Activity's lifetime.
        final Context appContext = context.getApplicationContext();
        mInterstitialAd = new InterstitialAd(appContext);
        mInterstitialAd.setAdUnitId(unitID);
        mInterstitialAd.setAdListener(new AdListener(this));
        final String id = null;
        mDeviceId = !TextUtils.isEmpty(id)
                ? id.toUpperCase(Locale.ENGLISH)
                : null;
        load();
    }

    @SuppressWarnings("deprecation")
    private void load() {
        // Skips the request when loading is disallowed or an ad is already loaded or in flight, so
        // repeated calls never stack requests.
        if (mAllowed && !mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            final AdRequest.Builder builder = new AdRequest.Builder();
            if (!TextUtils.isEmpty(mDeviceId)) {
                builder.addTestDevice(mDeviceId);
            }
            mInterstitialAd.loadAd(builder.build());
        }
    }

    /**
     * Cancels any pending retry, both the task still on the executor and any WHAT_LOAD message
     * already posted, then restarts the backoff from the minimum with a fresh seed.
     */
    private void updateRandomizer() {
        if (mScheduledTask != null) {
            mScheduledTask.cancel(true);
            mScheduledTask = null;
        }
        mHandler.removeMessages(Callback.WHAT_LOAD);
        mRandom.setSeed(System.currentTimeMillis());
        mRequeryDelay = ATTEMPTS_MIN_DELAY;
    }

    private void onAdClosed() {
        load();
    }

    @SuppressWarnings("deprecation")
    private void onAdFailedToLoad(int errorCode) {
        // Example from the start: 200 × 1.4142135 = 282.8, which rounds to 283 and is well below
        // the cap.
        mRequeryDelay = Math.min(
            Math.round(mRequeryDelay * ATTEMPTS_DELAY_FACTOR),
            ATTEMPTS_MAX_DELAY
        );
        // With a Gaussian draw of 0.5, 283 × 1.05 gives 297. The jittered value is stored, so the
        // next failure grows from 297 rather than from 283.
        mRequeryDelay = Math.round(mRequeryDelay * (1.0 + (mRandom.nextGaussian() * ATTEMPTS_DELAY_JITTER)));
        // The executor thread runs Callback.run, which only posts WHAT_LOAD to the main handler
        // and does not call load itself.
        mScheduledTask = mScheduledExecutorService.schedule(
            mCallback,
            mRequeryDelay,
            TimeUnit.MILLISECONDS
        );
    }

    private void loadOnMainThread() {
        Message.obtain(mHandler, Callback.WHAT_LOAD).sendToTarget();
    }

    private void onAdLeftApplication() {

    }

    private void onAdOpened() {

    }

    private void onAdLoaded() {
        // A successful load resets the backoff and drops any retry still pending.
        updateRandomizer();
        // Example: show at t=10000 while loading and load done at t=11500 gives 1500 < 2000, so
        // the ad is shown right away.
        if ((System.currentTimeMillis() - mShowByOnLoaded) < SHOW_BY_ON_LOAD_TIMEOUT) {
            show();
        }
        // Cleared after every load, so one show request is honoured at most once.
        mShowByOnLoaded = NO_SHOW;
    }

    public final void show() {
        if (!mInterstitialAd.isLoaded() || !mAllowed) {
            // Records the request so that onAdLoaded can still show the ad if it arrives within
            // SHOW_BY_ON_LOAD_TIMEOUT.
            mShowByOnLoaded = System.currentTimeMillis();
            if (!mInterstitialAd.isLoading()) {
                // If no load is in flight, starts one with the backoff reset. When loading is
                // disallowed, load does nothing, but the timestamp is still recorded.
                updateRandomizer();
                load();
            }
        } else {
            mInterstitialAd.show();
            Log.d(
                TAG,
                String.format(
                    LOG_LOCALE,
                    "Ad Id: %s",
                    mInterstitialAd.getAdUnitId()
                )
            );
        }
    }

    /**
     * Only a real change acts: enabling starts a load at once, and disabling cancels any scheduled
     * retry.
     */
    public final void setAllowed(boolean allowed) {
        if (mAllowed != allowed) {
            mAllowed = allowed;
            if (mAllowed) {
                load();
            } else {
                updateRandomizer();
            }
        }
    }

    /**
     * Rejects null or empty input, encodes the string with the platform default charset, and
     * returns null if the runtime has no MD5.
     */
    private static String md5(final String value) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException();
        }
        String result = null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes());
            final byte[] bytes = digest.digest();
            result = bytesToHex(bytes);
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each byte as two uppercase hex digits, high nibble first; for example 0xA5 becomes
     * "A5". The output is always twice as long as the input.
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so the shift and mask both
            // give indices from 0 to 15.
            v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static String errorCodeToString(int errorCode) {
        // Any code not matched below keeps this default text.
        String errorDescription = "Unknown error";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorDescription =
                    "ERROR_CODE_INTERNAL_ERROR (0): Something happened internally; for " +
                        "instance, an invalid response was received from the ad server.";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorDescription =
                    "ERROR_CODE_INVALID_REQUEST (1): The ad request was invalid; for instance, " +
                        "the ad unit ID was incorrect.";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorDescription =
                    "ERROR_CODE_NETWORK_ERROR (2): The ad request was unsuccessful due to " +
                        "network connectivity.";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorDescription =
                    "ERROR_CODE_NO_FILL (3): The ad request was successful, but no ad was " +
                        "returned due to lack of ad inventory.";
                break;
        }
        return errorDescription;
    }

    /**
     * Holds the worker weakly so the ad's listener does not keep it alive; once the worker is
     * collected, every event is ignored.
     */
    private static final class AdListener extends com.google.android.gms.ads.AdListener {

        private final WeakReference<InterstitialWorker> mInterstitialWorker;

        AdListener(InterstitialWorker interstitialWorker) {
            mInterstitialWorker = new WeakReference<>(interstitialWorker);
        }

        @Override
        public final void onAdClosed() {
            final InterstitialWorker interstitialWorker = mInterstitialWorker.get();
            if (interstitialWorker != null) {
                interstitialWorker.onAdClosed();
            }
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            final InterstitialWorker interstitialWorker = mInterstitialWorker.get();
            if (interstitialWorker != null) {
                interstitialWorker.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public final void onAdLeftApplication() {
            final InterstitialWorker interstitialWorker = mInterstitialWorker.get();
            if (interstitialWorker != null) {
                interstitialWorker.onAdLeftApplication();
            }
        }

        @Override
        public final void onAdOpened() {
            final InterstitialWorker interstitialWorker = mInterstitialWorker.get();
            if (interstitialWorker != null) {
                interstitialWorker.onAdOpened();
            }
        }

        @Override
        public final void onAdLoaded() {
            final InterstitialWorker interstitialWorker = mInterstitialWorker.get();
            if (interstitialWorker != null) {
                interstitialWorker.onAdLoaded();
            }
        }
    }

    /**
     * Serves as the executor's Runnable and as the main Handler's callback, joining the retry
     * path. The weak reference lets an abandoned worker be collected while a retry or message is
     * still pending.
     */
    private static final class Callback implements Handler.Callback, Runnable {

        static final int WHAT_LOAD = 0;

        private final WeakReference<InterstitialWorker> mInterstitialWorker;

        Callback(InterstitialWorker interstitialWorker) {
            mInterstitialWorker = new WeakReference<>(interstitialWorker);
        }

        @Override
        public final boolean handleMessage(Message msg) {
            // Returns false for unknown messages, or when the worker is gone, so the Handler
            // treats the message as not handled.
            boolean result = false;
            switch (msg.what) {
                case WHAT_LOAD: {
                    final InterstitialWorker interstitial = mInterstitialWorker.get();
                    if (interstitial != null) {
                        result = true;
                        interstitial.load();
                    }
                    break;
                }
            }
            return result;
        }

        @Override
        public final void run() {
            final InterstitialWorker interstitial = mInterstitialWorker.get();
            if (interstitial != null) {
                interstitial.loadOnMainThread();
            }
        }
    }
}
