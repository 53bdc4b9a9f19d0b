/*
 * Keeps the app_white_list table, a list of package and class name pairs per kids account. Reads
 * and single removals use the account id that KidsModeManager returns at call time.
 * updateWhiteList syncs stored rows to a new list by comparing pkg_name and cls_name pairs,
 * deleting pairs that are gone and inserting new ones on one open database. The private insert and
 * delete helpers take a database that the caller opens and closes. removeAppsByPackage and
 * clearWhiteListByAccount do not use the current account.
 */
package com.ralsalia.kidsmode.kidsmode.data.limitedapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeDbHelper;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;

import java.util.ArrayList;

public class WhiteListDbOperator {
    private KidsModeDbHelper dbHelper;

    public  WhiteListDbOperator(KidsModeDbHelper kidsModeDbHelper){
        this.dbHelper=kidsModeDbHelper;
    }

    /**
     * 获取当前账户白名单
     * @return 白名单列表
     */
    public ArrayList<WhiteListAppItem> getWhiteList() {
        // Builds a WhiteListAppItem from each row of the current account. Returns an empty list,
        // never null, when the cursor is null or has no rows.
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        String selection = "select * from app_white_list where account_id=?";
        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        String[] selectionArgs = {""+ accountId};
        Cursor cursor = db.rawQuery(selection, selectionArgs);
        ArrayList<WhiteListAppItem> list=new ArrayList<>();
        if (cursor==null) {
            db.close();
            return list;
        }
        while (cursor.moveToNext()) {
            String pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
            String clsName = cursor.getString(cursor.getColumnIndex("cls_name"));
            WhiteListAppItem item = new WhiteListAppItem(pkgName,clsName);
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * DB添加白名单
     * @param db db
     * @param pkgName 应用包名
     * @param clsName 类名
     * @return 添加结果
     */
    private boolean insertWhiteList(SQLiteDatabase db, String pkgName, String clsName){
        // Inserts one pair for the current account. A SQLiteFullException is logged and gives
        // false, and other exceptions reach the caller.
        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        ContentValues values = new ContentValues();
        values.put("pkg_name", pkgName);
        values.put("cls_name", clsName);
        values.put("account_id", accountId);

        long result=-1;
        try {
            result = db.insert("app_white_list", null, values);
        }catch (SQLiteFullException e){
            Log.e("KidsModeDbOperator","addSqlWhiteList: "+e.toString());
        }
        if (result!=-1) {
            Log.d("KidsModeDbOperator","insert accountId["+accountId+"] app_white_list success:" + result);
            return true;
        }else {
            Log.e("KidsModeDbOperator","insert accountId["+accountId+"] app_white_list failed!!!");
            return false;
        }
    }

    /**
     * 删除白名单
     * @param pkgName 应用包名
     * @param clsName 类名
     */
    public void removeApp(String pkgName,String clsName){
        // Opens a database only for this single delete and closes it right after.
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        deleteWhiteListApp(db, pkgName, clsName);
        db.close();
    }

    private void deleteWhiteListApp(SQLiteDatabase db,String pkgName,String clsName){
        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        // A row is removed only when package, class and account all match, so the same pair kept
        // for another account remains.
        String pkgWhere = "pkg_name=? and "
                +"cls_name=? and "
                +"account_id=?";
        String[] pkgWhereArgs = {pkgName,clsName,""+ accountId};
        int del=db.delete("app_white_list", pkgWhere, pkgWhereArgs);
        Log.d("KidsModeDbOperator", "del "+ del +" row.["+pkgName+", "+clsName+", "+accountId+"]");
    }

    /**
     * Deletes the package's rows for every account, not just the current one, and matches any
     * class name.
     */
    public void removeAppsByPackage(String pkgName){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        String pkgWhere = "pkg_name=? ";
        String[] pkgWhereArgs = {pkgName};
        int del=db.delete("app_white_list", pkgWhere, pkgWhereArgs);
        Log.d("KidsModeDbOperator", "del "+ del +" row.["+pkgName+"] without account");
        db.close();
    }

    /**
     * 清空白名单
     */
    public void clearCurrentAccountWhiteList(){
        // Deletes every white-list row of the current kids account. updateWhiteList calls this
        // when given an empty list.
        int accountId=KidsModeManager.getInstance().getKidsAccountId();
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        int del=db.delete("app_white_list",
                "account_id=?",
                new String[]{""+accountId});
        Log.d("KidsModeDbOperator", "all del white list app["+accountId+"] "+ del +" row.");
        db.close();
    }

    /**
     * Same delete as clearCurrentAccountWhiteList but for an account id the caller supplies.
     */
    public void clearWhiteListByAccount(int accountId){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        int del=db.delete("app_white_list",
                "account_id=?",
                new String[]{""+accountId});
        Log.d("KidsModeDbOperator", "all del white list app["+accountId+"] "+ del +" row.");
        db.close();
    }
    /**
     * 更新白名单，新名单由参数列表获取
     * @param newWhiteList 新白名单
     */
    public void updateWhiteList(ArrayList<WhiteListAppItem> newWhiteList){
        // A null list leaves the table unchanged, while an empty list clears the current account's
        // white list.
        if (newWhiteList==null) return;
        if (newWhiteList.size()==0){
            clearCurrentAccountWhiteList();
            return;
        }
        // Read before the writable database is opened, since getWhiteList opens and closes its own
        // database.
        ArrayList<WhiteListAppItem> oldWhiteList=getWhiteList();
        boolean found=false;
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        for (int i=0;i<oldWhiteList.size();i++){
            WhiteListAppItem oldItem=oldWhiteList.get(i);
            for (int j=0;j<newWhiteList.size();j++){
                WhiteListAppItem newItem=newWhiteList.get(j);
                // Two items match only when both package and class names are equal. getPkgName and
                // getClsName of each new item must not be null, since equals is called on them.
                if (newItem.getPkgName().equals(oldItem.getPkgName())&&
                        newItem.getClsName().equals(oldItem.getClsName())){
                    found=true;
                    break;
                }
            }
            if (!found){
                deleteWhiteListApp(db,oldItem.getPkgName(),oldItem.getClsName());
                oldWhiteList.remove(oldItem);
                // Steps i back after the removal so the element that shifted into this index is
                // still checked.
                i--;
            }else {
                found=false;
            }
        }

        // For example, stored {A/x, B/y} and new {B/y, C/z} delete A/x in the first pass and
        // insert only C/z here.
        for (int i=0;i<newWhiteList.size();i++){
            WhiteListAppItem newItem=newWhiteList.get(i);
            for (int j=0;j<oldWhiteList.size();j++){
                WhiteListAppItem oldItem=oldWhiteList.get(j);
                if (newItem.getPkgName().equals(oldItem.getPkgName())&&
                        newItem.getClsName().equals(oldItem.getClsName())){
                    found=true;
                    break;
                }
            }
            if (!found){
                // The boolean from insertWhiteList is not checked. A failed insert shows up only
                // in the log.
                insertWhiteList(db,newItem.getPkgName(),newItem.getClsName());
            }else {
                found=false;
            }
        }
        db.close();
    }

}
