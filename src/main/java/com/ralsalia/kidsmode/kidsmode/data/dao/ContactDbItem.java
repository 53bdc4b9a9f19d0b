/*
 * Holds one contact entry: a numeric id, a display name, a lookup key, an icon Bitmap and a photo
 * id string. The id never changes after construction, while updateInfo refreshes the three text
 * fields and setIcon replaces the icon on its own.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

import android.graphics.Bitmap;

public class ContactDbItem {
    private long id;
    private String name;
    private String lookupKey;
    private Bitmap icon;
    private String itemPhotoId ;

    /**
     * The parameter order puts icon before lookupKey, unlike the field order, so positional calls
     * must follow this signature.
     */
    public ContactDbItem(long id, String name, Bitmap icon, String lookupKey, String photoId) {
        this.id = id;
        this.name = name;
        this.lookupKey = lookupKey;
        this.icon = icon;
        this.itemPhotoId = photoId;
    }

    /**
     * Id and icon are left untouched here, so after a new photo id the old icon stays until
     * setIcon is called.
     */
    public void updateInfo(String name, String lookupKey, String photoId) {
        this.name = name;
        this.lookupKey = lookupKey;
        this.itemPhotoId = photoId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getItemPhotoId() {
        return itemPhotoId;
    }

    @Override
    public String toString(){
        return "[" + id + ", " + name + ", " + lookupKey + ", " + itemPhotoId + "]";
    }
}
