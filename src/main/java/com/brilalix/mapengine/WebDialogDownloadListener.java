/*
 * Download button of the web dialog; its only action here is clearing MapDialogs.webDialog, the
 * same thing the close button does.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class WebDialogDownloadListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;

	WebDialogDownloadListener(MapDialogs owner) {
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
		owner.webDialog = null;
	}
}
