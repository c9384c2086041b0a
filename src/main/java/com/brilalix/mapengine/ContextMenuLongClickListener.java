/*
 * Long-press handler that, unless the screen is locked or neither isFlagD nor overrideFullscreen
 * is set, sets the layout's state to 2 and opens its context menu; the press is consumed either
 * way.
 */
package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.app.AppState;

class ContextMenuLongClickListener implements View.OnLongClickListener
{
	final TrackingViewLayout layout;

	ContextMenuLongClickListener(TrackingViewLayout layout)
	{
		this.layout = layout;
	}

	@Override
	public boolean onLongClick(View view)
	{
		if (((!AppState.isFlagD) && (!AppState.overrideFullscreen)) || (AppState.screenLocked))
		{
			return true;
		}
		layout.state = 2;
		AppState.currentActivity.openContextMenu(layout);
		return true;
	}
}
