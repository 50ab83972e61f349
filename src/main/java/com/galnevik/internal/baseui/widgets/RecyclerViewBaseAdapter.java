/*
 * Adds single selection by string id to a cursor-backed RecyclerView adapter. Subclasses decide
 * whether a cursor row matches an id, and bound item views are marked selected when their row
 * matches. Changing the selection or the cursor finds the matching row by a linear scan and
 * smooth-scrolls every attached RecyclerView to it. Attached RecyclerViews are tracked through the
 * attach and detach callbacks.
 */
package com.galnevik.internal.baseui.widgets;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class RecyclerViewBaseAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter<VH> {
    private final HashSet<RecyclerView> mRecyclers = new HashSet<>();
    private String mSelectedId = null;
    private int mSelectedPos = 0;

    @Keep
    @KeepPublicProtectedClassMembers
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public SimpleViewHolder(View v) {
            super(v);
        }
    }

    public RecyclerViewBaseAdapter() {
        super(null);
        setHasStableIds(true);
    }

    @Override
    @NonNull
    public abstract VH onCreateViewHolder(ViewGroup viewGroup, int type);

    public abstract boolean isEqualsById(@NonNull String id, @NonNull Cursor cursor);

    @Override
    public void onBindViewHolderCursor(VH holder, Cursor cursor) {
        holder.itemView.setSelected(mSelectedId != null && isEqualsById(mSelectedId, cursor));
    }

    public final void setData(@Nullable Cursor data) {
        changeCursor(data);
        // After the cursor changes, the lists scroll to wherever the selected id now sits, or to
        // row 0 if it is gone.
        select(getScrollPosition());
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclers.add(recyclerView);
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mRecyclers.remove(recyclerView);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public final void select(@Nullable String albumId) {
        if (!TextUtils.equals(mSelectedId, albumId)) {
            mSelectedId = albumId;
            // Rebinds all items so both the old and the new selected views update, then scrolls to
            // the new row.
            notifyDataSetChanged();
            select(getScrollPosition());
        }
    }

    private void select(int position) {
        // Scrolls only when the position differs from the last one recorded, so a selection that
        // stays on the same row causes no scroll.
        if (mSelectedPos != position) {
            for (RecyclerView recyclerView : mRecyclers) {
                recyclerView.smoothScrollToPosition(position);
            }
            mSelectedPos = position;
        }
    }

    private int getScrollPosition() {
        final Cursor cursor = getCursor();
        // Returns 0 with no cursor, no selection or no match, the same value as a match in the
        // first row. The scan moves the shared cursor and leaves it on the match or after the last
        // row.
        if (cursor == null || TextUtils.isEmpty(mSelectedId)) {
            return 0;
        } else {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (isEqualsById(mSelectedId, cursor)) {
                    return cursor.getPosition();
                }
                cursor.moveToNext();
            }
            return 0;
        }
    }
}
