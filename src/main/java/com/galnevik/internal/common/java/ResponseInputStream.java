package com.galnevik.internal.common.java;

import android.support.annotation.NonNull;

import com.galnevik.internal.common.netclient.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Response;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * {@code InputStream} wrapper for {@link Response}.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class ResponseInputStream extends BufferedSourceInputStream {

    /** Closed together with the stream */
    private final Response mResponse;

    /**
     * OkHttp reports -1 when the body length is unknown, and that value is what available()
     * returns.
     */
    ResponseInputStream(@NonNull Response response) {
        super(response.body().source(), response.body().contentLength());
        mResponse = response;
    }

    @Override
    public final void close() {
        // Closing the response releases the body and its connection, not just the source.
        mResponse.close();
    }

    /**
     * Makes network request for given URL.
     * @param url The destination URL
     * @param canUseCache If true, the request is sent with max-age=0.
     * If false, the request is sent with no-cache.
     */
    @NonNull
    public static ResponseInputStream fromUrl(@NonNull String url, boolean canUseCache)
            throws IOException {
        final CacheControl cacheControl;
        final CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        if (canUseCache) {
            // With max-age=0, OkHttp may revalidate a cached copy and reuse it on a not-modified
            // reply. With no-cache, it sends a plain network request.
            cacheControlBuilder.maxAge(0, TimeUnit.SECONDS);
        } else {
            cacheControlBuilder.noCache();
        }
        cacheControl = cacheControlBuilder.build();

        final HttpRequest request = (HttpRequest) new HttpRequest(url).cacheControl(cacheControl);
        final Response response = request.execute();

        final int responseCode = response.code();
        // Any code other than 200 fails, including other 2xx codes. The response is closed first
        // so its connection is not held.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            response.close();
            throw new IOException("Image request failed with response code " + responseCode);
        }
        // The stream now owns the response, and the caller must close it.
        return new ResponseInputStream(response);
    }
}
