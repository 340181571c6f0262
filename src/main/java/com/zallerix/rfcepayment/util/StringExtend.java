/*
 * Formats Dates as text and parses date text, creating a new SimpleDateFormat on every call.
 */
package com.zallerix.rfcepayment.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and text conversions of card records.
 */
public class StringExtend {
	private static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";

	/**
	 * An empty or null format gives "yyyyMMddHHmmss".
	 */
	public static String parseDate2String(Date date, String format) {
		if (format == null || format.length() == 0) {
			format = DEFAULT_FORMAT;
		}
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * Reads "yyyyMMdd" or "yyyyMMdd HHmmss"; text that is neither gives null.
	 */
	public static Date string2Date(String s) {
		// The pattern is chosen by length alone, so any text longer than 8 characters is parsed as
		// having a time part. A null s throws NullPointerException here.
		String format = s.length() > 8 ? "yyyyMMdd HHmmss" : "yyyyMMdd";
		try {
			return new SimpleDateFormat(format).parse(s);
		} catch (ParseException e) {
			// A parse failure is printed, and the caller gets null rather than an exception.
			e.printStackTrace();
			return null;
		}
	}
}
