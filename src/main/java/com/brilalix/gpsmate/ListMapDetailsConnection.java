/*
 * Connects ListMapDetails to GeoService when the binding succeeds. The service is taken from the
 * binder, published in AppState and initialised, the detail views are added as listeners, and only
 * then is onInit called.
 */
package com.brilalix.gpsmate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoServiceBinder;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapbase.MapUpdateListener;

class ListMapDetailsConnection implements ServiceConnection 
{
	final ListMapDetails details;
	
	ListMapDetailsConnection(ListMapDetails details)
	{
		this.details = details;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) 
	{
		details.geoService = (GeoService) ((GeoServiceBinder)service).getService();
		AppState.geoService = details.geoService;
		details.geoService.initialize();

		// infoView is registered on both lists, receiving status events and value updates such as
		// target distance.
		details.geoService.addStatusListener((GeoServiceListener) details.infoView);
		details.geoService.addValueListener((MapUpdateListener) details.infoView);
		details.geoService.addStatusListener(details.compassView);
		details.onInit();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		details.geoService = null;
	}
}
