/*
 * Defines the column names, URIs and projections that callers use to read and write one content
 * provider's metas, features, profiles, collections and smiles tables. Each table gets its own
 * nested holder class, and each holder's URI hangs off the shared root CONTENT_URI. Writes go out
 * either as direct calls through a ContentProviderClient or ContentResolver, or as
 * ContentProviderOperation objects for a caller to batch. Sync-side writes use the URI form
 * returned by ProviderHelper.asSyncAdapter. Collections.calc merges a server JSON list with local
 * rows and fills caller-owned sets and lists rather than writing anything itself.
 */
package com.norleria.android.provider;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galnevik.internal.common.provider.ContentValuesBuilder;
import com.galnevik.internal.common.provider.ProviderHelper;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * These annotations tell ProGuard to keep this class and its public members, so the constant names
 * stay fixed when the app is shrunk and renamed.
 */
@Keep
@KeepPublicClassMembers
public final class NorleRiaContract {

    public static final String AUTHORITY = "";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Every table projection starts with this array, so _ID is always the first column of each
     * PROJECTION below.
     */
    public static final String[] BASE_COLUMNS = {
            BaseColumns._ID,
    };

    private NorleRiaContract() {
        // Throwing here, and not only hiding the constructor, also stops instantiation through
        // reflection; the nested holders do the same.
        throw new AssertionError();
    }


    /**
     * This throws only when both arguments are null. The private read, create and delete overloads
     * depend on their public wrappers passing exactly one non-null handle, and they prefer the
     * client when one is given.
     */
    private static void verifyClientAndResolver(@Nullable ContentProviderClient provider, @Nullable ContentResolver resolver) {
        if(provider == null && resolver == null)
            throw new IllegalArgumentException("Content Provider Client and Content Resolver is null");
    }

    public static final class Meta implements BaseColumns {

        private Meta() {
            throw new AssertionError();
        }

        public static final String VERSION = "version";
        public static final String MALE_STYLES = "male_styles";
        public static final String FEMALE_STYLES = "female_styles";

        public static final String[] UNMODIFIABLE_COLUMNS = { VERSION, MALE_STYLES, FEMALE_STYLES };
        /**
         * DatabaseUtils.appendSelectionArgs concatenates the two arrays in order, so this yields
         * _ID, VERSION, MALE_STYLES, FEMALE_STYLES; the other projections are built the same way.
         */
        public static final String[] PROJECTION = DatabaseUtils.appendSelectionArgs(BASE_COLUMNS, UNMODIFIABLE_COLUMNS);

        public static final Uri CONTENT_URI = NorleRiaContract.CONTENT_URI.buildUpon().appendPath("metas").build();

        public static boolean hasMeta(@NonNull ContentProviderClient provider) {
            return false;
        }

        /**
         * The row is inserted through the sync-adapter form of the metas URI, and it carries the
         * version plus both style strings.
         */
        public static void create(@NonNull ContentProviderClient provider, long version, @NonNull String maleStyles, @NonNull String femaleStyles) throws RemoteException {
            Uri uri = ProviderHelper.asSyncAdapter(CONTENT_URI.buildUpon()).build();
            ContentValues values = new ContentValuesBuilder(3)
                    .value(VERSION, version)
                    .value(MALE_STYLES, maleStyles)
                    .value(FEMALE_STYLES, femaleStyles)
                    .build();
            new ProviderHelper.Insert(uri, provider).values(values).execute();
        }

        @NonNull
        public static ContentProviderOperation apply(boolean hasProfiles, long version, @NonNull String maleStyles, @NonNull String femaleStyles) {
            // The update branch targets the fixed row id 1 and expects exactly one affected row,
            // so a batch containing this operation fails when no meta row 1 exists. Callers pass
            // hasProfiles=false to insert instead.
            Uri.Builder builder = ProviderHelper.asSyncAdapter(CONTENT_URI.buildUpon());
            ContentProviderOperation.Builder op = hasProfiles
                ? ContentProviderOperation.newUpdate(ContentUris.appendId(builder, 1).build()).withExpectedCount(1)
                : ContentProviderOperation.newInsert(builder.build());
            return op.withValue(VERSION, version)
                    .withValue(MALE_STYLES, maleStyles)
                    .withValue(FEMALE_STYLES, femaleStyles)
                    .build();
        }
    }

    public static final class Features implements BaseColumns {

        private Features() {
            throw new AssertionError();
        }

        public static final String GUID = "guid";
        public static final String ICON = "icon";
        public static final String GENDER = "gender";
        public static final String TYPE = "type";

        public static final String[] UNMODIFIABLE_COLUMNS = { GUID, ICON, GENDER, TYPE };
        public static final String[] PROJECTION = DatabaseUtils.appendSelectionArgs(BASE_COLUMNS, UNMODIFIABLE_COLUMNS);

        public static final Uri CONTENT_URI = NorleRiaContract.CONTENT_URI.buildUpon().appendPath("features").build();
        /**
         * This is the sync-adapter form of CONTENT_URI, built once, for callers that write
         * features as the sync side.
         */
        public static final Uri WRITABLE_URI = ProviderHelper.asSyncAdapter(CONTENT_URI.buildUpon()).build();


        // Helper

        @NonNull
        public static ContentProviderOperation clean() {
            // The reset=true query parameter is passed to the provider alongside the sync-adapter
            // flag. The selection binds "0" as a string argument, so every row whose _ID differs
            // from 0 is deleted.
            Uri delete = ProviderHelper.asSyncAdapter(CONTENT_URI.buildUpon()).appendQueryParameter("reset", "true").build();
            return ContentProviderOperation.newDelete(delete)
                    .withSelection(BaseColumns._ID + "!=?", new String[] { "0" })
                    .build();
        }

        @NonNull
        public static ContentValues[] add(@NonNull JSONArray maleList, @NonNull JSONArray femaleList, @NonNull JSONArray boysGlasses, @NonNull JSONArray girlsGlasses, @NonNull JSONArray beards, @NonNull JSONArray colors) throws JSONException {
            // The array is sized to the sum of all six input lengths. For example, lengths 2, 3,
            // 0, 1, 1 and 4 give 11 slots.
            ContentValues[] contentValues = new ContentValues[maleList.length() + femaleList.length() + boysGlasses.length() + girlsGlasses.length() + beards.length() + colors.length()];

            // count is never reset between loops, so each group fills the slots right after the
            // previous one. With the lengths above, female hair lands in slots 2 to 4 and colors
            // in slots 7 to 10.
            int count = 0;
            for(int i = 0;i < maleList.length();++i,++count) {
                // getJSONObject, getLong and getString throw JSONException for a missing or
                // mistyped element or key. The method then throws, and the partly filled array is
                // never returned.
                JSONObject object = maleList.getJSONObject(i);
                contentValues[count] = new ContentValuesBuilder(4)
                        .value(GUID, object.getLong("id"))
                        .value(ICON, object.getString("url"))
                        .value(GENDER, "male")
                        .value(TYPE, "hair")
                        .build();
            }
            for(int i = 0;i < femaleList.length();++i,++count) {
                JSONObject object = femaleList.getJSONObject(i);
                contentValues[count] = new ContentValuesBuilder(4)
                        .value(GUID, object.getLong("id"))
                        .value(ICON, object.getString("url"))
                        .value(GENDER, "female")
                        .value(TYPE, "hair")
                        .build();
            }
            // Glasses are split by list rather than by a JSON field: boysGlasses rows are tagged
            // male and girlsGlasses rows female.
            for(int i = 0;i < boysGlasses.length();++i,++count) {
                JSONObject object = boysGlasses.getJSONObject(i);
                contentValues[count] = new ContentValuesBuilder(4)
                        .value(GUID, object.getLong("id"))
                        .value(ICON, object.getString("url"))
                        .value(GENDER, "male")
                        .value(TYPE, "glasses")
                        .build();
            }
            for(int i = 0;i < girlsGlasses.length();++i,++count) {
                JSONObject object = girlsGlasses.getJSONObject(i);
                contentValues[count] = new ContentValuesBuilder(4)
                        .value(GUID, object.getLong("id"))
                        .value(ICON, object.getString("url"))
                        .value(GENDER, "female")
                        .value(TYPE, "glasses")
                        .build();
            }
            for(int i = 0;i < beards.length();++i,++count) {
                JSONObject object = beards.getJSONObject(i);
                contentValues[count] = new ContentValuesBuilder(4)
                        .value(GUID, object.getLong("id"))
                        .value(ICON, object.getString("url"))
                        .value(GENDER, "male")
                        .value(TYPE, "beards")
                        .build();
            }
            // Every colors row gets the fixed gender "female" and type "colors", whatever the JSON
            // holds.
            for(int i = 0;i < colors.length();++i,++count) {
                JSONObject object = colors.getJSONObject(i);
                contentValues[count] = new ContentValuesBuilder(4)
                        .value(GUID, object.getLong("id"))
                        .value(ICON, object.getString("url"))
                        .value(GENDER, "female")
                        .value(TYPE, "colors")
                        .build();
            }
            // The result keeps input order within each group, and the groups follow the fixed
            // order of the six loops, ready for a bulk insert.
            return contentValues;
        }

    }

    public static final class Profiles implements BaseColumns {

        private Profiles() {
            throw new AssertionError();
        }

        public static final String GUID = "guid";
        public static final String PHOTO = "photo";
        public static final String GENDER = "gender";
        public static final String HAIR = "hair";
        public static final String GLASSES = "glasses";
        public static final String COLOR = "color";
        public static final String BEARD = "beard";

        public static final String VERSION = "version";

        public static final String[] PROJECTION = DatabaseUtils.appendSelectionArgs(BASE_COLUMNS, new String[] { PHOTO, GENDER, HAIR, GLASSES, COLOR, BEARD });
        public static final Uri CONTENT_URI = NorleRiaContract.CONTENT_URI.buildUpon().appendPath("profiles").build();

        @Nullable
        public static Cursor read(@NonNull ContentProviderClient provider, long id, @NonNull String[] projection) throws RemoteException {
            return read(provider, null, id, projection);
        }

        @Nullable
        public static Cursor read(@NonNull ContentResolver resolver, long id, @NonNull String[] projection) throws RemoteException {
            return read(null, resolver, id, projection);
        }

        @Nullable
        private static Cursor read(@Nullable ContentProviderClient provider, @Nullable ContentResolver resolver, long id, @NonNull String[] projection) throws RemoteException {
            verifyClientAndResolver(provider, resolver);
            return null;
        }

        public static void bindRow(@NonNull Cursor cursor, @NonNull ContentValues values) {
        }

        // Edit - New profile

        public static long create(@NonNull ContentProviderClient provider, @NonNull String guid, @NonNull byte[] photo, @NonNull String gender, long hair, long glasses, long color, long beard) throws RemoteException {
            return create(provider, null, guid, photo, gender, hair, glasses, color, beard);
        }

        public static long create(@NonNull ContentResolver resolver, @NonNull String guid, @NonNull byte[] photo, @NonNull String gender, long hair, long glasses, long color, long beard) throws RemoteException {
            return create(null, resolver, guid, photo, gender, hair, glasses, color, beard);
        }

        private static long create(@Nullable ContentProviderClient provider, @Nullable ContentResolver resolver, @NonNull String guid, @NonNull byte[] photo, @NonNull String gender, long hair, long glasses, long color, long beard) throws RemoteException {
            verifyClientAndResolver(provider, resolver);

            // Exactly one handle is non-null at this point, thanks to verifyClientAndResolver, and
            // the insert runs through whichever one was supplied.
            ProviderHelper.Insert request = provider != null
                    ? new ProviderHelper.Insert(CONTENT_URI, provider)
                    : new ProviderHelper.Insert(CONTENT_URI, resolver);
            ContentValues values = new ContentValuesBuilder(7)
                    .value(GUID, guid)
                    .value(PHOTO, photo)
                    .value(GENDER, gender)
                    .value(HAIR, hair)
                    .value(GLASSES, glasses)
                    .value(COLOR, color)
                    .value(BEARD, beard)
                    .build();
            // The returned long is whatever ProviderHelper.Insert.execute yields for this insert
            // on the plain, non-sync profiles URI.
            return request.values(values).execute();
        }

        public static int delete(@NonNull ContentProviderClient provider, long id) throws RemoteException {
            return delete(provider, null, id);
        }

        public static int delete(@NonNull ContentResolver resolver, long id) throws RemoteException {
            return delete(null, resolver, id);
        }

        private static int delete(@Nullable ContentProviderClient provider, @Nullable ContentResolver resolver, long id) throws RemoteException {
            verifyClientAndResolver(provider, resolver);
            ProviderHelper.Delete request = provider != null
                    ? new ProviderHelper.Delete(CONTENT_URI, provider)
                    : new ProviderHelper.Delete(CONTENT_URI, resolver);
            // item(id) narrows the delete to one profile id, and the int result comes from
            // ProviderHelper.Delete.execute.
            return request.item(id).execute();
        }

        // Sync API

        @NonNull
        public static ContentProviderOperation update(long id, String guid) {
            // This uses the plain profiles URI with a single-row expectation, so a batch fails if
            // the id no longer matches exactly one row.
            return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CONTENT_URI, id))
                    .withExpectedCount(1).withValue(GUID, guid).build();
        }

        @NonNull
        public static ContentProviderOperation update(long id, long version) {
            // Unlike the guid update, this version write goes through the sync-adapter URI. It
            // also expects exactly one row.
            return ContentProviderOperation.newUpdate(ProviderHelper
                    .asSyncAdapter(ContentUris.withAppendedId(CONTENT_URI, id).buildUpon()).build())
                    .withExpectedCount(1).withValue(VERSION, version).build();
        }
    }

    public static final class Collections implements BaseColumns {

        private Collections() {
            throw new AssertionError();
        }

        public static final String GUID = "guid";
        public static final String SORT = "sort";
        public static final String NAME = "name";
        public static final String SIZE = "size";
        public static final String THUMB = "thumb";
        public static final String PROFILE_ID = "profile_id";

        /**
         * The view projection carries THUMB, while the sync projection carries SIZE. calc needs
         * _ID, GUID and SIZE, which PROJECTION_SYNC provides.
         */
        public static final String[] PROJECTION_VIEW = DatabaseUtils.appendSelectionArgs(BASE_COLUMNS, new String[] { GUID, SORT, NAME, THUMB, PROFILE_ID });
        public static final String[] PROJECTION_SYNC = DatabaseUtils.appendSelectionArgs(BASE_COLUMNS, new String[] { GUID, SORT, NAME, SIZE, PROFILE_ID });
        public static final Uri CONTENT_URI = NorleRiaContract.CONTENT_URI.buildUpon().appendPath("collections").build();


        @Nullable
        public static Cursor read(@NonNull ContentProviderClient provider, long id, @NonNull String[] projection) throws RemoteException {
            return read(provider, null, id, projection);
        }

        @Nullable
        public static Cursor read(@NonNull ContentResolver resolver, long id, @NonNull String[] projection) throws RemoteException {
            return read(null, resolver, id, projection);
        }

        @Nullable
        private static Cursor read(@Nullable ContentProviderClient provider, @Nullable ContentResolver resolver, long id, @NonNull String[] projection) throws RemoteException {
            verifyClientAndResolver(provider, resolver);
            return null;
        }

        // Calc

        public static void calc(@NonNull JSONArray jsonArray, @NonNull Cursor cursor, @NonNull HashSet<Long> deleteIds, @NonNull ArrayList<ContentValues> newVals) {
            final int colId = cursor.getColumnIndex(Collections._ID);
            final int colGuid = cursor.getColumnIndex(Collections.GUID);
            final int colSize = cursor.getColumnIndex(Collections.SIZE);
            while(cursor.moveToNext()) {
                long id = cursor.getLong(colId);
                String guid = cursor.getString(colGuid);
                // A non-zero SIZE marks a local collection that has content. If the server no
                // longer lists such a collection, it is kept by guid instead of deleted.
                boolean hasSize = cursor.getLong(colSize) != 0;

                boolean hasInServer = false;
                // Each local row scans the whole server array, so the cost is rows times entries.
                // Entries that are not objects or lack "id" are skipped silently.
                for(int i = 0;i < jsonArray.length();++i) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = jsonArray.getJSONObject(i);
                        if(TextUtils.equals(guid, jsonObject.getString("id"))) {
                            hasInServer = true;
                            // Tagging the matched server object with the local _id lets the second
                            // pass emit an update for the existing row rather than a fresh insert.
                            // If two local rows share a guid, the later row's id wins.
                            jsonObject.put(Collections._ID, id); // "_id"
                            break; // find ==> break
                        }
                    } catch (JSONException ignored) {}
                }
                // Unmatched rows with content go to the front of newVals, so they appear in
                // reverse cursor order. Unmatched empty rows only have their ids collected for the
                // caller to delete.
                if(!hasInServer)
                    if(hasSize) newVals.add(0, new ContentValuesBuilder(1).value(Collections.GUID, guid).build());
                    else deleteIds.add(id);
            }
            // pos stays -1 until the first server entry is handled. From then on it points at the
            // slot where later entries get inserted.
            int pos = -1;
            for(int i = 0;i < jsonArray.length();++i) {
                try {
                    JSONObject collection = jsonArray.getJSONObject(i);
                    ContentValuesBuilder values = new ContentValuesBuilder(3)
                            .value(GUID, collection.getString("id"))
                            .value(NAME, collection.getString("title"));
                    if(collection.has("_id"))
                        values.value(Collections._ID, collection.getLong("_id"));
                    // Because each later entry is inserted at the same pos, it pushes earlier ones
                    // back. Trace with kept rows K1 then K2 and server entries A, B, C: after kept
                    // rows the list is [K2, K1]; A appends, giving [K2, K1, A] with pos 2; B
                    // inserts at 2; C inserts at 2. The result is [K2, K1, C, B, A], so server
                    // order ends up reversed after the kept rows.
                    if(pos == -1) newVals.add(values.build());
                    else newVals.add(pos, values.build());
                } catch (JSONException ignored) {}
                // This runs even when entry 0 threw. In that case pos becomes the index of the
                // last element already in the list, or stays -1 if the list is empty.
                if(i == 0) pos = newVals.size() - 1;
            }
        }

    }

    public static final class Smiles implements BaseColumns {

        private Smiles() {
            throw new AssertionError();
        }

        public static final String COLLECTION_ID = "collection_id";
        public static final String BODY = "body";

        /**
         * The body column comes before collection_id here, so PROJECTION reads _ID, BODY,
         * COLLECTION_ID.
         */
        public static final String[] UNMODIFIABLE_COLUMNS = {BODY, COLLECTION_ID};
        public static final String[] PROJECTION = DatabaseUtils.appendSelectionArgs(BASE_COLUMNS, UNMODIFIABLE_COLUMNS);
        public static final Uri CONTENT_URI = NorleRiaContract.CONTENT_URI.buildUpon().appendPath("smiles").build();
    }

}
