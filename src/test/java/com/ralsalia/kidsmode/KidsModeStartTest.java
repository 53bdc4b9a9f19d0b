package com.ralsalia.kidsmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KidsModeStartTest {
    private Context context;

    @Before
    public void setUp() {
        context = TestApp.reset();
    }

    @Test
    public void freshInstallOpensTheEntrance() {
        List<Activity> screens = KidsModeStart.pressHome(context, 4);
        assertTrue(screens.get(0) instanceof KidsModeActivity);
        assertTrue(screens.get(screens.size() - 1) instanceof EntranceActivity);
    }

    @Test
    public void afterSetupHomeShowsTheAllowedApps() {
        TestApp.finishSetup(context);
        ComponentName paint = TestApp.installApp(context, "com.example.paint", "Paint");
        ComponentName music = TestApp.installApp(context, "com.example.music", "Music");
        TestApp.installApp(context, "com.example.chat", "Chat");
        new KidsModeRepository(context).replaceWhiteListApps(new ArrayList<>(Arrays.asList(
                new WhiteListAppItem(paint.getPackageName(), paint.getClassName()),
                new WhiteListAppItem(music.getPackageName(), music.getClassName()))));

        List<Activity> screens = KidsModeStart.pressHome(context, 0);
        Activity home = screens.get(0);
        assertTrue(home instanceof KidsModeActivity);
        // What the allowed-apps screen sends once it has saved the list.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.ralsalia.kidsmode.UPDATE_APP"));
        TestApp.settle();

        String text = KidsModeStart.visibleText(home);
        assertTrue(text, text.contains("Paint") && text.contains("Music"));
        assertEquals(text, -1, text.indexOf("Chat"));
    }
}
