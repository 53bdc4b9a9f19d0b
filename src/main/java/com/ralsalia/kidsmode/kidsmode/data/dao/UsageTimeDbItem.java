/*
 * Holds usage-time bookkeeping: a map from String keys to Long times, the last usage day as text,
 * that day's total and remaining times, and a start timestamp. Every value except the start
 * timestamp has a setter, and none of the values is checked.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

import java.util.HashMap;

public class UsageTimeDbItem {
    /**
     * The map is stored by reference and returned as is, so edits through the getter change this
     * item; get on an absent key returns null, which throws if it is unboxed into a long.
     */
    private HashMap<String, Long> weekDayUsageTimeMap;
    private String lastUsageDay;
    private long lastDayTotalUsageTime;
    private long lastDayRemainedUsageTime;
    private long lastStartTime;

    /**
     * The three longs have the same type and are positional, so swapping two of them still
     * compiles without error.
     */
    public UsageTimeDbItem(HashMap<String, Long> weekDayUsageTimeMap,
                           String lastUsageDay,
                           long lastDayTotalUsageTime,
                           long lastDayRemainedUsageTime,
                           long lastStartTime) {
        this.weekDayUsageTimeMap = weekDayUsageTimeMap;
        this.lastUsageDay = lastUsageDay;
        this.lastDayTotalUsageTime = lastDayTotalUsageTime;
        this.lastDayRemainedUsageTime = lastDayRemainedUsageTime;
        this.lastStartTime = lastStartTime;
    }

    public HashMap<String, Long> getWeekDayUsageTimeMap() {
        return weekDayUsageTimeMap;
    }

    public void setWeekDayUsageTimeMap(HashMap<String, Long> weekDayUsageTimeMap) {
        this.weekDayUsageTimeMap = weekDayUsageTimeMap;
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
}
