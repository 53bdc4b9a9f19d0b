/*
 * Robolectric tests of the kids' home screen: which allowed apps it shows and in which cells,
 * starting an app, locked limited apps, the prompts for default home, usage access and
 * accessibility, the time-up dialog and the first-use guides. Each test resets the app's statics,
 * stores data through the repository and the TestApp and ScreenFlow helpers, opens the home
 * through ScreenFlow.home, and checks the home's real views, dialogs, toasts and started intents.
 * Work the home posts is run with TestApp.settle or by idling the main looper before anything is
 * asserted.
 */
package com.ralsalia.kidsmode.kidsmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.ScreenFlow;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.PeriodItems;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.kidsmode.prevent.ConfirmPwdActivity;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KidsModeActivityTest {
    /**
     * The new application that TestApp.reset returns for this test.
     */
    private Context context;
    private KidsModeRepository repository;

    @Before
    public void setUp() {
        // Reset must run before the repository is built, so the repository works on this test's
        // application.
        context = TestApp.reset();
        repository = new KidsModeRepository(context);
    }

    /**
     * Saves the current kid's allowed apps and tells the home, as the allowed-apps screen does.
     */
    private void allow(ComponentName... apps) {
        // Each allowed app is stored by package and class name; the whole list for the current kid
        // is replaced, then the UPDATE_APP broadcast makes the home reload, and settle lets that
        // reload finish before the test looks at the cells.
        ArrayList<WhiteListAppItem> list = new ArrayList<>();
        for (ComponentName app : apps) {
            list.add(new WhiteListAppItem(app.getPackageName(), app.getClassName()));
        }
        repository.replaceWhiteListApps(list);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.ralsalia.kidsmode.UPDATE_APP"));
        TestApp.settle();
    }

    /**
     * Row 0 of workspace screen 0; returns null for an empty cell.
     */
    private static View iconAt(KidsModeActivity home, int cellX) {
        return home.getWorkspace().getScreenWithId(0).getChildAt(cellX, 0);
    }

    private static String titleAt(KidsModeActivity home, int cellX) {
        View icon = iconAt(home, cellX);
        // A null title means the cell is empty, which lets tests assert where the icons end.
        return icon == null ? null : String.valueOf(((ShortcutInfo) icon.getTag()).title);
    }

    /**
     * A kid's home with every prompt answered and the guides already seen.
     */
    private KidsModeActivity readyHome() {
        // Usage access and accessibility are granted and both guides are marked seen before the
        // home opens, so no prompt or popup covers it; commit writes the flags at once, before the
        // home reads them.
        ScreenFlow.grantUsageAccess(context);
        ScreenFlow.enableAccessibility(context);
        context.getSharedPreferences("NewbieGuide", 0).edit().putBoolean("KIDS_GUIDE_SETTINGS", true)
                .putBoolean("KIDS_GUIDE_DIALER", true).commit();
        return ScreenFlow.home(context).get();
    }

    /**
     * Returns the text of the latest dialog only while it is showing, so null means no prompt is
     * up.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.content)).getText().toString() : null;
    }

    @Test
    public void homeShowsTheKidsAllowedAppsInOrderAndFollowsAnAccountSwitch() {
        int amy = TestApp.finishSetup(context);
        int ben = repository.createAccount("Ben", null, "2016/02/03", 0);
        ComponentName paint = TestApp.installApp(context, "com.example.paint", "Paint");
        ComponentName music = TestApp.installApp(context, "com.example.music", "Music");
        ComponentName chat = TestApp.installApp(context, "com.example.chat", "Chat");
        repository.addDefaultSettings(); // Amy's settings row, as entering kids mode writes it
        // Wallpaper id 1 is expected to show the wallpaper2 drawable as the window background.
        repository.setWallpaperId(1);

        KidsModeActivity home = readyHome();
        allow(music, paint);
        assertEquals(context.getString(R.string.kids_dialer), titleAt(home, 0));
        assertEquals("Music", titleAt(home, 1));
        assertEquals("Paint", titleAt(home, 2));
        assertTrue(home.findViewById(R.id.settings).isShown() && home.findViewById(R.id.exit).isShown());
        assertEquals(R.drawable.wallpaper2,
                shadowOf(home.getWindow().getDecorView().getBackground()).getCreatedFromResId());

        // The switch is settled before allow, because allow writes the list of whichever kid is
        // current at that moment.
        KidsModeManager.getInstance().switchAccount(context, ben);
        TestApp.settle();
        allow(chat);
        assertEquals(context.getString(R.string.kids_dialer), titleAt(home, 0));
        assertEquals("Chat", titleAt(home, 1));
        assertNull(titleAt(home, 2));
        KidsModeManager.getInstance().switchAccount(context, amy);
        TestApp.settle();
        assertEquals("Paint", titleAt(home, 2));
    }

    @Test
    public void tappingAnIconStartsThatApp() {
        TestApp.finishSetup(context);
        ComponentName paint = TestApp.installApp(context, "com.example.paint", "Paint");
        KidsModeActivity home = readyHome();
        allow(paint);

        // Cell 1 because cell 0 holds the dialer.
        iconAt(home, 1).performClick();
        assertEquals(paint, ScreenFlow.lastStarted().getComponent());
    }

    @Test
    public void withoutCallSupportTheHomeHasNoDialer() {
        // Voice capability is turned off before the home opens, so Paint moves into cell 0.
        shadowOf(context.getSystemService(TelephonyManager.class)).setVoiceCapable(false);
        TestApp.finishSetup(context);
        ComponentName paint = TestApp.installApp(context, "com.example.paint", "Paint");
        KidsModeActivity home = readyHome();
        allow(paint);

        assertEquals("Paint", titleAt(home, 0));
        assertNull(titleAt(home, 1));
    }

    /**
     * Adds one limit group for the app and account, with the same minutes and the same period in
     * all seven entries, then links an app row to the group by the id addLimitedAppGroup returns.
     */
    private void limit(ComponentName app, int accountId, long minutes, String period) {
        long[] times = new long[7];
        PeriodItems[] periods = new PeriodItems[7];
        Arrays.fill(times, minutes);
        Arrays.fill(periods, new PeriodItems(period));
        int group = (int) repository.addLimitedAppGroup(new LimitedAppGroupDbItem(0, app.getPackageName(), times,
                periods, accountId, null));
        repository.addLimitedApp(new LimitedAppDbItem(app.getPackageName(), app.getClassName(), group, "", -1, "",
                -1, -1, accountId));
    }

    @Test
    public void aLimitedAppShowsLockedAndATapSaysWhy() {
        int amy = TestApp.finishSetup(context);
        ComponentName paint = TestApp.installApp(context, "com.example.paint", "Paint");
        ComponentName music = TestApp.installApp(context, "com.example.music", "Music");
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
        long now = System.currentTimeMillis();
        // A period one to two hours ahead, so the app is outside it now: at 14:05 it reads
        // 15:05-16:05, and at 23:30 it reads 00:30-01:30.
        String later = hhmm.format(now + TimeUnit.HOURS.toMillis(1)) + "-" + hhmm.format(now + TimeUnit.HOURS.toMillis(2));
        // Paint gets -1 minutes and only the later period; Music gets 30 minutes and no period,
        // with its remaining time set to 0 below.
        limit(paint, amy, -1, later);
        limit(music, amy, 30, "");
        repository.getLimitedAppTime(music.getPackageName());
        repository.setLimitedAppRemainedTime(music.getPackageName(), 0); // what the app timer stores once it is used up

        KidsModeActivity home = readyHome();
        allow(paint, music);
        for (int cell = 1; cell < 3; cell++) {
            ViewGroup icon = (ViewGroup) iconAt(home, cell);
            assertNotNull(icon.findViewById(R.id.locked_mode_locked_icon));
            icon.getChildAt(icon.getChildCount() - 1).performClick(); // the scrim over the icon
            // One second of looper time lets the toast from this tap show before the next cell is
            // tapped.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // showedToast finds Paint's period toast even though Music's toast came after it; the
        // latest toast is the one about time.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.not_in_period, later)));
        assertEquals(context.getString(R.string.not_enough_time), ShadowToast.getTextOfLatestToast());
        // Neither locked app was started.
        assertNull(ScreenFlow.lastStarted());
    }

    @Test
    public void homeAsksToBeTheDefaultHomeThenForUsageAccessThenForAccessibility() {
        TestApp.finishSetup(context);
        ComponentName deviceHome = ScreenFlow.installDeviceHome(context);
        ActivityController<KidsModeActivity> home = ScreenFlow.home(context);
        assertEquals(context.getString(R.string.set_default_launcher_popup_content), shownMessage());
        ScreenFlow.tapDialog(R.id.bt_third);
        Intent chooser = ScreenFlow.lastStarted();
        // The chooser intent names no component, so the system chooses among the home apps.
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME) && chooser.getComponent() == null);

        // This app is made the preferred home over the device launcher, as the chooser's Always
        // would.
        ScreenFlow.chooseHome(context, home.get().getComponentName(), deviceHome);
        home.pause().resume();
        assertEquals(context.getString(R.string.usage_states_manager_prompt_content), shownMessage());
        ScreenFlow.tapDialog(R.id.bt_third);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, ScreenFlow.lastStarted().getAction());

        ScreenFlow.grantUsageAccess(context);
        home.pause().resume();
        assertEquals(context.getString(R.string.accessibility_prompt_content), shownMessage());
        ScreenFlow.tapDialog(R.id.bt_third);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, ScreenFlow.lastStarted().getAction());

        ScreenFlow.enableAccessibility(context);
        home.pause().resume();
        // With all three steps done, resuming shows no dialog.
        assertNull(shownMessage());
    }

    @Test
    public void usedUpTimeShowsTheTimeUpDialogWhoseOkOpensThePinWithTheEmergencyCall() {
        shadowOf(context.getSystemService(TelephonyManager.class)).setVoiceCapable(true);
        TestApp.finishSetup(context);
        repository.createUsageTime();
        repository.saveUsageTime(KidsModeUtils.getCurrentDayIndex(), TimeUnit.MINUTES.toMillis(30));
        repository.getRemainedUsageTime();
        repository.setRemainedUsageTime(0); // what the usage timer stores once the time is used up

        readyHome();
        assertEquals(context.getString(R.string.usage_time_up_dialog_message), shownMessage());
        ScreenFlow.tapDialog(R.id.bt_third);
        ConfirmPwdActivity pin = ScreenFlow.next(ConfirmPwdActivity.class);
        assertTrue(pin.findViewById(R.id.emergency_call).isShown());
        assertFalse(pin.findViewById(R.id.edit_pwd).isShown());
    }

    @Test
    public void firstUseShowsTheSettingsGuideThenTheDialerGuideOnce() {
        // The guide flags are left unset here, unlike in readyHome, so both guides appear.
        shadowOf(context.getSystemService(TelephonyManager.class)).setVoiceCapable(true);
        TestApp.finishSetup(context);
        ComponentName paint = TestApp.installApp(context, "com.example.paint", "Paint");
        ScreenFlow.grantUsageAccess(context);
        ScreenFlow.enableAccessibility(context);
        ActivityController<KidsModeActivity> home = ScreenFlow.home(context);
        allow(paint);
        // One second of looper time lets the guide popup, which comes after the home loads,
        // appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        PopupWindow settingsGuide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(settingsGuide.isShowing());
        assertNotNull(settingsGuide.getContentView().findViewById(R.id.guide_text));
        // Closing the settings guide, which has guide text, opens the dialer guide, which has
        // none.
        settingsGuide.getContentView().findViewById(R.id.exit).performClick();
        PopupWindow dialerGuide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dialerGuide.isShowing() && !settingsGuide.isShowing());
        assertNull(dialerGuide.getContentView().findViewById(R.id.guide_text));
        dialerGuide.getContentView().findViewById(R.id.exit).performClick();

        // Resuming again creates no new popup: the latest one is still the closed dialer guide, so
        // each guide shows once.
        home.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(dialerGuide, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(dialerGuide.isShowing());
    }
}
