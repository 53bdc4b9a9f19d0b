/*
 * Stores kid accounts in the kids_account table and supports creating, updating, deleting, reading
 * one account by id and reading all of them. Photos are written as PNG byte blobs through
 * toPngBytes and read back by decoding with BitmapFactory. When there is no photo or it fails to
 * decode, a ContactIconFactory, if one is given, draws a default avatar from the user name. Each
 * public method gets a database from the shared helper and closes it before returning. Only
 * SQLiteFullException is caught, on insert and update, where it becomes a 0 id or a false result.
 */
package com.ralsalia.kidsmode.kidsmode.data.limitedapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.ContactIconFactory;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeDbHelper;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountDbItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AccountOperator {
    /**
     * These names are put straight into the SQL built here, so they must match the columns the
     * table was created with.
     */
    private static final String KIDS_TABLE_NAME = "kids_account";
    private static final String INDEX_KIDS_ACCOUNT_ID = "account_id";
    private static final String INDEX_KIDS_USER_NAME = "user_name";
    private static final String INDEX_KIDS_KID_BIRTHDAY = "kid_birthday";
    private static final String INDEX_KIDS_THEME_GROUP = "theme_group";
    private static final String INDEX_KIDS_USER_PHOTO = "user_photo";

    private KidsModeDbHelper dbHelper;

    public AccountOperator(KidsModeDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the account_id of the new row, or 0 if the insert fails or the row cannot be read
     * back.
     */
    public int createAccount(String userName, Bitmap image, String kidBirthday, int themeGroup){
        int accountId = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(INDEX_KIDS_USER_NAME,userName);
        cv.put(INDEX_KIDS_KID_BIRTHDAY, kidBirthday);
        cv.put(INDEX_KIDS_THEME_GROUP,themeGroup);
        if(image!=null) {
            byte[] result = toPngBytes(image);
            cv.put(INDEX_KIDS_USER_PHOTO, result);
        }
        else{
            cv.putNull(INDEX_KIDS_USER_PHOTO);
        }
        // -1 is what SQLiteDatabase.insert returns on failure, so the same value also covers the
        // caught exception case.
        long result=-1;
        try{
            result = db.insert(KIDS_TABLE_NAME,null,cv);
        } catch(SQLiteFullException ex) {
            Log.e("KidsModeDbOperator", "createAccount: " + ex.toString());
        }
        if(result>-1) {
            // insert returns the rowid rather than the account_id column, so the row is fetched
            // again by rowid to read account_id.
            Cursor cursor = db.query(KIDS_TABLE_NAME, null, "rowid = ?",
                    new String[]{Long.toString(result)}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    accountId = cursor.getInt(cursor.getColumnIndex(INDEX_KIDS_ACCOUNT_ID));
                }
                cursor.close();
            }
        }
        db.close();
        return accountId;
    }

    public boolean deleteAccount(int accountId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int result = db.delete(KIDS_TABLE_NAME, INDEX_KIDS_ACCOUNT_ID+"=?",new String[]{Integer.toString(accountId)});
        db.close();
        return result>0;
    }

    /**
     * Photo handling matches createAccount: a null image stores NULL and drops any old photo.
     */
    public boolean updateAccount(int accountId, String userName, Bitmap image, String kidBirthday, int themeGroup) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(INDEX_KIDS_USER_NAME,userName);
        cv.put(INDEX_KIDS_KID_BIRTHDAY, kidBirthday);
        cv.put(INDEX_KIDS_THEME_GROUP,themeGroup);
        if(image!=null) {
            byte[] result = toPngBytes(image);
            cv.put(INDEX_KIDS_USER_PHOTO, result);
        }
        else{
            cv.putNull(INDEX_KIDS_USER_PHOTO);
        }
        // Stays -1 if the update throws, so the method returns false; zero matched rows also give
        // false.
        int result = -1;
        try {
            result = db.update(KIDS_TABLE_NAME, cv, INDEX_KIDS_ACCOUNT_ID+"=?", new String[]{Integer.toString(accountId)});
        } catch(SQLiteFullException ex) {
            Log.e("KidsModeDbOperator", "saveAccount: " + ex.toString());
        }
        db.close();
        return result>0;
    }

    /**
     * Returns null when no row has this id.
     */
    public AccountDbItem getAccount(int accountId, ContactIconFactory contactIconFactory) {
        AccountDbItem output = null;
        String userName;
        Bitmap image;
        String kidBirthday;
        int themeGroup;

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Cursor cursor = db.query(KIDS_TABLE_NAME, null,INDEX_KIDS_ACCOUNT_ID+"=?",
                new String[]{Integer.toString(accountId)}, null, null, null);
        if(cursor!=null) {
            if (cursor.moveToNext()) {
                userName = cursor.getString(cursor.getColumnIndex(INDEX_KIDS_USER_NAME));
                kidBirthday = cursor.getString(cursor.getColumnIndex(INDEX_KIDS_KID_BIRTHDAY));
                themeGroup = cursor.getInt(cursor.getColumnIndex(INDEX_KIDS_THEME_GROUP));
                // getBlob gives null for a NULL photo column, which leads to the avatar path
                // below.
                byte[] result = cursor.getBlob(cursor.getColumnIndex(INDEX_KIDS_USER_PHOTO));
                if (result != null) {
                    // decodeByteArray returns null for bytes it cannot decode, so a corrupt blob
                    // also falls back to the avatar.
                    image = BitmapFactory.decodeByteArray(result, 0, result.length);
                } else {
                    // Create placeholder avatar below
                    image = null;
                }
                // Without a factory, the account keeps a null image.
                if(image==null && contactIconFactory!=null){
                    image = contactIconFactory.createDefaultAvatar(userName);
                }
                output = new AccountDbItem(accountId, userName, image, kidBirthday, themeGroup);
            }
            cursor.close();
        }
        db.close();
        return output;
    }

    /**
     * Always returns a list, empty when the table has no rows, and handles each row's photo as
     * getAccount does.
     */
    public ArrayList<AccountDbItem> getAllAccounts(ContactIconFactory contactIconFactory) {
        ArrayList<AccountDbItem> ret = new ArrayList<>();
        SQLiteDatabase db;
        db = this.dbHelper.getReadableDatabase();

        int accountId;
        Bitmap userImage;
        byte[] photoBytes;
        String userName;
        String kidBirthday;
        int themeGroup;

        Cursor cursor = db.query(KIDS_TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                accountId = cursor.getInt(cursor.getColumnIndex(INDEX_KIDS_ACCOUNT_ID));
                userName = cursor.getString(cursor.getColumnIndex(INDEX_KIDS_USER_NAME));
                kidBirthday = cursor.getString(cursor.getColumnIndex(INDEX_KIDS_KID_BIRTHDAY));
                themeGroup = cursor.getInt(cursor.getColumnIndex(INDEX_KIDS_THEME_GROUP));
                photoBytes = cursor.getBlob(cursor.getColumnIndex(INDEX_KIDS_USER_PHOTO));
                if (photoBytes != null) {
                    userImage = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                } else {
                    // Create placeholder avatar below
                    userImage = null;
                }
                if(userImage==null && contactIconFactory!=null){
                    userImage = contactIconFactory.createDefaultAvatar(userName);
                }
                ret.add(new AccountDbItem(accountId, userName, userImage, kidBirthday,themeGroup));
            }
            cursor.close();
        }
        db.close();
        return ret;
    }

    /**
     * PNG is lossless, so compress ignores the quality value of 100. Closing a
     * ByteArrayOutputStream has no effect, so the catch only satisfies the checked exception.
     */
    private static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] result =  out.toByteArray();
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
