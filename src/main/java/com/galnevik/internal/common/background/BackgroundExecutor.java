/*
 * A thread pool that runs BackgroundTask instances built by reflection and reports each task's
 * lifecycle. execute builds a task from its class through a (Context, Intent) constructor and
 * queues it. beforeExecute calls onStarted. afterExecute calls onStopped with any error thrown,
 * then posts TASK_STOPPED with the task's intent to the handler given at construction. close stops
 * the pool through Utils.stopExecutor, passes back any tasks it returns, and logs the result code.
 */
package com.galnevik.internal.common.background;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galnevik.internal.common.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class BackgroundExecutor extends ThreadPoolExecutor {

    private static final String TAG = "BackgroundExecutor";

    private static final TimeUnit AWAIT_TERMINATION_TIMEUNIT = TimeUnit.SECONDS;

    /**
     * The message what value that BackgroundService's handler matches in order to drop a finished
     * task.
     */
    static final int TASK_STOPPED = 0;

    /**
     * Together with AWAIT_TERMINATION_TIMEUNIT, this gives Utils.stopExecutor a timeout of zero
     * seconds.
     */
    private static final long AWAIT_TERMINATION_TIMEOUT = 0;

    /**
     * Target for TASK_STOPPED messages. They run on the thread of this handler's looper, not on a
     * pool thread.
     */
    private final Handler mHandler;

    public BackgroundExecutor(@NonNull final Handler handler) {
        // The queue is unbounded. By ThreadPoolExecutor's rules, threads beyond the core size are
        // made only when the queue refuses a task, so the pool stays at Utils.CORE_POOL_SIZE
        // threads and extra tasks wait in line. Threads above the core size would idle for 1
        // second before ending.
        super(Utils.CORE_POOL_SIZE,
                Utils.MAX_POOL_SIZE,
                1,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        mHandler = handler;
    }

    final void close() {
        // Stops the pool. The returned result carries a code for the log and the list of tasks
        // handed to handleUncompleted.
        final Utils.TerminateResult result = Utils.stopExecutor(this,
                AWAIT_TERMINATION_TIMEOUT,
                AWAIT_TERMINATION_TIMEUNIT);
        handleUncompleted(result.getTasks());
        // Guarded so the log string is built only when verbose logging is on for this tag.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Executor stopped with " + result.getCode());
        }
    }

    private void handleUncompleted(@NonNull final List<Runnable> uncompleted) {

    }

    @Override
    protected final void beforeExecute(@NonNull final Thread t, @NonNull final Runnable r) {
        super.beforeExecute(t, r);
        // Only BackgroundTask runnables get lifecycle calls; any other runnable passes through
        // untouched.
        if (r instanceof BackgroundTask) {
            ((BackgroundTask) r).onStarted();
        }
    }

    @Override
    protected final void afterExecute(final Runnable r, final Throwable t) {
        super.afterExecute(r, t);
        if (r instanceof BackgroundTask) {
            final BackgroundTask task = (BackgroundTask) r;
            // t is the exception that ended run, or null on a normal return. onStopped is called
            // before the message is posted, so the final broadcast is sent before the service is
            // told to drop the task.
            task.onStopped(t);
            // The intent is the key BackgroundService uses to find the task's entry.
            Message.obtain(mHandler, TASK_STOPPED, task.getIntent()).sendToTarget();
        }
    }

    /**
     * Returns the queued task. It returns null when clazz is null or when the constructor cannot
     * be found, accessed or run; reflection errors are logged, not thrown.
     */
    public final BackgroundTask execute(@Nullable final Class<? extends BackgroundTask> clazz,
                                        @NonNull final Context context,
                                        @NonNull final Intent intent) {
        final BackgroundTask task;
        if (null == clazz) {
            task = null;
        } else {
            try {
                // clazz needs a public constructor taking exactly (Context, Intent), because
                // getConstructor finds only public constructors.
                final Constructor<? extends BackgroundTask> constructor = clazz.getConstructor(Context.class, Intent.class);
                task = constructor.newInstance(context, intent);
                // super.execute is the plain ThreadPoolExecutor entry, not this three-argument
                // overload.
                super.execute(task);
            } catch (final InstantiationException e) {
                Log.w(TAG, e);
                return null;
            } catch (final IllegalAccessException e) {
                Log.w(TAG, e);
                return null;
            } catch (final InvocationTargetException e) {
                Log.w(TAG, e);
                return null;
            } catch (final NoSuchMethodException e) {
                Log.w(TAG, e);
                return null;
            }
        }
        return task;
    }

    /**
     * These private constructors mirror ThreadPoolExecutor's and leave mHandler null, so only the
     * public constructor yields an executor that posts TASK_STOPPED.
     */
    private BackgroundExecutor(final int corePoolSize,
                               final int maximumPoolSize,
                               final long keepAliveTime,
                               final TimeUnit unit,
                               final BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        mHandler = null;
    }

    private BackgroundExecutor(final int corePoolSize,
                               final int maximumPoolSize,
                               final long keepAliveTime,
                               final TimeUnit unit,
                               final BlockingQueue<Runnable> workQueue,
                               final ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        mHandler = null;
    }

    private BackgroundExecutor(final int corePoolSize,
                               final int maximumPoolSize,
                               final long keepAliveTime,
                               final TimeUnit unit,
                               final BlockingQueue<Runnable> workQueue,
                               final RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        mHandler = null;
    }

    private BackgroundExecutor(final int corePoolSize,
                               final int maximumPoolSize,
                               final long keepAliveTime,
                               final TimeUnit unit,
                               final BlockingQueue<Runnable> workQueue,
                               final ThreadFactory threadFactory,
                               final RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        mHandler = null;
    }

}
