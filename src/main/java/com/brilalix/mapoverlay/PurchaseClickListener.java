/*
 * Dialog button handler that asks the shared map settings to request the "gm_fullfeature_pack"
 * permission for the current activity.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

import com.brilalix.app.AppState;

class PurchaseClickListener implements DialogInterface.OnClickListener {
	final DialogFactory parentFactory;
	
	PurchaseClickListener(DialogFactory parent) {
		parentFactory=parent;		
	}
	
	public void onClick(DialogInterface dialog, int which) {		
		AppState.mapSettings.requestPermission(AppState.currentActivity,"gm_fullfeature_pack");
	}
}
