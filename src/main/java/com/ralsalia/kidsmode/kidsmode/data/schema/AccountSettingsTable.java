/*
 * Supplies the drop and create SQL for account_settings, which holds per-account switches, two
 * long time values, a wallpaper id and the owning account_id. SQLite gives the BOOLEAN and LONG
 * column types NUMERIC affinity.
 */
package com.ralsalia.kidsmode.kidsmode.data.schema;

public class AccountSettingsTable {

    public static String dropTableSql() {
        return String.format("drop table if exists %s", "account_settings");
    }

    public static String createTableSql() {
        return String.format("create table %s (%s integer primary key autoincrement,"
                        + "%s BOOLEAN,%s BOOLEAN,%s BOOLEAN,%s BOOLEAN,%s LONG,%s LONG,%s integer,%s integer)",
                "account_settings", "_id", "block_msg_switch",
                "rest_eyes_switch", "anti_blue_ray_switch",
                "charge_protection_switch", "protect_eyes_time",
                "last_pro_eye_start_time", "wallpaper_id", "account_id");
    }

}
