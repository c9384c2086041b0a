/*
 * Opens the PlainList activity from the location dialog's neutral button to show the last search
 * results. It sets AppState.adReturnFlagP to 1, then starts the activity for a result with request
 * code 61 on AppState.currentActivity.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;
import android.content.Intent;

import com.brilalix.app.AppState;
import com.brilalix.mapoverlay.PlainList;

class LocSearchLastResultsListener implements DialogInterface.OnClickListener {
	
	
	final MapDialogs owner;

	LocSearchLastResultsListener(MapDialogs owner) {
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int whichButton) {
		AppState.adReturnFlagP = 1;
		// show the list of the last search results
		Intent intent = new Intent(AppState.currentActivity, PlainList.class);
		AppState.currentActivity.startActivityForResult(intent, 61);
	}
}
