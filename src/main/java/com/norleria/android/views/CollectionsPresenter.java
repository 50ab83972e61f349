/*
 * Presenter contract covering context lifecycle, view binding and item selection by position.
 */
package com.norleria.android.views;

import android.content.Context;
import android.support.annotation.NonNull;

interface CollectionsPresenter {
    void onItemSelected(int position);
    void onCreate(@NonNull Context context);
    void onDestroy();
    void onCreateViews(CollectionsView... view);
    void onDestroyViews();
}
