/*
 * Runnable that asks AppState.secondaryActivity to show dialog 16 when run; it also keeps a
 * GeoFileImporter.
 */
package com.brilalix.mapengine;

import com.brilalix.app.AppState;

class ShowDialog16Action implements Runnable {
	final GeoFileImporter importer;

	ShowDialog16Action(GeoFileImporter i) {
		importer = i;
	}

	@Override
	public void run() {
		AppState.secondaryActivity.showDialog(16);
	}
}
