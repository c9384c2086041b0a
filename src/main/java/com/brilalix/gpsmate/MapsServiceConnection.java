/*
 * Stores the bound geo service in the static field on ListMaps and in AppState, then initializes
 * it. On disconnect only the ListMaps field is cleared, and AppState keeps its reference.
 */
package com.brilalix.gpsmate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoServiceBinder;

class MapsServiceConnection implements ServiceConnection
{
private final ListMaps maps; 
MapsServiceConnection(ListMaps maps)
{
	this.maps = maps;
}
@Override
public void onServiceConnected(ComponentName className, IBinder service)
{
	ListMaps.geoService = (GeoService)((GeoServiceBinder)service).getService();
	AppState.geoService = ListMaps.geoService;
	ListMaps.geoService.initialize();
}
@Override
public void onServiceDisconnected(ComponentName arg0)
{
	ListMaps.geoService = null;		
}
}
