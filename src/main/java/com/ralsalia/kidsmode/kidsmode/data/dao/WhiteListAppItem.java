/*
 * Identifies one allowed app by package and class name, compares items by both names and can be
 * sent through a Parcel. Equal items produce equal hashes, so the class works as a key in
 * hash-based sets and maps.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class WhiteListAppItem implements Parcelable{
    private String pkgName;
    private String clsName;

    public WhiteListAppItem(String pkgName, String clsName){
        this.pkgName = pkgName;
        this.clsName = clsName;
    }

    public String getPkgName(){
        return pkgName;
    }

    public String getClsName(){
        return clsName;
    }

    /**
     * An item with package com.example.app and class com.example.app.MainActivity prints as
     * "[com.example.app/com.example.app.MainActivity]".
     */
    public String toString(){
        return "[" + pkgName + "/" + clsName + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The package name is written before the class name, and the Parcel constructor reads them
        // back in that same order.
        dest.writeString(this.pkgName);
        dest.writeString(this.clsName);
    }

    public WhiteListAppItem(Parcel in) {
        this.pkgName = in.readString();
        this.clsName = in.readString();
    }

    public static final Creator<WhiteListAppItem> CREATOR = new Creator<WhiteListAppItem>() {
        @Override
        public WhiteListAppItem createFromParcel(Parcel source) {
            return new WhiteListAppItem(source);
        }

        @Override
        public WhiteListAppItem[] newArray(int size) {
            return new WhiteListAppItem[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WhiteListAppItem)) {  // 类型检查
            return false;
        }
        WhiteListAppItem p = (WhiteListAppItem) obj;

        // Uses String.equals on both names, so matching is exact and case-sensitive.
        return (this.getPkgName().equals(p.getPkgName()) && this.getClsName().equals(p.getClsName()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPkgName(), getClsName());
    }
}
