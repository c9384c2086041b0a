/*
 * Cancel handler for the rename dialog; it does nothing, so the map view keeps its label and the
 * dialog closes.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class RenameCancelListener implements DialogInterface.OnClickListener {

	
	final MapDialogs owner;

	RenameCancelListener(MapDialogs owner) {
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
