/*
 * Posted to the record button by PlaybackWatcher, so it runs on the UI thread and restores the
 * play icon through parent.parent.
 */
package com.brilalix.mapengine;

import com.brilalix.gpsmated.R;

class ResetPlayButtonRunnable implements Runnable {
	
	final PlaybackWatcher parent;
	
	ResetPlayButtonRunnable(final PlaybackWatcher parent) {
		
		super();
		
		this.parent = parent;
		
	}
	
	@Override
	public void run() {
		
		parent.parent.recordButton.setImageResource(R.drawable.btn_play);
		
	}
	
}
