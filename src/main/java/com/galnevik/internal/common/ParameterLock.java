package com.galnevik.internal.common;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Hands out a lock shared by all callers that pass equal parameters. The table holds keys weakly,
 * so an entry lasts only as long as its key object is reachable; each wrapper handed out keeps it
 * reachable.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class ParameterLock implements Lock {

    private static final Map<Object, WeakKeyLockPair> LOCKS = new WeakHashMap<>();

    private final Lock mLock;
    /**
     * The key its entry is stored under, held so the entry lives as long as this wrapper.
     */
    private final Object mParameter;

    private ParameterLock(Object parameter, Lock lock) {
        mParameter = parameter;
        mLock = lock;
    }

    /**
     * Lookup uses equals and hashCode. Each call returns a new wrapper, but equal parameters get
     * the same ReentrantLock while the entry survives.
     */
    public static Lock getLock(Object parameter) {
        Object key = null;
        final Lock lock;
        synchronized (LOCKS) {
            final WeakKeyLockPair weakKeyLockPair = LOCKS.get(parameter);
            if (weakKeyLockPair != null) {
                key = weakKeyLockPair.getParameter();
            }
            // A null parameter always lands here because its stored reference reads as null, so
            // null gets a new lock on every call. An entry whose key was cleared is replaced the
            // same way.
            if (key == null) {
                key = parameter;
                LOCKS.put(key, new WeakKeyLockPair(key, new ReentrantLock()));
            }
            lock = LOCKS.get(key).getLock();
        }
        return new ParameterLock(key, lock);
    }

    /**
     * Reports only whether an entry exists, not whether anyone holds the lock.
     */
    public static boolean hasLock(Object parameter) {
        synchronized (LOCKS) {
            return LOCKS.containsKey(parameter);
        }
    }

    @Override
    public final void lock() {
        mLock.lock();
    }

    @Override
    public final void lockInterruptibly() throws InterruptedException {
        mLock.lockInterruptibly();
    }

    @Override
    public final boolean tryLock() {
        return mLock.tryLock();
    }

    @Override
    public final boolean tryLock(long time, @NonNull TimeUnit unit) throws InterruptedException {
        return mLock.tryLock(time, unit);
    }

    @Override
    public final void unlock() {
        mLock.unlock();
    }

    @Override
    public final Condition newCondition() {
        return mLock.newCondition();
    }

    private static final class WeakKeyLockPair {

        private final WeakReference<Object> mParameter;
        private final Lock mLock;

        WeakKeyLockPair(Object parameter, Lock lock) {
            mParameter = new WeakReference<>(parameter);
            mLock = lock;
        }

        final Object getParameter() {
            return mParameter.get();
        }

        final Lock getLock() {
            return mLock;
        }
    }
}
