/*
 * Converts between the server's date strings, Date objects and display text, and derives an age
 * from a birthday. The parsing methods turn off leniency and return null or the original text
 * instead of throwing, so callers can pass server values without checking them first.
 */
package com.lorsanor.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server writes them: "yyyy-MM-dd" for birthdays and "yyyy-MM-dd HH:mm:ss" for send
 * times. A new SimpleDateFormat is made per call, as the class is not thread-safe.
 */
public class DateFormatUtils {

	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	/** How a send time is shown: without the seconds. */
	private static final String DATE_TIME_DISP = "yyyy-MM-dd HH:mm";

	/**
	 * Parses "yyyy-MM-dd"; null when the string is empty or not such a date.
	 */
	public static Date convertDate(String str) {
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(DATE, Locale.US);
		// Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
		// them over into the next year.
		sdf.setLenient(false);
		try {
			return sdf.parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The date as "yyyy-MM-dd".
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat(DATE, Locale.US).format(date);
	}

	/**
	 * Full years from the birthday to today, or null when there is no birthday.
	 */
	public static Integer getAge(Date birthday) {
		if (birthday == null) {
			return null;
		}
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		// The year difference drops by one while this year's birthday is still ahead. Example:
		// born on day 15 of month 6 and checked on day 10 of month 6 thirty years later, the
		// result is 29.
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * The time as "yyyy-MM-dd HH:mm:ss", the form the server uses for send times.
	 */
	public static String formatDateTime(Date date) {
		return new SimpleDateFormat(DATE_TIME, Locale.US).format(date);
	}

	/**
	 * A "yyyy-MM-dd HH:mm:ss" send time shown as "yyyy-MM-dd HH:mm". Any other text, such as a
	 * sending status, comes back unchanged.
	 */
	public static String formatDateTime(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME, Locale.US);
		sdf.setLenient(false);
		try {
			Date date = sdf.parse(str.trim());
			// The trimmed text is parsed, but a failed parse returns the untrimmed original.
			return new SimpleDateFormat(DATE_TIME_DISP, Locale.US).format(date);
		} catch (ParseException e) {
			return str;
		}
	}

}
