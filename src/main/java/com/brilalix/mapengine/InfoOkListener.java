/*
 * OK handler for the map info dialog; it has no action beyond letting the AlertDialog close after
 * the click.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class InfoOkListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;

	InfoOkListener(MapDialogs owner) {
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
