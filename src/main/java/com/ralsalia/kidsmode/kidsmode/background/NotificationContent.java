/*
 * Holds the text the ongoing notification shows and builds its RemoteViews. Each setter updates
 * the held state and then calls UpdateListener.onStateChanged, so the listener can rebuild with
 * buildViews. buildViews picks one of three layouts from the two showing flags.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import android.content.Context;
import android.widget.RemoteViews;

import com.tcl.kidsmode.R;

class NotificationContent {
    private Context context;
    private UpdateListener listener;
    private String timeTitle;
    private String timeValue;
    private String title;
    /**
     * Together with showingTitle this selects the layout in buildViews.
     */
    private boolean showingTime;
    private boolean showingTitle;

    NotificationContent(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void showUsageTime(String timeTitle, String timeValue, boolean alert) {
        this.showingTime = true;
        this.timeTitle = timeTitle;
        this.timeValue = timeValue;
        // alert is passed through only here. Hiding the time or clearing the title always
        // reports false.
        listener.onStateChanged(alert);
    }

    void hideUsageTime() {
        this.showingTime = false;
        this.timeTitle = null;
        this.timeValue = null;
        listener.onStateChanged(false);
    }

    void clearTitle() {
        showingTitle = false;
        title = null;
        listener.onStateChanged(false);
    }

    /**
     * Neither flag gives the default one-line "using" text, both give the two-line layout, time
     * alone gives the usage-time layout and title alone gives the one-line layout with the title.
     */
    RemoteViews buildViews() {
        RemoteViews remoteViews;
        if (!showingTime && !showingTitle) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_1_line);
            remoteViews.setTextViewText(R.id.tv_title,
                    context.getString(R.string.notification_using));
        } else if (showingTime && showingTitle) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_usage_time_2_lines);
            remoteViews.setTextViewText(R.id.tv_time_title, timeTitle);
            remoteViews.setTextViewText(R.id.tv_time_value, timeValue);
            remoteViews.setTextViewText(R.id.tv_title, title);
        } else if (showingTime) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_usage_time);
            remoteViews.setTextViewText(R.id.tv_time_title, timeTitle);
            remoteViews.setTextViewText(R.id.tv_time_value, timeValue);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_1_line);
            remoteViews.setTextViewText(R.id.tv_title, title);
        }

        return remoteViews;
    }

    /**
     * Called after every state change, with alert true only when showUsageTime was called with
     * true.
     */
    interface UpdateListener {
        void onStateChanged(boolean alert);
    }
}
