package com.brilalix.mapoverlay;

import android.content.DialogInterface;

import com.brilalix.app.AppState;

/**
 * Positive-button listener that ignores which button was pressed and asks the secondary activity
 * for dialog 15.
 */
class DialogClickHandler implements DialogInterface.OnClickListener {
	final DateEditDialog owner;
	final DialogFactory callback;
	
	DialogClickHandler(DateEditDialog owner, DialogFactory callback)
	{
		this.owner = owner;
		this.callback = callback;
	}
	
	public void onClick(DialogInterface dialog, int which) 
	{
		AppState.secondaryActivity.showDialog(15);
	}
}
