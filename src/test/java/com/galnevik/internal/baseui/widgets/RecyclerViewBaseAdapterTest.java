/*
 * Checks that the adapter marks a bound row's view as selected exactly when that row matches the
 * id passed to select, and clears the mark when select gets null.
 */
package com.galnevik.internal.baseui.widgets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import com.norleria.android.AppTestBase;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RecyclerViewBaseAdapterTest extends AppTestBase {

    /** Rows are matched by their name column, as an album list matches its album ids. */
    private static final class Names extends RecyclerViewBaseAdapter<RecyclerViewBaseAdapter.SimpleViewHolder> {
        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            return new SimpleViewHolder(new View(RuntimeEnvironment.getApplication()));
        }

        @Override
        public boolean isEqualsById(String id, Cursor cursor) {
            // Column 1 of the test cursor is "name", so ids are compared with row names.
            return id.equals(cursor.getString(1));
        }
    }

    @Test
    public void rowsBindUnselectedUntilAnIdIsSelectedAndAfterItIsCleared() {
        Names adapter = new Names();
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "name"});
        rows.addRow(new Object[]{1, "a"});
        rows.addRow(new Object[]{2, "b"});
        adapter.setData(rows);
        // A null parent is enough because the holder wraps a plain View and inflates nothing.
        RecyclerViewBaseAdapter.SimpleViewHolder holder = adapter.onCreateViewHolder(null, 0);

        // Position 1 is the row named "b"; the same holder is rebound each time, so only the
        // selection changes between binds.
        adapter.onBindViewHolder(holder, 1);
        assertFalse(holder.itemView.isSelected());
        adapter.select("b");
        adapter.onBindViewHolder(holder, 1);
        assertTrue(holder.itemView.isSelected());
        adapter.select(null);
        adapter.onBindViewHolder(holder, 1);
        assertFalse(holder.itemView.isSelected());
    }
}
