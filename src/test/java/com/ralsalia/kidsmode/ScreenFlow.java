package com.ralsalia.kidsmode;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.kidsmode.prevent.BasePasswordActivity;
import com.ralsalia.kidsmode.kidsmode.prevent.ObserverService;
import com.tcl.kidsmode.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;

/**
 * Follows the app from screen to screen as the system would: the screen an app start names is
 * built and shown, and the user's taps go to its real views.
 */
public class ScreenFlow {

    /**
     * The intent the app started last, or null; older starts are forgotten, as the newest is on top.
     */
    public static Intent lastStarted() {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return intent;
    }

    /**
     * Builds and shows the screen the app started last, which must be of the given type.
     */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = lastStarted();
        assertNotNull("nothing started, " + type.getSimpleName() + " expected", intent);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String name = info != null ? info.activityInfo.name : String.valueOf(intent);
        if (!type.getName().equals(name)) {
            throw new AssertionError(type.getSimpleName() + " expected, started " + name);
        }
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * What the user does in the usage-access settings: this app may read the usage stats.
     */
    public static void grantUsageAccess(Context context) {
        long now = System.currentTimeMillis();
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(context.getPackageName())
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build());
    }

    /**
     * What the user does in the accessibility settings: the app's service is turned on.
     */
    public static void enableAccessibility(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, ObserverService.class).flattenToString());
    }

    /**
     * Presses HOME: the home screen, the work it started done and its own starts forgotten.
     */
    public static ActivityController<KidsModeActivity> home(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.getPackageName());
        ActivityController<KidsModeActivity> home = Robolectric.buildActivity(KidsModeActivity.class, intent).setup();
        TestApp.settle();
        lastStarted();
        return home;
    }

    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The device's own launcher, the default home until the user makes another one the default.
     */
    public static ComponentName installDeviceHome(Context context) {
        ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, homeFilter());
        return launcher;
    }

    /**
     * What the home chooser's "Always" does: the component becomes the default home.
     */
    public static void chooseHome(Context context, ComponentName home, ComponentName other) {
        context.getPackageManager().addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[] {home, other}, home);
    }

    /**
     * Taps the digits on a PIN screen's number pad.
     */
    public static void typePin(BasePasswordActivity screen, String pin) {
        GridView pad = screen.findViewById(R.id.gv_number);
        for (char digit : pin.toCharArray()) {
            int cell = Arrays.asList(BasePasswordActivity.digitLabels).indexOf(String.valueOf(digit));
            ((ViewGroup) pad.getChildAt(cell)).findViewById(R.id.fl_item).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Taps a button of the dialog on top.
     */
    public static void tapDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }
}
