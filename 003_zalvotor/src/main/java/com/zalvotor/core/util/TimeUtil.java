/*
 * Static helpers that format epoch-millisecond timestamps and turn dates into them, always through
 * the system default time zone.
 */
package com.zalvotor.core.util;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Time formats and conversions in the system time zone; timestamps are epoch milliseconds.
 */
public final class TimeUtil {

    public static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    public static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Only digits and an underscore, so the text can go into a file name.
     */
    public static final DateTimeFormatter DATE_TIME_FILE_SUFFIX = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Always two decimals: 2 gives 2.00 and 3.14159 gives 3.14.
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

    private TimeUtil() {
    }

    /**
     * Null gives null.
     */
    public static String dateTime(Instant instant) {
        return instant == null ? null : instant.atZone(ZoneId.systemDefault()).format(LOCAL_DATE_TIME);
    }

    public static String dateTime(long timestamp) {
        // Reads the long as epoch milliseconds, so the same value prints differently on machines
        // in different time zones.
        return dateTime(Instant.ofEpochMilli(timestamp));
    }

    /**
     * The start of the day.
     */
    public static long ts(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Also zone dependent: a timestamp near midnight at the end of a month can fall in either
     * month.
     */
    public static Month month(long timestamp) {
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).getMonth();
    }
}
