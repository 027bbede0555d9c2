/*
 * Checks the time helpers that the do-not-disturb code uses. "HH:mm" text parses and prints back
 * unchanged, day differences count whole days, and the current time is given on a 24-hour clock.
 */
package org.linphone.newstyle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

/** The "HH:mm" texts that the do-not-disturb schedules and the feedback form exchange. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimeTextTest {

    @Test
    public void timeTextRoundTripsAndDaysCountWholeDays() {
        assertEquals("19:05", HMS.Companion.ofHM("19:05", ":").toHMString(":"));
        // 90,000,000 ms is 25 hours, which counts as 1 day; 79,999,000 ms, about 22.2 hours,
        // counts as 0.
        assertEquals(1, DateUtil.diffDays(0, 90_000_000L));
        assertEquals(0, DateUtil.diffDays(1_000L, 80_000_000L));
    }

    @Test
    public void nowIsOnTheTwentyFourHourClock() {
        // A zone where it is now about 15:00, so a 12-hour clock would read 3.
        int offset = Math.floorMod(15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        // This keeps the offset between −11 and +12; for example, 20:00 UTC gives −5, not 19.
        if (offset > 12) offset -= 24;
        TimeZone saved = TimeZone.getDefault();
        // "%+03d" prints the sign and two digits, as in "GMT-05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        try {
            // At about 15:00, a 24-hour reading is 15, while a 12-hour clock would give 3.
            assertTrue(HMS.Companion.now().getHour() >= 13);
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
