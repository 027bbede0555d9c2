package org.linphone.newstyle.util;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public class DateUtil {
    /**
     * Holds 86400, the number of seconds in a day. diffDays converts both timestamps to seconds
     * before dividing by it.
     */
    public static final long SECONDS_PER_DAY = 24 * 60 * 60;     // 24 hours

    /**
     * Get the number of days between start and end timestamp.
     *
     * @param startMillis start timestamp (milliseconds)
     * @param endMillis   end timestamp (milliseconds)
     * @return number of days (start and end in the same day -> return 0)
     */
    public static int diffDays(long startMillis, long endMillis) {
        // Whole seconds are truncated first, and the order of the arguments does not matter. For
        // example, 0 and 90,000,000 ms give 90,000 s / 86,400 = 1 day.
        return (int) (Math.abs(startMillis / 1000 - endMillis / 1000) / SECONDS_PER_DAY);
    }

    public static String getCurrentDate() {
        return android.text.format.DateFormat.format("yyyy-MM-dd", Calendar.getInstance(Locale.getDefault())).toString();
    }

    public static String getCurrentTime() {
        // "HH" is the 24-hour clock, so 13:05 prints as "13:05:00".
        return android.text.format.DateFormat.format("HH:mm:ss", Calendar.getInstance(Locale.getDefault())).toString();
    }
}
