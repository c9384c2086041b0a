/*
 * Connects PlainList to GeoService. On connect, the binder's service is stored on the list and
 * initialized straight away; on disconnect, the field is set to null. No shared state is touched.
 */
package com.brilalix.gpsmate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.mapbase.GeoServiceBinder;

class PlainListServiceConnection implements ServiceConnection {
    final PlainList list;

    PlainListServiceConnection(PlainList list) {
        this.list = list;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        list.geoService = (GeoService)((GeoServiceBinder)service).getService();
        list.geoService.initialize();
    }

    public void onServiceDisconnected(ComponentName className) {
        list.geoService = null;
    }
}
