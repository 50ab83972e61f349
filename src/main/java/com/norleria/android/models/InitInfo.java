/*
 * Immutable model of one analysis result read from a JSON object: an id, four numeric type codes,
 * a list of resource strings and a nested InitClasses of seven labelled predictions, each an
 * InitClass with a label and a probability. Every level can be built two ways, from JSON through
 * its public constructor or from a Parcel through its private constructor reached via its CREATOR.
 * Each writeToParcel must write fields in exactly the order that private constructor reads them.
 * equals and hashCode compare full contents, arrays element by element, so a parcelled round trip
 * yields an equal object.
 */
package com.norleria.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnevik.internal.common.Objects;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class InitInfo implements Parcelable {
    private final String mId;
    private final long mStyleType;
    private final long mHairType;
    private final long mGlassesType;
    private final long mBeardType;
    private final String[] mResources;
    private final InitClasses mClasses;

    /**
     * Every key is required: a missing key or a value of the wrong type makes the JSON getters
     * throw JSONException, and the half-built object is discarded. The expected keys are id,
     * style_type, hair_type, glasses_type, beard_type, a res array and a classes object.
     */
    public InitInfo(JSONObject source) throws JSONException {
        mId = source.getString("id");

        mStyleType = source.getLong("style_type");
        mHairType = source.getLong("hair_type");
        mGlassesType = source.getLong("glasses_type");
        mBeardType = source.getLong("beard_type");

        // The array is copied element by element into a fixed array sized from the JSON array. An
        // empty res array yields a zero-length array rather than null, so JSON-built objects never
        // return null from getResources.
        JSONArray jsonResources = source.getJSONArray("res");
        mResources = new String[jsonResources.length()];
        for (int i = 0; i < mResources.length; ++i) {
            mResources[i] = jsonResources.getString(i);
        }

        mClasses = new InitClasses(source.getJSONObject("classes"));
    }

    public final String getId() {
        return this.mId;
    }

    public final long getStyleType() {
        return this.mStyleType;
    }

    public final long getHairType() {
        return this.mHairType;
    }

    public final long getGlassesType() {
        return this.mGlassesType;
    }

    public final long getBeardType() {
        return this.mBeardType;
    }

    /**
     * Returns the stored array itself rather than a copy, so changing its elements changes what
     * equals, hashCode and writeToParcel see.
     */
    public final String[] getResources() {
        return this.mResources;
    }

    public final InitClasses getClasses() {
        return this.mClasses;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InitInfo)) return false;
        InitInfo initInfo = (InitInfo) o;
        // Arrays.equals compares resource lists element by element; plain equals on arrays would
        // only match the same array instance.
        return mStyleType == initInfo.mStyleType &&
                mHairType == initInfo.mHairType &&
                mGlassesType == initInfo.mGlassesType &&
                mBeardType == initInfo.mBeardType &&
                Objects.equals(mId, initInfo.mId) &&
                Arrays.equals(mResources, initInfo.mResources) &&
                Objects.equals(mClasses, initInfo.mClasses);
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the element-wise equality above: equal
        // resource lists give equal hashes.
        return Objects.hash(mId, mStyleType, mHairType, mGlassesType, mBeardType, Arrays.hashCode(mResources), mClasses);
    }

    @Override
    public final String toString() {
        return "InitInfo{" +
                "mId='" + mId + '\'' +
                ", mStyleType=" + mStyleType +
                ", mHairType=" + mHairType +
                ", mGlassesType=" + mGlassesType +
                ", mBeardType=" + mBeardType +
                ", mResources=" + Arrays.toString(mResources) +
                ", mClasses=" + mClasses +
                '}';
    }


    /**
     * One predicted label with its probability, read from a JSON object with label and probability
     * keys.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class InitClass implements Parcelable {
        private final String mLabel;
        private final float mProbability;

        public InitClass(JSONObject source) throws JSONException {
            mLabel = source.getString("label");
            // The probability arrives as a JSON string and is parsed with Float.parseFloat, so
            // "0.87" becomes 0.87f. Text that is not a number throws NumberFormatException rather
            // than JSONException, while a missing key throws JSONException.
            mProbability = Float.parseFloat(source.getString("probability"));
        }

        public final String getLabel() {
            return this.mLabel;
        }

        public float getProbability() {
            return this.mProbability;
        }

        @Override
        public final boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof InitClass)) return false;
            InitClass initClass = (InitClass) object;
            // Float.compare is used rather than == so that two NaN probabilities count as equal,
            // which keeps equals reflexive, and so that 0.0f and -0.0f count as different.
            return Float.compare(initClass.mProbability, mProbability)
                    == 0 && Objects.equals(mLabel, initClass.mLabel);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(mLabel, mProbability);
        }

        @Override
        public final String toString() {
            return "InitClass{" +
                    "mLabel='" + mLabel + '\'' +
                    ", mProbability=" + mProbability +
                    '}';
        }

        /**
         * Reads the label and then the probability, the exact order writeToParcel writes them;
         * swapping either side would misread the stream.
         */
        private InitClass(Parcel source) {
            this.mLabel = source.readString();
            this.mProbability = source.readFloat();
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mLabel);
            dest.writeFloat(mProbability);
        }

        @Override
        public final int describeContents() {
            // Zero declares that no file descriptors are written into the parcel.
            return 0;
        }

        @Keep
        @KeepPublicProtectedClassMembers
        public static final class Creator implements Parcelable.Creator<InitClass> {

            @Override
            public final InitClass createFromParcel(Parcel source) {
                return new InitClass(source);
            }

            @Override
            public final InitClass[] newArray(int size) {
                return new InitClass[size];
            }
        }

        /**
         * Android's Parcel looks up a public static CREATOR field to rebuild instances, so this
         * field must keep its name and type.
         */
        public static final Creator CREATOR = new Creator();
    }    // InitClass


    @Keep
    @KeepPublicProtectedClassMembers
    public static final class InitClasses implements Parcelable {
        private final InitClass mHairType;
        private final InitClass mHairColor;
        private final InitClass mHairLen;
        private final InitClass mHairFringe;
        private final InitClass mBeard;
        private final InitClass mGlasses;
        private final InitClass mGender;

        public InitClasses(JSONObject source) throws JSONException {
            mHairType = new InitClass(source.getJSONObject("hair_type"));
            mHairColor = new InitClass(source.getJSONObject("hair_color"));
            mHairLen = new InitClass(source.getJSONObject("hair_len"));
            mHairFringe = new InitClass(source.getJSONObject("hair_fringe"));
            mBeard = new InitClass(source.getJSONObject("beard"));
            mGlasses = new InitClass(source.getJSONObject("glasses"));
            mGender = new InitClass(source.getJSONObject("gender"));
        }

        public final InitClass getHairType() {
            return this.mHairType;
        }

        public final InitClass getHairColor() {
            return this.mHairColor;
        }

        public final InitClass getHairLen() {
            return this.mHairLen;
        }

        public final InitClass getHairFringe() {
            return this.mHairFringe;
        }

        public final InitClass getBeard() {
            return this.mBeard;
        }

        public final InitClass getGlasses() {
            return this.mGlasses;
        }

        public final InitClass getGender() {
            return this.mGender;
        }

        @Override
        public final boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof InitClasses)) return false;
            InitClasses that = (InitClasses) object;
            return Objects.equals(mHairType, that.mHairType) &&
                    Objects.equals(mHairColor, that.mHairColor) &&
                    Objects.equals(mHairLen, that.mHairLen) &&
                    Objects.equals(mHairFringe, that.mHairFringe) &&
                    Objects.equals(mBeard, that.mBeard) &&
                    Objects.equals(mGlasses, that.mGlasses) &&
                    Objects.equals(mGender, that.mGender);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(mHairType, mHairColor, mHairLen, mHairFringe, mBeard, mGlasses, mGender);
        }

        @Override
        public final String toString() {
            return "InitClasses{" +
                    "mHairType=" + mHairType +
                    ", mHairColor=" + mHairColor +
                    ", mHairLen=" + mHairLen +
                    ", mHairFringe=" + mHairFringe +
                    ", mBeard=" + mBeard +
                    ", mGlasses=" + mGlasses +
                    ", mGender=" + mGender +
                    '}';
        }

        private InitClasses(Parcel source) {
            // writeParcelable records each value's class name, so readParcelable needs a loader
            // that can resolve InitClass. The seven reads follow the write order in writeToParcel
            // one for one.
            final ClassLoader classLoader = InitClass.class.getClassLoader();

            mHairType = source.readParcelable(classLoader);
            mHairColor = source.readParcelable(classLoader);
            mHairLen = source.readParcelable(classLoader);
            mHairFringe = source.readParcelable(classLoader);
            mBeard = source.readParcelable(classLoader);
            mGlasses = source.readParcelable(classLoader);
            mGender = source.readParcelable(classLoader);
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // This order is the contract with the Parcel constructor: a new field must be added at
            // the same position on both sides.
            dest.writeParcelable(mHairType, flags);
            dest.writeParcelable(mHairColor, flags);
            dest.writeParcelable(mHairLen, flags);
            dest.writeParcelable(mHairFringe, flags);
            dest.writeParcelable(mBeard, flags);
            dest.writeParcelable(mGlasses, flags);
            dest.writeParcelable(mGender, flags);
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Keep
        @KeepPublicProtectedClassMembers
        public static final class Creator implements Parcelable.Creator<InitClasses> {

            @Override
            public final InitClasses createFromParcel(Parcel source) {
                return new InitClasses(source);
            }

            @Override
            public final InitClasses[] newArray(int size) {
                return new InitClasses[size];
            }
        }

        public static final Creator CREATOR = new Creator();
    }    // InitClasses


    /**
     * Reads fields in the order writeToParcel writes them: the id, the four type codes, the
     * resource array, then the nested InitClasses.
     */
    private InitInfo(Parcel source) {
        this.mId = source.readString();

        this.mStyleType = source.readLong();
        this.mHairType = source.readLong();
        this.mGlassesType = source.readLong();
        this.mBeardType = source.readLong();

        // createStringArray reads the length-prefixed array written by writeStringArray and gives
        // back a new array with the same elements.
        this.mResources = source.createStringArray();

        // The loader must be able to resolve InitClasses, whose class name writeParcelable stores
        // ahead of its contents.
        final ClassLoader classLoader = InitClasses.class.getClassLoader();
        this.mClasses = source.readParcelable(classLoader);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);

        dest.writeLong(this.mStyleType);
        dest.writeLong(this.mHairType);
        dest.writeLong(this.mGlassesType);
        dest.writeLong(this.mBeardType);

        dest.writeStringArray(this.mResources);

        dest.writeParcelable(this.mClasses, flags);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Creator implements Parcelable.Creator<InitInfo> {

        @Override
        public final InitInfo createFromParcel(Parcel source) {
            return new InitInfo(source);
        }

        @Override
        public final InitInfo[] newArray(int size) {
            return new InitInfo[size];
        }
    }


    /**
     * Required public static field through which Parcel rebuilds InitInfo instances and arrays of
     * them.
     */
    public static final Creator CREATOR = new Creator();
}
