package com.cyriren.passwifi.util;

import java.util.Calendar;

/**
 * Local calendar days as timestamps in seconds.
 */
public class TimeDayUtil {

    /**
     * Start (00:00:00 local time) of the day holding the given time, both in seconds.
     */
    public static int getDateFromTimestamp(int timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }
}
