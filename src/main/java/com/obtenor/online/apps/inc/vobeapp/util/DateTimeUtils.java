package com.obtenor.online.apps.inc.vobeapp.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Differences between two dates, counted from "from" to "to": negative when "to" lies before "from".
 */
public class DateTimeUtils {
    private static final long MINUTE_MS = 60L * 1000L;
    private static final long DAY_MS = 24L * 60L * MINUTE_MS;

    private final Date from;
    private final Date to;

    public DateTimeUtils(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Calendar days in the local time zone, e.g. -1 when "to" is yesterday and "from" is today.
     */
    public int calcDaysBetweenWithZeroTime() {
        // Rounded, because a day with a daylight saving change is not 24 hours long.
        return (int) Math.round((double) (zeroTime(to).getTime() - zeroTime(from).getTime()) / DAY_MS);
    }

    /**
     * Whole periods of 24 hours.
     */
    public int calcDaysBetween() {
        return (int) ((to.getTime() - from.getTime()) / DAY_MS);
    }

    /**
     * Whole minutes: 90 seconds give 1.
     */
    public int minutesBetween() {
        return (int) ((to.getTime() - from.getTime()) / MINUTE_MS);
    }

    /**
     * The same time with seconds and milliseconds set to 0.
     */
    public static Date cutOffSeconds(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date zeroTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
