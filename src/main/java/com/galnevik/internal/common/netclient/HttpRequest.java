/*
 * Builds a request, optionally with a cancellation signal, and runs it through the shared
 * HttpClient singleton, which serializes calls and handles certificate recovery.
 */
package com.galnevik.internal.common.netclient;

import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class HttpRequest extends Request.Builder {

    /**
     * Custom header names added by expectedContentType and expectedContentSign; package-visible.
     */
    static final String HDR_EXPECTED_CONTENT_TYPE = "Expected-Content-Type";
    static final String HDR_EXPECTED_CONTENT_SIGN = "Expected-Content-Sign";

    /**
     * Null for the constructors without a signal, which makes HttpClient run a plain,
     * non-cancellable call.
     */
    private final CancellationSignal mCancellationSignal;


    public HttpRequest(@NonNull HttpUrl url) {
        super();
        url(url);
        mCancellationSignal = null;
    }

    public HttpRequest(@NonNull String url) {
        super();
        url(url);
        mCancellationSignal = null;
    }


    public HttpRequest(@NonNull HttpUrl url, @NonNull CancellationSignal cancellationSignal) {
        super();
        url(url);
        mCancellationSignal = cancellationSignal;
    }

    public HttpRequest(@NonNull String url, @NonNull CancellationSignal cancellationSignal) {
        super();
        url(url);
        mCancellationSignal = cancellationSignal;
    }


    public final Response execute() throws IOException {
        // Builds a new Request from the current builder state on each call, so one builder can be
        // executed more than once.
        return HttpClient.getInstance().execute(super.build(), mCancellationSignal);
    }


    public HttpRequest expectedContentType(@NonNull String contentType) {
        // addHeader appends, so calling this repeatedly sends several values.
        addHeader(HDR_EXPECTED_CONTENT_TYPE, contentType);
        return this;
    }

    public HttpRequest expectedContentSign(@NonNull String contentSig) {
        addHeader(HDR_EXPECTED_CONTENT_SIGN, contentSig);
        return this;
    }
}
