package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.app.AppState;

class ToggleEditLongClickListener implements View.OnLongClickListener
{
	final TrackingViewLayout layout;

	ToggleEditLongClickListener(TrackingViewLayout layout)
	{
		this.layout = layout;
	}

	@Override
	public boolean onLongClick(View view)
	{
		layout.helper.notifyUserAction();
		if ((AppState.isFlagD) || (AppState.overrideFullscreen))
		{
			// Can only clear screenLocked. When it is already clear, the long press does nothing but is
			// still consumed.
			if (AppState.screenLocked)
			{
				AppState.screenLocked = !AppState.screenLocked;
				layout.showLockScreenToast();
				this.layout.trackingView.mapController.updateButtonIcon();
			}
		}
		return true;
	}
}
