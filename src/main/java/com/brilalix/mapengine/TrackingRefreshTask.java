/*
 * Copies the view's selected index into the shared catalog, stops route blinking and requests a
 * redraw; it does nothing when the index is -1.
 */
package com.brilalix.mapengine;

class TrackingRefreshTask implements Runnable {
	TrackingRefreshTask(AndroidTrackingView view) {
		this.view = view;
	}

	final AndroidTrackingView view;
	
	@Override
	public void run () {
		if (view.selectedIndex != -1) {
			MapCatalog.getInstance().selectedWaypoint = view.selectedIndex;
			MapCatalog.getInstance().routeBlinkActive = false;
			view.postInvalidate();
	}
}
}
