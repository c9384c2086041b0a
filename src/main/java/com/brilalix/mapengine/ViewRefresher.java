package com.brilalix.mapengine;

/**
 * A simple repeating refresh task.
 * Invalidates the satellite view and re-posts itself every 250 ms.
 */
class ViewRefresher implements Runnable {
	final SatView view;

	ViewRefresher(SatView v) {
		view = v;
	}

	@Override
	public void run() {
		view.postInvalidate();
		// Re-posts itself, so it repeats every 250 ms until removed from the handler.
		SatView.sharedHandler.postDelayed(this, 250);
	}
}
