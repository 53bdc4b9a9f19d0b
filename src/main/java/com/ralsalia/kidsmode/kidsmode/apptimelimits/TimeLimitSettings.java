package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsalia.kidsmode.kidsmode.data.dao.Period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Parcelable holding a list of periods, the daily length in minutes (-1 for none) and per-day
 * usage values (seven entries when built with the no-argument constructor).
 */
public class TimeLimitSettings implements Parcelable {
    private ArrayList<Period> periods;
    private long minutes;
    private long[] usageTimes = new long[7];

    public static final Parcelable.Creator<TimeLimitSettings> CREATOR = new Parcelable.Creator<TimeLimitSettings>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it from
         * the given Parcel whose data had previously been written by
         * Parcelable.writeToParcel().
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public TimeLimitSettings createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public TimeLimitSettings[] newArray(int size) {
            return createArray(size);
        }

        public TimeLimitSettings fromParcel(Parcel in) {
            return new TimeLimitSettings(in);
        }

        public TimeLimitSettings[] createArray(int size) {
            return new TimeLimitSettings[size];
        }
    };

    public TimeLimitSettings() {
    }

    /**
     * The read order must match writeToParcel: periods, then minutes, then the usage array.
     */
    protected TimeLimitSettings(Parcel in) {
        periods = new ArrayList<>();
        in.readList(periods, Period.class.getClassLoader());
        minutes = in.readLong();
        usageTimes = in.createLongArray();
    }


    /**
     * The list and the array are kept by reference, so later changes by the caller show through.
     */
    public TimeLimitSettings(ArrayList<Period> periods, long minutes, long[] usageTimes){
        this.periods = periods;
        this.minutes = minutes;
        this.usageTimes = usageTimes;
    }
    public ArrayList<Period> getPeriods(){
        return periods;
    }

    public long getMinutes(){
        return minutes;
    }

    public long[] getUsageTimes(){
        return usageTimes;
    }

    public void setUsageTimes(long[] usageTimes){
        this.usageTimes = usageTimes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeList(periods);
        dest.writeLong(minutes);
        dest.writeLongArray(usageTimes);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }

        if (!(obj instanceof TimeLimitSettings)){
            return false;
        }

        TimeLimitSettings other = (TimeLimitSettings) obj;
        boolean weekUsageChanged = false;
        boolean periodChanged = false;

        // The loop runs over this array's length, so the other array must be at least as long.
        // When either array is null, usage is not compared; only both being null counts as equal.
        if (usageTimes != null && other.usageTimes != null){
            for(int i = 0; i < usageTimes.length; i++){
                if (usageTimes[i] != other.usageTimes[i]){
                    weekUsageChanged = true;
                }
            }
        }

        // Periods are compared by size and then element by element with Period.equals. When either
        // list is null, periods are not compared; only both being null counts as equal.
        if (periods != null && other.periods != null){
            if (periods.size() != other.getPeriods().size()){
                periodChanged = true;
            } else {
                for (int i = 0; i < periods.size(); i++){
                    Period oldPeriod = periods.get(i);
                    Period newPeriod = other.getPeriods().get(i);
                    if (!oldPeriod.equals(newPeriod)){
                        periodChanged = true;
                    }
                }
            }
        }
        return minutes == other.minutes && !periodChanged && !weekUsageChanged
                && (periods == null) == (other.periods == null) && (usageTimes == null) == (other.usageTimes == null);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(periods, minutes) * 31 + Arrays.hashCode(usageTimes);
    }
}
