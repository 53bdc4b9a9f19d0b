package com.ralsalia.kidsmode.common;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;

public class AppInitializer {

    /**
     * Sets up the app-wide state the screens read; later calls find it ready.
     */
    public static void initialize(Context context) {
        KidsModeManager.getInstance();
        ServiceLocator.getInstance().getAppConfig(2);
    }

    /**
     * The package last brought to the front in the past minute, from the usage stats; null when
     * none is known.
     */
    public static String getTopPackage(Context context) {
        UsageStatsManager usageStatsManager =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(now - 60 * 1000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String topPackage = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                topPackage = event.getPackageName();
            }
        }
        return topPackage;
    }
}
