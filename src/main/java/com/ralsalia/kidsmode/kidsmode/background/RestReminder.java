/*
 * Runs the eye-protection countdown and shows a rest popup when it reaches zero. start seeds the
 * default time if none is stored, records the tick baseline and calls checkRestTime. checkRestTime
 * subtracts the elapsed seconds and requeues message 1002 for 60 s later while the screen is on.
 * Screen off charges the elapsed time and cancels the tick, and screen on restarts the baseline,
 * so time with the screen off is not counted. The static lastRestTime lets other code ask through
 * isResting whether a rest is under way.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;

/**
 * Eye-protection countdown. The protect-eyes time holds the seconds left until rest, with 30 * 60
 * = 1800 s as the default. The last start time holds the last tick time in ms. It ticks every 60
 * s while the screen is on.
 */
public class RestReminder {
    private static final String TAG = "RestReminder";
    /**
     * Static and volatile so every instance and thread sees the last popup time; 0 means no rest
     * recorded.
     */
    private static volatile long lastRestTime = 0;

    private BackgroundService service;
    private KidsModeRepository dataManager;
    private RestScreenReceiver screenReceiver;
    private NotificationContent notification;
    private Handler handler;

    private boolean running = false;
    private boolean screenOn = true;
    private long lastTickTime = -1;

    RestReminder(BackgroundService service) {
        this.service = service;
        dataManager = service.getDataStore();
        notification = service.getNotificationViewBuilder();
    }

    void start() {
        if (!dataManager.isRestReminderOn()) {
            return;
        }

        if (running) {
            return;
        }

        running = true;
        if (handler == null) {
            handler = new RestHandler();
        }

        // -1 marks no stored countdown.
        if (dataManager.getProtectEyesTime() == -1) {
            dataManager.setProtectEyesTime(30 * 60L);
        }

        lastTickTime = System.currentTimeMillis();
        dataManager.setLastProEyeStartTime(lastTickTime);
        checkRestTime();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new RestScreenReceiver();
        service.registerReceiver(screenReceiver, intentFilter);
    }

    void stop() {
        if (!running) {
            return;
        }

        running = false;
        // Removing the pending tick ends the 60 s loop.
        handler.removeMessages(1002);
        notification.clearTitle();
        service.unregisterReceiver(screenReceiver);
    }

    private void checkRestTime() {
        long protectEyeTime = updateProtectEyeTime(dataManager.getProtectEyesTime());
        Log.d(TAG, "onProtectEyeTimeRemain: protectEyeTime:" + protectEyeTime);
        // At zero or below the countdown starts over at 1800 s before the popup opens.
        if (protectEyeTime <= 0) {
            dataManager.setProtectEyesTime(30 * 60L); // Reset the countdown
            lastRestTime = System.currentTimeMillis();
            RestReminderPopupActivity.showRestReminder(service);
        }

        // While the screen is off no tick is queued; the SCREEN_ON broadcast restarts the loop.
        if (screenOn) {
            Message msg = Message.obtain();
            msg.what = 1002;
            handler.sendMessageDelayed(msg, 60000L);
        }
    }

    private long updateProtectEyeTime(long protectEyeTime) {
        long curTime = System.currentTimeMillis();
        long pastMillisSecond = curTime - lastTickTime;
        Log.d(TAG, "updateProtectEyeTime: pastMillisSecond:" + pastMillisSecond);
        // A clock moved backwards charges nothing and only resets the baseline.
        if (pastMillisSecond < 0) {
            lastTickTime = System.currentTimeMillis();
            pastMillisSecond = 0;
        } else {
            lastTickTime = curTime;
        }
        dataManager.setLastProEyeStartTime(lastTickTime);
        // Whole seconds only: 61500 ms elapsed subtracts 61 s, and the remaining 500 ms are lost
        // because lastTickTime has already moved to now.
        protectEyeTime -= (pastMillisSecond / 1000);
        dataManager.setProtectEyesTime(protectEyeTime);
        return protectEyeTime;
    }

    class RestHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + msg.what);
            switch (msg.what) {
                case 1002:
                    // The switch is reread each tick, so turning it off stops the loop within one
                    // minute.
                    if (dataManager.isRestReminderOn()) {
                        checkRestTime();
                    } else {
                        stop();
                    }
                    break;
            }
        }
    }

    class RestScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    screenOn = true;
                    // Resets the baseline so the time spent with the screen off is not subtracted.
                    lastTickTime = System.currentTimeMillis();
                    dataManager.setLastProEyeStartTime(lastTickTime);
                    checkRestTime();
                    break;

                case Intent.ACTION_SCREEN_OFF:
                    screenOn = false;
                    // Charges the time used up to screen off before the tick is cancelled.
                    updateProtectEyeTime(dataManager.getProtectEyesTime());
                    handler.removeMessages(1002);

                    break;
            }
        }
    }

    public static long getLastRestTime() {
        return lastRestTime;
    }

    public static void resetRestTime() {
        lastRestTime = 0;
    }

    /**
     * True while fewer than 90 s have passed since the last rest popup. Example: popup 45 s ago
     * gives 45 < 90, true; after resetRestTime it is false.
     */
    public static boolean isResting() {
        if (getLastRestTime() == 0) {
            return false;
        }
        long remainingTime = (System.currentTimeMillis() - getLastRestTime()) / 1000;
        return remainingTime < 90;
    }
}
