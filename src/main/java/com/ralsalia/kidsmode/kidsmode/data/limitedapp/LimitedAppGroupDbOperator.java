/*
 * Reads and writes limited_app_group rows, each holding a name, an account id, an optional picture
 * and, for every weekday suffix, a usage time and a period text. insertGroup expands an item's two
 * arrays into these per-day columns. updateGroup writes through
 * LimitedAppGroupTable.toContentValues and then posts an event carrying the group id. The public
 * methods open and close their own database. deleteGroupById and updateGroupById take a database
 * the caller opened and leave it open for the caller to close. queryAllGroups returns only the
 * groups of the current kids account.
 */
package com.ralsalia.kidsmode.kidsmode.data.limitedapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.apptimelimits.IntValueHolder;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeDbHelper;
import com.ralsalia.kidsmode.kidsmode.data.PeriodSlots;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.schema.LimitedAppGroupTable;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Reads and writes limited_app_group rows. Each row holds one time_ and one period_ column for
 * every suffix in PeriodSlots.WEEK_DAYS.
 */
public class LimitedAppGroupDbOperator {

    /**
     * Supplies a fresh database for each public call.
     */
    private KidsModeDbHelper dbHelper;

    public LimitedAppGroupDbOperator(KidsModeDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Both arrays must have at least WEEK_DAYS.length entries, or the loop throws. The picture
     * column is set only when a bitmap is present. Returns the new row id, or -1.
     */
    public long insertGroup(LimitedAppGroupDbItem item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("group_name", item.getGroupName());
        values.put("account_id", item.getAccountId());
        if(item.getmBitmap() != null){
            values.put("picture", item.getmBitmap());
        }

        // For each suffix s this adds the columns time_s and period_s, taking the value at the
        // same index from each array.
        for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
            String time = "time_" + PeriodSlots.WEEK_DAYS[i];
            String period = "period_" + PeriodSlots.WEEK_DAYS[i];
            values.put(time, item.getUsageTimeArray()[i]);
            // Each day's period is stored as the text from toString.
            values.put(period, item.getPeriodItemsArray()[i].toString());
        }

        long result = -1;
        try {
            result = db.insert("limited_app_group", null, values);
        } catch (SQLiteFullException e) {
            Log.e("KidsModeDbOperator", "addSqlUsageTime: " + e.toString());
        }
        if (result != -1) {
            Log.d("KidsModeDbOperator", "insert id[" + result + "] limited_app_group success." + result);
            // Closed on this path as well, since it returns before the close below.
            db.close();
            return result;
        } else {
            Log.e("KidsModeDbOperator", "insert id[" + result + "] limited_app_group failed!!!");
        }
        db.close();

        return result;
    }

    /**
     * Deletes only the group row; no limited_app rows are removed.
     */
    public int deleteGroup(int gid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = deleteGroupById(db, gid);
        db.close();

        return result;
    }

    /**
     * Matches by _id alone, with no account filter; the caller owns db and must close it.
     */
    public int deleteGroupById(SQLiteDatabase db, int gid) {
        int row = db.delete("limited_app_group",
                "_id" + "=? ",
                new String[]{String.valueOf(gid)});
        Log.d("KidsModeDbOperator", "all del limited_app_group " + row + " row.");
        return row;
    }

    /**
     * Returns the number of rows changed, which is 0 for an unknown id; db stays open for the
     * caller.
     */
    public int updateGroupById(SQLiteDatabase db, int groupId, ContentValues values) {
        int row = db.update("limited_app_group",
                values,
                "_id" + "=? ",
                new String[]{String.valueOf(groupId)});
        return row;
    }

    /**
     * After the update, an IntValueHolder with the group id goes to the default EventBus through
     * post, whatever row count the update returned.
     */
    public int updateGroup(LimitedAppGroupDbItem item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches by the item's group id regardless of account.
        int result = updateGroupById(db, item.getGroupId(), LimitedAppGroupTable.toContentValues(item));
        db.close();
        if(item!=null){
            EventBus.getDefault().post(new IntValueHolder(item.getGroupId()));
        }
        return result;
    }

    /**
     * Returns an empty list when the current account has no groups; no ordering is applied.
     */
    public ArrayList<LimitedAppGroupDbItem> queryAllGroups() {
        int accountId  = KidsModeManager.getInstance().getKidsAccountId();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "account_id=? ";
        String[] selectionArgs = new String[]{String.valueOf(accountId)};
        ArrayList<LimitedAppGroupDbItem> items = new ArrayList<LimitedAppGroupDbItem>();
        Cursor cursor = db.rawQuery("select * from limited_app_group where " + selection, selectionArgs);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                LimitedAppGroupDbItem item = LimitedAppGroupTable.fromCursor(cursor);
                items.add(item);
            }
            cursor.close();
        }
        db.close();
        return items;
    }
}
