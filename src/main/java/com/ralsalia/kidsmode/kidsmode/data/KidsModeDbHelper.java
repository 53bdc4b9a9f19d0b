/*
 * Creates, upgrades and downgrades the SQLite database behind the kids mode data layer, with each
 * table's schema class supplying the SQL or doing the work. onCreate builds all seven tables on a
 * fresh install. onUpgrade applies stepwise migrations toward version 4. onDowngrade drops every
 * table and builds them again, so stored data does not survive a downgrade. The repository creates
 * one instance and shares it with every operator.
 */
package com.ralsalia.kidsmode.kidsmode.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.data.schema.AccountSettingsTable;
import com.ralsalia.kidsmode.kidsmode.data.schema.AccountTable;
import com.ralsalia.kidsmode.kidsmode.data.schema.AppWhiteListTable;
import com.ralsalia.kidsmode.kidsmode.data.schema.KidsContactTable;
import com.ralsalia.kidsmode.kidsmode.data.schema.LimitedAppGroupTable;
import com.ralsalia.kidsmode.kidsmode.data.schema.LimitedAppTable;
import com.ralsalia.kidsmode.kidsmode.data.schema.UsageTimeTable;

/**
 * Manages a SQLite Database to store data about the applications and contacts
 * available to Kids Mode and Kids Account. Also includes a table listing the
 * kids accounts.
 */
public class KidsModeDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "kids_mode.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, but the upgrade
     * switch only acts when the new version equals 4, so a new version also needs its own
     * migration branch.
     */
    private static final int DATABASE_VERSION = 4;

    public KidsModeDbHelper(Context context) {
        // A null cursor factory makes the database use default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file has no version yet.
        db.execSQL(AccountTable.createTableSql());
        db.execSQL(AppWhiteListTable.createTableSql());
        db.execSQL(KidsContactTable.createTableSql());
        db.execSQL(UsageTimeTable.createTableSql());
        db.execSQL(AccountSettingsTable.createTableSql());
        db.execSQL(LimitedAppGroupTable.createTableSql());
        db.execSQL(LimitedAppTable.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("KidsModeDbHelper", "onUpgrade: version from " + oldVersion + " to " + newVersion);
        // Any target version other than 4 leaves the schema as it is.
        if (newVersion == 4){
            // The cases have no break, so each one also runs every later step. From version 1, the
            // contact table is rebuilt, the limited app tables are created and the age field is
            // migrated. From 2, only the last two steps run, and from 3 only the age migration
            // runs. Any other old version reaches default and changes nothing.
            switch (oldVersion) {
                case 1:
                    KidsContactTable.rebuildTable(db);
                case 2:
                    LimitedAppTable.createTable(db);
                    LimitedAppGroupTable.createTable(db);
                case 3:
                    AccountTable.migrateAgeField(db);
                default:
                    break;
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("KidsModeDbHelper", "onDowngrade: version from " + newVersion + " to " + oldVersion);
        // Every table is dropped before any is recreated, so all rows are lost whatever the two
        // version numbers are.
        db.execSQL(AccountTable.dropTableSql());
        db.execSQL(AppWhiteListTable.dropTableSql());
        db.execSQL(KidsContactTable.dropTableSql());
        db.execSQL(UsageTimeTable.dropTableSql());
        db.execSQL(AccountSettingsTable.dropTableSql());
        db.execSQL(LimitedAppGroupTable.dropTableSql());
        db.execSQL(LimitedAppTable.dropTableSql());

        db.execSQL(AccountTable.createTableSql());
        db.execSQL(AppWhiteListTable.createTableSql());
        db.execSQL(KidsContactTable.createTableSql());
        db.execSQL(UsageTimeTable.createTableSql());
        db.execSQL(AccountSettingsTable.createTableSql());
        db.execSQL(LimitedAppGroupTable.createTableSql());
        db.execSQL(LimitedAppTable.createTableSql());
    }
}
