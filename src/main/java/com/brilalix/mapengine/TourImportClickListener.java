/*
 * Acts only when isFlagD or overrideFullscreen is set. It marks adReturnFlagP as 1 and asks
 * AppState to start screen 1 with an intent carrying action=tourimport; otherwise the click does
 * nothing.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brilalix.app.AppState;

class TourImportClickListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;
	
	TourImportClickListener(final MapDialogs owner) {
	
		this.owner = owner;
	
	}
	
	@Override
	public void onClick(final DialogInterface dialog,final int which) {

		if (AppState.isFlagD || AppState.overrideFullscreen){
			AppState.adReturnFlagP = 1;
			
			Intent launchIntent = new Intent();
			launchIntent.setData(Uri.parse("action"));
			launchIntent.putExtra("action","tourimport");
			// REORDER_TO_FRONT brings a running instance of the target activity forward instead of
			// starting another.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			AppState.startScreenWithIntent(1, launchIntent);
		}

	}
	
}
