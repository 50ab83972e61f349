/*
 * Holds one user's appearance attributes and downloads, per style, the numbered GIF files served
 * for that profile into a files directory. make fetches the gender's style list once, records the
 * hidden styles, then loads the first style while the caller waits. doUpdate and recheck then
 * queue every other style on an executor and wait on a CountDownLatch until all have finished.
 * Each style goes through load, which gets the collection URLs, downloads each file under a name
 * built from the profile id and a two-digit number, and adds the numbers that succeeded to that
 * style's set in mCollections. mStyles must be set by make before doUpdate, recheck or
 * getTitleByStyle runs, since they index it directly.
 */
package com.norleria.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galnevik.internal.baseui.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import okhttp3.HttpUrl;

import org.json.JSONException;

public final class Profile implements Serializable {
    private static final long serialVersionUID = 2084715952948669550L;
    /**
     * Attributes sent with every collection request in load; mId also names the local files and
     * the profile photo mId + ".jpg".
     */
    final String mId, mGender, mHair, mGlasses, mHairColor, mBeard, mSkinColor, mEyesColor;

    /**
     * Null until make fetches the list; afterwards each entry reads "key-title" with any "_h"
     * marker removed, and index 0 is the style loaded first.
     */
    String[] mStyles = null;

    /**
     * Maps a style key to the image numbers downloaded for it, or to null after a failed load;
     * synchronized because each LoadStyleTask writes to it from an executor thread.
     */
    Map<String, Set<Integer>> mCollections = Collections.synchronizedMap(new HashMap<String, Set<Integer>>());

    public Profile(String id, String gender, String hair, String glasses, String hairColor, String beard, String skinColor, String eyesColor) {
        mId = id;
        mGender = gender;
        mHair = hair;
        mGlasses = glasses;
        mHairColor = hairColor;
        mBeard = beard;
        mSkinColor = skinColor;
        mEyesColor = eyesColor;
    }

    /**
     * Blocks the calling thread until the first style has loaded, then reports the elapsed whole
     * seconds (e.g. 7500 ms gives "7") as the FirstCollection event.
     */
    public final void make(@NonNull File filesDir, @NonNull Context context) {
        long sttime = System.currentTimeMillis();
        // Raises the priority of the calling thread, which keeps it for the rest of its life.
        android.os.Process.setThreadPriority(-20);
        if (mStyles == null) {
            try {
                Set<String> hiddens = new HashSet<>();

                mStyles = NetworkUtils.getStylesForGender(mGender);
                // A list that can't be fetched or read comes back null: the fetch failed.
                if (mStyles == null) throw new IOException("No style list");

                // A marker turns "retro_h-Retro" into "retro-Retro" and adds the key "retro" to
                // the hidden set.
                for (int i = 0; i < mStyles.length; i++) {
                    if (mStyles[i].contains("_h")) {
                        mStyles[i] = mStyles[i].replace("_h", "");
                        hiddens.add(mStyles[i].split("-")[0]);
                    }
                }
                // Writes the hidden set only when no "hidden" key is stored yet, so a stored set
                // is not replaced when make runs again.
                if (!PreferencesManager.getDefaultSharedPreferences(context).contains("hidden")) {
                    PreferencesManager.getDefaultSharedPreferences(context).edit().putStringSet("hidden", hiddens).apply();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Still null here means the fetch failed: nothing is loaded and no event is sent.
        if (mStyles != null) {
            CountDownLatch countDownLatch = new CountDownLatch(1);

            // The first style's key is passed as both style and first, so its load runs with fill
            // set; no context is given.
            NetworkUtils.EXECUTORS[3].execute(new LoadStyleTask(null, this, mStyles[0].split("-")[0], mStyles[0].split("-")[0], filesDir, countDownLatch, true));

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                Log.w("Profile", e);
            }

            ((MyApplication) context.getApplicationContext()).sendEvent("FirstCollection", "FirstCollection", String.valueOf((System.currentTimeMillis() - sttime)/1000));
        }
    }

    /**
     * Queues styles 1 to n-1 with the first style's key as first, so their loads run without fill,
     * then waits for all of them; with a one-entry list the latch starts at zero and await returns
     * at once.
     */
    public final void doUpdate(@NonNull File filesDir, @NonNull Context context){

        CountDownLatch countDownLatch = new CountDownLatch(mStyles.length - 1);
        for (int i = 1; i < mStyles.length; i++)
            NetworkUtils.EXECUTORS[3].execute(new LoadStyleTask(context, this, mStyles[i].split("-")[0], mStyles[0].split("-")[0], filesDir, countDownLatch, true));

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.w("Profile", e);
        }
    }

    /**
     * Looks up an entry by the part before the first '-' and returns the part after it, up to any
     * second '-': "curly-Curly" with style "curly" gives "Curly"; an unknown key gives null.
     */
    public final String getTitleByStyle(@NonNull String style) {
        for (final String entry : mStyles) {
            String[] splitStyle = entry.split("-");
            if (splitStyle[0].equals(style))
                return splitStyle[1];
        }

        return null;
    }

    /**
     * Reloads a style with fill set unless it already holds more than one image; returns true when
     * the style is already full or the URL list was obtained.
     */
    public boolean update(String style, @NonNull File filesDir, boolean notify) {
        boolean result = true;

        if (!isFullStyle(style)) {

            Set<Integer> collection = mCollections.get(style);

            if (collection == null)
                mCollections.put(style, new HashSet<Integer>());

            try {
                result = load(null, style, mCollections.get(style), true, filesDir, notify);
            } catch (RuntimeException e) {
                // e.g. a served file name without a numeric id: the style fails to load
                Log.w("Profile", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns false only when neither request yields a URL list; true does not mean any file
     * downloaded, since only the numbers in collection show that.
     */
    private boolean load(Context context, @NonNull String style, @NonNull Set<Integer> collection, boolean fill, @NonNull File filesDir, boolean notify) {

        Log.d("TAG", "load() called with: context = [" + context + "], style = [" + style + "], collection = [" + collection + "], fill = [" + fill + "], filesDir = [" + filesDir + "]");

        Set<HttpUrl> collectionUrls = null;

        try {
            collectionUrls = NetworkUtils.getCollectionList(fill, mId, mGender, style, mHair, mGlasses, mBeard, mHairColor, mSkinColor, mEyesColor, collection, null, new Bundle());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String replaceId = mId;
        // Retries with the profile photo attached; the response bundle's "id" is the id the server
        // put in the file names, later swapped for mId.
        if (collectionUrls == null) {
            try {
                final Bundle bundle = new Bundle();
                collectionUrls = NetworkUtils.getCollectionList(fill, mId, mGender, style, mHair, mGlasses, mBeard, mHairColor, mSkinColor, mEyesColor, collection, new File(filesDir, mId + ".jpg"),
                        bundle);
                replaceId = bundle.getString("id");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (collectionUrls == null)
            return false;
        else {
            // One count per URL, each handed to its LoadBinaryTask; an empty list gives a zero
            // latch, and the method returns true with nothing added.
            CountDownLatch countDownLatch = new CountDownLatch(collectionUrls.size());

            NetworkUtils.LoadBinaryTask[] loadTasks = new NetworkUtils.LoadBinaryTask[collectionUrls.size()];

            int i = 0;
            for (HttpUrl httpUrl : collectionUrls) {

                List<String> pathSegments = httpUrl.encodedPathSegments();
                String fileName = pathSegments.get(pathSegments.size() - 1).replace(replaceId, mId);

                // The number sits between the last '_' and the last '.': "abc_7.gif" gives "7",
                // and the file is saved as "abc_07.gif".
                String idStr = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
                int id = Integer.parseInt(idStr);

                File file = new File(filesDir, fileName.replace("_" + idStr + ".gif", "_" + String.format(Locale.US, "%02d", id)) + ".gif");

                // With fill, a stale file of the same name is removed so the download replaces it.
                if(fill)
                    file.delete();

                NetworkUtils.EXECUTORS[0].execute(loadTasks[i++] = new NetworkUtils.LoadBinaryTask(context, httpUrl, file, id, countDownLatch, notify));
            }

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                Log.w("Profile", e);
            }

            // An mResult of -1 is left out, so collection ends up holding only the numbers of
            // files that loaded.
            for (NetworkUtils.LoadBinaryTask loadTask : loadTasks) {
                if (loadTask.mResult != -1)
                    collection.add(loadTask.mResult);
            }
            return true;
        }
    }

    /**
     * More than one stored number counts as full: {3} is not, {3, 5} is; a missing or null entry
     * is never full.
     */
    public final boolean isFullStyle(@NonNull final String style) {
        Set<Integer> icons = mCollections.get(style);
        if (icons != null && icons.size() > 1) {
            Log.d("isFullStyle", "isFullStyle() called with: style = [" + style + "] " + icons.size());
            return true;
        }
        return false;
    }

    /**
     * Same fan-out as doUpdate but with notify off, and broadcasts "restore_flag" once every style
     * has finished.
     */
    public final void recheck(@NonNull File filesDir, @NonNull Context context) {

        CountDownLatch countDownLatch = new CountDownLatch(mStyles.length - 1);
        for (int i = 1; i < mStyles.length; i++)
            NetworkUtils.EXECUTORS[3].execute(new LoadStyleTask(context, this, mStyles[i].split("-")[0], mStyles[0].split("-")[0], filesDir, countDownLatch, false));

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.w("Profile", e);
        }

        context.sendBroadcast(new Intent("restore_flag"));
    }


    /**
     * Runs one style's load on an executor thread, stores the outcome in the profile's
     * mCollections and counts down the latch the caller waits on.
     */
    private static final class LoadStyleTask implements Runnable {

        private final Profile mProfile;
        private final String mStyle, mFirst;
        private final File mFiles;
        private final CountDownLatch mLatch;
        private final boolean mNotify;
        private final Context mContext;

        LoadStyleTask(Context context, @NonNull final Profile profile, @NonNull final String style, @NonNull final String first, @NonNull final File filesDir, @NonNull final CountDownLatch latch, boolean notify) {
            mProfile = profile;
            mStyle = style;
            mFirst = first;
            mFiles = filesDir;
            mLatch = latch;
            mNotify = notify;
            Log.d("LoadStyleTask", "LoadStyleTask: " + style);
            mContext = context;
        }

        @Override
        public final void run() {
            final Set<Integer> result = Collections.synchronizedSet(new HashSet<Integer>());
            // Replaces any existing entry: the result set on success, null on failure (a load that
            // throws, e.g. on a served file name without a numeric id, fails too, so the latch is
            // still counted down). fill is true only for the first style. The put happens before
            // countDown, so waiters see the entry.
            boolean loaded = false;
            try {
                loaded = mProfile.load(mContext, mStyle, result, mFirst.equals(mStyle), mFiles, mNotify);
            } catch (RuntimeException e) {
                Log.w("LoadStyleTask", e);
            }
            mProfile.mCollections.put(mStyle, loaded ? result : null);
            mLatch.countDown();
        }
    }
}
