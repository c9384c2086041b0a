/*
 * Dialog button handler with an empty body, so pressing the button triggers only the dialog's own
 * default handling.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;
	
	CancelClickListener(final MapDialogs owner) {
	
		this.owner = owner;
	
	}
	
	@Override
	public void onClick(final DialogInterface dialog,final int which) {}
	
}
