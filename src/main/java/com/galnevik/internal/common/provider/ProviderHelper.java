/*
 * Wraps Android content-provider access in small fluent builders and adds helpers that convert
 * cursor rows. Query, Insert, Delete and Update collect a base uri and, as each needs, a row id,
 * selection, values or ordering through chained setters that return the same builder. The provider
 * is reached only when execute is called. Each execute uses the ContentProviderClient when one was
 * given and otherwise the ContentResolver. Query turns a missing cursor into QueryException, and
 * can instead pass its parameters to a LoaderManager as a Bundle. Static methods copy a cursor row
 * into ContentValues, a Bundle or one Object, dump a cursor as text, tag a uri as coming from a
 * sync adapter, and close a client on any API level.
 */
package com.galnevik.internal.common.provider;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class ProviderHelper {
    private static final String TAG = "ProviderHelper";

    /**
     * Query parameter name that asSyncAdapter appends with the value "true"; the platform's own
     * provider contracts use the same name to tell sync-adapter writes apart from user edits.
     */
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    /**
     * Selection for matching one row by primary key; it has one placeholder, so it must be paired
     * with a one-element selection-args array holding the id as a string.
     */
    public static final String ID_SELECTION = "_id=?";
    /**
     * Same condition with the WHERE keyword in front, for raw SQL built by hand rather than passed
     * as a provider selection.
     */
    public static final String ID_SELECTION_WHERE = "WHERE " + ID_SELECTION;

    /**
     * Static helpers only; throwing here also blocks instantiation through reflection.
     */
    private ProviderHelper() {
        throw new AssertionError();
    }

    /**
     * Returns a header line with the row count, then one line per row. The cursor is left at the
     * position it had before the call.
     */
    public static String dumpCursorToString(@NonNull final Cursor cursor) {
        final StringBuilder sb = new StringBuilder();

        dumpCursor(cursor, sb);
        final String output = sb.toString();
        sb.setLength(0);
        return output;
    }

    private static void dumpCursor(
            @NonNull final Cursor cursor,
            @NonNull final StringBuilder sb
    ) {
        sb.append("Total: ").append(cursor.getCount()).append(" items\n");
        // The caller's position is saved so the walk below can start from -1 (before the first
        // row) and then put the cursor back. For example, a cursor on row 3 is walked through all
        // rows and returned to row 3.
        final int startPos = cursor.getPosition();
        cursor.moveToPosition(-1);
        while(cursor.moveToNext()) {
            dumpCurrentRow(cursor, sb);
        }
        cursor.moveToPosition(startPos);
    }

    private static void dumpCurrentRow(
            @NonNull final Cursor cursor,
            @NonNull final StringBuilder sb
    ) {
        final String[] cols = cursor.getColumnNames();
        // Each row prints as three spaces, its position and the column pairs in braces, e.g. "   0
        // {_id=5; name=a}".
        sb.append("   ").append(cursor.getPosition()).append(" {");
        for(int i = 0, len = cols.length; i < len; ++i) {
            String value;
            try {
                // getString converts numbers to text and returns null for NULL cells. Where the
                // cursor refuses the conversion, SQLiteException is caught so one bad cell does
                // not stop the dump.
                value = cursor.getString(i);
            } catch(SQLiteException ignore) {
                value = "<unprintable>";
            }
            sb.append(cols[i]).append('=').append(value).append("; ");
        }
        // The two deletions remove the trailing "; " left by the last column before the closing
        // brace is added.
        sb.deleteCharAt(sb.length() - 1);
        sb.deleteCharAt(sb.length() - 1);
        sb.append("}\n");
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class QueryException extends IOException {
        private QueryException(
                @NonNull final Uri uri
        ) {
            this(createMessage(uri));
        }

        private QueryException() {
            super();
        }

        private QueryException(final String message) {
            super(message);
        }

        private QueryException(final String message, final Throwable cause) {
            super(message, cause);
        }

        private QueryException(final Throwable cause) {
            super(cause);
        }

        @NonNull
        private static String createMessage(
                @NonNull final Uri uri
        ) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Can't obtain cursor for ").append(uri.toString()).append('.');
            final String output = sb.toString();
            sb.setLength(0);
            return output;
        }

        private static void throwMeBaby(
                @NonNull final Uri uri
        ) throws QueryException {
            throw new QueryException(uri);
        }
    }

    /**
     * Copies every column of the cursor's current row into values under its column name and
     * returns the same object. Keys already in values are overwritten or kept. Floats are stored
     * as Double and integers as Long, whatever width the column had.
     */
    @NonNull
    public static ContentValues cursorRowToContentValues(
            @NonNull final Cursor cursor,
            @NonNull final ContentValues values
    ) {
        final String[] cols = cursor.getColumnNames();
        for(int i = 0, len = cols.length; i < len; ++i) {
            final String name = cursor.getColumnName(i);
            switch(cursor.getType(i)) {
                case android.database.Cursor.FIELD_TYPE_NULL:
                    // A NULL cell is kept as an explicit null entry, so an update built from these
                    // values would set the column to NULL rather than skip it.
                    values.putNull(name);
                    break;
                case android.database.Cursor.FIELD_TYPE_BLOB:
                    values.put(name, cursor.getBlob(i));
                    break;
                case android.database.Cursor.FIELD_TYPE_STRING:
                    values.put(name, cursor.getString(i));
                    break;
                case android.database.Cursor.FIELD_TYPE_FLOAT:
                    values.put(name, cursor.getDouble(i));
                    break;
                case android.database.Cursor.FIELD_TYPE_INTEGER:
                    values.put(name, cursor.getLong(i));
                    break;
            }
        }
        return values;
    }

    /**
     * Does what the ContentValues copy does but for a Bundle. The cursor must already be on a row.
     */
    @NonNull
    public static Bundle cursorRowToBundle(
            @NonNull final Cursor cursor,
            @NonNull final Bundle bundle
    ) {
        final String[] cols = cursor.getColumnNames();
        for(int i = 0, len = cols.length; i < len; ++i) {
            final String name = cursor.getColumnName(i);
            switch(cursor.getType(i)) {
                case android.database.Cursor.FIELD_TYPE_NULL:
                    // Bundles have no typed null, so a NULL cell removes the key instead. A bundle
                    // reused across rows therefore loses a value from a previous row rather than
                    // keeping it.
                    bundle.remove(name);
                    break;
                case android.database.Cursor.FIELD_TYPE_BLOB:
                    bundle.putByteArray(name, cursor.getBlob(i));
                    break;
                case android.database.Cursor.FIELD_TYPE_STRING:
                    bundle.putString(name, cursor.getString(i));
                    break;
                case android.database.Cursor.FIELD_TYPE_FLOAT:
                    bundle.putDouble(name, cursor.getDouble(i));
                    break;
                case android.database.Cursor.FIELD_TYPE_INTEGER:
                    bundle.putLong(name, cursor.getLong(i));
                    break;
            }
        }
        return bundle;
    }

    /**
     * Returns byte[], String, Double or Long according to the cell's type. A NULL cell matches no
     * case and gives null.
     */
    public static Object cursorRowToObject(@NonNull final Cursor cursor, final int columnIndex) {
        Object res = null;
        switch(cursor.getType(columnIndex)) {
            case android.database.Cursor.FIELD_TYPE_BLOB:
                res = cursor.getBlob(columnIndex); break;
            case android.database.Cursor.FIELD_TYPE_STRING:
                res = cursor.getString(columnIndex); break;
            case android.database.Cursor.FIELD_TYPE_FLOAT:
                res = cursor.getDouble(columnIndex); break;
            case android.database.Cursor.FIELD_TYPE_INTEGER:
                res = cursor.getLong(columnIndex); break;
        }
        return res;
    }

    /**
     * Appends caller_is_syncadapter=true to the builder and returns the same builder, for further
     * chaining or build().
     */
    public static Uri.Builder asSyncAdapter(@NonNull final Uri.Builder builder) {
        return builder.appendQueryParameter(CALLER_IS_SYNCADAPTER, "true");
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Query {
        private final Uri mUri;
        private long mId;
        private String[] mProjection;
        private ContentSelection mSelection;
        private String mSortOrder;
        private int mLimit;
        private int mOffset;

        public Query(
                @NonNull final Uri uri
        ) {
            mId = -1L;
            mProjection = null;
            mSelection = null;
            mSortOrder = null;
            mLimit = -1;
            mOffset = -1;
            mUri = uri;
        }

        @NonNull
        public final Query item(
                final long id
        ) {
            mId = id;
            return Query.this;
        }

        @NonNull
        public final Query columns(
                @NonNull final String... columns
        ) {
            mProjection = columns;
            return Query.this;
        }

        @NonNull
        public final Query select(
                @NonNull final ContentSelection selection
        ) {
            mSelection = selection;
            return Query.this;
        }

        @NonNull
        @SuppressWarnings("SameParameterValue")
        public final Query sort(
                final boolean ascending,
                @NonNull final String... columns
        ) {
            // Columns are joined with commas and the direction is added once at the end. In SQL it
            // then binds only to the last column: sort(false, "a", "b") gives "a,b DESC", with a
            // still ascending.
            mSortOrder = TextUtils.join(",", columns) + " " + (ascending ? "ASC" : "DESC");
            return Query.this;
        }

        @NonNull
        public final Query limit(
                @IntRange(from = 1) final int limit
        ) {
            // Values below 1 are ignored and the previous limit stays, so limit(0) on a fresh
            // query leaves it unset at -1. offset follows the same rule.
            if(limit > 0) {
                mLimit = limit;
            }
            return Query.this;
        }

        @NonNull
        public final Query offset(
                @IntRange(from = 1) final int offset
        ) {
            if(offset > 0) {
                mOffset = offset;
            }
            return Query.this;
        }

        @NonNull
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private Cursor execute(
                @Nullable final ContentResolver cr,
                @Nullable final ContentProviderClient cpc,
                @NonNull final CancellationSignal cs
        ) throws QueryException {
            final String sel = (mSelection != null) ? mSelection.getSelection() : null;
            final String[] args = (mSelection != null) ? mSelection.getSelectionArgs() : null;
            // LIMIT and OFFSET travel inside the sort-order string because query() has no separate
            // parameters for them. For example, sort(true, "name"), limit(10) and offset(20) give
            // "name ASC LIMIT 10 OFFSET 20". The provider must place the sort order verbatim after
            // ORDER BY for this to work. With none of the three set, the provider gets null and
            // keeps its default ordering.
            final String sortOrder = (mSortOrder == null && mLimit <= 0 && mOffset <= 0) ? null : mSortOrder
                    + ((mLimit > 0)? " LIMIT " + mLimit : "")
                    + ((mOffset > 0)? " OFFSET " + mOffset : "");
            // The uri is put together here rather than in item(), so a later item() call still
            // takes effect on the next execute.
            final Uri uri = ((mId != -1L) ? ContentUris.withAppendedId(mUri, mId) : mUri)
                    .buildUpon().build();
            Cursor cursor = null;
            if(cpc != null) {
                try {
                    cursor = cpc.query(uri, mProjection, sel, args, sortOrder, cs);
                } catch(final RemoteException re) {
                    // A RemoteException is logged only when WARN logging is enabled for this tag.
                    // Either way, cursor stays null and the call ends in QueryException.
                    if(Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, re);
                    }
                }
            } else if(cr != null) {
                cursor = cr.query(uri, mProjection, sel, args, sortOrder, cs);
            }
            if(cursor != null) {
                return cursor;
            }
            // Reached when the provider returned no cursor, the remote call failed, or neither a
            // client nor a resolver was given.
            throw new QueryException(uri);
        }

        @NonNull
        public final Cursor execute(
                @NonNull final ContentResolver cr,
                @NonNull final CancellationSignal cs
        ) throws QueryException {
            // Uses the resolver, which finds the provider on each call.
            return execute(cr, null, cs);
        }

        @NonNull
        public final Cursor execute(
                @NonNull final ContentProviderClient cpc,
                @NonNull final CancellationSignal cs
        ) throws QueryException {
            // Uses a client the caller already holds; the caller must still close it, e.g. with
            // closeCompat.
            return execute(null, cpc, cs);
        }

        /**
         * Packs the query into a Bundle under fixed keys, and the loader created by the callback
         * must read the same keys. Only the plain sort order goes in, so a limit or offset set on
         * this query is not part of the bundle.
         */
        public final Loader<DataSet.Cursor> load(
                @NonNull final LoaderManager lm,
                final int loaderId,
                @NonNull final LoaderManager.LoaderCallbacks<DataSet.Cursor> callback,
                @Nullable final Loader<DataSet.Cursor> loader,
                final long throttleMs,
                final boolean diffs,
                final boolean moves
        ) {
            final Uri uri = (mId != -1L) ? ContentUris.withAppendedId(mUri, mId) : mUri;
            final String[] proj = mProjection;
            final String sel = (mSelection != null) ? mSelection.getSelection() : null;
            final String[] args = (mSelection != null) ? mSelection.getSelectionArgs() : null;
            final String sort = mSortOrder;
            final Bundle b = new Bundle();
            b.putParcelable("content", uri);
            b.putStringArray("columns", proj);
            b.putString("select", sel);
            b.putStringArray("selargs", args);
            b.putString("sorting", sort);
            // A throttle of -1 means none and leaves the key out.
            if(throttleMs != -1L) {
                b.putLong("throttle", throttleMs);
            }
            if(diffs) {
                b.putBoolean("calc_diffs", true);
                // Move detection is requested only together with diffs; moves without diffs add
                // nothing.
                if(moves) {
                    b.putBoolean("calc_moves", true);
                }
            }
            // A non-null loader only chooses the call. restartLoader drops the existing loader and
            // builds a new one from this bundle. initLoader reuses a loader already running under
            // loaderId and ignores the new bundle.
            return (loader != null) ? lm.restartLoader(loaderId, b, callback) :
                    lm.initLoader(loaderId, b, callback);
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Insert {
        private final Uri mUri;
        private final ContentResolver mContentResolver;
        private final ContentProviderClient mContentProviderClient;
        private ContentValues mValues;

        /**
         * Private so that only the two public constructors, each with one non-null target, can
         * create an Insert.
         */
        private Insert(
                @NonNull final Uri uri,
                @Nullable final ContentResolver cr,
                @Nullable final ContentProviderClient cpc
        ) {
            mValues = null;
            mUri = uri;
            mContentResolver = cr;
            mContentProviderClient = cpc;
        }

        public Insert(
                @NonNull final Uri uri,
                @NonNull final ContentResolver cr
        ) {
            this(uri, cr, null);
        }

        public Insert(
                @NonNull final Uri uri,
                @NonNull final ContentProviderClient cpc
        ) {
            this(uri, null, cpc);
        }

        @NonNull
        public final Insert values(
                @NonNull final ContentValues values
        ) {
            // The values object is held, not copied, so changes made to it before execute are
            // sent.
            mValues = values;
            return Insert.this;
        }

        /**
         * The new row id is read from the last path segment of the uri the provider returns; a
         * rejected insert (no uri) gives -1. RemoteException can only come from the client path.
         */
        public final long execute() throws RemoteException {
            final Uri uri = mUri.buildUpon().build();
            final Uri result = (mContentProviderClient != null)
                    ? mContentProviderClient.insert(uri, mValues)
                    : mContentResolver.insert(uri, mValues);
            return (result != null) ? ContentUris.parseId(result) : -1L;
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Delete {
        private final Uri mUri;
        private final ContentResolver mContentResolver;
        private final ContentProviderClient mContentProviderClient;
        private long mId;
        private ContentSelection mSelection;

        private Delete(
                @NonNull final Uri uri,
                @Nullable final ContentResolver cr,
                @Nullable final ContentProviderClient cpc
        ) {
            mId = -1L;
            mSelection = null;
            mUri = uri;
            mContentResolver = cr;
            mContentProviderClient = cpc;
        }

        public Delete(
                @NonNull final Uri uri,
                @NonNull final ContentResolver cr
        ) {
            this(uri, cr, null);
        }

        public Delete(
                @NonNull final Uri uri,
                @NonNull final ContentProviderClient cpc
        ) {
            this(uri, null, cpc);
        }

        @NonNull
        public final Delete item(
                final long id
        ) {
            mId = id;
            return Delete.this;
        }

        @NonNull
        public final Delete select(
                @NonNull final ContentSelection selection
        ) {
            mSelection = selection;
            return Delete.this;
        }

        /**
         * With no selection set, null selection and args are passed, and the provider decides
         * which rows the uri alone covers.
         */
        public final int execute() throws RemoteException {
            final String sel = (mSelection != null) ? mSelection.getSelection() : null;
            final String[] args = (mSelection != null) ? mSelection.getSelectionArgs() : null;
            final Uri uri = ((mId != -1L) ? ContentUris.withAppendedId(mUri, mId) : mUri)
                    .buildUpon().build();
            return (mContentProviderClient != null)
                    ? mContentProviderClient.delete(uri, sel, args)
                    : mContentResolver.delete(uri, sel, args);
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Update {
        private final Uri mUri;
        private final ContentResolver mContentResolver;
        private final ContentProviderClient mContentProviderClient;
        private long mId;
        private ContentValues mValues;
        private ContentSelection mSelection;

        private Update(
                @NonNull final Uri uri,
                @Nullable final ContentResolver cr,
                @Nullable final ContentProviderClient cpc
        ) {
            mId = -1L;
            mValues = null;
            mSelection = null;
            mUri = uri;
            mContentResolver = cr;
            mContentProviderClient = cpc;
        }

        public Update(
                @NonNull final Uri uri,
                @NonNull final ContentResolver cr
        ) {
            this(uri, cr, null);
        }

        public Update(
                @NonNull final Uri uri,
                @NonNull final ContentProviderClient cpc
        ) {
            this(uri, null, cpc);
        }

        @NonNull
        public final Update item(
                final long id
        ) {
            mId = id;
            return Update.this;
        }

        @NonNull
        public final Update values(
                @NonNull final ContentValues values
        ) {
            mValues = values;
            return Update.this;
        }

        @NonNull
        public final Update select(
                @NonNull final ContentSelection selection
        ) {
            mSelection = selection;
            return Update.this;
        }

        public final int execute() throws RemoteException {
            final String sel = (mSelection != null) ? mSelection.getSelection() : null;
            final String[] args = (mSelection != null) ? mSelection.getSelectionArgs() : null;
            final Uri uri = ((mId != -1L) ? ContentUris.withAppendedId(mUri, mId) : mUri)
                    .buildUpon().build();
            // The client is preferred when present, and its RemoteException goes to the caller.
            // The resolver path relies on the target fixed at construction.
            return (mContentProviderClient != null)
                    ? mContentProviderClient.update(uri, mValues, sel, args)
                    : mContentResolver.update(uri, mValues, sel, args);
        }
    }

    /*
     * CPC.close() ---------------------------------------------------------------------------
     */

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static void closeNougat(
            @NonNull final ContentProviderClient client
    ) {
        // ContentProviderClient implements AutoCloseable from API 24, and close() is the
        // replacement for release().
        client.close();
    }

    @SuppressWarnings("deprecation")
    private static void closeBase(
            @NonNull final ContentProviderClient client
    ) {
        // release() is the only way to free the client before API 24; it is deprecated from then
        // on.
        client.release();
    }

    /**
     * Frees the client on any API level by choosing close() or release() at run time. Call once
     * per acquired client, after the last query or change made through it.
     */
    public static void closeCompat(
            @NonNull final ContentProviderClient client
    ) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            closeNougat(client);
        } else {
            closeBase(client);
        }
    }
}
