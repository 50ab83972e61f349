/*
 * Defines the files table, with an autoincrement integer _id and a unique, non-null name, and runs
 * SQL on it through reused statements. DatabaseHelper calls the static onPrepare to create the
 * schema. The provider's onCreate later calls the instance onCreate, which stores a database
 * handle and compiles the statements. That must happen before insert, delete, update or query,
 * which use those fields. Each call rebinds the shared statements.
 */
package com.norleria.android.collection;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Locale;

final class FilesTableHelper extends TableInstance {
    //region create table
    private static final String TABLE_NAME = "files";
    /**
     * Filled in, this reads CREATE TABLE files (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL
     * UNIQUE,name text NOT NULL UNIQUE);.
     */
    private static final String TABLE_CREATE_SCRIPT = "CREATE TABLE %s (%s integer PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,%s text NOT NULL UNIQUE);";
    private static final String TABLE_REMOVE_SCRIPT = "DROP TABLE IF EXISTS '%s';";
    //endregion

    //region columns
    private static final String NOT_NULL_UNIQUE = "NOT NULL UNIQUE";
    private static final String CN_ID = "_id";
    private static final String CN_NAME = "name";
    private static final String INSERT_SCRIPT = "INSERT INTO %1$s VALUES (?, ?);";
    /**
     * Positional indexes let the id column come before the name column in the arguments: UPDATE
     * files SET name=? WHERE _id=?;.
     */
    private static final String UPDATE_SCRIPT = "UPDATE %1$s SET %3$s=? WHERE %2$s=?;";
    private static final String DELETE_SCRIPT = "DELETE FROM %1$s WHERE %2$s=?;";
    private static final String QUERY_SCRIPT = "SELECT * FROM %1$s WHERE %2$s=?";
    /**
     * Built once as SELECT * FROM files WHERE _id=?.
     */
    private static final String QUERY_SCRIPT_RAW = String.format(Locale.US, QUERY_SCRIPT, TABLE_NAME, CN_ID);
    //endregion


    private SQLiteDatabase mDatabase = null;
    private SQLiteStatement mInsertStatement = null;
    private SQLiteStatement mUpdateStatement = null;
    private SQLiteStatement mDeleteStatement = null;

    public final long insert(String name) {
        // Binding null to _id lets SQLite assign the next key. A name already present breaks the
        // UNIQUE constraint, so executeInsert throws SQLiteConstraintException.
        DatabaseUtils.bindObjectToProgram(mInsertStatement, 1, null);
        DatabaseUtils.bindObjectToProgram(mInsertStatement, 2, name);
        return mInsertStatement.executeInsert();
    }

    public final boolean delete(long id) {
        DatabaseUtils.bindObjectToProgram(mDeleteStatement, 1, id);
        int res = mDeleteStatement.executeUpdateDelete();
        // _id is the primary key, so the count is 0 or 1; true means the row existed and was
        // removed.
        return res == 1;
    }

    public final boolean update(long id, String name) {
        // Argument 1 is the new name and 2 the id, matching the order of placeholders in the
        // UPDATE text.
        DatabaseUtils.bindObjectToProgram(mUpdateStatement, 1, name);
        DatabaseUtils.bindObjectToProgram(mUpdateStatement, 2, id);
        int res = mUpdateStatement.executeUpdateDelete();
        return res == 1;
    }

    public final Cursor query(long id) {
        // The id is bound as text; the column's integer affinity makes "5" compare equal to 5.
        return mDatabase.rawQuery(QUERY_SCRIPT_RAW, new String[]{String.valueOf(id)});
    }

    static void onPrepare(@NonNull final SQLiteDatabase db, int oldVersion) {
        // Only old version 0 is handled, by creating the table; any other value does nothing.
        switch (oldVersion) {
            case 0:
                create(db);
                break;
        }
    }

    private static void create(@NonNull SQLiteDatabase db) {
        db.execSQL(String.format(Locale.US, TABLE_CREATE_SCRIPT, TABLE_NAME,
                CN_ID, CN_NAME));
    }

    @Override
    public final void onCreate(@NonNull SQLiteDatabase readableSQLiteDatabase, @NonNull SQLiteDatabase writableSQLiteDatabase) {
        Log.d("TAG", "onCreate() called with: readableSQLiteDatabase = [" + readableSQLiteDatabase + "], writableSQLiteDatabase = [" + writableSQLiteDatabase + "]");
        // The first argument becomes the query handle, and the second compiles the write
        // statements.
        mDatabase = readableSQLiteDatabase;
        mInsertStatement = writableSQLiteDatabase.compileStatement(String.format(Locale.US, INSERT_SCRIPT, TABLE_NAME));
        mDeleteStatement = writableSQLiteDatabase.compileStatement(String.format(Locale.US, DELETE_SCRIPT, TABLE_NAME, CN_ID));
        mUpdateStatement = writableSQLiteDatabase.compileStatement(String.format(Locale.US, UPDATE_SCRIPT,
                TABLE_NAME, CN_ID, CN_NAME));
    }

    public final void onDestroy() {
        Log.d("TAG", "onDestroy() called");
    }

    @NonNull
    @Override
    final String getTableName() {
        return TABLE_NAME;
    }


}
