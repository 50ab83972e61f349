/*
 * Defines the collections table plus a collections_view that adds each collection's count of rows
 * in the smiles table, and sends each query to whichever of the two its projection needs. On a
 * fresh database onPrepare builds the table and then the view, and onCreate compiles the
 * positional insert that getInsertStatement hands out. Both query overloads check the projection
 * and store a per-thread flag around the base-class query, so getTableName, which reads it, names
 * the view for that call. They then set the flag back to false.
 */
package com.norleria.android.provider.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.galnevik.internal.common.provider.BaseTableProvider;

import java.util.HashSet;
import java.util.Set;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
@Keep
@KeepPublicProtectedClassMembers
public final class CollectionsProvider extends BaseTableProvider {

    public static final String TABLE_NAME = "collections";

    private static final String TAG = "CollectionsProvider";

    public static final String ROW_NAME = "collection";

    //*** TABLE SCRIPTS *****************************************************************************

    private static final String INSERT_SCRIPT = "INSERT INTO " + TABLE_NAME + " VALUES (?, ?, ?, ?, ?, ?);";

    private static final String TABLE_REMOVE_SCRIPT = "DROP TABLE IF EXISTS '%s';";

    /**
     * The LEFT JOIN keeps collections that have no smiles, and count() over smiles._id skips the
     * NULLs that join yields, so size is 0 for them. GROUP BY gives one row per collection, so a
     * collection with three matching smiles reports size 3. The thumb column is not part of the
     * view.
     */
    private static final String VIEW_CREATE_SCRIPT = "CREATE VIEW " + TABLE_NAME + "_view AS SELECT "
            + TABLE_NAME + "._id," //0
            + TABLE_NAME + ".guid," //1
            + TABLE_NAME + ".sort," //2
            + TABLE_NAME + ".name," //3
            + "count(" + SmilesProvider.TABLE_NAME + "._id) AS size," //4
            + TABLE_NAME + ".profile_id" // 5
            + " FROM " + TABLE_NAME

            + " LEFT JOIN " + SmilesProvider.TABLE_NAME + " ON " + SmilesProvider.TABLE_NAME + ".collection_id = " + TABLE_NAME + "._id"
            + " GROUP BY " + TABLE_NAME + "._id";

    private static final ArrayMap<String, Integer> COLUMNS_MAP = new ArrayMap<>();

    private static final Set<String> PROVIDER_COLUMNS = new HashSet<String>() {{
        add("size");
    }};

    private static final Set<String> SYNC_COLUMNS = new HashSet<>();

    /**
     * Static fields initialise in textual order, so COLUMNS_MAP and both sets above must stay
     * declared before this line or the Builder would receive null.
     */
    private static final String TABLE_CREATE_SCRIPT = new Builder(TABLE_NAME, COLUMNS_MAP, PROVIDER_COLUMNS, SYNC_COLUMNS)
            .column(new Column("guid", "TEXT").desc("NOT NULL UNIQUE"))
            .column(new Column("sort", "INTEGER").desc("NOT NULL"))
            .column(new Column("name", "TEXT").desc("NOT NULL"))
            .column(new Column("thumb", "BLOB").desc("NOT NULL"))
            .column(new Column("profile_id", "INTEGER").desc("NOT NULL").foreign(ProfilesProvider.TABLE_NAME))
            .build();

    /**
     * Stays null until onCreate compiles it, so getInsertStatement only returns a usable statement
     * after onCreate.
     */
    private SQLiteStatement mInsertStatement = null;

    /**
     * Kept per thread and read by getTableName(), so concurrent queries don't switch each other's
     * table. It is true only inside a query that asked for "size".
     */
    private final ThreadLocal<Boolean> mUseView = new ThreadLocal<>();

    /**
     * Only oldVersion 0 creates anything: 0 runs create, while 1 or any other value leaves the
     * schema untouched.
     */
    public static void onPrepare(@NonNull SQLiteDatabase sqLiteDatabase, int oldVersion) {
        switch (oldVersion) {
            case 0:
                create(sqLiteDatabase);
                break;
            default:
                break;
        }
    }

    private static void create(@NonNull SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(TABLE_CREATE_SCRIPT);
        // Runs after the table is created because the view selects from it.
        sqLiteDatabase.execSQL(VIEW_CREATE_SCRIPT);
    }

    @Override
    public final void onCreate(@NonNull SQLiteDatabase readableSQLiteDatabase, @NonNull SQLiteDatabase writableSQLiteDatabase) {
        super.onCreate(readableSQLiteDatabase, writableSQLiteDatabase);
        // INSERT_SCRIPT binds six positional values, one more than the five columns declared
        // above. An INSERT without a column list needs a value for every table column, and that
        // includes the _id the view reads.
        mInsertStatement = writableSQLiteDatabase.compileStatement(INSERT_SCRIPT);
    }

    @Override
    public final void onDestroy() {

    }

    @Override
    public boolean writingAllowedOnlyForSyncAdapter() {
        return true;
    }

    @Override
    @NonNull
    public final String getTableName() {
        // Boolean.TRUE.equals also covers a thread that never set the flag, where get() returns
        // null: null or false gives collections, and true gives collections_view.
        return TABLE_NAME + (Boolean.TRUE.equals(mUseView.get()) ? "_view" : "");
    }

    @Override
    @NonNull
    public final String getRowName() {
        return ROW_NAME;
    }

    @Override
    @NonNull
    public final ArrayMap<String, Integer> getColumnsMap() {
        return COLUMNS_MAP;
    }

    @NonNull
    @Override
    public final Set<String> getProviderWritableColumns() {
        return PROVIDER_COLUMNS;
    }

    @NonNull
    @Override
    public final Set<String> getSyncWritableColumns() {
        return SYNC_COLUMNS;
    }

    @Override
    @NonNull
    public final SQLiteStatement getInsertStatement() {
        return mInsertStatement;
    }

    @Override
    @NonNull
    public final Cursor query(@NonNull String table, @Nullable String[] projection, @Nullable CancellationSignal signal) {
        // checkColumns runs before the flag is set, so a projection with both thumb and size
        // throws without changing it.
        mUseView.set(checkColumns(projection));
        final Cursor cursor = super.query(table, projection, signal);
        // Resetting here keeps later getTableName calls on this thread, made outside a query, on
        // the plain table.
        mUseView.set(false);
        return cursor;
    }

    @NonNull
    @Override
    public Cursor query(@Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder,
                        @Nullable String[] projection,
                        @Nullable CancellationSignal signal) {

        Cursor cursor;
        mUseView.set(checkColumns(projection));
        cursor = super.query(selection, selectionArgs, sortOrder, projection, signal);
        mUseView.set(false);

        return cursor;
    }

    /**
     * Returns true when the projection asks for the size, which only the view provides.
     * The view has no thumbnail, so asking for both is rejected.
     */
    private static boolean checkColumns(@Nullable String[] projection) {
        boolean withThumbnail = false;
        boolean withSize = false;
        if (projection != null) {
            // Traced: [name, size] returns true, [thumb, name] returns false, [size, thumb] throws
            // on its second element, and null or an empty array returns false. Repeated names
            // change nothing, since each flag only ever turns on.
            for (String s : projection) {
                if (!withThumbnail && TextUtils.equals("thumb", s)) {
                    withThumbnail = true;
                }
                if (!withSize && TextUtils.equals("size", s)) {
                    withSize = true;
                }

                if (withThumbnail && withSize) {
                    throw new IllegalArgumentException("Thumb with size not allowed!");
                }
            }
        }

        return withSize;
    }
}
