/*
 * Posted by GpxImporter.runImport outside mode 1; shows dialog 16 on the UI thread.
 */
package com.brilalix.mapoverlay;

import com.brilalix.app.AppState;

class ImportProgressRunnable implements Runnable {
	final GpxImporter importer;

	ImportProgressRunnable(GpxImporter importer) {
		this.importer = importer;
	}

	public void run() {
		AppState.secondaryActivity.showDialog(16);
	}
}
