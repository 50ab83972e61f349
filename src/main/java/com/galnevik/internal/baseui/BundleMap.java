package com.galnevik.internal.baseui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * An int-keyed map of Bundles that can be saved in a Parcel (as instance state).
 * <p/>
 * Subclasses get parcelled by this class's writeToParcel and read back through
 * {@link #BundleMap(Parcel)}; each subclass declares its own CREATOR calling that constructor.
 */
@Keep
@KeepPublicProtectedClassMembers
public class BundleMap extends SparseArray<Bundle> implements Parcelable {

    public static final Parcelable.Creator<BundleMap> CREATOR = new Parcelable.Creator<BundleMap>() {
        @Override
        public BundleMap createFromParcel(final Parcel source) {
            return new BundleMap(source);
        }

        @Override
        public BundleMap[] newArray(final int size) {
            return new BundleMap[size];
        }
    };

    public BundleMap() {
        super();
    }

    /**
     * Reads what {@link #writeToParcel(Parcel, int)} wrote: the count, then key and Bundle pairs.
     */
    protected BundleMap(@NonNull final Parcel source) {
        super();
        final int size = source.readInt();
        for (int i = 0; i < size; i++) {
            final int key = source.readInt();
            // The bundles may hold the app's own Parcelable or Serializable values.
            append(key, source.readBundle(BundleMap.class.getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        final int size = size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeInt(keyAt(i));
            dest.writeBundle(valueAt(i));
        }
    }
}
