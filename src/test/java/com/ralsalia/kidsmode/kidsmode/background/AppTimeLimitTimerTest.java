/*
 * Checks that the background service's app-limit timer stops a limited app once its daily minutes
 * run out or the clock leaves its allowed periods. setUp enters kids mode, installs one game and
 * reports it as the foreground app through the usage-stats shadow. Each test saves a group holding
 * that game, starts the service and moves the looper clock forward. A stop shows up as a started
 * TimeLimitsActivity, which shownText opens and reads back as text.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.apptimelimits.AppTimeLimitListActivity;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.PeriodItems;
import com.ralsalia.kidsmode.kidsmode.prevent.TimeLimitsActivity;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralsalia.kidsmode.kidsmode.background")
public class AppTimeLimitTimerTest {
    private static final String GAME = "com.example.game";
    private Application context;
    private KidsModeRepository repo;
    private int account;

    @Before
    public void setUp() {
        context = (Application) TestApp.reset();
        repo = BackgroundServiceTest.enterKidsMode(context);
        account = KidsModeManager.getInstance().getKidsAccountId();
        TestApp.installApp(context, GAME, "Game");
        // The game is in front, as the device's usage stats report it.
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(GAME, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** The group as the time-limit screen saves it: the same minutes and periods every day. */
    private LimitedAppGroupDbItem group(int id, long minutes, String periods) {
        // All seven days get the same minutes and share one PeriodItems instance.
        long[] times = new long[7];
        Arrays.fill(times, minutes);
        PeriodItems[] items = new PeriodItems[7];
        Arrays.fill(items, new PeriodItems(periods));
        return new LimitedAppGroupDbItem(id, "Games", times, items, account, null);
    }

    private void limitGame(long minutes, String periods) {
        // The returned long is the saved group's id, and the game's row is filed under it.
        int id = (int) repo.addLimitedAppGroup(group(-1, minutes, periods));
        repo.addLimitedApp(new LimitedAppDbItem(GAME, GAME + ".MainActivity", id, null, 0, "", 0, 0, account));
    }

    private String shownText() {
        // Fails unless the next started activity is the time-limit screen, and checks that it
        // shows the app's icon before its text is read.
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(TimeLimitsActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(TimeLimitsActivity.class, intent).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.appIcon)).getDrawable());
        return KidsModeStart.visibleText(screen);
    }

    @Test
    public void anAppThatUsedTodaysTimeIsStoppedUntilItsGroupIsGivenMore() {
        ServiceController<BackgroundService> service = BackgroundServiceTest.startService(context);
        // One minute a day and no periods.
        limitGame(1, "");
        // The parent is back on the list of limited groups, which starts the app-limit timer.
        Robolectric.buildActivity(AppTimeLimitListActivity.class).setup();
        // The intent that the list screen started is delivered to the already running service as
        // start id 2.
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        // At 50 s the game still has 10 s left, so nothing starts; at 60 s its minute is used up.
        BackgroundServiceTest.pass(Duration.ofSeconds(50));
        assertNull(shadowOf(context).getNextStartedActivity());
        BackgroundServiceTest.pass(Duration.ofSeconds(10));
        assertEquals("Game has used up its time for today. |", shownText());

        int id = repo.getLimitedAppGroups().get(0).getGroupId();
        // Raising the limit to 2 minutes makes the total 120000 ms, so 60 s remain and 50 more
        // seconds stop nothing. Earlier starts are cleared so that only new ones count.
        repo.updateLimitedAppGroup(group(id, 2, ""));
        assertEquals(2 * 60000, repo.getLimitedAppTotalTime(GAME));
        shadowOf(context).clearNextStartedActivities();
        BackgroundServiceTest.pass(Duration.ofSeconds(50));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void anAppIsStoppedAsItsLastSecondsRunOut() {
        limitGame(1, "");
        repo.getLimitedAppTime(GAME);
        // 45 s of the game's minute were used earlier today.
        repo.setLimitedAppRemainedTime(GAME, 15000);
        BackgroundServiceTest.startService(context);
        // Only the 15 s that are left are waited out, not the whole minute.
        BackgroundServiceTest.pass(Duration.ofSeconds(15));
        assertEquals("Game has used up its time for today. |", shownText());
    }

    @Test
    public void anAppOutsideTodaysPeriodsIsStopped() {
        Calendar noon = Calendar.getInstance();
        // The clock is set to noon, between the two periods, so the game is stopped on the first
        // check and the message lists both periods.
        noon.set(2030, Calendar.JANUARY, 7, 12, 0, 0);
        SystemClock.setCurrentTimeMillis(noon.getTimeInMillis());
        limitGame(30, "08:00-09:00,14:00-15:00");
        BackgroundServiceTest.startService(context);
        BackgroundServiceTest.pass(Duration.ofSeconds(1));
        assertEquals("Game cannot be used now. | It can be used during 08:00-09:00, 14:00-15:00. |", shownText());
    }

    @Test
    public void anAppWithPeriodsOnlyIsStoppedAsItsPeriodEnds() {
        Calendar time = Calendar.getInstance();
        time.set(2030, Calendar.JANUARY, 7, 11, 59, 30);
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
        // The limit has no daily length, as the limit screen saves it with its switch off.
        limitGame(-1, "08:00-11:59");
        BackgroundServiceTest.startService(context);
        // At 11:59:31 the game is still inside the period's last minute; 60 s later it is 12:00:31
        // and the period is over.
        BackgroundServiceTest.pass(Duration.ofSeconds(1));
        assertNull(shadowOf(context).getNextStartedActivity());
        BackgroundServiceTest.pass(Duration.ofSeconds(60));
        assertEquals("Game cannot be used now. | It can be used during 08:00-11:59. |", shownText());
    }
}
