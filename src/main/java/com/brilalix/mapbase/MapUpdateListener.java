package com.brilalix.mapbase;

/**
 * Callback for distance and target distance changes.
 */
public interface MapUpdateListener {
	
	public void onDistanceChanged(int color, double distance);
	public void onTargetDistanceChanged(double distance);
	
}
