package com.brilalix.mapbase;

/**
 * Date and time split into fields (see Clock.toFields): year, month
 * (1-based), day, hour, minute and second. The defaults are
 * 1970-01-01 00:00:00, which Clock.fromFormat turns into 0.
 */
public class GpsFormat {

	public int year = 1970;
	public int month = 1;
	public int day = 1;
	public int hour = 0;
	public int minute = 0;
	public int second = 0;

}
