package com.galnevik.internal.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * The java.util.Objects helpers (API 19) and Math.toIntExact (API 24), for every API level.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class Objects {

    private Objects() {
        throw new AssertionError();
    }

    /**
     * True if both are null or a.equals(b). Arrays compare by reference, as in java.util.Objects.
     */
    public static boolean equals(@Nullable final Object a, @Nullable final Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hash(@Nullable final Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * Never null: a null object gives "null".
     */
    @NonNull
    public static String toString(@Nullable final Object o) {
        return String.valueOf(o);
    }

    /**
     * @throws ArithmeticException if the value does not fit in an int
     */
    public static int toIntExact(final long value) {
        if ((int) value != value) {
            throw new ArithmeticException("integer overflow");
        }
        return (int) value;
    }

    @NonNull
    public static <T> T requireNonNull(@Nullable final T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
