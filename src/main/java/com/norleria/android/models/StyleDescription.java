/*
 * Holds one selected style together with lists of matching hair, glasses and beard styles that are
 * fetched in the background. Each download method queues a DownloadStyleTask on one shared
 * single-thread executor and returns this for chaining. The task requests JSON through
 * NetworkUtils, parses it with Style.parseArray, stores the array into the owning description and
 * counts down the caller's latch. Callers should size the latch to the number of downloads they
 * start and await it before reading the getters. The class and its nested Style are Parcelable.
 */
package com.norleria.android.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norleria.android.NetworkUtils;
import com.galnevik.internal.common.Objects;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class StyleDescription implements Parcelable {
    /**
     * Core and maximum size are both one, so queued tasks from all instances run one at a time in
     * submission order. The unbounded queue means execute does not reject work for lack of space.
     * Because core threads are not allowed to time out, the 1000 ms keep-alive does not retire the
     * single worker.
     */
    private static final transient ExecutorService EXECUTOR = new ThreadPoolExecutor(
            1,
            1,
            1000,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    private final Style mStyle;
    /**
     * These fields are left non-final because a worker thread assigns them. Each stays null until
     * its download finishes, and also stays null if parsing fails.
     */
    private Style[] mHairs;
    private Style[] mGlasses;
    private Style[] mBeards;

    public StyleDescription(Style style) {
        mStyle = style;
    }


    public final Style getStyle() {
        return mStyle;
    }

    public final Style[] getHairs() {
        return mHairs;
    }

    public final Style[] getGlasses() {
        return mGlasses;
    }

    public final Style[] getBeards() {
        return mBeards;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof StyleDescription)) return false;
        StyleDescription that = (StyleDescription) object;
        // Arrays are compared element by element, so two descriptions of the same style are
        // unequal while one has loaded a list the other has not.
        return Objects.equals(mStyle, that.mStyle) && Arrays.equals(mHairs, that.mHairs) &&
                Arrays.equals(mGlasses, that.mGlasses) && Arrays.equals(mBeards, that.mBeards);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(mStyle, Arrays.hashCode(mHairs), Arrays.hashCode(mGlasses), Arrays.hashCode(mBeards));
    }

    @Override
    public final String toString() {
        return "StyleDescription{" +
                "mStyle=" + mStyle +
                ", mHairs=" + Arrays.toString(mHairs) +
                ", mGlasses=" + Arrays.toString(mGlasses) +
                ", mBeards=" + Arrays.toString(mBeards) +
                '}';
    }


    /**
     * Returns at once; the hair list arrives later on the executor thread. The latch is counted
     * down after the assignment, so a caller that awaits it then sees the stored array.
     */
    public final StyleDescription downloadHairs(@NonNull Context context, @NonNull CountDownLatch latch, @NonNull String gender) {
        EXECUTOR.execute(new DownloadStyleTask(context, latch, this, DownloadStyleTask.TYPE_HAIRS, gender));
        return this;
    }

    public final StyleDescription downloadGlasses(@NonNull Context context, @NonNull CountDownLatch latch, @NonNull String gender) {
        EXECUTOR.execute(new DownloadStyleTask(context, latch, this, DownloadStyleTask.TYPE_GLASSES, gender));
        return this;
    }

    public final StyleDescription downloadBeards(@NonNull Context context, @NonNull CountDownLatch latch, @NonNull String gender) {
        EXECUTOR.execute(new DownloadStyleTask(context, latch, this, DownloadStyleTask.TYPE_BEARDS, gender));
        return this;
    }

    public static final class DownloadStyleTask implements Runnable {
        private static final int TYPE_HAIRS = 0;
        private static final int TYPE_GLASSES = 1;
        private static final int TYPE_BEARDS = 2;

        private Context mContext;
        private final CountDownLatch mLatch;
        private final StyleDescription mStyleDescription;
        private final int mStyleType;
        private final String mGender;

        private DownloadStyleTask(Context context, CountDownLatch latch, StyleDescription styleDescription, int styleType, String gender) {
            mContext = context;
            mLatch = latch;
            mStyleDescription = styleDescription;
            mStyleType = styleType;
            mGender = gender;
        }

        @Override
        public final void run() {
            // An unrecognised type code writes nothing but still reaches the countdown below.
            switch (mStyleType) {
                case TYPE_HAIRS: {
                    final JSONArray stylesInJson = NetworkUtils.requestHairs(mContext, mStyleDescription.mStyle.mId, mGender);
                    mStyleDescription.mHairs = Style.parseArray(stylesInJson);
                    break;
                }
                case TYPE_GLASSES: {
                    final JSONArray stylesInJson = NetworkUtils.requestGlasses(mContext, mStyleDescription.mStyle.mId, mGender);
                    mStyleDescription.mGlasses = Style.parseArray(stylesInJson);
                    break;
                }
                case TYPE_BEARDS: {
                    final JSONArray stylesInJson = NetworkUtils.requestBeards(mContext, mStyleDescription.mStyle.mId, mGender);
                    mStyleDescription.mBeards = Style.parseArray(stylesInJson);
                    break;
                }
            }

            // Counted down after the field is written, which is what lets a thread returning from
            // latch.await read the new array. It also runs when parseArray gave null, so an
            // awaited latch does not mean the list is present.
            mLatch.countDown();
        }
    }    // DownloadStyleTask


    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Style implements Parcelable {
        private final long mId;
        private final String mUrl;

        /**
         * Both id and url are required; either one missing or mistyped throws JSONException.
         */
        public Style(JSONObject source) throws JSONException {
            mId = source.getLong("id");
            mUrl = source.getString("url");
        }

        public long getId() {
            return this.mId;
        }

        public String getUrl() {
            return this.mUrl;
        }

        @Override
        public final boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Style)) return false;
            Style style = (Style) object;
            return mId == style.mId && Objects.equals(mUrl, style.mUrl);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(mId, mUrl);
        }

        @Override
        public final String toString() {
            return "Style{" +
                    "mId=" + mId +
                    ", mUrl=" + mUrl +
                    '}';
        }

        /**
         * All-or-nothing: one bad element discards the whole result. For a three-element array
         * whose second object lacks url, the warning is logged and null is returned instead of a
         * partly filled array. Because the method is static synchronized, calls from any thread
         * are serialised on the Style class.
         */
        public static synchronized Style[] parseArray(@NonNull JSONArray jsonArray) {
            Style[] result = null;

            try {
                result = new Style[jsonArray.length()];
                for (int i = 0; i < result.length; ++i) {
                    result[i] = new Style(jsonArray.getJSONObject(i));
                }
            } catch (JSONException exception) {
                Log.w("Styles", exception);
                result = null;
            }

            return result;
        }


        /**
         * Reads the id and then the url, the order writeToParcel writes them.
         */
        private Style(Parcel source) {
            this.mId = source.readLong();
            this.mUrl = source.readString();
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.mId);
            dest.writeString(this.mUrl);
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Keep
        @KeepPublicProtectedClassMembers
        public static final class Creator implements Parcelable.Creator<Style> {

            @Override
            public final Style createFromParcel(Parcel source) {
                return new Style(source);
            }

            @Override
            public final Style[] newArray(int size) {
                return new Style[size];
            }
        }

        public static final Creator CREATOR = new Creator();
    }    // Style


    private StyleDescription(Parcel source) {
        // Needed because writeParcelable stores the class name of mStyle and readParcelable
        // resolves it through this loader.
        final ClassLoader classLoader = Style.class.getClassLoader();

        mStyle = source.readParcelable(classLoader);
        // createTypedArray reads what writeTypedArray wrote through Style.CREATOR and returns null
        // where a null array was written, so lists not yet downloaded stay null after a round
        // trip.
        mHairs = source.createTypedArray(Style.CREATOR);
        mGlasses = source.createTypedArray(Style.CREATOR);
        mBeards = source.createTypedArray(Style.CREATOR);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mStyle, flags);

        // The arrays follow the style in the same order the Parcel constructor reads them: hairs,
        // glasses, beards.
        dest.writeTypedArray(mHairs, flags);
        dest.writeTypedArray(mGlasses, flags);
        dest.writeTypedArray(mBeards, flags);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Creator implements Parcelable.Creator<StyleDescription> {

        @Override
        public final StyleDescription createFromParcel(Parcel source) {
            return new StyleDescription(source);
        }

        @Override
        public final StyleDescription[] newArray(int size) {
            return new StyleDescription[size];
        }
    }


    /**
     * Public static CREATOR that Parcel uses to rebuild StyleDescription objects.
     */
    public static final Creator CREATOR = new Creator();
}
