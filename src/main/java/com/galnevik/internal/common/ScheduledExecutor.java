/*
 * Runs a subclass's Runnable on a one-thread scheduled pool and ties it to lifecycle calls.
 * onResume asks the subclass for the Runnable and the two delays, then schedules either one run or
 * a repeating run. onPause cancels it and removes it from the queue. Each onResume must be
 * followed by onPause before another onResume or before onDestroy. onDestroy shuts the pool down,
 * waits briefly, and marks the instance unusable; from then on every lifecycle call throws
 * IllegalStateException.
 */
package com.galnevik.internal.common;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@SuppressWarnings("unused")
@Keep
@KeepPublicProtectedClassMembers
abstract class ScheduledExecutor implements LifeCycleCallbacks {

    /* timeouts and delays */
    protected static final long ONE_SHOT_MODE = -1;
    /**
     * Bounds how long onDestroy blocks the caller while waiting for a running task to finish.
     */
    private static final long TERMINATION_TIMEOUT = 200; //ms //wait for termination on destroy state
    /* Infrastructure items and variables */
    private static final String LOG_TAG = ScheduledExecutor.class.getSimpleName();
    private static final boolean LOG_DEBUG = true;
    private static final String LOG_FORMAT_TERMINATION_TIMEOUT = "The timeout %s %s elapsed before termination";
    private static final Locale LOG_LOCALE = Locale.ENGLISH;
    private static final TimeUnit TERMINATION_TIMEUNIT = TimeUnit.MILLISECONDS;
    private static final int CORE_POOL_SIZE = 1;
    /**
     * Created once with the object and shut down in onDestroy; it is never recreated, which is why
     * every method refuses to run once the instance is destroyed.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(CORE_POOL_SIZE);
    private boolean mDestroyed = false;
    private boolean mResumed = false;
    private Runnable mRunnable = null;
    private ScheduledFuture<Void> mScheduledTask = null;

    private void checkDestroyState() {
        if (mDestroyed) {
            throw new IllegalStateException("Can't use any methods of this scheduler after call OnDestroy. " +
                    "Try to create and use new instance of this scheduler.");
        }
    }

    private void checkPausedState() {
        if (mResumed) {
            throw new IllegalStateException("Can't use onResume/onDestroy of this scheduler if you have already called onResume and not calls onPause. ");
        }
    }

    private void checkResumedState() {
        if (!mResumed) {
            throw new IllegalStateException("Can't use onPause of this scheduler if you haven't use onResume before. ");
        }
    }

    @Override
    public void onResume() {
        checkDestroyState();
        checkPausedState();
        mResumed = true;
        mRunnable = getRunnable();
        if (mRunnable != null) {
            final long initDelay = getInitDelay();
            // An init delay of ONE_SHOT_MODE (-1) means a single run after getDelay() ms. Any
            // other value schedules a repeating run. For example, init delay 0 and delay 1000 give
            // a first run at once, then each next run 1000 ms after the previous one ends, not
            // 1000 ms after it started.
            mScheduledTask = initDelay == ONE_SHOT_MODE ?
                    (ScheduledFuture<Void>) scheduledThreadPoolExecutor.schedule(mRunnable, getDelay(), TimeUnit.MILLISECONDS) :
                    (ScheduledFuture<Void>) scheduledThreadPoolExecutor.scheduleWithFixedDelay(mRunnable, initDelay, getDelay(), TimeUnit.MILLISECONDS);
        }

    }

    @Override
    public void onPause() {
        checkDestroyState();
        checkResumedState();
        mResumed = false;
        if (mRunnable != null) {
            // Passing true interrupts a run that is in progress. remove then takes the Runnable
            // out of the executor's queue.
            mScheduledTask.cancel(true);
            mScheduledTask = null;
            scheduledThreadPoolExecutor.remove(mRunnable);
            mRunnable = null;
        }
    }

    @Override
    public void onDestroy() {
        checkDestroyState();
        mDestroyed = true;
        // onDestroy is allowed only when no onResume is waiting for its matching onPause.
        checkPausedState();
        scheduledThreadPoolExecutor.shutdown();
        try {
            // Waits at most TERMINATION_TIMEOUT ms; a false result only logs a warning and does
            // not stop onDestroy.
            final boolean result = scheduledThreadPoolExecutor.awaitTermination(TERMINATION_TIMEOUT, TERMINATION_TIMEUNIT);
            if (!result) {
                Log.w(LOG_TAG, String.format(LOG_LOCALE, LOG_FORMAT_TERMINATION_TIMEOUT, TERMINATION_TIMEOUT, TERMINATION_TIMEUNIT));
            }
        } catch (final InterruptedException e) {
            if (LOG_DEBUG) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    /* methods for a simplify the description of a various periodic tasks */
    abstract Runnable getRunnable();

    /**
     * Milliseconds: for a one-shot task, the wait before its only run; for a repeating task, the
     * gap between the end of one run and the start of the next.
     */
    abstract long getDelay();

    /*
     * Initial delay in ms before the first periodic run; return ONE_SHOT_MODE
     * to run the task once after getDelay() ms.
     */
    abstract long getInitDelay();

}
