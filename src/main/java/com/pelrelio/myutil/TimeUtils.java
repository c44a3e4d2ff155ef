/*
 * Converts between "GMT±HH:MM" timezone names, formatted date strings and epoch values. It also
 * builds day labels and day ranges for the current local date. Timezone matching turns names into
 * signed minute offsets and compares them. The range builders format today's date, parse it back
 * at 00:00:00 and 23:59:59 in the default zone, then add the zone and DST offsets. Their seconds
 * are therefore local wall-clock values rather than true epoch seconds. The format methods hand
 * their argument straight to Date, so it is read as epoch milliseconds.
 */
package com.pelrelio.myutil;

import android.content.Context;
import android.text.format.Time;

import com.pelrelio.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
	/**
	 * 
	 * @return 时区列表中与本机时区最接近的下标，相同时取第一个
	 */
	public static int nearestTimezoneIndex(String[] timezones) {
		String myTimezoneName ;
		Calendar calendar = Calendar.getInstance();
		// DST_OFFSET is positive only while daylight time is in effect at this moment, and only
		// then is the DST-shifted name used.
		int offset = calendar.get(Calendar.DST_OFFSET);
		if (offset > 0) {// 含有夏令时
			myTimezoneName = getDstTimezoneName();
		} else {
			myTimezoneName = getStandardTimezoneName();
		}
		return findClosestTimezoneIndex(timezones, myTimezoneName);
	}

	/**
	 * Returns -1 for a null or empty array. mindiff starts at 100 minutes, so entries 100 or more
	 * minutes away never match, and -1 comes back if all are that far. The strict < keeps the
	 * first of equal candidates. For example, GMT+08:00 and GMT+09:00 both differ from GMT+08:30
	 * by 30, and index 0 wins.
	 */
	public static int findClosestTimezoneIndex(String[] timezones, String myTimezoneName) {
		int result = -1;
		if (timezones == null || timezones.length == 0)
			return result;
		int mindiff = 100;
		for (int i = 0; i < timezones.length; i++) {
			if (Math.abs(parseTimezoneOffset(timezones[i])- parseTimezoneOffset(myTimezoneName))
					< mindiff ) {
				mindiff = Math.abs(parseTimezoneOffset(timezones[i])- parseTimezoneOffset(myTimezoneName));
				result = i;
			}
		}
		return result;
	}
	
	/**
	 * Reads fixed positions: char 3 is the sign, chars 4-5 the hours, chars 7-8 the minutes.
	 * "GMT+05:30" gives 330 and "GMT-05:30" gives -330. Any sign other than '+' counts as
	 * negative, and strings shorter than nine chars throw.
	 */
	private static int parseTimezoneOffset(String timezone) {
		String snSign = timezone.substring(3, 4);
		String snHour = timezone.substring(4, 6);
		String snMinute = timezone.substring(7, 9);
		int iSign = snSign.equals("+") ? 1 : -1;
		int iHour = Integer.valueOf(snHour);
		int iMinute = Integer.valueOf(snMinute);
		int total = iSign * (60 * iHour + iMinute);
		return total;
	}

	public static String getStandardTimezoneName() {
		return gmtName(TimeZone.getDefault().getRawOffset());
	}

	public static String getDstTimezoneName() {
		// Adds the zone's DST savings to its raw offset, whether or not DST is active now.
		return gmtName(TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings());

	}

	/**
	 * Uses Locale.US so the digits stay ASCII. For example, 19800000 ms is 330 minutes, giving
	 * "GMT+05:30", and 0 gives "GMT+00:00".
	 */
	private static String gmtName(int offsetMs) {
		int minutes = Math.abs(offsetMs) / 60000;
		return String.format(Locale.US, "GMT%s%02d:%02d", offsetMs < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}

	/**
	 * Parses in the default timezone and truncates to whole seconds. Text not matching the pattern
	 * throws ParseException.
	 */
	public static long parseCompactDateTime(String date) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		Date dt = df.parse(date);
		long seconds = dt.getTime() / 1000;
		return seconds;
	}

	public static long parseSecondsFromDateTime(String date) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date dt = df.parse(date);
		long seconds = dt.getTime() / 1000;
		return seconds;
	}

	/**
	 * The argument is used directly as milliseconds since the epoch and formatted in the default
	 * timezone.
	 */
	public static String formatDate(long secondsEpoc) {

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		Date dt = new Date(secondsEpoc);

		return df.format(dt);
	}

	public static String formatDateCompact(long secondsEpoc) {

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		Date dt = new Date(secondsEpoc);
		dt.setTime(secondsEpoc);

		return df.format(dt);
	}

	public static String formatDateTime(long secondsEpoc) {

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date dt = new Date(secondsEpoc);
		dt.setTime(secondsEpoc);

		return df.format(dt);
	}

	public static String formatTime(long secondsEpoc) {

		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

		Date dt = new Date(secondsEpoc);
		dt.setTime(secondsEpoc);

		return df.format(dt);
	}

	/**
	 * Alarm times are stored as local wall-clock seconds; this gives the epoch milliseconds, taking
	 * off the zone and DST offsets as seekToAlarm does.
	 */
	public static long alarmTimeMillis(long alarmSeconds) {
		// Offsets are read for the current moment, not for the alarm's date. For example, at UTC+8
		// without DST, 28800 alarm seconds give 28800000 - 28800000 = 0 ms.
		Calendar cal = Calendar.getInstance();
		return alarmSeconds * 1000L - (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
	}

	/**
	 * 判断是否超过num天
	 */
	public static boolean isOlderThanDays(long seconds, int num) throws ParseException {
		// Measures against today's local midnight, not the current instant, and takes seconds as a
		// true epoch value without any zone shift. With num 4, a time exactly 345600 s before
		// midnight gives false and one second earlier gives true.
		Time now = new Time();
		now.setToNow();
		// Time.month is 0-based, so 1 is added before it is written as MM.
		int month = now.month + 1;
		int day = now.monthDay;
		int year = now.year;

		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		// Writing today's date as text and parsing it back yields local midnight as a true epoch
		// value.
		Date startDate = df.parse(String.valueOf(month) + "/" + String.valueOf(day)
				+ "/" + String.valueOf(year) + " 00:00:00");

		long seconds2 = startDate.getTime() / 1000;
		if ((seconds2 - seconds) > (3600 * 24 * num)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否超过4天
	 */
	public static boolean isOlderThanFourDays(long seconds) throws ParseException {
		return isOlderThanDays(seconds, 4);
	}

	/**
	 * 获取当天的时间戳范围
	 */
	public static long[] getTodayRange() throws ParseException {

		long[] result = new long[2];

		Time now = new Time();
		now.setToNow();
		int month = now.month + 1;
		int day = now.monthDay;
		int year = now.year;

		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String startDateStr = String.valueOf(month) + "/" + String.valueOf(day)
				+ "/" + String.valueOf(year) + " 00:00:00";
		String endDateStr = String.valueOf(month) + "/" + String.valueOf(day)
				+ "/" + String.valueOf(year) + " 23:59:59";
		Date startDate = df.parse(startDateStr);
		Date endDate = df.parse(endDateStr);

		// Adding the zone and DST offsets moves true epoch midnight to wall-clock seconds. At
		// UTC+8 the start becomes a multiple of 86400, and the end is always the start plus 86399.
		Calendar cal = Calendar.getInstance();
		int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET);
		int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);
		int skipHour = zoneOffset + dstOffset;
		long seconds2 = (startDate.getTime() + skipHour) / 1000;
		long endSeconds2 = (endDate.getTime() + skipHour) / 1000;

		result[0] = seconds2;
		result[1] = endSeconds2;

		return result;
	}

	/**
	 * Returns eight labels: today as yyyy-MM-dd, the six days before it, then the alarm_data_other
	 * resource text. Each earlier day is found by stepping back one day by hand from the current
	 * month's predecessor length.
	 */
	public static String[] getRecentDateLabels(Context context) {
		String[] result = new String[8];

		Time now = new Time();
		now.setToNow();
		int month = now.month + 1;
		int day = now.monthDay;
		int year = now.year;

		for (int i = 0; i < result.length; i++) {
			if (i == (result.length - 1)) {// 其他
				result[i] = context.getResources().getString(R.string.alarm_data_other);
			} else if (i == 0) {
				result[i] = year
						+ "-"
						+ (month <= 9 ? "0" + month : String.valueOf(month))
						+ "-" + (day <= 9 ? "0" + day : String.valueOf(day));
			} else {
				// These months follow a 31-day month, so stepping back from day 1 lands on day 31.
				// The year drops only when January rolls back to 12.
				if (month == 2 || month == 4 || month == 6 || month == 8
						|| month == 9 || month == 11 || month == 1) {
					if (day == 1) {
						month = (month == 1 ? 12 : (month - 1));
						year = (month == 12 ? (year - 1) : year);
						day = 31;
					} else {
						day -= 1;
					}
				} else if (month == 5 || month == 7 || month == 10
						|| month == 12) {
					// These months follow a 30-day month, so day 1 steps back to day 30 of the
					// month before.
					if (day == 1) {
						month = (month == 1 ? 12 : (month - 1));
						day = 30;
					} else {
						day -= 1;
					}
				} else if (month == 3) {
					// March follows February: day 29 in leap years (divisible by 4 but not by 100,
					// or by 400), otherwise day 28.
					if (day == 1) {
						if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
							month = (month == 1 ? 12 : (month - 1));
							day = 29;
						} else {
							month = (month == 1 ? 12 : (month - 1));
							day = 28;
						}
					} else {
						day -= 1;
					}

				}
				result[i] = year
						+ "-"
						+ (month <= 9 ? "0" + month : String.valueOf(month))
						+ "-" + (day <= 9 ? "0" + day : String.valueOf(day));
			}

		}

		return result;
	}

	/**
	 * Row 0 holds start seconds and row 1 end seconds, shifted the same way as getTodayRange.
	 * Columns 0-6 are today and the six days before it. Column 7 runs from 13 days before today's
	 * start to 7 days before today's end, the week before column 6, and is index-aligned with the
	 * last label of getRecentDateLabels.
	 */
	public static long[][] getWeekRanges() throws ParseException {
		long[][] result = new long[2][8];

		Time now = new Time();
		now.setToNow();
		int month = now.month + 1;
		int day = now.monthDay;
		int year = now.year;

		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String startDateStr = String.valueOf(month) + "/" + String.valueOf(day)
				+ "/" + String.valueOf(year) + " 00:00:00";
		String endDateStr = String.valueOf(month) + "/" + String.valueOf(day)
				+ "/" + String.valueOf(year) + " 23:59:59";
		Date startDate = df.parse(startDateStr);
		Date endDate = df.parse(endDateStr);

		Calendar cal = Calendar.getInstance();
		int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET);
		int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);
		int skipHour = zoneOffset + dstOffset;
		long seconds2 = (startDate.getTime() + skipHour) / 1000;
		long endSeconds2 = (endDate.getTime() + skipHour) / 1000;

		long currentStart = seconds2;
		long currentEnd = endSeconds2;

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 8; j++) {
				if (i == 0) {
					if (j == 0) {
						result[i][j] = currentStart;
					} else if (j == 7) {
						// currentStart is at column 6's start here, so subtracting 7 days lands 13
						// days before today.
						currentStart = currentStart - 3600 * 24 * 7;
						result[i][j] = currentStart;
					} else {
						currentStart = currentStart - 3600 * 24;
						result[i][j] = currentStart;
					}

				}
				if (i == 1) {
					if (j == 0) {
						result[i][j] = currentEnd;
					} else if (j == 7) {
						// currentEnd still holds column 6's end, so column 7 ends one day before
						// it.
						result[i][j] = currentEnd - 3600 * 24;
					} else {
						currentEnd = currentEnd - 3600 * 24;
						result[i][j] = currentEnd;
					}
				}
			}
		}

		return result;
	}
}
