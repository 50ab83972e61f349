/*
 * OkHttp interceptor that rewrites requests for .json resources and lets a bundled asset with the
 * same file name replace the network response. Static helpers share one SharedPreferences field:
 * they cache the main host, store the chosen backend and check the response code. The constructor
 * must run before any static method, since only it sets that field, and a later construction
 * replaces it.
 */
package com.norleria.android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.galnevik.internal.common.MimeTypes;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public final class BalancerInterceptor implements Interceptor {
    private static final String PREFERENCES_FILE = "network";
    private static final String PREF_MAIN_HOST = "main_host";
    private static final String PREF_BACKEND = "backend";

    /**
     * Matches only when written as "backend": " with exactly one space after the colon; e.g.
     * {"backend": "eu1"} yields eu1, while {"backend":"eu1"} finds nothing.
     */
    private static final Pattern BACKEND_PATTERN = Pattern.compile("(?<=\"backend\": \")\\w+(?=\")");
    private static final String EXCEPTION_RETURNED_THE_ERROR = "The api returned an error";
    private static final String TAG = "BalancerInterceptor";

    private static SharedPreferences mSharedPreferences;
    public static final boolean DEBUG_MODE = true;

    private final AssetManager mAssetsManager;
    private static final Pattern RESULT_PATTERN = Pattern.compile("(?<=\"code\": \")\\w+(?=\")");

    public BalancerInterceptor(@NonNull Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mAssetsManager = context.getAssets();
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final HttpUrl url = request.url();
        List<String> pathSegments = url.encodedPathSegments();
        // OkHttp's encodedPathSegments is never empty, so this index is valid; the root path
        // yields an empty segment, which does not end with .json.
        String lastPathSeg = pathSegments.get(pathSegments.size() - 1);
        if (lastPathSeg.endsWith(".json")) {
            HttpUrl.Builder newHttpUrlBuilder = url.newBuilder();
            // e.g. style_types.json gets a bare new query parameter with no value added after any
            // existing query.
            if (lastPathSeg.startsWith("style_type"))
                newHttpUrlBuilder.addQueryParameter("new",null);
            if (lastPathSeg.equals("process")) {
                newHttpUrlBuilder.addQueryParameter("backend", mSharedPreferences.getString(PREF_BACKEND,null));
            }
            HttpUrl newUrl = newHttpUrlBuilder.build();

            Request newRequest = request.newBuilder().url(newUrl).build();
            Response response = chain.proceed(newRequest);
            if (lastPathSeg.equals("process")) {
                ResponseBody body = response.body();
                String bodyText = body.string();
                checkCode(bodyText);
                pickBackend(bodyText);
                Response.Builder builder = new Response.Builder()
                        .code(response.code())
                        .request(request)
                        .protocol(response.protocol())
                        .cacheResponse(response.cacheResponse())
                        .networkResponse(response.networkResponse())
                        .handshake(response.handshake())
                        .headers(response.headers())
                        .message(response.message())
                        .priorResponse(response.priorResponse())
                        .receivedResponseAtMillis(response.receivedResponseAtMillis())
                        .sentRequestAtMillis(response.sentRequestAtMillis())
                        .body(ResponseBody.create(body.contentType(), bodyText));
                response = builder.build();
            }

            // If an asset with the same name exists, serve it instead of the network response
            if (mAssetsManager != null) {
                // Opening a missing asset throws, so the catch keeps the network response. A found
                // asset becomes a 200 HTTP/1.1 JSON response with no headers, tied to the original
                // request.
                try {
                    ResponseBody apiFakeBody = ResponseBody.create(MediaType.parse(MimeTypes.APPLICATION_JSON),
                                                                   IOUtils.toByteArray(mAssetsManager.open(lastPathSeg)));
                    Response fakeResponse = new Response.Builder()
                            .request(request)
                            .protocol(Protocol.HTTP_1_1)
                            .code(HttpURLConnection.HTTP_OK)
                            .body(apiFakeBody)
                            .build();
                    // The network response is closed only after the asset body is built; if
                    // anything fails, it stays open and is returned.
                    response.close();
                    response = fakeResponse;
                } catch (Throwable throwable) {
                    //ignore
                }
            }
            return response;
        } else {
            // Other requests pass through untouched, with no asset override.
            return chain.proceed(request);
        }
    }

    /**
     * Fetches through NetworkUtils.getBalancerHost only when no host is stored or it is empty,
     * then saves it with a synchronous commit so later calls skip the network; two concurrent
     * first calls may both fetch.
     */
    public static String getMainHost(@NonNull CancellationSignal cancelSignal) throws IOException, JSONException {
        String mainHost = mSharedPreferences.getString(PREF_MAIN_HOST, null);
        if (TextUtils.isEmpty(mainHost)) {
            mainHost = NetworkUtils.getBalancerHost(cancelSignal);
            mSharedPreferences.edit().putString(PREF_MAIN_HOST, mainHost).commit();
        }
        return mainHost;
    }

    /**
     * Stores the first backend value found; with no match the earlier value is kept.
     */
    public static void pickBackend(@NonNull final String json) {
        Matcher matcher = BACKEND_PATTERN.matcher(json);
        if (matcher.find()) {
                mSharedPreferences.edit().putString(PREF_BACKEND, matcher.group()).commit();
        }
    }

    /**
     * Throws when the code value is missing or equals error; {"code": "ok"} passes, while {"code":
     * "error"} and {"code":"ok"} (no space, so no match) both throw.
     */
    private static void checkCode(@NonNull String json) throws IOException {
        Matcher matcher = RESULT_PATTERN.matcher(json);
        if (!matcher.find() || "error".equals(matcher.group()))
            throw new IOException(EXCEPTION_RETURNED_THE_ERROR);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isExceptionFromApi(@NonNull final IOException e) {
        // Recognises checkCode's exception only by its message text, so any IOException with that
        // same message also counts.
        return EXCEPTION_RETURNED_THE_ERROR.equals(e.getMessage());
    }
}
