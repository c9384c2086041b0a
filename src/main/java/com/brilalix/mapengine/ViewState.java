package com.brilalix.mapengine;

/**
 * Scale and positions of one map view, in fixed-point map coordinates: the pan target
 * (heading/bearing), the drawn centre (gpsFixes/gpsSatellites) and the last GPS fix
 * (colors/style).
 */
public class ViewState {
	public int zoomLevel;
	public int heading, bearing;
	public int gpsFixes, gpsSatellites;
	public int colors, style;
}
