/*
 * Builds HTTPS URLs for a load balancer and for an API host, sends requests through the shared
 * HttpClient, and parses the replies as JSON. Balancer URLs use a fixed host. Every API URL asks
 * BalancerInterceptor.getMainHost for its host and adds a version path segment, so that call must
 * succeed before any API request is sent. Every request ends in the four-argument getRequestStr,
 * which runs an HttpRequest and returns the body text, and retries a request that has a body once
 * when the API reports an error. setupHttpClient configures the shared client, and StaticBundle
 * downloads nine resources in parallel and records which of them succeeded.
 */
package com.norleria.android.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galnevik.internal.common.MimeTypes;
import com.galnevik.internal.common.Utils;
import com.galnevik.internal.common.netclient.CertificateStorage;
import com.galnevik.internal.common.netclient.HttpClient;
import com.galnevik.internal.common.netclient.HttpRequest;
import com.galnevik.internal.common.netclient.NetworkInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * contains list of methods:
 *  <ul>
 *      <li>{@link #getBalancerHost(CancellationSignal)} <i>- get main host</i></li>
 *      <li>{@link #regDeviceToken(String, CancellationSignal)} <i>- register device token on links balancer</i></li>
 *  </ul>
 */

public final class NetworkUtils {

    /**
     * Added by getBaseUrlBuilder as the first path segment of every API URL, giving paths such as
     * /v1.4/profile.json; balancer URLs never carry it.
     */
    private static final String VERSION_API = "v1.4";

    /**
     * Schemes for the two URL families: getBalUrlBuilder uses the balancer one and
     * getBaseUrlBuilder the API one.
     */
    private static final String PROTOCOL_BALANCER = "https";
    private static final String PROTOCOL_API = "https";

    /**
     * suppress default constructor for ensuring non-instantiability
     */
    private NetworkUtils() {
        // Throwing here blocks creation even through reflection; all NetworkUtils methods are
        // static, so no instance is needed.
        throw new AssertionError();
    }

    /**
     * Balancer host plus the single segment get.json, with no version segment; getBalancerHost
     * queries it and reads the field server from the reply.
     */
    @NonNull
    private static HttpUrl getBalancerHostUrl() {
        return getBalUrlBuilder()
                .addPathSegment("get.json")
                .build();
    }

    /**
     * Path reg with query type=android and token=<token>; addQueryParameter percent-encodes the
     * token, so a token containing & or = stays one parameter value.
     */
    @NonNull
    private static HttpUrl getBalancerRegUrl(@NonNull final String token) {
        return getBalUrlBuilder()
                .addPathSegment("reg")
                .addQueryParameter("type", "android")
                .addQueryParameter("token", token)
                .build();
    }

    /**
     * This and the resource getters below each build main host + /v1.4/ + one fixed file name;
     * they declare IOException and JSONException because getBaseUrlBuilder resolves the host
     * through BalancerInterceptor first.
     */
    @NonNull
    private static HttpUrl getStylesVerUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("profile.json")
                .build();
    }

    @NonNull
    private static HttpUrl getMaleStylesUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("style_type_male.json")
                .build();
    }

    @NonNull
    private static HttpUrl getFemaleStylesUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("style_type_female.json")
                .build();
    }

    @NonNull
    private static HttpUrl getMaleHairsUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("hair_type_0_male.json")
                .build();
    }

    @NonNull
    private static HttpUrl getFemaleHairsUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("hair_type_0_female.json")
                .build();
    }

    @NonNull
    private static HttpUrl getMaleGlassesUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("glasses_type_0_male.json")
                .build();
    }

    @NonNull
    private static HttpUrl getFemaleGlassesUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("glasses_type_0_female.json")
                .build();
    }

    @NonNull
    private static HttpUrl getBeardsUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("beard_type_0_male.json")
                .build();
    }

    /**
     * The colour list is read from the female hair-colour file; getColors parses it and
     * StaticBundle stores it as colors for both genders.
     */
    @NonNull
    private static HttpUrl getColorsUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("haircolor_type_0_female.json")
                .build();
    }

    /**
     * The three process URLs share the path /v1.4/process and differ only in the op value (init,
     * preview, collection); getProcessUrl appends its parameters after op.
     */
    @NonNull
    private static HttpUrl getInitUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("process")
                .addQueryParameter("op", "init")
                .build();
    }

    @NonNull
    private static HttpUrl getPreviewUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("process")
                .addQueryParameter("op", "preview")
                .build();
    }

    @NonNull
    private static HttpUrl getCollectionUrl(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getBaseUrlBuilder(signal)
                .addPathSegment("process")
                .addQueryParameter("op", "collection")
                .build();
    }

    /**
     * Keeps the existing query of processUrl and appends the profile parameters, so a preview URL
     * becomes process?op=preview&id=…&style_type=…&hair_type=…&glasses_type=… followed by exactly
     * one of haircolor_type or beard_type.
     */
    @NonNull
    private static HttpUrl getProcessUrl(@NonNull final HttpUrl processUrl,
                                         @NonNull final String guidValue,
                                         @NonNull final String genderValue,
                                         @NonNull final String styleTypeValue,
                                         @NonNull final String hairTypeValue,
                                         @NonNull final String glassesTypeValue,
                                         @NonNull final String beardTypeValue,
                                         @NonNull final String haircolorTypeValue)
                                                throws IOException, JSONException {
        // True when genderValue is a prefix of "fe": "f" or "fe" give true, "m" gives false. When
        // true, the hair colour is sent and the beard value is dropped; otherwise the beard is
        // sent and the colour is dropped.
        final boolean isFemale = "fe".startsWith(genderValue);
        HttpUrl.Builder urlBuilder = processUrl.newBuilder()
            .addQueryParameter("id", guidValue)
            .addQueryParameter("style_type", styleTypeValue)
            .addQueryParameter("hair_type", hairTypeValue)
            .addQueryParameter("glasses_type", glassesTypeValue)
            .addQueryParameter(isFemale ? "haircolor_type" : "beard_type",
                               isFemale ? haircolorTypeValue : beardTypeValue);
        return urlBuilder.build();
    }

    /**
     * Shared start of every API URL. The host comes from BalancerInterceptor.getMainHost, so an
     * IOException or JSONException from that lookup surfaces from each URL getter that uses this
     * builder, before any request is made.
     */
    @NonNull
    private static HttpUrl.Builder getBaseUrlBuilder(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return new HttpUrl.Builder()
                .scheme(PROTOCOL_API)
                .host(BalancerInterceptor.getMainHost(signal))
                .addPathSegment(VERSION_API);
    }

    /**
     * Balancer URLs use a fixed host and no version segment, so building them needs no lookup;
     * getBalancerHost and regDeviceToken depend on this to work before any API host is known.
     */
    @NonNull
    private static HttpUrl.Builder getBalUrlBuilder() {
        return new HttpUrl.Builder()
                .scheme(PROTOCOL_BALANCER)
                .host("balancer.example");
    }

    /**
     * GETs get.json from the balancer and returns its string field server. A body that is not a
     * JSON object, or one without that field, raises JSONException; transport failures raise
     * IOException.
     */
    static String getBalancerHost(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        JSONObject resultJsonObject = new JSONObject(getRequestStr(getBalancerHostUrl(), signal));
        return resultJsonObject.getString("server");
    }

    /**
     * Sends the registration GET and throws the reply body away, so a caller learns of a failure
     * only through an exception from execute.
     */
    static void regDeviceToken(@NonNull final String token,
                               @NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        final HttpRequest request = new HttpRequest(getBalancerRegUrl(token), signal);
        final Response response = request.execute();
        // Closing the OkHttp Response releases its connection even though the body is never read.
        response.close();
    }

    /**
     * Reads the long field version from profile.json; StaticBundle stores it in version, which
     * stays -1 if this throws.
     */
    private static long getStylesVer(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        JSONObject jsonObject = new JSONObject(getRequestStr(getStylesVerUrl(signal), signal));
        return jsonObject.getLong("version");
    }

    /**
     * Styles come back as raw text. Hairs, glasses, beards and colours are parsed into JSONArray,
     * so a malformed body for those fails here with JSONException.
     */
    @NonNull
    private static String getMaleStyles(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getRequestStr(getMaleStylesUrl(signal), signal);
    }

    @NonNull
    private static String getFemaleStyles(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return getRequestStr(getFemaleStylesUrl(signal), signal);
    }

    @NonNull
    private static JSONArray getMaleHairs(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return new JSONArray(getRequestStr(getMaleHairsUrl(signal), signal));
    }

    @NonNull
    private static JSONArray getFemaleHairs(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return new JSONArray(getRequestStr(getFemaleHairsUrl(signal), signal));
    }

    @NonNull
    private static JSONArray getMaleGlasses(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return new JSONArray(getRequestStr(getMaleGlassesUrl(signal), signal));
    }

    @NonNull
    private static JSONArray getFemaleGlasses(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return new JSONArray(getRequestStr(getFemaleGlassesUrl(signal), signal));
    }

    @NonNull
    private static JSONArray getBeards(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return new JSONArray(getRequestStr(getBeardsUrl(signal), signal));
    }

    @NonNull
    private static JSONArray getColors(@NonNull final CancellationSignal signal)
                                                throws IOException, JSONException {
        return new JSONArray(getRequestStr(getColorsUrl(signal), signal));
    }

    /**
     * Makes two setup calls on the shared instance. The first passes an OkHttp builder with a
     * cache from HttpClient.createCache(context, 10), timeouts of 20 s connect, 40 s read and 20 s
     * write, and the interceptors. The second passes a CertificateStorage builder that registers a
     * certificate source for the balancer host, the same host getBalUrlBuilder uses.
     */
    public static void setupHttpClient(@NonNull final Context context) {
        // log
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only request and response lines. Added through addInterceptor, logging sees
        // each call once at application level. The two network interceptors run in the order they
        // were added, and they see every network request, including redirects.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // client
        HttpClient.getInstance().setup(HttpClient.getInstance().newBuilder()
            .cache(HttpClient.createCache(context, 10))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addNetworkInterceptor(new BalancerInterceptor(context))
            .addNetworkInterceptor(new NetworkInterceptor())
            .addInterceptor(logging)
        );

        // certificate
        HttpClient.getInstance().setup(new CertificateStorage
                .Builder(context)
                .withHttpsHost(
                        "balancer.example",
                        "http://crt.comodoca.com/COMODORSAAddTrustCA.crt"
                )
        );
    }

    /* ****************************************************************************** *
     * Requests
     * ****************************************************************************** */

    public static JSONObject requestProcessInit(@NonNull final CancellationSignal signal,
                                                @NonNull final Cursor guidPack,
                                                @NonNull final String style) {
        return null;
    }

    public static JSONObject requestProcessCollection(@NonNull final CancellationSignal signal,
                                                      @NonNull final Cursor stylesPack) {
        return null;
    }

    /**
     * With non-null photoBytes, posts them as multipart to the preview URL; with null, it becomes
     * a plain GET of the preview URL carrying only op=preview.
     */
    public static JSONObject requestProcessPreview(@NonNull final CancellationSignal signal,
                                                   @Nullable final byte[] photoBytes)
            throws IOException, JSONException {
        return requestProcessInternal(getPreviewUrl(signal), signal, photoBytes);
    }

    /**
     * Fills the preview URL from the profile keys guid, gender, hair, glasses, beard and color
     * plus styleType, then GETs it with no body, so the retry in getRequestStr never applies to
     * this call.
     */
    public static JSONObject requestProcessPreview(@NonNull final CancellationSignal signal,
                                                   @NonNull final ContentValues profile,
                                                   @NonNull final String styleType)
            throws IOException, JSONException {
        final HttpUrl url = getProcessUrl(getPreviewUrl(signal),
                profile.getAsString("guid"),
                profile.getAsString("gender"),
                styleType,
                profile.getAsString("hair"),
                profile.getAsString("glasses"),
                profile.getAsString("beard"),
                profile.getAsString("color"));
        return requestProcessInternal(url, signal, null);
    }

    /**
     * Uses POST with a multipart body when photoBytes is non-null, else GET. Either reply must be
     * a JSON object or JSONException is thrown, and only the POST path can get the single retry in
     * getRequestStr.
     */
    @Nullable
    private static JSONObject requestProcessInternal(@NonNull final HttpUrl url,
                                                     @NonNull final CancellationSignal signal,
                                                     @Nullable final byte[] photoBytes)
                                                throws IOException, JSONException {
        JSONObject result;
        if (photoBytes != null) {
            String response = getRequestStr(url, signal, createRequestBodyByPhoto(photoBytes));
            result = new JSONObject(response);
        } else {
            String response = getRequestStr(url, signal);
            result = new JSONObject(response);
        }
        return result;
    }

    /**
     * Builds a one-part multipart/form-data body in memory: field file, filename file.jpg, type
     * image/jpeg, then the raw bytes. The photo is copied into the buffer and copied again by
     * toByteArray.
     */
    @NonNull
    private static RequestBody createRequestBodyByPhoto(@NonNull final byte[] photoBytes)
                                                throws IOException {
        // The boundary separates the parts and is derived from the current time: 12345 ms gives
        // *****12345*****. It is repeated in the content type so the receiver can split the body.
        final String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

        final String postContentType = MimeTypes.MULTIPART_FORM_DATA + "; boundary=" + boundary;

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bout);
        try {

            // Each part opens with -- plus the boundary. Header lines end in CRLF, and an empty
            // CRLF line separates the headers from the data; writeBytes emits one byte per char,
            // which suits these ASCII headers.
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\""+ "file" + "\"; filename=\"" +
                                "file.jpg" + "\"\r\n");
            dos.writeBytes("Content-Type: image/jpeg\r\n");
            dos.writeBytes("Content-Transfer-Encoding: binary\r\n");
            dos.writeBytes("\r\n");

            dos.write(photoBytes);

            // This CRLF belongs to the closing delimiter, not to the photo data. The trailing --
            // after the boundary marks the last part.
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + boundary + "--\r\n");
            dos.flush();

            // MediaType.parse carries the boundary parameter in the content type. A byte-array
            // body can be written more than once, which the retry in getRequestStr relies on when
            // it resends the same RequestBody.
            return RequestBody.create(MediaType.parse(postContentType), bout.toByteArray());
        } finally {
            // The finally block runs after the return value has been built; closing a
            // ByteArrayOutputStream has no effect, so the bytes already copied stay valid.
            Util.closeQuietly(dos);
            Util.closeQuietly(bout);
        }
    }

    /**
     * With no body the request is a GET, and getRequestStr never retries it.
     */
    @NonNull
    private static String getRequestStr(@NonNull final HttpUrl url,
                                        @NonNull final CancellationSignal signal) throws
                                                IOException, JSONException {
        return getRequestStr(url, signal, null);
    }

    /**
     * Starts the four-argument form with no earlier cause, which marks the call as a first
     * attempt.
     */
    @NonNull 
    private static String getRequestStr(@NonNull final HttpUrl url,
                                        @NonNull final CancellationSignal signal,
                                        @Nullable final RequestBody requestBody) throws
                                                IOException, JSONException {
        return getRequestStr(url, signal, requestBody, null);
    }

    /**
     * Executes the request; a request with a body is retried once when the API reports an error.
     */
    @NonNull 
    private static String getRequestStr(@NonNull final HttpUrl url,
                                        @NonNull final CancellationSignal signal,
                                        @Nullable final RequestBody requestBody,
                                        @Nullable final IOException cause) throws
                                                    IOException, JSONException {
        // A new HttpRequest is made on every attempt, so a retry never reuses the request object
        // of the failed call.
        final HttpRequest request = new HttpRequest(url, signal);
        try {
            if (requestBody != null)
                request.post(requestBody);
            final Response response = request.execute();
            // The whole reply is read into a String before the response is closed, so the returned
            // text does not depend on the connection.
            final String stringResp = response.body().string();
            response.close();
            return stringResp;
        } catch (IOException ex) {
            // On the first failure of a request with a body that isFromApi accepts, cause is null,
            // so the method calls itself with ex as the cause. If that second attempt fails the
            // same way, the first exception is thrown with the second attached as its cause. Any
            // other IOException, and any failure of a request without a body, is rethrown
            // unchanged.
            if (requestBody != null && BalancerInterceptor.isExceptionFromApi(ex)) {
                if (cause != null)
                    throw (IOException) cause.initCause(ex);
                else
                    return getRequestStr(url, signal, requestBody, ex);
            } else
                throw ex;
        }
    }

    /* ****************************************************************************** *
     * Static Bundle
     * ****************************************************************************** */

    public static final class StaticBundle {

        /**
         * Each public result starts empty (-1 or null) and keeps that value if its download fails.
         * Its paired private flag records success, and isValid combines all nine flags.
         */
        public long version = -1;
        private boolean mVersionIsOk = false;

        public String maleStyles = null;
        private boolean mMaleStylesIsOk = false;

        public String femaleStyles = null;
        private boolean mFemaleStylesIsOk = false;

        public JSONArray maleHairs = null;
        private boolean mMaleHairsIsOk = false;

        public JSONArray femaleHairs = null;
        private boolean mFemaleHairsIsOk = false;

        public JSONArray maleGlasses = null;
        private boolean mMaleGlassesIsOk = false;

        public JSONArray femaleGlasses = null;
        private boolean mFemaleGlassesIsOk = false;

        public JSONArray beards = null;
        private boolean mBeardsIsOk = false;

        public JSONArray colors = null;
        private boolean mColorsIsOk = false;

        private final CancellationSignal mSignal;

        /**
         * Blocks the calling thread until all nine downloads end. Each download runs as its own
         * executor task and counts the latch down in finally, so a failed download still lets the
         * constructor return. The constructor therefore waits on network I/O.
         */
        public StaticBundle(@NonNull final CancellationSignal signal) {
            mSignal = signal;
            // The count 9 matches the nine execute calls below; changing the number of downloads
            // without changing it makes await hang or return too early.
            final CountDownLatch latch = new CountDownLatch(9);
            final ExecutorService executor = Utils.newExecutor();

            // If getStylesVer throws IOException or JSONException, the flag is set false and
            // version stays -1. Any other exception escapes run, but finally still counts down and
            // the flag keeps its default false.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        version = getStylesVer(signal);
                        mVersionIsOk = true;
                    } catch (IOException ignored) {
                        mVersionIsOk = false;
                    } catch (JSONException ignored) {
                        mVersionIsOk = false;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            // The other eight tasks follow the same pattern, one resource each. The field is
            // assigned before its flag, so a true flag means the field holds the fetched value.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        maleStyles = getMaleStyles(signal);
                        mMaleStylesIsOk = true;
                    } catch (final IOException ignored) {
                        mMaleStylesIsOk = false;
                    } catch (final JSONException ignored) {
                        mMaleStylesIsOk = false;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        femaleStyles = getFemaleStyles(signal);
                        mFemaleStylesIsOk = true;
                    } catch (IOException ignored) {
                        mFemaleStylesIsOk = false;
                    } catch (JSONException ignored) {
                        mFemaleStylesIsOk = false;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        maleHairs = getMaleHairs(signal);
                        mMaleHairsIsOk = true;
                    } catch (IOException ignored) {
                        mMaleHairsIsOk = false;
                    } catch (JSONException ignored) {
                        mMaleHairsIsOk = false;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        femaleHairs = getFemaleHairs(signal);
                        mFemaleHairsIsOk = true;
                    } catch (IOException ignored) {
                        mFemaleHairsIsOk = false;
                    } catch (JSONException ignored) {
                        mFemaleHairsIsOk = false;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        maleGlasses = getMaleGlasses(signal);
                        mMaleGlassesIsOk = true;
                    } catch (IOException ignored) {
                        mMaleGlassesIsOk = false;
                    } catch (JSONException ignored) {
                        mMaleGlassesIsOk = false;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        femaleGlasses = getFemaleGlasses(signal);
                        mFemaleGlassesIsOk = true;
                    } catch (IOException ignored) {
                        mFemaleGlassesIsOk = false;
                    } catch (JSONException ignored) {
                        mFemaleGlassesIsOk = false;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        beards = getBeards(signal);
                        mBeardsIsOk = true;
                    } catch (IOException ignored) {
                        mBeardsIsOk = false;
                    } catch (JSONException ignored) {
                        mBeardsIsOk = false;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        colors = getColors(signal);
                        mColorsIsOk = true;
                    } catch (IOException ignored) {
                        mColorsIsOk = false;
                    } catch (JSONException ignored) {
                        mColorsIsOk = false;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            // Each countDown happens-before await returns, so after a normal return the fields
            // written by worker threads are visible here. An interrupt ends the wait early,
            // leaving the flags of unfinished downloads false at that moment. Utils.stopExecutor
            // is called with 200 ms in both cases.
            try {
                latch.await();
            } catch (InterruptedException ignore) {
            } finally {
                Utils.stopExecutor(executor, 200, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * True only if all nine downloads succeeded; one failed resource marks the whole bundle
         * invalid, while the fields that did load keep their values.
         */
        public final boolean isValid() {
            return mVersionIsOk && mMaleStylesIsOk && mFemaleStylesIsOk &&
                   mBeardsIsOk && mColorsIsOk && mMaleHairsIsOk && mFemaleHairsIsOk &&
                   mMaleGlassesIsOk && mFemaleGlassesIsOk;
        }

    }
}
