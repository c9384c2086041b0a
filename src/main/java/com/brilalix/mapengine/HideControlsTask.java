/*
 * Handler task that hides the controls when run, unless AppState.keepControlsVisible is set.
 */
package com.brilalix.mapengine;

import com.brilalix.app.AppState;

class HideControlsTask implements Runnable {
	final ControlsFader controls;
	
	HideControlsTask(ControlsFader controls) {
		this.controls = controls;
	}
	
	@Override
	public void run() {
		if(!AppState.keepControlsVisible) controls.hideControls();
	}
}
