/*
 * Close button of the web dialog: it clears MapDialogs.webDialog, dropping the reference to the
 * dialog being closed.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class WebDialogCloseListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;

	WebDialogCloseListener(MapDialogs owner) {
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int whichButton) {
		owner.webDialog = null;
	}
}
