/*
 * Tests the parental settings screen and provides static helpers that other tests reuse, such as
 * WallpaperActivityTest. openSettings walks from home through the PIN gate to settings by tapping
 * as a user would. startedActivity takes one started intent and empties the queue, so each step
 * reads only its own start. guide and closeGuides handle the first-use guide popups, and row finds
 * a settings row by its title. The tests cover the three guides being shown once, rows that depend
 * on voice capability and overlay permission, and switches that store their state and send actions
 * to BackgroundService.
 */
package com.ralsalia.kidsmode.kidsmode.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.app.WhiteListAppActivity;
import com.ralsalia.kidsmode.kidsmode.apptimelimits.AppTimeLimitListActivity;
import com.ralsalia.kidsmode.kidsmode.background.BackgroundService;
import com.ralsalia.kidsmode.kidsmode.contact.KidsContactListActivity;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.prevent.BasePasswordActivity;
import com.ralsalia.kidsmode.kidsmode.prevent.ConfirmPwdActivity;
import com.ralsalia.kidsmode.kidsmode.usagetime.SetUsageTimeActivity;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The 800dp height lets the settings list lay out enough rows for row(), which only looks at
 * children that are currently laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class KidsSettingsActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = TestApp.reset();
        TestApp.finishSetup(context);
    }

    /**
     * Home's settings button -> the PIN gate -> the right PIN -> the settings screen, as a user goes.
     */
    public static ActivityController<KidsSettingsActivity> openSettings(Activity home) {
        // Discards any start already queued, so the next startedActivity() returns the gate that
        // this tap launches.
        startedActivity();
        home.findViewById(R.id.settings).performClick();
        Activity gate = Robolectric.buildActivity(ConfirmPwdActivity.class, startedActivity()).setup().get();
        GridView pad = gate.findViewById(R.id.gv_number);
        for (char digit : TestApp.PIN.toCharArray()) {
            // The pad's grid cells follow the order of digitLabels, so a digit's index in that
            // array is the cell to tap.
            int key = Arrays.asList(BasePasswordActivity.digitLabels).indexOf(String.valueOf(digit));
            pad.getChildAt(key).findViewById(R.id.fl_item).performClick();
            // Idling after each digit lets any work posted by a key press run, including the check
            // after the last digit that starts settings.
            ShadowLooper.idleMainLooper();
        }
        // Returns the set-up controller rather than the activity, so a test can drive the
        // lifecycle, for example pausing and resuming to bring up the next guide.
        return Robolectric.buildActivity(KidsSettingsActivity.class, startedActivity()).setup();
    }

    /**
     * The guide on screen after layout has settled, or null.
     */
    public static PopupWindow guide() {
        // Advances the main looper by 200 ms so that delayed posts which show a guide after layout
        // have run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Only the most recent popup is checked; one that has already been dismissed counts as no
        // guide.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    public static void closeGuides() {
        // Calls guide() again after each exit tap, because dismissing one guide can bring up the
        // next; the loop stops when none is showing.
        for (PopupWindow popup = guide(); popup != null; popup = guide()) {
            popup.getContentView().findViewById(R.id.exit).performClick();
        }
    }

    /**
     * The row of the settings list with this title, or null when there is none.
     */
    public static View row(Activity settings, int title) {
        // Only laid-out children are searched; a row that is scrolled off screen is reported as
        // missing.
        ListView list = settings.findViewById(R.id.lv_settings);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_title);
            // Rows without a tv_title view are skipped. contentEquals compares the resource string
            // with the view's CharSequence without converting it.
            if (text != null && settings.getString(title).contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Taps the settings row with this title and builds the screen it starts.
     */
    public static <T extends Activity> T openRow(Activity settings, int title, Class<T> screen) {
        // The row must exist; row() returns null for a missing title, and the click would then
        // throw.
        row(settings, title).performClick();
        return Robolectric.buildActivity(screen, startedActivity()).setup().get();
    }

    /**
     * The newest activity started, which the user sees next.
     */
    public static Intent startedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Clearing after the read leaves the queue empty, so the next call sees only starts made
        // after this one, or null.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return intent;
    }

    private static String guideTitle(PopupWindow guide) {
        return ((TextView) guide.getContentView().findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void firstUseShowsTheThreeGuidesOnceThenTheListScrolls() {
        Activity home = KidsModeStart.pressHome(context, 0).get(0);
        ActivityController<KidsSettingsActivity> controller = openSettings(home);
        MyListView list = controller.get().findViewById(R.id.lv_settings);

        PopupWindow guide = guide();
        assertEquals("Allowed apps", guideTitle(guide));
        // While a guide is showing, the list cannot scroll; scrolling comes back only after the
        // last guide is closed.
        assertFalse(list.isScrollable());
        // The highlighted row opens its screen; the next guide waits until settings shows again.
        guide.getContentView().findViewById(R.id.highlight).performClick();
        assertEquals(WhiteListAppActivity.class.getName(), startedActivity().getComponent().getClassName());
        // Pausing and resuming stands for coming back from the white-list screen; only then does
        // the second guide appear.
        controller.pause().resume();
        assertEquals("Allowed contacts", guideTitle(guide()));
        // guide() is called again each time because each call returns the latest popup, and a new
        // one replaces the last.
        guide().getContentView().findViewById(R.id.exit).performClick();
        assertEquals("Daily usage time", guideTitle(guide()));
        guide().getContentView().findViewById(R.id.exit).performClick();
        assertNull(guide());
        assertTrue(list.isScrollable());

        // After the activity is destroyed and settings is opened again, no guide appears, so the
        // fact that they were seen outlives the activity.
        controller.pause().stop().destroy();
        openSettings(home);
        assertNull(guide());
    }

    @Test
    public void rowsFollowWhatTheDeviceCanDoAndOpenTheirScreens() {
        Activity home = KidsModeStart.pressHome(context, 0).get(0);
        Activity settings = openSettings(home).get();
        closeGuides();
        // With the device defaults used here, the contacts row is present and opens its screen,
        // while the anti-blue-ray row is absent.
        row(settings, R.string.kids_settings_add_contact).performClick();
        assertEquals(KidsContactListActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertNull(row(settings, R.string.anti_blue_ray_title));

        // State is reset but the same home activity is used to open settings again with the new
        // device settings.
        TestApp.reset();
        // Without voice capability and with overlays allowed, the contacts row disappears and the
        // anti-blue-ray, rest-reminder and charge-protection rows appear.
        shadowOf(context.getSystemService(TelephonyManager.class)).setVoiceCapable(false);
        ShadowSettings.setCanDrawOverlays(true);
        settings = openSettings(home).get();
        closeGuides();
        assertNull(row(settings, R.string.kids_settings_add_contact));
        assertNotNull(row(settings, R.string.anti_blue_ray_title));
        assertNotNull(row(settings, R.string.rest_reminder_title));
        assertNotNull(row(settings, R.string.charge_protection_title));
        // screens and titles are parallel arrays: entry i of titles is the row that must start
        // entry i of screens.
        Class<?>[] screens = {WhiteListAppActivity.class, SetUsageTimeActivity.class, WallpaperActivity.class,
                AppTimeLimitListActivity.class};
        int[] titles = {R.string.kids_settings_add_app, R.string.kids_settings_set_time, R.string.wallpaper_title,
                R.string.app_time_limits_title};
        for (int i = 0; i < titles.length; i++) {
            row(settings, titles[i]).performClick();
            assertEquals(screens[i].getName(), startedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aSwitchTapStoresItsStateAndStartsOrStopsTheFeature() {
        // Overlays are allowed so that the three switch rows are present in the list.
        ShadowSettings.setCanDrawOverlays(true);
        Activity home = KidsModeStart.pressHome(context, 0).get(0);
        Activity settings = openSettings(home).get();
        closeGuides();
        KidsModeRepository stored = new KidsModeRepository(context);
        // Clears services started while home and settings opened, so the three reads below see
        // only the starts caused by the taps.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // A tap on the row flips its switch: the rest reminder starts on and turns off, while the
        // other two start off and turn on.
        row(settings, R.string.rest_reminder_title).performClick();
        row(settings, R.string.anti_blue_ray_title).performClick();
        row(settings, R.string.charge_protection_title).performClick();

        assertFalse(stored.isRestReminderOn());
        assertTrue(stored.isAntiBlueRayOn());
        assertTrue(stored.isChargeProtectionOn());
        // The starts are expected in tap order, and each action string is compared exactly as the
        // service receives it.
        for (String action : new String[] {"STOP_REST_REMINDER", "START_ANTI_BLUE_RAY", "STAR_CHARGE_PROTECTION"}) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
            assertEquals(action, started.getAction());
        }
        // Shown again, each switch shows what is stored.
        settings = openSettings(home).get();
        // Reopened settings reads each switch from storage rather than from the previous screen's
        // views.
        assertFalse(((Switch) row(settings, R.string.rest_reminder_title).findViewById(R.id.btn_switch)).isChecked());
        assertTrue(((Switch) row(settings, R.string.anti_blue_ray_title).findViewById(R.id.btn_switch)).isChecked());
        assertTrue(((Switch) row(settings, R.string.charge_protection_title).findViewById(R.id.btn_switch)).isChecked());
    }
}
