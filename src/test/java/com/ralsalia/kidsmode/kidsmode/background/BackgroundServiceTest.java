/*
 * Exercises the kids-mode background service: the daily usage countdown and its notification, the
 * day change, the rest reminder, the charging and posture popups, the low-storage exit and the
 * blue-light overlay. Each test enters kids mode through enterKidsMode and starts the service,
 * either through startService or through the home screen. It then moves time with pass, so the
 * service's timers fire. Popups are checked by opening, through open, the activity each started
 * intent names, and PIN-gated exits go through ConfirmPwdActivity with the test PIN.
 * enterKidsMode, startService and pass are static and are also used by AppTimeLimitTimerTest.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.ScreenFlow;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeDbHelper;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.prevent.ConfirmPwdActivity;
import com.ralsalia.kidsmode.kidsmode.prevent.ObserverServiceTest;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * The background package is instrumented so that its System.currentTimeMillis follows the looper's
 * clock, as the device's clock moves while the timers wait.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralsalia.kidsmode.kidsmode.background")
public class BackgroundServiceTest {
    private Application context;
    private KidsModeRepository repo;

    @Before
    public void setUp() {
        context = (Application) TestApp.reset();
        repo = enterKidsMode(context);
    }

    /** The finished setup, with what the manage-accounts screen stores as it enters kids mode. */
    static KidsModeRepository enterKidsMode(Context context) {
        TestApp.finishSetup(context);
        KidsModeRepository repo = new KidsModeRepository(context);
        repo.addDefaultSettings();
        repo.createUsageTime();
        return repo;
    }

    /** Sends START_SERVICE as the home does and runs it in a service the host creates. */
    static ServiceController<BackgroundService> startService(Application context) {
        BackgroundService.startService(context);
        // The START_SERVICE intent queued by the call above is taken back and delivered, as start
        // id 1, to a service Robolectric builds.
        return Robolectric.buildService(BackgroundService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1);
    }

    static void pass(Duration duration) {
        // Runs every main-looper task that falls due within the duration, moving the looper clock
        // along with it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String notificationText() {
        // Reads the notification posted under this id and inflates its remote views, so the title
        // and value texts can be read.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(16755217);
        View views = n.contentView.apply(context, new FrameLayout(context));
        return ((TextView) views.findViewById(R.id.tv_time_title)).getText() + " "
                + ((TextView) views.findViewById(R.id.tv_time_value)).getText();
    }

    private void screen(String action) {
        // Idling after the broadcast lets the service's receivers run before the test reads any
        // state.
        context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeStartsTheCountdownThatWarnsThenLocksKidsMode() {
        // 65 minutes stored as seconds, 65 * 60 = 3900, which the notification shows as 1 h 5 min.
        repo.saveUsageTime(KidsModeUtils.getCurrentDayIndex(), 65 * 60);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.example.paint").setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context.getPackageName() + "/com.ralsalia.kidsmode.kidsmode.prevent.ObserverService");
        // Pressing home starts the service. The home activity's own start is cleared, so later
        // reads see only what the service starts.
        KidsModeStart.pressHome(context, 0);
        Intent start = shadowOf(context).getNextStartedService();
        shadowOf(context).clearNextStartedActivities();

        Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        assertEquals("Time left today 1 h 5 min ", notificationText());
        // After 60 minutes, 5 are left. That switches the notification to the warning, and the
        // allowance is not yet up.
        pass(Duration.ofMinutes(60));
        assertEquals("Only 5 minutes left today ", notificationText());
        assertFalse(KidsModeManager.getInstance().isUsageTimeUp());

        // The last 5 minutes end the allowance: the home screen is started and the time-up dialog
        // is shown.
        pass(Duration.ofMinutes(5));
        assertTrue(KidsModeManager.getInstance().isUsageTimeUp());
        assertTrue(shadowOf(context).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        Dialog timeUp = ShadowDialog.getLatestDialog();
        assertTrue(timeUp.isShowing());
        assertEquals("Time is up", ((TextView) timeUp.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aNewDayUnlocksWithTheFullAllowance() {
        // A 60-second allowance, which is used up after one minute.
        repo.saveUsageTime(KidsModeUtils.getCurrentDayIndex(), 60);
        startService(context);
        pass(Duration.ofMinutes(1));
        assertTrue(KidsModeManager.getInstance().isUsageTimeUp());

        // Midnight: the stored day is no longer today.
        new KidsModeDbHelper(context).getWritableDatabase()
                .execSQL("update usage_time set last_usage_day = ?", new Object[]{"2000-01-01"});
        // Backdating the stored day and then sending DATE_CHANGED starts a new day, which unlocks
        // kids mode and restores the full 60 s.
        screen(Intent.ACTION_DATE_CHANGED);
        assertFalse(KidsModeManager.getInstance().isUsageTimeUp());
        assertEquals(60, repo.getRemainedUsageTime());
    }

    @Test
    public void aDayWhoseLimitIsRemovedStaysUnlimitedAcrossScreenOffAndOn() {
        int today = KidsModeUtils.getCurrentDayIndex();
        repo.saveUsageTime(today, 3600);
        startService(context);
        // -1 replaces today's one-hour limit while the service runs, and idling lets the service
        // pick up the change.
        repo.saveUsageTime(today, -1);
        shadowOf(Looper.getMainLooper()).idle();

        // Turning the screen off and on must not bring back a countdown: the remaining time stays
        // -1, nothing is locked and no activity starts.
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(-1, repo.getRemainedUsageTime());
        assertFalse(KidsModeManager.getInstance().isUsageTimeUp());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // Fails early when the intent names a different activity than the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void restPopupAfterHalfAnHourIsLeftThroughThePinAndComesBack() {
        startService(context);
        // After 30 minutes of use the rest popup starts, with its countdown at 90.
        pass(Duration.ofMinutes(30));
        ActivityController<RestReminderPopupActivity> popup =
                open(RestReminderPopupActivity.class, shadowOf(context).getNextStartedActivity());
        assertEquals("90", ((TextView) popup.get().findViewById(R.id.count_down)).getText().toString());

        // Exit asks for the PIN with the exit_rest_reminder_popup type. After the PIN, the popup
        // is handed the next started intent and finishes, which ends the rest.
        popup.get().findViewById(R.id.exit).performClick();
        Intent gate = shadowOf(popup.get()).getNextStartedActivity();
        assertEquals("exit_rest_reminder_popup", gate.getStringExtra("type"));
        ScreenFlow.typePin(open(ConfirmPwdActivity.class, gate).get(), TestApp.PIN);
        popup.newIntent(shadowOf(context).getNextStartedActivity());
        assertTrue(popup.get().isFinishing());
        assertFalse(RestReminder.isResting());

        // The next popup comes 30 minutes after the exit: there is nothing at 29 minutes, and the
        // popup appears at 30.
        pass(Duration.ofMinutes(29));
        assertNull(shadowOf(context).getNextStartedActivity());
        pass(Duration.ofMinutes(1));
        assertEquals(RestReminderPopupActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    private static String title(Activity popup) {
        return ((TextView) popup.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void chargingShowsTheChargePopupAndUnpluggingRemovesIt() {
        repo.setChargeProtectionOn(true);
        // A sticky broadcast stays with the system, so the charging state is already there when
        // the service starts and the popup appears at once.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        startService(context);
        ActivityController<PopupActivity> popup = open(PopupActivity.class, shadowOf(context).getNextStartedActivity());
        assertEquals("Device is charging", title(popup.get()));
        // While the device charges the launcher is restricted. Unplugging releases it, and the
        // popup, handed the next started intent, finishes.
        assertTrue(KidsModeManager.getInstance().getLauncherRestricted());

        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        popup.newIntent(shadowOf(context).getNextStartedActivity());
        assertTrue(popup.get().isFinishing());
        assertFalse(KidsModeManager.getInstance().getLauncherRestricted());
    }

    /** Readings of the accelerometer with the screen tilted this many degrees from facing up. */
    private Intent tilt(float degrees, int readings) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Gravity is split between x and z, 9.8 sin on x and 9.8 cos on z. 0 degrees lies flat
        // facing up, and 170 degrees is nearly face down, with z about -9.65.
        double radians = Math.toRadians(degrees);
        for (int i = 0; i < readings; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{(float) (9.8 * Math.sin(radians)), 0, (float) (9.8 * Math.cos(radians))})
                    .build());
        }
        // null when the readings started nothing.
        return shadowOf(context).getNextStartedActivity();
    }

    private void withAccelerometer() {
        // The accelerometer is added before the service starts, so the service finds it.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startService(context);
    }

    @Test
    public void lyingDownShowsTheWarmReminderUntilTheChildSitsUp() {
        withAccelerometer();
        // Ten readings at 170 degrees show the reminder; a single reading at 0 degrees closes it
        // again.
        ActivityController<PopupActivity> popup = open(PopupActivity.class, tilt(170, 10));
        assertEquals("Friendly reminder", title(popup.get()));
        assertTrue(KidsModeManager.getInstance().getKidsModeRunning());

        popup.newIntent(tilt(0, 1));
        assertTrue(popup.get().isFinishing());
        assertFalse(KidsModeManager.getInstance().getKidsModeRunning());
    }

    @Test
    public void theWarmReminderNeedsTenReadingsPastTheLyingDownAngle() {
        withAccelerometer();
        // The lying-down angle lies between 139 and 141 degrees. Ten readings at 139 start
        // nothing, and those readings do not count toward the ten. Nine readings at 141 are not
        // enough, and the tenth at 141 starts the popup with SHOW_DIALOG.
        assertNull(tilt(139, 10));
        assertNull(tilt(141, 9));
        assertEquals("SHOW_DIALOG", tilt(141, 1).getAction());
    }

    @Test
    public void lowStoragePopupExitsKidsModeThroughThePin() {
        startService(context);
        // What the home does when it finds storage low.
        PopupActivity.showLowStorageDialog(context);
        ActivityController<PopupActivity> popup = open(PopupActivity.class, shadowOf(context).getNextStartedActivity());
        assertEquals("Storage almost full", title(popup.get()));

        // The popup's button asks for the PIN to exit kids mode. The right PIN unlocks the main
        // account and stops the background service.
        popup.get().findViewById(R.id.btn).performClick();
        Intent gate = shadowOf(popup.get()).getNextStartedActivity();
        assertEquals("exit_kid_mode", gate.getStringExtra("type"));
        ScreenFlow.typePin(open(ConfirmPwdActivity.class, gate).get(), TestApp.PIN);
        assertFalse(KidsModeManager.getInstance().getMainAccountLocked());
        assertEquals(BackgroundService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void antiBlueLightFilterCoversTheScreenWhileItsSwitchIsOn() {
        repo.setAntiBlueRayOn(true);
        ServiceController<BackgroundService> service = startService(context);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        // With the switch on, the service adds exactly one overlay view to the window manager.
        assertEquals(1, windows.getViews().size());

        // The settings switch turned off.
        repo.setAntiBlueRayOn(false);
        // stopAntiBlueRay queues an intent, which is delivered to the running service as start id
        // 2, and the overlay is then removed.
        BackgroundService.stopAntiBlueRay(context);
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows.getViews().isEmpty());
    }
}
