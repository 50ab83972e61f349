/*
 * Runs content provider queries through support-library loaders and turns each finished query into
 * change notifications for DataSetObserver, RecyclerView and ViewPager listeners. One of the
 * create methods makes a Builder that collects the uri, loader id, columns, throttle and diff
 * options, and build gives an Item (one row) or a Dir (a list of rows); nothing is queried until
 * update is called. update passes the loader manager and callback to the query's load, and the
 * callback's onCreateLoader makes a Cursor.Loader whose background load wraps the provider cursor
 * in Cursor, caching the column 0 ids and, with diffs on, comparing rows against the previous
 * cursor. The finished cursor reaches BaseDataSet.setCursor, which delivers it to the observers
 * once, and a content observer registered on it reloads when the provider reports a change. The
 * previous cursor is read by the UI thread and moved by the background diff, so both lock it.
 */
package com.galnevik.internal.common.provider;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.CursorWrapper;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.support.annotation.IdRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.galnevik.internal.common.ArtificialLoaderManager;
import com.galnevik.internal.common.DiffsCalculator;
import com.galnevik.internal.common.Objects;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Helper class for ContentProviders
 * Supports automatically update when data is changed
 */

@Keep
@KeepPublicProtectedClassMembers
@SuppressWarnings("unused")
public final class DataSet {

    private DataSet() {
        // Throwing here stops instantiation even through reflection; the class only hosts static
        // factories and nested types.
        throw new AssertionError();
    }

    /*
    Create builder from Fragment
     */
    @NonNull
    public static Builder create(@NonNull Fragment fragment, @NonNull Uri uri, @IdRes int id) {
        // The fragment's own context and loader manager are used, so the loaders live as long as
        // the fragment's loader scope.
        return new Builder(fragment.getContext(), fragment.getLoaderManager(), uri, id);
    }

    /*
    Create builder from FragmentActivity
     */
    @NonNull
    public static Builder create(@NonNull FragmentActivity activity, @NonNull Uri uri, @IdRes int id) {
        // The activity is its own context, and its support loader manager owns the loaders.
        return new Builder(activity, activity.getSupportLoaderManager(), uri, id);
    }


    /*
    Create builder from ArtificialLoaderManager
     */
    @NonNull
    public static Builder create(@NonNull Context context, @NonNull ArtificialLoaderManager loaderManager, @NonNull Uri uri, @IdRes int id) {
        // Passing the ArtificialLoaderManager where Builder expects a LoaderManager compiles, so
        // it is a LoaderManager subtype driven by the caller.
        return new Builder(context, loaderManager, uri, id);
    }

    /*
    Create builder from:
    - Fragment
    - FragmentActivity
    - ArtificialLoaderManager
     */
    @NonNull
    public static Builder create(@NonNull Context context, @NonNull Object object, @NonNull Uri uri, @IdRes int id) {
        // The object decides which loader manager is used: a Fragment or FragmentActivity supplies
        // its own, an ArtificialLoaderManager is used directly, and anything else is rejected.
        LoaderManager loaderManager;
        if (object instanceof Fragment) {
            Fragment fragment = (Fragment) object;
            loaderManager = fragment.getLoaderManager();
            // A detached fragment has no context, so the passed context is kept in that case.
            if (fragment.getContext() != null) {
                context = fragment.getContext();
            }
        } else if (object instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) object;
            loaderManager = activity.getSupportLoaderManager();
            // For an activity the passed context is replaced by the activity itself.
            context = activity;
        } else if (object instanceof ArtificialLoaderManager) {
            loaderManager = (LoaderManager) object;
        } else {
            // Other types, including plain Activity or app Fragment, end here with an exception
            // instead of a builder.
            throw new IllegalArgumentException("Unsupported type");
        }
        return new Builder(context, loaderManager, uri, id);
    }

    /**
     * Wraps a provider cursor whose column 0 holds a row id. Construction runs the query, copies
     * every id into an array and an id-to-position map, optionally computes diffs against the
     * previous cursor and registers the content observer. The count, the ids and the id lookups
     * come from these copies and stay fixed for the cursor's life.
     */
    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "UnusedParameters"})
    static final class Cursor extends CursorWrapper {

        private static final String TAG = "Cursor";

        // Row ids in row order, sized from the wrapped cursor's count; empty when the query
        // failed.
        private final long[] mIds;
        // Maps each id, narrowed to int, to its row position; a duplicate id keeps the position of
        // its last row.
        private SparseIntArray mPos;
        // Set by the first delivery so later delivery calls for the same cursor send nothing.
        private boolean mDelivered = false;
        // Diffs against the previous cursor, or null when not computed; cleared once dispatched or
        // when the result is stored without being delivered.
        private DiffsCalculator.DiffsResult mDiffs;


        Cursor(@NonNull ContentProviderClient contentProviderClient,
               @NonNull CancellationSignal cancellationSignal,
               @NonNull Uri uri,
               @Nullable String[] projection,
               @Nullable String selection,
               @Nullable String[] selectionArgs,
               @Nullable String sortOrder,
               @Nullable ContentObserver observer,
               @Nullable Cursor oldCursor,
               boolean calcMoves) {

            // The query runs inside the super call because CursorWrapper needs its cursor at
            // construction; a failed query wraps null.
            super(load(contentProviderClient, cancellationSignal, uri, projection, selection, selectionArgs, sortOrder));

            android.database.Cursor newCursor = super.getWrappedCursor();

            // With no cursor every array and map is empty, so getCount returns 0 and no diff or
            // observer registration happens.
            mIds = new long[(newCursor != null ? newCursor.getCount() : 0)];
            mPos = new SparseIntArray(mIds.length);
            mDiffs = (newCursor != null ? init(observer, oldCursor, newCursor, calcMoves) : null);
        }

        // Same steps as the other constructor, but the query comes from a prepared
        // ProviderHelper.Query.
        Cursor(@NonNull ContentProviderClient contentProviderClient,
               @NonNull CancellationSignal cancellationSignal,
               @NonNull ProviderHelper.Query query,
               @Nullable ContentObserver observer,
               @Nullable Cursor oldCursor,
               boolean calcMoves) {

            super(load(contentProviderClient, cancellationSignal, query));

            android.database.Cursor newCursor = super.getWrappedCursor();

            mIds = new long[(newCursor != null ? newCursor.getCount() : 0)];
            mPos = new SparseIntArray(mIds.length);
            mDiffs = (newCursor != null ? init(observer, oldCursor, newCursor, calcMoves) : null);
        }

        // Fills mIds and mPos from the new cursor, then computes diffs against the old cursor and
        // registers the observer. For ids {7, 3, 9} the loop gives mIds = [7, 3, 9] and mPos =
        // {7:0, 3:1, 9:2}.
        @Nullable
        private DiffsCalculator.DiffsResult init(@Nullable ContentObserver observer,
                                                 @Nullable Cursor oldCursor,
                                                 @NonNull android.database.Cursor newCursor,
                                                 boolean calcMoves) {

            newCursor.moveToFirst();
            while (!newCursor.isAfterLast()) {
                // getPosition on this wrapper reads the wrapped cursor's position, which is the
                // row that newCursor has just moved to.
                int position = getPosition();
                long id = newCursor.getLong(0);
                mIds[position] = id;
                // The id is narrowed to int through Objects.toIntExact because SparseIntArray keys
                // are ints.
                mPos.put(Objects.toIntExact(id), position);
                newCursor.moveToNext();
            }

            // Diffs are computed only once this cursor's ids are filled in, because the callback
            // compares the old and new id arrays. The old cursor is the one the UI reads, so its
            // lock is held while the callback moves it and reads its rows.
            DiffsCalculator.DiffsResult diffs = null;
            if (oldCursor != null) {
                synchronized (oldCursor) {
                    diffs = DiffsCalculator.calc(new DiffsCallback(oldCursor, this), calcMoves);
                }
            }

            // The observer is registered last, so a change report can only arrive after the ids
            // and diffs are ready.
            if (observer != null) {
                registerContentObserver(observer);
            }

            return diffs;
        }

        // Synchronized so the cursor cannot close while a diff or a getValues read holds its lock
        // and is moving it.
        @Override
        public final synchronized void close() {
            mPos.clear();
            // CursorWrapper.close would call into a null wrapped cursor after a failed load, so it
            // is skipped then.
            if (super.getWrappedCursor() != null) {
                super.close();
            }
        }

        /**
         * A failed load wraps no cursor; it counts as closed, so observers learn there is no data.
         */
        @Override
        public final boolean isClosed() {
            return super.getWrappedCursor() == null || super.isClosed();
        }

        // this method use position synch
        @Override
        public synchronized boolean moveToPosition(int position) {
            return super.moveToPosition(position);
        }

        // The count comes from the id array filled at construction, not from the wrapped cursor.
        @Override
        public final int getCount() {
            return mIds.length;
        }

        // Column 0 is served from the cached ids at the wrapped cursor's current row: at row 3 of
        // ids [.., .., .., 42], getLong(0) returns 42. Other columns read the wrapped cursor.
        @Override
        public final long getLong(int columnIndex) {
            return columnIndex != 0 ? super.getLong(columnIndex) : mIds[super.getWrappedCursor().getPosition()];
        }

        // Returns the array itself, so callers see the same array the diffs use.
        final long[] getIds() {
            return mIds;
        }

        // Looks the id up in mPos: with mPos {7:0, 3:1, 9:2}, id 9 gives 2 and id 5 gives the
        // default -1.
        final int getPositionById(long id) {

            return mPos.get(Objects.toIntExact(id), -1);
        }

        // Dropping the diffs makes a later recycler delivery fall back to a full onChanged.
        final void cleanDiffs() {

            mDiffs = null;
        }

        // Default observable
        public final void delivery(@NonNull DataSetObservable observable) {
            delivery(observable, null);
        }

        // Recycler observable
        final public void delivery(@NonNull RecyclerDataObserver observable) {
            delivery(null, observable);
        }

        // Reports this cursor's arrival once. An open cursor sends notifyChanged to plain
        // observers, and recycler observers get either the item-level diffs or a full onChanged
        // when there are none. A closed or failed cursor sends invalidation to both instead.
        final void delivery(@Nullable DataSetObservable dataSetObservable,
                            @Nullable RecyclerDataObserver recyclerObservable) {

            if (!mDelivered) {
                if (!isClosed()) {
                    if (dataSetObservable != null) {
                        dataSetObservable.notifyChanged();
                    }

                    if (recyclerObservable != null) {
                        if (mDiffs == null) {
                            recyclerObservable.onChanged();
                        } else {
                            mDiffs.dispatch(recyclerObservable);
                            // Diffs are dropped after dispatch, as they describe only the step
                            // from the previous cursor.
                            cleanDiffs();
                        }
                    }
                } else {
                    if (dataSetObservable != null) {
                        dataSetObservable.notifyInvalidated();
                    }

                    if (recyclerObservable != null) {
                        recyclerObservable.onInvalidated();
                    }
                }

                mDelivered = true;
            }
        }

        // Reports a change of one row. An open cursor notifies only when the position is inside
        // 0..count-1, and recycler observers get a one-item change carrying the payload; a closed
        // cursor invalidates both observables whatever the position.
        final void notifyItem(@Nullable DataSetObservable dataSetObservable,
                              @Nullable RecyclerDataObserver recyclerObservable,
                              int position,
                              Object payload) {

            if (!isClosed()) {
                if (position >= 0 && position < getCount()) {
                    if (dataSetObservable != null) {
                        dataSetObservable.notifyChanged();
                    }

                    if (recyclerObservable != null) {
                        recyclerObservable.onChanged(position, 1, payload);
                    }
                }
            } else {
                if (dataSetObservable != null) {
                    dataSetObservable.notifyInvalidated();
                }

                if (recyclerObservable != null) {
                    recyclerObservable.onInvalidated();
                }
            }
        }

        // Runs the query through the provider client with a cancellation signal so
        // cancelLoadInBackground can stop a running query. A RemoteException is logged when WARN
        // logging is on for the tag and yields null, which the wrapper treats as closed and empty.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("all")
        @Nullable
        private static android.database.Cursor load(@NonNull ContentProviderClient contentProviderClient,
                                                    @NonNull CancellationSignal cancellationSignal,
                                                    @NonNull Uri uri,
                                                    @Nullable String[] projection,
                                                    @Nullable String selection,
                                                    @Nullable String[] selectionArgs,
                                                    @Nullable String sortOrder) {

            android.database.Cursor newCursor;
            try {
                newCursor = contentProviderClient.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
            } catch (RemoteException e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, e);
                }
                newCursor = null;
            }

            return newCursor;
        }

        // Same failure handling for a prepared query: a QueryException is logged when loggable and
        // turns into a null cursor.
        @Nullable
        private static android.database.Cursor load(@NonNull ContentProviderClient contentProviderClient,
                                                    @NonNull CancellationSignal cancellationSignal,
                                                    @NonNull ProviderHelper.Query query) {

            android.database.Cursor newCursor;
            try {
                newCursor = query.execute(contentProviderClient, cancellationSignal);
            } catch (ProviderHelper.QueryException e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, e);
                }
                newCursor = null;
            }

            return newCursor;
        }

        // Answers the diff calculator's questions by comparing the old and new cursors: rows match
        // by their column 0 id, and contents are compared column by column from column 1.
        private static final class DiffsCallback extends DiffsCalculator.Callback {

            private final Cursor mOld;
            private final Cursor mNew;

            DiffsCallback(@NonNull Cursor oldCursor, @NonNull Cursor newCursor) {

                mOld = oldCursor;
                mNew = newCursor;
            }

            @Override
            public final int getOldListSize() {

                return mOld.getCount();
            }

            @Override
            public final int getNewListSize() {

                return mNew.getCount();
            }

            @Override
            public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {

                // Identity uses the cached id arrays, so no cursor move is needed here.
                return mOld.mIds[oldItemPosition] == mNew.mIds[newItemPosition];
            }

            /**
             * Moves both cursors to the rows and returns a PayloadValues map of column name to
             * {old, new} for each differing column, or null when every compared column matches.
             * For old (title "a", price 1.5) and new (title "b", price 1.5) the result holds only
             * title -> {"a", "b"}. When the column name arrays differ, the empty map is returned
             * without comparing any column.
             */
            @Override
            public final DiffsCalculator.PayloadValues areContentsTheSame(int oldItemPosition, int newItemPosition) {

                DiffsCalculator.PayloadValues diffs = new DiffsCalculator.PayloadValues();

                mOld.moveToPosition(oldItemPosition);
                mNew.moveToPosition(newItemPosition);

                if (Arrays.equals(mOld.getColumnNames(), mNew.getColumnNames())) {
                    // Only the id column exists, so there is nothing beyond identity to compare.
                    if (mOld.getColumnCount() == 1) {
                        diffs = null;
                    } else {
                        for (int i = 1; i < mOld.getColumnCount(); i++) {
                            int oldColumnType = mOld.getType(i);
                            String name = mOld.getColumnName(i);
                            Object[] value = null;
                            // Values of different types are both converted through
                            // ProviderHelper.cursorRowToObject and recorded as a change.
                            if (oldColumnType != mNew.getType(i)) {
                                value = new Object[]{ProviderHelper.cursorRowToObject(mOld, i), ProviderHelper.cursorRowToObject(mNew, i)};
                            } else {
                                float oldFloat, newFloat;
                                switch (oldColumnType) {
                                    // Both values are null, which counts as equal.
                                    case FIELD_TYPE_NULL:
                                        break;

                                    case FIELD_TYPE_STRING:
                                        String oldString = mOld.getString(i);
                                        String newString = mNew.getString(i);
                                        if (!TextUtils.equals(oldString, newString)) {
                                            value = new Object[]{oldString, newString};
                                        }
                                        break;

                                    case FIELD_TYPE_INTEGER:
                                        // Compared and kept as longs: a float holds only 24 bits,
                                        // so near timestamps would look equal.
                                        long oldLong = mOld.getLong(i);
                                        long newLong = mNew.getLong(i);
                                        if (oldLong != newLong) {
                                            value = new Object[]{oldLong, newLong};
                                        }
                                        break;

                                    case FIELD_TYPE_FLOAT:
                                        oldFloat = mOld.getFloat(i);
                                        newFloat = mNew.getFloat(i);
                                        // Float.compare treats NaN as equal to NaN and 0.0 as
                                        // different from -0.0, unlike ==.
                                        if (Float.compare(oldFloat, newFloat) != 0) {
                                            value = new Object[]{oldFloat, newFloat};
                                        }
                                        break;

                                    // Blob columns reach this branch and are never compared.
                                    default:
                                        break;
                                }
                            }

                            if (value != null) {
                                diffs.put(name, value);
                            }
                        }
                        // An empty map becomes null so rows with no column difference report no
                        // payload.
                        diffs = (diffs.isEmpty() ? null : diffs);
                    }
                }

                return diffs;
            }
        }

        // Loads a Cursor on a background thread and keeps the latest one. It takes its query from
        // a Bundle or explicit arguments, passes the current cursor as the diff base when diffs
        // are on, and closes cursors it replaces or no longer delivers.
        static final class Loader extends AsyncTaskLoader<Cursor> {
            private static final String TAG = "DataSetCursorLoader";

            /**
             * Bundle keys read by the Bundle constructor.
             */
            public static final String BUNDLE_CONTENT = "content";
            public static final String BUNDLE_COLUMNS = "columns";
            public static final String BUNDLE_SELECT = "select";
            public static final String BUNDLE_SELARGS = "selargs";
            public static final String BUNDLE_SORTING = "sorting";
            public static final String BUNDLE_THROTTLE = "throttle";
            public static final String BUNDLE_CALC_DIFFS = "calc_diffs";
            public static final String BUNDLE_CALC_MOVES = "calc_moves";


            /**
             * Registered on each loaded cursor; a provider change report makes the loader reload.
             */
            private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

            private final Uri mUri;
            private final String[] mProjection;
            private final String mSelection;
            private final String[] mSelectionArgs;
            private final String mSortOrder;
            private final boolean mCalcDiffs;
            private final boolean mCalcMoves;

            private final ContentProviderClient mContentProviderClient;

            /**
             * The last delivered cursor; it is redelivered on start and serves as the diff base
             * for the next load.
             */
            private Cursor mCursor = null;
            /**
             * Set only while a background query runs, and guarded by this loader's lock so
             * cancelLoadInBackground sees a consistent value.
             */
            private CancellationSignal mCancellationSignal;

            @SuppressWarnings("unused")
            private Loader(@NonNull final Context context) {
                super(context);
                throw new AssertionError();
            }

            /**
             * The uri is required; a missing throttle means none, and diffs and moves default to
             * off.
             */
            public Loader(@NonNull final Context context, @NonNull final Bundle bundle) {
                this(context, Objects.requireNonNull(bundle.getParcelable(BUNDLE_CONTENT)),
                        bundle.getStringArray(BUNDLE_COLUMNS),
                        bundle.getString(BUNDLE_SELECT),
                        bundle.getStringArray(BUNDLE_SELARGS),
                        bundle.getString(BUNDLE_SORTING),
                        bundle.getLong(BUNDLE_THROTTLE, BaseDataSet.NO_THROTTLE),
                        bundle.getBoolean(BUNDLE_CALC_DIFFS, false),
                        bundle.getBoolean(BUNDLE_CALC_MOVES, false));
            }

            public Loader(@NonNull final Context context,
                          @NonNull final Uri uri,
                          @Nullable final String[] projection,
                          @Nullable final String selection,
                          @Nullable final String[] selectionArgs,
                          @Nullable final String sortOrder,
                          long throttle,
                          boolean calcDiffs,
                          boolean calcMoves) {

                super(context);

                mUri = uri;
                mProjection = projection;
                mSelection = selection;
                mSelectionArgs = selectionArgs;
                mSortOrder = sortOrder;
                mCalcDiffs = calcDiffs;
                mCalcMoves = calcMoves;

                // Only a real throttle is set, so NO_THROTTLE leaves AsyncTaskLoader's default
                // update timing in place.
                if (throttle != BaseDataSet.NO_THROTTLE) {
                    setUpdateThrottle(throttle);
                }

                // One provider client is held for the loader's life and released in onReset.
                mContentProviderClient = context.getContentResolver().acquireContentProviderClient(uri.getAuthority());
            }

            @SuppressWarnings("all")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            @Nullable
            public final Cursor loadInBackground() {
                synchronized (this) {
                    if (isLoadInBackgroundCanceled()) {
                        throw new OperationCanceledException();
                    }
                    mCancellationSignal = new CancellationSignal();
                }

                Cursor newCursor;
                try {
                    // With diffs on, the currently held cursor is the old side of the comparison;
                    // otherwise null skips the diff step.
                    newCursor = new Cursor(mContentProviderClient, mCancellationSignal,
                            mUri, mProjection, mSelection, mSelectionArgs, mSortOrder, mObserver, mCalcDiffs ? mCursor : null, mCalcMoves);
                } finally {
                    // The signal is cleared even when the query throws, so a later cancel does not
                    // reach a finished load.
                    synchronized (this) {
                        mCancellationSignal = null;
                    }
                }
                return newCursor;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public final void cancelLoadInBackground() {
                // The signal is cancelled after the loader marks the load as cancelled, stopping a
                // query already running in the provider.
                super.cancelLoadInBackground();

                synchronized (this) {
                    if (mCancellationSignal != null) {
                        mCancellationSignal.cancel();
                    }
                }
            }

            @Override
            public final void deliverResult(Cursor cursor) {
                if (isReset()) {
                    // An async query came in while the loader is reset
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                Cursor oldCursor = mCursor;
                mCursor = cursor;

                if (isStarted()) {
                    super.deliverResult(cursor);
                } else {
                    // When stopped, the cursor is kept but its diffs are dropped, so its later
                    // delivery on start reports a full change.
                    cursor.cleanDiffs();
                }

                // The old cursor is not closed when it is the same cursor being redelivered, as
                // happens from onStartLoading.
                if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                    oldCursor.close();
                }
            }

            /**
             * Redelivers a kept cursor right away, then reloads if content changed while stopped
             * or nothing has loaded yet.
             */
            @Override
            protected final void onStartLoading() {
                if (mCursor != null) {
                    deliverResult(mCursor);
                }
                if (takeContentChanged() || mCursor == null) {
                    forceLoad();
                }
            }

            @Override
            protected final void onStopLoading() {
                // Attempt to cancel the current load task if possible.
                cancelLoad();
            }

            /**
             * A result that arrives after cancellation is closed, since no one receives it.
             */
            @Override
            public final void onCanceled(Cursor cursor) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            /**
             * Stops any load, closes and forgets the kept cursor, and releases the provider client
             * through ProviderHelper.closeCompat.
             */
            @Override
            protected final void onReset() {
                super.onReset();

                // Ensure the loader is stopped
                onStopLoading();

                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
                mCursor = null;

                ProviderHelper.closeCompat(mContentProviderClient);
            }
        }
    }

    /**
     * Collects the loader id, context, loader manager, query and update options for one data set.
     * The query object it creates is handed to the built data set itself, so later Dir or Item
     * query calls change that same object.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder {
        private final int mId;
        private final Context mContext;
        private final LoaderManager mLoaderManager;
        private final ProviderHelper.Query mQuery;
        /**
         * NO_THROTTLE until throttle is called; the value reaches the loader as its update
         * throttle in milliseconds.
         */
        private long mUpdateThrottle = BaseDataSet.NO_THROTTLE;
        private boolean mCalcDiffs = false;
        private boolean mCalcMoves = false;

        private Builder(@NonNull Context context, @NonNull LoaderManager loaderManager, @NonNull Uri uri, @IdRes int id) {
            mContext = context;
            mLoaderManager = loaderManager;
            mQuery = new ProviderHelper.Query(uri);
            mId = id;
        }

        @NonNull
        public final Builder throttle(@IntRange(from = 0) long time) {
            mUpdateThrottle = time;
            return this;
        }

        /**
         * Turns diffs on; calcMoves also asks the diff calculation to detect moved rows.
         */
        @NonNull
        public final Builder diffs(boolean calcMoves) {
            mCalcDiffs = true;
            mCalcMoves = calcMoves;
            return this;
        }

        @NonNull
        public final Builder columns(@NonNull String... columns) {
            mQuery.columns(columns);
            return this;
        }

        /**
         * Narrows the query to the row with this id and returns a single-item data set.
         */
        @NonNull
        public final Item build(@IntRange(from = 1) long id) {
            mQuery.item(id);
            return new Item(this);
        }

        /**
         * Returns a data set over all rows matching the query.
         */
        @NonNull
        public final Dir build() {
            return new Dir(this);
        }
    }

    /**
     * Shared core of Dir and Item: owns the query, the loader callback and the two observables,
     * accepts cursors only from its current loader, and answers count, id and value reads from the
     * delivered cursor. mDataValid gates every read, so before the first load or after a failed
     * one reads return 0, -1, an empty array or false.
     */
    private static abstract class BaseDataSet implements Closeable {
        private static final String TAG = "DataSet";
        /**
         * Marks that no update throttle was chosen.
         */
        private static final long NO_THROTTLE = -1;

        /**
         * Holds this data set weakly; see Callback.
         */
        private final Callback mCallback = new Callback(this);
        private final DataSetObservable mDefaultObservable = new DataSetObservable();
        private final RecyclerDataObserver mRecyclerObservable = new RecyclerDataObserver();
        private final Context mContext;
        private final LoaderManager mLoaderManager;
        private final int mId;
        private final long mUpdateThrottle;
        private final boolean mCalcDiffs;
        private final boolean mCalcMoves;

        protected final ProviderHelper.Query mQuery;

        private android.support.v4.content.Loader<Cursor> mLoader = null;
        private Cursor mCursor = null;

        /**
         * True only while a non-null, open cursor is held.
         */
        private boolean mDataValid = false;

        private BaseDataSet(@NonNull Builder builder) {
            mContext = builder.mContext;
            mLoaderManager = builder.mLoaderManager;
            mQuery = builder.mQuery;
            mId = builder.mId;
            mUpdateThrottle = builder.mUpdateThrottle;
            mCalcDiffs = builder.mCalcDiffs;
            mCalcMoves = builder.mCalcMoves;
        }

        /**
         * Destroying the loader under mId resets it, which closes its cursor and provider client.
         */
        @Override
        public final void close() {
            mLoaderManager.destroyLoader(mId);
        }

        /**
         * Starts or refreshes the load. The current loader is passed to the query's load together
         * with the options, and whatever loader it returns becomes the one whose results are
         * accepted.
         */
        @NonNull
        protected final BaseDataSet load() {
            mLoader = mQuery.load(mLoaderManager, mId, mCallback, mLoader, mUpdateThrottle, mCalcDiffs, mCalcMoves);
            return this;
        }

        @Nullable
        private android.support.v4.content.Loader<Cursor> onCreateLoader(final int id, @NonNull final Bundle bundle) {
            // Answers only for this data set's id, building the loader from the bundle of query
            // arguments.
            return mId != id ? null : new Cursor.Loader(mContext, bundle);
        }

        /**
         * Results from any other loader, such as a replaced one, are ignored.
         */
        private void onLoadFinished(@NonNull final android.support.v4.content.Loader<Cursor> loader, final Cursor cursor) {
            if (mLoader == loader) {
                setCursor(cursor);
            }
        }

        /**
         * Forgetting the loader after a reset means later callbacks from it are ignored too.
         */
        private void onLoaderReset(@NonNull android.support.v4.content.Loader<Cursor> loader) {
            if (mLoader == loader) {
                setCursor(null);
                mLoader = null;
            }
        }

        /**
         * Stores the cursor and announces it. The same cursor again does nothing, so a redelivery
         * on start sends no second notification; null invalidates both observables.
         */
        private void setCursor(@Nullable Cursor cursor) {
            if (mCursor != cursor) {
                mCursor = cursor;
                mDataValid = mCursor != null && !mCursor.isClosed();

                if (mCursor != null) {
                    mCursor.delivery(mDefaultObservable, mRecyclerObservable);
                } else {
                    mDefaultObservable.notifyInvalidated();
                    mRecyclerObservable.onInvalidated();
                }
            }
        }

        protected int getCount() {
            return mDataValid ? mCursor.getCount() : 0;
        }

        protected int getPositionById(long id) {
            return !mDataValid ? -1 : mCursor.getPositionById(id);
        }

        /**
         * No range check is made here; an invalid data set returns -1 for any position.
         */
        protected long getItemId(int position) {
            return !mDataValid ? -1 : mCursor.getIds()[position];
        }

        /**
         * Returns the cursor's own id array, or a new empty array while no valid data is held.
         */
        protected long[] getItemIds() {
            return !mDataValid ? new long[0] : mCursor.getIds();
        }

        /**
         * Copies the row at position into values through ProviderHelper.cursorRowToContentValues;
         * false when no valid data is held or the position is out of range.
         */
        protected boolean getValues(int position, @NonNull ContentValues values) {
            if (!mDataValid) {
                return false;
            }
            // A background diff moves this cursor too, so the move and the read hold its lock.
            synchronized (mCursor) {
                if (!mCursor.moveToPosition(position)) {
                    return false;
                }
                ProviderHelper.cursorRowToContentValues(mCursor, values);
            }
            return true;
        }

        /**
         * Same as the ContentValues form, filling a Bundle through
         * ProviderHelper.cursorRowToBundle.
         */
        protected boolean getValues(int position, @NonNull Bundle values) {
            if (!mDataValid) {
                return false;
            }
            // A background diff moves this cursor too, so the move and the read hold its lock.
            synchronized (mCursor) {
                if (!mCursor.moveToPosition(position)) {
                    return false;
                }
                ProviderHelper.cursorRowToBundle(mCursor, values);
            }
            return true;
        }

        /**
         * Finds the row by id and reports a change of that one row; an unknown id, which gives -1,
         * sends nothing. silent keeps plain DataSetObservers out while recycler observers are
         * still told. With no cursor the data is invalidated, with plain observers skipped when
         * silent.
         */
        protected void notifyItem(long id, Object payload, boolean silent) {
            if (mCursor != null) {
                int pos = mCursor.getPositionById(id);
                if (pos >= 0 && pos < getCount()) {
                    mCursor.notifyItem(silent ? null : mDefaultObservable, mRecyclerObservable, pos, payload);
                }
            } else {
                if (!silent) {
                    mDefaultObservable.notifyInvalidated();
                }
                mRecyclerObservable.onInvalidated();
            }
        }

        /**
         * Position form of notifyItem; out-of-range positions send nothing. With no cursor both
         * observables are invalidated whatever silent is.
         */
        protected final void notifyItem(final int pos, Object payload, final boolean silent) {
            if (mCursor != null) {
                if (pos >= 0 && pos < getCount()) {
                    mCursor.notifyItem(silent ? null : mDefaultObservable, mRecyclerObservable, pos, payload);
                }
            } else {
                mDefaultObservable.notifyInvalidated();
                mRecyclerObservable.onInvalidated();
            }
        }

        /**
         * Recycler-style observers receive item-level diffs when diffs are on, and whole changes
         * otherwise.
         */
        public final void bind(final RecyclerView.AdapterDataObserver observer) {
            mRecyclerObservable.registerObserver(observer);
        }

        public final void unbind(final RecyclerView.AdapterDataObserver observer) {
            mRecyclerObservable.unregisterObserver(observer);
        }

        /**
         * Plain observers receive only notifyChanged and notifyInvalidated.
         */
        public final void bind(final DataSetObserver observer) {
            mDefaultObservable.registerObserver(observer);
        }

        public final void unbind(final DataSetObserver observer) {
            mDefaultObservable.unregisterObserver(observer);
        }

        /**
         * Binds the RecyclerView's own internal adapter observer, so the view reacts to this data
         * set's notifications directly. If that observer cannot be found, nothing is bound.
         */
        public final void bind(@NonNull final RecyclerView recycler) {
            RecyclerView.AdapterDataObserver observer = getObserver(recycler);
            if (observer != null) {
                bind(observer);
            }
        }

        public final void unbind(@NonNull final RecyclerView recycler) {
            RecyclerView.AdapterDataObserver observer = getObserver(recycler);
            if (observer != null) {
                unbind(observer);
            }
        }

        /**
         * Binds the ViewPager's internal data set observer in the same way; nothing is bound when
         * it cannot be read.
         */
        public final void bind(@NonNull final ViewPager viewPager) {
            DataSetObserver observer = getObserver(viewPager);
            if (observer != null) {
                bind(observer);
            }
        }

        public final void unbind(@NonNull final ViewPager viewPager) {
            DataSetObserver observer = getObserver(viewPager);
            if (observer != null) {
                unbind(observer);
            }
        }

        /**
         * Reads RecyclerView's private mObserver field by reflection, restoring the field's
         * accessibility afterwards. A missing field or access failure is logged when WARN logging
         * is on, and a missing or non-matching value gives null.
         */
        private static RecyclerView.AdapterDataObserver getObserver(@NonNull RecyclerView recyclerView) {
            Field observer = null;
            Object object = null;
            try {
                observer = RecyclerView.class.getDeclaredField("mObserver");
                boolean wasAccessible = observer.isAccessible();
                if (!wasAccessible) {
                    observer.setAccessible(true);
                }
                object = observer.get(recyclerView);
                if (!wasAccessible) {
                    observer.setAccessible(false);
                }
            } catch (NoSuchFieldException e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, e);
                }
            } catch (IllegalAccessException e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, e);
                }
            }
            return object == null || !(object instanceof RecyclerView.AdapterDataObserver) ? null : ((RecyclerView.AdapterDataObserver) object);
        }

        /**
         * Same reflection read of ViewPager's private mObserver field, returning null unless the
         * value is a DataSetObserver.
         */
        @Nullable
        private static DataSetObserver getObserver(@NonNull ViewPager viewPager) {
            Field observer = null;
            Object object = null;
            try {
                observer = ViewPager.class.getDeclaredField("mObserver");
                boolean wasAccessible = observer.isAccessible();
                if (!wasAccessible) {
                    observer.setAccessible(true);
                }
                object = observer.get(viewPager);
                if (!wasAccessible) {
                    observer.setAccessible(false);
                }
            } catch (NoSuchFieldException e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, e);
                }
            } catch (IllegalAccessException e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, e);
                }
            }
            return object == null || !(object instanceof DataSetObserver) ? null : ((DataSetObserver) object);
        }

        /**
         * Loader callbacks that forward to the data set through a weak reference, so the loader
         * manager's hold on the callbacks does not keep the data set reachable. Once the data set
         * is collected, onCreateLoader returns null and the other callbacks are dropped.
         */
        private static final class Callback implements LoaderManager.LoaderCallbacks<Cursor> {
            private WeakReference<BaseDataSet> mDataSet;

            Callback(@NonNull BaseDataSet dataSet) {
                mDataSet = new WeakReference<>(dataSet);
            }

            @Override
            public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, @NonNull Bundle args) {
                BaseDataSet dataSet = mDataSet.get();
                return dataSet == null ? null : dataSet.onCreateLoader(id, args);
            }

            @Override
            public final void onLoadFinished(@NonNull android.support.v4.content.Loader<Cursor> loader, Cursor data) {
                BaseDataSet dataSet = mDataSet.get();
                if (dataSet != null) {
                    dataSet.onLoadFinished(loader, data);
                }
            }

            @Override
            public final void onLoaderReset(@NonNull android.support.v4.content.Loader<Cursor> loader) {
                BaseDataSet dataSet = mDataSet.get();
                if (dataSet != null) {
                    dataSet.onLoaderReset(loader);
                }
            }
        }
    }

    /**
     * Data set over many rows. Query methods change the shared query and take effect on the next
     * update; the public getters are BaseDataSet's reads made public.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Dir extends BaseDataSet {

        private Dir(@NonNull Builder builder) {
            super(builder);
        }

        @NonNull
        public final Dir select(@NonNull ContentSelection selection) {
            mQuery.select(selection);
            return this;
        }

        @NonNull
        public final Dir sort(boolean asc, @NonNull String... columns) {
            mQuery.sort(asc, columns);
            return this;
        }

        /**
         * Sets the row limit on the query used by the next update.
         */
        @NonNull
        public final Dir limit(@IntRange(from = 1) int limit) {
            mQuery.limit(limit);
            return this;
        }

        /**
         * Sets the row offset on the query used by the next update.
         */
        @NonNull
        public final Dir offset(@IntRange(from = 1) int offset) {
            mQuery.offset(offset);
            return this;
        }

        /**
         * Starts or restarts the load with the current query; results arrive later through the
         * bound observers.
         */
        @NonNull
        public final Dir update() {
            super.load();
            return this;
        }

        /*
        * Return actual item count
        * */
        @Override
        public final int getCount() {
            return super.getCount();
        }

        /*
        * Return actual position of item with id or -1 if Id not found
        * */
        @Override
        public final int getPositionById(long id) {
            return super.getPositionById(id);
        }

        /*
        * Return ID of item with position
        * */
        @Override
        public final long getItemId(int position) {
            return super.getItemId(position);
        }

        /*
        * Fill values from item by position
        * */
        @Override
        public final boolean getValues(int index, @NonNull ContentValues values) {
            return super.getValues(index, values);
        }

        /*
        * Fill values from item by position
        * */
        @Override
        public final boolean getValues(int index, @NonNull Bundle values) {
            return super.getValues(index, values);
        }

        /*
        * Notify observers about item change
        * */
        public final void notifyChanged(long id, Object payload, boolean silent) {
            // Reports a change of the row with this id; see BaseDataSet.notifyItem for silent and
            // missing ids.
            super.notifyItem(id, payload, silent);
        }

        /*
        * Returns all item IDs
        * */
        public final long[] getIds() {
            return super.getItemIds();
        }
    }

    /**
     * Data set over the single row chosen by Builder.build(id) or item(id); every read goes to
     * position 0.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Item extends BaseDataSet {

        private Item(@NonNull Builder builder) {
            super(builder);
        }

        /**
         * Switches the query to another row id; the change takes effect on the next update.
         */
        @NonNull
        public final Item item(@IntRange(from = 1) long id) {
            mQuery.item(id);
            return this;
        }

        @NonNull
        public final Item update() {
            super.load();
            return this;
        }

        /*
        * Fill values from item
        * */
        public final boolean getValues(@NonNull ContentValues values) {
            // False until a row has loaded, so position 0 is only read when it exists.
            return getCount() > 0 && super.getValues(0, values);
        }

        /*
        * Fill values from item
        * */
        public final boolean getValues(@NonNull Bundle values) {
            return getCount() > 0 && super.getValues(0, values);
        }

        /*
        * Notify observers about item change
        * */
        public final void notifyChanged(Object payload, boolean silent) {
            // Nothing is sent while no row is loaded.
            if (getCount() > 0) {
                super.notifyItem(0, payload, silent);
            }
        }

        /*
        * Return true if item is empty
        * */
        public final boolean isEmpty() {
            // Also true before the first load and after a failed one, since the count is 0 while
            // no valid data is held.
            return getCount() == 0;
        }
    }
}
