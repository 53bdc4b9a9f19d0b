/*
 * Keeps one row per app and account in the limited_app table and works out each app's daily
 * allowance and time periods from its group row in limited_app_group. Each public method opens a
 * writable database from the helper, hands it to a private worker that takes the open database,
 * and closes it afterwards. Lookups and updates by package are limited to the kids account id from
 * KidsModeManager, while the group queries and deleteByPackageName ignore the account.
 * refreshUsageTime and refreshPeriodItems compare the stored last_usage_day with today's date to
 * decide whether to reset the cached values. Only refreshUsageTime writes last_usage_day, so
 * refreshPeriodItems relies on it to move the day forward.
 */
package com.ralsalia.kidsmode.kidsmode.data.limitedapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeDbHelper;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.PeriodItems;
import com.ralsalia.kidsmode.kidsmode.data.schema.LimitedAppGroupTable;

import java.util.ArrayList;

public class LimitedAppDbOperator {

    /**
     * Supplies the database for every call; no connection is held between calls.
     */
    private KidsModeDbHelper dbHelper;

    public LimitedAppDbOperator(KidsModeDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Deletes any existing row for the same account and package before inserting, so inserting an
     * app again replaces its row instead of adding a second one for that account. Returns the new
     * row id, or -1 when the insert fails or the disk is full.
     */
    private long insertItem(SQLiteDatabase db, LimitedAppDbItem item) {
        //delete the line that may already exist first
        deleteByAccountAndPackage(db, item.getPackageName(), item.getAccountId());

        ContentValues values = new ContentValues();
        values.put("group_id", item.getGroupId());
        values.put("package_name", item.getPackageName());
        values.put("class_name", item.getClassName());
        // An empty day and -1 times mean nothing has been recorded yet. Because the empty day
        // never equals today's date, the first refreshUsageTime takes the new-day path, and
        // getLastUsageDay reports the empty day as null.
        values.put("last_usage_day", "");
        // The byte -1 is stored as the integer -1, which is the same sentinel the getters return
        // when there is no row.
        values.put("last_day_total_usage_time", (byte) -1);
        values.put("last_time_period", "");
        values.put("last_day_remained_usage_time", (byte) -1);

        values.put("last_start_time", (byte) -1);
        values.put("account_id", item.getAccountId());

        long id = -1;
        try {
            id = db.insert("limited_app", null, values);
        } catch (SQLiteFullException e) {
            Log.e("KidsModeDbOperator", "addSqlUsageTime: " + e.toString());
        }
        if (id != -1) {
            Log.d("KidsModeDbOperator", "insert id[" + id + "] limited_app success." + id);
        } else {
            Log.e("KidsModeDbOperator", "insert id[" + id + "] limited_app failed!!!");
        }

        return id;
    }

    /**
     * Returns every row of the group for all accounts, in no guaranteed order. If the cursor is
     * null it returns an empty list.
     */
    private ArrayList<LimitedAppDbItem> queryItemsByGroup(SQLiteDatabase db, int groupId) {
        Cursor cursor = db.query("limited_app", null,
                "group_id=? ",
                new String[]{String.valueOf(groupId)}, null, null, null);
        ArrayList<LimitedAppDbItem> itemList = new ArrayList<>();
        if (cursor == null) {
            db.close();
            return itemList;
        }

        while (cursor.moveToNext()) {
            String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
            String className = cursor.getString(cursor.getColumnIndex("class_name"));
            String lastDay = cursor.getString(cursor.getColumnIndex("last_usage_day"));
            long lastDayTotalUsageTime = cursor.getLong(cursor.getColumnIndex("last_day_total_usage_time"));
            String lastTimePeriod = cursor.getString(cursor.getColumnIndex("last_time_period"));

            long lastDayRemainedUsageTime = cursor.getLong(cursor.getColumnIndex("last_day_remained_usage_time"));
            long lastStartTime = cursor.getLong(cursor.getColumnIndex("last_start_time"));
            int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
            itemList.add(new LimitedAppDbItem(packageName, className, groupId,
                    lastDay, lastDayTotalUsageTime,
                    lastTimePeriod,
                    lastDayRemainedUsageTime,
                    lastStartTime,
                    accountId));
        }
        cursor.close();
        return itemList;
    }
    /**
     * Same as queryItemsByGroup, except the limit "0, 4" means offset 0 and at most 4 rows, so the
     * result holds 0 to 4 items.
     */
    private ArrayList<LimitedAppDbItem> queryItemsByGroupWithLimit(SQLiteDatabase db, int groupId) {
        Cursor cursor = db.query("limited_app", null,
                "group_id=? ",
                new String[]{String.valueOf(groupId)}, null, null, null,"0, 4");
        ArrayList<LimitedAppDbItem> itemList = new ArrayList<>();
        if (cursor == null) {
            db.close();
            return itemList;
        }

        while (cursor.moveToNext()) {
            String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
            String className = cursor.getString(cursor.getColumnIndex("class_name"));
            String lastDay = cursor.getString(cursor.getColumnIndex("last_usage_day"));
            long lastDayTotalUsageTime = cursor.getLong(cursor.getColumnIndex("last_day_total_usage_time"));
            String lastTimePeriod = cursor.getString(cursor.getColumnIndex("last_time_period"));

            long lastDayRemainedUsageTime = cursor.getLong(cursor.getColumnIndex("last_day_remained_usage_time"));
            long lastStartTime = cursor.getLong(cursor.getColumnIndex("last_start_time"));
            int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
            itemList.add(new LimitedAppDbItem(packageName, className, groupId,
                    lastDay, lastDayTotalUsageTime,
                    lastTimePeriod,
                    lastDayRemainedUsageTime,
                    lastStartTime,
                    accountId));
        }
        cursor.close();
        return itemList;
    }

    /**
     * Returns the first row that matches the package for the current kids account, or null if
     * there is none. The package name is taken from the argument, not read back from the row.
     */
    private LimitedAppDbItem findItemByPackage(SQLiteDatabase db, String packageName) {
        Cursor cursor = db.query("limited_app", null,
                "package_name=? and " +
                        "account_id=?",
                new String[]{packageName, String.valueOf(KidsModeManager.getInstance().getKidsAccountId())}, null, null, null);
        LimitedAppDbItem item = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String className = cursor.getString(cursor.getColumnIndex("class_name"));
                int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));

                String lastDay = cursor.getString(cursor.getColumnIndex("last_usage_day"));
                long lastDayTotalUsageTime = cursor.getLong(cursor.getColumnIndex("last_day_total_usage_time"));
                String lastTimePeriod = cursor.getString(cursor.getColumnIndex("last_time_period"));

                long lastDayRemainedUsageTime = cursor.getLong(cursor.getColumnIndex("last_day_remained_usage_time"));
                long lastStartTime = cursor.getLong(cursor.getColumnIndex("last_start_time"));
                int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));

                item = new LimitedAppDbItem(packageName, className, groupId,
                        lastDay, lastDayTotalUsageTime,
                        lastTimePeriod,
                        lastDayRemainedUsageTime,
                        lastStartTime,
                        accountId);
            }
        }
        cursor.close();
        return item;
    }

    /**
     * Uses the account passed in rather than the current kids account, so insertItem clears the
     * row belonging to the item's own account.
     */
    private int deleteByAccountAndPackage(SQLiteDatabase db, String packageName, int accountId) {
        int row = db.delete("limited_app",
                "account_id =? and "
                        + "package_name =? ",
                new String[]{String.valueOf(accountId),packageName});
        Log.d("KidsModeDbOperator", "all del limited_app " + row + " row.");
        return row;
    }

    /**
     * Removes the package's rows for every account, not only the current one. Returns the number
     * of rows deleted.
     */
    public int deleteByPackageName(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("limited_app",
                "package_name =? ",
                new String[]{packageName});
        Log.d("KidsModeDbOperator", "all del limited_app " + row + " row.");
        db.close();
        return row;
    }
    /**
     * Both ids arrive as strings and are bound as query arguments. Returns the number of rows
     * deleted, which is 0 if nothing matched.
     */
    public int deleteByGroupAndAccount(String groupId, String accountId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("limited_app",
                "group_id=? and account_id=? ",
                new String[]{groupId,accountId});
        Log.d("KidsModeDbOperator", "all del limited_app " + row + " row.");
        db.close();
        return row;
    }
    /**
     * Removes a single app from a group for one account.
     */
    public int deleteByGroupAccountPackage(String groupId, String accountId,String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("limited_app",
                "group_id=? and account_id=? and "
                        + "package_name=? ",
                new String[]{groupId,accountId,packageName});
        Log.d("KidsModeDbOperator", "all del limited_app " + row + " row.");
        db.close();
        return row;
    }

    /**
     * Public wrapper that opens and closes the database around the private insert, including its
     * delete of any existing row.
     */
    public long insertItem(LimitedAppDbItem item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long res = insertItem(db, item);
        db.close();
        return res;
    }

    /**
     * Reads through a writable handle and closes it before returning.
     */
    public ArrayList<LimitedAppDbItem> queryItemsByGroup(int groupId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<LimitedAppDbItem> list = queryItemsByGroup(db, groupId);
        db.close();
        return list;
    }
    public ArrayList<LimitedAppDbItem> queryItemsByGroupWithLimit(int groupId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<LimitedAppDbItem> list = queryItemsByGroupWithLimit(db, groupId);
        db.close();
        return list;
    }

    /**
     * Returns "" when the app has no row for the current account.
     */
    public String getLastTimePeriod(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        LimitedAppDbItem item = findItemByPackage(db, packageName);
        String period = "";
        if (item != null) {
            period = item.getLastTimePeriod();
        }

        db.close();
        return period;
    }

    /**
     * Returns -1 both when there is no row and when the row still holds the -1 set by insertItem.
     */
    public long getLastDayTotalUsageTime(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        LimitedAppDbItem item = findItemByPackage(db, packageName);
        long lastDayTotalUsageTime = -1;
        if (item != null) {
            lastDayTotalUsageTime = item.getLastDayTotalUsageTime();
        }
        db.close();
        return lastDayTotalUsageTime;
    }

    /**
     * Returns -1 under the same two conditions as getLastDayTotalUsageTime.
     */
    public long getLastDayRemainedUsageTime(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        LimitedAppDbItem item = findItemByPackage(db, packageName);
        long lastDayRemainedUsageTime = -1;
        if (item != null) {
            lastDayRemainedUsageTime = item.getLastDayRemainedUsageTime();
        }
        db.close();
        return lastDayRemainedUsageTime;
    }


    /**
     * Returns null when there is no row, and also when the stored day is still the empty value set
     * by insertItem.
     */
    public String getLastUsageDay(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        LimitedAppDbItem item = getItemByPackage(packageName);
        String lastDay = null;
        if (item != null && !"".equals(item.getLastUsageDay())) {
            lastDay = item.getLastUsageDay();
        }
        db.close();
        return lastDay;
    }

    /**
     * Returns today's remaining allowance in milliseconds, or -1 when the app has no row for the
     * current account. Example: the group allows 30 minutes today, which is 1,800,000 ms. On a new
     * day, total and remaining are both set to 1,800,000. On the same day with the same total, the
     * stored remaining value is returned. If the allowance was changed to 45 minutes, both are
     * reset to 2,700,000 and any earlier remaining value is dropped.
     */
    public long refreshUsageTime(String packageName) {
        long usageTime = -1;
        LimitedAppDbItem item = getItemByPackage(packageName);
        if (item != null) {
            String day = item.getLastUsageDay();
            int groupId = item.getGroupId();
            String currentDay = KidsModeUtils.getCurrentDate();
            // This can be -1 when the group row or its array is missing. That -1 is then stored
            // and compared like any other value.
            usageTime = getUsageTime(KidsModeUtils.getCurrentDayIndex(), groupId);
            if (!currentDay.equals(day)) {
                /**if is new day, update last_day_total_usage_time , last_usage_day, last_day_remained_usage_time.
                 **/
                setLastUsageDay(packageName, currentDay);
                // Total and remaining start equal; the remaining column is then the one that
                // reflects time already used.
                setLastDayTotalUsageTime(packageName, usageTime);
                setLastDayRemainedUsageTime(packageName, usageTime);
            } else {
                /**if not new day, compare usageTime with last_day_total_usage_time. only if the usageTime is not same with the
                 *last_day_total_usage_time ,update last_day_total_usage_time, last_day_remained_usage_time . **/
                if (getLastDayTotalUsageTime(packageName) == usageTime) {
                    usageTime = getLastDayRemainedUsageTime(packageName);
                } else {
                    setLastDayTotalUsageTime(packageName, usageTime);
                    setLastDayRemainedUsageTime(packageName, usageTime);
                }
            }
        }
        return usageTime;
    }

    /**
     * Returns today's PeriodItems for the app's group, or an empty PeriodItems when the app has no
     * row. It compares and stores the toString form. On a new day it writes that form without
     * checking. On the same day it writes only when the form differs from the stored one. It never
     * updates last_usage_day, so if refreshUsageTime does not run, every call takes the new-day
     * path.
     */
    public PeriodItems refreshPeriodItems(String packageName) {
        PeriodItems periodItems = new PeriodItems();
        LimitedAppDbItem item = getItemByPackage(packageName);
        if (item != null) {
            String day = item.getLastUsageDay();
            int groupId = item.getGroupId();
            String currentDay = KidsModeUtils.getCurrentDate();
            periodItems = getPeriodItems(KidsModeUtils.getCurrentDayIndex(), groupId);
            if (!currentDay.equals(day)) {
                /**if is new day, update last_time_period.
                 **/
                setLastTimePeriod(packageName, periodItems.toString());
            } else {
                /**if not new day, compare PeriodItems with last_time_period. only if the PeriodItems is not same with the
                 *last_time_period ,update last_time_period. **/
                if (!periodItems.toString().equals(getLastTimePeriod(packageName))) {
                    setLastTimePeriod(packageName, periodItems.toString());
                }
            }
        }
        return periodItems;
    }

    /**
     * A failed update is only logged; callers get no result.
     */
    public void setLastStartTime(String packageName, long startTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSuccess = updateLastStartTime(db, packageName, startTime);
        db.close();
        if (!isSuccess) {
            Log.e("KidsModeDbOperator", "setUsageLastStartTime: failed");
        }
    }

    /**
     * The update is limited to the current kids account through updateLimitedApp.
     */
    private boolean updateLastStartTime(SQLiteDatabase db, String packageName, long startTime) {
        ContentValues values = new ContentValues();
        values.put("last_start_time", startTime);

        return updateLimitedApp(db, packageName, values);
    }

    /**
     * Logs only when the update reports failure, which happens only when the disk is full.
     */
    public void setLastDayRemainedUsageTime(String packageName, long lastDayRemainedUsageTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSuccess = updateLastDayRemainedUsageTime(db, packageName, lastDayRemainedUsageTime);
        db.close();
        if (!isSuccess) {
            Log.e("KidsModeDbOperator", "setLastDayRemainedUsageTime: failed");
        }
    }

    private boolean updateLastDayRemainedUsageTime(SQLiteDatabase db, String packageName, long lastDayRemainedUsageTime) {
        ContentValues values = new ContentValues();
        values.put("last_day_remained_usage_time", lastDayRemainedUsageTime);
        return updateLimitedApp(db, packageName, values);
    }

    /**
     * The same failure rule applies: it logs only when updateLimitedApp returns false.
     */
    public void setLastDayTotalUsageTime(String packageName, long usageTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSuccess = updateLastDayTotalUsageTime(db, packageName, usageTime);
        db.close();
        if (!isSuccess) {
            Log.e("KidsModeDbOperator", "setLastDayTotalUsageTime: failed");
        }
    }

    private boolean updateLastDayTotalUsageTime(SQLiteDatabase db, String packageName, long usageTime) {
        ContentValues values = new ContentValues();
        values.put("last_day_total_usage_time", usageTime);
        return updateLimitedApp(db, packageName, values);
    }

    /**
     * Written by refreshUsageTime on a new day. Later refreshes compare this value with today's
     * date.
     */
    public void setLastUsageDay(String packageName, String day) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSuccess = updateLastUsageDay(db, packageName, day);
        db.close();
        if (!isSuccess) {
            Log.e("KidsModeDbOperator", "setLastUseDay: failed");
        }
    }

    /**
     * Stores the toString form of PeriodItems, which refreshPeriodItems compares as plain text.
     */
    public void setLastTimePeriod(String packageName, String period) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSuccess = updateLastTimePeriod(db, packageName, period);
        db.close();
        if (!isSuccess) {
            Log.e("KidsModeDbOperator", "setLastUseDay: failed");
        }
    }

    private boolean updateLastTimePeriod(SQLiteDatabase db, String packageName, String period) {
        ContentValues values = new ContentValues();
        values.put("last_time_period", period);
        return updateLimitedApp(db, packageName, values);
    }

    private boolean updateLastUsageDay(SQLiteDatabase db, String packageName, String day) {
        ContentValues values = new ContentValues();
        values.put("last_usage_day", day);
        return updateLimitedApp(db, packageName, values);
    }

    /**
     * Updates the row for the package under the current kids account. rc stays -1 only when
     * SQLiteFullException is caught, so the method returns false only then. A count of 0 means no
     * row matched; it is logged but still returns true.
     */
    private boolean updateLimitedApp(SQLiteDatabase db, String packageName, ContentValues values) {
        int accountId = KidsModeManager.getInstance().getKidsAccountId();
        String whereClause = "package_name=? and account_id=?";
        String[] whereArgs = new String[]{packageName, String.valueOf(accountId)};
        int rc = -1;
        try {
            rc = db.update("limited_app", values, whereClause, whereArgs);
        } catch (SQLiteFullException e) {
            Log.e("KidsModeDbOperator", "updateSqlUsageTime: " + e.toString());
        }
        if (rc == 0) {
            Log.d("KidsModeDbOperator", "updateSqlUsageTime: update nothing.");
        }
        if (rc != -1) {
            Log.d("KidsModeDbOperator", "update accountId[" + accountId + "] packageName[" + packageName + "]limited_app success:" + rc);
            return true;
        } else {
            Log.e("KidsModeDbOperator", "update accountId[" + accountId + "] packageName[" + packageName + "]limited_app failed!!!");
            return false;
        }
    }

    /**
     * dayIndex is 1-based: day 1 reads array element 0. Stored values are minutes,
     * returned as milliseconds. Returns -1 for an invalid day, a negative group id, no group row
     * for the current account, or a missing array.
     */
    public long getUsageTime(int dayIndex, int groupId) {
        long result = -1;

        // Checks the day before the group, so an invalid day returns -1 without touching the
        // database.
        if (!KidsModeUtils.isValidDayIndex(dayIndex)) {
            Log.e("KidsModeDbOperator", "getUsageTime: " + dayIndex + " is invalid. please check it.");
            return result;
        }

        if (groupId < 0) {
            Log.e("KidsModeDbOperator", "getUsageTime: " + groupId + " is invalid. please check it.");
            return result;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int accountId = KidsModeManager.getInstance().getKidsAccountId();
        // The group id is matched against the _id column and must also belong to the current kids
        // account.
        Cursor cursor = db.rawQuery("select * from limited_app_group where _id=? and account_id=?",
                new String[]{String.valueOf(groupId), String.valueOf(accountId)});

        // A null cursor returns -1 straight away.
        if (cursor == null) {
            return result;
        }

        LimitedAppGroupDbItem item = null;
        // Only the first matching row is read; the break ends the loop after one item.
        while (cursor.moveToNext()) {
            item = LimitedAppGroupTable.fromCursor(cursor);
            break;
        }
        cursor.close();

        db.close();

        long[] usageTimeArray = item != null ? item.getUsageTimeArray() : null;
        if (usageTimeArray != null) {
            // Array values are minutes. Example: dayIndex 3 reads element 2; 30 minutes times 60
            // times 1000 gives 1,800,000 ms.
            result = usageTimeArray[dayIndex - 1] * 60 * 1000;//milliseconds
        }

        /** Any negative result is normalized to -1. */
        if (result < 0) {
            result = -1;
        }

        return result;
    }

    /**
     * Looks up the PeriodItems for a 1-based day of the group in the current account. Invalid
     * input, a missing group or a missing array all give a new empty PeriodItems instead of null.
     */
    public PeriodItems getPeriodItems(int dayIndex, int groupId) {
        // Uses the same checks and group lookup as getUsageTime, but an empty PeriodItems takes
        // the place of -1.
        PeriodItems periodItems = null;

        if (!KidsModeUtils.isValidDayIndex(dayIndex)) {
            Log.e("KidsModeDbOperator", "getUsageTime: " + dayIndex + " is invalid. please check it.");
            return new PeriodItems();
        }

        if (groupId < 0) {
            Log.e("KidsModeDbOperator", "getUsageTime: " + groupId + " is invalid. please check it.");
            return new PeriodItems();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int accountId = KidsModeManager.getInstance().getKidsAccountId();
        Cursor cursor = db.rawQuery("select * from limited_app_group where _id=? and account_id=?",
                new String[]{String.valueOf(groupId), String.valueOf(accountId)});

        if (cursor == null) {
            return new PeriodItems();
        }

        LimitedAppGroupDbItem item = null;
        while (cursor.moveToNext()) {
            item = LimitedAppGroupTable.fromCursor(cursor);
            break;
        }
        cursor.close();

        db.close();

        if (item != null) {
            PeriodItems[] periodItemArray = item.getPeriodItemsArray();
            if (periodItemArray == null) {
                periodItems = new PeriodItems();
            } else {
                // dayIndex 1 maps to element 0, the same mapping getUsageTime uses.
                periodItems = periodItemArray[dayIndex - 1];
            }
        } else {
            periodItems = new PeriodItems();
        }

        return periodItems;
    }

    /**
     * The public lookup used by getLastUsageDay, refreshUsageTime and refreshPeriodItems. Returns
     * null when the current kids account has no row for the package.
     */
    public LimitedAppDbItem getItemByPackage(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        LimitedAppDbItem item = queryItemByPackage(db, packageName);
        db.close();
        return item;
    }

    /**
     * Builds an item from the first matching row only. The package name is reread from that row,
     * and the account id is bound as a string.
     */
    private LimitedAppDbItem queryItemByPackage(SQLiteDatabase db, String packageName) {
        int accountId = KidsModeManager.getInstance().getKidsAccountId();
        Cursor cursor = db.rawQuery("select * from limited_app where account_id=? and package_name=? ", new String[]{accountId + "", packageName});
        if (cursor == null) {
            // A null cursor returns null without building an item.
            return null;
        }

        LimitedAppDbItem item = null;
        while (cursor.moveToNext()) {
            packageName = cursor.getString(cursor.getColumnIndex("package_name"));
            String className = cursor.getString(cursor.getColumnIndex("class_name"));
            int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));

            String lastDay = cursor.getString(cursor.getColumnIndex("last_usage_day"));
            long lastDayTotalUsageTime = cursor.getLong(cursor.getColumnIndex("last_day_total_usage_time"));
            String lastTimePeriod = cursor.getString(cursor.getColumnIndex("last_time_period"));

            long lastDayRemainedUsageTime = cursor.getLong(cursor.getColumnIndex("last_day_remained_usage_time"));
            long lastStartTime = cursor.getLong(cursor.getColumnIndex("last_start_time"));
            int accountId2 = cursor.getInt(cursor.getColumnIndex("account_id"));
            item = new LimitedAppDbItem(packageName, className, groupId, lastDay, lastDayTotalUsageTime, lastTimePeriod, lastDayRemainedUsageTime, lastStartTime, accountId2);
            break;
        }
        cursor.close();

        return item;
    }
}
