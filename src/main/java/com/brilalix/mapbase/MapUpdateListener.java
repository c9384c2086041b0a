package com.brilalix.mapbase;

/**
 * Callback for zoom and heading value changes.
 */
public interface MapUpdateListener {
	
	public void onZoomChanged(int zoomLevel, double realZoomLevel);
	public void onHeadingChanged(double value);
	
}
