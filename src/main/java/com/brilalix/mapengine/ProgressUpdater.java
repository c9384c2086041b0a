/*
 * Copies the controller's progress onto the layout's progress bar: a positive value shows and sets
 * the bar, and zero hides it and moves progress to -1 so later runs leave the bar alone.
 */
package com.brilalix.mapengine;

import android.view.View;

class ProgressUpdater implements Runnable {
	final MapController controller;

	ProgressUpdater(MapController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		if(controller.progress > 0) {
			controller.layout.progressBar.setVisibility(View.VISIBLE);
			controller.layout.progressBar.setProgress(controller.progress);
		} else if(controller.progress == 0) {
			controller.layout.progressBar.setVisibility(View.INVISIBLE);
			controller.progress = -1;
		}
	}
}
