/*
 * Defines the features table, with four NOT NULL columns, and the insert statement used to fill
 * it. onPrepare creates the table only for a fresh database, and onCreate then compiles the insert
 * against the writable database. The schema is static and built once at class load, and each
 * getter returns that shared object or the compiled statement.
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
public final class FeaturesProvider extends BaseTableProvider {

    public static final String TABLE_NAME = "features";

    private static final String TAG = "MetaProvider";

    public static final String ROW_NAME = "feature";

    //*** TABLE SCRIPTS *****************************************************************************

    private static final String INSERT_SCRIPT = "INSERT INTO " + TABLE_NAME + " VALUES (?, ?, ?, ?, ?);";

    private static final String TABLE_REMOVE_SCRIPT = "DROP TABLE IF EXISTS '%s';";

    private static final ArrayMap<String, Integer> COLUMNS_MAP = new ArrayMap<>();

    private static final Set<String> PROVIDER_COLUMNS = new HashSet<>();

    private static final Set<String> SYNC_COLUMNS = new HashSet<>();

    /**
     * Static fields initialise in textual order, so COLUMNS_MAP and both sets must stay declared
     * above this line or the Builder would get null.
     */
    private static final String TABLE_CREATE_SCRIPT = new Builder(TABLE_NAME, COLUMNS_MAP, PROVIDER_COLUMNS, SYNC_COLUMNS)
            .column(new Column("guid", "INTEGER").desc("NOT NULL"))
            .column(new Column("icon", "TEXT").desc("NOT NULL"))
            .column(new Column("gender", "TEXT").desc("NOT NULL"))
            .column(new Column("type", "TEXT").desc("NOT NULL"))
            .build();

    /**
     * Null until onCreate runs. getInsertStatement returns it as it is, so callers need onCreate
     * to have happened first.
     */
    private SQLiteStatement mInsertStatement = null;

    /**
     * For example, oldVersion 0 creates the table, while 2 leaves it untouched; no case alters an
     * existing table.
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
        // The call to super comes first. The compiled INSERT binds five positional values, one
        // more than the four columns declared above, because an INSERT without a column list needs
        // one value per table column.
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
