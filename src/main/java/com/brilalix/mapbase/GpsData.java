package com.brilalix.mapbase;

/**
 * Last position used for the bike computer; valid is 0 until the first fix of a run is stored.
 */
public class GpsData extends GeoPoint {

	public int valid = 0;

}
