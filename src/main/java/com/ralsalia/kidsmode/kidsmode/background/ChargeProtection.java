/*
 * Blocks the launcher while the device charges, if the repository's charge protection switch is
 * on. start registers a battery receiver, and checkBatteryStatus turns each battery intent into a
 * charging flag. A change to charging shows the charge-protection popup and restricts the
 * launcher, and a change back dismisses it and lifts the restriction. stop unregisters and undoes
 * an active restriction.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;

public class ChargeProtection {
    private static final String TAG = "ChargeProtection";

    private BackgroundService service;
    private BatteryReceiver batteryReceiver;
    private KidsModeRepository dataManager;
    private KidsModeManager protectionManager;

    private boolean registered = false;
    private boolean charging = false;

    ChargeProtection(BackgroundService service) {
        this.service = service;
        dataManager = service.getDataStore();
        protectionManager = KidsModeManager.getInstance();
    }

    void start() {
        // Active only while the repository's charge protection switch is on.
        if (!dataManager.isChargeProtectionOn()) {
            return;
        }

        if (registered) {
            return;
        }

        registered = true;
        batteryReceiver = new BatteryReceiver();
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery intent
        // and the state is applied at once instead of waiting for the next change.
        checkBatteryStatus(service.registerReceiver(batteryReceiver, intentFilter));
    }

    void stop() {
        if (!registered) {
            return;
        }

        registered = false;
        service.unregisterReceiver(batteryReceiver);
        if (charging) {
            charging = false;
            dismissDialog();
        }
    }

    private void checkBatteryStatus(Intent intent) {
        if (intent == null) {
            return;
        }

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only BATTERY_STATUS_CHARGING counts; any other status, and -1 when the extra is absent,
        // count as not charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        log("checkBatteryStatus charge state: " + isCharging);
        // Acts only on transitions, so repeated battery updates do not reopen the popup.
        if (charging != isCharging) {
            charging = isCharging;
            if (charging) {
                showDialog();
            } else {
                dismissDialog();
            }
        }
    }

    private void showDialog() {
        // Under a monkey test run the popup and launcher restriction are skipped, though
        // checkBatteryStatus has already updated charging.
        if(ActivityManager.isUserAMonkey()) {
            Log.d(TAG, "showChargeProtectionDialog: monkey return");
            return;
        }
        log("showChargeProtectionDialog");
        PopupActivity.showChargeProtectionDialog(service);
        protectionManager.setLauncherRestricted(true);
    }

    private void dismissDialog() {
        if(ActivityManager.isUserAMonkey()) {
            Log.d(TAG, "dismissChargeProtectionDialog: monkey return");
            return;
        }
        log("dismissChargeProtectionDialog");
        PopupActivity.dismissChargeProtectionDialog(service);
        protectionManager.setLauncherRestricted(false);
    }

    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                checkBatteryStatus(intent);
            }
        }
    }

    private void log(String message) {
        Log.d(TAG, message);
    }
}
