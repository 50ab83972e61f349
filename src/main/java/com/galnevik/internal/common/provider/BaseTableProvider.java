/*
 * Abstract base for one SQLite table exposed through a content provider. Subclasses supply the
 * table and row names, the column index map, the writable-column sets and a compiled insert
 * statement. This class registers the table's directory and item URIs, derives their MIME types
 * and runs id-based and selection-based queries, inserts, updates and deletes. onCreate must run
 * before any database call: it stores the readable and writable handles and compiles the delete
 * and _data lookup statements, which onDestroy closes. The nested Builder writes a CREATE TABLE
 * script while filling the column map and the sync and provider column sets that later calls rely
 * on.
 */
package com.galnevik.internal.common.provider;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseTableProvider {
    public static final String DESC_SORT_ORDER_SUFFIX = " DESC";
    public static final String ASC_SORT_ORDER_SUFFIX = " ASC";
    /**
     * Codes that mUriMatcher returns for the table path and for table/<id>, also used as keys by
     * getType.
     */
    public static final int TYPE_DIR = 0;
    public static final int TYPE_ITEM = 1;
    /**
     * addUris joins these prefixes with the second package segment, a dot and the row name.
     */
    private static final String CONTENT_TYPE_PREFIX = "vnd.android.cursor.dir/vnd.";
    private static final String CONTENT_ITEM_TYPE_PREFIX = "vnd.android.cursor.item/vnd.";
    private static final String PRIMARY_KEY_AUTOINCREMENT = "INTEGER PRIMARY KEY AUTOINCREMENT";
    protected static final String UNIQUE = "UNIQUE";
    protected static final String NOT_NULL = "NOT NULL";
    protected static final String NOT_NULL_UNIQUE = "NOT NULL UNIQUE";
    private SQLiteDatabase mReadableDatabase = null;
    private SQLiteDatabase mWritableDatabase = null;
    private String mContentType = null;
    private String mContentItemType = null;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * The instance initializer runs while this field is set up, inside BaseTableProvider's
     * constructor and before any subclass field is assigned, so an override of
     * getSupportedQueryParams must not read subclass instance state.
     */
    private final HashSet<String> mAllowedQueryParameters = new HashSet<String>() {{
        String queries[] = getSupportedQueryParams();
        for (String query : queries) add(query);
    }};
    /**
     * Both are compiled in onCreate; mGetDataStatement stays null when the table has no _data
     * column.
     */
    private SQLiteStatement mDeleteStatement = null;
    private SQLiteStatement mGetDataStatement = null;

    @NonNull
    protected String[] getSupportedQueryParams() {
        return new String[]{};
    }

    @NonNull
    public abstract SQLiteStatement getInsertStatement();

    @NonNull
    public abstract ArrayMap<String, Integer> getColumnsMap();

    @NonNull
    public abstract String getTableName();

    @NonNull
    public abstract String getRowName();

    @NonNull
    public abstract Set<String> getProviderWritableColumns();

    @NonNull
    public abstract Set<String> getSyncWritableColumns();

    /**
     * Until this has run, getCode returns UriMatcher.NO_MATCH for every URI and getType returns
     * null. "#" in the item pattern matches only a numeric path segment.
     */
    public final String addUris(@NonNull final String authority) {
        final String company = getCompanyName();
        final String table = getTableName();
        final String row = getRowName();

        mUriMatcher.addURI(authority, table, BaseTableProvider.TYPE_DIR);
        mUriMatcher.addURI(authority, table + "/#", BaseTableProvider.TYPE_ITEM);

        mContentType = BaseTableProvider.CONTENT_TYPE_PREFIX + company + "." + row;
        mContentItemType = BaseTableProvider.CONTENT_ITEM_TYPE_PREFIX + company + "." + row;
        return table;
    }

    /**
     * Returns the text between the first and second dots of the literal: firstDot is 3, so the
     * substring runs from index 4 up to the dot at 12.
     */
    public static String getCompanyName() {
        String packageString = "com.galnevik.internal.common";
        // com.galnevik.internal.common
        int firstDot = packageString.indexOf(".");
        int startSecondSubstring = firstDot + 1;
        int secondDot = packageString.indexOf(".", startSecondSubstring);
        return packageString.substring(startSecondSubstring, secondDot);
    }

    public boolean writingAllowedOnlyForSyncAdapter() {
        return true;
    }

    public final boolean isItem(@NonNull final Uri uri) {
        return getCode(uri) == BaseTableProvider.TYPE_ITEM;
    }

    /**
     * An unregistered URI gives UriMatcher.NO_MATCH, which is -1, so isItem is false for it.
     */
    public final int getCode(@NonNull final Uri uri) {
        return mUriMatcher.match(uri);
    }

    /**
     * The live set is returned, so a caller that changes it changes what this provider allows.
     */
    @NonNull
    public final HashSet<String> getAllowedQueryParams() {
        return mAllowedQueryParameters;
    }

    /**
     * Any code other than TYPE_DIR or TYPE_ITEM, including NO_MATCH, gives null.
     */
    @Nullable
    public final String getType(final int type) {
        switch (type) {
            case BaseTableProvider.TYPE_DIR: {
                return mContentType;
            }
            case BaseTableProvider.TYPE_ITEM: {
                return mContentItemType;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Looks up one row by id with the id bound as a parameter. For columns {"a", "b"} on table t
     * the SQL is "SELECT a, b FROM t WHERE _id=?".
     */
    @NonNull
    public Cursor query(@NonNull final String _id,
                        @Nullable final String[] columns,
                        @Nullable final CancellationSignal signal) {
        // CancellationSignal exists only from Jelly Bean on; on older releases the signal is
        // ignored and the query runs without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (signal != null) signal.throwIfCanceled();
        }
        // Unknown names throw IllegalArgumentException before any SQL is built.
        checkColumns(columns);
        String sql = "SELECT ";
        // A null or empty projection selects every column.
        if (columns == null || columns.length == 0) sql += "* ";
        else sql = appendColumns(sql, columns);
        sql += "FROM " + getTableName() + " WHERE _id=?";

        return rawQueryCompat(sql, new String[]{_id}, signal);
    }

    private Cursor rawQueryCompat(final String sql, final String[] selectionArgs, final CancellationSignal signal) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return rawQueryJellyBean(sql, selectionArgs, signal);
        } else {
            return rawQueryBase(sql, selectionArgs);
        }
    }

    private Cursor rawQueryBase(final String sql, final String[] selectionArgs) {
        // mReadableDatabase is null before onCreate, so every query path needs onCreate to have
        // run first.
        return mReadableDatabase.rawQuery(sql, selectionArgs);
    }

    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
    private Cursor rawQueryJellyBean(final String sql, final String[] selectionArgs, final CancellationSignal signal) {
        return mReadableDatabase.rawQuery(sql, selectionArgs, signal);
    }

    /**
     * Column names are checked, but the selection text is passed on as given, with its arguments
     * bound to its placeholders; grouping, having and limit are always null.
     */
    @NonNull
    public Cursor query(@Nullable final String selection,
                        @Nullable final String[] selectionArgs,
                        @Nullable final String sortOrder,
                        @Nullable final String[] columns,
                        @Nullable final CancellationSignal signal) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (signal != null) signal.throwIfCanceled();
        }

        checkColumns(columns);
        final SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(getTableName());
        return queryCompat(sqLiteQueryBuilder,
                mReadableDatabase,
                columns, selection,
                selectionArgs, null, null,
                sortOrder, null, signal);
    }

    private Cursor queryCompat(final SQLiteQueryBuilder queryBuilder,
                               final SQLiteDatabase database,
                               final String projectionIn[],
                               final String selection,
                               final String selectionArgs[],
                               final String groupBy,
                               final String having,
                               final String sortOrder,
                               final String limit,
                               final CancellationSignal signal) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return queryJellyBean(queryBuilder, database, projectionIn, selection, selectionArgs, groupBy,
                    having, sortOrder, limit, signal);
        } else {
            return queryBase(queryBuilder, database, projectionIn, selection, selectionArgs, groupBy,
                    having, sortOrder, limit);
        }
    }

    private Cursor queryBase(final SQLiteQueryBuilder queryBuilder,
                             final SQLiteDatabase database,
                             final String projectionIn[],
                             final String selection,
                             final String selectionArgs[],
                             final String groupBy,
                             final String having,
                             final String sortOrder,
                             final String limit) {
        return queryBuilder.query(getReadableDatabase(), projectionIn, selection, selectionArgs,
                groupBy, having, sortOrder, limit);
    }

    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
    private Cursor queryJellyBean(final SQLiteQueryBuilder queryBuilder,
                                  final SQLiteDatabase database,
                                  final String projectionIn[],
                                  final String selection,
                                  final String selectionArgs[],
                                  final String groupBy,
                                  final String having,
                                  final String sortOrder,
                                  final String limit,
                                  final CancellationSignal cancellationSignal) {
        return queryBuilder.query(getReadableDatabase(), projectionIn, selection, selectionArgs,
                groupBy, having, sortOrder, limit, cancellationSignal);
    }

    /**
     * The constructor always adds _id first, so _id gets index 1 and each later column the next
     * index. insert binds every value at its column's index, so the insert statement's
     * placeholders must follow the order in which columns are added here.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    protected static final class Builder {
        private final StringBuilder mScriptBuilder;
        private final ArrayMap<String, Integer> mColumnsMap;
        private final Set<String> mProviderColumns;
        private final Set<String> mSyncColumns;

        public Builder(@NonNull final String table,
                       @NonNull final ArrayMap<String, Integer> columnsMap,
                       @NonNull final Set<String> providerColumns,
                       @NonNull final Set<String> syncColumns) {
            mScriptBuilder = new StringBuilder("CREATE TABLE " + table + " (");
            mColumnsMap = columnsMap;
            mProviderColumns = providerColumns;
            mSyncColumns = syncColumns;

            // Level 2 places _id in the provider-writable set.
            column(new Column("_id", BaseTableProvider.PRIMARY_KEY_AUTOINCREMENT)
                    .desc(BaseTableProvider.NOT_NULL_UNIQUE)
                    .level(2));
        }

        public final Builder column(@NonNull final Column column) {
            // Indexes are 1-based: the first column added after _id gets 2.
            mColumnsMap.put(column.mName, mColumnsMap.size() + 1);
            mScriptBuilder.append(column.mName);
            mScriptBuilder.append(" ");
            mScriptBuilder.append(column.mType);
            if (!TextUtils.isEmpty(column.mForeign)) {
                // For column owner of type INTEGER referencing users this appends "owner INTEGER
                // REFERENCES users (_id) ON DELETE CASCADE".
                mScriptBuilder.append(" REFERENCES ").append(column.mForeign)
                        .append(" (").append("_id").append(") ON DELETE CASCADE");
            }
            if (!TextUtils.isEmpty(column.mDesc)) mScriptBuilder.append(" " + column.mDesc);
            // Every column ends with a comma; build removes the last one.
            mScriptBuilder.append(",");
            // Level 1 adds the column to the sync-writable set, level 2 to the provider-writable
            // set, and any other level, including the default 0, to neither.
            switch (column.mLevel) {
                case 1: {
                    mSyncColumns.add(column.mName);
                    break;
                }
                case 2: {
                    mProviderColumns.add(column.mName);
                    break;
                }
                default:
                    break;
            }
            return this;
        }

        /**
         * With one extra column "name TEXT" on table t the script is "CREATE TABLE t (_id INTEGER
         * PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,name TEXT);".
         */
        public final String build() {
            mScriptBuilder.deleteCharAt(mScriptBuilder.length() - 1);
            mScriptBuilder.append(");");
            final String script = mScriptBuilder.toString();
            // The buffer is emptied, so each Builder yields one script; a second build would call
            // deleteCharAt(-1) on an empty buffer and throw.
            mScriptBuilder.setLength(0);
            return script;
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    protected static final class Column {
        @NonNull
        private final String mName;
        @NonNull
        private final String mType;
        @Nullable
        private String mDesc;
        private String mForeign;
        private int mLevel;

        public Column(@NonNull final String name, @NonNull final String type) {
            mDesc = null;
            mForeign = null;
            mLevel = 0;
            mName = name;
            mType = type;
        }

        public final Column desc(@NonNull final String value) {
            mDesc = value;
            return this;
        }

        public final Column level(final int value) {
            mLevel = value;
            return this;
        }

        public final Column foreign(@NonNull final String table) {
            mForeign = table;
            return this;
        }
    }

    public final SQLiteDatabase getReadableDatabase() {
        return mReadableDatabase;
    }

    public final SQLiteDatabase getWritableDatabase() {
        return mWritableDatabase;
    }

    /**
     * A null array passes; null entries are skipped; _id is accepted even when it is missing from
     * the map.
     */
    private void checkColumns(@Nullable final String[] columns) {
        if (columns == null) return;
        final ArrayMap<String, Integer> columnsMap = getColumnsMap();
        for (String column : columns) {
            if (column != null && !"_id".equals(column) && !columnsMap.containsKey(column)) {
                throw new IllegalArgumentException("Invalid column " + column);
            }
        }
    }

    @NonNull
    private static String appendColumns(@NonNull String sqlQuery, @NonNull String[] columns) {
        final int columnsLength = columns.length;
        for (int i = 0; i < columnsLength; i++) {
            String column = columns[i];
            if (column != null) {
                if (i > 0) {
                    sqlQuery += ", ";
                }
                sqlQuery += column;
            }
        }
        sqlQuery += " ";
        return sqlQuery;
    }

    public ParcelFileDescriptor blobFileDescriptorForQuery(@NonNull final String _id) {
        // Returns null when the table has no _data column, because the statement was never
        // compiled.
        return mGetDataStatement != null ? DatabaseUtils.blobFileDescriptorForQuery(mGetDataStatement, new String[]{_id}) : null;
    }

    @NonNull
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        final SQLiteStatement insertStatement = getInsertStatement();
        // Clearing first turns any column not set in values into NULL instead of keeping the value
        // bound by the previous insert.
        insertStatement.clearBindings();
        if (values != null) {
            for (Map.Entry<String, Object> column : values.valueSet()) {
                final String key = column.getKey();
                // Each key must be in the column map; a missing key makes get return null, and
                // unboxing it throws NullPointerException.
                final int index = getColumnsMap().get(key);
                final Object value = column.getValue();
                DatabaseUtils.bindObjectToProgram(insertStatement, index, value);
            }
        }

        // executeInsert returns -1 when no row was inserted, and that case is turned into a
        // RuntimeException.
        final long rowId = insertStatement.executeInsert();
        if (rowId == -1) {
            throw new RuntimeException("Error during insertion " + uri);
        }

        // The new row id is appended to the given URI as its last path segment.
        return ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * The id must parse as a long, or Long.parseLong throws NumberFormatException; the shared
     * statement exists only after onCreate.
     */
    public int delete(@NonNull final String _id) {
        mDeleteStatement.clearBindings();
        mDeleteStatement.bindLong(1, Long.parseLong(_id));
        return mDeleteStatement.executeUpdateDelete();
    }

    /**
     * SQLiteDatabase.delete removes every row of the table when the selection is null.
     */
    public int delete(@Nullable final String selection,
                      @Nullable final String[] selectionArgs) {
        return getWritableDatabase().delete(getTableName(), selection, selectionArgs);
    }

    public int update(@NonNull final String _id, @NonNull final ContentValues values) {
        return getWritableDatabase().update(getTableName(), values, "_id=?", new String[]{_id});
    }

    public int update(@Nullable final String selection,
                      @Nullable final String[] selectionArgs,
                      @NonNull final ContentValues values) {
        return getWritableDatabase().update(getTableName(), values, selection, selectionArgs);
    }

    @NonNull
    public String[] getStreamTypes(final int code, final String mimeTypeFilter) {
        return new String[]{};
    }

    public void onCreate(@NonNull final SQLiteDatabase readableDatabase, @NonNull SQLiteDatabase writableDatabase) {
        mReadableDatabase = readableDatabase;
        mWritableDatabase = writableDatabase;
        mDeleteStatement = writableDatabase.compileStatement("DELETE FROM " + getTableName() + " WHERE _id=?;");
        try {
            // The lookup is compiled against the writable handle, and compiling fails when the
            // table has no _data column.
            mGetDataStatement = writableDatabase.compileStatement("SELECT _data FROM " + getTableName() + " WHERE _id=? LIMIT 1;");
        } catch (SQLException exception) {
            // If the table has no _data column, there is no such statement and nothing to do.
        }
    }

    /**
     * mDeleteStatement is closed without a null check, so this must follow a successful onCreate
     * and run at most once.
     */
    protected void onDestroy() {
        mDeleteStatement.close();
        mDeleteStatement = null;
        if (mGetDataStatement != null) {
            mGetDataStatement.close();
            mGetDataStatement = null;
        }
    }

    @SuppressWarnings("unused")
    private static final class OpenableCursorFactory implements SQLiteDatabase.CursorFactory {
        @Override
        public final Cursor newCursor(SQLiteDatabase db,
                                      SQLiteCursorDriver masterQuery, String editTable,
                                      SQLiteQuery query) {
            return new OpenableSQLiteCursor(masterQuery, editTable, query);
        }

        private final static class OpenableSQLiteCursor extends CrossProcessCursorWrapper {
            OpenableSQLiteCursor(SQLiteCursorDriver driver,
                                 String editTable,
                                 SQLiteQuery query) {
                super(new SQLiteCursor(driver, editTable, query));
            }

            @Override
            public final String getString(int columnIndex) {
                return super.getString(columnIndex);
            }
        }
    }
}
