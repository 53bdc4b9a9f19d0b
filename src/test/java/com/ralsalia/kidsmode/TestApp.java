/*
 * Puts the app's static state back to how a new process has it, stores the data a finished
 * first-run setup leaves, adds launcher apps to the shadow package manager, and runs the work the
 * app has queued on the main looper and on the launcher's worker executor. A test calls reset()
 * first and builds everything else on the application it returns. finishSetup and installApp
 * arrange data, and settle or waitFor run after any step that posts work, before anything is
 * asserted.
 */
package com.ralsalia.kidsmode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Shared test set-up. Robolectric gives every test a new application, so reset() first puts the
 * app's process-wide state back as a new process has it.
 */
public class TestApp {
    /**
     * The parental PIN that finishSetup stores, kept as plain digits so tests can type it on PIN
     * screens.
     */
    public static final String PIN = "1234";

    /**
     * Pairs of class name and static field name that reset() clears; each is looked up by name at
     * run time, so a renamed class or field makes reset() throw instead of skipping it.
     */
    private static final String[][] STATICS = {
            {"com.ralsalia.kidsmode.ServiceLocator", "instance"},
            {"com.ralsalia.kidsmode.kidsmode.KidsModeManager", "instance"},
            {"com.ralsalia.kidsmode.common.PreferenceUtils", "prefs"},
            {"com.ralsalia.kidsmode.display.AntiBlueRayController", "instance"},
            {"com.ralsalia.kidsmode.kidsmode.prevent.ObserverService", "kidsModeEnabled"},
            {"com.ralsalia.kidsmode.kidsmode.prevent.ObserverService", "skipPwdCheck"},
            {"com.ralsalia.kidsmode.kidsmode.prevent.ObserverService", "showKidsModeOnConnect"},
            {"com.ralsalia.kidsmode.kidsmode.background.RestReminder", "lastRestTime"},
            {"com.ralsalia.kidsmode.kidsmode.background.RestReminderPopupActivity", "visible"},
            {"com.ralsalia.kidsmode.kidsmode.KidsModePresenter", "workspaceItems"},
            {"com.ralsalia.kidsmode.kidsmode.KidsModePresenter", "homeItems"},
            {"com.ralsalia.kidsmode.kidsmode.KidsModePresenter", "screenIds"},
            {"com.ralsalia.kidsmode.kidsmode.KidsModePresenter", "folders"},
            {"com.ralsalia.kidsmode.kidsmode.KidsModePresenter", "widgets"},
            {"com.ralsalia.kidsmode.kidsmode.KidsModePresenter", "exitConfirmed"},
            {"com.ralsalia.kidsmode.kidsmode.KidsModePresenter", "passwordRequired"},
            {"com.ralsalia.kidsmode.kidsmode.KidsModePresenter", "settingsOpened"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
    };

    /**
     * Collection and LongSparseArray values are emptied in place instead of replaced, boolean
     * fields become false, long fields 0, and any other field is set to null.
     */
    public static Context reset() {
        for (String[] s : STATICS) {
            try {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                Object value = f.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof android.util.LongSparseArray) {
                    ((android.util.LongSparseArray<?>) value).clear();
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(null, false);
                } else if (f.getType() == long.class) {
                    f.setLong(null, 0);
                } else {
                    f.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                // A missing class or field stops the whole reset instead of leaving part of the
                // old state in place.
                throw new IllegalStateException(e);
            }
        }
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs an app with one launcher activity, as the package manager then reports it.
     */
    public static ComponentName installApp(Context context, String pkg, String label) {
        // The activity is named after the package, for example com.example.paint.MainActivity; the
        // activity and its application both get the label, and the MAIN plus LAUNCHER filter makes
        // launcher queries on the package manager return it.
        ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
        ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /**
     * The state the first-run setup leaves: launched, storage granted, the PIN and the security
     * answer stored, one kid account, and kids mode entered. Returns the kid's account id.
     */
    public static int finishSetup(Context context) {
        // Storage permissions are granted on the test's application, so permission checks in the
        // app find them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KidsModeNavigator.markLaunched(context);
        // The PIN is stored only as KidsModeUtils.hashPassword(PIN), with security question 0 and
        // answer Rex.
        PreferenceUtils.setParentalPassword(context, KidsModeUtils.hashPassword(PIN));
        PreferenceUtils.setSecurityQuestionId(context, 0);
        PreferenceUtils.setSecurityAnswer(context, "Rex");
        // The new kid becomes the current account and the main account is locked; the id is
        // returned so tests can switch back to this kid later.
        int id = new KidsModeRepository(context).createAccount("Amy", null, "2018/05/01", 0);
        KidsModeManager.getInstance().switchAccount(context, id);
        KidsModeManager.getInstance().setMainAccountLocked(true);
        return id;
    }

    /**
     * Runs what the app has queued: the launcher's worker thread and the main looper, in turns.
     */
    public static void settle() {
        // Each of the three rounds runs the main looper, then submits an empty task to the
        // launcher presenter's static WORKER executor and blocks on its future; if that executor
        // runs tasks in order, everything queued before the empty task has run by then. Three
        // rounds cover work that passes from main to worker and back up to three times, and the
        // last idle runs what the final worker round posted.
        try {
            Field worker = Class.forName("com.ralsalia.kidsmode.launcher.BaseLauncherPresenter")
                    .getDeclaredField("WORKER");
            worker.setAccessible(true);
            for (int i = 0; i < 3; i++) {
                ShadowLooper.idleMainLooper();
                ((ExecutorService) worker.get(null)).submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get();
            }
        } catch (Exception e) {
            // A missing WORKER field or an interrupted wait becomes an IllegalStateException.
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the condition holds: the screens load on AsyncTask threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Up to 500 tries with a real 10 ms sleep each, about 5 seconds, give the AsyncTask
        // threads time to finish and post back.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last idle and check, so a condition met during the final sleep still passes.
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
