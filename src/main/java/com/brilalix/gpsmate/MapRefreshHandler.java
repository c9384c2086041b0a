/*
 * Moves the tracking map to the current importer's tour when a message's arg1 exceeds 100, but
 * only with autoCenter on, GPSMate.instance set and a tour present; other messages do nothing
 * more.
 */
package com.brilalix.gpsmate;

import android.os.Handler;
import android.os.Message;

import com.brilalix.mapengine.GeoFileImporter;
import com.brilalix.mapengine.MapCatalog;

class MapRefreshHandler extends Handler {
	final ListMapsFragment fragment;

	MapRefreshHandler(final ListMapsFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(final Message m) {
		super.handleMessage(m);
		
		if (m.arg1 > 100) {
			GeoFileImporter i = GeoFileImporter.current;
			if ((i.autoCenter) && (GPSMate.instance != null)) {
				if (i.turFile.getTour() != null) {
					MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.moveToLocation(i.turFile.getTour());
				}
			}
		}
	}
}
