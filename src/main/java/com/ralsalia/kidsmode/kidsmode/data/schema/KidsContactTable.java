/*
 * Supplies the drop and create SQL for kids_contact, and rebuilds an existing kids_contact table
 * into the current layout inside one transaction. The rebuild copies the six contact columns into
 * a fresh table and discards the old one.
 */
package com.ralsalia.kidsmode.kidsmode.data.schema;

import android.database.sqlite.SQLiteDatabase;

public class KidsContactTable {

    public static String dropTableSql() {
        return String.format("drop table if exists %s", "kids_contact");
    }

    public static String createTableSql() {
        // Each contact keeps its contacts id, name, lookup key, icon blob, photo id and owning
        // account_id.
        return String.format("create table %s (%s integer primary key autoincrement,"
                        + "%s LONG,%s TEXT,%s TEXT,%s BLOB,%s TEXT,%s integer)",
                "kids_contact", "_id", "contact_id",
                "contact_name", "contact_lookup_key", "contact_icon", "item_photo_id",
                "account_id");
    }

    // 重建联系人表，只保留部分字段
    public static void rebuildTable(SQLiteDatabase sqLiteDatabase) {
        // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // the rename, the create and the copy. The error is only printed.
        sqLiteDatabase.beginTransaction();
        try {
            //1. 重命名旧表为 temp
            String alterTableName = String.format("ALTER TABLE %s RENAME to %s", "kids_contact", "temp");
            // The old table has to move aside first so createTableSql can reuse the name
            // kids_contact.
            sqLiteDatabase.execSQL(alterTableName);

            //2. 用旧表的部分字段创建新表
            sqLiteDatabase.execSQL(createTableSql());
            // Copying _id keeps existing row ids. The old table has to contain all six listed
            // columns, or the insert throws and everything rolls back.
            String sqlInsertData = String.format("insert into %s (%s, %s, %s, %s, %s, %s) select %s, %s, %s, %s, %s, %s from %s",
                    "kids_contact", "_id", "contact_id",
                    "contact_name", "contact_lookup_key",
                    "contact_icon", "item_photo_id",
                    "_id", "contact_id",
                    "contact_name", "contact_lookup_key",
                    "contact_icon", "item_photo_id",
                    "temp");
            // The rebuilt table is made by createTableSql, so _id keeps its primary key and
            // autoincrement and account_id exists; the copied rows have no account_id yet.
            sqLiteDatabase.execSQL(sqlInsertData);

            //3. delete backup table
            String dropTableSql = String.format("drop table if exists %s",
                    "temp");
            // temp is dropped only after the copy, inside the same transaction, so a failed copy
            // never loses the old rows.
            sqLiteDatabase.execSQL(dropTableSql);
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
