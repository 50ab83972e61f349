/*
 * Fills one ContentValues through typed chainable calls, where empty stores an explicit NULL under
 * a key. build returns the same underlying instance every time, so calls made after build keep
 * changing the object already handed out. The constructor's size is only an initial capacity, not
 * a limit.
 */
package com.galnevik.internal.common.provider;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class ContentValuesBuilder {
    private final ContentValues mContentValues;

    public ContentValuesBuilder(final int size) {
        mContentValues = new ContentValues(size);
    }

    @NonNull
    public final ContentValues build() {
        return mContentValues;
    }

    public final ContentValuesBuilder value(@NonNull final String key, final byte[] value) {
        mContentValues.put(key, value);
        return this;
    }

    public final ContentValuesBuilder value(@NonNull final String key, final String value) {
        mContentValues.put(key, value);
        return this;
    }

    /**
     * Narrower integer values such as int resolve to this long overload.
     */
    public final ContentValuesBuilder value(@NonNull final String key, final long value) {
        mContentValues.put(key, value);
        return this;
    }

    public final ContentValuesBuilder value(@NonNull final String key, final double value) {
        mContentValues.put(key, value);
        return this;
    }

    /**
     * The key stays present with a NULL value, so an update writes NULL instead of leaving the
     * column unchanged.
     */
    public final ContentValuesBuilder empty(@NonNull final String key) {
        mContentValues.putNull(key);
        return this;
    }
}
