package com.galnevik.internal.baseui.widgets;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * A RecyclerView adapter over the rows of a Cursor: row n is item n. Item ids come from the
 * cursor's "_id" column when it has one.
 */
@Keep
@KeepPublicProtectedClassMembers
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    @Nullable
    private Cursor mCursor;
    private int mRowIdColumn;

    public CursorRecyclerAdapter(@Nullable final Cursor cursor) {
        mCursor = cursor;
        mRowIdColumn = cursor != null ? cursor.getColumnIndex(BaseColumns._ID) : -1;
    }

    /**
     * Binds the holder to the row the cursor is moved to.
     */
    public abstract void onBindViewHolderCursor(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Can't move cursor to position " + position);
        }
        onBindViewHolderCursor(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(final int position) {
        if (mCursor != null && mRowIdColumn >= 0 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    @Nullable
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Replaces the cursor, closes the old one and refreshes the items.
     */
    public void changeCursor(@Nullable final Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        final Cursor oldCursor = mCursor;
        mCursor = cursor;
        mRowIdColumn = cursor != null ? cursor.getColumnIndex(BaseColumns._ID) : -1;
        notifyDataSetChanged();
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
}
