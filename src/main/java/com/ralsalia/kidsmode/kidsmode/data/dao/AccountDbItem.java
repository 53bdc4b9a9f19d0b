/*
 * Holds one account record as read-only data: an integer id, a user name, a photo Bitmap, a
 * birthday string and a theme group number are set once in the constructor and only read
 * afterwards, since the class has no setters.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

import android.graphics.Bitmap;

public class AccountDbItem {
    private int accountId;
    private String userName;
    private Bitmap userPhoto;
    private String birthday;
    private int themeGroup;

    public AccountDbItem(int accountId, String userName, Bitmap userPhoto, String birthday, int themeGroup) {
        this.accountId = accountId;
        this.userName = userName;
        this.userPhoto = userPhoto;
        this.birthday = birthday;
        this.themeGroup = themeGroup;
    }

    public Bitmap getUserPhoto() {
        return userPhoto;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getThemeGroup() {
        return themeGroup;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString(){
        // Prints only id and name, so id 3 with name Tom gives "[3:Tom]"; photo, birthday and
        // theme group are left out.
        return "[" + accountId + ":" + userName + "]";
    }
}
