/*
 * Tests the PIN gate that home's settings and exit buttons open. A wrong PIN shows an error,
 * clears the entry and starts nothing, while the right PIN opens settings. Exiting with the PIN
 * stops BackgroundService, turns kids mode off and restores the device's own home. The edit button
 * changes the PIN, which is stored only as a hash. setUp takes the app past setup and turns on
 * usage access and the accessibility service before home is opened.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.ScreenFlow;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.background.BackgroundService;
import com.ralsalia.kidsmode.kidsmode.settings.KidsSettingsActivity;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfirmPwdActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = TestApp.reset();
        TestApp.finishSetup(context);
        ScreenFlow.grantUsageAccess(context);
        ScreenFlow.enableAccessibility(context);
    }

    /**
     * Clicks the button on home and expects the gate as the next started screen.
     */
    private ConfirmPwdActivity gateFrom(ActivityController<KidsModeActivity> home, int button) {
        home.get().findViewById(button).performClick();
        return ScreenFlow.next(ConfirmPwdActivity.class);
    }

    @Test
    public void settingsOpenOnlyAfterTheRightPin() {
        ConfirmPwdActivity gate = gateFrom(ScreenFlow.home(context), R.id.settings);
        ScreenFlow.typePin(gate, "4321");
        TextView title = gate.findViewById(R.id.tv_pwd_title);
        // The title switches to the error text as soon as the fourth wrong digit is typed.
        assertEquals(context.getString(R.string.confirm_password_error_title), title.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After a second the entered dots are cleared, so the first dot is no longer selected.
        assertFalse(gate.findViewById(R.id.iv_pwd1).isSelected());
        // A wrong PIN starts nothing.
        assertNull(ScreenFlow.lastStarted());

        ScreenFlow.typePin(gate, TestApp.PIN);
        ScreenFlow.next(KidsSettingsActivity.class);
        // After the right PIN the gate finishes as settings opens.
        assertTrue(gate.isFinishing());
    }

    @Test
    public void exitWithThePinStopsKidsModeAndOpensTheDeviceHome() {
        ComponentName deviceHome = ScreenFlow.installDeviceHome(context);
        // Kids mode's home is made the chosen home, with the installed device home as the other
        // candidate.
        ScreenFlow.chooseHome(context, new ComponentName(context, KidsModeActivity.class), deviceHome);
        ActivityController<KidsModeActivity> home = ScreenFlow.home(context);
        assertTrue(KidsModeUtils.isKidsModeActive(context));
        ConfirmPwdActivity gate = gateFrom(home, R.id.exit);
        // The stopped home is reclaimed by the system; alive, it would end the whole process
        // (and the test run) when told that the app finishes.
        home.pause().stop().destroy();

        ScreenFlow.typePin(gate, TestApp.PIN);
        assertEquals(new ComponentName(context, BackgroundService.class),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
        // Both the kids mode flag and the main account lock end off.
        assertFalse(KidsModeUtils.isKidsModeActive(context) || KidsModeManager.getInstance().getMainAccountLocked());
        assertEquals(deviceHome, KidsModeUtils.getDefaultHome(context));
        Intent next = ScreenFlow.lastStarted();
        // The screen started last resolves to the device home.
        assertEquals(deviceHome, context.getPackageManager().resolveActivity(next, 0).getComponentInfo().getComponentName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void theEditButtonChangesThePinAfterTheOldOne() {
        ConfirmPwdActivity gate = gateFrom(ScreenFlow.home(context), R.id.settings);
        gate.findViewById(R.id.edit_pwd).performClick();
        CreatePwdActivity change = ScreenFlow.next(CreatePwdActivity.class);
        // Each entry is typed and confirmed with OK in turn: the old PIN, then the new PIN twice.
        for (String pin : new String[] {TestApp.PIN, "2468", "2468"}) {
            ScreenFlow.typePin(change, pin);
            change.findViewById(R.id.bt_ok).performClick();
        }
        // Only the hash of the new PIN is saved, and no preference holds it as plain text.
        assertEquals(KidsModeUtils.hashPassword("2468"), PreferenceUtils.getParentalPassword(context));
        assertFalse(PreferenceUtils.getPrefs(context).getAll().containsValue("2468"));
    }
}
