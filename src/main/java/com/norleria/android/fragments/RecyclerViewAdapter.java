package com.norleria.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norleria.android.R;

/**
 * An abstract adapter for recycler view with a loader, performing at background thread,
 * which is responsible for what items will be displayed.
 *
 * @param <T>      a data type for showing items.
 */
public abstract class RecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>
        implements LoaderManager.LoaderCallbacks<T[]> {
    /**
     * A created recycler view.
     */
    private RecyclerView mRecyclerView = null;
    /**
     * A bounded recycler context.
     */
    private Context mContext = null;

    /**
     * An unique identifier of item view.
     */
    private final int mLayoutId;
    /**
     * An unique identifiers of children views.
     */
    private final int[] mChildIds;
    /**
     * Loading attributes.
     */
    private final Bundle mArguments;

    /**
     * A callback receiver to finish loading.
     */
    private final OnLoaderListener mLoaderListener;

    /**
     * A loader which is responsible for data.
     */
    private Loader<T[]> mLoader = null;

    /**
     * The showing items.
     */
    private T[] mItems = null;

    /**
     * A constructor.
     * @param layoutId     unique identifier of item view.
     * @param loaderListener   a listener to receive events about loading.
     * @param args         arguments, or <b>{@code null}</b>.
     * @param childIds     unique identifiers of children views.
     */
    public RecyclerViewAdapter(@LayoutRes int layoutId, @Nullable OnLoaderListener loaderListener,
            @Nullable Bundle args, int... childIds) {
        mLayoutId = layoutId;
        // A null varargs array becomes empty, so the loops over children never see null.
        mChildIds = null != childIds ? childIds : new int[0];
        mArguments = args;
        mLoaderListener = loaderListener;
    }

    /**
     * A public method is intended to establish a link between this adapter and a dynamic data.
     * @param ownerFragment   a fragment is hoster of data.
     * @param recyclerViewId  a recycler view unique identifier.
     */
    public final void bindRecyclerView(@NonNull Fragment ownerFragment, @IdRes int recyclerViewId) {
        // Only the first successful call binds. Later calls are ignored until unbindRecyclerView
        // clears the view.
        if (null == mRecyclerView) {
            if (ownerFragment instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) ownerFragment).getDialog();
                if (null == dialog) {
                    // Returns without binding when the dialog or view is not created yet, so the
                    // caller can retry later.
                    return;
                }
                mRecyclerView = (RecyclerView) dialog.findViewById(recyclerViewId);
            } else {
                View view = ownerFragment.getView();
                if (null == view) {
                    return;
                }
                mRecyclerView = (RecyclerView) view.findViewById(recyclerViewId);
            }
            mRecyclerView.setAdapter(this);
            // Set before initLoader, because initLoader may call onCreateLoader, which needs this
            // context.
            mContext = ownerFragment.getContext();
            // The recycler view id doubles as the loader id within the owner's LoaderManager.
            mLoader = ownerFragment.getLoaderManager().
                    initLoader(recyclerViewId, mArguments, this);
        }
    }

    /**
     * A public method is intended to release a link between this adapter and a dynamic data.
     */
    public final void unbindRecyclerView() {
        if (null != mRecyclerView) {
            mRecyclerView.setAdapter(null);
            // Only the view link is cleared; the context and loader fields keep their values.
            mRecyclerView = null;
        }
    }

    /**
     * A method to create the view holder for item view.
     * @param parent    parent view
     * @param viewType  type view (not utilized for this module).
     */
    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(mLayoutId, parent, false);
        for (int id : mChildIds) {
            // Each child view is cached as a tag keyed by its own id, which setTag requires to be
            // a resource id.
            itemView.setTag(id, itemView.findViewById(id));
        }
        return new ViewHolder(itemView);
    }

    /**
     * Gives the holder to configure, according to its content.
     * @param holder     a view tag
     * @param position   the position.
     */
    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        // Called only for positions below getItemCount, so mItems is non-null here.
        T data = mItems[position];
        // The bound item is kept on the view under R.id.item_data.
        holder.itemView.setTag(R.id.item_data, data);
        onBindItemView(holder.itemView, data);
        for (int id : mChildIds) {
            onBindChildView(id, (View) holder.itemView.getTag(id), data);
        }
    }

    /**
     * Returns a count of items.
     * @return  an items count.
     */
    @Override
    public final int getItemCount() {
        return mItems != null ? mItems.length : 0;
    }

    /**
     * A callback method, provides means of configuration of an item view..
     * @param view       an item view.
     * @param data      a data for binding.
     */
    protected abstract void onBindItemView(View view, T data);

    /**
     * A callback method, provides means of configuration of an children views.
     * @param childId    a member unique identifier.
     * @param childView  a child view.
     * @param data       a data for binding.
     */
    protected void onBindChildView(@IdRes int childId, @NonNull View childView, T data) { }

    /**
     * A callback method, intended for creating the new loader instance.
     * @param context    a context to use.
     * @param args       arguments, or <b>{@code null}</b>.
     *
     * @return a result loader.
     */
    protected abstract Loader<T[]> onCreateLoader(Context context, Bundle args);

    @Override
    public final Loader<T[]> onCreateLoader(int id, Bundle args) {
        if (null != mLoaderListener) {
            mLoaderListener.onLoadStarted();
        }
        // The id and args passed in are ignored; the constructor's arguments and the bound context
        // are always used.
        return onCreateLoader(mContext, mArguments);
    }

    @Override
    public final void onLoaderReset(Loader<T[]> loader) {
        // Callbacks for any loader other than the one this adapter created are ignored.
        if (mLoader == loader) {
            mItems = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public final void onLoadFinished(Loader<T[]> loader, T[] items) {
        if (mLoader == loader) {
            mItems = items;
            notifyDataSetChanged();
            if (mRecyclerView != null) {
                // The recycler view is made visible only after data arrives.
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            if (null != mLoaderListener) {
                mLoaderListener.onLoadFinished();
            }
        }
    }

    /**
     *  Simple view holder implementation for recycler view.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * A protected constructor.
         * @param itemView   an item view.
         */
        protected ViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * An interface to track loading state.
     */
    public interface OnLoaderListener {
        /**
         * A callback method, being invoked when loading has been started (not for each item).
         */
        void onLoadStarted();

        /**
         * A callback method, providing an information about completely finished loading.
         */
        void onLoadFinished();

    }
}
