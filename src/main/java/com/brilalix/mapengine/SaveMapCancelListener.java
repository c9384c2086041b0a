/*
 * Cancel handler for the save-map dialog; it does nothing beyond letting the dialog close, so no
 * map is saved.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class SaveMapCancelListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;

	SaveMapCancelListener(MapDialogs owner) {
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
