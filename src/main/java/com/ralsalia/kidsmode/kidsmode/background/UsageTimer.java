/*
 * Enforces a daily usage-time limit by keeping the remaining seconds in the repository and
 * charging the wall-clock time that has passed since lastStartTime on each refresh. When the
 * remaining time reaches zero, kids mode is locked and the launcher is shown. startWork registers
 * receivers for screen, clock and local usage-changed broadcasts, and stopWork unregisters them
 * and unlocks. While the screen is interactive, a Handler message re-runs refreshCountdown,
 * normally once a minute. lastStartTime is kept both in memory and in the repository, and every
 * charge moves it to now so no interval is counted twice.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.prevent.ObserverService;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UsageTimer {
    private final static String TAG = "UsageTimer";
    /**
     * True between a successful startWork and stopWork. It stops receivers from being registered
     * twice and makes stopWork and resetTime act only on a running timer.
     */
    private boolean isWorkStarted = false;
    private BackgroundService service;
    private KidsModeRepository usageStore;
    private NotificationContent notifier;
    private Handler timerHandler;
    private LocalDayChangeReceiver dayChangeReceiver;
    /**
     * Makes the five-minute warning dialog appear once per pass through the warning window. It is
     * cleared as soon as a refresh lands outside that window.
     */
    private boolean warnedOnce = false;
    /**
     * Last lock state that was reported, so ObserverService is notified only when the state flips.
     */
    private boolean isLocked = false;
    private PowerManager powerManager;
    private TimeChangeReceiver timeChangeReceiver;
    /**
     * Baseline of the current charging interval in epoch milliseconds. -1 until startWork first
     * sets it.
     */
    private long lastStartTime = -1; // milli second
    private KidsModeManager kidsModeManager;
    /**
     * Used only to format timestamps for logging.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    UsageTimer(BackgroundService service) {
        this.service = service;
        usageStore = service.getDataStore();
        notifier = service.getNotificationViewBuilder();
        kidsModeManager = KidsModeManager.getInstance();
        powerManager = (PowerManager) this.service.getSystemService(Context.POWER_SERVICE);
    }

    void startWork() {
        long remainTime = usageStore.getRemainedUsageTime();
        // A value of -1 from getRemainedUsageTime means no limit, so kids mode is unlocked and no
        // receiver is registered.
        if (remainTime == -1) {
            setKidsModeLocked(false);
            return;
        }

        Log.d(TAG, "startWork: remainTime:" + remainTime);


        // This check comes after the -1 check, so an unlimited day never marks the timer started,
        // and stopWork then returns at once.
        if (isWorkStarted) {
            return;
        }

        isWorkStarted = true;

        if (timerHandler == null) {
            // A no-argument Handler binds to the Looper of the thread calling startWork, so ticks
            // run on that thread.
            timerHandler = new TimerHandler();
        }

        lastStartTime = System.currentTimeMillis();

        usageStore.setLastStartTime(lastStartTime);

        // With the screen off, no countdown runs now; the SCREEN_ON broadcast starts it later.
        if (powerManager.isInteractive()) {
            refreshCountdown();
        }

        // register
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED); //system time change, such as manual change
        timeChangeReceiver = new TimeChangeReceiver();
        service.registerReceiver(timeChangeReceiver, intentFilter);

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("current_day_usage_time_changed");
        dayChangeReceiver = new LocalDayChangeReceiver();
        LocalBroadcastManager.getInstance(service).registerReceiver(dayChangeReceiver, localFilter);
    }

    void stopWork() {
        Log.d(TAG, "stopWork: isWorkStarted:" + isWorkStarted);

        if (!isWorkStarted) {
            return;
        }
        isWorkStarted = false;

        // Stopping always unlocks kids mode and drops any pending tick, so no refresh runs after
        // the receivers are gone.
        setKidsModeLocked(false);
        timerHandler.removeMessages(TimerHandler.MSG_COUNTDOWN);
        notifier.hideUsageTime();
        service.unregisterReceiver(timeChangeReceiver);
        LocalBroadcastManager.getInstance(service).unregisterReceiver(dayChangeReceiver);
    }

    void resetTime() {
        Log.d(TAG, "resetTime: isWorkStarted:" + isWorkStarted);

        // Delegates to startWork, which may itself return without starting on an unlimited day.
        if (!isWorkStarted) {
            startWork();
            return;
        }

        if (usageStore.getRemainedUsageTime() != -1) {
            // The pending tick is cancelled because refreshCountdown schedules a fresh one.
            // Without that, two ticks could be queued.
            lastStartTime = System.currentTimeMillis();
            usageStore.setLastStartTime(lastStartTime);
            timerHandler.removeMessages(TimerHandler.MSG_COUNTDOWN);
        }

        refreshCountdown();
    }

    private void refreshCountdown() {
        long remainTime = usageStore.getRemainedUsageTime(); // seconds

        Log.d(TAG, "onTimeRemain: remainTime:" + remainTime);
        if (remainTime == -1) {
            notifier.hideUsageTime();
            setKidsModeLocked(false);
            return;
        }

        // Charges the time that has passed and stores the new remaining value before the lock
        // decision is made.
        long remainSecond = updateRemainTime(remainTime);
        if (remainSecond <= 0) {
            notifier.hideUsageTime();
            setKidsModeLocked(true);
            KidsModeNavigator.switchToLauncher(service, KidsModeActivity.class);
        }else {
            String title;
            String content = null;
            boolean showDialog = false;

            setKidsModeLocked(false);

            // The window covers 300 to 359 seconds, so the minute count shown is always 5. For
            // example, 330 s gives 330/60 = 5.
            if (remainSecond < 360 && remainSecond >= 300) {
                // show warning
                title = String.format(service.getString(R.string.usage_time_warning), remainSecond / 60);
                if (!warnedOnce) {
                    warnedOnce = true;
                    showDialog = true;
                }
            } else {
                // Resetting here lets the dialog show again if time is later raised back into the
                // warning window.
                warnedOnce = false;
                title = service.getString(R.string.usage_time_countdown);
                content = formatRemainTime(remainSecond);
            }

            notifier.showUsageTime(title, content, showDialog);

            if (powerManager.isInteractive()) {
                Message message = Message.obtain();
                message.what = TimerHandler.MSG_COUNTDOWN;
                // Ticks come every minute. Once 60 s or less remain, the tick is aimed at zero.
                // For example, 45 s schedules a tick in 45 s, which then finds 0 and locks.
                if(remainSecond > 60) {
                    timerHandler.sendMessageDelayed(message, 60 * 1000);
                }else {
                    timerHandler.sendMessageDelayed(message, remainSecond * 1000);
                }
            }
        }
    }

    private long updateRemainTime(long remainTime) {
        long curTime = System.currentTimeMillis();
        // If the clock has moved backward, this is negative and is clamped below, so nothing is
        // charged.
        long pastMillisSecond = curTime - lastStartTime;
        Log.d(TAG, "updateRemainTime: pastMillisSecond:" + pastMillisSecond);
        lastStartTime = curTime;
        if (pastMillisSecond < 0) {
            pastMillisSecond = 0;
        }

        usageStore.setLastStartTime(lastStartTime);

        // Integer division drops the sub-second remainder, and that remainder is lost because the
        // baseline is already moved to curTime. For example, remaining 600 s and 61,500 ms elapsed
        // give 600 - 61 = 539 s.
        long newRemainTime = remainTime - pastMillisSecond / 1000;
        if (newRemainTime < 0) {
            // Clamped at zero so the stored value never goes negative.
            newRemainTime = 0;
        }

        usageStore.setRemainedUsageTime(newRemainTime);
        return newRemainTime;
    }

    private String formatRemainTime(long remainSecond) {
        StringBuilder stringBuilder = new StringBuilder();
        // Seconds under a full minute are dropped. For example, 3725 s gives 62 min, so h=1 and
        // m=2, producing "1 h 2 min " with a trailing space. Under 60 s the result is an empty
        // string.
        long remainMinutes = remainSecond / 60;
        long h = remainMinutes / 60;
        long m = remainMinutes % 60;

        if (h != 0) {
            stringBuilder.append(h);
            stringBuilder.append(" ");
            stringBuilder.append(service.getString(R.string.hour_shortening));
            stringBuilder.append(" ");
        }

        if (m != 0) {
            stringBuilder.append(m);
            stringBuilder.append(" ");
            stringBuilder.append(service.getString(R.string.minute_shortening));
            stringBuilder.append(" ");
        }

        return stringBuilder.toString();
    }

    private class TimerHandler extends Handler {

        /**
         * The only message this handler acts on; other what values are ignored.
         */
        static final int MSG_COUNTDOWN = 1001;

        @Override
        public void handleMessage(Message msg) {

            Log.d(TAG, "handleMessage: " + msg.what);

            switch (msg.what) {
                case MSG_COUNTDOWN:
                    refreshCountdown();
                    break;
            }


        }
    }

    class LocalDayChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "local onReceive: " + action);
            if ("current_day_usage_time_changed".equals(action)) {
                refreshFromStore();
            }
        }
    }

    /**
     * Only applies when the repository's last usage date is today. It then restarts both the total
     * and the remaining time at today's configured amount and resets the baseline, so earlier
     * usage today is no longer subtracted.
     */
    private void refreshFromStore() {
        String endDate = KidsModeUtils.getCurrentDate();
        int endDay = KidsModeUtils.getCurrentDayIndex();
        long newMax = usageStore.getUsageTime(endDay);
        if (endDate.equals(usageStore.getLastUsageDate())) {
            lastStartTime = System.currentTimeMillis();
            usageStore.setLastStartTime(lastStartTime);
            usageStore.setTotalUsageTime(newMax);
            usageStore.setRemainedUsageTime(newMax);
            // refreshCountdown reschedules, so the old tick is removed first to avoid two running
            // in parallel.
            timerHandler.removeMessages(TimerHandler.MSG_COUNTDOWN);
            refreshCountdown();
        }
    }

    class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());

            // Each case that uses break acts once. The first three cases fall through into
            // SCREEN_ON on purpose.
            switch (intent.getAction()) {
                case Intent.ACTION_DATE_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                case Intent.ACTION_TIME_CHANGED:
                    Log.d(TAG, "lastStartTime:" + dateFormat.format(new Date(usageStore.getLastStartTime())) +
                            ", curTime:" + dateFormat.format(new Date(System.currentTimeMillis())));
                    // a time change restarts the countdown just like screen on
                case Intent.ACTION_SCREEN_ON:
                    // Moving the baseline to now drops any wall-clock interval since the last
                    // charge. For example, a clock moved forward by an hour costs no usage time.
                    if (usageStore.getRemainedUsageTime() != -1) {
                        lastStartTime = System.currentTimeMillis();
                        usageStore.setLastStartTime(lastStartTime);
                        timerHandler.removeMessages(TimerHandler.MSG_COUNTDOWN);
                    }
                    refreshCountdown();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    // Usage is charged up to the moment the screen goes off, and ticks are
                    // cancelled. SCREEN_ON later resets the baseline, so time with the screen off
                    // is never charged. A day with no limit (-1) has nothing to charge.
                    long remainTime = usageStore.getRemainedUsageTime();
                    if (remainTime != -1) {
                        updateRemainTime(remainTime);
                    }
                    timerHandler.removeMessages(TimerHandler.MSG_COUNTDOWN);
                    break;
            }
        }
    }
    private void setKidsModeLocked(boolean isLocked) {
        // The manager is updated on every call. Only a real change of state triggers the
        // ObserverService notification; because isLocked starts false, an initial unlock sends
        // none.
        kidsModeManager.setUsageTimeUp(isLocked);
        if (this.isLocked != isLocked) {
            this.isLocked =  isLocked;
            ObserverService.notifyUsageTimeUp(service);
        }
    }
}
