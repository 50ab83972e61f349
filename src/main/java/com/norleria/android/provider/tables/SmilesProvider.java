/*
 * Defines the smiles table, which holds a body blob plus a collection_id, and the compiled insert
 * for it. The collections view joins on each row's collection_id to count a collection's smiles,
 * so those counts follow the rows stored here at query time. onPrepare creates the table for a
 * fresh database, and onCreate compiles the insert statement that getInsertStatement returns.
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
public final class SmilesProvider extends BaseTableProvider {

    public static final String TABLE_NAME = "smiles";

    private static final String TAG = "SmilesProvider";

    public static final String ROW_NAME = "smile";

    //*** TABLE SCRIPTS *****************************************************************************

    private static final String INSERT_SCRIPT = "INSERT INTO " + TABLE_NAME + " VALUES (?, ?, ?);";

    private static final String TABLE_REMOVE_SCRIPT = "DROP TABLE IF EXISTS '%s';";

    private static final ArrayMap<String, Integer> COLUMNS_MAP = new ArrayMap<>();

    private static final Set<String> PROVIDER_COLUMNS = new HashSet<>();

    private static final Set<String> SYNC_COLUMNS = new HashSet<>();

    /**
     * Keep this below COLUMNS_MAP and both sets: static fields initialise in textual order, and
     * the Builder would otherwise see null. The collections view joins collection_id to
     * collections._id.
     */
    private static final String TABLE_CREATE_SCRIPT = new Builder(TABLE_NAME, COLUMNS_MAP, PROVIDER_COLUMNS, SYNC_COLUMNS)
            .column(new Column("body", "BLOB").desc("NOT NULL"))
            .column(new Column("collection_id", "INTEGER").desc("NOT NULL").foreign(CollectionsProvider.TABLE_NAME))
            .build();

    /**
     * Null until onCreate compiles the insert.
     */
    private SQLiteStatement mInsertStatement = null;

    /**
     * oldVersion 0 creates the table; any other version, for example 4, does nothing.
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
        // Three placeholders against two declared columns, because an INSERT without a column list
        // needs one positional value per table column. super.onCreate runs before the compile.
        mInsertStatement = writableSQLiteDatabase.compileStatement(INSERT_SCRIPT);
    }

    @Override
    public final void onDestroy() {

    }

    @Override
    public boolean writingAllowedOnlyForSyncAdapter() {
        // True here, as for collections, features and metas; only profiles returns false.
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
