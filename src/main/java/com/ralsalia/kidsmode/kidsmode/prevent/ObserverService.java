/*
 * While kids mode is on, this service watches foreground changes through accessibility events.
 * When a launchable app that is not whitelisted, not an input method and not an allowed system
 * screen comes up, it opens a blocking screen or sends the user back to the kids mode launcher.
 * onCreate builds the block list (launcherPkgs) and the dialer package, and two receivers rebuild
 * both when packages change or when the local broadcasts from setKidsModeEnabled and
 * notifyUsageTimeUp arrive. onAccessibilityEvent filters each event and passes its package and
 * class to handleForegroundApp. That method runs its checks in a fixed order and posts messages to
 * a Handler, which starts PreventActivity or the popup activities. The static flags
 * kidsModeEnabled, skipPwdCheck and showKidsModeOnConnect are shared with other code through the
 * static methods and the public field.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityOptions;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.kidsmode.apptimelimits.StringValueHolder;
import com.ralsalia.kidsmode.kidsmode.background.PopupActivity;
import com.ralsalia.kidsmode.kidsmode.background.RestReminder;
import com.ralsalia.kidsmode.kidsmode.background.RestReminderPopupActivity;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ObserverService extends AccessibilityService {
    private KidsModeManager mKidsModeManager;
    /**
     * Set only through setKidsModeEnabled; while it is false, every accessibility event is dropped
     * before any check runs.
     */
    private static boolean kidsModeEnabled;
    /**
     * When true, the dialer may come to the front without being blocked. It is set during a
     * non-idle call, by the emergency screens or by setSkipPwdCheck, and it is cleared by an event
     * from another blocked package or from a non-blocked, non-emergency app.
     */
    private static boolean skipPwdCheck;
    /**
     * Only the field initializer and handleForegroundApp's caller assign this, so the
     * settings-skip below happens once per service instance.
     */
    private boolean firstEvent = true;
    private static String[] ignorePkgNames;
    private KidsModeRepository whiteListRepo;
    private InputMethodManager inputMethodManager;
    /**
     * Block list: packages with a launcher activity, minus this app, whitelisted apps and input
     * methods; refreshPkgLists rebuilds it in place.
     */
    private ArrayList<String> launcherPkgs = new ArrayList<>();
    private TelephonyManager telephonyManager;
    /**
     * Package of the first ACTION_DIAL handler, or null if none resolves; compared against blocked
     * packages to allow calls.
     */
    private String dialerPkg;
    private ActivityOptions activityOptions;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One-shot request read and cleared in onServiceConnected.
     */
    public static boolean showKidsModeOnConnect;
    private static final String TAG = "ObserverService";

    /**
     * Used for white list activities
     * 1. PKG name
     * 2. Class name
     */
    private String[][] allowedActivities = new String[][] {
            {"com.ralsalia.dialer", "com.android.incallui.InCallActivity"},
            {"com.android.phone", "android.app.AlertDialog"},
            {"com.android.phone", "com.android.phone.EmergencyDialer"}, // emergency dialog
            {"com.android.settings", "com.android.settings.applock.ConfirmAppsLockPattern"},
            {"com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"}, // usage access permission page
            {"com.android.settings", "android.app.AlertDialog"}
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        mKidsModeManager = KidsModeManager.getInstance();
        whiteListRepo = new KidsModeRepository(this);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        ignorePkgNames = getResources().getStringArray(R.array.ignore_pkg_name);
        // refreshPkgLists reads whiteListRepo, inputMethodManager and mKidsModeManager, so those
        // must be assigned above before this call.
        refreshPkgLists();
        dialerPkg = getDialerPackage();
        // Fade animation used for every PreventActivity launch in the handler.
        activityOptions = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.fade_in, R.anim.fade_out);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsalia.kidsmode.UPDATE_APP");
        intentFilter.addAction("ACTION_SET_SELF_DEFAULT_LAUNCHER");
        intentFilter.addAction("ACTION_USAGE_TIME_UP_CHANGED");
        // These actions are sent in-process by setKidsModeEnabled and notifyUsageTimeUp, so a
        // LocalBroadcastManager receiver is enough.
        localBroadcastManager.registerReceiver(updateReceiver, intentFilter);

        IntentFilter appIntentFilter = new IntentFilter();
        appIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        appIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package add and remove broadcasts carry a package: URI, and an IntentFilter with no data
        // scheme would not match them.
        appIntentFilter.addDataScheme("package");
        // Registered on the service context, unlike the local receiver; onDestroy unregisters
        // both.
        registerReceiver(packageReceiver, appIntentFilter);
    }

    /**
     * Rebuilds the block list and dialer package when kids mode turns on, when usage time changes
     * or on an app update action.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ralsalia.kidsmode.UPDATE_APP".equals(action)
                    || "ACTION_SET_SELF_DEFAULT_LAUNCHER".equals(action)
                    || "ACTION_USAGE_TIME_UP_CHANGED".equals(action)) {
                refreshPkgLists();
                dialerPkg = getDialerPackage();
            }
        }
    };

    /**
     * Rebuilds the block list on install or removal, so a newly installed launchable app is
     * blocked without restarting the service.
     */
    BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
                    Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                refreshPkgLists();
                dialerPkg = getDialerPackage();
            }
        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if (!kidsModeEnabled) {
            return;
        }
        // Under low storage, nothing is enforced at all.
        if (KidsModeUtils.isLowStorage(this)) {
            Log.d(TAG, "low storage state, allow all apps");
            return;
        }
        String pkgName = null;
        String className = null;
        // getPackageName or getClassName may return null, and toString then throws. A null package
        // leaves pkgName null, so the event is dropped. A null class only leaves className null.
        try {
            pkgName = event.getPackageName().toString();
            className = event.getClassName().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Packagename is null, return directly.
        if (pkgName == null) {
            return;
        }
        // used to send package name to app time limits ui.
        StringValueHolder packageName = new StringValueHolder(pkgName);
        // Posted before the lock check, so subscribers see every foreground package while kids
        // mode is on, even if enforcement is off.
        EventBus.getDefault().post(packageName);
        // Blocking only applies while getMainAccountLocked returns true.
        if (!mKidsModeManager.getMainAccountLocked()) {
            Log.d(TAG, "onAccessibilityEvent: " +
                    "account is not active, return");
            return;
        }
        Log.d(TAG, "onAccessibilityEvent: [" + pkgName + ", " + className + "]");

        // Ignore settings events until the first event from another package arrives
        if (firstEvent) {
            if ("com.android.settings".equals(pkgName)) {
                return;
            }
            firstEvent = false;
        }

        handleForegroundApp(pkgName, className);
    }

    /**
     * Checks run in order, and the first match returns, so self, system, notifications, widgets
     * and allowed activities are never blocked even if their package is on launcherPkgs.
     */
    private void handleForegroundApp(String pkgName, String className) {
        // Self or system
        if (isSelfOrSystem(pkgName)) {
            return;
        }

        // Notification
        if (Notification.class.getName().equals(className)) {
            return;
        }

        // Widget
        if (isWidgetClass(className)) {
            return;
        }

        // allowed activity
        if (isAllowedActivity(pkgName, className)) {
            return;
        }

        if (isInputMethod(pkgName)) {
            return;
        }

        // black list check
        if (launcherPkgs.contains(pkgName)) {

            // dialer
            if (pkgName != null && pkgName.equals(dialerPkg)) {
                // check call state
                Log.d(TAG, "getCallState: " + telephonyManager.getCallState());
                if (TelephonyManager.CALL_STATE_IDLE != telephonyManager.getCallState()) {
                    skipPwdCheck = true;
                    return;
                } else if (skipPwdCheck) {
                    return;
                }
            } else {
                // Any other blocked package ends the dialer exemption.
                skipPwdCheck = false;
            }

            // verify password
            if (!skipPwdCheck && mKidsModeManager.isUsageTimeUp()) {
                KidsModeNavigator.switchToLauncher(this, KidsModeActivity.class);
                return;
            }
            Log.d(TAG, "checkData: need pwd ---> " + pkgName + ", " + className);
            // The ComponentName constructor rejects a null class name, so an empty string stands
            // in when className is null.
            Message message = handler.obtainMessage(MsgType.CONTROL_LIMITED_APP,
                    new ComponentName(pkgName, className != null ? className : ""));
            handler.sendMessage(message);
            return;
        }

        // emergency
        if ("com.android.phone.EmergencyDialer".equals(className)
                || "com.android.emergency".equals(pkgName)) {
            skipPwdCheck = true;
        } else {
            skipPwdCheck = false;
        }

        // check if show popups
        if (!skipPwdCheck && mKidsModeManager.isUsageTimeUp()) {
            KidsModeNavigator.switchToLauncher(this, KidsModeActivity.class);
            return;
        }
        showPopupsIfNeeded();
    }

    public static void setKidsModeEnabled(Context context, boolean enable) {
        // The broadcast is sent only on an off-to-on change, so the running service rebuilds its
        // lists when enforcement starts.
        if (!kidsModeEnabled && enable) {
            final Intent intent = new Intent("ACTION_SET_SELF_DEFAULT_LAUNCHER");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        kidsModeEnabled = enable;
    }
    public static void notifyUsageTimeUp(Context context) {
        // Only triggers a list rebuild in updateReceiver; the time-up check itself reads
        // mKidsModeManager on each event.
        final Intent intent = new Intent("ACTION_USAGE_TIME_UP_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt: ");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected: ");
        
        // Cleared before switching, so the launcher is shown once per request, not on every
        // reconnect.
        if (showKidsModeOnConnect) {
            showKidsModeOnConnect = false;
            KidsModeNavigator.switchToLauncher(this, KidsModeActivity.class);
        }

    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind: ");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Both receivers registered in onCreate are released here.
        localBroadcastManager.unregisterReceiver(updateReceiver);
        unregisterReceiver(packageReceiver);
    }

    private boolean isSelfOrSystem(String pkgName) {
        // "android" is the framework package that system dialogs report.
        return getPackageName().equals(pkgName) || "android".equals(pkgName);
    }

    private boolean isAllowedActivity(String packageName, String clazzName) {
        for (String[] allowedAcivityArr : allowedActivities) {
            // Package and class must both match exactly, and a null class never matches.
            if (allowedAcivityArr[0].equals(packageName) && allowedAcivityArr[1].equals(clazzName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWidgetClass(String className) {
        return className != null && className.indexOf("android.widget.") == 0;
    }

    private void loadLauncherPackages() {
        PackageManager packageManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A package with several launcher activities is added once per activity;
        // removePackageFromList removes every copy.
        List<ResolveInfo> launcherList = packageManager.queryIntentActivities(mainIntent,
                PackageManager.MATCH_ALL);
        for (ResolveInfo resolveInfo : launcherList) {
            launcherPkgs.add(resolveInfo.activityInfo.packageName);
        }
    }

    private void removeWhiteListPackages() {
        List<WhiteListAppItem> whiteListAppItems = whiteListRepo.getWhiteListApps();
        // With no whitelist data, only self and input methods are removed from the block list.
        if (whiteListAppItems == null) {
            return;
        }
        for (WhiteListAppItem item : whiteListAppItems) {
            removePackageFromList(item.getPkgName());
        }
    }

    private void removeInputMethods() {
        List<InputMethodInfo> inputMethodInfos = inputMethodManager.getInputMethodList();
        if (inputMethodInfos == null) {
            Log.d(TAG, "removeInputMethod: there is no inputMethod.");
            return;
        }
        for (InputMethodInfo inputMethodInfo : inputMethodInfos) {
            removePackageFromList(inputMethodInfo.getPackageName());
        }
    }

    private boolean isInputMethod(String pkgName) {
        // Queried on every event, so an input method enabled after the last refresh is still let
        // through.
        List<InputMethodInfo> inputMethodInfos = inputMethodManager.getInputMethodList();
        if (inputMethodInfos == null) {
            Log.d(TAG, "removeInputMethod: there is no inputMethod.");
            return false;
        }
        for (InputMethodInfo inputMethodInfo : inputMethodInfos) {
            if (inputMethodInfo.getPackageName().equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    private void removePackageFromList(String pkgName) {
        for (int i = 0; i < launcherPkgs.size(); i++) {
            // The i-- keeps the index on the element that shifted into slot i. Example: removing
            // "a" from [a, a, b] takes out both copies and leaves [b].
            if (pkgName.equals(launcherPkgs.get(i))) {
                launcherPkgs.remove(i--);
            }
        }
    }
    private void refreshPkgLists() {
        // black list.
        launcherPkgs.clear();
        // The list is cleared first and refilled, so uninstalled packages do not linger.
        loadLauncherPackages();
        removePackageFromList(getPackageName());
        Log.d(TAG, "updateBlackPkgList: isUsageTimeUp:" +
                mKidsModeManager.isUsageTimeUp());
        removeWhiteListPackages();
        // remove input Method
        removeInputMethods();
    }
    // get the dialer package name
    private String getDialerPackage() {
        // Only the first resolved activity is used, because the loop returns on its first element;
        // an empty result gives null.
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        List<ResolveInfo> listApplications = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (listApplications == null) {
            Log.d(TAG, "getDialerPkg: listApplications is null.");
            return null;
        }
        for (ResolveInfo info : listApplications) {
            String tempPkgName = info.activityInfo.packageName;
            Log.d(TAG, "getDialerPkg: " + tempPkgName);
            return tempPkgName;
        }
        return null;
    }

    /**
     * Lets the dialer skip the redirect until an event of another black-listed package, or of an
     * app other than the emergency screens, resets the flag.
     */
    public static void setSkipPwdCheck() {
        skipPwdCheck = true;
    }
    private void showPopupsIfNeeded() {
        // The two checks are independent, so both popups can be posted for one event.
        if (mKidsModeManager.hasAnyRestriction()) {
            Log.d(TAG, "checkData, need show popup");
            handler.sendMessage(Message.obtain(null, MsgType.MSG_SHOW_BACKGROUND_DIALOG));
        }
        if (RestReminder.isResting()) {
            Log.d(TAG, "checkData need rest reminder popup");
            handler.sendMessage(Message.obtain(null, MsgType.MSG_SHOW_REST_REMINDER_DIALOG));
        }
    }


    /**
     * Messages run on the looper of the thread that creates the service, after the current event
     * call returns.
     */
    Handler handler = new Handler() {
        Intent intent;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgType.CONTROL_LIMITED_APP:
                    intent = new Intent(ObserverService.this, PreventActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If msg.obj is not a ComponentName, the extras are skipped and
                    // PreventActivity still starts without them.
                    try {
                        ComponentName componentName = (ComponentName) msg.obj;
                        intent.putExtra("PARAM_PACKAGE", componentName.getPackageName());
                        intent.putExtra("PARAM_CLASS", componentName.getClassName());
                    } catch (Exception e) {
                        Log.e(TAG, "handleMessage: get ComponentName fail.");
                    }
                    startActivity(intent, activityOptions.toBundle());
                    break;

                case MsgType.MSG_SHOW_BACKGROUND_DIALOG:
                    PopupActivity.showBackgroundDialog(ObserverService.this);
                    break;

                case MsgType.MSG_SHOW_REST_REMINDER_DIALOG:
                    RestReminderPopupActivity.showRestReminder(ObserverService.this);
                    break;
            }
        }
    };


    /**
     * Values for Message.what that handleMessage switches on.
     */
    static class MsgType {
        private static final int CONTROL_LIMITED_APP = 1;
        private static final int MSG_SHOW_BACKGROUND_DIALOG = 2;
        private static final int MSG_SHOW_REST_REMINDER_DIALOG = 3;
    }

}
