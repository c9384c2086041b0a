package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.app.AppState;

class RecenterClickListener implements View.OnClickListener
{
	final TrackingViewLayout layout;

	RecenterClickListener(TrackingViewLayout layout)
	{
		this.layout = layout;
	}

	@Override
	public void onClick(View view)
	{
		layout.helper.notifyUserAction();
		// Toggles mode only when screenLocked is clear and isFlagD or overrideFullscreen is set;
		// otherwise shows the lock toast.
		if ((!AppState.screenLocked) && ((AppState.isFlagD) || (AppState.overrideFullscreen)))
			layout.trackingView.mapController.toggleMode();
		else
			layout.showLockScreenToast();
	}
}
