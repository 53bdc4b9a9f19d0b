/*
 * Stores each kids account's per-weekday usage limits, and the running state behind today's
 * remaining time, in the usage_time table. The row is found by the current kids account id from
 * KidsModeManager. Every public method opens a writable database from the helper, reads through
 * queryUsageTime or writes through updateUsageRow, and closes the database before returning, so no
 * connection is held between calls. The row has to exist first: isUsageTimeEmpty checks for it and
 * createUsageTime inserts it. Updates against a missing row match nothing but still report
 * success. getTodayRemainedUsageTime chains the last-day getters and setters to either reset or
 * reuse the stored remaining time.
 */
package com.ralsalia.kidsmode.kidsmode.data.limitedapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeDbHelper;
import com.ralsalia.kidsmode.kidsmode.data.PeriodSlots;
import com.ralsalia.kidsmode.kidsmode.data.dao.UsageTimeDbItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KidsModeDbOperator {

    /**
     * Source of a fresh writable database for every public call.
     */
    private KidsModeDbHelper dbHelper;
    /**
     * Used only to reach LocalBroadcastManager when today's limit changes.
     */
    private Context context;

    public KidsModeDbOperator(KidsModeDbHelper dbHelper, Context context) {
        this.dbHelper = dbHelper;
        this.context = context;
    }

    /**
     * 设置某天的使用时长，如果是今天且时长有变化，则发送广播
     *
     * @param dayIndex 天索引
     */
    public void setUsageTime(int dayIndex, long usageTime) {
        // dayIndex is 1-based because it later indexes WEEK_DAYS[dayIndex - 1]. An invalid index
        // returns before any database access.
        if (!KidsModeUtils.isValidDayIndex(dayIndex)) {
            Log.e("KidsModeDbOperator", "setUsageTime: " + dayIndex + " is invalid. please check it.");
            return;
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        UsageTimeDbItem usageTimeDbItem = null;
        // The old value is read only when the edited weekday is today's weekday, because only a
        // change to today triggers the broadcast.
        String todayStr = KidsModeUtils.toDayKey(KidsModeUtils.getCurrentDayIndex());
        if (todayStr.equals(KidsModeUtils.toDayKey(dayIndex))) {
            // changed判断放在数据库之前
            usageTimeDbItem = queryUsageTime(sqLiteDatabase); // old
        }
        // A failed update is only logged. The broadcast check below still compares against the
        // value read before the update.
        boolean ok = updateDayUsageTime(sqLiteDatabase, dayIndex, usageTime);
        sqLiteDatabase.close();
        if (!ok) {
            Log.e("KidsModeDbOperator", "setUsageTime: failed");
        }
        if (usageTimeDbItem != null) {
            Long oldTime = usageTimeDbItem.getWeekDayUsageTimeMap().get(PeriodSlots.WEEK_DAYS[dayIndex - 1]); // old
            // oldTime is unboxed, so this is a numeric comparison. Example: today's old value
            // 3600000 and new value 1800000 send "current_day_usage_time_changed"; writing 3600000
            // again sends nothing.
            if (oldTime != usageTime) {
                Intent intent = new Intent("current_day_usage_time_changed"); // send
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns one value per WEEK_DAYS entry, in that order. It returns an empty list, not
     * placeholder values, when the account has no row.
     */
    public List<Long> getAllUsageTimes() {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        List<Long> allTime = new ArrayList<>();
        UsageTimeDbItem usageTimeDbItem = queryUsageTime(sqLiteDatabase);
        if (usageTimeDbItem != null) {
            for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
                allTime.add(usageTimeDbItem.getWeekDayUsageTimeMap().get(PeriodSlots.WEEK_DAYS[i]));
            }
        }
        sqLiteDatabase.close();
        return allTime;
    }

    /**
     * @param dayIndex 天索引
     */
    public long getUsageTime(int dayIndex) {
        // An invalid index also returns -1, so callers get the same value for a bad index as for a
        // missing row.
        if (!KidsModeUtils.isValidDayIndex(dayIndex)) {
            Log.e("KidsModeDbOperator", "getUsageTime: " + dayIndex + " is invalid. please check it.");
            return -1;
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        long usageTime = -1; // 返回-1，表明当前账号的数据没创建
        UsageTimeDbItem usageTimeDbItem = queryUsageTime(sqLiteDatabase);
        if (usageTimeDbItem != null) {
            usageTime = usageTimeDbItem.getWeekDayUsageTimeMap().get(PeriodSlots.WEEK_DAYS[dayIndex - 1]);
        }
        sqLiteDatabase.close();
        return usageTime;
    }

    /**
     * True when the current account has no usage_time row yet.
     */
    public boolean isUsageTimeEmpty() {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        boolean isExist = false;
        UsageTimeDbItem usageTimeDbItem = queryUsageTime(sqLiteDatabase);
        if (usageTimeDbItem != null) {
            isExist = true;
        }
        sqLiteDatabase.close();
        return !isExist;
    }

    /**
     * Nothing here checks for an existing row; isUsageTimeEmpty is the way to find out whether one
     * already exists.
     */
    public void createUsageTime() {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        boolean ok = insertUsageTime(sqLiteDatabase);
        sqLiteDatabase.close();
        if (!ok) {
            Log.e("KidsModeDbOperator", "createUsageTime: failed");
        }
    }

    /**
     * Deletes every row with the given id. That id is a parameter and can differ from the current
     * kids account.
     */
    public void deleteUsageTime(int accountId) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        int affectRow = sqLiteDatabase.delete("usage_time", "account_id=?", new String[]{"" + accountId});
        Log.d("KidsModeDbOperator", "all del usage time[" + accountId + "] " + affectRow + " row.");
        sqLiteDatabase.close();
    }

    /**
     * 插入用户一周总使用时长信息。
     *
     * @return 是否插入成功
     */
    private boolean insertUsageTime(SQLiteDatabase mSqLiteDatabase) {
        // The new row belongs to whatever account KidsModeManager reports at this moment.
        int accountId = KidsModeManager.getInstance().getKidsAccountId();
        ContentValues values = new ContentValues();
        // Every day column, and the three numeric last-day fields below, start at -1. getUsageTime
        // then returns -1 for each day until a real limit is written.
        for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
            values.put(PeriodSlots.WEEK_DAYS[i], (byte) -1);
        }
        // getLastUseDay reads "" back as null, so the next getTodayRemainedUsageTime treats today as a
        // new day.
        values.put("last_usage_day", "");
        values.put("last_day_total_usage_time", (byte) -1);
        values.put("last_day_remained_usage_time", (byte) -1);
        values.put("last_start_time", (byte) -1);
        values.put("account_id", accountId);
        long rowId = -1;
        // Only SQLiteFullException is caught. insert itself returns -1 on other failures, and both
        // cases end in false.
        try {
            rowId = mSqLiteDatabase.insert("usage_time", null, values);
        } catch (SQLiteFullException e) {
            Log.e("KidsModeDbOperator", "addSqlUsageTime: " + e.toString());
        }
        if (rowId != -1) {
            Log.d("KidsModeDbOperator", "insert accountId[" + accountId + "] usage_time success." + rowId);
            return true;
        } else {
            Log.e("KidsModeDbOperator", "insert accountId[" + accountId + "] usage_time failed!!!");
            return false;
        }
    }

    /**
     * 更新数据库中对应一周某天的使用情况
     *
     * @param dayIndex      具体时间。 注意这个值从1开始，不是0
     * @param usageTimeLong 该天的使用时间。
     * @return 是否更新成功
     */
    private boolean updateDayUsageTime(SQLiteDatabase sqLiteDatabase, int dayIndex, long usageTimeLong) {
        // Only the one day column is put in cv, so the other days and last-day fields stay
        // unchanged. For example, dayIndex 1 writes the WEEK_DAYS[0] column.
        ContentValues cv = new ContentValues();
        // dayIndex从1开始
        cv.put(PeriodSlots.WEEK_DAYS[dayIndex - 1], usageTimeLong);
        return updateUsageRow(sqLiteDatabase, cv);
    }

    /**
     * 用来更新当前账号那一行数据的字段
     */
    private boolean updateUsageRow(SQLiteDatabase sqLiteDatabase, ContentValues cv) {
        // Shared by every private update helper, so every write targets the current account's row.
        int accountId = KidsModeManager.getInstance().getKidsAccountId();
        String[] whereArgs = new String[]{"" + accountId};
        int affectRow = -1;
        try {
            affectRow = sqLiteDatabase.update("usage_time", cv,
                    "account_id=?",
                    whereArgs);
        } catch (SQLiteFullException e) {
            Log.e("KidsModeDbOperator", "updateSqlUsageTime: " + e.toString());
        }
        // Zero matched rows (no row created yet) is logged with a stack trace but still counts as
        // success below. affectRow stays -1 only when SQLiteFullException was thrown.
        if (affectRow == 0) {
            Log.d("KidsModeDbOperator", "updateSqlUsageTime: update nothing.");
            new Exception().printStackTrace();
        }
        if (affectRow != -1) {
            Log.d("KidsModeDbOperator", "update accountId[" + accountId + "] usage_time success:" + affectRow);
            return true;
        } else {
            Log.e("KidsModeDbOperator", "update accountId[" + accountId + "] usage_time failed!!!");
            return false;
        }
    }

    /**
     * Reads only the first matching row. It returns null when rawQuery gives no cursor or when no
     * row matches; callers treat null as "not created".
     */
    private UsageTimeDbItem queryUsageTime(SQLiteDatabase sqLiteDatabase) {
        int accountId = KidsModeManager.getInstance().getKidsAccountId();
        String selectUsageTimeSql = "select * from usage_time where account_id=?";
        Cursor cursor = sqLiteDatabase.rawQuery(selectUsageTimeSql, new String[]{"" + accountId});
        if (cursor == null) {
            return null;
        }
        UsageTimeDbItem usageTimeDbItem = null;
        if (cursor.moveToNext()) {
            // Day columns are named exactly by WEEK_DAYS, so the map keys double as column names
            // for later lookups.
            HashMap<String, Long> weekDayUsageTimeMap = new HashMap<>();
            for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
                weekDayUsageTimeMap.put(PeriodSlots.WEEK_DAYS[i],
                        cursor.getLong(cursor.getColumnIndex(PeriodSlots.WEEK_DAYS[i])));
            }
            usageTimeDbItem = new UsageTimeDbItem(weekDayUsageTimeMap,
                    cursor.getString(cursor.getColumnIndex("last_usage_day")),
                    cursor.getLong(cursor.getColumnIndex("last_day_total_usage_time")),
                    cursor.getLong(cursor.getColumnIndex("last_day_remained_usage_time")),
                    cursor.getLong(cursor.getColumnIndex("last_start_time")));
        }
        cursor.close();
        return usageTimeDbItem;
    }

    /**
     * 获得上一次使用情况更新的日期，没有则返回null
     */
    public String getLastUseDay() {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        String lastUseDay = null;
        UsageTimeDbItem usageTimeDbItem = queryUsageTime(sqLiteDatabase);
        // The empty string written by insertUsageTime is reported as null, the same as a missing
        // row.
        if (usageTimeDbItem != null && !"".equals(usageTimeDbItem.getLastUsageDay())) {
            lastUseDay = usageTimeDbItem.getLastUsageDay();
        }
        sqLiteDatabase.close();
        return lastUseDay;
    }

    /**
     * Writes the date string as given; getTodayRemainedUsageTime compares it with getCurrentDate.
     */
    public void setLastUseDay(String day) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        boolean ok = updateLastUseDay(sqLiteDatabase, day);
        sqLiteDatabase.close();
        if (!ok) {
            Log.e("KidsModeDbOperator", "setLastUseDay: failed");
        }
    }

    private boolean updateLastUseDay(SQLiteDatabase sqLiteDatabase, String day) {
        ContentValues cv = new ContentValues();
        cv.put("last_usage_day", day);
        return updateUsageRow(sqLiteDatabase, cv);
    }

    /**
     * 获得上一次使用情况更新日期所累计的使用时间。
     * 查看这个值和今天的usage time进行比较，如果不是一样的，则说明今天的usage time跟新过。
     */
    public long getLastDayTotalUsageTime() {
        // Returns -1 when no row exists.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        long lastDayTotalUsageTime = -1;
        UsageTimeDbItem usageTimeDbItem = queryUsageTime(sqLiteDatabase);
        if (usageTimeDbItem != null) {
            lastDayTotalUsageTime = usageTimeDbItem.getLastDayTotalUsageTime();
        }
        sqLiteDatabase.close();
        return lastDayTotalUsageTime;
    }

    /**
     * The stored total is the day limit that was in force when the remaining time was last reset.
     */
    public void setLastDayTotalUsageTime(long time) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        boolean ok = updateLastDayTotalUsageTime(sqLiteDatabase, time);
        sqLiteDatabase.close();
        if (!ok) {
            Log.e("KidsModeDbOperator", "setLastDayTotalUsageTime: failed");
        }
    }

    private boolean updateLastDayTotalUsageTime(SQLiteDatabase sqLiteDatabase, long time) {
        ContentValues cv = new ContentValues();
        cv.put("last_day_total_usage_time", time);
        return updateUsageRow(sqLiteDatabase, cv);
    }

    /**
     * 获得上一次使用情况更新日期剩余可使用的时长
     */
    public long getLastDayRemainedUsageTime() {
        // Returns -1 when no row exists.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        long lastDayRemainedUsageTime = -1;
        UsageTimeDbItem usageTimeDbItem = queryUsageTime(sqLiteDatabase);
        if (usageTimeDbItem != null) {
            lastDayRemainedUsageTime = usageTimeDbItem.getLastDayRemainedUsageTime();
        }
        sqLiteDatabase.close();
        return lastDayRemainedUsageTime;
    }

    public void setLastDayRemainedUsageTime(long time) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        boolean ok = updateLastDayRemainedUsageTime(sqLiteDatabase, time);
        sqLiteDatabase.close();
        if (!ok) {
            Log.e("KidsModeDbOperator", "setLastDayRemainedUsageTime: failed");
        }
    }

    private boolean updateLastDayRemainedUsageTime(SQLiteDatabase sqLiteDatabase, long time) {
        ContentValues cv = new ContentValues();
        cv.put("last_day_remained_usage_time", time);
        return updateUsageRow(sqLiteDatabase, cv);
    }

    /**
     * 获得上一次计算使用时间的开始时间点。
     */
    public long getLastStartTime() {
        // Returns -1 when no row exists.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        long lastStartTime = -1;
        UsageTimeDbItem usageTimeDbItem = queryUsageTime(sqLiteDatabase);
        if (usageTimeDbItem != null) {
            lastStartTime = usageTimeDbItem.getLastStartTime();
        }
        sqLiteDatabase.close();
        return lastStartTime;
    }

    public void setLastStartTime(long time) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        boolean ok = updateLastStartTime(sqLiteDatabase, time);
        sqLiteDatabase.close();
        if (!ok) {
            Log.e("KidsModeDbOperator", "setUsageLastStartTime: failed");
        }
    }

    private boolean updateLastStartTime(SQLiteDatabase sqLiteDatabase, long time) {
        ContentValues cv = new ContentValues();
        cv.put("last_start_time", time);
        return updateUsageRow(sqLiteDatabase, cv);
    }

    /**
     * 获得当日剩余可使用的时长。
     * 如果今天第一次使用，或者今天的usage time被修改过，则重新记录总时长和剩余时长。
     */
    public long getTodayRemainedUsageTime() {
        // Each getter and setter below opens and closes its own database, so these steps are
        // separate writes, not one transaction.
        String lastUseDay = getLastUseDay();
        String toDay = KidsModeUtils.getCurrentDate();
        int currentDayIndex = KidsModeUtils.getCurrentDayIndex();
        long remainedUsageTime;
        // A null lastUseDay (new row or missing row) never equals today, so the first call of a
        // day, or of a new row, goes down the reset branch.
        if (!toDay.equals(lastUseDay)) {
            // 今天第一次use。需要恢复remainedUsageTime
            remainedUsageTime = getUsageTime(currentDayIndex);
            setLastUseDay(toDay);
            // Total and remaining are both set to today's limit. Example: a limit of 3600000
            // stores 3600000 in both and returns 3600000.
            setLastDayTotalUsageTime(remainedUsageTime);
            setLastDayRemainedUsageTime(remainedUsageTime);
        } else {
            remainedUsageTime = getUsageTime(currentDayIndex);
            // Example: the stored total is 3600000 and the limit is still 3600000, so the stored
            // remaining value (say 1200000) is returned. If the limit was changed to 5400000, both
            // fields reset to 5400000 and 5400000 is returned.
            if (getLastDayTotalUsageTime() == remainedUsageTime) { // 说明没变化，今天过去是没改usageTime的
                remainedUsageTime = getLastDayRemainedUsageTime();
            } else {
                setLastDayTotalUsageTime(remainedUsageTime);
                setLastDayRemainedUsageTime(remainedUsageTime);
            }
        }

        return remainedUsageTime;
    }
}
