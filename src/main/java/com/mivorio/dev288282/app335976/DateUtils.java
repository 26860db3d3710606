/*
 * Converts between Date and the fixed-width text the provider stores, and turns a Date into a
 * phrase relative to another moment. Its fields run from year down to second, each zero-padded.
 */
package com.mivorio.dev288282.app335976;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The dates the RSS provider stores (last_update, pubdate) are text in one format,
 * "yyyy-MM-dd HH:mm:ss", so that text order is date order.
 */
public final class DateUtils {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /** Now, in the stored format. */
    public static String getCurrentDate() {
        return formatDate(new Date());
    }

    /** The date in the stored format. */
    public static String formatDate(Date date) {
        // Makes a new SimpleDateFormat on each call, since one instance is not thread-safe;
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    /** A date in the stored format, or null when the text is not one. */
    public static Date parseDate(String text) {
        try {
            // parse reads from the start of the text and ignores anything after a valid date.
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** How long before now the date is, e.g. "2 hours ago". */
    public static String formatRelativeDate(Date date, Date now) {
        // Shows nothing finer than minutes; a date after now gives a phrase for time ahead
        // instead.
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
