package com.ralsalia.kidsmode.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.kidsmode.dao.ItemDAO;
import com.ralsalia.kidsmode.data.ItemInfo;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.launcher.LauncherContract;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Loads and stores the home items and the screen order of the current kid account. Every call
 * works on the store of the account that is current at that moment.
 */
public class LauncherModel {
    private static final String TAG = "LauncherModel";
    protected final Context context;
    private LauncherProvider provider;

    public LauncherModel(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Who hears of changes to the installed apps; null for nobody. This store reports none.
     */
    public void setCallbacks(LauncherContract.Callbacks callbacks) {
    }

    private synchronized SQLiteDatabase getDatabase() {
        int accountId = KidsModeManager.getInstance().getKidsAccountId();
        if (provider == null || provider.accountId != accountId) {
            if (provider != null) {
                provider.close();
            }
            provider = new LauncherProvider(context, accountId);
        }
        return provider.getWritableDatabase();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(
                LauncherProvider.getPrefsName(KidsModeManager.getInstance().getKidsAccountId()), Context.MODE_PRIVATE);
    }

    /**
     * Inserts the row and returns the new item id.
     */
    public long addItem(ItemDAO dao) {
        return LauncherProvider.insertItem(getDatabase(), dao);
    }

    public void moveItem(long id, long container, long screenId, int cellX, int cellY, int rank) {
        ContentValues values = new ContentValues();
        values.put("container", container);
        values.put("screen", screenId);
        values.put("cellX", cellX);
        values.put("cellY", cellY);
        values.put("rank", rank);
        getDatabase().update("favorites", values, "_id=?", new String[] {String.valueOf(id)});
    }

    public void deleteItems(ArrayList<Long> ids) {
        SQLiteDatabase db = getDatabase();
        for (Long id : ids) {
            db.delete("favorites", "_id=?", new String[] {String.valueOf(id)});
        }
    }

    /**
     * A screen id not used before by this account.
     */
    public synchronized long newScreenId() {
        SharedPreferences prefs = getPrefs();
        long id = prefs.getLong("max_screen_id", 0) + 1;
        prefs.edit().putLong("max_screen_id", id).commit();
        return id;
    }

    /**
     * Stores the screen ids in page order.
     */
    public void updateWorkspaceScreen(ArrayList<Long> screenIds) {
        getPrefs().edit().putString("screens", TextUtils.join(",", screenIds)).commit();
    }

    /**
     * The screen ids in page order; a new account has the default screen 0 only.
     */
    public ArrayList<Long> loadScreenIds() {
        ArrayList<Long> screenIds = new ArrayList<>();
        for (String id : getPrefs().getString("screens", "0").split(",")) {
            screenIds.add(Long.valueOf(id));
        }
        return screenIds;
    }

    /**
     * The stored items, with their launch intents and stored icons.
     */
    public ArrayList<ItemInfo> loadItems() {
        ArrayList<ItemInfo> items = new ArrayList<>();
        Cursor cursor = getDatabase().query("favorites", null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                ShortcutInfo info = new ShortcutInfo();
                info.readFromValues(values);
                try {
                    info.intent = Intent.parseUri(values.getAsString("intent"), 0);
                } catch (URISyntaxException e) {
                    Log.w(TAG, "skipping item " + info.id + " with a bad intent", e);
                    continue;
                }
                byte[] icon = values.getAsByteArray("icon");
                if (icon != null) {
                    info.setIcon(BitmapFactory.decodeByteArray(icon, 0, icon.length));
                }
                items.add(info);
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
