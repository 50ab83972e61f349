/*
 * Builds request addresses for a versioned JSON API and turns its answers into JSON objects, JSON
 * arrays or string lists, with helpers that wrap a bitmap as a one-part multipart JPEG upload. Two
 * address builders exist: android Uri ones with the fixed HOST_DOMAIN, and okhttp HttpUrl ones
 * whose host comes from BalancerInterceptor.getMainHost. getCollectionList and getStylesVersion go
 * through loadObject, and getStylesForGender through loadArray; these two loaders catch IO and
 * JSON errors, log them and return null. The nested Runnable tasks run a load or a file download
 * and then count down a shared CountDownLatch, so a caller can await the latch and then read each
 * task's mResult.
 */
package com.norleria.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.norleria.android.services.BalancerInterceptor;
import com.galnevik.internal.common.BuffersPool;
import com.galnevik.internal.common.MimeTypes;
import com.galnevik.internal.common.Utils;
import com.galnevik.internal.common.bitmaps.BitmapDecoder;
import com.galnevik.internal.common.netclient.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class NetworkUtils {

  private static final String MAIN_HOST_BALANCER = "https://connect.api-host.example/get.json";

  private static final String MAIN_HOST_CERTIFICATE = "http://crt.comodoca.com/COMODORSAAddTrustCA.crt";

  public static final int PHOTO_COMPRESS_QUALITY = 100;

  public static final Bitmap.CompressFormat PHOTO_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

  /**
   * Pool sizes follow the processor count: with 4 processors the core size is 5 and the maximum is
   * 8. For any count of one or more the core size never exceeds the maximum, so the
   * ThreadPoolExecutor constructor accepts them.
   */
  private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

  private static final int CORE_POOL_SIZE = AVAILABLE_PROCESSORS + 1;

  private static final int MAX_POOL_SIZE = AVAILABLE_PROCESSORS * 2;

  /**
   * Filled once in the static block below with five independent pools that all use the same sizes.
   */
  public static final ExecutorService[] EXECUTORS = new ExecutorService[5];

  public static final String API_PATH = "v1.4";

  public static final String API_QUERY_KEY_OP = "op";

  public static final String API_QUERY_OP_INIT = "init";

  public static final String API_QUERY_OP_COLLECTION = "collection";

  public static final String API_QUERY_KEY_ID = "id";

  public static final String API_QUERY_KEY_STYLE_TYPE = "style_type";

  public static final String API_QUERY_KEY_GLASSES_TYPE = "glasses_type";

  public static final String API_QUERY_KEY_HAIR_TYPE = "hair_type";

  public static final String API_QUERY_KEY_BEARD_TYPE = "beard_type";

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  static {
    // Each pool gets its own unbounded LinkedBlockingQueue, so once CORE_POOL_SIZE threads are
    // busy, new tasks wait in that queue instead of adding threads toward MAX_POOL_SIZE.
    for (int i = 0; i < EXECUTORS.length; i++) {
      EXECUTORS[i] = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
          new LinkedBlockingQueue<Runnable>());
    }
  }


  /**
   * Throws so that the class cannot be created even through reflection; it holds only static
   * members.
   */
  private NetworkUtils() {
    throw new AssertionError();
  }




  private static final String TAG = "NetworkUtils";

  public static final String HOST_SCHEME = "https";
  public static final String HOST_DOMAIN = "nl-1.api-host.example";


  public static final String API_METHOD_PROCESS = "process";

  /**
   * Filename templates filled with String.format and Locale.US, which keeps the digits ASCII:
   * API_METHOD_HAIRS with style id 3 and gender "m" gives "hair_type_3_m.json".
   */
  public static final String API_METHOD_STYLES = "style_type_%s.json";
  public static final String API_METHOD_HAIRS = "hair_type_%d_%s.json";
  public static final String API_METHOD_GLASSES = "glasses_type_%d_%s.json";
  public static final String API_METHOD_BEARDS = "beard_type_%d_%s.json";

  private static Uri getInitUri() {
    return getBaseUriBuilder().appendPath(API_METHOD_PROCESS).build();

  }

  private static Uri getJsonUri(String filename) {
    // Appends the name as one path segment after API_PATH, so "style_type_m.json" becomes the path
    // v1.4/style_type_m.json on HOST_DOMAIN.
    return getBaseUriBuilder().appendPath(filename).build();
  }

  private static Uri.Builder getBaseUriBuilder() {
    return new Uri.Builder()
        .scheme(HOST_SCHEME)
        .authority(HOST_DOMAIN)
        .appendPath(API_PATH);
  }


  /**
   * Wraps the bitmap in a multipart body with a time-based boundary and returns a JSONObject only
   * when a non-empty answer text is obtained and parses, otherwise null. On a successful build
   * createPostBody recycles the bitmap, so the caller must not draw it afterwards.
   */
  @CheckResult
  public static JSONObject requestInit(Context context, Bitmap bitmap) {

    // The boundary is the current millisecond count between five asterisks on each side, for
    // example *****12345*****, and the same string must appear in the body and in the content
    // type.
    final String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
    final byte[] postBody = createPostBody(bitmap, boundary);

    JSONObject initResult = null;
    if (postBody != null) {
      final String contentType = MimeTypes.MULTIPART_FORM_DATA + "; boundary=" + boundary;
      String body = null;
      Log.d(TAG, "requestInit: " + body);
      if (!TextUtils.isEmpty(body)) {
        try {
          initResult = new JSONObject(body);
        } catch (JSONException e) {
          Log.w(TAG, e);
        }
      }
    }

    return initResult;
  }

  @CheckResult
  static byte[] createPostBody(Bitmap bitmap, String boundary) {
    byte[] outBuffer = null;
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    final DataOutputStream dos = new DataOutputStream(bos);
    try {
      dos.writeBytes("--" + boundary + "\r\n");
      dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"file.jpg\"\r\n");
      dos.writeBytes("Content-Type: image/jpeg\r\n");
      dos.writeBytes("Content-Transfer-Encoding: binary\r\n");
      dos.writeBytes("\r\n");
      if (bitmap.compress(PHOTO_COMPRESS_FORMAT, PHOTO_COMPRESS_QUALITY, dos)) {
        // The bitmap is recycled only after a successful compress; on failure it is left for the
        // caller.
        bitmap.recycle();
        // send multipart form data necessary after file data...
        dos.writeBytes("\r\n");
        dos.writeBytes("--" + boundary + "--\r\n");
        // DataOutputStream does no buffering of its own over a ByteArrayOutputStream, so the bytes
        // are complete here even before the flush.
        outBuffer = bos.toByteArray();
        dos.flush();
        dos.close();
        bos.close();
      } else {
        // Thrown so a failed compress takes the same logging path as a write error and the method
        // returns null.
        throw new IOException("Can't compress bitmap");
      }

    } catch (IOException e) {
      Log.w(TAG, e);
    }

    return outBuffer;
  }

  @CheckResult
  static byte[] createPostBody(@NonNull File photoFile, String boundary) {
    byte[] buf = null;

    try {
      // Decodes the file as RGB_565, two bytes per pixel, before compressing it again as JPEG; a
      // decode IOException makes this return null.
      Bitmap bitmap = BitmapDecoder.getInstance().decode(Uri.fromFile(photoFile).toString(), Bitmap.Config.RGB_565, false);
      buf = createPostBody(bitmap, boundary);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return buf;
  }


  /**
   * synchronized on the class, so this call runs one at a time together with the other
   * synchronized static methods here.
   */
  public static synchronized JSONArray requestStyles(Context context, String genderShortName) {
    return requestJsonFile(context, String.format(Locale.US, API_METHOD_STYLES, genderShortName));
  }

  public static synchronized JSONArray requestHairs(Context context, long styleId, String genderShortName) {
    return requestJsonFile(context, String.format(Locale.US, API_METHOD_HAIRS, styleId, genderShortName));

  }

  public static synchronized JSONArray requestGlasses(Context context, long styleId, String genderShortName) {
    return requestJsonFile(context, String.format(Locale.US, API_METHOD_GLASSES, styleId, genderShortName));
  }

  public static JSONArray requestBeards(Context context, long styleId, String genderShortName) {
    return requestJsonFile(context, String.format(Locale.US, API_METHOD_BEARDS, styleId, genderShortName));
  }

  public static JSONArray requestJsonFile(Context context, String filename) {
    String body;
    JSONArray result = null;

    // no data source is wired in, so this always yields null
    body = null;

    // TextUtils.isEmpty is true for both null and an empty string, so no parse is tried and null
    // is returned.
    if (!TextUtils.isEmpty(body)) {
      try {
        result = new JSONArray(body);
      } catch (JSONException e) {
        Log.w(TAG, e);
      }
    }
    return result;
  }


  /**
   * An IOException leaves body null and a parse failure leaves result null, so callers see null
   * for both.
   */
  public static JSONArray requestJsonFile2(Context context, String filename) {
    String body = null;
    JSONArray result = null;
    try {
      body = new HttpRequest(filename).execute().body().string();

    } catch (IOException e) {
      Log.w(TAG, e);
    }

    if (!TextUtils.isEmpty(body)) {
      try {
        result = new JSONArray(body);
      } catch (JSONException e) {
        Log.w(TAG, e);
      }
    }
    return result;
  }

  public static boolean sendGCMToken(Context context, String token) {
    Log.d(TAG, "sendGCMToken");
    return true;
  }

  public static String saveTempFile(@NonNull String filename) {
    return null;
  }


  /**
   * BigInteger(32, random) is uniform from 0 to 2^32 - 1 and is printed in hex without leading
   * zeros, so the result has one to eight hex digits; the value 255 gives "ff".
   */
  public static String genRndStr() {
    return new BigInteger(32, SECURE_RANDOM).toString(16);
  }

  /**
   * Fetches the address and parses the whole answer as a JSONArray, closing the response in
   * finally whether the parse succeeds or not. Any IOException from the request or the body read
   * gives null.
   */
  private static JSONArray loadArray(@NonNull String addrStr) {
    Log.d(TAG, "loadArray: " + addrStr);
    JSONArray res = null;
    try {
      Response response = new HttpRequest(convertHost(addrStr)).execute();
      try {
        res = new JSONArray(response.body().string());
      } catch (JSONException e) {
        Log.w(TAG, e);
      } finally {
        response.close();
      }
    } catch (IOException e) {
      Log.w(TAG, e);
    }

    return res;
  }

  /**
   * With a photo file the request carries a multipart POST body built from that file; without one
   * the request is executed as built. A null body from createPostBody returns null before any
   * network call.
   */
  private static JSONObject loadObject(@NonNull String addrStr, File photoFile) {
    JSONObject res = null;
    try {
      HttpRequest connection = new HttpRequest(convertHost(addrStr));

      if (photoFile != null) {
        String boundary =  "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        byte[] postBody = createPostBody(photoFile, boundary);

        // res is still null at this point, so a failed body build returns null.
        if (postBody == null) return res;

        final String contentType = MimeTypes.MULTIPART_FORM_DATA + "; boundary=" + boundary;

        connection.post(RequestBody.create(MediaType.parse(contentType), postBody));
      }

      Response response = connection.execute();
      try {
        res = new JSONObject(response.body().string());
      } catch (JSONException e) {
        Log.w(TAG, e);
      } finally {
        response.close();
      }
    } catch (IOException e) {
      Log.w(TAG, e);
    }

    return res;
  }

  // parses the url and rebuilds it without changing the host
  private static HttpUrl convertHost(String url) {
    HttpUrl httpUrl = HttpUrl.parse(url);
    HttpUrl.Builder newUrl = httpUrl.newBuilder();
    return newUrl.build();
  }

  /**
   * Turns each array element into "id-title", adding "_h" when the element has a "hidden" key:
   * {"id":7,"title":"Classic","hidden":true} gives "7-Classic_h". org.json's getString turns the
   * numeric id into "7". A missing title keeps the single-space default, giving "7- ".
   */
  @CheckResult
  @Nullable
  public static String[] getStylesForGender(@NonNull String genderShortName) throws IOException, JSONException {
    String[] result_styles;

    HttpUrl url = getStyleUrl(genderShortName);

    JSONArray jsonArray = loadArray(url.toString() + "?new");

    if (jsonArray != null) {
      final int smileStylesNum = jsonArray.length();
      result_styles = new String[smileStylesNum];
      for (int i = 0; i < result_styles.length; i++) {
        try {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          String styleDescription = " ";
          try {
            styleDescription = jsonObject.getString("title");
          } catch (JSONException e) { Log.w(TAG, e) ; }

          // A missing "id" or an element that is not an object throws here, and the whole result
          // becomes null rather than a partly filled array.
          result_styles[i] = jsonObject.getString("id") + "-" + styleDescription + (jsonObject.has("hidden")?"_h":"");
        } catch (JSONException e) {
          Log.w(TAG, e);
          result_styles = null;
          break;
        }
      }
    } else {
      result_styles = null;
    }
    return result_styles;
  }

  private static HttpUrl getStyleUrl(@NonNull String gender) throws IOException, JSONException {
    return getBaseUrlBuilder()
        .addPathSegment(String.format(Locale.US, API_METHOD_STYLES, gender))
        .build();
  }

  private static HttpUrl getStylesVerUrl() throws IOException, JSONException {
    return getBaseUrlBuilder()
        .addPathSegment("profile_.json")
        .build();
  }

  /**
   * Sends one process request and collects the "url" of each entry of the answer's "res" array. A
   * male gender sends beard_type with the beard value; any other sends haircolor_type with the
   * hair colour value, and gender_type is 0 or 1 to match. op is collection when fullCollection is
   * true, otherwise init.
   */
  public static HashSet<HttpUrl> getCollectionList(boolean fullCollection,
                                                   @NonNull String id, @NonNull String genderShortName,
                                                   @NonNull String style, @NonNull String hair, @NonNull String glasses,
                                                   @NonNull String beard, @NonNull String haircolor, @NonNull String skincolor, @NonNull String eyescolor, @NonNull Set<Integer> collectionFilter, File photoFile, @NonNull Bundle result) throws IOException, JSONException {
    HashSet<HttpUrl> urlList = new HashSet<>();
    boolean isMale = "male".equals(genderShortName);
    HttpUrl request = getBaseUrlBuilder()
        .addPathSegment(API_METHOD_PROCESS)
        .addQueryParameter(API_QUERY_KEY_ID, id)
        .addQueryParameter(API_QUERY_KEY_STYLE_TYPE, style)
        .addQueryParameter(API_QUERY_KEY_HAIR_TYPE, hair)
        .addQueryParameter(API_QUERY_KEY_GLASSES_TYPE, glasses)
        .addQueryParameter(isMale ? API_QUERY_KEY_BEARD_TYPE : "haircolor_type", !isMale ? haircolor : beard)
        .addQueryParameter("skincolor_type", skincolor)
        .addQueryParameter("eyescolor_type", eyescolor)
        .addQueryParameter("gender_type", String.valueOf(isMale ? 0 : 1))
        .addQueryParameter("backend", InitImageTask.BACKEND)
        .addQueryParameter(API_QUERY_KEY_OP, fullCollection ? API_QUERY_OP_COLLECTION : API_QUERY_OP_INIT)
        .build();

    JSONObject object = loadObject(request.toString(), photoFile);
    if (object != null) {
      try {
        JSONArray responseArray = object.getJSONArray("res");
        // The answer's id is stored in the caller's bundle before the urls are read, so it stays
        // there even if a later entry fails and the method returns null.
        result.putString("id", object.getString(API_QUERY_KEY_ID));
        for (int i = 0; i < responseArray.length(); i++) {
          String url = responseArray.getJSONObject(i).getString("url");

          //filter over collection set
          if (!collectionFilter.contains(i)) {
            urlList.add(HttpUrl.parse(url));
          }
        }
      } catch (JSONException e) {
        Log.w(TAG, request.toString(), e);
        urlList = null;
      }
    } else {
      urlList = null;
    }
    return urlList;
  }

  /**
   * The host is asked from BalancerInterceptor.getMainHost(null) each time a builder is made; its
   * declared IOException and JSONException pass up to the callers.
   */
  private static HttpUrl.Builder getBaseUrlBuilder() throws IOException, JSONException {
    return new HttpUrl.Builder()
        .scheme(NetworkUtils.HOST_SCHEME)
        .host(BalancerInterceptor.getMainHost(null))
        .addPathSegment(NetworkUtils.API_PATH);
  }

  /**
   * Returns -1 when the address cannot be built, the load fails, or the answer has no numeric
   * "version", since every Throwable is caught.
   */
  public static long getStylesVersion() {
    long result = -1;
    try {
      JSONObject jsonObject = loadObject(getStylesVerUrl().toString(), null);
      if (jsonObject != null) {
        result = jsonObject.getLong("version");
      }
    } catch (Throwable ignored) {}
    return result;
  }


  /**
   * Downloads one url into a target file. mResult stays -1 on failure and becomes mId once the
   * file exists, so after awaiting the latch a caller can tell which ids were loaded.
   */
  static final class LoadBinaryTask implements Runnable {
    private final HttpUrl mUrl;
    private final File mTargetFile;
    private final int mId;
    private final CountDownLatch mLatch;
    Context mContext;
    private final boolean mNotify;
    /**
     * Read by the caller after awaiting mLatch; countDown happens-before the return of await, so
     * the value written in run is visible there.
     */
    int mResult = -1;

    LoadBinaryTask(Context context, @NonNull HttpUrl url, @NonNull File targetFile, int id, @NonNull CountDownLatch latch,
                   boolean notify) {
      mUrl = url;
      mTargetFile = targetFile;
      mId = id;
      mLatch = latch;
      mContext = context;
      mNotify = notify;

      Log.d(TAG, "LoadBinaryTask() called with: " + "context = [" + context + "], url = [" + url + "], targetFile = [" + targetFile + "], id = [" + id + "], latch = [" + latch + "]");
    }

    @Override
    public final void run() {
      // An existing target file is never downloaded again. It counts as loaded (mResult is the
      // id), the latch is still counted down and the broadcast is still sent.
      if (!mTargetFile.exists()) {
        try {
          Response response = new HttpRequest(mUrl).execute();
          // An error answer or a copy that fails part way leaves no file, so a later load
          // downloads it again.
          final boolean copied = response.isSuccessful() && Utils.copyInToOut(response.body().byteStream(),
              new FileOutputStream(mTargetFile), BuffersPool.getInstance());
          response.close();
          if (!copied) {
            mTargetFile.delete();
            throw new IOException("Can't download " + mUrl);
          }

          mResult = mId;
        } catch (IOException e) {
          Log.w(TAG, e);
        }
      } else {
        mResult = mId;
      }
      mLatch.countDown();
      // The broadcast goes out whenever a context is set and mNotify is true, including after a
      // failed download.
      if (mContext != null && mNotify) {
        mContext.sendBroadcast(new Intent("style_ready"));
      }

    }
  }

  /**
   * Runs loadObject with the optional photo and keeps the answer in mResult, null on any failure.
   * loadObject catches its own IO and JSON errors, so the latch is counted down after each run.
   */
  private static final class LoadObjectTask implements Runnable {
    private final String mUrl;
    private final CountDownLatch mLatch;
    JSONObject mResult = null;
    private final File mPhotoFile;

    LoadObjectTask(@NonNull String url, File photoFile, @NonNull CountDownLatch latch) {
      mUrl = url;
      mLatch = latch;
      mPhotoFile = photoFile;
    }

    @Override
    public final void run() {
      mResult = loadObject(mUrl, mPhotoFile);
      mLatch.countDown();
    }
  }

  /**
   * Runs loadArray and keeps the parsed array in mResult, null on failure; as with LoadObjectTask,
   * the latch is counted down after the load returns, so awaiting it makes mResult safe to read.
   */
  private static final class LoadArrayTask implements Runnable {
    private final String mUrl;
    private final CountDownLatch mLatch;
    JSONArray mResult = null;

    LoadArrayTask(@NonNull String url, @NonNull CountDownLatch latch) {
      mUrl = url;
      mLatch = latch;
    }

    @Override
    public final void run() {
      mResult = loadArray(mUrl);
      mLatch.countDown();
    }
  }

}
