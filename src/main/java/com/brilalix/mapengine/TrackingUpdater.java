package com.brilalix.mapengine;

class TrackingUpdater implements Runnable {
	final AndroidTrackingView view;

	TrackingUpdater(AndroidTrackingView v) {
		view = v;
	}

	@Override
	public void run() {
		// Holding the left handle opens the waypoint menu.
		view.openWaypointMenu();
	}
}
