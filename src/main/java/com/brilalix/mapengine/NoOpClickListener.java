/*
 * Dialog button handler that does nothing on click; only the dialog's default handling runs.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;
	
	NoOpClickListener(final MapDialogs owner) {
	
		this.owner = owner;
	
	}
	
	@Override
	public void onClick(final DialogInterface dialog,final int which) {
		
	}
	
}
