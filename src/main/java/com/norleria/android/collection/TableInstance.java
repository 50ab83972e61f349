package com.norleria.android.collection;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;

/**
 * One table served by {@link com.norleria.android.collection.ContentProvider}: its URIs,
 * MIME types and allowed query parameters.
 *
 * @see com.norleria.android.collection.FilesTableHelper
 */
abstract class TableInstance {
    //region mime type
    private static final String CONTENT_TYPE_PREFIX = "vnd.android.cursor.dir/vnd.";
    private static final String CONTENT_ITEM_TYPE_PREFIX = "vnd.android.cursor.item/vnd.";
    //endregion

    //region uri codes
    protected static final int TYPE_DIR = 0;
    protected static final int TYPE_ITEM = 1;
    //endregion

    private String mContentType = null; // MIME type for TYPE_DIR
    private String mContentItemType = null; // MIME type for TYPE_ITEM

    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * This initializer runs inside the TableInstance constructor, before subclass fields are set,
     * so an override of getSupportedQueryParams must not read subclass instance fields.
     */
    private final HashSet<String> mAllowedQueryParameters = new HashSet<String>() {
        {
            String[] paramCode = getSupportedQueryParams();
            for (String code : paramCode)
                add(code);
        }
    };

    /**
     * Registers the table URI ({@link #TYPE_DIR}) and the row URI ({@link #TYPE_ITEM})
     * and builds the MIME types from the table name without its last character.
     *
     * @param authority provider authority
     * @return the table name
     */
    final String addUris(@NonNull final String authority) {
        String tableName = getTableName();
        // For "files" the MIME types become vnd.android.cursor.dir/vnd.norleria.file and
        // vnd.android.cursor.item/vnd.norleria.file; an empty table name throws here.
        String rowName = tableName.substring(0, tableName.length() - 1);
        mUriMatcher.addURI(authority, tableName, TYPE_DIR);
        mUriMatcher.addURI(authority, tableName + "/#", TYPE_ITEM);
        mContentType = CONTENT_TYPE_PREFIX + "norleria." + rowName;
        mContentItemType = CONTENT_ITEM_TYPE_PREFIX + "norleria." + rowName;
        return tableName;
    }

    final int getCode(@NonNull Uri uri) {
        // Returns TYPE_DIR, TYPE_ITEM, or UriMatcher.NO_MATCH (-1) for any other URI.
        return mUriMatcher.match(uri);
    }

    @NonNull
    final HashSet<String> getAllowedQueryParams() {
        return mAllowedQueryParameters;
    }


    abstract void onCreate(@NonNull SQLiteDatabase readableSQLiteDatabase, @NonNull SQLiteDatabase writableSQLiteDatabase);

    /**
     * @return query parameters allowed for this table in addition to the provider-wide ones
     */
    @NonNull
    protected String[] getSupportedQueryParams() {
        return new String[0];
    }

    @NonNull
    protected String[] getStreamTypes(int code, String filter) {
        return new String[0];
    }

    /**
     * With these defaults ContentProvider rejects a selection on a single-row URI, requires one on
     * a table URI, and lets any caller write.
     */
    protected boolean selectionNotAllowedForItems() {
        return true;
    }

    protected boolean selectionRequiredForDirs() {
        return true;
    }

    protected boolean writingAllowedOnlyForSyncAdapter() {
        return false;
    }


    protected String[] getProviderWritableColumns() {
        return new String[0];
    }

    protected String[] getSyncWritableColumns() {
        return new String[0];
    }

    @NonNull
    abstract String getTableName();

    /**
     * Null for an unknown code, and for both codes before addUris has run.
     */
    final
    @Nullable
    String getType(int code) {
        String contentType;
        switch (code) {
            case TYPE_DIR:
                contentType = mContentType;
                break;
            case TYPE_ITEM:
                contentType = mContentItemType;
                break;
            default:
                contentType = null;
                break;
        }
        return contentType;
    }

}
