/*
 * Clock converts integer seconds into GpsFormat fields and text, and converts the fields back.
 * These tests pin one known instant, the all-default fields, the current day's midnight and a
 * duration.
 */
package com.brilalix.mapbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest {

	@Test
	public void fieldsAndTextOfAKnownTime() {
		// 1000000000 seconds is split into calendar fields. Month and day are one-based.
		GpsFormat f = Clock.toFields(1000000000);
		assertEquals(2001, f.year);
		assertEquals(9, f.month);
		assertEquals(9, f.day);
		assertEquals(1, f.hour);
		assertEquals(46, f.minute);
		assertEquals(40, f.second);
		// fromFormat must exactly invert toFields for this instant.
		assertEquals(1000000000, Clock.fromFormat(f));
		assertEquals("2001/09/09", Clock.formatDate(1000000000));
		assertEquals("01:46:40", Clock.formatTime(1000000000));
	}

	@Test
	public void defaultsAreTimeZero() {
		// A GpsFormat with its default fields converts to 0 seconds.
		assertEquals(0, Clock.fromFormat(new GpsFormat()));
	}

	@Test
	public void currentDayIsTodaysMidnight() {
		int now = Clock.now();
		int day = Clock.currentDay();
		// currentDay is a multiple of 86400 no later than now and within the same day. So it
		// formats as midnight with the same date.
		assertEquals(0, day % 86400);
		assertTrue(now - day >= 0 && now - day < 86400);
		assertEquals("00:00:00", Clock.formatTime(day));
		assertEquals(Clock.formatDate(now), Clock.formatDate(day));
	}

	@Test
	public void durationsSplitLikeTimes() {
		// A duration of 7500 s splits into 2 hours and 5 minutes through the same conversion.
		GpsFormat d = Clock.toFields(2 * 3600 + 5 * 60);
		assertEquals(2, d.hour);
		assertEquals(5, d.minute);
	}
}
