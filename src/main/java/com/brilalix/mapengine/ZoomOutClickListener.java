package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.app.AppState;

class ZoomOutClickListener implements View.OnClickListener
{
	final TrackingViewLayout layout;

	ZoomOutClickListener(TrackingViewLayout layout)
	{
		this.layout = layout;
	}

	@Override
	public void onClick(View view)
	{
		layout.helper.notifyUserAction();
		// Zooms out only when screenLocked is clear and isFlagD or overrideFullscreen is set; otherwise
		// shows the lock-screen toast.
		if ((!AppState.screenLocked) && ((AppState.isFlagD) || (AppState.overrideFullscreen)))
			this.layout.trackingView.mapController.setZoomIndexSimple(-1);
		else
			this.layout.showLockScreenToast();
	}
}
