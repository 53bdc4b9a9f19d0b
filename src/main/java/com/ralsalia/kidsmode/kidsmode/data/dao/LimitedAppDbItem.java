/*
 * Mutable record of one limited app for one account: its package and class name, the group it
 * belongs to, and usage bookkeeping made of a day string, that day's total and remaining time, a
 * time-period string and a start timestamp. Every field has a plain getter and setter with no
 * checks, so values are kept exactly as given and nothing here ties the group or account id to
 * another record.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

public class LimitedAppDbItem {
    private String packageName;
    private String className;
    private int groupId;
    /**
     * The day is stored as a plain String; no format is checked or parsed here.
     */
    private String lastUsageDay;
    private long lastDayTotalUsageTime;
    /**
     * Kept as text only; this class never turns it into a Period.
     */
    private String lastTimePeriod;
    private long lastDayRemainedUsageTime;
    private long lastStartTime;
    private int accountId;

    /**
     * Takes nine positional arguments, three of them longs split up by a String:
     * lastDayTotalUsageTime comes before lastTimePeriod and lastDayRemainedUsageTime after it.
     * Mixing up the longs still compiles without error.
     */
    public LimitedAppDbItem(String packageName, String className, int groupId, String lastUsageDay,
                            long lastDayTotalUsageTime,  String lastTimePeriod,
                            long lastDayRemainedUsageTime, long lastStartTime, int accountId) {
        this.packageName = packageName;
        this.className = className;
        this.groupId = groupId;
        this.lastUsageDay = lastUsageDay;
        this.lastDayTotalUsageTime = lastDayTotalUsageTime;
        this.lastTimePeriod = lastTimePeriod;
        this.lastDayRemainedUsageTime = lastDayRemainedUsageTime;
        this.lastStartTime = lastStartTime;
        this.accountId = accountId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getLastUsageDay() {
        return lastUsageDay;
    }

    public void setLastUsageDay(String lastUsageDay) {
        this.lastUsageDay = lastUsageDay;
    }

    public long getLastDayTotalUsageTime() {
        return lastDayTotalUsageTime;
    }

    public void setLastDayTotalUsageTime(long lastDayTotalUsageTime) {
        this.lastDayTotalUsageTime = lastDayTotalUsageTime;
    }

    public long getLastDayRemainedUsageTime() {
        return lastDayRemainedUsageTime;
    }

    public void setLastDayRemainedUsageTime(long lastDayRemainedUsageTime) {
        this.lastDayRemainedUsageTime = lastDayRemainedUsageTime;
    }

    public long getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStartTime(long lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getLastTimePeriod() {
        return lastTimePeriod;
    }

    public void setLastTimePeriod(String lastTimePeriod) {
        this.lastTimePeriod = lastTimePeriod;
    }
}
