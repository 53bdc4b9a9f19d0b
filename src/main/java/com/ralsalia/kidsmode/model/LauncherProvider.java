package com.ralsalia.kidsmode.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;

import com.ralsalia.kidsmode.dao.ItemDAO;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.dialer.KidsDialerActivity;
import com.tcl.kidsmode.R;

/**
 * The home screen store of one kid account: its item table in the database named by
 * getDatabaseName, and its screen order in the preferences named by getPrefsName. Deleting an
 * account deletes both. On a device that can make calls a new store starts with the kids dialer
 * at screen 0, cell (0,0), where the dialer guide points; the apps are laid out around it.
 */
public class LauncherProvider extends SQLiteOpenHelper {
    final int accountId;
    private final Context context;

    LauncherProvider(Context context, int accountId) {
        super(context, getDatabaseName(accountId), null, 1);
        this.accountId = accountId;
        this.context = context;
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
        if (KidsModeManager.getInstance().getVoiceCapable()) {
            ShortcutInfo dialer = new ShortcutInfo();
            dialer.container = -100L;
            dialer.screenId = 0L;
            dialer.cellX = 0;
            dialer.cellY = 0;
            dialer.rank = 0;
            dialer.title = context.getString(R.string.kids_dialer);
            dialer.intent = new Intent(context, KidsDialerActivity.class);
            dialer.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_kids_dialer));
            insertItem(db, dialer.createDAO(context));
        }
    }

    /**
     * Inserts the row and returns the new item id.
     */
    static long insertItem(SQLiteDatabase db, ItemDAO dao) {
        ContentValues values = dao.toValues();
        values.remove("_id");
        return db.insert("favorites", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
