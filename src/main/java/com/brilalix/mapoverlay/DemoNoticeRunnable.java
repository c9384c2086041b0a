/*
 * Posted by GpxImporter when AppState.maxItemsL is not positive; shows dialog 21.
 */
package com.brilalix.mapoverlay;

import com.brilalix.app.AppState;

class DemoNoticeRunnable implements Runnable {
	final GpxImporter importer;

	DemoNoticeRunnable(GpxImporter importer2) {
		this.importer = importer2;
	}

	public void run() {
		AppState.secondaryActivity.showDialog(21);
	}
}
