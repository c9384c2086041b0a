/*
 * Service connection that, once bound, unwraps the binder into a GeoService, stores it on the
 * given list and initializes it; on disconnect it sets the list's reference back to null.
 */
package com.brilalix.mapoverlay;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBinder;

class GeoServiceConnection implements ServiceConnection { 
	
	final PlainList list;
	
	GeoServiceConnection(PlainList list) { 
		this.list = list;
	}
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		
		list.geoService = (GeoService) ((GeoServiceBinder)service).getService();

		list.geoService.initialize();
	}

	public void onServiceDisconnected(ComponentName name) {

		list.geoService  = null;
	}
}
