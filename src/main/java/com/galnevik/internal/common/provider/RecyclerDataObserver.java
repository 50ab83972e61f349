/*
 * Passes list change events on to each registered RecyclerView.AdapterDataObserver. A DiffsResult
 * dispatches inserts, removes, moves and ranged changes through the ListUpdateCallback methods,
 * while the whole-set methods serve callers that have no diff. Each method holds the lock on the
 * inherited observer list while it walks that list, from the last registered observer to the
 * first.
 */
package com.galnevik.internal.common.provider;

import android.database.Observable;
import android.support.annotation.Nullable;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Sends data set changes to the registered RecyclerView adapter observers. As a
 * ListUpdateCallback it also takes the item updates a diff dispatches.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class RecyclerDataObserver extends Observable<RecyclerView.AdapterDataObserver> implements ListUpdateCallback {

    /**
     * The whole data set changed.
     */
    public void onChanged() {
        // Observable's register and unregister lock the same list. Walking it backward means an
        // observer that unregisters itself during its callback (the lock is reentrant) only shifts
        // entries already visited.
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

    /**
     * The data is no longer valid; observers refresh everything, as for {@link #onChanged()}.
     */
    public void onInvalidated() {
        onChanged();
    }

    @Override
    public void onChanged(final int position, final int count, @Nullable final Object payload) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                // When DiffsCalculator dispatches, the payload is the PayloadValues of changed
                // columns, or null.
                mObservers.get(i).onItemRangeChanged(position, count, payload);
            }
        }
    }

    @Override
    public void onInserted(final int position, final int count) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemRangeInserted(position, count);
            }
        }
    }

    @Override
    public void onRemoved(final int position, final int count) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemRangeRemoved(position, count);
            }
        }
    }

    @Override
    public void onMoved(final int fromPosition, final int toPosition) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                // ListUpdateCallback reports each move for a single item, so the item count is
                // always 1.
                mObservers.get(i).onItemRangeMoved(fromPosition, toPosition, 1);
            }
        }
    }
}
