/*
 * Fetches seven lists of avatar style options (hair, glasses, beard, hair color, skin color, eye
 * color, gender) in parallel and packs them into a result Bundle. loadInBackground first resolves
 * the main host through BalancerInterceptor. It then submits one DownloadTask per category to a
 * shared executor, and each task writes its parsed StyleIcon array into its own slot of a shared
 * two-dimensional array. A CountDownLatch sized to the slot count makes the loader wait until
 * every task has ended, successfully or not, before it checks the slots and builds the Bundle,
 * where an empty Bundle signals failure.
 */
package com.norleria.android;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.norleria.android.PreviewFragment.StyleIcon;
import com.norleria.android.services.BalancerInterceptor;
import com.galnevik.internal.baseui.DisposableLoaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeaturesLoader extends DisposableLoaders.BundleLoader {
    /**
     * Value of the "gender" bundle entry, appended to six of the seven file names; when the key is
     * absent, string concatenation puts the text "null" there.
     */
    private final String mGender;

    public FeaturesLoader(final Context context, final Bundle bundle) {
        super(context, bundle);
        mGender = bundle.getString("gender");
        Log.d(TAG, "FeaturesLoader: " + mGender);
    }

    /**
     * Runs on the loader's background thread and blocks until all downloads end; returns an empty
     * Bundle when the host lookup yields nothing or throws, or when any required category is
     * missing or empty.
     */
    @Override
    protected Bundle loadInBackground(final Bundle bundle) {

        "male".equals(mGender);
        String mainHost = null;
        try {
            mainHost = BalancerInterceptor.getMainHost(new CancellationSignal());
            if (TextUtils.isEmpty(mainHost)) {
                return new Bundle();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new Bundle();
        }

        // Slot order is fixed: 0 hair, 1 glasses, 2 beard, 3 hair color, 4 skin color, 5 eye
        // color, 6 gender; the result keys below rely on the same indices.
        final StyleIcon[][] features = new StyleIcon[7][];
        // One count per slot; each DownloadTask counts down exactly once at the end of run, so the
        // wait ends when all seven have finished.
        final CountDownLatch countDownLatch = new CountDownLatch(features.length);

        try {
            String url = null;
            for (int i = 0; i < features.length; i++) {
                if (i == 0) {
                    url = "https://api2.avatar-api.example/v1.4/hair_type_0_" + mGender + ".json";
                } else if (i == 1) {
                    url = "https://api2.avatar-api.example/v1.4/glasses_type_0_" + mGender + ".json";
                } else if (i == 2) {
                    url = "https://api2.avatar-api.example/v1.4/beard_type_0_" + mGender + ".json";
                } else if (i == 3) {
                    url = "https://api2.avatar-api.example/v1.4/haircolor_type_0_" + mGender + ".json";
                } else if (i == 4) {
                    url = "https://api2.avatar-api.example/v1.4/skincolor_type_0_" + mGender + ".json";
                } else if (i == 5) {
                    url = "https://api2.avatar-api.example/v1.4/eyescolor_type_0_" + mGender + ".json";
                } else if (i == 6) {
                    // The gender list is the only request whose name does not include mGender.
                    url = "https://api2.avatar-api.example/v1.4/gender_type_0.json";
                }
                // The DownloadTask constructor swaps the placeholder host for mainHost and may
                // throw MalformedURLException, which stops further submissions and skips the wait
                // below.
                NetworkUtils.EXECUTORS[3].execute(new DownloadTask(features, i, url, countDownLatch, mainHost, getContext()));
            }
            // Returning from await also makes the slot writes each task did before its countDown
            // visible to this thread.
            awaitLatch(countDownLatch);
        } catch (MalformedURLException e) {
            Log.w(TAG, e);
        }

        final Bundle res = new Bundle();
        // Slot 2 (beard) is not part of this check, so it is stored even if its download failed
        // and the slot is still null.
        if (features[0] != null && features[0].length > 0 &&
                features[1] != null && features[1].length > 0 &&
                features[3] != null && features[3].length > 0 &&
                features[4] != null && features[4].length > 0 &&
                features[5] != null && features[5].length > 0 &&
                features[6] != null && features[6].length > 0) {
            res.putParcelableArray("hair", features[0]);
            res.putParcelableArray("glasses", features[1]);
            res.putParcelableArray("beard", features[2]);
            res.putParcelableArray("haircolor", features[3]);
            res.putParcelableArray("skincolor", features[4]);
            res.putParcelableArray("eyescolor", features[5]);
            res.putParcelableArray("genders", features[6]);
        }

        return res;

    }

    /**
     * An interrupt ends the wait early and is only logged; the caller then reads whatever slots
     * happen to be filled.
     */
    private static void awaitLatch(@NonNull final CountDownLatch countDownLatch) {
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.w(TAG, e);
        }
    }

    private static final String TAG = "FeaturesLoader";

    /**
     * Downloads one category's JSON array and stores it as StyleIcon objects in mFeatures[mIndex];
     * all tasks share the array but each writes only its own index.
     */
    private static final class DownloadTask implements Runnable {
        private final StyleIcon[][] mFeatures;
        private final URL mUrl;
        private final CountDownLatch mCountDownLatch;
        private final Context mContext;


        private final int mIndex;

        public DownloadTask(final StyleIcon[][] features, final int index, final String url, final CountDownLatch countDownLatch, final String mainHost, Context context) throws MalformedURLException {
            this.mFeatures = features;
            mIndex = index;
            this.mCountDownLatch = countDownLatch;
            // Only the placeholder host text is replaced, so the path and file name stay as the
            // loader built them.
            this.mUrl = new URL(url.replace("api2.avatar-api.example", mainHost));
            Log.d(TAG, "DownloadTask: " + this.mUrl);
            this.mContext = context;
        }

        @Override
        public final void run() {
            HttpURLConnection urlConnection;
            StringBuilder sb = new StringBuilder();
            try {
                urlConnection = (HttpURLConnection) mUrl.openConnection();

                // After this status check on urlConnection, the body is read via
                // mUrl.openStream(), which makes its own request to the same URL.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(mUrl.openStream()));
                    String str;
                    while ((str = bReader.readLine()) != null) {
                        sb.append(str);
                    }
                } else {
                    // With a non-OK status sb stays empty, so parsing "" below throws
                    // JSONException and the slot stays null.
                    Log.d(TAG, "run error: " + urlConnection.getResponseCode());
                }

                urlConnection.disconnect();

                Log.d(TAG, "run: " + sb.toString());
                JSONArray typesArr = new JSONArray(sb.toString());
                final StyleIcon[] features = new StyleIcon[typesArr.length()];
                // The array is published into the slot before it is filled, so if an entry fails
                // to parse, the later elements stay null while the slot is non-empty. Example:
                // body [{"id":1,"url":"u"}] yields one StyleIcon with id 1 and url "u".
                mFeatures[mIndex] = features;
                for (int i = 0; i < features.length; ++i) {
                    JSONObject typeObj = typesArr.getJSONObject(i);
                    StyleIcon styleIcon = new StyleIcon();
                    styleIcon.id = typeObj.getLong("id");
                    styleIcon.url = typeObj.getString("url");
                    features[i] = styleIcon;
                }

            } catch (JSONException | IOException e) {
                Log.w(TAG, e);
            }
            // Reached on success and after every caught exception, so this task never leaves the
            // loader's latch waiting.
            mCountDownLatch.countDown();
        }

    }

}
