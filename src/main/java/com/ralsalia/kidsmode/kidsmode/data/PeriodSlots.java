package com.ralsalia.kidsmode.kidsmode.data;

/**
 * The seven weekdays, Monday first. Each entry is a plain SQL column name, used as it is in
 * usage_time and as the suffix of the time_ and period_ columns of limited_app_group.
 */
public class PeriodSlots {
    public static final String[] WEEK_DAYS = new String[]{
            "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"
    };
}
