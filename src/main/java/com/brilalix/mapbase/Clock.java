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
		f.altDigits = c.get(Calendar.YEAR);
		f.lonDigits = c.get(Calendar.MONTH) + 1;
		f.latDigits = c.get(Calendar.DAY_OF_MONTH);
		f.maxLon = c.get(Calendar.HOUR_OF_DAY);
		f.maxLat = c.get(Calendar.MINUTE);
		f.minLon = c.get(Calendar.SECOND);
		return f;
	}

	public static int fromFormat(GpsFormat f) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(f.altDigits, f.lonDigits - 1, f.latDigits, f.maxLon, f.maxLat, f.minLon);
		return (int) (c.getTimeInMillis() / 1000L);
	}

	public static String formatTime(int time) {
		GpsFormat f = toFields(time);
		return String.format("%02d:%02d:%02d", f.maxLon, f.maxLat, f.minLon);
	}

	public static String formatDate(int time) {
		GpsFormat f = toFields(time);
		return String.format("%04d/%02d/%02d", f.altDigits, f.lonDigits, f.latDigits);
	}

}
