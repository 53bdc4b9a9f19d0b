/*
 * Gives the rest of the app one entry point to the kids mode database. The constructor builds a
 * single KidsModeDbHelper and hands it to seven operators, one each for accounts, white-listed
 * apps, contacts, overall usage time, account settings, limited apps and limited app groups.
 * Almost every method forwards its arguments unchanged to one operator call. Most limited-app
 * calls keyed by package name first reject a null or empty name and return a fixed default without
 * touching the database. getLimitedAppGroups has logic of its own: it deletes groups that have no
 * apps before returning the list.
 */
package com.ralsalia.kidsmode.kidsmode.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralsalia.kidsmode.kidsmode.ContactIconFactory;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountSettingsDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.PeriodItems;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.kidsmode.data.limitedapp.AccountOperator;
import com.ralsalia.kidsmode.kidsmode.data.limitedapp.AccountSettingsDbOperator;
import com.ralsalia.kidsmode.kidsmode.data.limitedapp.ContactDbOperator;
import com.ralsalia.kidsmode.kidsmode.data.limitedapp.KidsModeDbOperator;
import com.ralsalia.kidsmode.kidsmode.data.limitedapp.LimitedAppDbOperator;
import com.ralsalia.kidsmode.kidsmode.data.limitedapp.LimitedAppGroupDbOperator;
import com.ralsalia.kidsmode.kidsmode.data.limitedapp.WhiteListDbOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides an API to access the application database for settings, usage times, whitelist
 * applications and contacts.
 */
public class KidsModeRepository {
    /**
     * Kept so it can be passed to the usage operator, and the helper is built from it.
     */
    private Context context;
    /**
     * A single helper shared by every operator below, so they all work on the same database file.
     */
    private KidsModeDbHelper dbHelper;

    private AccountOperator accountOperator;

    private WhiteListDbOperator whiteListOperator;
    private ContactDbOperator contactOperator;

    /**
     * Handles the overall usage time records and, unlike the other operators, is also given the
     * Context.
     */
    private KidsModeDbOperator usageOperator;
    private AccountSettingsDbOperator settingsOperator;

    private LimitedAppDbOperator limitedAppOperator;
    private LimitedAppGroupDbOperator limitedAppGroupOperator;

    /**
     * The helper's constructor does not open the database, since SQLiteOpenHelper creates or
     * upgrades the file on the first getReadableDatabase or getWritableDatabase call.
     */
    public KidsModeRepository(Context context) {
        this.context = context;
        this.dbHelper = new KidsModeDbHelper(this.context);

        accountOperator = new AccountOperator(dbHelper);

        whiteListOperator = new WhiteListDbOperator(dbHelper);
        contactOperator = new ContactDbOperator(dbHelper);

        usageOperator = new KidsModeDbOperator(dbHelper, this.context);
        settingsOperator = new AccountSettingsDbOperator(dbHelper);

        limitedAppOperator = new LimitedAppDbOperator(dbHelper);
        limitedAppGroupOperator = new LimitedAppGroupDbOperator(dbHelper);
    }

    /**
     * Returns the new account's id, or 0 when the insert fails or the row cannot be read back.
     */
    public int createAccount(String userName, Bitmap image, String kidBirthday, int themeGroup) {
        return accountOperator.createAccount(userName, image, kidBirthday, themeGroup);
    }

    /**
     * True only when at least one account row with that id was deleted; rows in the other tables
     * are not touched by this call.
     */
    public boolean deleteAccount(int accountId) {
        return accountOperator.deleteAccount(accountId);
    }

    /**
     * A null image clears the stored photo rather than keeping the old one.
     */
    public boolean updateAccount(int accountId, String userName, Bitmap image, String kidBirthday,
            int themeGroup) {
        return accountOperator.updateAccount(accountId, userName, image, kidBirthday, themeGroup);
    }

    /**
     * Returns null when no account has this id; with a non-null factory, a missing or undecodable
     * photo is replaced by a generated avatar.
     */
    public AccountDbItem getAccount(int accountId, ContactIconFactory factory) {
        return accountOperator.getAccount(accountId, factory);
    }

    /**
     * Never null; an empty table gives an empty list.
     */
    public ArrayList<AccountDbItem> getAllAccounts(ContactIconFactory factory) {
        return accountOperator.getAllAccounts(factory);
    }

    /**
     * Returns the list of all white listed apps
     */
    public ArrayList<WhiteListAppItem> getWhiteListApps() {
        return whiteListOperator.getWhiteList();
    }

    /**
     * Removes one entry identified by package and class name.
     */
    public void deleteWhiteListApp(String pkgName, String cls) {
        whiteListOperator.removeApp(pkgName, cls);
    }

    /**
     * Goes through removeAppsByPackage, so it needs only the package name, unlike the
     * deleteWhiteListApp overloads that also take a class name.
     */
    public void removeWhiteListApp(String pkgName) {
        whiteListOperator.removeAppsByPackage(pkgName);
    }

    public void clearWhiteList(int accountId){
        whiteListOperator.clearWhiteListByAccount(accountId);
    }

    /**
     * Removes a single app from the current account's white list
     */
    public void deleteWhiteListApp(WhiteListAppItem app) {
        // Delegates to the two-string overload with the item's package and class names.
        deleteWhiteListApp(app.getPkgName(), app.getClsName());
    }

    /**
     * Replaces the list of all white listed apps
     */
    public void replaceWhiteListApps(ArrayList<WhiteListAppItem> newList) {
        whiteListOperator.updateWhiteList(newList);
    }

    /**
     * Takes an explicit account id, while getContacts and replaceContacts take none.
     */
    public void clearContacts(int accountId) {
        contactOperator.clearContactsByAccount(accountId);
    }

    /**
     * Replaces the list of all white listed contacts
     */
    public void replaceContacts(ArrayList<ContactDbItem> contacts) {
        contactOperator.updateContacts(contacts);
    }

    /**
     * Returns the list of all white listed contacts
     */
    public ArrayList<ContactDbItem> getContacts() {
        return contactOperator.getContacts();
    }

    public boolean updateContact(ContactDbItem contactDbItem){
        return contactOperator.updateContact(contactDbItem);
    }

    /**
     * The id is a boxed Long and is passed to deleteContact as is, with no null check here.
     */
    public void removeContact(Long contactId){
        contactOperator.deleteContact(contactId);
    }

    /**
     * The day index selects the record to write and is not validated here.
     */
    public void saveUsageTime(int dayIndex, long usageTime) {
        usageOperator.setUsageTime(dayIndex, usageTime);
    }

    public List<Long> getUsageDates() {
        return usageOperator.getAllUsageTimes();
    }

    public long getUsageTime(int dayIndex) {
        return usageOperator.getUsageTime(dayIndex);
    }

    /**
     * Takes a day index, as KidsModeUtils.getCurrentDayIndex gives it, and a group id, unlike the
     * package-keyed limited app calls below.
     */
    public long getLimitedAppQuota(int dayIndex, int groupId) {
        // Despite this method's name, the value comes from the operator's getUsageTime for that
        // day and group.
        return limitedAppOperator.getUsageTime(dayIndex, groupId);
    }

    /**
     * Uses the same day and group keys as getLimitedAppQuota but returns the period items instead
     * of a time.
     */
    public PeriodItems getPeriodItems(int dayIndex, int groupId) {
        return limitedAppOperator.getPeriodItems(dayIndex, groupId);
    }

    /**
     * Returns true if usage date is otherwise empty
     */
    public boolean isUsageTimeEmpty() {
        return usageOperator.isUsageTimeEmpty();
    }

    /**
     * Clears all usage dates and sets date to today and usage time to 0
     */
    public void createUsageTime() {
        usageOperator.createUsageTime();
    }

    /**
     * Passes an account id to deleteUsageTime.
     */
    public void removeUsageRecord(int accountId){
        usageOperator.deleteUsageTime(accountId);
    }

    /**
     * Returns usage date in the format YYYYMMDD
     */
    public String getLastUsageDate() {
        return usageOperator.getLastUseDay();
    }

    /**
     * Unlike the package-keyed setters below, a null or empty name is not filtered here.
     */
    public String getLimitedAppLastUsageDay(String pkgName) {
        return limitedAppOperator.getLastUsageDay(pkgName);
    }

    /**
     * Returns usage time in seconds
     */
    public long getTotalUsageTime() {
        return usageOperator.getLastDayTotalUsageTime();
    }

    public void setTotalUsageTime(long usageTime) {
        usageOperator.setLastDayTotalUsageTime(usageTime);
    }

    /**
     * Sets usage time in seconds
     */
    public void setRemainedUsageTime(long usageTime) {
        usageOperator.setLastDayRemainedUsageTime(usageTime);
    }

    /**
     * Returns usage start time in milliseconds
     */
    public long getLastStartTime() {
        return usageOperator.getLastStartTime();
    }

    /**
     * Sets usage start time in milliseconds
     */
    public void setLastStartTime(long startTime) {
        usageOperator.setLastStartTime(startTime);
    }

    /**
     * A null or empty package name is silently ignored, as in the three setters that follow:
     * nothing is written and no error is reported.
     */
    public void setLimitedAppLastStartTime(String pkgName, long startTime) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        limitedAppOperator.setLastStartTime(pkgName, startTime);
    }

    public void setLimitedAppTotalTime(String pkgName, long usageTime) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        limitedAppOperator.setLastDayTotalUsageTime(pkgName, usageTime);
    }

    public void updateLimitedAppPeriod(String pkgName, String period) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        limitedAppOperator.setLastTimePeriod(pkgName, period);
    }

    public void setLimitedAppRemainedTime(String pkgName, long usageTime) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        limitedAppOperator.setLastDayRemainedUsageTime(pkgName, usageTime);
    }

    /**
     * Returns today's remaining usage time in seconds, or -1 when today has no limit
     */
    public long getRemainedUsageTime() {
        return usageOperator.getTodayRemainedUsageTime();
    }

    /**
     * Returns -1 for a null or empty name without a database call; otherwise the value comes from
     * refreshUsageTime.
     */
    public long getLimitedAppTime(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return -1;
        }
        return limitedAppOperator.refreshUsageTime(pkgName);
    }

    /**
     * Returns an empty PeriodItems, not null, for a missing name, so callers can use the result
     * without a null check.
     */
    public PeriodItems getPeriodItemsByKey(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return new PeriodItems();
        }
        return limitedAppOperator.refreshPeriodItems(pkgName);
    }

    /**
     * Reads the value from getTotalUsageTime and writes it back through setRemainedUsageTime, which
     * goes to a different operator method, so this copies one stored value into another.
     */
    public void refreshUsage(){
        // For example, a stored total of 3600 makes the remained value 3600 as well.
        long usage = getTotalUsageTime();
        setRemainedUsageTime(usage);
    }

    public void addDefaultSettings() {
        settingsOperator.addDefaultSettings();
    }

    /**
     * Settings are removed for one account by id, while the getters and setters below take no
     * account id.
     */
    public void deleteSettings(int accountId) {
        settingsOperator.deleteByAccountId(accountId);
    }

    public AccountSettingsDbItem getAccountSettings() {
        return settingsOperator.getSettings();
    }

    /**
     * Each switch getter and setter below pairs one to one with a settingsOperator method.
     */
    public boolean isBlockMessageOn() {
        return settingsOperator.isBlockMsgSwitch();
    }

    public void setBlockMessageOn(boolean value) {
        settingsOperator.setBlockMsgSwitch(value);
    }

    public boolean isRestReminderOn() {
        return settingsOperator.isRestEyesSwitch();
    }

    public void setRestReminderOn(boolean value) {
        settingsOperator.setRestEyesSwitch(value);
    }

    public long getProtectEyesTime() {
        return settingsOperator.getProtectEyesTime();
    }

    public void setProtectEyesTime(long seconds) {
        settingsOperator.setProtectEyesTime(seconds);
    }

    public void setLastProEyeStartTime(long startTime) {
        settingsOperator.setLastProEyeStartTime(startTime);
    }

    public boolean isAntiBlueRayOn() {
        return settingsOperator.isAntiBlueRaySwitch();
    }

    public void setAntiBlueRayOn(boolean value) {
        settingsOperator.setAntiBlueRaySwitch(value);
    }

    public boolean isChargeProtectionOn() {
        return settingsOperator.isChargeProtectionSwitch();
    }

    public void setChargeProtectionOn(boolean value) {
        settingsOperator.setChargeProtectionSwitch(value);
    }

    public int getWallpaperId() {
        return settingsOperator.getWallpaperId();
    }

    public void setWallpaperId(int value) {
        settingsOperator.setWallpaperId(value);
    }

    public long addLimitedApp(LimitedAppDbItem limitedAppDbItem) {
        return limitedAppOperator.insertItem(limitedAppDbItem);
    }

    /**
     * This uses queryItemsByGroupWithLimit. getLimitedApps uses queryItemsByGroup, the same call
     * getLimitedAppGroups uses to decide whether a group is empty.
     */
    public ArrayList<LimitedAppDbItem> getLimitedAppsByGroup(int groupId) {
        return limitedAppOperator.queryItemsByGroupWithLimit(groupId);
    }

    public ArrayList<LimitedAppDbItem> getLimitedApps(int groupId) {
        return limitedAppOperator.queryItemsByGroup(groupId);
    }

    public long addLimitedAppGroup(LimitedAppGroupDbItem limitedAppGroupDbItem) {
        return limitedAppGroupOperator.insertGroup(limitedAppGroupDbItem);
    }
    public int updateLimitedAppGroup(LimitedAppGroupDbItem limitedAppGroupDbItem){
        return limitedAppGroupOperator.updateGroup(limitedAppGroupDbItem);
    }

    public int deleteLimitedAppGroup(int groupId) {
        return limitedAppGroupOperator.deleteGroup(groupId);
    }

    /**
     * Reads the groups twice. The first pass deletes every group whose queryItemsByGroup result is
     * null or empty, and the second query returns what remains. For example, with groups 1 and 2
     * where only group 1 has apps, the result holds group 1 alone and group 2 is gone from the
     * database.
     */
    public ArrayList<LimitedAppGroupDbItem> getLimitedAppGroups() {
        ArrayList<LimitedAppGroupDbItem> list = limitedAppGroupOperator.queryAllGroups();
        // A null or empty first result skips the pruning, but the final query still runs.
        if (list != null && list.size() > 0) {
            ArrayList<LimitedAppDbItem> apps;
            for (LimitedAppGroupDbItem groupDbItem : list) {
                apps =  limitedAppOperator.queryItemsByGroup(groupDbItem.getGroupId());
                if (apps == null || apps.size() == 0) {
                    limitedAppGroupOperator.deleteGroup(groupDbItem.getGroupId());
                }
            }
        }
        // Queried again rather than filtered in memory, so the returned list reflects the
        // deletions above.
        return limitedAppGroupOperator.queryAllGroups();
    }

    public int deleteLimitedApps(int groupId, int accountId) {
        // The operator takes ids as strings, so both are converted here; the result is the number
        // of rows deleted by deleteByGroupAndAccount.
        return limitedAppOperator.deleteByGroupAndAccount(String.valueOf(groupId), String.valueOf(accountId));
    }
    /**
     * Ids are converted to strings as in deleteLimitedApps; the package name is passed on
     * unchecked, so null or empty is not filtered here.
     */
    public int deleteLimitedApp(int groupId, int accountId, String packageName){
        return limitedAppOperator.deleteByGroupAccountPackage(String.valueOf(groupId), String.valueOf(accountId), packageName);
    }
    /**
     * The name goes to deleteByPackageName unchecked and without the group and account ids that
     * the other overload passes.
     */
    public int deleteLimitedApp(String packageName) {
        return limitedAppOperator.deleteByPackageName(packageName);
    }

    /**
     * Returns -1 for a null or empty name, matching getLimitedAppTime.
     */
    public long getLimitedAppTotalTime(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return -1;
        }
        return limitedAppOperator.getLastDayTotalUsageTime(pkgName);
    }

    /**
     * Returns an empty string, not null, for a null or empty name.
     */
    public String getLimitedAppLastPeriod(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return "";
        }
        return limitedAppOperator.getLastTimePeriod(pkgName);
    }
}
