/*
 * Converts between epoch milliseconds and 14-digit local-time strings of the form yyyyMMddHHmmss,
 * using the default time zone. formatTimestamp and parseTimestamp share the same pattern, so a
 * value formatted to the second parses back to the same instant.
 */
package com.application.util;

import android.text.TextUtils;

import com.application.AppLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

    public static String formatTimestamp(long timstamp) {
        
        Calendar localCalendar = Calendar.getInstance();

        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.getDefault());

        Date date = new Date(timstamp);

        return timeStampFormat.format(date);
    }
    
    public static long parseTimestamp(String fmt) {
        // Null, empty or unparseable input yields 0 rather than an exception.
        long ts = 0;
        
        if(!TextUtils.isEmpty(fmt)){

            SimpleDateFormat.getInstance();
            
            try {
                Date date = new SimpleDateFormat(
                        "yyyyMMddHHmmss", Locale.getDefault()).parse(fmt);
                
                ts = date.getTime();
            } catch (ParseException e) {
                AppLog.e("Exception", e.getLocalizedMessage(), e, new Object[0]);
            }
        }
        
        return ts;
    }
}
