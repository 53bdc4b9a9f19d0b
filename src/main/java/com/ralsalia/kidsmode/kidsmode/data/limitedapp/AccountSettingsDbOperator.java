/*
 * Stores and reads the per-account settings row in the account_settings table, one row per kids
 * account id, which KidsModeManager supplies at the time of each call. Each public method opens a
 * database from the helper, hands it to a private helper, then closes it, so the private helpers
 * never open or close the database themselves. Readers go through querySettings and fall back to a
 * fixed default for each field when no row exists. Writers build a one-column ContentValues and
 * send it to updateSettings. addDefaultSettings must run for an account before any setter can
 * change its row.
 */
package com.ralsalia.kidsmode.kidsmode.data.limitedapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeDbHelper;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountSettingsDbItem;

/**
 * Wraps one KidsModeDbHelper and keeps no other state, so the current account is looked up again
 * on every call.
 */
public class AccountSettingsDbOperator {
    private KidsModeDbHelper dbHelper;

    public AccountSettingsDbOperator(KidsModeDbHelper kidsModeDbHelper){
        this.dbHelper=kidsModeDbHelper;
    }

    /**
     * Inserts a new defaults row for the current account without checking for an existing one, and
     * ignores whether the insert worked beyond the log that insertDefaultSettings writes.
     */
    public void addDefaultSettings(){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        insertDefaultSettings(db);
        db.close();
    }

    /**
     * Uses the id given by the caller rather than the current kids account, so settings for an
     * account that is not active can also be removed.
     */
    public void deleteByAccountId(int accountId){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        int del=db.delete("account_settings",
                "account_id=?",
                new String[]{""+accountId});
        Log.d("KidsModeDbOperator", "all del account settings["+accountId+"] "+ del +" row.");
        db.close();
    }

    /**
     * Returns null when the current account has no settings row, for example before
     * addDefaultSettings has run.
     */
    public AccountSettingsDbItem getSettings(){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        AccountSettingsDbItem settings=querySettings(db);
        db.close();
        return settings;
    }

    /**
     * 添加默认设置数据
     * @param db db
     * @return 插入结果
     */
    private boolean insertDefaultSettings(SQLiteDatabase db){
        // The account id is read at call time, so the row belongs to whichever kids account is
        // current when this runs.
        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        ContentValues values = new ContentValues();
        // Defaults: rest_eyes_switch is on and the other three switches are off. The getters below
        // use the same values when no row is found.
        values.put("block_msg_switch", 0);
        values.put("rest_eyes_switch", 1);
        values.put("anti_blue_ray_switch", 0);
        values.put("charge_protection_switch",0);
        // The two time columns start at -1, and getProtectEyesTime also returns -1 when the row is
        // missing.
        values.put("protect_eyes_time",(byte)-1);
        values.put("last_pro_eye_start_time",(byte)-1);
        values.put("wallpaper_id",0);
        values.put("account_id", accountId);

        // Starts at -1, the value insert returns on failure, so a caught SQLiteFullException also
        // leads to the false branch. Other exceptions are not caught and reach the caller.
        long result=-1;
        try {
            result = db.insert("account_settings", null, values);
        }catch (SQLiteFullException e){
            Log.e("KidsModeDbOperator","addSqlAccountSettings: "+e.toString());
        }
        if (result!=-1) {
            Log.d("KidsModeDbOperator","insert accountId["+accountId+"] account_settings success:" + result);
            return true;
        }else {
            Log.e("KidsModeDbOperator","insert accountId["+accountId+"] account_settings failed!!!");
            return false;
        }
    }

    /**
     * 查询当前账户设置信息
     * @param db db
     */
    private AccountSettingsDbItem querySettings(SQLiteDatabase db){
        // Reads the row for the current account and builds an AccountSettingsDbItem from it. The
        // caller owns the database and closes it.
        String selection = "select * from account_settings where account_id=?";
        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        String[] selectionArgs = {""+ accountId};
        Cursor cursor=db.rawQuery(selection,selectionArgs);
        // A null cursor gives null, the same result as an account with no row.
        if (cursor==null) return null;
        AccountSettingsDbItem settings=null;
        // The break means only the first matching row is read. If there are duplicate rows for one
        // account, the later ones are ignored. With no rows, settings stays null.
        while (cursor.moveToNext()) {
            // Switch columns hold 1 for on. Any other stored value, including 0, reads as false.
            settings=new AccountSettingsDbItem(
            cursor.getInt(cursor.getColumnIndex("block_msg_switch"))==1,
            cursor.getInt(cursor.getColumnIndex("rest_eyes_switch"))==1,
            cursor.getInt(cursor.getColumnIndex("anti_blue_ray_switch"))==1,
            cursor.getInt(cursor.getColumnIndex("charge_protection_switch"))==1,
            cursor.getLong(cursor.getColumnIndex("protect_eyes_time")),
            cursor.getLong(cursor.getColumnIndex("last_pro_eye_start_time")),
            cursor.getInt(cursor.getColumnIndex("wallpaper_id")));
            Log.d("KidsModeDbOperator","querySqlAccountSettings: "+settings.toString());
            break;
        }
        cursor.close();
        return settings;
    }

    /**
     * 更新当前账户设置信息
     * @param db db
     * @param values 更新的数据value
     */
    private boolean updateSettings(SQLiteDatabase db,ContentValues values){
        // Updates only the columns put in values, for every row of the current account.
        int accountId= KidsModeManager.getInstance().getKidsAccountId();
        String selection = "account_id=?";
        String[] selectionArgs = {""+accountId};
        long result=-1;
        try {
            // update returns the number of rows changed. If the account has no row it returns 0,
            // which is not -1, so the method still returns true and the setter logs no error.
            result = db.update("account_settings", values,
                    selection, selectionArgs);
        }catch (SQLiteFullException e){
            Log.e("KidsModeDbOperator","updateSqlAccountSettings: "+e.toString());
        }
        if (result!=-1) {
            Log.d("KidsModeDbOperator","update accountId["+accountId+"] account_settings success:" + result);
            return true;
        }else {
            Log.e("KidsModeDbOperator","update accountId["+accountId+"] account_settings failed!!!");
            return false;
        }
    }

    public boolean  isBlockMsgSwitch(){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        AccountSettingsDbItem settings=querySettings(db);
        db.close();
        // With no settings row the block-message switch reads as off.
        return (settings!=null)?settings.isBlockMsgSwitch():false;
    }

    public void setBlockMsgSwitch(boolean newState){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        boolean success=updateBlockMsgSwitch(db,newState);
        db.close();
        // A failed update is only logged. The caller gets no result and no exception.
        if (!success){
            Log.e("KidsModeDbOperator","setBlockMsgSwitch: failed");
        }
    }

    private boolean updateBlockMsgSwitch(SQLiteDatabase db,boolean newState){
        ContentValues values = new ContentValues();
        values.put("block_msg_switch", newState?1:0);
        return updateSettings(db,values);
    }

    public boolean  isRestEyesSwitch(){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        AccountSettingsDbItem settings=querySettings(db);
        db.close();
        // Falls back to true, matching the rest-eyes default that insertDefaultSettings writes.
        return (settings!=null)?settings.isRestEyesSwitch():true;
    }


    private boolean updateRestEyesSwitch(SQLiteDatabase db,boolean newState){
        ContentValues values = new ContentValues();
        values.put("rest_eyes_switch", newState?1:0);
        return updateSettings(db,values);
    }
    public void setRestEyesSwitch(boolean newState){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        boolean success=updateRestEyesSwitch(db,newState);
        db.close();
        if (!success){
            Log.e("KidsModeDbOperator","setEyesRestSwitch: failed");
        }
    }

    public long getProtectEyesTime(){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        AccountSettingsDbItem settings=querySettings(db);
        db.close();
        return (settings!=null)?settings.getProtectEyesTime():-1;
    }

    private boolean updateProtectEyesTime(SQLiteDatabase db,long seconds){
        ContentValues values = new ContentValues();
        // Stores the value as passed. The -1 that the getter returns for a missing row matches the
        // inserted default.
        values.put("protect_eyes_time", seconds);
        return updateSettings(db,values);
    }
    public void setProtectEyesTime(long newTime){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        boolean success=updateProtectEyesTime(db,newTime);
        db.close();
        if (!success){
            Log.e("KidsModeDbOperator","setProtectEyesTime: failed");
        }
    }

    /**
     * Writes last_pro_eye_start_time for the current account through updateSettings. Only the
     * column name differs from the other update helpers.
     */
    private boolean updateLastProEyeStartTime(SQLiteDatabase db,long time){
        ContentValues values = new ContentValues();
        values.put("last_pro_eye_start_time", time);
        return updateSettings(db,values);
    }

    public void setLastProEyeStartTime(long newTime){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        boolean success=updateLastProEyeStartTime(db,newTime);
        db.close();
        if (!success){
            Log.e("KidsModeDbOperator","setLastProEyeStartTime: failed");
        }
    }

    public boolean  isAntiBlueRaySwitch(){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        AccountSettingsDbItem settings=querySettings(db);
        db.close();
        // With no settings row the anti-blue-ray switch reads as off.
        return (settings!=null)?settings.isAntiBlueRaySwitch():false;
    }

    public void setAntiBlueRaySwitch(boolean newState){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        boolean success=updateAntiBlueRaySwitch(db,newState);
        db.close();
        if (!success){
            Log.e("KidsModeDbOperator","setAntiBlueRaySwitch: failed");
        }
    }

    private boolean updateAntiBlueRaySwitch(SQLiteDatabase db,boolean newState){
        ContentValues values = new ContentValues();
        values.put("anti_blue_ray_switch", newState?1:0);
        return updateSettings(db,values);
    }

    public boolean  isChargeProtectionSwitch(){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        AccountSettingsDbItem settings=querySettings(db);
        db.close();
        // With no settings row the charge-protection switch reads as off.
        return (settings!=null)?settings.isChargeProtectionSwitch():false;
    }

    public void setChargeProtectionSwitch(boolean newState){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        boolean success=updateChargeProtectionSwitch(db,newState);
        db.close();
        if (!success){
            Log.e("KidsModeDbOperator","setChargeProtectionSwitch: failed");
        }
    }

    private boolean updateChargeProtectionSwitch(SQLiteDatabase db,boolean newState){
        ContentValues values = new ContentValues();
        values.put("charge_protection_switch", newState?1:0);
        return updateSettings(db,values);
    }


    public int getWallpaperId(){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        AccountSettingsDbItem settings=querySettings(db);
        db.close();
        // Wallpaper id 0 is both the inserted default and the fallback when no row exists.
        return (settings!=null)?settings.getWallpaperId():0;
    }

    public void setWallpaperId(int newId){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        boolean success=updateWallpaperId(db,newId);
        db.close();
        if (!success){
            Log.e("KidsModeDbOperator","setWallpaperId: failed");
        }
    }

    private boolean updateWallpaperId(SQLiteDatabase db,int newId){
        ContentValues values = new ContentValues();
        values.put("wallpaper_id", newId);
        return updateSettings(db,values);
    }

}
