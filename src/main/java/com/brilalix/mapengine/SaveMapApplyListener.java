/*
 * Positive-button handler given to the save-map dialog builder; its body is empty, and
 * prepareDialog installs a different click listener on that button.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class SaveMapApplyListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;

	SaveMapApplyListener(MapDialogs owner) {
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {		
	}

}
