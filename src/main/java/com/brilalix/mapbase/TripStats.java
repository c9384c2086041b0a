package com.brilalix.mapbase;

/**
 * Bike computer counters (GeoServiceBase.tripStats). Speeds in km/h*10, distances and heights in
 * m, times in s.
 */
public class TripStats {

	/** minHeight while no height has been recorded. */
	public static final int UNSET = 10000000;

	public int maxSpeed;
	public int avgSpeed;
	public int avgSpeedDay;
	public int distDay;
	public int distTotal;
	public int maxHeight;
	public int minHeight = UNSET;
	public int heightAscend;
	public int heightDescend;
	public int time;
	public int timeDay;
	public int timeTotal;

}
