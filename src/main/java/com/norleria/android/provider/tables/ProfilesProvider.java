/*
 * Defines the profiles table, which has a unique guid, a photo blob and five appearance
 * attributes, along with the compiled insert for it. onPrepare creates the table on a fresh
 * database, and onCreate compiles the insert statement that getInsertStatement then returns. The
 * schema fields are static and shared by every instance. The collections table passes this table's
 * name to foreign() for its profile_id column.
 */
package com.norleria.android.provider.tables;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.ArrayMap;

import com.galnevik.internal.common.provider.BaseTableProvider;

import java.util.HashSet;
import java.util.Set;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
@Keep
@KeepPublicProtectedClassMembers
public final class ProfilesProvider extends BaseTableProvider {

    public static final String TABLE_NAME = "profiles";

    private static final String TAG = "ProfilesProvider";

    static final String ROW_NAME = "profile";

    //*** TABLE SCRIPTS *****************************************************************************

    private static final String INSERT_SCRIPT = "INSERT INTO " + TABLE_NAME + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);";

    private static final String TABLE_REMOVE_SCRIPT = "DROP TABLE IF EXISTS '%s';";

    private static final ArrayMap<String, Integer> COLUMNS_MAP = new ArrayMap<>();

    private static final Set<String> PROVIDER_COLUMNS = new HashSet<>();

    private static final Set<String> SYNC_COLUMNS = new HashSet<>();

    /**
     * Declared after COLUMNS_MAP and both sets on purpose: static initialisers run top to bottom,
     * so moving this line up would pass null to the Builder.
     */
    private static final String TABLE_CREATE_SCRIPT = new Builder(TABLE_NAME, COLUMNS_MAP, PROVIDER_COLUMNS, SYNC_COLUMNS)
            .column(new Column("guid", "TEXT").desc("NOT NULL UNIQUE"))
            .column(new Column("photo", "BLOB").desc("NOT NULL"))
            .column(new Column("gender", "TEXT").desc("NOT NULL"))
            .column(new Column("hair", "INTEGER").desc("NOT NULL"))
            .column(new Column("glasses", "INTEGER").desc("NOT NULL"))
            .column(new Column("color", "INTEGER").desc("NOT NULL"))
            .column(new Column("beard", "INTEGER").desc("NOT NULL"))
            .build();

    /**
     * Assigned only in onCreate; until then it is null.
     */
    private SQLiteStatement mInsertStatement = null;

    /**
     * Example: oldVersion 0 creates the table, while 1 or higher returns without changes.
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
    }

    @Override
    public final void onCreate(@NonNull SQLiteDatabase readableSQLiteDatabase, @NonNull SQLiteDatabase writableSQLiteDatabase) {
        super.onCreate(readableSQLiteDatabase, writableSQLiteDatabase);
        // Eight placeholders, one more than the seven columns declared above, because an INSERT
        // with no column list takes one positional value per table column.
        mInsertStatement = writableSQLiteDatabase.compileStatement(INSERT_SCRIPT);
    }

    @Override
    public final void onDestroy() {

    }

    @Override
    public boolean writingAllowedOnlyForSyncAdapter() {
        // Of the five table providers here, this is the only one that returns false.
        return false;
    }

    @Override
    @NonNull
    public final String getTableName() {
        return TABLE_NAME;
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
}
