package org.linphone.newstyle.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The "HH:mm" texts that the do-not-disturb schedules and the feedback form exchange. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimeTextTest {

    @Test
    public void timeTextRoundTripsAndDaysCountWholeDays() {
        assertEquals("19:05", HMS.Companion.ofHM("19:05", ":").toHMString(":"));
        assertEquals(1, DateUtil.diffDays(0, 90_000_000L));
        assertEquals(0, DateUtil.diffDays(1_000L, 80_000_000L));
    }
}
