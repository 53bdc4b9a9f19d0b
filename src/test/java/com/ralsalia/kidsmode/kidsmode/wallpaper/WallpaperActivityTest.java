/*
 * Checks that a wallpaper picked and saved in settings becomes the window background of both the
 * home and settings screens, and that the picker then marks the saved choice. windowBackground
 * reads the resource a window's decor background was created from, and marked finds the thumbnail
 * that holds a second child.
 */
package com.ralsalia.kidsmode.kidsmode.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.settings.KidsSettingsActivityTest;
import com.tcl.kidsmode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    private static int windowBackground(Activity activity) {
        // getCreatedFromResId gives the drawable resource ID the decor view's background was
        // loaded from, so backgrounds can be compared by ID.
        return shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId();
    }

    /**
     * The thumbnail that carries the selected mark (it has a second child).
     */
    private static int marked(ViewGroup thumbnails) {
        for (int i = 0; i < thumbnails.getChildCount(); i++) {
            if (((ViewGroup) thumbnails.getChildAt(i)).getChildCount() > 1) {
                return i;
            }
        }
        // Returns -1 when no thumbnail is marked.
        return -1;
    }

    @Test
    public void theSavedWallpaperIsShownAtHomeAndInSettings() {
        Context context = TestApp.reset();
        TestApp.finishSetup(context);
        Activity home = KidsModeStart.pressHome(context, 0).get(0);
        assertEquals(R.drawable.wallpaper1, windowBackground(home));
        Activity settings = KidsSettingsActivityTest.openSettings(home).get();
        KidsSettingsActivityTest.closeGuides();
        Activity screen = KidsSettingsActivityTest.openRow(settings, R.string.wallpaper_title, WallpaperActivity.class);

        ViewGroup thumbnails = screen.findViewById(R.id.bottom_container);
        assertEquals(3, thumbnails.getChildCount());
        // The stored id starts at 0, so the first thumbnail is marked and home shows wallpaper1.
        assertEquals(0, marked(thumbnails));
        Drawable preview = screen.findViewById(R.id.root).getBackground();
        // A tap moves the mark and changes the preview but stores nothing; the stored id stays 0
        // until Save.
        thumbnails.getChildAt(2).performClick();
        assertEquals(2, marked(thumbnails));
        assertNotSame(preview, screen.findViewById(R.id.root).getBackground());
        assertEquals(0, new KidsModeRepository(context).getWallpaperId());

        screen.findViewById(R.id.save).performClick();
        // Lets the save reach the already open home and settings activities before their
        // backgrounds are read.
        TestApp.settle();
        // The id is the zero-based thumbnail index: id 2 is the third thumbnail, which gives
        // wallpaper3 at home and settings_wallpaper3 in settings.
        assertEquals(2, new KidsModeRepository(context).getWallpaperId());
        assertEquals(R.drawable.wallpaper3, windowBackground(home));
        assertEquals(R.drawable.settings_wallpaper3, windowBackground(settings));
        screen = KidsSettingsActivityTest.openRow(settings, R.string.wallpaper_title, WallpaperActivity.class);
        assertEquals(2, marked((ViewGroup) screen.findViewById(R.id.bottom_container)));
    }
}
