package com.galnevik.internal.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;

import com.galnevik.internal.common.provider.RecyclerDataObserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * List diffs (through the support library's DiffUtil) whose change payload is the set of changed
 * columns with their old and new values.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class DiffsCalculator {

    private DiffsCalculator() {
        throw new AssertionError();
    }

    /**
     * Compares the old and the new list. Can run on a background thread.
     *
     * @param detectMoves whether moved items are reported as moves
     */
    @NonNull
    public static DiffsResult calc(@NonNull final Callback callback, final boolean detectMoves) {
        final PayloadCallback payloadCallback = new PayloadCallback(callback);
        return new DiffsResult(DiffUtil.calculateDiff(payloadCallback, detectMoves));
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public abstract static class Callback {

        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        /**
         * Called only for items that are the same.
         *
         * @return null if the contents are the same, otherwise the changed values
         */
        @Nullable
        public abstract PayloadValues areContentsTheSame(int oldItemPosition, int newItemPosition);
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class DiffsResult {
        private final DiffUtil.DiffResult mResult;

        private DiffsResult(@NonNull final DiffUtil.DiffResult result) {
            mResult = result;
        }

        /**
         * Sends the inserts, removes, moves and changes (with their PayloadValues) to the
         * observer.
         */
        public void dispatch(@NonNull final RecyclerDataObserver observer) {
            mResult.dispatchUpdatesTo(observer);
        }
    }

    /**
     * Changed columns: name to {old value, new value}.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class PayloadValues {
        private final LinkedHashMap<String, Object[]> mValues = new LinkedHashMap<>();

        public void put(@NonNull final String column, @NonNull final Object[] values) {
            mValues.put(column, values);
        }

        public boolean isEmpty() {
            return mValues.isEmpty();
        }

        @NonNull
        public Iterator<Map.Entry<String, Object[]>> getIterator() {
            return mValues.entrySet().iterator();
        }

        /**
         * Advances the iterator to the next column.
         *
         * @param values receives the old value at [0] and the new value at [1]
         * @return the column name
         */
        public String get(@NonNull final Iterator<Map.Entry<String, Object[]>> iterator, @NonNull final Object[] values) {
            final Map.Entry<String, Object[]> entry = iterator.next();
            values[0] = entry.getValue()[0];
            values[1] = entry.getValue()[1];
            return entry.getKey();
        }
    }

    /**
     * Adapts Callback to DiffUtil. The values found while diffing are kept as change payloads,
     * so dispatching does not read the lists again.
     */
    private static final class PayloadCallback extends DiffUtil.Callback {
        private final Callback mCallback;
        private final HashMap<Long, PayloadValues> mPayloads = new HashMap<>();

        PayloadCallback(@NonNull final Callback callback) {
            mCallback = callback;
        }

        private static long key(final int oldItemPosition, final int newItemPosition) {
            return ((long) oldItemPosition << 32) | (newItemPosition & 0xFFFFFFFFL);
        }

        @Override
        public int getOldListSize() {
            return mCallback.getOldListSize();
        }

        @Override
        public int getNewListSize() {
            return mCallback.getNewListSize();
        }

        @Override
        public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
            return mCallback.areItemsTheSame(oldItemPosition, newItemPosition);
        }

        @Override
        public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
            final PayloadValues values = mCallback.areContentsTheSame(oldItemPosition, newItemPosition);
            if (values != null) {
                mPayloads.put(key(oldItemPosition, newItemPosition), values);
            }
            return values == null;
        }

        @Nullable
        @Override
        public Object getChangePayload(final int oldItemPosition, final int newItemPosition) {
            final PayloadValues values = mPayloads.get(key(oldItemPosition, newItemPosition));
            return values != null ? values : mCallback.areContentsTheSame(oldItemPosition, newItemPosition);
        }
    }
}
