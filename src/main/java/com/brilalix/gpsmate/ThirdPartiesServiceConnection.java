/*
 * Binds ThirdParties to GeoService. The connected service is stored on the activity and
 * initialized at once, and the field is cleared on disconnect. Nothing else is changed.
 */
package com.brilalix.gpsmate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.mapbase.GeoServiceBinder;

class ThirdPartiesServiceConnection implements ServiceConnection {
    final ThirdParties parties;

    ThirdPartiesServiceConnection(ThirdParties parties) {
        this.parties = parties;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        parties.geoService = (GeoService)((GeoServiceBinder)service).getService();
        parties.geoService.initialize();
    }

    public void onServiceDisconnected(ComponentName className) {
        parties.geoService = null;
    }
}
