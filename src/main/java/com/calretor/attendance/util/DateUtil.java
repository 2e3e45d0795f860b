/*
 * Turns epoch milliseconds into display strings. Every public method goes through formatDate(long,
 * String) with a fixed pattern, in the device's default time zone.
 */
package com.calretor.attendance.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats epoch milliseconds for display, in the device's time zone.
 */
public class DateUtil {
    /** The form's date-and-time format; DateTimePickerDialog writes the same. */
    static final String PATTERN_DATE_MINUTE = "yyyy年MM月dd日 HH:mm";

    public static String formatDate(long millis, String pattern) {
        // A new SimpleDateFormat per call means no instance of that non-thread-safe class is
        // shared. Locale.CHINA makes EEEE give Chinese weekday names.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * Date and time to the minute, as the list rows show a start or end.
     */
    public static String formatDate(long millis) {
        return formatDate(millis, "yyyy-MM-dd HH:mm");
    }

    /**
     * Uses the same pattern as the form, giving for example 2016年05月03日 09:30.
     */
    public static String formatDateMinute(long millis) {
        return formatDate(millis, PATTERN_DATE_MINUTE);
    }

    public static String formatDateTime(long millis) {
        return formatDate(millis, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Time of day; 0 (no punch) gives "--:--".
     */
    public static String formatTime(long millis) {
        // Negative values are treated like 0, so any non-positive time gives the placeholder.
        if (millis <= 0) {
            return "--:--";
        }
        return formatDate(millis, "HH:mm");
    }

    /**
     * For example "2016-05-03 星期二".
     */
    public static String formatDateWithWeekday(long millis) {
        return formatDate(millis, "yyyy-MM-dd EEEE");
    }

    /**
     * The server's UTC time is epoch milliseconds, so it is shown in local time like the others.
     */
    public static String formatUtcTime(long millis) {
        return formatDate(millis, "yyyy-MM-dd HH:mm");
    }
}
