/*
 * Tests KidsModeRepository on a fresh app state with a new repository per test. The tests cover
 * account create, read, update and delete; per-account allowed-app lists replaced as a whole; the
 * daily usage allowance that returns to the full limit when the stored day changes; limited-app
 * time and periods for today; and opening an existing kids_mode.db set to another schema version.
 * Where the current account matters, the tests switch it through KidsModeManager, and the
 * repository follows that choice.
 */
package com.ralsalia.kidsmode.kidsmode.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.ContactIconFactory;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.PeriodItems;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KidsModeRepositoryTest {
    private Context context;
    private KidsModeRepository repo;

    @Before
    public void setUp() {
        context = TestApp.reset();
        // The repository is built after TestApp.reset, so it opens on the reset state.
        repo = new KidsModeRepository(context);
    }

    @Test
    public void accountIsCreatedReadUpdatedAndDeleted() {
        ContactIconFactory factory = (ContactIconFactory) ServiceLocator.getInstance().getAppConfig(2);
        // No photo is passed, yet the read-back account must have one (asserted below).
        int id = repo.createAccount("Amy", null, "2018/05/01", 0);
        assertTrue(id > 0);
        AccountDbItem read = repo.getAccount(id, factory);
        assertEquals("Amy", read.getUserName());
        assertEquals("2018/05/01", read.getBirthday());
        assertTrue(read.getUserPhoto() != null);

        assertTrue(repo.updateAccount(id, "Ann", null, "2017/01/02", 1));
        assertEquals("Ann", repo.getAccount(id, factory).getUserName());
        // A count of one shows the update changed the row in place instead of adding a second.
        assertEquals(1, repo.getAllAccounts(factory).size());

        assertTrue(repo.deleteAccount(id));
        // A deleted id reads back as null instead of throwing.
        assertNull(repo.getAccount(id, factory));
    }

    @Test
    public void allowedAppsAreSavedAsAWholeForTheCurrentAccountOnly() {
        KidsModeManager.getInstance().switchAccount(context, 1);
        repo.replaceWhiteListApps(new ArrayList<>(Arrays.asList(
                new WhiteListAppItem("a.pkg", "a.pkg.Main"), new WhiteListAppItem("b.pkg", "b.pkg.Main"))));
        KidsModeManager.getInstance().switchAccount(context, 2);
        // Account 2 sees nothing of account 1's two apps, which shows the list is stored per
        // current account.
        assertTrue(repo.getWhiteListApps().isEmpty());
        repo.replaceWhiteListApps(new ArrayList<>(Arrays.asList(new WhiteListAppItem("c.pkg", "c.pkg.Main"))));

        KidsModeManager.getInstance().switchAccount(context, 1);
        assertEquals(2, repo.getWhiteListApps().size());
        // Replacing with b alone drops a, so the lists are not merged. The comparison relies on
        // WhiteListAppItem.equals.
        repo.replaceWhiteListApps(new ArrayList<>(Arrays.asList(new WhiteListAppItem("b.pkg", "b.pkg.Main"))));
        assertEquals(Arrays.asList(new WhiteListAppItem("b.pkg", "b.pkg.Main")), repo.getWhiteListApps());
    }

    @Test
    public void todaysAllowanceStartsEachNewDayFromTheFullLimit() {
        assertTrue(repo.isUsageTimeEmpty());
        repo.createUsageTime();
        // After createUsageTime and before any limit is saved, the remaining time reads -1.
        assertEquals(-1, repo.getRemainedUsageTime());

        int today = KidsModeUtils.getCurrentDayIndex();
        // Today's limit is 3600, and the remaining time starts at that limit until it is set.
        repo.saveUsageTime(today, 3600);
        assertEquals(3600, repo.getRemainedUsageTime());
        repo.setRemainedUsageTime(1200);
        assertEquals(1200, repo.getRemainedUsageTime());

        // A separate helper rewrites last_usage_day in the same file to a past day. The next read
        // sees a day change and returns the full 3600, though 1200 remained.
        new KidsModeDbHelper(context).getWritableDatabase()
                .execSQL("update usage_time set last_usage_day = ?", new Object[]{"2000-01-01"});
        assertEquals(3600, repo.getRemainedUsageTime());
    }

    @Test
    public void limitedAppHasTodaysRemainingTimeAndPeriods() {
        int account = KidsModeManager.getInstance().getKidsAccountId();
        long[] minutes = new long[7];
        PeriodItems[] periods = new PeriodItems[7];
        for (int i = 0; i < 7; i++) {
            // Each weekday gets its own values: index 2 gets 30 minutes and the period
            // "02:00-02:30". The range stays 10 to 70 minutes and 00:00 to 06:30.
            minutes[i] = 10 * (i + 1);
            periods[i] = new PeriodItems("0" + i + ":00-0" + i + ":30");
        }
        // -1 stands for a group with no id yet. The call returns the new row id, which is narrowed
        // to int for the app row.
        int group = (int) repo.addLimitedAppGroup(new LimitedAppGroupDbItem(-1, "Games", minutes, periods, account, null));
        repo.addLimitedApp(new LimitedAppDbItem("g.pkg", "g.pkg.Main", group, null, 0, "", 0, 0, account));

        int today = KidsModeUtils.getCurrentDayIndex();
        // getCurrentDayIndex counts from 1, hence today - 1. Minutes are converted to
        // milliseconds: day index 3 gives minutes[2] = 30, which is 1,800,000 ms.
        assertEquals(minutes[today - 1] * 60000, repo.getLimitedAppTime("g.pkg"));
        repo.setLimitedAppRemainedTime("g.pkg", 5000);
        // A stored remaining time replaces the full limit.
        assertEquals(5000, repo.getLimitedAppTime("g.pkg"));
        assertEquals(periods[today - 1].toString(), repo.getPeriodItemsByKey("g.pkg").toString());
    }

    @Test
    public void aKidsModeDbOfAnOlderOrNewerVersionOpensAndTakesNewContacts() {
        // One pass per version. The repository must open a file at either version and accept
        // contacts.
        for (int version : new int[]{1, 5}) {
            // Deleting first means each pass starts only from the hand-built tables below.
            context.deleteDatabase("kids_mode.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("kids_mode.db"), null);
            // The contact table before account ids, and the account table with its age group.
            old.execSQL("create table kids_contact (_id integer primary key autoincrement, contact_id LONG,"
                    + " contact_name TEXT, contact_lookup_key TEXT, contact_icon BLOB, item_photo_id TEXT)");
            old.execSQL("create table kids_account (account_id integer primary key autoincrement,"
                    + " user_name varchar, user_photo BLOB, age_group integer, theme_group integer)");
            // This sets the file's user_version, which SQLiteOpenHelper compares with its own
            // version to choose onUpgrade or onDowngrade.
            old.setVersion(version);
            // Closed before the repository opens the same file through its own helper.
            old.close();

            KidsModeRepository opened = new KidsModeRepository(context);
            opened.replaceContacts(new ArrayList<>(Arrays.asList(new ContactDbItem(7, "Mum", null, "key7", "9"))));
            assertEquals("Mum", opened.getContacts().get(0).getName());
        }
    }
}
