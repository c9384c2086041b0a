/*
 * Dialog button handler that finishes the given activity only once the shared
 * AppState.dialogCounter has reached timeoutShort, resetting the counter first; otherwise a click
 * does nothing.
 */
package com.brilalix.mapoverlay;

import android.app.Activity;
import android.content.DialogInterface;

import com.brilalix.app.AppState;

class ExitClickListener implements DialogInterface.OnClickListener {
	final Activity activity;
	final DialogFactory parentFactory;
	
	ExitClickListener(DialogFactory parent,Activity a) {
		parentFactory=parent;
		activity=a;
		
	}
	
	public void onClick(DialogInterface dialog, int which) {
		
		if (AppState.dialogCounter>=AppState.timeoutShort) {
			AppState.dialogCounter=0;
			activity.finish();
		}
    	
	}
}
