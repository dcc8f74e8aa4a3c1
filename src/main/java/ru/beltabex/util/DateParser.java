package ru.beltabex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared date formats and null-safe conversions. SimpleDateFormat is not thread safe, so every
 * use locks the format.
 */
public class DateParser {
	// file-name stamp, e.g. "20240131_235959_123"; with milliseconds, so a gallery copy and its upload file made in the same second differ
	public static final SimpleDateFormat DF_FILE = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
	/**
	 * Date only, e.g. "1990-05-17", parsed to midnight in the default time zone.
	 */
	public static final SimpleDateFormat SDF_BIRTHDAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	// server timestamps
	public static final SimpleDateFormat SDF_LAST_MESSAGE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	public static String dateToString(Date date, SimpleDateFormat format) {
		synchronized (format) {
			return format.format(date);
		}
	}

	// null when the string is null or does not parse
	public static Date stringToDate(String date, SimpleDateFormat format) {
		if (date == null)
			return null;
		synchronized (format) {
			try {
				// parse is lenient and may stop early, so "2024-02-30" rolls over to March 1 and
				// trailing text after a valid date is ignored.
				return format.parse(date);
			} catch (ParseException e) {
				return null;
			}
		}
	}
}
