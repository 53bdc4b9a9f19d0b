/*
 * Tests how PeriodItems parses "HH:MM-HH:MM" lists separated by commas, and how Period decides
 * whether a time falls inside at the minute edges. holding reports each saved period as "in" or
 * "out". The last test covers text that yields an empty period.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PeriodItemsTest {

    /** Which of the saved periods hold the time of day, as the app-limit timer tests each. */
    private static String holding(PeriodItems items, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // Seconds are set to 30, so a time in the middle of a minute is checked. For example,
        // 10:00:30 must still fall in 08:00-10:00, which means the end minute counts whole.
        time.set(2030, Calendar.MARCH, 3, hour, minute, 30);
        StringBuilder found = new StringBuilder();
        for (Period period : items.getPeriods()) {
            found.append(period.isInPeriod(time.getTime()) ? "in " : "out ");
        }
        return found.toString().trim();
    }

    @Test
    public void aTimeBelongsToAPeriodFromItsFirstToItsLastMinute() {
        // The items are parsed, written back with toString and parsed again, so the test also
        // checks that toString gives text that parses.
        PeriodItems items = new PeriodItems(new PeriodItems("08:00-10:00,14:00-15:30").toString());
        assertEquals("out out", holding(items, 7, 59));
        assertEquals("in out", holding(items, 8, 0));
        assertEquals("in out", holding(items, 10, 0));
        assertEquals("out out", holding(items, 10, 1));
        assertEquals("out in", holding(items, 15, 30));
        assertEquals("out out", holding(items, 15, 31));
    }

    @Test
    public void emptyPeriodsAreEqualAndContainNothing() {
        Period empty = new Period("");
        // "8:00" has no dash and yields the same empty period, with an equal hash.
        assertEquals(empty, new Period("8:00"));
        assertEquals(empty.hashCode(), new Period("8:00").hashCode());
        // No period contains the empty one.
        assertFalse(new Period("08:00-09:00").isContained(empty));
    }
}
