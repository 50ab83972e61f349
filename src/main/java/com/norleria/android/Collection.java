/*
 * Builds a set of up to sixteen images from one backend request and stores it on disk. The
 * constructor formats a request URL from the id and feature numbers, reads the JSON array "res",
 * downloads each entry's "url" on an executor into a shared byte[][] and blocks on a
 * CountDownLatch until every download task has counted down. save writes half-size PNG thumbnails
 * of image 0, serializes the whole object (image bytes included) to "<id>_<timestamp>.ser",
 * renames the source photo and records the feature string in preferences. load reads such a file
 * back, and bindViews shows each filled slot in its own GifImageView.
 */
package com.norleria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.CancellationSignal;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.norleria.android.services.BalancerInterceptor;
import com.galnevik.internal.baseui.PreferencesManager;
import com.galnevik.internal.common.netclient.HttpRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class Collection implements Serializable, Comparable<Collection> {
    private static final long serialVersionUID = -942690271228732140L;

    /**
     * Downloads one URL into one slot of the shared byte array; each task writes only its own
     * index, so concurrent tasks never share a slot.
     */
    private static final class DownloadTask implements Runnable {
	private static final String TAG = "DownloadTask";

	@NonNull
	private final Context mContext;
	private final byte[][] mBytes;
	private final int mBitmapIndex;
	@NonNull
	private final String mUri;
	@NonNull
	private final Bitmap[] mBitmaps;
	@NonNull
	private CountDownLatch mLatch;

	DownloadTask(@NonNull Context context, @NonNull Bitmap[] bitmaps, byte[][] bytes, int bitmapIndex, @NonNull String uri,
			@NonNull CountDownLatch latch) {
	    super();
	    this.mUri = uri;
	    this.mContext = context.getApplicationContext();
	    this.mBitmaps = bitmaps;
	    this.mBitmapIndex = bitmapIndex;
	    this.mLatch = latch;
	    this.mBytes = bytes;
	}

	@Override
	public final void run() {
	    final InputStream in = openNetwork();

	    // openNetwork returns null when the request threw IOException; the slot then stays null,
	    // which setupView hides and which save rejects for slot 0.
	    if (in != null) {
		try {
		    mBytes[mBitmapIndex] = readInputStream(in);
		} finally {
		    closeStream(in);
		}
	    }

	    // Counted down after a failed open or read as well, so the constructor's await is not left
	    // waiting on a task that produced nothing.
	    mLatch.countDown();
	}

	/**
	 * Copies the stream in 8 KiB chunks until read returns -1; on an IOException it logs and
	 * returns the bytes read so far, so a broken transfer yields a truncated array rather than
	 * null.
	 */
	private byte[] readInputStream(final InputStream is) {
	    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	    final byte[] data = new byte[8192];

	    int nRead;
	    try {

		while ((nRead = is.read(data, 0, data.length)) != -1) {
		    buffer.write(data, 0, nRead);
		}

		buffer.flush();

		buffer.close();
	    } catch (final IOException e) {
		Log.w(TAG, e);
	    }

	    return buffer.toByteArray();
	}

	@CheckResult
	private InputStream openNetwork() {
	    InputStream stream = null;
	    try {
		stream = new HttpRequest(mUri).execute().body().byteStream();
	    } catch (final IOException e) {
		Log.w(TAG, e);
	    }
	    return stream;
	}

	private static void closeStream(final Closeable stream) {
	    if (stream != null) {
		try {
		    stream.close();
		} catch (final IOException e) {
		    Log.w(TAG, e);
		}
	    }
	}
    }

    private static final transient String TAG = "Collection";
    private static final transient int BITMAP_COMPRESS_QUALITY = 100;
    private static final transient Bitmap.CompressFormat BITMAP_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

    private final String mId;
    private final long mStyleType;

    /**
     * Transient fields are skipped by the serialization in save, so in an object returned by load
     * they are null.
     */
    private final transient SharedPreferences.Editor mHistoryEditor;
    private final transient SharedPreferences.Editor mCurrentEditor;
    private final transient String mParams;
    private final transient File mPhotoFile;

    /**
     * Set once the downloads finish; it names the saved files and history entries and is the key
     * compareTo orders by.
     */
    private final long mTimestamp;
    /**
     * Starts as the URL template and is overwritten with the fully formatted request URL; it is
     * serialized with the object.
     */
    private String mUrlFormat;
    /**
     * Sixteen slots, one per image view in bindViews; results beyond sixteen are dropped and
     * unfilled slots remain null.
     */
    @NonNull
    private byte[][] mBytes = new byte[16][];

    /**
     * Blocks the calling thread until the request and every download have finished; a failed
     * request throws IOException, and a response without a "res" array or an entry without "url"
     * throws JSONException.
     */
    public Collection(@NonNull final Context context, final String collectionId, final long style, final long hair, final long glasses,
	    final long beard, final String gender) throws JSONException, IOException {
	super();
	mId = collectionId;
	mStyleType = style;
	mPhotoFile = new File(context.getFilesDir(), "photo.jpeg");
	mUrlFormat = "https://api2.backend.example/v1.4/process?id=%s&op=collection&style_type=%d&hair_type=%d&glasses_type=%d&beard_type=%d";
	// Feature string kept for the history preference, e.g. style 3, hair 1, glasses 0, beard 2 and
	// gender "m" give "3,1,0,2,m".
	mParams = style + "," + hair + "," + glasses + "," + beard + "," + gender;
	mHistoryEditor = PreferencesManager.getDefaultSharedPreferences(context, "history").edit();
	mCurrentEditor = PreferencesManager.getDefaultSharedPreferences(context).edit();

	// replace base url
	final String host = BalancerInterceptor.getMainHost(new CancellationSignal());
	// The host is swapped and the optional backend parameter appended while the string is still a
	// template; String.format then fills id, style, hair, glasses and beard in that order, with
	// Locale.US so %d prints ASCII digits on any device locale.
	String url = mUrlFormat.replace("api2.backend.example", host);

	// add backend parameter
	if (!TextUtils.isEmpty(InitImageTask.BACKEND)) {
	    url += "&backend=" + InitImageTask.BACKEND;
	}

	// collection URL
	mUrlFormat = String.format(Locale.US, url, collectionId, style, hair, glasses, beard);

	Log.d(TAG, "Collection: " + mUrlFormat);

	final JSONArray jsonResults = new JSONObject(new HttpRequest(mUrlFormat).execute().body().string()).getJSONArray("res");

	// Caps downloads at the array size: 20 results give 16 tasks, while 5 results fill slots 0 to
	// 4 and leave 5 to 15 null.
	final int count = Math.min(jsonResults.length(), mBytes.length);
	// One count per task, so the latch reaches zero only after every started task has reached its
	// countDown.
	final CountDownLatch latch = new CountDownLatch(count);
	for (int i = 0; i < count; i++) {
	    final JSONObject jsonObject = jsonResults.getJSONObject(i);
	    final String uri = jsonObject.getString("url");
	    NetworkUtils.EXECUTORS[3]
		    .execute(new DownloadTask(context, null, mBytes, i, uri, latch));
	}
	awaitLatch(latch);

	mTimestamp = System.currentTimeMillis();
    }

    public String getId() {
	return mId;
    }

    /**
     * Returns the request URL with "collection" replaced by "save", e.g. op=collection becomes
     * op=save; String.replace changes every occurrence, including any inside the id.
     */
    public final String getUrlFormat() {
	return mUrlFormat.replace("collection", "save");
    }

    /**
     * Reads line by line, appending '\n' after each line, so a non-empty result always ends with a
     * newline; a read error keeps the lines read so far, and the reader is closed before
     * returning.
     */
    @CheckResult
    private static String getStringByStream(@NonNull final InputStream is) {
	final StringBuilder sb = new StringBuilder();

	final BufferedReader reader = new BufferedReader(new InputStreamReader(is));

	String line;
	try {
	    while ((line = reader.readLine()) != null) {
		sb.append(line).append('\n');
	    }
	} catch (final IOException e) {
	    Log.w(TAG, e);
	}

	final String string = sb.toString();

	sb.setLength(0);

	try {
	    reader.close();
	} catch (final IOException e) {
	    Log.w(TAG, e);
	}

	return string;
    }

    /**
     * Default serialization: mId, mStyleType, mTimestamp, mUrlFormat and mBytes are written,
     * transient fields are not.
     */
    private void writeObject(final java.io.ObjectOutputStream out) throws IOException {
	out.defaultWriteObject();
    }

    private void readObject(final java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
    }

    /**
     * Steps run in a fixed order: collection thumbnail, .ser file, history thumbnail, photo
     * rename, then preferences. An IOException stops the remaining steps and is only logged,
     * leaving files already written in place.
     */
    public final void save(final File collectionsDir) {
	final String timestamp = String.valueOf(mTimestamp);

	try {
	    // thumb
	    if (!collectionsDir.exists()) {
		// mkdir creates only the last directory level, so the parent of collectionsDir must
		// already exist.
		collectionsDir.mkdir();
	    }
	    // a first image that failed to download leaves nothing to make the thumbnails from
	    if (mBytes[0] == null) throw new IOException("First image missing");
	    // Both files share one stem, e.g. id "abc" and timestamp 123 give abc_123.png and
	    // abc_123.ser.
	    File firstFile = new File(collectionsDir, mId + "_" + timestamp + ".png");
	    firstFile.createNewFile();
	    FileOutputStream fos = new FileOutputStream(firstFile);
	    Bitmap bm = new GifDrawable(mBytes[0]).getCurrentFrame();
	    // Integer halving of the decoded GIF frame, e.g. 481x640 becomes 240x320.
	    Bitmap bitmap = Bitmap.createScaledBitmap(bm, bm.getWidth() / 2, bm.getHeight() / 2,
		    true);
	    // PNG is lossless, so Android ignores the quality argument of 90.
	    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
	    bitmap.recycle();
	    fos.close();

	    File dataFile = new File(collectionsDir, mId + "_" + timestamp + ".ser");
	    dataFile.createNewFile();
	    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(dataFile));
	    // Serializes this object, so the .ser file carries all downloaded image bytes held in
	    // mBytes.
	    oos.writeObject(this);
	    oos.flush();
	    oos.close();

	    // thumb
	    File historyFile = new File(mPhotoFile.getParentFile(), timestamp + ".png");
	    // A second half-size thumbnail goes next to the photo file in the app's files directory,
	    // named by the timestamp alone.
	    historyFile.createNewFile();
	    FileOutputStream fosHistoryFile = new FileOutputStream(historyFile);
	    Bitmap historyFrame = new GifDrawable(mBytes[0]).getCurrentFrame();
	    Bitmap scaledBitmap = Bitmap.createScaledBitmap(historyFrame, historyFrame.getWidth() / 2,
		    historyFrame.getHeight() / 2, true);
	    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, fosHistoryFile);
	    scaledBitmap.recycle();
	    fosHistoryFile.close();

	    // photo.jpeg becomes <timestamp>.jpeg, sharing its stem with the history thumbnail above.
	    mPhotoFile.renameTo(new File(mPhotoFile.getAbsolutePath().replace("photo.jpeg", timestamp + ".jpeg")));

	    // History maps timestamp to the feature string and is written asynchronously with apply;
	    // current_profile is written synchronously with commit.
	    mHistoryEditor.putString(timestamp, mParams).apply();
	    mCurrentEditor.putString("current_profile", timestamp).commit();
	} catch (IOException e) {
	    Log.w(TAG, e);
	}
    }

    /**
     * collectionId here is the file stem "<id>_<timestamp>" as save writes it. Returns null when
     * the file is missing or cannot be read or cast.
     */
    @Nullable
    @CheckResult
    public static Collection load(final File collectionsDir, String collectionId) {
	Collection collection = null;
	try {
	    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(collectionsDir, collectionId + ".ser")));
	    collection = (Collection) ois.readObject();
	    ois.close();
	} catch (ClassNotFoundException | IOException e) {
	    Log.w(TAG, e);
	}

	return collection;
    }

    /**
     * Binds slot i to the view imageView with the same two-digit index, sixteen fixed pairs; each
     * view must be a GifImageView inside bottomSheetContent.
     */
    public final void bindViews(final View bottomSheetContent) {

	// collection image 1
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView00), 0, mBytes[0]);

	// collection image 2
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView01), 1, mBytes[1]);

	// collection image 3
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView02), 2, mBytes[2]);

	// collection image 4
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView03), 3, mBytes[3]);

	// collection image 5
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView04), 4, mBytes[4]);

	// collection image 6
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView05), 5, mBytes[5]);

	// collection image 7
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView06), 6, mBytes[6]);

	// collection image 8
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView07), 7, mBytes[7]);

	// collection image 9
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView08), 8, mBytes[8]);

	// collection image 10
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView09), 9, mBytes[9]);

	// collection image 11
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView10), 10, mBytes[10]);

	// collection image 12
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView11), 11, mBytes[11]);

	// collection image 13
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView12), 12, mBytes[12]);

	// collection image 14
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView13), 13, mBytes[13]);

	// collection image 15
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView14), 14, mBytes[14]);

	// collection image 16
	setupView((GifImageView) bottomSheetContent.findViewById(R.id.imageView15), 15, mBytes[15]);
    }

    private void setupView(GifImageView imageView, int imageNumber, byte[] array) {
	// INVISIBLE rather than GONE keeps an empty slot's space in the layout. The tag carries the
	// slot index; if decoding fails the view stays visible with whatever drawable it had.
	imageView.setVisibility(array != null ? View.VISIBLE : View.INVISIBLE);

	if (array != null) {
	    imageView.setTag(imageNumber);
	    try {
		imageView.setImageDrawable(new GifDrawable(array));
	    } catch (IOException e) {
		Log.w(TAG, e);
	    }
	}
    }

    /**
     * An interrupt is logged and the method returns early, possibly before every slot has been
     * written.
     */
    private static void awaitLatch(@NonNull final CountDownLatch latch) {
	// Wait for image download
	try {
	    latch.await();
	} catch (final InterruptedException e) {
	    Log.w(TAG, e);
	}
    }

    /**
     * Returns the internal array itself, so changes made by the caller change this collection.
     */
    public byte[][] getBytes() {
	return mBytes;
    }

    public final long getStyleId() {
	return mStyleType;
    }

    /**
     * Orders by mTimestamp ascending, comparing instead of subtracting, since a long difference
     * cast to int could flip its sign.
     */
    @Override
    public final int compareTo(@NonNull final Collection another) {
	return mTimestamp < another.mTimestamp ? -1 : (mTimestamp == another.mTimestamp ? 0 : 1);
    }
}
