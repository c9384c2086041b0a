package com.brilalix.mapbase;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Time in whole seconds of local time: the epoch milliseconds plus the zone offset, divided by
 * 1000. The fields are split in UTC, so they show the local wall time, and durations split the
 * same way.
 */
public class Clock {

	public static int now() {
		long ms = System.currentTimeMillis();
		return (int) ((ms + TimeZone.getDefault().getOffset(ms)) / 1000L);
	}

	/**
	 * Midnight of today, in the seconds of now().
	 */
	public static int currentDay() {
		int t = now();
		return t - t % 86400;
	}

	public static GpsFormat toFields(int time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time * 1000L);
		GpsFormat f = new GpsFormat();
		f.year = c.get(Calendar.YEAR);
		f.month = c.get(Calendar.MONTH) + 1;
		f.day = c.get(Calendar.DAY_OF_MONTH);
		f.hour = c.get(Calendar.HOUR_OF_DAY);
		f.minute = c.get(Calendar.MINUTE);
		f.second = c.get(Calendar.SECOND);
		return f;
	}

	public static int fromFormat(GpsFormat f) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(f.year, f.month - 1, f.day, f.hour, f.minute, f.second);
		return (int) (c.getTimeInMillis() / 1000L);
	}

	public static String formatTime(int time) {
		GpsFormat f = toFields(time);
		return String.format("%02d:%02d:%02d", f.hour, f.minute, f.second);
	}

	public static String formatDate(int time) {
		GpsFormat f = toFields(time);
		return String.format("%04d/%02d/%02d", f.year, f.month, f.day);
	}

}
