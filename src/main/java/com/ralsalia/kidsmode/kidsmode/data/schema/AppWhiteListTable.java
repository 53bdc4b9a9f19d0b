/*
 * Supplies the drop and create SQL for app_white_list: one row per allowed package and class name,
 * tagged with the owning account_id.
 */
package com.ralsalia.kidsmode.kidsmode.data.schema;

public class AppWhiteListTable {

    public static String dropTableSql() {
        return String.format("drop table if exists %s", "app_white_list");
    }

    public static String createTableSql() {
        return String.format("create table %s (%s integer primary key autoincrement,%s varchar,%s varchar,%s integer)",
                "app_white_list", "_id", "pkg_name",
                "cls_name", "account_id");
    }

}
