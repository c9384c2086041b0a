/*
 * Starts an ExportRunnable on a new thread, so the folder scans run off the thread that delivered
 * the click.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class ExportClickListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;
	
	ExportClickListener(final MapDialogs owner) {
	
		this.owner = owner;
	
	}
	
	@Override
	public void onClick(final DialogInterface dialog,final int which) {
		
		new Thread(new ExportRunnable(this)).start();
		
	}
	
}
