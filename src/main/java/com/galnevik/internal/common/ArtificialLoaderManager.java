package com.galnevik.internal.common;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * A LoaderManager that no activity or fragment owns, for components without a UI lifecycle.
 * <p/>
 * A loader is started when it is created and runs until it is destroyed; nothing stops it in
 * between. Results go to the callbacks on the thread the loader delivers them on.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class ArtificialLoaderManager extends LoaderManager {

    private final SparseArray<LoaderInfo<Object>> mLoaders = new SparseArray<>();

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(final int id, @Nullable final Bundle args, @NonNull final LoaderCallbacks<D> callback) {
        final LoaderInfo<Object> info = mLoaders.get(id);
        if (info == null) {
            return createLoader(id, args, callback, null);
        }
        // An existing loader is kept (args are ignored); the new callbacks get its last result.
        info.mCallbacks = (LoaderCallbacks<Object>) (LoaderCallbacks<?>) callback;
        if (info.mHaveData) {
            info.mCallbacks.onLoadFinished(info.mLoader, info.mData);
        }
        return (Loader<D>) info.mLoader;
    }

    @NonNull
    @Override
    public <D> Loader<D> restartLoader(final int id, @Nullable final Bundle args, @NonNull final LoaderCallbacks<D> callback) {
        final LoaderInfo<Object> info = mLoaders.get(id);
        Loader<Object> priorLoader = null;
        if (info != null) {
            mLoaders.remove(id);
            priorLoader = info.abandon();
        }
        // A prior loader that delivered data keeps it until the new loader delivers.
        return createLoader(id, args, callback, priorLoader);
    }

    @Override
    public void destroyLoader(final int id) {
        final LoaderInfo<Object> info = mLoaders.get(id);
        if (info != null) {
            mLoaders.remove(id);
            info.destroy();
        }
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <D> Loader<D> getLoader(final int id) {
        final LoaderInfo<Object> info = mLoaders.get(id);
        return info != null ? (Loader<D>) info.mLoader : null;
    }

    /**
     * The loaders are never stopped, so their current data is delivered again right away.
     */
    @Override
    public void markForRedelivery() {
        for (int i = 0; i < mLoaders.size(); i++) {
            final LoaderInfo<Object> info = mLoaders.valueAt(i);
            if (info.mHaveData) {
                info.mCallbacks.onLoadFinished(info.mLoader, info.mData);
            }
        }
    }

    @Override
    public void dump(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        if (mLoaders.size() > 0) {
            writer.print(prefix);
            writer.println("Loaders:");
            final String innerPrefix = prefix + "    ";
            for (int i = 0; i < mLoaders.size(); i++) {
                final LoaderInfo<Object> info = mLoaders.valueAt(i);
                writer.print(prefix);
                writer.print("  #");
                writer.print(mLoaders.keyAt(i));
                writer.print(": ");
                writer.println(info.mLoader);
                info.mLoader.dump(innerPrefix, fd, writer, args);
                writer.print(innerPrefix);
                writer.print("mHaveData=");
                writer.println(info.mHaveData);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <D> Loader<D> createLoader(final int id, @Nullable final Bundle args, @NonNull final LoaderCallbacks<D> callback,
                                       @Nullable final Loader<Object> priorLoader) {
        final Loader<D> loader = callback.onCreateLoader(id, args);
        if (loader == null) {
            throw new IllegalArgumentException("Object returned from onCreateLoader must not be null");
        }
        final LoaderInfo<Object> info = new LoaderInfo<>((Loader<Object>) (Loader<?>) loader,
                (LoaderCallbacks<Object>) (LoaderCallbacks<?>) callback);
        info.mPriorLoader = priorLoader;
        mLoaders.put(id, info);
        loader.registerListener(id, (Loader.OnLoadCompleteListener<D>) (Loader.OnLoadCompleteListener<?>) info);
        loader.startLoading();
        return loader;
    }

    private static final class LoaderInfo<D> implements Loader.OnLoadCompleteListener<D> {
        final Loader<D> mLoader;
        LoaderCallbacks<D> mCallbacks;
        boolean mHaveData = false;
        D mData = null;
        Loader<D> mPriorLoader = null;

        LoaderInfo(@NonNull final Loader<D> loader, @NonNull final LoaderCallbacks<D> callbacks) {
            mLoader = loader;
            mCallbacks = callbacks;
        }

        @Override
        public void onLoadComplete(@NonNull final Loader<D> loader, @Nullable final D data) {
            mData = data;
            mHaveData = true;
            if (mPriorLoader != null) {
                mPriorLoader.reset();
                mPriorLoader = null;
            }
            mCallbacks.onLoadFinished(loader, data);
        }

        /**
         * Stops this loader for a restart without telling the callbacks. Returns the loader whose
         * data the callbacks still use and that must be reset later, or null.
         */
        @Nullable
        Loader<D> abandon() {
            mLoader.cancelLoad();
            mLoader.abandon();
            mLoader.unregisterListener(this);
            if (!mHaveData) {
                mLoader.reset();
                return mPriorLoader;
            }
            if (mPriorLoader != null) {
                mPriorLoader.reset();
            }
            return mLoader;
        }

        /**
         * Stops and resets the loader; callbacks that got its data are told it is gone.
         */
        void destroy() {
            mLoader.cancelLoad();
            mLoader.abandon();
            if (mHaveData) {
                mCallbacks.onLoaderReset(mLoader);
            }
            mLoader.unregisterListener(this);
            mLoader.reset();
            if (mPriorLoader != null) {
                mPriorLoader.reset();
                mPriorLoader = null;
            }
        }
    }
}
