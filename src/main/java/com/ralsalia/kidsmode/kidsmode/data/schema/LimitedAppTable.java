/*
 * Supplies the drop and create SQL for limited_app, where each app row points to its group by
 * group_id and carries the last-day usage fields for that app and its account_id. createTable runs
 * the create statement inside a transaction.
 */
package com.ralsalia.kidsmode.kidsmode.data.schema;

import android.database.sqlite.SQLiteDatabase;

public class LimitedAppTable {

    public static String dropTableSql() {
        return String.format("drop table if exists %s", "limited_app");
    }

    public static String createTableSql() {
        return String.format("create table %s (%s integer primary key autoincrement,"
                        + "%s varchar,%s  ,%s integer not null,%s varchar,%s LONG,%s varchar,%s LONG,%s LONG,%s integer)",
                "limited_app", "_id", "package_name",
                "class_name", "group_id", "last_usage_day", "last_day_total_usage_time",
                "last_time_period", "last_day_remained_usage_time", "last_start_time", "account_id");
    }

    /**
     * A failure is printed and rolled back, so the caller sees no exception and the table may be
     * missing afterwards.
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
}
