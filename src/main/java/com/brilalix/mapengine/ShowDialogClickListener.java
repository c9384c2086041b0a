package com.brilalix.mapengine;

import android.content.DialogInterface;

import com.brilalix.app.AppState;

class ShowDialogClickListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;
	
	ShowDialogClickListener(final MapDialogs owner) {
	
		this.owner = owner;
	
	}
	
	@Override
	public void onClick(final DialogInterface dialog,final int which) {
		
		// Only when no guidance is active: it resets the last record id and the distance and sets
		// tourType 2 before opening dialog 50.
		if (AppState.geoService.guidance==null){
			AppState.geoService.lastFix.recordId = -1;
			AppState.geoService.lastDistance              = 0;
			MapCatalog.getInstance().tourType = 2;
			AppState.currentActivity.showDialog(50);
		}
		
	}
	
}
