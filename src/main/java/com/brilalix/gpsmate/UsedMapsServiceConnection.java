/*
 * Hooks UsedMaps to GeoService. On connect, the binder's service is stored on the activity and
 * initialized; on disconnect, only that field is set to null.
 */
package com.brilalix.gpsmate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.mapbase.GeoServiceBinder;

class UsedMapsServiceConnection implements ServiceConnection {
    final UsedMaps maps;

    UsedMapsServiceConnection(UsedMaps maps) {
        this.maps = maps;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        maps.geoService = (GeoService)((GeoServiceBinder)service).getService();
        maps.geoService.initialize();
    }

    public void onServiceDisconnected(ComponentName className) {
        maps.geoService = null;
    }
}
