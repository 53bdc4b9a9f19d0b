/*
 * Process-wide singleton holding kids-mode state. The kids account id is loaded from shared
 * preferences on creation and persisted when switched. The working account id is read and written
 * straight through preferences on every call. The other flags live only in memory. getInstance
 * builds the object on first call from the application context, and switchAccount notifies local
 * listeners only when the stored id actually changes.
 */
package com.ralsalia.kidsmode.kidsmode;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.ServiceLocator;

public class KidsModeManager {

    private static KidsModeManager instance = null;
    private Context appContext;

    private int kidsAccountId = 0;
    /**
     * These flags are never persisted, so each new process starts with all of them false.
     */
    private boolean mainAccountLocked = false;
    private boolean pinRequired = false;
    private boolean kidsModeRunning = false;
    private boolean launcherRestricted = false;
    private boolean appsLocked = false;
    private boolean usageTimeUp = false;
    private boolean voiceCapable;

    private KidsModeManager(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold the
        // caller's context.
        appContext = context.getApplicationContext();
        kidsAccountId = KidsModeUtils.getPreferences(appContext).getInt("kids_account_id", 0);
        voiceCapable = checkVoiceCapable(context);
    }

    /**
     * Synchronized so concurrent first calls build a single instance; ServiceLocator must already
     * provide the app context before the first call.
     */
    public static synchronized KidsModeManager getInstance() {
        if (instance == null) {
            Context context = ServiceLocator.getAppContext();
            instance = new KidsModeManager(context);
        }
        return instance;
    }

    public int getKidsAccountId() {
        return kidsAccountId;
    }

    /**
     * The broadcast carries the new id and goes out only when saveKidsAccountId accepts it, so a
     * negative or unchanged id sends nothing.
     */
    public void switchAccount(Context context, int id) {
        if (saveKidsAccountId(id)) {
            Intent intent = new Intent("com.ralsalia.kidsmode.SWITCH_ACCOUNT");
            intent.putExtra("account_id", id);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public boolean getMainAccountLocked() {
        return mainAccountLocked;
    }

    public boolean getVoiceCapable() {
        return voiceCapable;
    }

    public void setMainAccountLocked(boolean locked) {
        mainAccountLocked = locked;
    }

    public boolean getPinRequired() {
        return pinRequired;
    }

    public void setPinRequired(boolean pinRequired) {
        this.pinRequired = pinRequired;
    }

    public void setKidsModeRunning(boolean isRunning) {
        this.kidsModeRunning = isRunning;
    }

    public boolean getKidsModeRunning() {
        return kidsModeRunning;
    }

    public boolean getLauncherRestricted() {
        return launcherRestricted;
    }

    public void setLauncherRestricted(boolean restricted) {
        this.launcherRestricted = restricted;
    }

    public void setAppsLocked(boolean locked) {
        this.appsLocked = locked;
    }

    public boolean getAppsLocked() {
        return appsLocked;
    }

    /**
     * The pin, main-account lock and usage-time flags are not counted; e.g. with only pinRequired
     * set this still returns false.
     */
    public boolean hasAnyRestriction() {
        return kidsModeRunning || launcherRestricted || appsLocked;
    }

    /**
     * commit writes synchronously, so getWorkingAccountId right after sees the new value; a
     * missing key reads as 0.
     */
    public void setWorkingAccountId(int accountId) {
        KidsModeUtils.getPreferences(appContext)
                .edit().putInt("kids_working_account_id", accountId).commit();
    }

    public int getWorkingAccountId() {
        return KidsModeUtils.getPreferences(appContext)
                .getInt("kids_working_account_id", 0);
    }

    public void setUsageTimeUp(boolean usageTimeUp) {
        this.usageTimeUp = usageTimeUp;
    }

    public boolean isUsageTimeUp() {
        return usageTimeUp;
    }

    //return true if kids account id is changed
    private boolean saveKidsAccountId(int accountId) {
        if (accountId < 0) return false;
        if (this.kidsAccountId == accountId) return false;

        // The field changes at once, while apply writes the preference in the background.
        this.kidsAccountId = accountId;
        KidsModeUtils.getPreferences(appContext)
                .edit().putInt("kids_account_id", accountId).apply();
        return true;
    }

    private boolean checkVoiceCapable(Context context) {
        // isVoiceCapable exists from API 22, and older devices are assumed voice capable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.isVoiceCapable();
        }
        return true;
    }
}
