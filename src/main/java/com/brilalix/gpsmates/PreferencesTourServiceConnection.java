/*
 * On connect, it stores the geo service from the binder on the tour preferences screen and
 * initializes it while AppState.initFromPreferences is true. On disconnect, it clears that field.
 */
package com.brilalix.gpsmates;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBinder;

class PreferencesTourServiceConnection implements ServiceConnection {
    final PreferencesTour tour;

    PreferencesTourServiceConnection(PreferencesTour tour) {
        super();
        this.tour = tour;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        this.tour.geoService = (GeoService)((GeoServiceBinder)service).getService();
        // The flag is raised only for initialize(). If that call throws, it stays true.
        AppState.initFromPreferences = true;
        this.tour.geoService.initialize();
        AppState.initFromPreferences = false;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        this.tour.geoService = null;
    }
}
