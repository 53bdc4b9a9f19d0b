/*
 * Robolectric tests of the setup flow that HOME leads to. The first test walks a fresh install
 * from the entrance through storage permission, PIN creation with one mismatched repeat, a
 * security question, account creation and account management, until the kids home opens. The
 * second finishes setup, then undoes the steps from the latest back to the earliest. After each
 * undo it checks that resuming the home starts the earliest step still undone.
 */
package com.ralsalia.kidsmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.account.CreateAccountActivity;
import com.ralsalia.kidsmode.kidsmode.account.ManageAccountActivity;
import com.ralsalia.kidsmode.kidsmode.prevent.CreatePwdActivity;
import com.ralsalia.kidsmode.kidsmode.pwd.PwdQuestionActivity;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntranceActivityTest {
    private Context context;

    @Before
    public void setUp() {
        // Each test starts from the context TestApp.reset returns.
        context = TestApp.reset();
    }

    @Test
    public void firstRunGoesThroughEachSetupStepOnceToTheHome() {
        // With one hop, screens[0] is the HOME activity and screens[1] is the screen it opened,
        // which must be the EntranceActivity.
        List<Activity> screens = KidsModeStart.pressHome(context, 1);
        ((EntranceActivity) screens.get(1)).findViewById(R.id.start).performClick();

        PermissionActivity permission = ScreenFlow.next(PermissionActivity.class);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // The storage permissions are granted in the shadow application before the result is
        // delivered, so later permission checks see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        permission.onRequestPermissionsResult(5, storage,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        CreatePwdActivity createPwd = ScreenFlow.next(CreatePwdActivity.class);
        ScreenFlow.typePin(createPwd, TestApp.PIN);
        createPwd.findViewById(R.id.bt_ok).performClick();
        // A repeat that differs from the first entry must fail and show the repeat-error title.
        // The PIN entered again afterwards is then accepted.
        ScreenFlow.typePin(createPwd, "4321");
        createPwd.findViewById(R.id.bt_ok).performClick();
        assertEquals(context.getString(R.string.repeat_password_error_title),
                ((TextView) createPwd.findViewById(R.id.tv_pwd_title)).getText().toString());
        ScreenFlow.typePin(createPwd, TestApp.PIN);
        createPwd.findViewById(R.id.bt_ok).performClick();
        // The stored parental password is the hash of the PIN, not the PIN itself.
        assertEquals(KidsModeUtils.hashPassword(TestApp.PIN), PreferenceUtils.getParentalPassword(context));

        // A permission screen comes again between the PIN and the question and is passed without
        // input.
        ScreenFlow.next(PermissionActivity.class);
        PwdQuestionActivity question = ScreenFlow.next(PwdQuestionActivity.class);
        ((Spinner) question.findViewById(R.id.question)).setSelection(1);
        ((EditText) question.findViewById(R.id.answer)).setText("Rex");
        question.findViewById(R.id.ok).performClick();

        CreateAccountActivity account = ScreenFlow.next(CreateAccountActivity.class);
        ((EditText) account.findViewById(R.id.user_name)).setText("Amy");
        account.findViewById(R.id.bottom_btn).performClick();

        ManageAccountActivity manage = ScreenFlow.next(ManageAccountActivity.class);
        // Passing the visible text as the message shows the screen's contents when "Amy" is
        // missing.
        assertTrue(KidsModeStart.visibleText(manage), KidsModeStart.visibleText(manage).contains("Amy"));
        manage.findViewById(R.id.bottom_btn).performClick();

        ScreenFlow.next(KidsModeActivity.class);
        // After the kids home, no further step may have been started.
        assertNull(ScreenFlow.lastStarted());
    }

    private static void assertHomeSendsTo(ActivityController<KidsModeActivity> home, Class<?> step) {
        // Pausing and resuming the home makes it send the user somewhere; the last started intent
        // must name the expected step.
        home.pause().resume();
        assertEquals(step.getName(), ScreenFlow.lastStarted().getComponent().getClassName());
    }

    @Test
    public void theHomeSendsToTheEarliestStepNotDone() {
        // Each later line undoes one step, from the latest to the earliest, so every check also
        // proves that an earlier gap wins over the later ones still open.
        TestApp.finishSetup(context);
        ActivityController<KidsModeActivity> home = ScreenFlow.home(context);
        KidsModeManager.getInstance().setMainAccountLocked(false);
        assertHomeSendsTo(home, ManageAccountActivity.class);
        KidsModeManager.getInstance().switchAccount(context, 0);
        assertHomeSendsTo(home, CreateAccountActivity.class);
        // An empty answer, and below an empty password, count as not set.
        PreferenceUtils.setSecurityAnswer(context, "");
        assertHomeSendsTo(home, PwdQuestionActivity.class);
        PreferenceUtils.setParentalPassword(context, "");
        assertHomeSendsTo(home, CreatePwdActivity.class);
        // Setting first_launch back to true sends the home to the entrance, the earliest step.
        KidsModeUtils.getPreferences(context).edit().putBoolean("first_launch", true).commit();
        assertHomeSendsTo(home, EntranceActivity.class);
    }
}
