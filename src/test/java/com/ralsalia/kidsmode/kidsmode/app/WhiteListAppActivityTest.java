/*
 * Checks the allowed-apps screen that settings opens for the current kid: installed apps are
 * listed by label with the kid's choices checked, the title counts the checked ones, and a back
 * key press saves the checks for the home screen to show. apps builds items from package names and
 * stored reads back the current account's packages; the repository acts on whichever account
 * KidsModeManager has switched to, so the test switches before each replace.
 */
package com.ralsalia.kidsmode.kidsmode.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.kidsmode.settings.KidsSettingsActivityTest;
import com.tcl.kidsmode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhiteListAppActivityTest {

    private static ArrayList<WhiteListAppItem> apps(String... pkgs) {
        ArrayList<WhiteListAppItem> list = new ArrayList<>();
        for (String pkg : pkgs) {
            // Each app's activity is its package name plus .MainActivity.
            list.add(new WhiteListAppItem(pkg, pkg + ".MainActivity"));
        }
        return list;
    }

    private static List<String> stored(KidsModeRepository repository) {
        List<String> pkgs = new ArrayList<>();
        for (WhiteListAppItem item : repository.getWhiteListApps()) {
            pkgs.add(item.getPkgName());
        }
        return pkgs;
    }

    @Test
    public void theCheckedAppsAreSavedOnBackAndShownAtHome() throws InterruptedException {
        Context context = TestApp.reset();
        int amy = TestApp.finishSetup(context);
        TestApp.installApp(context, "com.example.zebra", "Zebra");
        TestApp.installApp(context, "com.example.apple", "Apple");
        TestApp.installApp(context, "com.example.music", "Music");
        KidsModeRepository repository = new KidsModeRepository(context);
        int ben = repository.createAccount("Ben", null, "2016/02/03", 0);
        KidsModeManager.getInstance().switchAccount(context, ben);
        // Ben holds only an uninstalled package; it must survive when Amy's screen prunes her own
        // list.
        repository.replaceWhiteListApps(apps("com.example.gone"));
        KidsModeManager.getInstance().switchAccount(context, amy);
        // Amy, current from here on, allows one installed and one uninstalled app.
        repository.replaceWhiteListApps(apps("com.example.music", "com.example.gone"));

        Activity home = KidsModeStart.pressHome(context, 0).get(0);
        Activity settings = KidsSettingsActivityTest.openSettings(home).get();
        KidsSettingsActivityTest.closeGuides();
        Activity screen = KidsSettingsActivityTest.openRow(settings, R.string.kids_settings_add_app,
                WhiteListAppActivity.class);
        ListView list = screen.findViewById(R.id.lvFavouritelistview);
        // The adapter appears only after the apps load off the main thread; up to 100 waits of 20
        // ms, about two seconds, then one more idle to lay out the rows.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();

        List<String> names = new ArrayList<>();
        // Rows come sorted by label, with + marking a checked box, so only Music starts checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_favrtName)).getText()
                    + (((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).isChecked() ? "+" : ""));
        }
        assertEquals(Arrays.asList("Apple", "Music+", "Zebra"), names);
        TextView title = screen.findViewById(R.id.title);
        assertEquals("Allowed apps (1)", title.getText().toString());
        // The app gone from the device left this kid's list only.
        assertEquals(Arrays.asList("com.example.music"), stored(repository));

        // Row 2 is Zebra, now checked (count 2); row 1 is Music, now unchecked (count back to 1).
        list.getChildAt(2).findViewById(R.id.favourite_item).performClick();
        assertEquals("Allowed apps (2)", title.getText().toString());
        list.getChildAt(1).findViewById(R.id.favourite_item).performClick();
        assertEquals("Allowed apps (1)", title.getText().toString());
        // Back is sent as a real key press and release, the path after which the checks are found
        // saved.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        TestApp.settle();

        assertEquals(Arrays.asList("com.example.zebra"), stored(repository));
        String text = KidsModeStart.visibleText(home);
        // Of the three installed apps, home now shows only Zebra.
        assertTrue(text, text.contains("Zebra") && !text.contains("Music") && !text.contains("Apple"));
        KidsModeManager.getInstance().switchAccount(context, ben);
        assertEquals(Arrays.asList("com.example.gone"), stored(repository));
    }
}
