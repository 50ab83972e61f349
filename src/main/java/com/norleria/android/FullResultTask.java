/*
 * Requests a processed image collection from the backend for an id and the chosen style, hair,
 * glasses and beard types, and hands the resulting image URLs to a listener. doInBackground
 * resolves the main host, builds the query, reads the body and passes it to parseJSON.
 * onPostExecute then delivers the list on the main thread. The listener is held weakly, so one
 * that has been garbage-collected is silently skipped.
 */
package com.norleria.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Log;

import com.norleria.android.services.BalancerInterceptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FullResultTask extends AsyncTask<String, Void, List<String>> {

    /**
     * The five %s placeholders are filled in order by params[0] to params[4] in doInBackground
     * (id, style_type, hair_type, glasses_type, beard_type); fewer than five params throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String COLLECTION_URL =  "https://api2.avatar-api.example/v1.4/process?id=%s&op=collection&style_type=%s&hair_type=%s&glasses_type=%s&beard_type=%s";
    private static final String ANSWER_CODE_KEY = "code";
    private static final String ANSWER_OK_VALUE = "ok";
    private static final String URLS_ARR_KEY = "res";
    private static final String URL_KEY = "url";
    /**
     * 2 × 60 × 1000 = 120000 ms, two minutes, used as the read timeout; the connect timeout is
     * double that, four minutes.
     */
    private static final int TIMEOUT_VALUE = 2 * 60 * 1000;

    private WeakReference<FullResultCompleteListener> mCompleteListener;
    private final Context mContext;

    FullResultTask(Context context, FullResultCompleteListener completeListener) {
        this.mCompleteListener = new WeakReference<>(completeListener);
        mContext = context;
    }

    /**
     * Returns the "url" of each object in "res" only when "code" equals "ok". Any other code or
     * unparsable text gives an empty list, and a parse error midway keeps the URLs collected so
     * far. Example: {"code":"ok","res":[{"url":"a"}]} gives ["a"].
     */
    private List<String> parseJSON(String data) {
        Log.d("JSON", "parseJSON: "+data);
        List<String> resUrls = new ArrayList<>();
        try {
            JSONObject answer = new JSONObject(data);
            if (answer.getString(ANSWER_CODE_KEY).equals(ANSWER_OK_VALUE)) {
                JSONArray urlsArr = answer.getJSONArray(URLS_ARR_KEY);
                for (int i = 0; i < urlsArr.length(); i++) {
                    resUrls.add(urlsArr.getJSONObject(i).getString(URL_KEY));
                    Log.d("TAG", "parseJSON: "+urlsArr.getJSONObject(i).getString(URL_KEY));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resUrls;
    }

    @Override
    protected List<String> doInBackground(String... params) {

        HttpURLConnection urlConnection = null;
        StringBuilder sb = new StringBuilder();
        try {
            String hostWithMain = BalancerInterceptor.getMainHost(new CancellationSignal());
            // An empty host makes the listener receive null instead of a list.
            if (TextUtils.isEmpty(hostWithMain)) return null;
            // The host is replaced before the backend suffix is appended and before formatting, so
            // only the template's placeholder host changes.
            String fullUrl = COLLECTION_URL.replace("api2.avatar-api.example", hostWithMain);
            if(!TextUtils.isEmpty(InitImageTask.BACKEND)){
                fullUrl += "&backend="+ InitImageTask.BACKEND;
            }
            URL url = new URL(String.format(fullUrl, params[0],params[1],params[2],params[3],params[4]));
            Log.d("TAG", "doInBackground: "+url);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(TIMEOUT_VALUE * 2);
            urlConnection.setReadTimeout(TIMEOUT_VALUE);


            // Other statuses leave sb empty, which parseJSON turns into an empty list.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String str;
                while ((str = bReader.readLine()) != null) {
                    sb.append(str);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return parseJSON(sb.toString());
    }

    @Override
    protected void onPostExecute(List<String> res) {
        // The listener may get null, an empty list or the parsed URLs, and must handle all three.
        final FullResultCompleteListener listener = mCompleteListener.get();
        if (listener != null) {
            listener.onFullResultComplete(res);
        }
    }

    interface FullResultCompleteListener {
        void onFullResultComplete(List<String> res);
    }
}
