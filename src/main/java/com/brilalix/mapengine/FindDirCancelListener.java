/*
 * Closes the folder picker without touching MapDialogs.folderField, so the folder entered earlier
 * stays as it was.
 */
package com.brilalix.mapengine;

import android.app.Dialog;
import android.view.View;

class FindDirCancelListener implements View.OnClickListener {
	
	final MapDialogs owner;
	final Dialog dialog;

	FindDirCancelListener(MapDialogs owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	public void onClick(View v) {
		dialog.dismiss();
	}
}
