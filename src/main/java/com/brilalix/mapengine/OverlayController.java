package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

/**
 * Tells a map fragment's overlays about the position marker: set, moved while panning, selection
 * reset, and a cleared route.
 */
public class OverlayController {
	public boolean cleared;

	public void addLabel(MapFragment fragment, GeoPoint position) {
		cleared = false;
	}

	public void resetSelection(int index) {
	}

	public void updateCenter(MapFragment fragment, GeoPoint center, boolean animate, boolean force) {
	}

	public void setCleared(boolean cleared) {
		this.cleared = cleared;
	}

	public void refresh(MapFragment fragment) {
		fragment.trackingView.invalidate();
	}
}
