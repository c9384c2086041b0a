/*
 * On connect, it stores the geo service from the binder on the profile preferences screen and
 * initializes it while AppState.initFromPreferences is true. On disconnect, it clears that field.
 */
package com.brilalix.gpsmates;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBinder;

class PreferencesProfileServiceConnection implements ServiceConnection {
    final PreferencesProfile profile;

    PreferencesProfileServiceConnection(PreferencesProfile profile) {
        super();
        this.profile = profile;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        this.profile.geoService = (GeoService)((GeoServiceBinder)service).getService();
        // The flag is raised only around initialize(). If that call throws, the flag is left true.
        AppState.initFromPreferences = true;
        this.profile.geoService.initialize();            
        AppState.initFromPreferences = false;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        this.profile.geoService = null;
    }
}
