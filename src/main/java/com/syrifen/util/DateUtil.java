/*
 * Converts between epoch milliseconds and text in the default locale and time zone, using the
 * compact yyyyMMddHHmmss form for stored timestamps. Parsing methods fall back instead of
 * throwing, to the raw string or to zero. Each call makes its own SimpleDateFormat, so no
 * formatter is shared between threads.
 */
package com.syrifen.util;

import android.text.TextUtils;

import com.application.AppLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * date utility
 */
public class DateUtil {
    public static long getDayStartMillis() {
        Calendar cal = Calendar.getInstance();
        long dayZeroTimeMillis; //今天零点零分零秒的毫秒数

        Calendar cal2 = Calendar.getInstance();

        // Zeroing the calendar first clears the millisecond field, which the six-argument set does
        // not touch; without it the result would carry the current milliseconds.
        cal2.setTimeInMillis(0);

        cal2.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);

        dayZeroTimeMillis = cal2.getTimeInMillis();

        return dayZeroTimeMillis;
    }

    public static String formatDateTime(long time) {
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        return sdf.format(new Date(time));
    }

    public static String formatTimestampString(String timestampString) {
        String result = "";

        if (!TextUtils.isEmpty(timestampString)) {
            // DateFormat.getInstance gives the locale's short date-and-time style, so the output
            // differs by device locale.
            DateFormat dateFormat = SimpleDateFormat.getInstance();

            SimpleDateFormat parseFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date date = null;

            try {
                date = parseFormat.parse(timestampString);
            } catch (ParseException e) {
                AppLog.exception("Exception", e.getLocalizedMessage(), e);
                // Unparsable input comes back unchanged, while null or empty input gives an empty
                // string.
                return timestampString;
            }

            result = dateFormat.format(date);
        }

        return result;
    }

    public static String formatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        return sdf.format(new Date(time));
    }

    public static String formatDate(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        return sdf.format(new Date(time));
    }

    public static long parseTimestamp(String timeString) {
        long result = 0;

        if (!TextUtils.isEmpty(timeString)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date date;

            try {
                date = format.parse(timeString);
            } catch (ParseException e) {
                AppLog.exception("Exception", e.getLocalizedMessage(), e);
                // Zero is the result for both empty and unparsable input, so callers cannot tell
                // those apart from the epoch itself.
                return result;
            }

            result = date.getTime();
        }

        return result;
    }
}
