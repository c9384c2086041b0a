/*
 * Cancel handler for the export dialog; it does nothing, so the click only closes the dialog and
 * exports nothing.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class ExportCancelListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;

	ExportCancelListener(MapDialogs owner) {
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
