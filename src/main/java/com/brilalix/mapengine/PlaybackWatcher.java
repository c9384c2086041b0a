/*
 * Polls the owner's player every 100 ms on its own thread. Once the player stops, it sets record
 * state 2 and posts a ResetPlayButtonRunnable, so the icon changes on the UI thread.
 */
package com.brilalix.mapengine;

class PlaybackWatcher implements Runnable {
	
	final AudioRecordClickListener parent;
	
	PlaybackWatcher(final AudioRecordClickListener parent) {
		
		super();
		
		this.parent = parent;
		
	}
	
	@Override
	public void run() {
		
		try {
			
			// Loop until playback stopped
			
			while (parent.owner.player.isPlaying()){
				Thread.sleep(100);
			}
			
			parent.owner.recordState = 2;
			parent.recordButton.post(new ResetPlayButtonRunnable(this));
			
		}
		catch (Exception e) {}
		
	}
	
}
