/*
 * Sets the current importer's running flag to false and only then signals its import thread, so
 * the change is already in place when the thread is signalled.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

import com.brilalix.mapoverlay.GpxImporter;

class DisableFlagClickListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;
	
	DisableFlagClickListener(final MapDialogs owner) {
	
		this.owner = owner;
	
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		GpxImporter.current.running = false;
		GpxImporter.current.importThread.signal();
	}
	
}
