/*
 * Wraps a Context so that each database opened through this four-argument openOrCreateDatabase
 * also gets the MODE_NO_LOCALIZED_COLLATORS flag. The caller's name, factory and error handler are
 * passed on unchanged.
 */
package com.ralsalia.kidsmode.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * Context wrapper that opens databases without localized collators.
 */
public class DatabaseContextWrapper extends ContextWrapper {

    public DatabaseContextWrapper(Context base) {
        super(base);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // OR-ing keeps whatever mode bits the caller passed and only adds the collator flag; for
        // example, MODE_PRIVATE (0) becomes MODE_PRIVATE | MODE_NO_LOCALIZED_COLLATORS.
        return super.openOrCreateDatabase(name, mode | Context.MODE_NO_LOCALIZED_COLLATORS,
                factory, errorHandler);
    }
}
