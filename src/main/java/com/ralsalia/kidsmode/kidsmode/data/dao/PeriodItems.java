/*
 * Holds a list of Period windows, built from comma-separated text or copied from another list, and
 * keeps only valid periods. It answers whether an "HH:mm" time falls in any window and prints the
 * list back as text. It is also Parcelable, so whole schedules can travel inside
 * LimitedAppGroupDbItem.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public class PeriodItems implements Parcelable {
    private final static String TAG = "PeriodItems";

    /**
     * This field is package-private and getPeriods returns it live, so changes made through that
     * list or through setPeriods skip the validity check the constructors apply.
     */
    ArrayList<Period> periods;

    public PeriodItems() {
        periods = new ArrayList<Period>();
    }

    public PeriodItems(String dbVal) {
        this();
        if ((dbVal == null) || "".equals(dbVal)) {
            return;
        }

        // For example, "08:00-09:00,10:00-09:00" keeps only 08:00-09:00; the second entry is
        // dropped because its end comes before its begin.
        String[] segments = dbVal.split(",");
        for (int i = 0; i < segments.length; i++) {
            Period p = new Period(segments[i]);
            if (p.isValid()) {
                periods.add(p);
            } else {
                Log.e(TAG, "PeriodItems: invalid dbVal:" + dbVal);
            }
        }
    }

    public PeriodItems(ArrayList<Period> periodItemsArrayList) {
        this();
        if (periodItemsArrayList == null) {
            return;
        }

        for (int i = 0; i < periodItemsArrayList.size(); i++) {
            // Each entry is rebuilt from its text instead of reusing the caller's object, so the
            // result shares no Period with the argument; an empty entry prints as null and is then
            // dropped as invalid.
            Period p = new Period(periodItemsArrayList.get(i).toString());
            if (p.isValid()) {
                periods.add(p);
            } else {
                Log.e(TAG, "PeriodItems: invalid list:" + periodItemsArrayList);
            }
        }
    }


    public int size() {
        return periods.size();
    }

    public boolean isInPeriods(String currentTime) {
        if (periods.size() == 0) {
            return false;
        }
        for (Period period : periods) {
            if (period.isInPeriod(currentTime))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        if (periods.size() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < periods.size(); i++) {
            Period p = periods.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(p.toString());
        }
        return sb.toString();
    }

    public String toStringNewLine(){
        if (periods.size() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < periods.size(); i++) {
            Period p = periods.get(i);
            // A line break follows the separator before the entries at index 2, 4 and so on, so A,
            // B, C print as "A, B, \nC", two per line.
            if (i > 0) {
                sb.append(", ");
                if (i % 2 == 0) {
                    sb.append("\n");
                }
            }
            sb.append(p.toString());
        }
        return sb.toString();
    }

    public ArrayList<Period> getPeriods() {
        return periods;
    }

    public void setPeriods(ArrayList<Period> periods) {
        this.periods = periods;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as -1 and comes back null from createTypedArrayList, because the
        // Parcel constructor does not call this().
        dest.writeTypedList(this.periods);
    }

    protected PeriodItems(Parcel in) {
        this.periods = in.createTypedArrayList(Period.CREATOR);
    }

    public static final Parcelable.Creator<PeriodItems> CREATOR = new Parcelable.Creator<PeriodItems>() {
        @Override
        public PeriodItems createFromParcel(Parcel source) {
            return new PeriodItems(source);
        }

        @Override
        public PeriodItems[] newArray(int size) {
            return new PeriodItems[size];
        }
    };
}
