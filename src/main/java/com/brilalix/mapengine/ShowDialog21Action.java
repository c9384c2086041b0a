/*
 * Runnable that asks AppState.secondaryActivity to show dialog 21 when run; it also keeps a
 * GeoFileImporter.
 */
package com.brilalix.mapengine;

import com.brilalix.app.AppState;

class ShowDialog21Action implements Runnable {
	final GeoFileImporter importer;

	ShowDialog21Action(GeoFileImporter i) {
		importer = i;
	}

	@Override
	public void run() {
		AppState.secondaryActivity.showDialog(21);
	}
}
