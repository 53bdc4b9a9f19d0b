package com.ralsalia.kidsmode.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The home screen store of one kid account: its item table in the database named by
 * getDatabaseName, and its screen order in the preferences named by getPrefsName. Deleting an
 * account deletes both.
 */
public class LauncherProvider extends SQLiteOpenHelper {
    final int accountId;

    LauncherProvider(Context context, int accountId) {
        super(context, getDatabaseName(accountId), null, 1);
        this.accountId = accountId;
    }

    public static String getDatabaseName(int accountId) {
        return "launcher_" + accountId + ".db";
    }

    public static String getPrefsName(int accountId) {
        return "launcher_" + accountId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table favorites (_id integer primary key autoincrement, itemType integer,"
                + " container integer, screen integer, cellX integer, cellY integer, spanX integer,"
                + " spanY integer, rank integer, title text, intent text, icon blob,"
                + " iconPackage text, iconResource text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
