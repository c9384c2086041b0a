package com.brilalix.mapengine;

/**
 * Told after a map controller changed its scale.
 */
public interface ZoomListener {
	void onZoomChanged(MapFragment fragment, int zoom);
}
