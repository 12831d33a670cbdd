package com.dorvavia.common.lang;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Note! All date formats return GMT/UTC timestamps (Universal/Greenwich Time) unless stated otherwise.
 */
public class TimeUtil extends ObjectUtil {
	/**
	 * Locale.US in getDateFormatUTC keeps day and month names in English, as the RFC 822 pattern
	 * below expects.
	 */
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC Universal");

	public static final long SECOND = 1000L;

	public static final long MINUTE = 60L * SECOND;

	public static final long HOUR = 60L * MINUTE;

	/**
	 * 24 hours in milliseconds, 86,400,000.
	 */
	public static final long DAY = 24L * HOUR;

	/**
	 * Seconds and milliseconds are joined by a colon and the 'Z' is a literal, so 0 formats as
	 * 1970-01-01 00:00:00:000Z.
	 */
	public static final ThreadLocalDateFormat ISO_8601_SEPARATE_DATETIME_MILLISECONDS_FORMATTER =
			getDateFormatUTC("yyyy-MM-dd HH:mm:ss:SSS'Z'");

	public static final ThreadLocalDateFormat ISO_8601_COMBINED_DATETIME_SECONDS_FORMATTER =
			getDateFormatUTC("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public static final ThreadLocalDateFormat ISO_8601_DATE_FORMATTER =
			getDateFormatUTC("yyyy-MM-dd");

	public static final ThreadLocalDateFormat RFC_822_DATETIME_FORMATTER =
			getDateFormatUTC("EEE, d MMM yyyy HH:mm:ss Z");

	/**
	 * Returns a Calendar representing the given Unix timestamp in UTC/GMT time zone
	 *
     * @param unixTime a unix timestamp (it not only marks the date, but even the time of day)
     * @return a Calendar representing <code> unixTime </code> in the UTC time zone
     */
    public static Calendar getCalendarUTC(long unixTime) {
        Calendar utcCalendar = getCalendarUTC();
        utcCalendar.setTimeInMillis(unixTime);
        return utcCalendar;
    }

	/**
	 * Returns a Calendar set to the current time in UTC/GMT time zone. The time of day is also set here, not only date. 
	 */
	public static Calendar getCalendarUTC() {
		return Calendar.getInstance(UTC, Locale.US);
	}

	/**
	 * Gets a Calendar instance matching the given Unix timestamp in the platform's default TimeZone
	 */
	public static Calendar getPlatformDefaultCalendar(long unixtime) {
		Calendar platformCalendar = getPlatformDefaultCalendar();
		platformCalendar.setTimeInMillis(unixtime);
		return platformCalendar;
	}

	/**
	 * Gets a Calendar instance matching the current time in the platform's default TimeZone
	 */
	public static Calendar getPlatformDefaultCalendar() {
		return Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
	}

	/**
	 * A new formatter is built on every call; the returned instance must not be shared between
	 * threads.
	 */
	public static SimpleDateFormat getDateFormat_ISO_8601_NonThreadSafe() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); 
		format.setTimeZone(UTC);
		return format;
    }

	/**
	 * Gets a thread safe SimpleDateFormat with UTC/GMT timezone and US locale.
	 */
	public static ThreadLocalDateFormat getDateFormatUTC(String pattern) {
		return new ThreadLocalDateFormat(pattern, UTC, Locale.US);
	}

	/** 
	 * Note! Use only when the platform default TimeZone and Locale are desirable.
	 * Otherwise, use the UTC/US TimeZone-Locale combination of {@link #getDateFormatUTC(String)}.
	 */
	public static ThreadLocalDateFormat getPlatformDefaultDateFormat(String pattern) {
		return new ThreadLocalDateFormat(pattern, TimeZone.getDefault(), Locale.getDefault());
    }

	public static int getSecondsSince(long unixTime) {
		// Rounds to the nearest second, so 1,500 ms ago gives 2. Future timestamps give negative
		// values, and spans beyond about 68 years overflow the int cast.
		return (int) Math.round((System.currentTimeMillis() - unixTime) / 1000D);
	}

	/**
	 * Prints the string identifying an instant in UTC.
     *
     * @param unixTime an instant
     * @return the ISO-8601 string representation of the given timestamp, or "N/A" if a negative timestamp (e.g. -1L) is given
     */
	public static String toString(long unixTime) {
		// Instants before 1970 are reported as N/A as well.
		if (unixTime < 0) {
			return "N/A";
		}
		else {
			return ISO_8601_SEPARATE_DATETIME_MILLISECONDS_FORMATTER.format(new Date(unixTime));
		}
	}
}
