/*
 * Supplies the drop and create SQL for usage_time, the per-account weekly limit table used by
 * KidsModeDbOperator. Its day columns are named directly by the WEEK_DAYS entries.
 */
package com.ralsalia.kidsmode.kidsmode.data.schema;

import com.ralsalia.kidsmode.kidsmode.data.PeriodSlots;

public class UsageTimeTable {

    /**
     * These names match the keys KidsModeDbOperator uses when it reads and writes the day columns.
     */
    public static final String COLUMN_DAY_0 = PeriodSlots.WEEK_DAYS[0];
    public static final String COLUMN_DAY_1 = PeriodSlots.WEEK_DAYS[1];
    public static final String COLUMN_DAY_2 = PeriodSlots.WEEK_DAYS[2];
    public static final String COLUMN_DAY_3 = PeriodSlots.WEEK_DAYS[3];
    public static final String COLUMN_DAY_4 = PeriodSlots.WEEK_DAYS[4];
    public static final String COLUMN_DAY_5 = PeriodSlots.WEEK_DAYS[5];
    public static final String COLUMN_DAY_6 = PeriodSlots.WEEK_DAYS[6];

    public static String dropTableSql() {
        return String.format("drop table if exists %s", "usage_time");
    }

    public static String createTableSql() {
        // Columns are _id, the seven day limits, then last_usage_day as text, three long last-day
        // fields, and account_id.
        return String.format("create table %s (%s integer primary key autoincrement,"
                        + "%s LONG,%s LONG,%s LONG,%s LONG,%s LONG,%s LONG,%s LONG,%s varchar,%s LONG,%s LONG,%s LONG,%s integer)",
                "usage_time", "_id", COLUMN_DAY_0, COLUMN_DAY_1,
                COLUMN_DAY_2, COLUMN_DAY_3, COLUMN_DAY_4, COLUMN_DAY_5, COLUMN_DAY_6, "last_usage_day",
                "last_day_total_usage_time", "last_day_remained_usage_time",
                "last_start_time", "account_id");
    }

}
