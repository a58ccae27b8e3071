package com.telvarix.vsetv.android;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stored programme times are "yyyy-MM-dd'T'HH:mm" in UTC; screens show local "HH:mm". Each call
 * makes a new format, since callers may change its time zone.
 */
public final class DateFormats {
    private DateFormats() {
    }

    public static SimpleDateFormat storedFormat() {
        // SimpleDateFormat is also not thread-safe, which is another reason for a new instance per
        // call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date parse(String stored) throws ParseException {
        // For example, "2012-03-05T18:30" parses as 18:30 UTC, which shows as 22:30 in a UTC+4
        // zone.
        return storedFormat().parse(stored);
    }

    /**
     * The date, date-time and time parsers all read the same full stored pattern.
     */
    public static Date parseDate(String stored) throws ParseException {
        return parse(stored);
    }

    public static Date parseDateTime(String stored) throws ParseException {
        return parse(stored);
    }

    public static Date parseTime(String stored) throws ParseException {
        return parse(stored);
    }

    public static String format(Date date) {
        // No time zone is set, so the device's local time is shown.
        return new SimpleDateFormat("HH:mm").format(date);
    }

    /**
     * This also gives only "HH:mm", with no day.
     */
    public static String formatDate(Date date) {
        return format(date);
    }

    public static String formatTime(Date date) {
        return format(date);
    }

    /** Reads and writes the local "yyyy-MM-dd" day strings of the day group queries. */
    public static SimpleDateFormat dayFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat dateTimeFormat() {
        // Returns the same "yyyy-MM-dd" pattern as dayFormat, with no time part.
        return dayFormat();
    }
}
