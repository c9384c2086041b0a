package com.brilalix.mapbase;

/**
 * Date and time split into fields (see Clock.toFields). altDigits = year, lonDigits = month
 * (1-based), latDigits = day, maxLon = hour, maxLat = minute, minLon = second. The defaults are
 * 1970-01-01 00:00:00, which Clock.fromFormat turns into 0.
 */
public class GpsFormat {

	public int altDigits = 1970;
	public int lonDigits = 1;
	public int latDigits = 1;
	public int maxLon = 0;
	public int maxLat = 0;
	public int minLon = 0;

}
