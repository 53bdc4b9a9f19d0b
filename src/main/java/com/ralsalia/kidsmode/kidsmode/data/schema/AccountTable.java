/*
 * Supplies the drop and create SQL for kids_account, and migrates an older table that stores an
 * age_group to the current layout, which has a kid_birthday text column instead.
 */
package com.ralsalia.kidsmode.kidsmode.data.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AccountTable {

    public static String dropTableSql() {
        return String.format("drop table if exists %s", "kids_account");
    }

    public static String createTableSql() {
        // account_id is the autoincrement primary key that other tables' account_id columns refer
        // to by value.
        return String.format("create table %s (%s integer primary key autoincrement,%s varchar,%s BLOB,%s text,%s integer)",
                "kids_account", "account_id", "user_name",
                "user_photo", "kid_birthday",
                "theme_group");
    }

    /**
     * Runs the whole migration in one transaction: rename the old table, create the new one, copy
     * the shared columns, then fill kid_birthday row by row from age_group.
     */
    public static void migrateAgeField(SQLiteDatabase sqLiteDatabase) {
        //1. 创建新表，字段不包含年龄字段
        //2. 跟踪老表，迁移数据到新表，并更新年龄字段
        Cursor cursor = null;
        // Any exception skips setTransactionSuccessful, so endTransaction rolls back every step,
        // including the rename. The exception is only printed, so the caller cannot tell the
        // migration failed.
        sqLiteDatabase.beginTransaction();
        try {
            //1. 重命名旧表为 old
            String alterTableName = String.format("alter table %s RENAME to %s", "kids_account", "kids_account_old");
            // The rename has to come first so the new table can take the name kids_account.
            sqLiteDatabase.execSQL(alterTableName);

            //2. 创建缺少年龄字段的新表
            String sqlCreateAccountTable = AccountTable.createTableSql();
            sqLiteDatabase.execSQL(sqlCreateAccountTable);
            Log.d("TableAccount", "alterAgeField: alter");

            //3. migrate data except age column
            String sqlInsertData = String.format("insert into %s(%s,%s,%s,%s)"
                            + "select %s,%s,%s,%s from %s", "kids_account", "account_id",
                    "user_name", "user_photo",
                    "theme_group",
                    "account_id",
                    "user_name", "user_photo",
                    "theme_group", "kids_account_old");
            // account_id values are copied as they are, so existing ids stay the same.
            // kid_birthday stays null until the update loop below.
            sqLiteDatabase.execSQL(sqlInsertData);
            Log.d("TableAccount", "alterAgeField: insert");

            //4. 修改生日字段，根据age_group字段得出范围
            String selectAgeAndId = String.format("select %s,%s from %s", "account_id",
                    "age_group", "kids_account_old");
            // The old table has to have an age_group column; otherwise rawQuery throws and the
            // whole migration rolls back.
            cursor = sqLiteDatabase.rawQuery(selectAgeAndId, null);
            Log.d("TableAccount", "alterAgeField: select");
            //4.1 修改字段
            String sqlUpdateAge = String.format("update %s set %s = ? where %s = ?",
                    "kids_account", "kid_birthday", "account_id");

            //4.2 遍历所有行
            while (cursor.moveToNext()) {
                //4.3 根据id 更新 birthday
                int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
                int ageGroup = cursor.getInt(cursor.getColumnIndex("age_group"));
                String age = "";
                // age_group 1 gets the first fixed birthday string, and any other value gets the
                // second.
                if (ageGroup == 1) {
                    age = "2011/10/01";
                } else {
                    age = "2006/10/01";
                }
                // Values are passed as bind arguments, so the birthday and id are not spliced into
                // the SQL text.
                sqLiteDatabase.execSQL(sqlUpdateAge, new Object[]{age, accountId});
            }
            Log.d("TableAccount", "alterAgeField: update");
            // 설정
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // 비정상적으로 종료됨
            e.printStackTrace();

        } finally {
            // 처리 mTransactionIsSuccessful 설정
            // true 하지 않은 경우는 롤백된다.
            if (cursor != null) {
                // The cursor is closed before the transaction ends, whether or not the migration
                // succeeded.
                cursor.close();
            }
            sqLiteDatabase.endTransaction();
        }
    }

}
