/*
 * Routes content URIs under the authority com.norleria.android.provider to the TableInstance
 * entries in TABLES, which here hold one FilesTableHelper. URI_MATCHER maps both a table's URI and
 * its row URI to the table's index. getTableByUri turns that index into a table, or null for an
 * unknown URI. Every insert, update, delete and query first checks the URI's query parameter names
 * against the provider-wide set and the table's own set, throwing IllegalArgumentException on any
 * other name. onCreate opens the database through the DatabaseHelper singleton and hands each
 * table its database handles.
 */
package com.norleria.android.collection;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public final class ContentProvider extends SQLiteContentProvider {
    static final String COMPANY = "norleria";

    //region transaction type
    private static final int TRANSACTION_QUERY = 0;
    private static final int TRANSACTION_INSERT = 1;
    private static final int TRANSACTION_UPDATE = 2;
    private static final int TRANSACTION_DELETE = 3;
    //endregion

    //region account column
    public static final String AUTHORITY = "com.norleria.android.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String CALLER_IS_SYNC_ADAPTER = "caller_is_sync_adapter";
    public static final String CALLER_IS_SYNC_CLIENT = "caller_is_sync_client";
    public static final String ACCOUNT_NAME = "authAccount";
    public static final String ACCOUNT_TYPE = "accountType";
    private static final String ACCOUNT_SELECTION_PREFIX = ACCOUNT_NAME + "=? AND " +
            ACCOUNT_TYPE + "=?";
    //endregion

    //region table children
    private static final TableInstance[] TABLES = new TableInstance[]{
            new FilesTableHelper()
    };
    //endregion

    //region matchers
    /**
     * Matches a URI to the index of its table in {@link #TABLES}.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH) {
        {
            for (int i = 0; i < TABLES.length; i++) {
                TableInstance tableTypes = TABLES[i];
                String table = tableTypes.addUris(AUTHORITY);
                addURI(AUTHORITY, table, i);
                addURI(AUTHORITY, table + "/#", i);
            }
        }
    };
    //endregion

    //region account query
    /**
     * query parameters allowed for every table
     */
    private static final HashSet<String> ALLOWED_QUERY_PARAMETERS = new HashSet<String>() {
        {
            add(ACCOUNT_NAME);
            add(ACCOUNT_TYPE);
            add(CALLER_IS_SYNC_ADAPTER);
            add(CALLER_IS_SYNC_CLIENT);
        }
    };
    //endregion

    @Override
    protected final SQLiteOpenHelper getDatabaseHelper(Context context) {
        // Every call returns the same process-wide helper, so all tables share one database.
        return DatabaseHelper.getInstance(context);
    }

    @Override
    public final boolean onCreate() {
        boolean onCreate = super.onCreate();
        SQLiteOpenHelper helper = getDatabaseHelper(getContext());
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        SQLiteDatabase readableDatabase = helper.getReadableDatabase();
        for (TableInstance table : TABLES)
            table.onCreate(writableDatabase,readableDatabase);
        return onCreate;
    }

    @Override
    protected final Uri insertInTransaction(@NonNull Uri uri, @NonNull ContentValues values, boolean callerIsSyncAdapter) {
        TableInstance table = getTableByUri(uri);
        // An unknown URI skips validation; either way the result is null.
        if (table != null)
            validateQueryParameters(table.getAllowedQueryParams(), uri.getQueryParameterNames());
        return null;
    }

    @Override
    protected final int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        // The result is -1 for an unknown URI and 0 once a table matches and its parameters pass.
        int res = -1;
        TableInstance table = getTableByUri(uri);
        if (table == null) {
        } else {
            res = 0;
            validateQueryParameters(table.getAllowedQueryParams(), uri.getQueryParameterNames());
        }
        return res;
    }

    @Override
    protected final int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        int res = -1;
        TableInstance table = getTableByUri(uri);
        if (table == null) {
        } else {
            res = 0;
            validateQueryParameters(table.getAllowedQueryParams(), uri.getQueryParameterNames());
        }
        return res;
    }

    @Override
    @   Nullable
    public final Cursor query(@NonNull Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        {
            TableInstance table = getTableByUri(uri);
            if (table != null) {
                validateQueryParameters(table.getAllowedQueryParams(), uri.getQueryParameterNames());
            }
        }
        // The cursor is never assigned, so the result is null for every URI; validation can still
        // throw.
        return cursor;
    }

    @Override
    @Nullable
    public final String getType(@NonNull Uri uri) {
        TableInstance table = getTableByUri(uri);
        // The table's own matcher picks the kind. For example, .../files gives TYPE_DIR and
        // vnd.android.cursor.dir/vnd.norleria.file, while an unmatched URI gives null.
        return table == null ? null : table.getType(table.getCode(uri));
    }

    @Override
    @NonNull
    public String[] getStreamTypes(@NonNull Uri uri, @NonNull String mimeTypeFilter) {
        TableInstance table = getTableByUri(uri);
        // an unknown URI has no stream types
        return table == null ? new String[0] : table.getStreamTypes(table.getCode(uri), mimeTypeFilter);
    }

    @CheckResult
    @Nullable
    private static TableInstance getTableByUri(@NonNull Uri uri) {
        TableInstance table = null;
        try {
            // An unmatched URI gives UriMatcher.NO_MATCH, which is -1. TABLES[-1] throws
            // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException, so it is
            // caught below and null is returned.
            table = TABLES[URI_MATCHER.match(uri)];
        } catch (IndexOutOfBoundsException e) {
            // no table matches the URI
        }
        return table;
    }

    private static void validateQueryParameters(@NonNull HashSet<String> allowedQueryParams, @NonNull Set<String> queryParams) {
        for (String v : queryParams) {
            // For example, ?authAccount=a&limit=5 throws on "limit", because neither set holds it.
            if (!(ALLOWED_QUERY_PARAMETERS.contains(v) || allowedQueryParams.contains(v)))
                throw new IllegalArgumentException("Invalid URI parameter: " + v);
        }
    }

    private void verifyTransactionAllowed(@NonNull FilesTableHelper table, @NonNull Uri uri, int type, ContentValues values,
                                          String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {

        // true when the URI addresses a single row
        final boolean selectionForApplication = table.getCode(uri) == TableInstance.TYPE_ITEM;

        // Queries skip every check below; all writes go through the selection, sync-adapter and
        // column rules.
        if (type != TRANSACTION_QUERY) {
            if (type == TRANSACTION_UPDATE || type == TRANSACTION_DELETE) {
                // With the defaults, both rules hold: an update or delete of /files/5 with a
                // selection throws, and an update or delete of /files without one throws.
                if (!TextUtils.isEmpty(selection)) {
                    // A single row cannot be narrowed down by a selection
                    if (selectionForApplication && table.selectionNotAllowedForItems()) {
                        throw new IllegalArgumentException("Selection not permitted for " + uri);
                    }
                } else if (!selectionForApplication && table.selectionRequiredForDirs()) {
                    // A whole table cannot be changed without a selection
                    throw new IllegalArgumentException("Selection must be specified for " + uri);
                }
            }

            // The default is false, so non-sync callers may write unless a table overrides it.
            if (!callerIsSyncAdapter && table.writingAllowedOnlyForSyncAdapter()) {
                throw new IllegalArgumentException("Only sync adapters may write using " + uri);
            }

            if (callerIsSyncAdapter) {
                // Only sync adapters must name an account.
                verifyHasAccount(uri, selection, selectionArgs);
            }

            switch (type) {
                case TRANSACTION_INSERT:
                case TRANSACTION_UPDATE:
                    // Both column lists default to empty arrays, so no key is rejected unless a
                    // table overrides them.
                    verifyColumns(values, table);
                    verifyNoSyncColumns(values, table);
                    break;
                default:
                    break;
            }
        }
    }

    private static void verifyColumns(ContentValues values, TableInstance table) {
        // Null or empty values have nothing to check and pass.
        if (values == null || values.size() == 0) {
            return;
        }
        String[] columns = table.getProviderWritableColumns();
        for (String column : columns) {
            if (values.containsKey(column)) {
                throw new IllegalArgumentException("Only the provider may write to " + column);
            }
        }
    }

    private static void verifyNoSyncColumns(ContentValues values, TableInstance table) {
        if (values == null || values.size() == 0) {
            return;
        }


        String[] columns = table.getSyncWritableColumns();
        for (String column : columns) {
            if (values.containsKey(column)) {
                throw new IllegalArgumentException(
                        "Only sync adapters may write to " + column);
            }
        }
    }



    //region account
    /**
     * Ensures that the URI query parameters or, failing that, the selection arguments
     * name a non-empty account and account type.
     *
     * @throws IllegalArgumentException if no account name or account type is given
     */
    private void verifyHasAccount(@NonNull Uri uri,
                                  String selection,
                                  String[] selectionArgs) {
        String accountName = getQueryParameter(uri, ACCOUNT_NAME);
        String accountType = getQueryParameter(uri, ACCOUNT_TYPE);
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
            // Fall back to the account given in the selection arguments.
            if (selection != null && selection.startsWith(ACCOUNT_SELECTION_PREFIX)) {
                // A selection starting with "authAccount=? AND accountType=?" is read as name then
                // type from the first two arguments; fewer than two arguments throws
                // ArrayIndexOutOfBoundsException.
                accountName = selectionArgs[0];
                accountType = selectionArgs[1];
            }
        }
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException("Sync adapters must specify an account and "
                    + "account type: " + uri);
        }
    }

    /**
     * Scans the encoded query by hand. For "authAccount=a%20b&accountType=t" and the parameter
     * authAccount, the match at 0 moves the index to 11, which holds '='. The value then runs from
     * 12 up to the '&' at 17, giving "a%20b", which decodes to "a b".
     */
    private static
    @Nullable
    String getQueryParameter(Uri uri, String parameter) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }
        int queryLength = query.length();
        int parameterLength = parameter.length();
        int index = 0;
        while (true) {
            index = query.indexOf(parameter, index);
            if (index == -1) {
                return null;
            }
            index += parameterLength;
            // The name ends the query with no '=' after it, so there is no value.
            if (queryLength == index) {
                return null;
            }
            // A match not followed by '=' is skipped, and the search resumes after it.
            if (query.charAt(index) == '=') {
                break;
            }
        }
        index++;
        int ampIndex = query.indexOf('&', index);
        String value = ampIndex == -1 ? query.substring(index) : query.substring(index, ampIndex);
        return Uri.decode(value);
    }
    //endregion
}
