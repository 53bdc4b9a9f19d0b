/*
 * Tracks how long the foreground app is used against per-app daily limits and allowed periods, and
 * opens TimeLimitsActivity when one is exceeded. startWork sets up a single repeating message
 * (what 10000) on TimerHandler, and each message runs onTimeRemain. onTimeRemain charges the time
 * since lastTimeMillis to currentPackage through updateRemainTime, switches currentPackage when
 * the front app changes, and queues the next tick. Screen and clock broadcasts restart the tick or
 * stop it, and EventBus events react to package changes and group edits. The fields currentPackage
 * and lastTimeMillis are shared by all these paths and run on the handler's looper.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.kidsmode.common.AppInitializer;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.apptimelimits.IntValueHolder;
import com.ralsalia.kidsmode.kidsmode.apptimelimits.StringValueHolder;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.Period;
import com.ralsalia.kidsmode.kidsmode.data.dao.PeriodItems;
import com.ralsalia.kidsmode.kidsmode.prevent.TimeLimitsActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppTimeLimitTimer {
    private static final String TAG = "AppTimeLimitTimer";
    private BackgroundService service;
    private boolean running = false;
    /**
     * Wall-clock ms from which the next elapsed usage is charged; stopHandler resets it to 0.
     */
    private long lastTimeMillis = 0;
    /**
     * Package currently being charged; the empty string means none, and updateRemainTime then
     * stores nothing.
     */
    private String currentPackage = "";
    private TimerHandler handler;
    private KidsModeRepository dataManager;
    private TimeChangeReceiver screenReceiver;
    private PowerManager powerManager;

    AppTimeLimitTimer(BackgroundService service) {
        this.service = service;
        dataManager = service.getDataStore();
        powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
    }

    public void startWork() {
        ArrayList<LimitedAppGroupDbItem> mGroups = dataManager.getLimitedAppGroups();
        // With no limited groups nothing is registered and running stays false, so a later call
        // can still start the work.
        if (mGroups == null || mGroups.size() <= 0) {
            return;
        }
        Log.d(TAG, "startWork: groups size:" + mGroups.size());
        if (running) return;
        running = true;
        if (handler == null) {
            handler = new TimerHandler();
        }
        // The first tick runs at once only while interactive; otherwise the SCREEN_ON broadcast
        // starts it.
        if (powerManager.isInteractive()) {
            startHandler(1, currentPackage, 0);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        screenReceiver = new TimeChangeReceiver();
        service.registerReceiver(screenReceiver, intentFilter);
        EventBus.getDefault().register(this);
    }

    /**
     * Undoes exactly what startWork registered; the running flag keeps a second call from
     * unregistering twice.
     */
    void stopWork() {
        if (!running) {
            return;
        }
        Log.d(TAG, "=========== stopWork ===========");
        running = false;
        stopHandler();
        service.unregisterReceiver(screenReceiver);
        EventBus.getDefault().unregister(this);
    }


    private void onTimeRemain(String packageName) {
        ArrayList<LimitedAppGroupDbItem> mGroups = dataManager.getLimitedAppGroups();
        if (mGroups == null || mGroups.size() <= 0) {
            Log.d(TAG, "=============onTimeRemain: groups are empty");
            stopHandler();
            return;
        }
        Log.d(TAG, "=============onTimeRemain: packageName = " + packageName);
        Log.d(TAG, "=============onTimeRemain: mPackageName = " + currentPackage);
        String checkPackageName = AppInitializer.getTopPackage(service);
        // The package reported by AppInitializer wins over the one carried in the message whenever
        // it is non-empty.
        if (!TextUtils.isEmpty(checkPackageName) && !checkPackageName.equals(packageName)) {
            packageName = checkPackageName;
        }
        Log.d(TAG, "=============onTimeRemain: checkPackageName = " + checkPackageName);
        // get remain time
        long remainTime = dataManager.getLimitedAppTime(packageName);
        Log.d(TAG, "=============onTimeRemain: current app " + packageName + " remain time= " + remainTime);
        long newTime = remainTime;
        // Same app still in front: charge the elapsed time to it. Otherwise the previous app is
        // charged first and the new one starts counting from now.
        if (currentPackage.equals(packageName)) {
            newTime = updateRemainTime(packageName, remainTime);
            Log.d(TAG, "============onTimeRemain: current app " + currentPackage + " update remain time = " + newTime);
        } else {
            // update remain time of previous app
            long previousRemainTime = dataManager.getLimitedAppTime(currentPackage);
            long previousNewTime = updateRemainTime(currentPackage, previousRemainTime);
            Log.d(TAG, "============onTimeRemain: last app " + currentPackage + " remain time " + previousRemainTime);
            Log.d(TAG, "============onTimeRemain: last app " + currentPackage + " update remain time " + previousNewTime);
            // update last time
            lastTimeMillis = System.currentTimeMillis();
            dataManager.setLimitedAppLastStartTime(packageName, lastTimeMillis);
            currentPackage = packageName;
        }
        // Periods are tested against now; lastTimeMillis stays put while an app without a daily
        // length (remain time -1) is in front.
        Date curDate = new Date(System.currentTimeMillis());
        boolean isInPeriod = false;
        // The first period that contains now sets isInPeriod; an empty list leaves it false.
        ArrayList<Period> periods = dataManager.getPeriodItemsByKey(packageName).getPeriods();
        Iterator<Period> iterator = periods.iterator();
        while (iterator.hasNext()) {
            Period period = iterator.next();
            isInPeriod = period.isInPeriod(curDate);
            if (isInPeriod) {
                break;
            }
        }
        String timePeriodStr = dataManager.getLimitedAppLastPeriod(packageName);
        long usageCount = dataManager.getLimitedAppTotalTime(packageName);

        Log.d(TAG, "============onTimeRemain: current app " + packageName
                + " timePeriodStr = " + timePeriodStr);
        // A used-up quota takes precedence over the period check; the period screen is shown only
        // when a last period string is stored, and it gets -1 as usage count.
        if (newTime <= 0 && usageCount > 0) {
            Log.d(TAG, "===========start timeout activity========");
            TimeLimitsActivity.start(service, packageName, usageCount, null);
        } else if (!isInPeriod && !TextUtils.isEmpty(timePeriodStr)) {
            Log.d(TAG, "===========start invalid period activity========");
            TimeLimitsActivity.start(service, packageName, -1, timePeriodStr);
        }

        if (powerManager.isInteractive()) {
            // start next timer
            if (newTime > 0 && newTime < 10 * 1000) { // if newTime < 10 second , start handler with the delay
                // for further check; newTime is in ms
                startHandler(0, currentPackage, newTime);
            } else {
                startHandler(0, currentPackage, 10 * 1000);
            }
        }
    }

    /**
     * Charges now minus lastTimeMillis to the package and stores the result. Example: 60000 ms
     * left and lastTimeMillis 10 s ago gives 50000 stored and returned. An empty package or remain
     * time -1 stores nothing and returns 0.
     */
    private long updateRemainTime(String packageName, long remainTime) {
        if (!TextUtils.isEmpty(packageName) && remainTime != -1) {
            long curTime = System.currentTimeMillis();
            long usedTime = curTime - lastTimeMillis;
            lastTimeMillis = curTime;
            // A clock set backwards would make usedTime negative; clamping keeps remain time from
            // growing.
            if (usedTime < 0) {
                usedTime = 0;
            }
            dataManager.setLimitedAppLastStartTime(packageName, lastTimeMillis);
            remainTime -= usedTime;
            if (remainTime < 0) {
                remainTime = 0;
            }
            Log.d(TAG, "use time : " + usedTime);
            dataManager.setLimitedAppRemainedTime(packageName, remainTime);
        } else {
            remainTime = 0;
        }
        return remainTime;
    }

    /**
     * Cancels all queued ticks, charges the elapsed time to currentPackage, then clears it and
     * lastTimeMillis so the next onTimeRemain treats the front app as newly started.
     */
    public void stopHandler() {
        if (handler != null) {
            Log.d(TAG, "============== stopHandler ==============");
            handler.removeMessages(10000);
            handler.removeCallbacksAndMessages(null);
        }
        if (!TextUtils.isEmpty(currentPackage)) {
            long remainTime = dataManager.getLimitedAppTime(currentPackage);
            // update remain time of current app
            updateRemainTime(currentPackage, remainTime);
            currentPackage = "";
        }
        lastTimeMillis = 0;
    }

    /**
     * An immediate of 0 posts after the given delay in ms. Any other value posts at once. Nothing
     * is queued while non-interactive or before startWork has created the handler.
     */
    public void startHandler(int immediate, String packageName, long time) {
        if (handler != null && powerManager.isInteractive()) {
            Log.d(TAG, "============== starHandler ============== delay = " + time);
            Message msg = Message.obtain();
            msg.what = 10000; // msg ID
            msg.obj = packageName;
            // Clears any queued tick so only one is pending at a time.
            if (handler.hasMessages(10000)) {
                handler.removeMessages(10000);
                handler.removeCallbacksAndMessages(null);
            }
            if (immediate == 0) {
                handler.sendMessageDelayed(msg, time);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                case Intent.ACTION_TIMEZONE_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                case Intent.ACTION_TIME_CHANGED:
                    // Screen on and clock changes all force an immediate tick so remain time and
                    // periods are rechecked at once.
                    startHandler(1, currentPackage, 0);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    stopHandler();
                    break;
            }
        }
    }

    class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // respond to remind user app time limit
            if (msg.what == 10000) {
                // Messages from startHandler carry a package name; a null obj would arrive here as
                // "null".
                String pkg = String.valueOf(msg.obj);
                onTimeRemain(pkg);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void packageEventBus(StringValueHolder stringValueHolder) {
        Log.d(TAG, "============== PackageEvent EventBus ==============" + stringValueHolder.getValue());
        // An event for the package already being charged is ignored, so it does not reset the tick
        // spacing.
        if (!currentPackage.equals(stringValueHolder.getValue())) {
            startHandler(1, stringValueHolder.getValue(), 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void limitedAppGroupUpdateEventBus(IntValueHolder intValueHolder) {
        Log.d(TAG, "============== LimitedAppGroupUpdateEvent EventBus ==============");
        // After a group edit, only apps in that group whose last usage day is today get today's
        // new quota as both total and remaining time, a fresh start time and the new period
        // string; other apps are left unchanged.
        String curDate = KidsModeUtils.getCurrentDate();
        int curDay = KidsModeUtils.getCurrentDayIndex();
        long time = dataManager.getLimitedAppQuota(curDay, intValueHolder.getValue());
        PeriodItems periodItems = dataManager.getPeriodItems(curDay, intValueHolder.getValue());
        ArrayList<LimitedAppDbItem> limitedAppDbItems = dataManager.getLimitedApps(intValueHolder.getValue());
        if (limitedAppDbItems != null && limitedAppDbItems.size() > 0) {
            for (LimitedAppDbItem limitedAppDbItem : limitedAppDbItems) {
                if (curDate.equals(dataManager.getLimitedAppLastUsageDay(limitedAppDbItem.getPackageName()))) {
                    // update last time and set remain time
                    dataManager.setLimitedAppLastStartTime(limitedAppDbItem.getPackageName(), System.currentTimeMillis());
                    dataManager.setLimitedAppTotalTime(limitedAppDbItem.getPackageName(), time);
                    dataManager.updateLimitedAppPeriod(limitedAppDbItem.getPackageName(), periodItems.toString());
                    dataManager.setLimitedAppRemainedTime(limitedAppDbItem.getPackageName(), time);
                }
            }
        }
    }
}
