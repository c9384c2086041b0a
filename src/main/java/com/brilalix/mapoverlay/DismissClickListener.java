/*
 * Dialog button handler that calls the owning factory's exitApp on every click, whichever button
 * was pressed.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final DialogFactory parentFactory;
	
	DismissClickListener(DialogFactory parent) {
		parentFactory=parent;		
	}
	
	public void onClick(DialogInterface dialog, int which) {		
		parentFactory.exitApp();
	}
}
