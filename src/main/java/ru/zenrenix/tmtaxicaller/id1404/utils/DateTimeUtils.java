/*
 * Formats a duration given in seconds as a clock-style string and defines time-unit constants that
 * other code also uses.
 */
package ru.zenrenix.tmtaxicaller.id1404.utils;

public class DateTimeUtils {

    private static final String mWithHourFormat = "%02d:%02d:%02d";
    private static final String mWithoutHourFormat = "%02d:%02d";

    /**
     * 1000 миллисекунд в секунде
     */
    public static final int MSECS_PER_SECOND = 1000;

    /**
     * 60 секунд в минуте
     */
    public static final int SECS_PER_MIN     = 60;

    /**
     * 60 минут в часе
     */
    public static final int MINS_PER_HOUR    = 60;

    /**
     * 3600 секунд в часе
     */
    public static final int SECS_PER_HOUR    = SECS_PER_MIN * MINS_PER_HOUR;

    /**
     * Example: 3725 s gives hours 1, minutes (3725 % 3600) / 60 = 2 and seconds 5, so "01:02:05".
     * 125 s has no hours and gives "02:05". Hours are not capped, so 90000 s gives "25:00:00".
     */
    public static String formatTimeSpan(long timeSpanInSeconds) {
        long hours = timeSpanInSeconds / SECS_PER_HOUR;
        long mins = (timeSpanInSeconds % SECS_PER_HOUR) / SECS_PER_MIN;
        long secs = timeSpanInSeconds % SECS_PER_MIN;
        if (hours > 0)
            return String.format(mWithHourFormat, hours, mins, secs);
        else
            return String.format(mWithoutHourFormat, mins, secs);
    }
}
