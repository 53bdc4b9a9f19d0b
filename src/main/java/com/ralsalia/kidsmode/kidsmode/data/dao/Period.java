/*
 * Represents a daily time window parsed from text such as "08:00-09:30", keeping both bounds as
 * Dates on one base day so only hour and minute count. Any parse failure leaves both bounds null,
 * which makes the period empty and invalid, and PeriodItems checks isValid before keeping a
 * period. Probe times are reduced to "HH:mm" the same way and compared in milliseconds, inclusive
 * at both ends.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class Period implements Parcelable,Cloneable{
    public final static String TAG = "Period";
    /**
     * Parsing an "HH:mm" string with SimpleDateFormat gives that time on 1 January 1970 in the
     * default time zone, so begin and end share that day.
     */
    private Date begin;
    private Date end;

    /**
     * Splits on "-" and needs exactly two parts: "08:00-09:30" gives "08:00" and "09:30", while
     * "08:00" or "08:00-09:00-10:00" is logged and leaves the period empty.
     */
    public Period(String dbValue) {
        if ((dbValue == null) || "".equals(dbValue)) {
            Log.e(TAG, "Period: empty dbValue");
            return;
        }
        String parts[] = dbValue.split("-");
        if(parts.length != 2) {
            Log.e(TAG, "Period: invalid:" + parts);
            return;
        }
        updatePeriod(parts[0], parts[1]);
    }

    /**
     * Unlike the constructor, a null, empty or badly split value returns before touching the
     * bounds, so the previous window is kept; only a parse failure in the two-argument form clears
     * it.
     */
    public void updatePeriod(String dbValue) {
        if ((dbValue == null) || "".equals(dbValue)) {
            Log.e(TAG, "Period: empty dbValue");
            return;
        }
        String parts[] = dbValue.split("-");
        if(parts.length != 2) {
            Log.e(TAG, "Period: invalid:" + parts);
            return;
        }
        updatePeriod(parts[0], parts[1]);
    }

    /**
     * Begin is assigned before end is parsed, so a failure on end must also reset begin; both
     * catch branches clear both bounds, so no half-set period is left.
     */
    public void updatePeriod(String beginDate, String endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            begin = sdf.parse(beginDate);
        } catch (Exception e) {
            begin = null;
            end = null;
            Log.e(TAG, "updatePeriod: invalid:" + beginDate + ", " + endDate);
            return;
        }

        try {
            end = sdf.parse(endDate);
        } catch (Exception e) {
            begin = null;
            end = null;
            Log.e(TAG, "updatePeriod: invalid:" + beginDate + ", " + endDate);
            return;
        }
    }

    @Override
    public String toString(){
        // Returns null instead of text when a bound is missing; PeriodItems feeds this result into
        // new Period, where null produces an empty period.
        if(begin == null || end == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(getDateStr(begin))
                .append("-")
                .append(getDateStr(end));
        return sb.toString();
    }

    public String getDateStr(Date date) {
        if(date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    /**
     * Formats the probe to "HH:mm" and parses it back, which drops the date, seconds and
     * milliseconds and puts it on the same base day as the bounds. For example, 14:05:37 on any
     * day becomes 14:05 and matches 14:00-15:00. A window like 22:00-06:00 has begin after end and
     * never matches.
     */
    public boolean isInPeriod(Date current) {
        if (current == null || begin == null || end == null) {
            Log.e(TAG, "isInPeriod: some field is null." + current + ", " + begin + ", " + end);
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String nowDate = sdf.format(current);
        Date now = null;
        try {
            now = sdf.parse(nowDate);
        } catch (ParseException e) {
            Log.e(TAG, "isInPeriod: ParseException:" + nowDate);
            return false;
        }
        return (now.getTime() >= begin.getTime()) && (now.getTime() <= end.getTime());
    }

    /**
     * Returns true when this window lies inside the argument, bounds included: this 09:00-10:00
     * inside 08:00-12:00 gives true, while the reverse gives false.
     */
    public boolean isContained(Period period) {
        if (period == null || period.getBegin() == null || period.getEnd() == null || begin == null || end == null) {
            Log.e(TAG, "isInPeriod: some field is null." + period);
            return false;
        }
        return (period.getBegin().getTime() <= begin.getTime()) && (period.getEnd().getTime() >= end.getTime());
    }

    public boolean isInPeriod(String currentTime) {
        if (currentTime == null || begin == null || end == null) {
            Log.e(TAG, "isInPeriod 2: some field is null." + currentTime + ", " + begin + ", " + end);
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date now = null;
        try {
            now = sdf.parse(currentTime);
        } catch (ParseException e) {
            Log.e(TAG, "isInPeriod 2: ParseException:" + currentTime);
            return false;
        }
        return (now.getTime() >= begin.getTime()) && (now.getTime() <= end.getTime());
    }

    /**
     * Requires begin strictly before end, so "09:00-09:00" and "10:00-09:00" are both invalid.
     */
    public boolean isValid() {
        if (isEmpty()) {
            return false;
        }
        return (begin.getTime() < end.getTime());
    }

    public boolean isEmpty() {
        return begin == null && end == null;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null bound is written as -1 and turned back into null by the Parcel constructor, which
        // reads begin first and end second in the same order.
        dest.writeLong(this.begin != null ? this.begin.getTime() : -1);
        dest.writeLong(this.end != null ? this.end.getTime() : -1);
    }

    protected Period(Parcel in) {
        long tmpBegin = in.readLong();
        this.begin = tmpBegin == -1 ? null : new Date(tmpBegin);
        long tmpEnd = in.readLong();
        this.end = tmpEnd == -1 ? null : new Date(tmpEnd);
    }

    public static final Parcelable.Creator<Period> CREATOR
            = new Parcelable.Creator<Period>() {
        @Override
        public Period createFromParcel(Parcel source) {
            return new Period(source);
        }

        @Override
        public Period[] newArray(int size) {
            return new Period[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Period)) {  // 类型检查
            return false;
        }
        Period p = (Period) obj;
        // Compares only the "HH:mm" text of each bound, so Dates differing in seconds or date are
        // still equal. Two empty periods are equal.
        return Objects.equals(getDateStr(this.begin), getDateStr(p.begin)) && Objects.equals(getDateStr(this.end), getDateStr(p.end));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDateStr(begin), getDateStr(end));
    }

    @Override
    public Object clone() {
        Period o = null;
        try {
            o = (Period)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
