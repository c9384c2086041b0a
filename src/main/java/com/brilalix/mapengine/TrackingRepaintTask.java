/*
 * Toggles AndroidTrackingView's blink state and reposts itself on the owner's handler, so it
 * repeats every 1024 ms while posted.
 */
package com.brilalix.mapengine;

class TrackingRepaintTask implements Runnable 
{
	final AndroidTrackingView owner;
	
	TrackingRepaintTask(AndroidTrackingView owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run() 
	{
		AndroidTrackingView.toggleBlink();

		owner.handler.postDelayed(this,1024);
	}
}
