/*
 * Gives a content provider one SQLite database and wraps each insert, update and delete in a
 * transaction on the helper's writable database. The final public methods open the transaction and
 * call the matching abstract hook. They mark success only if the hook returns, and end the
 * transaction in a finally block, so a hook that throws rolls its writes back. Whether the caller
 * is a sync adapter is read from the URI and passed to every hook. onCreate must run before any
 * write, since the helper comes from it; query and getType are left to the subclass without this
 * wrapping.
 */
package com.norleria.android.collection;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * A content provider over one SQLite database whose inserts, updates and deletes each run in a
 * transaction; a subclass does the work in the *InTransaction methods.
 */
public abstract class SQLiteContentProvider extends android.content.ContentProvider {
    /**
     * Null until onCreate; every write method dereferences it.
     */
    private SQLiteOpenHelper mOpenHelper;

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(@NonNull Uri uri, @NonNull ContentValues values, boolean callerIsSyncAdapter);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter);

    @Override
    public boolean onCreate() {
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public final Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Only a normal return reaches setTransactionSuccessful; an exception skips it, and
            // endTransaction in the finally block then rolls back.
            final Uri result = insertInTransaction(uri, values, isCallerSyncAdapter(uri));
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public final int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int result = updateInTransaction(uri, values, selection, selectionArgs, isCallerSyncAdapter(uri));
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public final int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int result = deleteInTransaction(uri, selection, selectionArgs, isCallerSyncAdapter(uri));
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A missing parameter counts as false; getBooleanQueryParameter treats "false" and "0", in any
     * case, as false and any other value as true.
     */
    private static boolean isCallerSyncAdapter(@NonNull Uri uri) {
        return uri.getBooleanQueryParameter(ContentProvider.CALLER_IS_SYNC_ADAPTER, false);
    }
}
