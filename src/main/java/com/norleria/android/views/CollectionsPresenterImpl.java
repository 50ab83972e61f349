/*
 * Enforces call order for a presenter: a context is held between onCreate and onDestroy, views
 * between onCreateViews and onDestroyViews, and any call out of order throws.
 */
package com.norleria.android.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class CollectionsPresenterImpl implements CollectionsPresenter {
    private static final String TAG = CollectionsPresenter.class.getSimpleName();

    /**
     * Tracked apart from mViews, so binding with an empty or null varargs array still counts as
     * bound.
     */
    private boolean mViewsBinded = false;
    @Nullable
    private Context mContext = null;
    @Nullable
    private CollectionsView[] mViews = null;

    @Override
    public final void onCreate(@NonNull Context context) {
        // A second onCreate without onDestroy throws IllegalStateException, whereas misuse of view
        // binding throws IllegalArgumentException.
        if (mContext != null) throw new IllegalStateException();
        mContext = context;
    }

    @Override
    public final void onDestroy() {
        if (mContext == null) throw new IllegalStateException();
        mContext = null;
    }

    @Override
    public final void onCreateViews(CollectionsView... views) {
        if (mViewsBinded) throw new IllegalArgumentException();
        mViews = views;
        mViewsBinded = true;
    }

    @Override
    public final void onDestroyViews() {
        if (!mViewsBinded) throw new IllegalArgumentException();
        mViews = null;
        mViewsBinded = false;
    }

    @Override
    public final void onItemSelected(int position) {
        // Selection is rejected while no views are bound.
        if (!mViewsBinded) throw new IllegalArgumentException();
    }
}
