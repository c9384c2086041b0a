/*
 * Reports the user action, then sets the layout's state to 1 and opens its context menu. Unless
 * counterB is 1, a locked screen, or neither isFlagD nor overrideFullscreen being set, shows the
 * lock toast instead.
 */
package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.app.AppState;

class MenuModeClickListener implements View.OnClickListener {
	final TrackingViewLayout layout;

	MenuModeClickListener(TrackingViewLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onClick(View view) {
		layout.helper.notifyUserAction();
		if ((AppState.counterB != 1)
				&& ((AppState.screenLocked) || ((!AppState.isFlagD) && (!AppState.overrideFullscreen)))) {
			layout.showLockScreenToast();
			return;
		}
		layout.state = 1;
		AppState.currentActivity.openContextMenu(layout);
	}
}
