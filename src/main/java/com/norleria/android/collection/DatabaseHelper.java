/*
 * Opens collections.db at version 1 and hands schema work to FilesTableHelper. Callers reach it
 * only through the synchronized getInstance, so one helper is shared per process. Creation and
 * upgrade both call FilesTableHelper.onPrepare, with 0 as the old version on creation.
 */
package com.norleria.android.collection;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "collections.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper sSingleton = null;


    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Passing 0 marks a fresh database, which is the case onPrepare builds the files table
        // for.
        FilesTableHelper.onPrepare(sqLiteDatabase, 0);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // onPrepare acts only on 0, so an upgrade from version 1 or later changes no schema.
        FilesTableHelper.onPrepare(sqLiteDatabase, oldVersion);
    }



    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    //region create instance
    final static synchronized DatabaseHelper getInstance(Context context) {
        // The first caller's context is kept; contexts passed by later calls are ignored.
        if (sSingleton == null)
            sSingleton = new DatabaseHelper(context);
        return sSingleton;
    }

    //endregion

}
