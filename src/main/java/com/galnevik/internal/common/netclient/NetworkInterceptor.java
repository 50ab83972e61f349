/*
 * Rewrites every outgoing OkHttp request and can check or wrap the response it gets back. Two
 * request headers act as local instructions and are removed before sending: Expected-Content-Type
 * makes the call fail unless the response's media type matches, and Expected-Content-Sign causes
 * the response body to be read through a PeekableInputStream. A four-character sign is packed into
 * an int first; any other length is passed as raw bytes. Accept-Language, User-Agent, Date and
 * Host are set from the device locale, system properties, the clock and the request URL.
 */
package com.galnevik.internal.common.netclient;

import android.support.annotation.NonNull;

import com.galnevik.internal.common.Reflection;
import com.galnevik.internal.common.java.PeekableInputStream;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
/**
 * Interceptor for http/https request header fields.
 */
public final class NetworkInterceptor implements Interceptor {
    private static final String TAG = NetworkInterceptor.class.getSimpleName();
    private static final String HTTP_HEADER_DATE = "Date";
    private static final String HTTP_HEADER_HOST = "Host";
    private static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    private static final String HTTP_HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * Only entry 0 is read, through DATE_FORMAT_INDEX in createDateFormat; the other patterns are
     * never used.
     */
    private static final String DATE_FORMATS[] = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM dd HH:mm:ss yyyy",
    };
    /**
     * Must stay declared above DATE_FORMAT, because createDateFormat reads it while the class is
     * initialized; declared below, it would still be null at that moment.
     */
    private static TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone("GMT");
    private static final SimpleDateFormat DATE_FORMAT = createDateFormat();
    private static final int DATE_FORMAT_INDEX = 0;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        String expectableTypeStr = originalRequest.header("Expected-Content-Type");
        MediaType expectableType = null;
        if (expectableTypeStr != null) {
            expectableType = MediaType.parse(expectableTypeStr);
        }
        String beginSequenceStr = originalRequest.header("Expected-Content-Sign");
        int beginSequenceInt = -1;
        if (beginSequenceStr != null && beginSequenceStr.length() == 4) {
            beginSequenceInt = getIntByStr(beginSequenceStr);
        }

        // header() replaces any value the caller already set under these names rather than adding
        // a second one.
        Request.Builder requestBuilder = originalRequest.newBuilder()
                .header(HTTP_HEADER_ACCEPT_LANGUAGE, getLanguage())
                .header(HTTP_HEADER_USER_AGENT, getUserAgent())
                .header(HTTP_HEADER_DATE, getDate())
                .header(HTTP_HEADER_HOST, originalRequest.url().host());
        // The two instruction headers are meant only for this interceptor, so they are stripped
        // before the request leaves.
        requestBuilder.removeHeader("Expected-Content-Type");
        requestBuilder.removeHeader("Expected-Content-Sign");
        Request request = requestBuilder.build();

        Response originalResponse = chain.proceed(request);

        ResponseBody originalResponseBody = originalResponse.body();
        // The response is closed before throwing so its connection and body are released; the
        // caller gets only the IOException.
        if (expectableType != null && !expectableType.equals(originalResponseBody.contentType())) {
            originalResponse.close();
            throw new IOException("Unexpected Content Type");
        }

        Response response = originalResponse;
        // The test is on the string, not the int, so any sign header, whatever its length, causes
        // the body to be wrapped.
        if (beginSequenceStr != null) {
            PeekableInputStream peekableInputStream;
            if (beginSequenceInt != -1) {
                peekableInputStream = new PeekableInputStream(originalResponseBody.byteStream(), beginSequenceInt);
            } else {
                peekableInputStream = new PeekableInputStream(originalResponseBody.byteStream(), beginSequenceStr.getBytes());
            }

            // The replacement body keeps the original content type and length but is read through
            // the wrapping stream.
            ResponseBody peekableResponseBody = ResponseBody.create(
                    originalResponseBody.contentType(),
                    originalResponseBody.contentLength(), Okio.buffer(Okio.source(peekableInputStream)));

            // Only the body is replaced; the rest of the response comes from the builder made out
            // of the original.
            Response.Builder peekableResponseBuilder = Reflection.newResponseBuilder(originalResponse);
            response = peekableResponseBuilder.body(peekableResponseBody).build();
        }

        return response;
    }

    private static String getDate() {
        // Each call formats the current time in GMT with the first pattern.
        return DATE_FORMAT.format(new Date(System.currentTimeMillis()));
    }

    private static String getLanguage() {
        // Only the language code is sent, for example "en", with no region part.
        return Locale.getDefault().getLanguage();
    }

    private static SimpleDateFormat createDateFormat() {
        // Locale.US keeps day and month names in English whatever the device locale is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMATS[DATE_FORMAT_INDEX], Locale.US);
        simpleDateFormat.setTimeZone(TIME_ZONE_GMT);
        return simpleDateFormat;
    }

    private static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        // When http.agent is unset, "Java" is joined directly to the java.version value with no
        // separator.
        return agent != null ? agent : "Java" + System.getProperty("java.version");
    }

    // Packs the first four bytes of the string into a big-endian int.
    private static int getIntByStr(@NonNull String str) {
        byte bytes[] = str.getBytes();
        // Bytes are signed, so a byte of 0x80 or above sign-extends and sets every higher bit of
        // the result; for ASCII text each byte is 0 to 127, and "ABCD" packs to 0x41424344, which
        // is 1094861636.
        return (bytes[0] << 24) |
                (bytes[1] << 16) |
                (bytes[2] << 8) |
                (bytes[3] << 0);
    }
}
