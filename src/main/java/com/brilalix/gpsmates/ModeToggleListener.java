/*
 * Click handler that switches the layout's profile mode while the screen is unlocked, and shows
 * the layout's lock message while it is locked.
 */
package com.brilalix.gpsmates;

import android.view.View;

import com.brilalix.app.AppState;

class ModeToggleListener implements View.OnClickListener
{
	final ProfileViewLayout layout;

	ModeToggleListener(ProfileViewLayout layout)
	{
		this.layout = layout;
	}

	@Override
	public void onClick(View buttonView)
	{
		if (!AppState.screenLocked)
		{
			layout.toggleProfileMode();
		}
		else
		{
			layout.showLockMessage();
		}
	}
}
