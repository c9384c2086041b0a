/*
 * Reports the user action, then sets the layout's state to 0 and opens its context menu, or shows
 * the lock toast when the screen is locked or neither isFlagD nor overrideFullscreen is set.
 */
package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.app.AppState;

class OpenContextMenuClickListener implements View.OnClickListener
{
	final TrackingViewLayout layout;

	OpenContextMenuClickListener(TrackingViewLayout layout)
	{
		this.layout = layout;
	}

	@Override
	public void onClick(View view)
	{
		layout.helper.notifyUserAction();
		if ((AppState.screenLocked) || ((!AppState.isFlagD) && (!AppState.overrideFullscreen)))
		{
			layout.showLockScreenToast();
			return;
		}
		layout.state = 0;
		AppState.currentActivity.openContextMenu(layout);
	}
}
