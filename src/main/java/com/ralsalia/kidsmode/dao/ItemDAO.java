package com.ralsalia.kidsmode.dao;

import android.content.ContentValues;

/**
 * A row of the home screen's item table, column name to value.
 */
public class ItemDAO {
    public final ContentValues values = new ContentValues();

    public ContentValues toValues() {
        return values;
    }
}
