package com.ralsalia.kidsmode.dao;

import android.content.ContentValues;

import com.ralsalia.kidsmode.data.ShortcutInfo;

/**
 * The row of a shortcut: the common columns plus its title, launch intent and icon, which
 * ShortcutInfo fills in.
 */
public class ShortcutDAO extends ItemDAO {
    public String title;
    public String intentDescription;
    public byte[] iconBytes;
    public String iconPackage;
    public String iconResource;

    public ShortcutDAO(ShortcutInfo info) {
    }

    @Override
    public ContentValues toValues() {
        values.put("title", title);
        values.put("intent", intentDescription);
        values.put("icon", iconBytes);
        values.put("iconPackage", iconPackage);
        values.put("iconResource", iconResource);
        return values;
    }
}
