/*
 * Walks the app time-limit screens through LimitsFlow: the group list, a group's editor, the app
 * picker and the per-day limit editor, checking the text each screen shows, what the repository
 * holds and the last action sent to the timer service. setUp installs three apps and finishes
 * setup for one account, and storeGroup writes a group straight to the repository for tests that
 * start with one. flow.tap and flow.back return the screen the flow lands on, which each test
 * keeps as its current screen. The last test runs the app picker alone, holding its background
 * load until after a rotation.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.LimitsFlow;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.PeriodItems;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppTimeLimitListActivityTest {
    private KidsModeRepository repo;
    private LimitsFlow flow;
    /**
     * Account id from finishSetup; groups and apps are stored under it.
     */
    private int account;

    @Before
    public void setUp() {
        Context context = TestApp.reset();
        account = TestApp.finishSetup(context);
        TestApp.installApp(context, "com.example.paint", "Paint");
        TestApp.installApp(context, "com.example.music", "Music");
        TestApp.installApp(context, "com.example.video", "Video");
        repo = new KidsModeRepository(context);
        flow = new LimitsFlow(context);
    }

    /** A group of one app, stored as the group screen stores it. */
    private int storeGroup(String name, String pkg, long[] minutes, String... periods) {
        // periods must hold seven strings, one per day in the day list's order, Monday first.
        PeriodItems[] days = new PeriodItems[7];
        for (int i = 0; i < 7; i++) {
            days[i] = new PeriodItems(periods[i]);
        }
        // The id the repository assigns, narrowed to int, links the app row to its group.
        int id = (int) repo.addLimitedAppGroup(new LimitedAppGroupDbItem(-1, name, minutes, days, account, null));
        repo.addLimitedApp(new LimitedAppDbItem(pkg, pkg + ".MainActivity", id,
                null, 0, "", 0, 0, account));
        return id;
    }

    @Test
    public void aGroupIsSavedWithItsAppsAndTodaysLimitThenDeleted() throws Exception {
        // Day index shifted to start at 0, which is today's row in the limit editor's day list.
        int today = KidsModeUtils.getCurrentDayIndex() - 1;
        // Videos has no minutes and no periods, which the list shows as 24 hours over 00:00-23:59.
        storeGroup("Videos", "com.example.video", new long[7], "", "", "", "", "", "", "");
        Activity list = flow.openRow(R.string.app_time_limits_title);
        Activity group = flow.tap(list.findViewById(R.id.right_corner_btn));
        ((EditText) group.findViewById(R.id.group_name_tv)).setText("Games");

        Activity select = flow.tap(group.findViewById(R.id.add_app_iv));
        ListView apps = select.findViewById(R.id.lvFavouritelistview);
        TestApp.waitFor(() -> apps.getAdapter() != null);
        // The first two listed apps join the group; left_corner_btn confirms the pick.
        flow.tap(LimitsFlow.row(apps, 0).findViewById(R.id.favourite_item));
        flow.tap(LimitsFlow.row(apps, 1).findViewById(R.id.favourite_item));
        flow.tap(select.findViewById(R.id.left_corner_btn));
        group = flow.back();
        assertEquals(2, ((RecyclerView) group.findViewById(R.id.select_app_recycler_view)).getChildCount());

        Activity limit = flow.tap(group.findViewById(R.id.add_new_time_layout));
        flow.tap(limit.findViewById(R.id.available_time_length_switch));
        LimitsFlow.turnTo((NumberPicker) limit.findViewById(R.id.np_hour), 1);
        flow.tap(limit.findViewById(R.id.add_time_period_ll));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // End is set before begin; together with the one-hour length the period reads 08:00-10:00
        // | 1 h.
        LimitsFlow.turnTo((NumberPicker) dialog.findViewById(R.id.hour_end), 10);
        LimitsFlow.turnTo((NumberPicker) dialog.findViewById(R.id.minute_end), 0);
        LimitsFlow.turnTo((NumberPicker) dialog.findViewById(R.id.hour_begin), 8);
        flow.tap(dialog.findViewById(R.id.btn_confirm));
        // Only today's row gets the limit.
        flow.tap(LimitsFlow.row((ListView) limit.findViewById(R.id.lv_day), today).findViewById(R.id.first));
        flow.tap(limit.findViewById(R.id.right_corner_btn));
        group = flow.back();
        String text = KidsModeStart.visibleText(group);
        assertTrue(text, text.contains("08:00-10:00 | 1 h"));

        flow.tap(group.findViewById(R.id.right_corner_btn));
        list = flow.back();
        text = KidsModeStart.visibleText(list);
        assertTrue(text, text.contains("Videos | 24 hours | 00:00-23:59 | Games | 1 hour  | 08:00-10:00"));
        ListView groups = list.findViewById(R.id.lv_time);
        // Waits until Games' row has its folder icon before the service action and the store are
        // read.
        TestApp.waitFor(() -> ((ImageView) LimitsFlow.row(groups, 1).findViewById(R.id.icon_folder)).getDrawable() != null);
        assertEquals("start_app_time_limit_timer", LimitsFlow.lastServiceAction());
        // Groups come back in the order stored: Videos at 0, Games at 1.
        int games = repo.getLimitedAppGroups().get(1).getGroupId();
        assertEquals(2, repo.getLimitedApps(games).size());

        // Deleting the first group moves Games up; it shows its arrow, not a delete icon.
        LimitsFlow.row(groups, 0).performLongClick();
        // After one deletion the list leaves delete mode, so Games, now first, needs another long
        // press before its own delete.
        flow.tap(LimitsFlow.row(groups, 0).findViewById(R.id.iv_delete));
        assertEquals(View.VISIBLE, LimitsFlow.row(groups, 0).findViewById(R.id.next).getVisibility());
        assertEquals(View.INVISIBLE, LimitsFlow.row(groups, 0).findViewById(R.id.iv_delete).getVisibility());
        LimitsFlow.row(groups, 0).performLongClick();
        flow.tap(LimitsFlow.row(groups, 0).findViewById(R.id.iv_delete));
        assertEquals(0, repo.getLimitedAppGroups().size());
        // Deleting a group also removes its apps, and with no group left the service gets the stop
        // action.
        assertEquals(0, repo.getLimitedApps(games).size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
        assertEquals("stop_app_time_limit_timer", LimitsFlow.lastServiceAction());
    }

    @Test
    public void aGroupsLimitsAndPeriodsAreEditedAndDeletedBySwipe() {
        // Monday holds 60 minutes and 08:00-10:00, Tuesday 30 minutes and no period, which the
        // group shows as two limit rows.
        int id = storeGroup("Games", "com.example.paint", new long[]{60, 30, 0, 0, 0, 0, 0}, "08:00-10:00", "", "", "", "", "", "");
        // An app of the group that has been uninstalled since.
        repo.addLimitedApp(new LimitedAppDbItem("com.example.gone", "com.example.gone.MainActivity", id,
                null, 0, "", 0, 0, account));
        Activity list = flow.openRow(R.string.app_time_limits_title);
        Activity group = flow.tap(LimitsFlow.row((ListView) list.findViewById(R.id.lv_time), 0));
        // The uninstalled app still counts in the group, so two apps show.
        assertEquals(2, ((RecyclerView) group.findViewById(R.id.select_app_recycler_view)).getChildCount());
        ListView limits = group.findViewById(R.id.limit_time_list);
        assertEquals(2, limits.getCount());

        // A row's edit and delete icons are reached after a swipe.
        LimitsFlow.swipe(LimitsFlow.row(limits, 0));
        Activity limit = flow.tap(LimitsFlow.row(limits, 0).findViewById(R.id.edit_iv));
        assertTrue(((Switch) limit.findViewById(R.id.available_time_length_switch)).isChecked());
        ListView periods = limit.findViewById(R.id.time_period_list);
        LimitsFlow.swipe(LimitsFlow.row(periods, 0));
        flow.tap(LimitsFlow.row(periods, 0).findViewById(R.id.edit_iv));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Moves the period's end to 11:00; then day row 2, Wednesday, is added to this limit,
        // giving Mon, Wed.
        LimitsFlow.turnTo((NumberPicker) dialog.findViewById(R.id.hour_end), 11);
        flow.tap(dialog.findViewById(R.id.btn_confirm));
        flow.tap(LimitsFlow.row((ListView) limit.findViewById(R.id.lv_day), 2).findViewById(R.id.first));
        flow.tap(limit.findViewById(R.id.right_corner_btn));
        group = flow.back();
        String text = KidsModeStart.visibleText(group);
        assertTrue(text, text.contains("08:00-11:00 | 1 h | Mon, Wed"));

        LimitsFlow.swipe(LimitsFlow.row(limits, 1));
        // Removes the second limit, Tuesday's 30 minutes.
        flow.tap(LimitsFlow.row(limits, 1).findViewById(R.id.delete_iv));
        assertEquals(1, limits.getCount());
        assertEquals(View.VISIBLE, group.findViewById(R.id.add_new_time_layout).getVisibility());
        flow.tap(group.findViewById(R.id.right_corner_btn));
        flow.back();
        LimitedAppGroupDbItem saved = repo.getLimitedAppGroups().get(0);
        assertEquals(id, saved.getGroupId());
        // Minutes per day after the edits: Monday keeps 60, Tuesday is cleared, Wednesday gains 60
        // from the shared limit.
        assertEquals("[60, 0, 60, 0, 0, 0, 0]", Arrays.toString(saved.getUsageTimeArray()));
        assertEquals("08:00-11:00", saved.getPeriodItemsArray()[2].toString());
    }

    @Test
    public void theCallersAppsStaySelectedWhenTheScreenTurnsWhileTheAppsLoad() {
        // The app list is still loading when the screen turns.
        List<Runnable> loads = new ArrayList<>();
        // AsyncTasks are queued rather than run, so the picker's app load is still pending when
        // the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ArrayList<WhiteListAppItem> chosen = new ArrayList<>(Arrays.asList(
                new WhiteListAppItem("com.example.music", "com.example.music.MainActivity")));
        ActivityController<SelectAppActivity> select = Robolectric.buildActivity(SelectAppActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectAppActivity.class)
                        .putParcelableArrayListExtra("select_list", chosen)).setup();
        // The recreated instance must keep the caller's select_list although the first load never
        // finished.
        select.recreate();
        // Runs the held loads only once the new instance exists.
        loads.forEach(Runnable::run);
        LimitsFlow.press(select.get().findViewById(R.id.left_corner_btn));
        // The result carries the list the caller passed, compared by its string form.
        assertEquals(chosen.toString(), String.valueOf(shadowOf(select.get()).getResultIntent()
                .getParcelableArrayListExtra("select_app_items")));
    }
}
