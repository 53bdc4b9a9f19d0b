/*
 * Feeds the accessibility observer service window-state events for apps that come to the front,
 * and checks which screen, if any, it starts for each one. setUp installs three apps but allows
 * only Paint, and gives the Phone app a dial filter. It then builds the service and turns kids
 * mode on. Each test calls front(), which delivers one event, drains the main looper and takes the
 * next started activity. The tests cover blocking with a PIN-gated way to add apps, time-up
 * sending the child home, and the exemptions: allowed apps, the app's own dialer, the emergency
 * dialer and a dialer during a call.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.ScreenFlow;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.app.WhiteListAppActivity;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.dialer.KidsDialerActivity;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ObserverServiceTest {
    private Application context;
    private ObserverService service;

    @Before
    public void setUp() {
        // Held as an Application so that shadowOf(context) returns the application shadow, whose
        // queue of started activities front() reads.
        context = (Application) TestApp.reset();
        TestApp.finishSetup(context);
        // Paint is the only app written to the white list below; Chat is installed but not listed,
        // which gives the blocked case.
        ComponentName paint = TestApp.installApp(context, "com.example.paint", "Paint");
        TestApp.installApp(context, "com.example.chat", "Chat");
        ComponentName dialer = TestApp.installApp(context, "com.example.dialer", "Phone");
        // This DIAL filter with the DEFAULT category makes the package manager resolve ACTION_DIAL
        // to this activity. Outside a call the dialer is still blocked like any unlisted app;
        // during a call it passes.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        // The white list is stored before the service is created, so the service is built against
        // a list that holds only Paint.
        new KidsModeRepository(context).replaceWhiteListApps(new ArrayList<>(Collections.singletonList(
                new WhiteListAppItem(paint.getPackageName(), paint.getClassName()))));
        // create() runs onCreate only; no real accessibility binding happens, so events are
        // delivered by calling onAccessibilityEvent directly.
        service = Robolectric.buildService(ObserverService.class).create().get();
        // What the home does once it is the default launcher.
        ObserverService.setKidsModeEnabled(context, true);
        // Drains work that was posted to the main looper during setup, so each test starts from a
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app comes to the front; returns the screen the service opens for it, if any. */
    private Intent front(String pkg, String cls) {
        // TYPE_WINDOW_STATE_CHANGED is the event kind sent when an activity's window comes to the
        // front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        service.onAccessibilityEvent(event);
        // Any activity start that the service posts to the main looper has run before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Removes and returns the next queued start, or null when nothing was started; a null
        // therefore means the app was let through.
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void aNotAllowedAppIsCoveredByPreventWhoseAddAppsNeedsThePin() {
        // Even with no class name, a blocked package leads to PreventActivity; the intent from
        // this call is used only for that check.
        assertEquals(PreventActivity.class.getName(), front("com.example.chat", null).getComponent().getClassName());
        // This intent is reused to build the prevent screen, whose text and icon must name Chat.
        Intent intent = front("com.example.chat", "com.example.chat.MainActivity");
        Activity prevent = Robolectric.buildActivity(PreventActivity.class, intent).setup().get();
        assertTrue(KidsModeStart.visibleText(prevent).startsWith("Chat is not allowed in kids mode."));
        assertNotNull(((ImageView) prevent.findViewById(R.id.appIcon)).getDrawable());

        // Adding apps from the prevent screen goes through ConfirmPwdActivity first, and only the
        // right PIN reaches the white-list screen.
        prevent.findViewById(R.id.add_apps_btn).performClick();
        ConfirmPwdActivity gate = Robolectric.buildActivity(ConfirmPwdActivity.class,
                shadowOf(prevent).getNextStartedActivity()).setup().get();
        ScreenFlow.typePin(gate, TestApp.PIN);
        assertEquals(WhiteListAppActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTimeUpAnyAppSendsTheChildHome() {
        // Time-up is set on the shared manager singleton; after that even Paint, which is
        // white-listed, is answered with a HOME-category intent.
        KidsModeManager.getInstance().setUsageTimeUp(true);
        assertTrue(front("com.example.paint", "com.example.paint.MainActivity").hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void allowedAppsTheKidsDialerTheDialerInACallAndTheEmergencyDialerPass() {
        // A null from front() means nothing was started, so each of these three passes.
        assertNull(front("com.example.paint", "com.example.paint.MainActivity"));
        assertNull(front(context.getPackageName(), KidsDialerActivity.class.getName()));
        assertNull(front("com.android.phone", "com.android.phone.EmergencyDialer"));
        assertEquals(PreventActivity.class.getName(),
                front("com.example.dialer", "com.example.dialer.MainActivity").getComponent().getClassName());
        // The permission is granted before the call state is set; with the call off-hook, the
        // dialer blocked just above now passes.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(front("com.example.dialer", "com.example.dialer.MainActivity"));
    }
}
