package com.brilalix.mapengine;

import android.view.View;

class ProgressUpdater implements Runnable {
	final MapController state;

	ProgressUpdater(MapController mapengine) {
		state = mapengine;
	}

	@Override
	public void run() {
		// Positive progress shows the bar. Zero hides it once and sets -1 so later runs leave it
		// alone.
		if(state.progress > 0) {
			state.layout.progressBar.setVisibility(View.VISIBLE);
			state.layout.progressBar.setProgress(state.progress);
		} else if(state.progress == 0) {
			state.layout.progressBar.setVisibility(View.INVISIBLE);
			state.progress = -1;
		}
	}
}
