/*
 * Adds Parcel support to a SparseArray of Parcelables. writeToParcel writes the entry count, then
 * each key and value in index order. CREATOR reads the count and then puts the same number of
 * key/value pairs back, resolving values with this class's class loader.
 */
package com.ralsalia.kidsmode.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * An extension of {@link SparseArray} which can read and write into a {@link Parcel}.
 */
public class ParcelableSparseArray extends SparseArray<Parcelable> implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int N = size();
        dest.writeInt(N);

        for (int i = 0; i < N; i++) {
            dest.writeInt(keyAt(i));
            // writeParcelable records each value's class name so readParcelable can rebuild it; a
            // null value is written as null and read back as null.
            dest.writeParcelable(valueAt(i), 0);
        }
    }

    public static final Creator<ParcelableSparseArray> CREATOR =
            new Creator<ParcelableSparseArray>() {
        public ParcelableSparseArray readFromParcel(Parcel source) {
            ParcelableSparseArray array = new ParcelableSparseArray();
            // Value classes are resolved with the loader that loaded this class.
            ClassLoader loader = array.getClass().getClassLoader();

            int N = source.readInt();

            for (int i = 0; i < N; i++) {
                // The keys come back in the ascending order keyAt gave them, so each put appends
                // at the end and no key repeats.
                array.put(source.readInt(), source.readParcelable(loader));
            }

            return array;
        }

        public ParcelableSparseArray[] newArrayOfSize(int size) {
            return new ParcelableSparseArray[size];
        }

        @Override
        public ParcelableSparseArray createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ParcelableSparseArray[] newArray(int size) {
            return newArrayOfSize(size);
        }
    };
}
