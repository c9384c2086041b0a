/*
 * Posted by GpxImporter when the output tour already exists; shows dialog 57.
 */
package com.brilalix.mapoverlay;

import com.brilalix.app.AppState;

class ImportConfirmRunnable implements Runnable {
	final GpxImporter importer;

	ImportConfirmRunnable(GpxImporter importer) {
		this.importer = importer;
	}

	public void run() {
		AppState.secondaryActivity.showDialog(57);
	}
}
