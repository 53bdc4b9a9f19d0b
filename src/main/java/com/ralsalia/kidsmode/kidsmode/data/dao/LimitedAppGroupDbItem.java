/*
 * Describes a limited-app group for an account: its id, its name, an array of usage times, an
 * array of PeriodItems schedules and an image held as raw bytes. It implements Parcelable so it
 * can be passed between Android components. Fields are written in a fixed order and rebuilt
 * through CREATOR and the Parcel constructor.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

import android.os.Parcel;
import android.os.Parcelable;

public class LimitedAppGroupDbItem implements Parcelable {
    private int groupId;
    private String groupName;
    private long[] usageTimeArray;
    private PeriodItems[] periodItemsArray;
    private int accountId;
    private byte[] mBitmap;

    public LimitedAppGroupDbItem(int groupId, String groupName, long[] usageTimeArray,
                                 PeriodItems[] periodItemsArray, int accountId, byte[] bitmap) {
        this.groupId = groupId;
        this.groupName = groupName;
        // Arrays are stored by reference, not copied, and the getters return those same arrays, so
        // changing an element through a getter also changes this item.
        this.usageTimeArray = usageTimeArray;
        this.periodItemsArray = periodItemsArray;
        this.accountId = accountId;
        this.mBitmap = bitmap;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public long[] getUsageTimeArray() {
        return usageTimeArray;
    }

    public void setUsageTimeArray(long[] usageTimeArray) {
        this.usageTimeArray = usageTimeArray;
    }

    public PeriodItems[] getPeriodItemsArray() {
        return periodItemsArray;
    }

    public void setPeriodItemsArray(PeriodItems[] periodItemsArray) {
        this.periodItemsArray = periodItemsArray;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public byte[] getmBitmap() {
        return mBitmap;
    }

    public void setmBitmap(byte[] mBitmap) {
        this.mBitmap = mBitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly: int,
        // String, long[], PeriodItems[], int, byte[]. Reordering either side corrupts every field
        // read after the change.
        dest.writeInt(this.groupId);
        dest.writeString(this.groupName);
        dest.writeLongArray(this.usageTimeArray);
        // Each element is flattened by PeriodItems.writeToParcel and read back with
        // PeriodItems.CREATOR. A null array is written as a -1 length and comes back as null, and
        // so do null long and byte arrays.
        dest.writeTypedArray(this.periodItemsArray, flags);
        dest.writeInt(this.accountId);
        dest.writeByteArray(this.mBitmap);
    }

    protected LimitedAppGroupDbItem(Parcel in) {
        this.groupId = in.readInt();
        this.groupName = in.readString();
        this.usageTimeArray = in.createLongArray();
        this.periodItemsArray = in.createTypedArray(PeriodItems.CREATOR);
        this.accountId = in.readInt();
        this.mBitmap = in.createByteArray();
    }

    public static final Parcelable.Creator<LimitedAppGroupDbItem> CREATOR = new Parcelable.Creator<LimitedAppGroupDbItem>() {
        @Override
        public LimitedAppGroupDbItem createFromParcel(Parcel source) {
            return new LimitedAppGroupDbItem(source);
        }

        @Override
        public LimitedAppGroupDbItem[] newArray(int size) {
            return new LimitedAppGroupDbItem[size];
        }
    };
}
