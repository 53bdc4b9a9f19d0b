/*
 * Runs the kids dialer end to end on the fake contacts provider. From the home screen it opens the
 * dialer, passes the PIN gate to choose three phone contacts, and calls each of them. One number
 * calls at once, two numbers open a chooser, no number shows a toast, and a contact later deleted
 * from the phone is offered for removal. AsyncTask work runs inline, so idling the main looper is
 * enough to see loaded results.
 */
package com.ralsalia.kidsmode.kidsmode.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.ScreenFlow;
import com.ralsalia.kidsmode.kidsmode.prevent.BasePasswordActivity;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.kidsmode.contact.KidsContactListActivity;
import com.ralsalia.kidsmode.kidsmode.contact.PhoneContacts;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.kidsmode.prevent.ObserverService;
import com.tcl.kidsmode.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KidsDialerActivityTest {
    private final PhoneContacts phone = PhoneContacts.install();
    private final Context context = phone.getContext();

    @Before
    public void setUp() {
        // AsyncTask bodies run on the calling thread instead of a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Closes the provider's in-memory database.
        phone.shutdown();
    }

    @Test
    public void callTheChosenContactsFromTheHomeScreen() {
        // The expected call URI below, tel:+15551234567, shows that spaces, parentheses and dashes
        // are stripped from the number before dialing.
        phone.add("Anna Bell", true, "+1 (555) 123-4567");
        phone.add("Bob", false, "555 0101", "555 0202");
        long ben = phone.add("Ben", false);

        KidsModeActivity home = openHome();
        // Lets main-thread work posted for up to 600 ms run, after which the first guide popup is
        // expected.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // A new user's first home: both guides are closed, then the dialer's home icon is tapped.
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.exit).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.exit).performClick();
        home.getWorkspace().getScreenWithId(0).getChildAt(0, 0).performClick();
        ActivityController<? extends Activity> screen = PhoneContacts.start();
        assertEquals(KidsDialerActivity.class, screen.get().getClass());
        KidsDialerActivity dialer = (KidsDialerActivity) screen.get();
        // The dialer asks for permission when it starts. Once granted, its load finds no chosen
        // contacts, even though the phone holds three.
        PhoneContacts.grantRequested(dialer);
        ShadowLooper.idleMainLooper();
        assertEquals(0, dialer.adapter.getCount());

        dialer.findViewById(R.id.add_contact).performClick();
        // Stopped as the system would stop it once the PIN screen covers it. The restart below
        // makes it load again.
        screen.pause().stop();
        ScreenFlow.typePin((BasePasswordActivity) PhoneContacts.next(), TestApp.PIN);
        // The correct PIN leads on to the contact list, which also needs the contacts permission.
        KidsContactListActivity list = (KidsContactListActivity) PhoneContacts.next();
        PhoneContacts.grantRequested(list);
        ShadowLooper.idleMainLooper();
        PhoneContacts.click(list, "Anna Bell");
        PhoneContacts.click(list, "Bob");
        PhoneContacts.click(list, "Ben");
        // Saves the three chosen contacts and closes the list.
        list.findViewById(R.id.left_corner_btn).performClick();
        assertTrue(list.isFinishing());
        screen.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(3, dialer.adapter.getCount());
        for (int i = 0; i < 3; i++) {
            // Each chosen contact has an icon, including the two without a phone photo.
            assertNotNull(((ContactDbItem) dialer.adapter.getItem(i)).getIcon());
        }
        GridView grid = dialer.findViewById(R.id.grid_view);

        tap(grid, "Anna Bell");
        Intent call = shadowOf(dialer.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15551234567", call.getDataString());

        tap(grid, "Bob");
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser shows Bob's second number without its space. Picking it calls that number
        // and dismisses the chooser.
        PhoneContacts.click(numbers.getWindow().getDecorView(), "5550202");
        call = shadowOf(dialer.getApplication()).getNextStartedActivity();
        assertEquals("tel:5550202", call.getDataString());
        assertTrue(!numbers.isShowing());

        tap(grid, "Ben");
        // A contact with no number gets a toast and no call.
        assertEquals(dialer.getString(R.string.contact_no_num), ShadowToast.getTextOfLatestToast());

        dialer.findViewById(R.id.emergency_call).performClick();
        assertEquals("com.android.phone.EmergencyDialer.DIAL",
                shadowOf(dialer.getApplication()).getNextStartedActivity().getAction());

        // Ben stays chosen but is gone from the phone, so tapping him now offers removal. Removing
        // him drops him from the adapter and the saved contacts, taking both from 3 to 2.
        phone.delete(ben);
        tap(grid, "Ben");
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        PhoneContacts.click(remove.getWindow().getDecorView(), dialer.getString(R.string.button_remove));
        ShadowLooper.idleMainLooper();
        assertEquals(2, dialer.adapter.getCount());
        assertEquals(2, new KidsModeRepository(context).getContacts().size());
    }

    /**
     * Looks only at the grid's current children and treats each as a TextView. The position and id
     * passed are both the child index. Fails if no child shows the name.
     */
    private static void tap(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i)).getText().toString())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(name + " not in the grid");
    }

    /**
     * Home with one allowed app, usage access and the app's accessibility service on.
     */
    private KidsModeActivity openHome() {
        ComponentName paint = TestApp.installApp(context, "com.example.paint", "Paint");
        new KidsModeRepository(context).replaceWhiteListApps(new ArrayList<>(Collections.singletonList(
                new WhiteListAppItem(paint.getPackageName(), paint.getClassName()))));
        // One usage record for that app covers the last second, giving usage access something to
        // return.
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(paint.getPackageName()).setFirstTimeStamp(System.currentTimeMillis() - 1000)
                .setLastTimeStamp(System.currentTimeMillis()).build());
        // Lists the app's ObserverService as an enabled accessibility service.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, ObserverService.class).flattenToString());
        KidsModeActivity home = (KidsModeActivity) KidsModeStart.pressHome(context, 0).get(0);
        // Sends the app's UPDATE_APP broadcast so home reloads its apps before settling.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.ralsalia.kidsmode.UPDATE_APP"));
        TestApp.settle();
        return home;
    }
}
