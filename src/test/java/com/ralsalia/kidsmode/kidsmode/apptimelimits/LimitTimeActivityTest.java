/*
 * Drives the limit-editing screen through its views to check the rules it enforces on time
 * periods, on the save button and on leaving. setUp opens the screen as it is opened for a new
 * limit, with one weekday already held by another limit. It keeps the save button and the period
 * list, which each test reads. Periods go in only through addPeriod, which opens the add dialog,
 * turns its four wheels and confirms, so the dialog's begin-before-end adjustment applies to every
 * added period.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.LimitsFlow;
import com.ralsalia.kidsmode.kidsmode.data.dao.Period;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LimitTimeActivityTest {
    private LimitTimeActivity screen;
    private View save;
    private ListView periods;

    @Before
    public void setUp() {
        Context context = TestApp.reset();
        TestApp.finishSetup(context);
        // Started as the group screen starts it for a new limit: Tuesday is taken by another one.
        Intent intent = new Intent(context, LimitTimeActivity.class)
                .putExtra("week_list_state", new long[]{-1, -3, -1, -1, -1, -1, -1});
        // setup() takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        screen = Robolectric.buildActivity(LimitTimeActivity.class, intent).setup().get();
        save = screen.findViewById(R.id.right_corner_btn);
        periods = screen.findViewById(R.id.time_period_list);
    }

    /** Adds a period through the dialog, whose wheels stay where the last period left them. */
    private void addPeriod(int beginHour, int beginMinute, int endHour, int endMinute) {
        LimitsFlow.press(screen.findViewById(R.id.add_time_period_ll));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The end wheels are turned before the begin wheels. In these calls each begin is before
        // its end, so the final turns never make the dialog push the other pair of wheels, and
        // every wheel lands on the value asked for.
        int[] ids = {R.id.hour_end, R.id.minute_end, R.id.hour_begin, R.id.minute_begin};
        int[] values = {endHour, endMinute, beginHour, beginMinute};
        for (int i = 0; i < 4; i++) {
            LimitsFlow.turnTo((NumberPicker) dialog.findViewById(ids[i]), values[i]);
        }
        LimitsFlow.press(dialog.findViewById(R.id.btn_confirm));
    }

    @Test
    public void aPeriodOverlappingAnotherIsRefused() {
        // 8:00-10:00 is accepted. 9:00-11:00 shares 9:00-10:00 with it, 7:00-9:00 shares
        // 8:00-9:00, and 7:00-11:00 covers it whole, so all three are refused and the count stays
        // 1. 10:59-11:00 begins after 10:00 and becomes the second period.
        addPeriod(8, 0, 10, 0);
        addPeriod(9, 0, 11, 0);
        assertEquals(screen.getString(R.string.time_period_conflict), ShadowToast.getTextOfLatestToast());
        addPeriod(7, 0, 9, 0);
        addPeriod(7, 0, 11, 0);
        assertEquals(1, periods.getCount());
        addPeriod(10, 59, 11, 0);
        assertEquals(2, periods.getCount());
    }

    @Test
    public void saveNeedsADayAndALengthOrAPeriod() {
        // Row 1 is the weekday the intent extra marks as held, so its toggle is disabled; row 0 is
        // free, and pressing it picks that day.
        assertFalse(LimitsFlow.row((ListView) screen.findViewById(R.id.lv_day), 1).findViewById(R.id.first).isEnabled());
        LimitsFlow.press(LimitsFlow.row((ListView) screen.findViewById(R.id.lv_day), 0).findViewById(R.id.first));
        // A day alone does not enable save. The length switch plus a non-zero minute does, and
        // switching the length off disables it again.
        assertFalse(save.isEnabled());
        LimitsFlow.press(screen.findViewById(R.id.available_time_length_switch));
        assertFalse(save.isEnabled());
        LimitsFlow.turnTo((NumberPicker) screen.findViewById(R.id.np_minute), 1);
        assertTrue(save.isEnabled());
        LimitsFlow.press(screen.findViewById(R.id.available_time_length_switch));
        assertFalse(save.isEnabled());

        // A period can stand in for the length. Swiping row 0 shows its delete icon, and deleting
        // the only period both disables save and hides the list.
        addPeriod(8, 0, 10, 0);
        assertTrue(save.isEnabled());
        LimitsFlow.swipe(LimitsFlow.row(periods, 0));
        LimitsFlow.press(LimitsFlow.row(periods, 0).findViewById(R.id.delete_iv));
        assertFalse(save.isEnabled());
        assertEquals(View.GONE, periods.getVisibility());

        // Leaving with a change asks first; Cancel leaves with no result.
        addPeriod(8, 0, 10, 0);
        // With an unsaved change, back leaves the screen unfinished until a button of the prompt
        // is pressed.
        LimitsFlow.pressBack(screen);
        assertFalse(screen.isFinishing());
        LimitsFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.bt_second));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /**
     * At extra-high density one dp is two px, so the picker text only matches the dimension if the
     * size is applied in the right unit; 0.5f allows for float rounding.
     */
    @Test
    @Config(qualifiers = "+xhdpi")
    public void theDialogWheelsShowTheirDigitsAtTheirSize() {
        LimitsFlow.press(screen.findViewById(R.id.add_time_period_ll));
        ViewGroup wheel = ShadowDialog.getLatestDialog().findViewById(R.id.hour_begin);
        EditText digits = null;
        // digits ends up as the last EditText child of the wheel; if there is none it stays null
        // and the assertion throws.
        for (int i = 0; i < wheel.getChildCount(); i++) {
            digits = wheel.getChildAt(i) instanceof EditText ? (EditText) wheel.getChildAt(i) : digits;
        }
        assertEquals(screen.getResources().getDimension(R.dimen.create_usage_time_number_picker_text_size),
                digits.getTextSize(), 0.5f);
    }

    @Test
    public void periodsDeletedFromALimitStayDeletedWhenTheScreenTurns() {
        // The existing limit with one 08:00-10:00 period is opened through the limittime extra.
        // After that period is deleted, recreate() rebuilds the activity, and the list must stay
        // empty rather than be refilled from the extra.
        TimeLimitSettings limit = new TimeLimitSettings(new ArrayList<>(Arrays.asList(new Period("08:00-10:00"))),
                -1, new long[]{-2, -3, -1, -1, -1, -1, -1});
        ActivityController<LimitTimeActivity> edit = Robolectric.buildActivity(LimitTimeActivity.class,
                new Intent(screen, LimitTimeActivity.class).putExtra("android.intent.action.limittime", limit)).setup();
        ListView list = edit.get().findViewById(R.id.time_period_list);
        LimitsFlow.swipe(LimitsFlow.row(list, 0));
        LimitsFlow.press(LimitsFlow.row(list, 0).findViewById(R.id.delete_iv));
        edit.recreate();
        assertEquals(0, ((ListView) edit.get().findViewById(R.id.time_period_list)).getCount());
    }

    @Test
    public void theDialogKeepsTheBeginBeforeTheEnd() {
        LimitsFlow.press(screen.findViewById(R.id.add_time_period_ll));
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker[] wheels = {dialog.findViewById(R.id.hour_begin), dialog.findViewById(R.id.minute_begin),
                dialog.findViewById(R.id.hour_end), dialog.findViewById(R.id.minute_end)};
        // Each turn is a wheel index and a value, with 0 to 3 being begin hour, begin minute, end
        // hour and end minute. A begin of 9 pushes the end to 9:1, one minute later, and 9:59
        // pushes it to 10:0. An end hour of 8 pulls the begin back to 7:59. An end of 0:0 can have
        // no begin before it, so the end becomes 0:1. A begin of 23:59 can have no end after it,
        // so the begin stops at 23:58.
        int[][] turns = {{0, 9}, {1, 59}, {2, 8}, {2, 0}, {0, 23}, {1, 59}};
        String[] shown = {"9:0-9:1", "9:59-10:0", "7:59-8:0", "0:0-0:1", "23:0-23:1", "23:58-23:59"};
        for (int i = 0; i < turns.length; i++) {
            LimitsFlow.turnTo(wheels[turns[i][0]], turns[i][1]);
            assertEquals(shown[i], wheels[0].getValue() + ":" + wheels[1].getValue() + "-"
                    + wheels[2].getValue() + ":" + wheels[3].getValue());
        }
    }
}
