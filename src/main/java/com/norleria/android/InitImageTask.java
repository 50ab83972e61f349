/*
 * Runs one request to the image processing service on a background thread and hands an
 * InitImageRef to a listener that is held weakly. doInBackground picks a path by mOrigUID: when it
 * is empty, uploadFile POSTs the stored photo.jpeg as multipart form data; otherwise initNewStyle
 * sends a GET with the stored style, hair, glasses, beard, colour and gender ids for that image
 * id. Both paths pass the JSON answer to parseJson, which fills the result and then downloads the
 * preview bytes from the returned url. The static BACKEND value, set from a successful answer, is
 * shared by all tasks and added to later requests built with Uri.Builder.
 */
package com.norleria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.norleria.android.services.BalancerInterceptor;
import com.galnevik.internal.baseui.PreferencesManager;
import com.galnevik.internal.common.netclient.HttpRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InitImageTask extends AsyncTask<String, Void, InitImageTask.InitImageRef> {
    /**
     * Written by parseJson from the answer's backend field and read by any later task; volatile,
     * so a value set on one background thread is seen by the others.
     */
    public static volatile String BACKEND = null;
    /**
     * Empty means no image id is known yet, which makes doInBackground upload the photo instead of
     * requesting a style preview.
     */
    private String mOrigUID = "";
    private long mStyleID;
    private long mHairId;
    private long mGlassesId;
    private long mBeardId;
    private long mHairColor;
    private long mSkinColor;
    private long mEyesColor;
    private long mGenderId;
    private final Bitmap mBitmap;
    private final Context mContext;
    private final String mArgs;
    private String mGender;
    /**
     * Held weakly so that a running task does not keep the listener alive; onPostExecute drops the
     * result once the listener has been collected.
     */
    private WeakReference<InitImageCompleteListener> mCompleteListener;
    private ArrayList<String> mUrls;
    private int mMode = 0;

    private static final String SERVER_ADR = "https://api.backend.example/v1.4/process?id=%s&op=init&style_type=%d&hair_type=%d&glasses_type=%d&beard_type=%d";
    /**
     * The host part is replaced with the balancer's main host in uploadFile before this address is
     * used.
     */
    private static final String INIT_SERVER_ADR = "https://api.backend.example/v1.4/process?op=preview";

    private static final int TIMEOUT_VALUE = 30000;
    private static final String URLS_ARR_KEY = "res";
    private static final String ANSWER_ID_KEY = "id";
    private static final String ANSWER_CODE_KEY = "code";
    private static final String URL_KEY = "url";
    private static final String ANSWER_ERROR_VALUE = "error";
    /**
     * Upper bound on attempts in doInBackground; a new attempt happens only when a path returns
     * null, which both paths do only when no main host is found.
     */
    private static final int SENDDATA_REPEAT = 3;

    /**
     * Only stores its arguments. Handler() binds to the looper of the constructing thread, so the
     * task must be created on a thread that has one.
     */
    InitImageTask(Context context, Bitmap bmp, long styleId, long hairId, long glassesId, long beardId, long hairColor, long skinColor, long eyesColor, long genderId, String origUID, InitImageCompleteListener listener, String args, String gender) {
        mBitmap = bmp;
        mHairId = hairId;
        mGlassesId = glassesId;
        mBeardId = beardId;
        mStyleID = styleId;
        mOrigUID = origUID;
        mCompleteListener = new WeakReference<>(listener);
        mContext = context;
        mArgs = args;
        mHandler = new Handler();
        mGender = gender;
        this.mHairColor = hairColor;
        this.mSkinColor = skinColor;
        this.mEyesColor = eyesColor;
        this.mGenderId = genderId;
    }

    /**
     * Downloads url with HttpRequest and returns the whole body as bytes. Returns null when the
     * call throws, the status is not successful or reading fails; parseJson turns null into
     * NETWORK_ERROR.
     */
    private byte[] readgifbytes(Context context, String url) {
        InputStream is = null;
        try {
            final Response response = new HttpRequest(url).execute();
            // an error answer carries no image: the download failed
            if (response.isSuccessful()) is = response.body().byteStream(); else response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (is != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            // The body is copied in 16 KB chunks until read returns -1; the output buffer grows as
            // needed, so no size limit applies here.
            byte[] data = new byte[16384];
            try {
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                buffer.flush();
            } catch (IOException exception) {
                Log.w("TAG", "readgifbytes: ", exception);
                return null;
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return buffer.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Fills resRef from the service's JSON answer. A code other than ok becomes DETECTION_ERROR
     * and keeps the code text; on ok the id, the first url, the type fields and the preview bytes
     * are stored. A missing key or malformed text throws JSONException and also yields
     * DETECTION_ERROR, possibly after some fields were already set.
     */
    private void parseJson(String response, InitImageRef resRef) {
        Log.d("RESPONSE", response);
        JSONObject answer;
        try {
            answer = new JSONObject(response);
            final String code = answer.getString(ANSWER_CODE_KEY);
            if (!code.equals("ok")) {
                resRef.resCode = TaskResultCode.DETECTION_ERROR;
                resRef.mCodeText = code;
            } else {
                // BACKEND is stored before the other keys are read, so later requests carry it
                // even if a later key turns out to be missing.
                BACKEND = answer.getString("backend");
                JSONObject classes = answer.getJSONObject("classes");
                JSONObject gender = classes.getJSONObject("gender");
                resRef.mGender = gender.getString("label");
                String beard;
                // For a male label the beard slot is read from beard_type; for any other label it
                // comes from haircolor_type, so beardType then equals haircolor.
                if ("male".equals(resRef.mGender)) {
                    beard = "beard_type";
                } else {
                    beard = "haircolor_type";
                }
                resRef.imageUID = answer.getString(ANSWER_ID_KEY);
                final JSONArray urlsArray = answer.getJSONArray(URLS_ARR_KEY);
                // Only the first entry of res is used; an empty array throws JSONException and
                // ends as DETECTION_ERROR.
                final JSONObject object = urlsArray.getJSONObject(0);
                resRef.imageUrl = object.getString(URL_KEY);
                resRef.beardType = answer.getString(beard);
                // getString returns a JSON null as the text null; it is mapped to 0 here and for
                // each type field below.
                resRef.beardType = TextUtils.equals(resRef.beardType, "null") ? "0" : resRef.beardType;
                resRef.glassesType = answer.getString("glasses_type");
                resRef.glassesType = TextUtils.equals(resRef.glassesType, "null") ? "0" : resRef.glassesType;
                resRef.hairType = answer.getString("hair_type");
                resRef.hairType = TextUtils.equals(resRef.hairType, "null") ? "0" : resRef.hairType;
                resRef.haircolor = answer.getString("haircolor_type");
                resRef.haircolor = TextUtils.equals(resRef.haircolor, "null") ? "0" : resRef.haircolor;
                resRef.skincolor = answer.getString("skincolor_type");
                resRef.skincolor = TextUtils.equals(resRef.skincolor, "null") ? "0" : resRef.skincolor;
                resRef.eyescolor = answer.getString("eyescolor_type");
                resRef.eyescolor = TextUtils.equals(resRef.eyescolor, "null") ? "0" : resRef.eyescolor;
                // The download runs on the same background thread, so the listener only hears back
                // once the preview bytes have arrived or failed.
                resRef.mGifData = readgifbytes(mContext, resRef.imageUrl);
                if (resRef.mGifData == null)
                    resRef.resCode = TaskResultCode.NETWORK_ERROR;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resRef.resCode = TaskResultCode.DETECTION_ERROR;
        }
    }

    /**
     * Sends the photo saved as photo.jpeg in the app's files dir as a multipart POST and parses a
     * 200 answer with parseJson. Returns null only when the balancer yields no host, which lets
     * doInBackground try again; any other failure returns a result marked NETWORK_ERROR.
     */
    private InitImageRef uploadFile(String sourceFileUri, String pref) {

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The current time makes the boundary differ between requests; the same string must open
        // each part and, followed by two dashes, close the body.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        HttpURLConnection conn = null;
        DataOutputStream dos;
        int maxBufferSize = 3 * 1024 * 1024;

        InitImageRef resRef = new InitImageRef();

        try {
            String oldadr = SERVER_ADR;
            String host = BalancerInterceptor.getMainHost(new CancellationSignal());
            if (TextUtils.isEmpty(host))
                return null;
            oldadr.replace("api.backend.example", host);
            URL url = null;

            // With mArgs set, the history preferences entry under that key supplies
            // comma-separated values: index 0 to 3 are style, hair, glasses and the beard or hair
            // colour value, index 4 the gender, e.g. 3,12,0,5,male. If the entry is missing or has
            // fewer than five values, the exception that follows is caught below as NETWORK_ERROR.
            if (!TextUtils.isEmpty(mArgs)) {
                final String argums = PreferencesManager.getDefaultSharedPreferences(mContext, "history").getString(mArgs, null);
                if (!TextUtils.isEmpty(argums)) {
                    final String[] args = argums.split(",");
                    final String mainHost = BalancerInterceptor.getMainHost(new CancellationSignal());
                    final Uri baseUri = Uri.parse("https://" + mainHost);
                    final Uri.Builder builder = baseUri.buildUpon()
                            .appendEncodedPath("v1.4")
                            .appendEncodedPath("process")
                            .appendQueryParameter("style_type", String.valueOf(args[0]))
                            .appendQueryParameter("hair_type", String.valueOf(args[1]))
                            .appendQueryParameter("glasses_type", String.valueOf(args[2]));
                    // Value 3 is sent as beard_type for male and as haircolor_type otherwise, the
                    // same split parseJson uses when it reads beardType.
                    if ("male".equals(args[4])) {
                        builder.appendQueryParameter("beard_type", String.valueOf(args[3]));
                    } else {
                        builder.appendQueryParameter("haircolor_type", String.valueOf(args[3]));
                    }
                    if (!TextUtils.isEmpty(BACKEND)) {
                        builder.appendQueryParameter("backend", BACKEND);
                    }
                    url = new URL(builder.build().toString());
                }
            } else {
                // Without mArgs the preview operation is requested on the main host, with no style
                // parameters in the query.
                url = new URL(String.format(Locale.US, INIT_SERVER_ADR.replace("api.backend.example", host)));
            }

            Log.d("TAG", "uploadFile: " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(TIMEOUT_VALUE);
            conn.setReadTimeout(TIMEOUT_VALUE);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            // Tells the server where each part ends; it must match the boundary written into the
            // body below.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            dos = new DataOutputStream(conn.getOutputStream());

            // multipart body carrying the saved photo
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"file.jpg\"" + lineEnd);
            dos.writeBytes("Content-Type: image/jpeg" + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            dos.writeBytes(lineEnd);

            Log.d("TAG", "uploadFile: " + new File(mContext.getFilesDir(), "photo.jpeg").length());
            FileInputStream fileInputStream = mContext.openFileInput("photo.jpeg");

            // available() sizes the copy buffer, capped at 3 MB. The loop stops when read returns
            // 0 or -1, so an empty file gives a zero-length buffer and an empty file part.
            int bytesAvailable = fileInputStream.available();

            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // A CRLF, then the boundary with trailing dashes, ends the multipart body.
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            fileInputStream.close();
            dos.flush();
            dos.close();

            Log.d("INITSTYLE", "initNewStyle: " + url);
            // Only 200 counts as success; any other status, including other 2xx codes, is a
            // network error and its body is not read.
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                // Lines are joined again with the platform separator; the JSON parser ignores that
                // whitespace.
                StringBuilder response = new StringBuilder("");
                String newLine = System.getProperty("line.separator");
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine).append(newLine);
                }
                in.close();
                parseJson(response.toString(), resRef);

            } else {
                resRef.resCode = TaskResultCode.NETWORK_ERROR;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            resRef.resCode = TaskResultCode.NETWORK_ERROR;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        // Set on every non-null result from this path, failures included; initNewStyle leaves it
        // false.
        resRef.mInitMode = true;
        return resRef;
    }

    /**
     * Chooses a whole-number downscale factor from the decoder's full size: 1 unless both sides
     * exceed size, otherwise the floor of the smaller side ratio. Example: 4000 wide, 3000 high,
     * size 1024 gives width ratio 3 and height ratio 2, so 2; the result need not be a power of
     * two.
     */
    public static int calculateInSampleSize(BitmapRegionDecoder bitmapRegionDecoder, int size) {
        int inSampleSize = 1;
        final int height = bitmapRegionDecoder.getHeight();
        final int width = bitmapRegionDecoder.getWidth();
        if (height > size
                && width > size) {
            final int heightRatio = (int) Math.floor((float) height / size);
            final int widthRatio = (int) Math.floor((float) width / size);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Asks the service for a preview of the stored choices for the image id in mOrigUID with an
     * OkHttp GET, sending every type and colour id. Returns null only when no main host is
     * available; a non-200 status or any exception sets NETWORK_ERROR, and parseJson runs only
     * when a non-empty body was read.
     */
    private InitImageRef initNewStyle(String gender, String pref) {
        InitImageRef resRef = new InitImageRef();
        String response = null;
        try {
            String mainHost = BalancerInterceptor.getMainHost(new CancellationSignal());
            if (TextUtils.isEmpty(mainHost))
                return null;
            final Uri baseUri = Uri.parse("https://" + mainHost);
            final Uri.Builder builder = baseUri.buildUpon()
                    .appendEncodedPath("v1.4")
                    .appendEncodedPath("process")
                    .appendQueryParameter("op", "preview")
                    .appendQueryParameter("id", mOrigUID)
                    .appendQueryParameter("style_type", String.valueOf(mStyleID))
                    .appendQueryParameter("hair_type", String.valueOf(mHairId))
                    .appendQueryParameter("glasses_type", String.valueOf(mGlassesId))
                    .appendQueryParameter("beard_type", String.valueOf(mBeardId))
                    .appendQueryParameter("haircolor_type", String.valueOf(mHairColor))
                    .appendQueryParameter("skincolor_type", String.valueOf(mSkinColor))
                    .appendQueryParameter("eyescolor_type", String.valueOf(mEyesColor))
                    .appendQueryParameter("gender_type", String.valueOf(mGenderId));

            if (!TextUtils.isEmpty(BACKEND)) {
                builder.appendQueryParameter("backend", BACKEND);
            }
            URL url = new URL(builder.build().toString());
            Log.d("INITSTYLE", "initNewStyle: " + url);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_VALUE, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT_VALUE, TimeUnit.MILLISECONDS)
                    .build();
            Request request = new Request.Builder().url(HttpUrl.parse(url.toString())).build();
            Response resp = client.newCall(request).execute();
            // The body is read into a string before resp.close(), since it cannot be read once the
            // response is closed.
            if (resp.code() == HttpURLConnection.HTTP_OK) {
                response = resp.body().string();
            } else {
                resRef.resCode = TaskResultCode.NETWORK_ERROR;
            }
            resp.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            resRef.resCode = TaskResultCode.NETWORK_ERROR;
        }
        if (!TextUtils.isEmpty(response)) {
            parseJson(response, resRef);
        }
        return resRef;
    }

    private final Handler mHandler;

    /**
     * Both args[0] and args[1] must be present or indexing throws. The chosen path runs at most
     * SENDDATA_REPEAT times and repeats only while it returns null; a result carrying an error
     * code ends the loop at once.
     */
    @Override
    protected InitImageRef doInBackground(String... args) {

        InitImageRef answerData = null;
        int reqetNum = 0;

        // Example: with SENDDATA_REPEAT at 3, a host lookup that comes back empty three times
        // leaves answerData null, and that null reaches the listener.
        do {
            if (mOrigUID.isEmpty())
                answerData = uploadFile(args[0], args[1]);
            else
                answerData = initNewStyle(args[0], args[1]);

        } while (++reqetNum < SENDDATA_REPEAT && answerData == null);

        return answerData;
    }

    @Override
    protected void onPostExecute(InitImageRef result) {
        // A cancelled task or a collected listener gets nothing; otherwise the listener receives
        // the result, which may be null.
        if (mCompleteListener != null && !isCancelled()) {
            InitImageCompleteListener complete = mCompleteListener.get();
            if (complete != null) {
                complete.onInitImageCompleted(result);
            }
        }
    }

    /**
     * OK is the default. DETECTION_ERROR covers a non-ok code or unparsable JSON; NETWORK_ERROR
     * covers thrown exceptions, non-200 statuses and a failed preview download.
     */
    enum TaskResultCode {
        OK, DETECTION_ERROR, NETWORK_ERROR;
    }

    /**
     * Result of one request. Only imageUrl and imageUID survive parceling; the preview bytes, type
     * fields, code and mode come back at their defaults or null, so resCode reads OK after a round
     * trip.
     */
    static class InitImageRef implements Parcelable {
        String imageUrl = "";
        String imageUID = "";
        TaskResultCode resCode = TaskResultCode.OK;
        boolean mInitMode = false;
        public byte[] mGifData;
        public String beardType;
        public String glassesType;
        public String hairType;
        public String haircolor;
        public String skincolor;
        public String eyescolor;
        public String mGender;
        public String genders;
        /**
         * Holds the answer's code text when it is not ok.
         */
        String mCodeText;

        InitImageRef() {
        }

        /**
         * Must read the fields in the same order writeToParcel writes them.
         */
        protected InitImageRef(Parcel in) {
            imageUrl = in.readString();
            imageUID = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imageUrl);
            dest.writeString(imageUID);
        }

        public static final Creator<InitImageRef> CREATOR = new Creator<InitImageRef>() {
            @Override
            public InitImageRef createFromParcel(Parcel in) {
                return new InitImageRef(in);
            }

            @Override
            public InitImageRef[] newArray(int size) {
                return new InitImageRef[size];
            }
        };

        @Override
        public String toString() {
            return "InitImageRef{" +
                    "imageUrl='" + imageUrl + '\'' +
                    ", imageUID='" + imageUID + '\'' +
                    ", resCode=" + resCode +
                    ", beardType='" + beardType + '\'' +
                    ", glassesType='" + glassesType + '\'' +
                    ", hairType='" + hairType + '\'' +
                    ", mGender='" + mGender + '\'' +
                    '}';
        }
    }

    /**
     * Called on the main thread from onPostExecute; ref may be null when no host was found.
     */
    interface InitImageCompleteListener {
        void onInitImageCompleted(InitImageRef ref);
    }
}
