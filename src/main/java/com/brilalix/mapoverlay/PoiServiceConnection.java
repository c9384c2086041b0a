/*
 * Connects SelectPOI to its geo service. On connect it casts the binder to GeoServiceBinder,
 * stores the service in selectPoi.geoService and initializes it; on disconnect it sets the field
 * back to null.
 */
package com.brilalix.mapoverlay;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.mapbase.GeoServiceBinder;

class PoiServiceConnection implements ServiceConnection {
	final SelectPOI selectPoi;

	 PoiServiceConnection(SelectPOI selectPoi) {
		this.selectPoi = selectPoi;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		selectPoi.geoService = ((GeoServiceBinder)service).getService();
		selectPoi.geoService.initialize();
	}

	public void onServiceDisconnected(ComponentName name) {
		selectPoi.geoService = null;
	}
}
