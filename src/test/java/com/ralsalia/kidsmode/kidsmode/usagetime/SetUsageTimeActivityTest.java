/*
 * Tests the daily usage-time screens through LimitsFlow: adding a length for chosen days, editing
 * it, deleting it, how stored lengths group into rows, and when Save is enabled. getUsageDates
 * returns seven entries, Monday first, each a length in seconds, with -1 for a day that has no
 * limit.
 */
package com.ralsalia.kidsmode.kidsmode.usagetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.LimitsFlow;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The 1200dp height gives room for every day row and length row to be laid out at once; the
 * lookups below address rows by index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SetUsageTimeActivityTest {
    private Context context;
    private KidsModeRepository repo;
    private LimitsFlow flow;

    @Before
    public void setUp() {
        context = TestApp.reset();
        TestApp.finishSetup(context);
        repo = new KidsModeRepository(context);
        flow = new LimitsFlow(context);
    }

    @Test
    public void aDailyLengthIsAddedEditedAndDeleted() {
        Activity list = flow.openRow(R.string.kids_settings_set_time);
        assertTrue(list instanceof SetUsageTimeActivity);
        Activity create = flow.tap(list.findViewById(R.id.right_corner_btn));
        // Hour 1 and minute position 3 give 1 hour 30 minutes here, that is 3600 + 1800 = 5400
        // seconds, the value stored below.
        LimitsFlow.turnTo((NumberPicker) create.findViewById(R.id.np_hour), 1);
        LimitsFlow.turnTo((NumberPicker) create.findViewById(R.id.np_minute), 3);
        ListView days = create.findViewById(R.id.lv_day);
        // Day rows 0 and 2 are Monday and Wednesday, which become list entries 0 and 2 and the
        // text "Mon, Wed".
        flow.tap(LimitsFlow.row(days, 0).findViewById(R.id.first));
        flow.tap(LimitsFlow.row(days, 2).findViewById(R.id.first));
        flow.tap(create.findViewById(R.id.right_corner_btn));
        list = flow.back();
        assertEquals(Arrays.asList(5400L, -1L, 5400L, -1L, -1L, -1L, -1L), repo.getUsageDates());
        // Saving a length also sends RESET_USAGE_TIMER to the service.
        assertEquals("RESET_USAGE_TIMER", LimitsFlow.lastServiceAction());
        String text = KidsModeStart.visibleText(list);
        // A row's text joins the length and its days with " | ".
        assertTrue(text, text.contains("1 hour 30 minutes | Mon, Wed"));

        // Edit: Wednesday moves to Friday; leaving asks, and Save keeps the change.
        ListView times = list.findViewById(R.id.lv_time);
        Activity edit = flow.tap(LimitsFlow.row(times, 0));
        days = edit.findViewById(R.id.lv_day);
        flow.tap(LimitsFlow.row(days, 2).findViewById(R.id.first));
        flow.tap(LimitsFlow.row(days, 4).findViewById(R.id.first));
        // Back with unsaved changes opens a dialog instead of finishing; bt_third is the choice
        // that saves.
        LimitsFlow.pressBack(edit);
        assertFalse(edit.isFinishing());
        flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_third));
        flow.back();
        // Wednesday (index 2) is cleared to -1 and Friday (index 4) gets 5400.
        assertEquals(Arrays.asList(5400L, -1L, -1L, -1L, 5400L, -1L, -1L), repo.getUsageDates());

        // Delete: a long press shows the delete icons.
        LimitsFlow.row(times, 0).performLongClick();
        flow.tap(LimitsFlow.row(times, 0).findViewById(R.id.iv_delete));
        // Deleting the only length sets all seven days back to -1.
        assertEquals(Arrays.asList(-1L, -1L, -1L, -1L, -1L, -1L, -1L), repo.getUsageDates());
        flow.tap(list.findViewById(R.id.right_corner_btn));
        // With no lengths left, the empty-state text is visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
    }

    /** Mon and Wed 1 hour, Tue and Sun 10 minutes, Fri 1 hour 30 minutes; Thu and Sat free. */
    private Activity openStoredLengths() {
        // The store is created before per-day values are saved. Days are numbered 1 to 7 here but
        // the array is 0-based, hence seconds[day - 1].
        repo.createUsageTime();
        long[] seconds = {3600, 600, 3600, -1, 5400, -1, 600};
        for (int day = 1; day <= 7; day++) {
            repo.saveUsageTime(day, seconds[day - 1]);
        }
        return flow.openRow(R.string.kids_settings_set_time);
    }

    @Test
    public void daysOfTheSameLengthShareARowShortestFirst() {
        Activity list = openStoredLengths();
        String text = KidsModeStart.visibleText(list);
        // Rows are sorted by length: 600, then 3600, then 5400 seconds. The whole-hour row shows
        // an extra space where its minutes would go.
        assertTrue(text, text.contains("10 minutes | Tue, Sun | 1 hour  | Mon, Wed | 1 hour 30 minutes | Fri"));

        // A new length may take only the free days.
        ListView days = flow.tap(list.findViewById(R.id.right_corner_btn)).findViewById(R.id.lv_day);
        for (int day = 0; day < 7; day++) {
            // Only Thursday (3) and Saturday (5) hold -1, so only their day rows can be picked for
            // a new length.
            assertEquals(day == 3 || day == 5, LimitsFlow.row(days, day).findViewById(R.id.first).isEnabled());
        }
    }

    @Test
    public void saveNeedsALengthADayAndAChange() {
        Activity list = openStoredLengths();
        Activity create = flow.tap(list.findViewById(R.id.right_corner_btn));
        View save = create.findViewById(R.id.right_corner_btn);
        View thursday = LimitsFlow.row((ListView) create.findViewById(R.id.lv_day), 3).findViewById(R.id.first);
        // Thursday picked with a zero length leaves Save disabled; a minute step enables it, and
        // unpicking Thursday disables it again.
        flow.tap(thursday);
        assertFalse(save.isEnabled());
        LimitsFlow.turnTo((NumberPicker) create.findViewById(R.id.np_minute), 1);
        assertTrue(save.isEnabled());
        flow.tap(thursday);
        assertFalse(save.isEnabled());
        // The left corner button leaves without saving, so the stored lengths are unchanged.
        flow.tap(create.findViewById(R.id.left_corner_btn));
        list = flow.back();

        // Row 1 is the one-hour row for Mon and Wed, in the sorted order. It opens with Save
        // disabled because nothing has changed yet.
        Activity edit = flow.tap(LimitsFlow.row((ListView) list.findViewById(R.id.lv_time), 1));
        save = edit.findViewById(R.id.right_corner_btn);
        assertFalse(save.isEnabled());
        LimitsFlow.turnTo((NumberPicker) edit.findViewById(R.id.np_hour), 2);
        assertTrue(save.isEnabled());
        LimitsFlow.turnTo((NumberPicker) edit.findViewById(R.id.np_hour), 1);
        // Turning the hour back to 1 matches the stored length again, so Save turns off once more.
        assertFalse(save.isEnabled());
    }
}
