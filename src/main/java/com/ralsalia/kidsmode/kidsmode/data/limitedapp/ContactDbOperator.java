/*
 * Keeps the kids_contact table for the current kids account in step with a contact list held by
 * the caller. getContacts reads rows and decodes each stored PNG icon into a Bitmap.
 * updateContacts compares the stored list with a new list by contact id, deletes rows that are
 * gone and inserts rows that are new, using one writable database for the whole sync.
 * Single-contact update and delete go through private helpers that take an open database, so the
 * public method that opens it also closes it. Every query except clearContactsByAccount is scoped
 * by the account id that KidsModeManager returns at call time.
 */
package com.ralsalia.kidsmode.kidsmode.data.limitedapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeDbHelper;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ContactDbOperator {
    private KidsModeDbHelper dbHelper;

    public ContactDbOperator(KidsModeDbHelper kidsModeDbHelper){
        this.dbHelper=kidsModeDbHelper;
    }

    /**
     * Deletes every contact of the current kids account. updateContacts also calls this when it
     * receives an empty list.
     */
    public void clearContacts(){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        int del=db.delete("kids_contact",
                "account_id=?",
                new String[]{""+accountId});
        Log.d("KidsModeDbOperator", "all del contact["+accountId+"] "+ del +" row.");
        db.close();
    }

    /**
     * Same delete as clearContacts but for an account id the caller supplies.
     */
    public void clearContactsByAccount(int accountId){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        int del=db.delete("kids_contact",
                "account_id=?",
                new String[]{""+accountId});
        Log.d("KidsModeDbOperator", "all del contact["+accountId+"] "+ del +" row.");
        db.close();
    }

    /**
     * Syncs the stored contacts to newContactList by id. For example, stored ids {1,2,3} and new
     * ids {2,4} delete 1 and 3 and insert 4. Contact 2 is left as stored, so changed names or
     * icons of kept contacts are not written here; updateContact does that.
     */
    public void updateContacts(ArrayList<ContactDbItem> newContactList){
        // A null list is a no-op, while an empty list clears all contacts, so the two inputs must
        // not be confused.
        if (newContactList==null) return;
        if (newContactList.size()==0){
            clearContacts();
            return;
        }
        // Read before the writable database is opened, because getContacts opens and closes its
        // own database.
        ArrayList<ContactDbItem> oldContactList=getContacts();
        boolean found=false;
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        // First pass: removes each stored contact whose id is missing from the new list, both from
        // the table and from oldContactList.
        for (int i=0;i<oldContactList.size();i++){
            ContactDbItem oldContact=oldContactList.get(i);
            for (int j=0;j<newContactList.size();j++){
                ContactDbItem newContact=newContactList.get(j);
                if (newContact.getId()==oldContact.getId()){
                    found=true;
                    break;
                }
            }
            if (!found){
                deleteContactRow(db,oldContact.getId());
                oldContactList.remove(oldContact);
                // Removing the current element shifts the rest left, so i is stepped back to look
                // at the element that moved into this index.
                i--;
            }else {
                // found is shared by both loops and must be reset after every match, or the next
                // contact would be taken as matched.
                found=false;
            }
        }

        // Second pass: oldContactList now holds only kept contacts, so any new id not in it is
        // inserted. Insert failures are only logged by insertContact.
        for (int i=0;i<newContactList.size();i++){
            ContactDbItem newContact=newContactList.get(i);
            for (int j=0;j<oldContactList.size();j++){
                ContactDbItem oldContact=oldContactList.get(j);
                if (newContact.getId()==oldContact.getId()){
                    found=true;
                    break;
                }
            }
            if (!found){
                insertContact(db,newContact);
            }else {
                found=false;
            }
        }
        db.close();
    }

    public ArrayList<ContactDbItem> getContacts(){
        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        SQLiteDatabase db= dbHelper.getReadableDatabase();
        String selection = "select * from kids_contact where account_id=?";
        String[] selectionArgs = {""+ accountId};
        Cursor cursor = db.rawQuery(selection, selectionArgs);
        ArrayList<ContactDbItem> list=new ArrayList<>();
        if (cursor==null) {
            db.close();
            return list;
        }
        while (cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("contact_id"));
            String name=cursor.getString(cursor.getColumnIndex("contact_name"));
            String lookUpKey=cursor.getString(cursor.getColumnIndex("contact_lookup_key"));
            String photoId=cursor.getString(cursor.getColumnIndex("item_photo_id"));
            byte[] icon = cursor.getBlob(cursor.getColumnIndex("contact_icon"));
            // A row without an icon blob gives a null Bitmap instead of calling the decoder.
            Bitmap bitmap=(icon!=null)?BitmapFactory.decodeByteArray(icon, 0, icon.length):null;
            ContactDbItem item = new ContactDbItem(id,name,bitmap,lookUpKey,photoId);
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * 向数据库添加新联系人
     * @param db 数据库
     * @param item 联系人数据
     * @return 插入结果
     */
    private boolean insertContact(SQLiteDatabase db,ContactDbItem item){
        int accountId=KidsModeManager.getInstance().getKidsAccountId();

        ContentValues values = new ContentValues();
        values.put("contact_id", item.getId());
        values.put("contact_name", item.getName());
        values.put("contact_lookup_key", item.getLookupKey());
        values.put("item_photo_id", item.getItemPhotoId());

        values.put("account_id", accountId);
        // Without an icon the contact_icon column is not set, so getContacts later reads a null
        // blob and returns a null Bitmap.
        if (item.getIcon()!=null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap bitmap=item.getIcon();
            // Icons are stored as PNG bytes, the format that BitmapFactory decodes again in
            // getContacts.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put("contact_icon", out.toByteArray());
        }
        long result=-1;
        try {
            result = db.insert("kids_contact", null, values);
        }catch (SQLiteFullException e){
            Log.e("KidsModeDbOperator","addSqlContact: "+e.toString());
        }
        if (result!=-1) {
            Log.d("KidsModeDbOperator","insert accountId["+accountId+"] kids_contact success:" + result);
            return true;
        }else {
            Log.e("KidsModeDbOperator","insert accountId["+accountId+"] kids_contact failed!!!");
            return false;
        }
    }

    /**
     * 更新联系人
     * @param item 更新的联系人
     * @return 更新结果
     */
    public boolean updateContact(ContactDbItem item){
        // Opens its own database for one row update and returns the helper's result.
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        boolean success=updateContactRow(db,item);
        db.close();
        return success;
    }

    /**
     * 修改联系人信息
     * @param db 数据库
     * @param item 联系人数据
     * @return 更新结果
     */
    private boolean updateContactRow(SQLiteDatabase db, ContactDbItem item){
        ContentValues values = new ContentValues();
        values.put("contact_name", item.getName());
        values.put("contact_lookup_key", item.getLookupKey());
        values.put("item_photo_id", item.getItemPhotoId());

        // When the item has no icon the column is left out of values, so the stored icon is kept
        // rather than cleared.
        if (item.getIcon()!=null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap bitmap=item.getIcon();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put("contact_icon", out.toByteArray());
        }

        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        // Matching on both contact id and account id keeps an update from touching the same
        // contact id stored for another account.
        String selection = "contact_id=? and account_id=?";
        String[] selectionArgs = {String.valueOf(item.getId()),""+accountId};
        long result=-1;
        try {
            result = db.update("kids_contact", values,
                    selection, selectionArgs);
        }catch (SQLiteFullException e){
            Log.e("KidsModeDbOperator","updateSqlContact: "+e.toString());
        }
        // update returns the count of changed rows, so 0 when no row matched. That is not -1, so
        // it still counts as success.
        if (result!=-1) {
            Log.d("KidsModeDbOperator","update accountId["+accountId+"] kids_contact success:" + result);
            return true;
        }else {
            Log.e("KidsModeDbOperator","update accountId["+accountId+"] kids_contact failed!!!");
            return false;
        }
    }

    /**
     * 从数据库删除联系人
     * @param id 联系人id
     */
    public void deleteContact(Long id){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        deleteContactRow(db,id);
        db.close();
    }

    /**
     * 从数据库删除联系人
     * @param db 数据库
     * @param id 联系人id
     */
    private void deleteContactRow(SQLiteDatabase db, Long id){
        // Deletes by contact id within the current account only. The caller owns the database and
        // closes it.
        String selection = "contact_id=? and "
                + "account_id=?";
        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        String[] selectionArgs = {""+id, ""+ accountId};
        int del=db.delete("kids_contact", selection, selectionArgs);
        Log.d("KidsModeDbOperator", "del "+ del +" row.["+id+", "+accountId+"]");
    }

}
