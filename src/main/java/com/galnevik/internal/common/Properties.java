/*
 * Keeps one Bundle of typed key/value pairs and puts every write, clear, remove, parcel write and
 * toString behind the instance's monitor, so calls from several threads happen one at a time. The
 * put methods each hand the key and value straight to the matching Bundle put, so a later put with
 * the same key replaces the earlier entry whatever its type. Readers get the data through
 * getBundle: a copy taken under the same lock, or the live Bundle with no lock.
 */
package com.galnevik.internal.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class Properties {

    /**
     * The only state of this class. Being final it is never replaced, so a reference returned by
     * getBundle(false) stays tied to this object for its whole life.
     */
    private final Bundle mBundle = new Bundle();

    /**
     * With copy true, the new Bundle is built while the lock is held, so no put or clear can
     * change the map part-way through the copy. Bundle's copy constructor is shallow, so arrays,
     * lists and nested Bundles are shared with the original. With copy false no lock is taken and
     * the caller gets the live Bundle; reads or writes through it are not ordered against this
     * class's synchronized methods.
     */
    @NonNull
    public final Bundle getBundle(final boolean copy) {
        final Bundle result;
        if (copy) {
            synchronized (this) {
                result = new Bundle(mBundle);
            }
        } else {
            // Lock-free branch: the same object each time, and it reflects later puts.
            result = mBundle;
        }
        return result;
    }

    public final synchronized void writeToParcel(@NonNull final Parcel dest) {
        // Holding the lock keeps the map unchanged while it is flattened into the Parcel. The flag
        // is passed through to Bundle.writeToParcel unchanged.
        mBundle.writeToParcel(dest, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    /**
     * After this, a copy from getBundle(true) is empty, and so is the Bundle earlier returned by
     * getBundle(false), since it is the same object.
     */
    public final synchronized void clear() {
        mBundle.clear();
    }

    public final synchronized void remove(final String key) {
        mBundle.remove(key);
    }

    /**
     * A null key is allowed by the annotation and is stored as is, so all put methods share the
     * single null-key slot.
     */
    public final synchronized void putInt(@Nullable final String key, final int value) {
        mBundle.putInt(key, value);
    }

    public final synchronized void putLong(@Nullable final String key, final long value) {
        mBundle.putLong(key, value);
    }

    public final synchronized void putDouble(@Nullable final String key, final double value) {
        mBundle.putDouble(key, value);
    }

    public final synchronized void putString(@Nullable final String key, final @Nullable String value) {
        mBundle.putString(key, value);
    }

    public final synchronized void putBoolean(@Nullable final String key, final boolean value) {
        mBundle.putBoolean(key, value);
    }

    public final synchronized void putBooleanArray(@Nullable final String key, @Nullable final boolean[] value) {
        mBundle.putBooleanArray(key, value);
    }

    public final synchronized void putIntArray(@Nullable final String key, @Nullable final int[] value) {
        mBundle.putIntArray(key, value);
    }

    public final synchronized void putLongArray(@Nullable final String key, @Nullable final long[] value) {
        mBundle.putLongArray(key, value);
    }

    public final synchronized void putDoubleArray(@Nullable final String key, @Nullable final double[] value) {
        mBundle.putDoubleArray(key, value);
    }

    public final synchronized void putStringArray(@Nullable final String key, @Nullable final String[] value) {
        mBundle.putStringArray(key, value);
    }

    public final synchronized void putByte(@Nullable final String key, final byte value) {
        mBundle.putByte(key, value);
    }

    public final synchronized void putChar(@Nullable final String key, final char value) {
        mBundle.putChar(key, value);
    }

    public final synchronized void putShort(@Nullable final String key, final short value) {
        mBundle.putShort(key, value);
    }

    public final synchronized void putFloat(@Nullable final String key, final float value) {
        mBundle.putFloat(key, value);
    }

    public final synchronized void putCharSequence(@Nullable final String key, @Nullable final CharSequence value) {
        mBundle.putCharSequence(key, value);
    }

    /**
     * Parcelable values are stored by reference; they are flattened only when writeToParcel runs.
     */
    public final synchronized void putParcelable(@Nullable final String key, @Nullable final Parcelable value) {
        mBundle.putParcelable(key, value);
    }

    public final synchronized void putParcelableArray(@Nullable final String key, @Nullable final Parcelable[] value) {
        mBundle.putParcelableArray(key, value);
    }

    public final synchronized void putParcelableArrayList(@Nullable final String key, @Nullable final ArrayList<? extends Parcelable> value) {
        mBundle.putParcelableArrayList(key, value);
    }

    public final synchronized void putSparseParcelableArray(@Nullable final String key, @Nullable final SparseArray<? extends Parcelable> value) {
        mBundle.putSparseParcelableArray(key, value);
    }

    public final synchronized void putIntegerArrayList(@Nullable final String key, @Nullable final ArrayList<Integer> value) {
        mBundle.putIntegerArrayList(key, value);
    }

    public final synchronized void putStringArrayList(@Nullable final String key, @Nullable final ArrayList<String> value) {
        mBundle.putStringArrayList(key, value);
    }

    public final synchronized void putCharSequenceArrayList(@Nullable final String key, @Nullable final ArrayList<CharSequence> value) {
        mBundle.putCharSequenceArrayList(key, value);
    }

    /**
     * The Serializable is kept by reference, so changes made to it after this call show up in
     * copies and parcel writes taken later.
     */
    public final synchronized void putSerializable(@Nullable final String key, @Nullable final Serializable value) {
        mBundle.putSerializable(key, value);
    }

    public final synchronized void putByteArray(@Nullable final String key, @Nullable final byte[] value) {
        mBundle.putByteArray(key, value);
    }

    public final synchronized void putShortArray(@Nullable final String key, @Nullable final short[] value) {
        mBundle.putShortArray(key, value);
    }

    public final synchronized void putCharArray(@Nullable final String key, @Nullable final char[] value) {
        mBundle.putCharArray(key, value);
    }

    public final synchronized void putFloatArray(@Nullable final String key, @Nullable final float[] value) {
        mBundle.putFloatArray(key, value);
    }

    public final synchronized void putCharSequenceArray(@Nullable final String key, @Nullable final CharSequence[] value) {
        mBundle.putCharSequenceArray(key, value);
    }

    /**
     * The given Bundle is stored as a nested value, not merged; its own entries stay under its own
     * keys.
     */
    public final synchronized void putBundle(@Nullable final String key, @Nullable final Bundle value) {
        mBundle.putBundle(key, value);
    }

    @Override
    public final synchronized String toString() {
        return mBundle.toString();
    }

}
