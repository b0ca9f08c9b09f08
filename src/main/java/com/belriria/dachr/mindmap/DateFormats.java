/*
 * Converts dates to and from one fixed text form for storage, measures the span between two dates,
 * and builds a locale-aware stamp for export file names.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Dates as stored in the database date columns and in preferences: a fixed pattern and locale, so
 * the text round-trips and sorts in time order.
 */
public class DateFormats {
    /**
     * Fields run from largest to smallest, with zero padding and a 24-hour clock, so comparing two
     * stored strings as text gives their time order.
     */
    private static final String STORED_PATTERN = "yyyy-MM-dd HH:mm:ss";

    // A new formatter per call, because SimpleDateFormat is not thread-safe.
    private static SimpleDateFormat storedFormat() {
        return new SimpleDateFormat(STORED_PATTERN, Locale.US);
    }

    public static Date parse(String date) throws ParseException {
        return storedFormat().parse(date);
    }

    public static String format(Date date) {
        return storedFormat().format(date);
    }

    /**
     * Time from start to end in the given unit, truncated; negative when end is earlier.
     */
    public static long getTimeDifference(Date start, Date end, TimeUnit unit) {
        // Example: a span of 150,000 ms converted to MINUTES gives 2, because the half minute is
        // dropped.
        return unit.convert(end.getTime() - start.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Date and time in the user's locale for file names, so it holds no slashes or colons.
     */
    public static String formatDisplayDate(Context context, Date date) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Dots replace the colons of the stored pattern, so 14:30 appears as 14.30.
        return new SimpleDateFormat("yyyy-MM-dd HH.mm", locale).format(date);
    }
}
