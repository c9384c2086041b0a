/*
 * Runs on a worker thread. It scans the GPX, KML, NOB and NV-data folders under the root path into
 * the catalog, then sends a message with arg1 200 to the dialog factory's message handler.
 */
package com.brilalix.mapengine;

import android.os.Looper;
import android.os.Message;

import com.brilalix.app.AppState;
import com.brilalix.mapoverlay.DialogFactory;

class ExportRunnable implements Runnable {
		
	final ExportClickListener parent;

		
	ExportRunnable(final ExportClickListener parent) {
		
		this.parent = parent;
	
	}

		
	@Override
	public void run() {
			
		// Gives this worker thread a Looper, which a Handler created on it would need.
		Looper.prepare();
			
		// Scan the data folders, then notify the dialog handler
  		
		MapCatalog.getInstance().scanFolder(AppState.gpsMateRootPath + "GPX",null);
		MapCatalog.getInstance().scanFolder(AppState.gpsMateRootPath + "KML",null);
		MapCatalog.getInstance().scanFolder(AppState.gpsMateRootPath + "NOB",null);
		// Of the four scans, only this folder passes a suffix filter; the others pass null.
		MapCatalog.getInstance().scanFolder(AppState.gpsMateRootPath + "NV-data",".mrk");
				
		Message message = new Message();
			
		message.arg1 = 200;
		message.arg2 = 0;
			
		// Sent only after all four scans return, so the handler sees the finished catalog.
		DialogFactory.getInstance().messageHandler.sendMessage(message);
			
	}
		
}
