package com.brilalix.mapbase;

/**
 * Status listener of GeoServiceBase (see GeoServiceHandler): position (fixFlag 0 = fix, 1 = first
 * fix, 2 = periodic resend), compass heading, and satellite count.
 */
public interface GeoServiceListener {

	public void onPositionChanged(GeoPoint position, int bearing, int fixFlag);
	public void onHeadingChanged(int heading);
	public void onSatellitesChanged(int count);

}
