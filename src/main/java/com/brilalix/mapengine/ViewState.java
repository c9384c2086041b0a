package com.brilalix.mapengine;

/**
 * Scale and positions of one map view, in fixed-point map coordinates: the pan target,
 * the drawn centre and the last GPS fix.
 */
public class ViewState {
	public int zoomLevel;
	public int targetLongitude, targetLatitude;
	public int centerLongitude, centerLatitude;
	public int fixLongitude, fixLatitude;
}
