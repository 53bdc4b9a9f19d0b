/*
 * Makes an ItemInfo parcelable by flattening its fields into ContentValues with writeToValues and
 * restoring them with readFromValues. A container id, a container type and an optional extra
 * Parcelable follow in the parcel. The reading constructor must consume the same order that
 * writeToParcel produces. Only container type 1 reads its extra back, as an Intent, and only that
 * type exposes the intent through getLaunchIntent and the id through getContainerId.
 */
package com.ralsalia.kidsmode.common;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralsalia.kidsmode.data.ItemInfo;

/**
 * Utility class to create a parcelable version of {@link ItemInfo}.
 */
public class ParcelableItemInfo extends ItemInfo implements Parcelable {

    /**
     * Final and assigned only in the Parcel constructor, which is this class's only constructor,
     * so every instance is rebuilt from a parcel.
     */
    private final int containerId;
    private final int containerType;

    private final Parcelable extra;

    public ParcelableItemInfo(Parcel parcel) {
        readFromValues(ContentValues.CREATOR.createFromParcel(parcel));

        containerId = parcel.readInt();
        containerType = parcel.readInt();

        // This int mirrors the marker written by writeToParcel: 1 means an extra follows, 0 means
        // none.
        boolean extraPresent = parcel.readInt() != 0;
        if (extraPresent) {
            switch (containerType) {
                case 1:
                    extra = Intent.CREATOR.createFromParcel(parcel);
                    break;
                default:
                    extra = null;
            }
        } else {
            extra = null;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ContentValues values = new ContentValues();
        writeToValues(values);
        values.writeToParcel(out, flags);
        // The order written here (values, containerId, containerType, marker, extra) is exactly
        // the order the Parcel constructor reads.
        out.writeInt(containerId);
        out.writeInt(containerType);

        if (extra != null) {
            out.writeInt(1);
            extra.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Intent getLaunchIntent() {
        // For any type other than 1 this returns null, even if an extra is present.
        return containerType == 1 ? (Intent) extra : null;
    }

    public int getContainerId() {
        // For types other than 1 this returns 0; for example, containerId 7 with containerType 2
        // gives 0.
        return containerType == 1 ? containerId : 0;
    }

    /**
     * readFromParcel and newArrayOfSize do the work, and the Creator overrides only forward to
     * them.
     */
    public static final Creator<ParcelableItemInfo> CREATOR = new Creator<ParcelableItemInfo>() {
        public ParcelableItemInfo readFromParcel(Parcel source) {
            return new ParcelableItemInfo(source);
        }

        public ParcelableItemInfo[] newArrayOfSize(int size) {
            return new ParcelableItemInfo[size];
        }

        public ParcelableItemInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ParcelableItemInfo[] newArray(int size) {
            return newArrayOfSize(size);
        }
    };
}
