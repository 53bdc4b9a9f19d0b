/*
 * Defines the limited_app_group table, one row per app group per account, and converts between its
 * rows and LimitedAppGroupDbItem. Each group has, per weekday, a time column (time_ plus the
 * WEEK_DAYS name) and a period column (period_ plus the WEEK_DAYS name), along with a name, an
 * account_id and an optional picture blob. toContentValues and fromCursor build those column names
 * from WEEK_DAYS in the same way, so both stay in step with the constants.
 */
package com.ralsalia.kidsmode.kidsmode.data.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsalia.kidsmode.kidsmode.data.PeriodSlots;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.PeriodItems;

public class LimitedAppGroupTable {

    /**
     * Per-weekday usage limit columns, in WEEK_DAYS order.
     */
    public static final String TIME_COLUMN_0 = "time_" + PeriodSlots.WEEK_DAYS[0];
    public static final String TIME_COLUMN_1 = "time_" + PeriodSlots.WEEK_DAYS[1];
    public static final String TIME_COLUMN_2 = "time_" + PeriodSlots.WEEK_DAYS[2];
    public static final String TIME_COLUMN_3 = "time_" + PeriodSlots.WEEK_DAYS[3];
    public static final String TIME_COLUMN_4 = "time_" + PeriodSlots.WEEK_DAYS[4];
    public static final String TIME_COLUMN_5 = "time_" + PeriodSlots.WEEK_DAYS[5];
    public static final String TIME_COLUMN_6 = "time_" + PeriodSlots.WEEK_DAYS[6];

    /**
     * Per-weekday period columns, holding the PeriodItems string form.
     */
    public static final String PERIOD_COLUMN_0 = "period_" + PeriodSlots.WEEK_DAYS[0];
    public static final String PERIOD_COLUMN_1 = "period_" + PeriodSlots.WEEK_DAYS[1];
    public static final String PERIOD_COLUMN_2 = "period_" + PeriodSlots.WEEK_DAYS[2];
    public static final String PERIOD_COLUMN_3 = "period_" + PeriodSlots.WEEK_DAYS[3];
    public static final String PERIOD_COLUMN_4 = "period_" + PeriodSlots.WEEK_DAYS[4];
    public static final String PERIOD_COLUMN_5 = "period_" + PeriodSlots.WEEK_DAYS[5];
    public static final String PERIOD_COLUMN_6 = "period_" + PeriodSlots.WEEK_DAYS[6];

    public static String dropTableSql() {
        return String.format("drop table if exists %s", "limited_app_group");
    }

    public static String createTableSql() {
        // Column order is _id, group_name, the seven time columns, the seven period columns,
        // account_id, then picture.
        return String.format("create table %s (%s integer primary key autoincrement,"
                        + "%s varchar,%s LONG,%s LONG,%s LONG,%s LONG,%s LONG,%s LONG,%s LONG,%s varchar,%s varchar,"
                        + "%s varchar,%s varchar,%s varchar,%s varchar,%s varchar,%s integer,%s blob)",
                "limited_app_group", "_id",
                "group_name", TIME_COLUMN_0, TIME_COLUMN_1,
                TIME_COLUMN_2, TIME_COLUMN_3, TIME_COLUMN_4, TIME_COLUMN_5, TIME_COLUMN_6,
                PERIOD_COLUMN_0, PERIOD_COLUMN_1, PERIOD_COLUMN_2, PERIOD_COLUMN_3,
                PERIOD_COLUMN_4, PERIOD_COLUMN_5, PERIOD_COLUMN_6, "account_id", "picture");
    }

    /**
     * A failure is printed and rolled back, so the table is then simply absent; nothing is thrown
     * to the caller.
     */
    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.execSQL(createTableSql());
            // 设置transaction标记为成功。否则会回滚。
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // 非正常结束
            e.printStackTrace();
        } finally {
            // 结束
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * The item's usage time array and period items array must each have at least WEEK_DAYS.length
     * entries. _id is not put, so the same values work for insert and update.
     */
    public static ContentValues toContentValues(LimitedAppGroupDbItem groupDbItem) {
        ContentValues cv = new ContentValues();
        // A null group name is stored as the empty string.
        cv.put("group_name", groupDbItem.getGroupName() == null ? "" : groupDbItem.getGroupName());
        cv.put("account_id", groupDbItem.getAccountId());
        for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
            cv.put("time_" + PeriodSlots.WEEK_DAYS[i],
                    groupDbItem.getUsageTimeArray()[i]);
            // Periods are stored through toString, and fromCursor reads them back through the
            // PeriodItems string constructor.
            cv.put("period_" + PeriodSlots.WEEK_DAYS[i],
                    groupDbItem.getPeriodItemsArray()[i].toString());
        }
        // The picture is put only when present, so an update without a bitmap leaves the stored
        // picture unchanged, and an insert leaves the column null.
        if(groupDbItem.getmBitmap() != null) {
            cv.put("picture", groupDbItem.getmBitmap());
        }
        return cv;
    }

    /**
     * Reads the row the cursor is on now; the caller has to position the cursor first.
     */
    public static LimitedAppGroupDbItem fromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String groupName = cursor.getString(cursor.getColumnIndex("group_name"));
        int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
        long[] usageTimeArray = new long[PeriodSlots.WEEK_DAYS.length];
        PeriodItems[] periodItemsArray = new PeriodItems[PeriodSlots.WEEK_DAYS.length];
        for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
            usageTimeArray[i] = cursor.getLong(cursor.getColumnIndex("time_" + PeriodSlots.WEEK_DAYS[i]));
            String periodStr = cursor.getString(cursor.getColumnIndex("period_" + PeriodSlots.WEEK_DAYS[i]));
            periodItemsArray[i] = new PeriodItems(periodStr);
        }
        // The picture may be null when none was stored.
        byte[] bitmap = cursor.getBlob(cursor.getColumnIndex("picture"));
        return new LimitedAppGroupDbItem(id, groupName, usageTimeArray, periodItemsArray, accountId, bitmap);
    }

}
