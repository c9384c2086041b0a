/*
 * Handles a dialog button click by asking the app-wide secondary activity to show dialog 15,
 * whichever button was pressed.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

import com.brilalix.app.AppState;

class DialogClickHandler implements DialogInterface.OnClickListener {
	final DateEditDialog owner;
	final DialogFactory dialogs;
	
	DialogClickHandler(DateEditDialog owner, DialogFactory dialogs)
	{
		this.owner = owner;
		this.dialogs = dialogs;
	}
	
	public void onClick(DialogInterface dialog, int which) 
	{
		AppState.secondaryActivity.showDialog(15);
	}
}
