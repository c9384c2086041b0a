/*
 * Dialog button handler that clears AppState.dialogCounter once it has reached timeoutShort, then
 * calls the factory's exitApp on every click, cleared or not.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

import com.brilalix.app.AppState;

class ResetClickListener implements DialogInterface.OnClickListener {
	final DialogFactory parentFactory;
	
	ResetClickListener(DialogFactory parent) {
		parentFactory=parent;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		if (AppState.dialogCounter>=AppState.timeoutShort) {
			AppState.dialogCounter=0;
			
		}
    	parentFactory.exitApp();
	}
}
