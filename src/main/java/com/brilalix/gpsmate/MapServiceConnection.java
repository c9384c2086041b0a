package com.brilalix.gpsmate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoServiceBinder;

class MapServiceConnection implements ServiceConnection {
	final ListMapsFragment fragment;

	MapServiceConnection(final ListMapsFragment fragment) {
		this.fragment = fragment;
	}

	// Called when the connection with the service is established
	@Override
	public void onServiceConnected(final ComponentName className,
			final IBinder service) {
		// The service is stored in both static references before initialize() runs, so both
		// already point to it during initialization.
		ListMapsFragment.geoService = (GeoService) ((GeoServiceBinder) service).getService();
		AppState.geoService = ListMapsFragment.geoService;
		ListMapsFragment.geoService.initialize();
	}

	// Called when the connection with the service disconnects unexpectedly
	@Override
	public void onServiceDisconnected(final ComponentName className) {
		ListMapsFragment.geoService = null;
	}
}
