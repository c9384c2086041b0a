package com.brilalix.mapengine;

class TrackingRefreshTask implements Runnable {
	TrackingRefreshTask(AndroidTrackingView view) {
		this.view = view;
	}

	final AndroidTrackingView view;
	
	@Override
	public void run () {
		// -1 means no selection is waiting. postInvalidate lets the redraw request come from any
		// thread.
		if (view.pendingSelection != -1) {
			MapCatalog.getInstance2().selection = view.pendingSelection;
			MapCatalog.getInstance2().selectionPending = false;
			view.postInvalidate();
	}
}
}
