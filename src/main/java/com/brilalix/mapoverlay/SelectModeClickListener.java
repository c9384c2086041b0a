/*
 * Dialog button handler that, only when AppState.isFlagD or overrideFullscreen is set, stores
 * "tourplan" as the catalog's pending action before starting screen 1; otherwise nothing happens.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

import com.brilalix.app.AppState;
import com.brilalix.mapengine.MapCatalog;

class SelectModeClickListener implements DialogInterface.OnClickListener {
	final DialogFactory parentFactory;
	
	SelectModeClickListener(DialogFactory parent) {
		parentFactory=parent;		
	}
	
	public void onClick(DialogInterface dialog, int which) {	
		if (AppState.isFlagD||AppState.overrideFullscreen) {
				MapCatalog.getInstance().pendingAction = "tourplan";
				AppState.startScreen(1);
		}	
	}
}
