/*
 * Tests that AppLauncherModel keeps home-screen items and screen order apart for each account
 * chosen through KidsModeManager.switchAccount. addApp builds an app shortcut, stores it with
 * addItem and returns its id. The tests switch accounts and reload on the same model to check that
 * accounts stay apart, that moves and deletes persist, and that screen order survives a reload.
 */
package com.ralsalia.kidsmode.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.data.ItemInfo;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherModelTest {
    private Context context;
    private LauncherModel model;

    @Before
    public void setUp() {
        context = TestApp.reset();
        // No call support, so a new store starts empty.
        shadowOf(context.getSystemService(TelephonyManager.class)).setVoiceCapable(false);
        // Account 1 is chosen before the model is built; later switches change which account the
        // same model instance reads and writes.
        KidsModeManager.getInstance().switchAccount(context, 1);
        model = new AppLauncherModel(context);
    }

    private long addApp(String pkg, int rank) {
        ShortcutInfo info = new ShortcutInfo();
        // itemType 0 and container -100 are stored exactly as given and read back unchanged; only
        // the package and rank differ between calls.
        info.itemType = 0;
        info.container = -100;
        info.screenId = 0;
        info.rank = rank;
        info.title = pkg;
        info.intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, pkg + ".Main"));
        // addItem stores the item's DAO and returns the id that loadItems later reports for it.
        return model.addItem(info.createDAO(context));
    }

    @Test
    public void itemsAreLoadedBackForTheirAccountOnly() {
        long id = addApp("com.example.paint", 3);

        KidsModeManager.getInstance().switchAccount(context, 2);
        // Account 2 sees none of account 1's items, and what it adds stays hidden from account 1.
        assertTrue(model.loadItems().isEmpty());
        addApp("com.example.music", 0);

        KidsModeManager.getInstance().switchAccount(context, 1);
        ArrayList<ItemInfo> items = model.loadItems();
        assertEquals(1, items.size());
        ItemInfo item = items.get(0);
        assertEquals(id, item.id);
        assertEquals(0, item.itemType);
        assertEquals(-100, item.container);
        assertEquals(3, item.rank);
        assertEquals("com.example.paint", item.title);
        assertEquals(new ComponentName("com.example.paint", "com.example.paint.Main"), item.getTargetComponent());
    }

    @Test
    public void movedItemKeepsItsCellAndDeletedItemIsGone() {
        long moved = addApp("com.example.paint", 0);
        long deleted = addApp("com.example.music", 1);
        // The arguments are the id, container -100, screen 4, cell (2, 1) and rank 6, which is the
        // order the reload below confirms.
        model.moveItem(moved, -100, 4, 2, 1, 6);
        // The id is boxed into a list because deleteItems takes an ArrayList.
        model.deleteItems(new ArrayList<>(Arrays.asList(deleted)));

        ArrayList<ItemInfo> items = model.loadItems();
        assertEquals(1, items.size());
        ItemInfo item = items.get(0);
        assertEquals(moved, item.id);
        assertEquals(4, item.screenId);
        assertEquals(2, item.cellX);
        assertEquals(1, item.cellY);
        assertEquals(6, item.rank);
    }

    @Test
    public void screenOrderSurvivesAReloadPerAccount() {
        // A new store holds screen 0 only.
        assertEquals(Arrays.asList(0L), model.loadScreenIds());
        long first = model.newScreenId();
        long second = model.newScreenId();
        // newScreenId returns positive ids that differ from one call to the next.
        assertTrue(first > 0 && second != first);
        // The order given is stored as is, with second placed before first, and loadScreenIds
        // returns it in that order.
        model.updateWorkspaceScreen(new ArrayList<>(Arrays.asList(0L, second, first)));

        assertEquals(Arrays.asList(0L, second, first), model.loadScreenIds());
        KidsModeManager.getInstance().switchAccount(context, 2);
        // Account 2 keeps its own order, which is still only screen 0.
        assertEquals(Arrays.asList(0L), model.loadScreenIds());
    }
}
