package com.brilalix.mapengine;

class TrackingUpdater implements Runnable {
	final AndroidTrackingView view;

	TrackingUpdater(AndroidTrackingView v) {
		view = v;
	}

	@Override
	public void run() {
		// Refreshes the tile loader of the view's map controller layout.
		view.mapController.layout.tileLoader.refresh();
	}
}
