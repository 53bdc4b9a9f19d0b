/*
 * Holds an item's position and label, with a ContentValues form whose keys match the stored
 * columns. writeToValues and readFromValues turn the fields into that form and back, and both the
 * copy constructor and createDAO go through it. Subclasses change what is launched by overriding
 * getIntent, and what is stored by overriding onCreateDAO.
 */
package com.ralsalia.kidsmode.data;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.ralsalia.kidsmode.compat.ResultCallback;
import com.ralsalia.kidsmode.dao.ItemDAO;

/**
 * An item of the home screen: where it stands (container, screen, cell, span and rank) and what
 * it shows. Container -100 is the desktop; itemType 0 is an app and 1 a shortcut.
 */
public class ItemInfo {
    public long id = -1;
    public int itemType;
    public long container = -1;
    public long screenId = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public int rank;
    public CharSequence title;
    public CharSequence contentDescription;
    public ResultCallback user = ResultCallback.myUserHandle();

    public ItemInfo() {
    }

    public ItemInfo(ItemInfo info) {
        // Copies the stored fields by a round trip through ContentValues, so a field added to both
        // the write and read methods is copied too.
        ContentValues values = new ContentValues();
        info.writeToValues(values);
        readFromValues(values);
        // Set after the round trip to keep the original CharSequence rather than the String that
        // writeToValues made of it; contentDescription and user are not in the values at all.
        title = info.title;
        contentDescription = info.contentDescription;
        user = info.user;
    }

    public Intent getIntent() {
        return null;
    }

    public ComponentName getTargetComponent() {
        // Null when getIntent gives none, as it does here; AppInfo returns its stored intent
        // instead.
        Intent intent = getIntent();
        return intent != null ? intent.getComponent() : null;
    }

    public boolean isDisabled() {
        return false;
    }

    /**
     * The row that stores this item.
     */
    public ItemDAO createDAO(Context context) {
        ItemDAO dao = new ItemDAO();
        onCreateDAO(dao, context);
        return dao;
    }

    protected void onCreateDAO(ItemDAO dao, Context context) {
        writeToValues(dao.values);
    }

    public void readFromValues(ContentValues values) {
        // Every key but title must be present, because getAs returns null for a missing key and
        // unboxing null into these primitive fields throws NullPointerException.
        id = values.getAsLong("_id");
        itemType = values.getAsInteger("itemType");
        container = values.getAsLong("container");
        screenId = values.getAsLong("screen");
        cellX = values.getAsInteger("cellX");
        cellY = values.getAsInteger("cellY");
        spanX = values.getAsInteger("spanX");
        spanY = values.getAsInteger("spanY");
        rank = values.getAsInteger("rank");
        title = values.getAsString("title");
    }

    public void writeToValues(ContentValues values) {
        values.put("_id", id);
        values.put("itemType", itemType);
        values.put("container", container);
        values.put("screen", screenId);
        values.put("cellX", cellX);
        values.put("cellY", cellY);
        values.put("spanX", spanX);
        values.put("spanY", spanY);
        values.put("rank", rank);
        values.put("title", title != null ? title.toString() : null);
    }

    public String dumpSimpleProperties() {
        // A fresh ItemInfo prints as: ItemInfo id=-1 type=0 container=-1 screen=-1 cell(-1,-1)
        // span(1,1) rank=0 title=null.
        return getClass().getSimpleName() + " id=" + id + " type=" + itemType + " container="
                + container + " screen=" + screenId + " cell(" + cellX + "," + cellY + ") span("
                + spanX + "," + spanY + ") rank=" + rank + " title=" + title;
    }
}
