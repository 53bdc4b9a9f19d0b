/*
 * Carries an item id, an item type and an optional Intent through a Parcel. writeToParcel and the
 * private Parcel constructor must use the same order: two ints, then a 1/0 presence marker, then
 * the Intent only when the marker is 1.
 */
package com.ralsalia.kidsmode.common;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class IntentHolder implements Parcelable {
    public final int itemId;
    public final int itemType;
    public final Intent intent;

    public IntentHolder(int itemId, int itemType, Intent intent) {
        this.itemId = itemId;
        this.itemType = itemType;
        this.intent = intent;
    }

    private IntentHolder(Parcel source) {
        itemId = source.readInt();
        itemType = source.readInt();
        // A nonzero marker means Intent data follows and is read in place. Zero gives null, which
        // matches the 0 that writeToParcel writes for a null intent.
        intent = source.readInt() != 0 ? Intent.CREATOR.createFromParcel(source) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemId);
        dest.writeInt(itemType);
        if (intent != null) {
            dest.writeInt(1);
            intent.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<IntentHolder> CREATOR =
            new Creator<IntentHolder>() {
        public IntentHolder createFromParcel(Parcel source) {
            return new IntentHolder(source);
        }

        public IntentHolder[] newArray(int size) {
            return new IntentHolder[size];
        }
    };
}
