/*
 * Formats the absolute gap between two calendars as a compact "Ny Nm Nd Nh Nm" string: it takes
 * off the largest unit first and always reports at least one minute.
 */
package com.garvovex.mydolphin.util;

import java.util.Calendar;

public class MyDateUtils {
    public static long SECOND = 1000;
    public static long MINUTE = 60 * SECOND;
    public static long HOUR = 60 * MINUTE;
    public static long DAY = 24 * HOUR;

    /**
     * Months and years are fixed 30-day and 365-day spans, so real month lengths and leap years
     * are ignored.
     */
    public static long MONTH = 30 * DAY;
    public static long YEAR = 365 * DAY;

    /**
     * Each unit is the whole quotient of what the larger unit left over; seconds are computed but
     * never printed, and "m" labels both months and minutes.
     */
    public static String getTimeDiff(Calendar dateStart, Calendar dateEnd) {
        long diff = Math.abs(dateStart.getTimeInMillis() - dateEnd.getTimeInMillis());

        StringBuilder b = new StringBuilder(64);

        long c = diff / YEAR;
        diff = diff - c * YEAR;
        long y = c;

        c = diff / MONTH;
        diff = diff - c * MONTH;
        long mon = c;

        c = diff / DAY;
        diff = diff - c * DAY;
        long d = c;

        c = diff / HOUR;
        diff = diff - c * HOUR;
        long h = c;

        c = diff / MINUTE;
        diff = diff - c * MINUTE;
        long m = c;

        c = diff / SECOND;
        long s = c;

        if (y > 0) {
            b.append("" + y + "y ");
        }

        // After any unit prints, every smaller unit down to minutes prints too, even at zero:
        // exactly one day gives "1d 0h 0m".
        if (mon > 0 || b.length() > 0) {
            b.append("" + mon + "m ");
        }

        if (d > 0 || b.length() > 0) {
            b.append("" + d + "d ");
        }

        if (h > 0 || b.length() > 0) {
            b.append("" + h + "h ");
        }

        // Minutes always print, and a gap under one minute (say 20 seconds) still reads "1m"; 90
        // minutes gives "1h 30m".
        if (b.length() > 0) {
            b.append("" + m + "m ");
        } else if (m > 0) {
            b.append("" + m + "m ");
        } else {
            b.append("1m ");
        }

        return b.toString().trim();
    }
}
