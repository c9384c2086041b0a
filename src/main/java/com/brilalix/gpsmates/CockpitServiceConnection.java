/*
 * On connect, it takes the geo service out of the binder, stores it on the cockpit and in
 * AppState.geoService, and then initializes it. On disconnect, only the cockpit's field is
 * cleared, so AppState.geoService keeps its reference.
 */
package com.brilalix.gpsmates;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBinder;

class CockpitServiceConnection implements ServiceConnection {
    final Cockpit cockpit;

    CockpitServiceConnection(Cockpit cockpit) {
        this.cockpit = cockpit;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        this.cockpit.geoService = (GeoService)((GeoServiceBinder)service).getService();
        AppState.geoService = this.cockpit.geoService;
        this.cockpit.geoService.initialize();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        this.cockpit.geoService = null;
    }
}
