package com.brilalix.mapbase;

/**
 * Callback for distance and heading value changes.
 */
public interface MapUpdateListener {
	
	public void onDistanceChanged(int color, double distance);
	public void onHeadingChanged(double value);
	
}
