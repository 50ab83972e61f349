/*
 * View contract for a Cursor-backed collection with a progress display and one selected position.
 */
package com.norleria.android.views;

import android.database.Cursor;
import android.support.annotation.NonNull;

interface CollectionsView {
    void showProgress();
    void hideProgress(boolean animated);
    void setData(@NonNull Cursor cursor);
    void setSelected(int position);
    int getSelected();
}
