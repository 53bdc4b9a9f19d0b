/*
 * Decides which setup or home screen to open before kids mode can be used, and starts it.
 * redirectIfLocked checks conditions in a fixed order (first launch, parental password, security
 * answer, kids account, main account lock) and opens the screen for the first one not met,
 * returning true. It relies on the "first_launch" preference, which reads as true until
 * markLaunched writes false. Every start adds FLAG_ACTIVITY_NEW_TASK, which Android needs when the
 * Context passed in is not an Activity.
 */
package com.ralsalia.kidsmode.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralsalia.kidsmode.EntranceActivity;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.PermissionActivity;
import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.account.CreateAccountActivity;
import com.ralsalia.kidsmode.kidsmode.account.ManageAccountActivity;
import com.ralsalia.kidsmode.kidsmode.prevent.CreatePwdActivity;
import com.ralsalia.kidsmode.kidsmode.pwd.PwdQuestionActivity;
import com.ralsalia.kidsmode.launcher.BaseLauncherActivity;

public class KidsModeNavigator {
    public static boolean redirectIfLocked(Activity currentActivity) {
        KidsModeManager kidsModeManager = KidsModeManager.getInstance();
        boolean isKidsModeActivity = currentActivity instanceof KidsModeActivity;
        // A non-KidsModeActivity caller always ends on one of the paths that return true, so
        // finishing it here never leaves it closed without a screen to replace it.
        if (!isKidsModeActivity) {
            currentActivity.finish();
        }
        // The entrance is opened without the cancel_back_press extra, whatever the type of the
        // current activity.
        if (isFirstLaunch(currentActivity)) {
            launchEntrance(currentActivity, false);
            return true;
        }
        if (TextUtils.isEmpty(PreferenceUtils.getParentalPassword(currentActivity))) {
            launchActivity(currentActivity, CreatePwdActivity.class, isKidsModeActivity);
            return true;
        }
        // Unlike the password check above, this matches only an exactly empty answer; a null
        // answer does not stop here and falls through to the account checks.
        if ("".equals(PreferenceUtils.getSecurityAnswer(currentActivity))) {
            launchActivity(currentActivity, PwdQuestionActivity.class, isKidsModeActivity);
            return true;
        }
        // A kids account id of zero or below counts as no account, so account creation is opened.
        if (kidsModeManager.getKidsAccountId() <= 0) {
            launchActivity(currentActivity,CreateAccountActivity.class ,isKidsModeActivity);
            return true;
        }
        if (!kidsModeManager.getMainAccountLocked()) {
            launchActivity(currentActivity,ManageAccountActivity.class ,isKidsModeActivity);
            return true;
        }
        // Every setup step is done at this point. Any other activity hands off to KidsModeActivity
        // as the home launcher, while KidsModeActivity itself gets false and stays open.
        if (!isKidsModeActivity) {
            switchToLauncher(currentActivity, KidsModeActivity.class);
            return true;
        }

        return false;
    }

    /**
     * Uses the same "cancel_back_press" extra key as launchEntrance, but sets it only when the
     * caller is KidsModeActivity.
     */
    private static void launchActivity(Context context, Class<?> target, boolean currentIsKidsMode) {
        Intent intent = new Intent(context, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (currentIsKidsMode) {
            intent.putExtra("cancel_back_press", true);
        }
        context.startActivity(intent);
    }

    /**
     * If the requested launcher is already the default home, this only sends a HOME intent.
     * Otherwise it clears the current default and shows the home chooser, so the user has to pick
     * the new launcher.
     */
    public static void switchToLauncher(Context context, Class<? extends BaseLauncherActivity> launcherClass) {
        ComponentName newDefaultHome = new ComponentName(context, launcherClass);
        ComponentName currentDefaultHome = KidsModeUtils.getDefaultHome(context);
        if (newDefaultHome.equals(currentDefaultHome)) {
            goHome(context);
            return;
        }

        if (KidsModeUtils.isDefaultLauncher(context, newDefaultHome)) {
            goHome(context);
            return;
        }

        KidsModeUtils.resetDefaultLauncher(context.getPackageManager());
        KidsModeUtils.showHomeChooser(context);
    }

    public static void openPermissionScreen(Context context) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends the generic HOME intent, so whichever launcher is currently the default handles it.
     */
    public static void goHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Launches the entrance flow if the app has not been launched before.
     *
     * @param cancelBackPressed controls whether back navigation should be ignored
     *                          after launching the entrance flow
     * @return {@code true} if the kids mode entrance flow has been launched
     */
    public static boolean showEntranceIfFirstLaunch(Context context, boolean cancelBackPressed) {
        if (isFirstLaunch(context)) {
            launchEntrance(context, cancelBackPressed);
            return true;
        }
        return false;
    }

    private static void launchEntrance(Context context, boolean cancelBackPressed) {
        Intent intent = new Intent(context, EntranceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (cancelBackPressed) {
            intent.putExtra("cancel_back_press", true);
        }
        context.startActivity(intent);
    }

    /**
     * The default is true, so an install that has never stored the key counts as a first launch.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences sharedPreferences = KidsModeUtils.getPreferences(context);
        return sharedPreferences.getBoolean("first_launch", true);

    }

    /**
     * commit() writes before it returns, so a call to isFirstLaunch right after this one already
     * reads false.
     */
    public static void markLaunched(Context context) {
        KidsModeUtils.getPreferences(context).edit().putBoolean("first_launch", false).commit();
    }
}
