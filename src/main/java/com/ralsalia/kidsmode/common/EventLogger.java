/*
 * Writes event strings to logcat at info level under tag EventLogger.
 */
package com.ralsalia.kidsmode.common;

import android.util.Log;

public class EventLogger {
    public static void logEvent(String event) {
        Log.i("EventLogger", event);
    }
}
