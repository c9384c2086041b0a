/*
 * Hands the bound GeoService to a DayTrips screen. On connect, the binder's service is stored in
 * dayTrips.geoService and initialized. On disconnect the field goes back to null, so users of it
 * must check for null.
 */
package com.brilalix.gpsmates;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBinder;

class DayTripsServiceConnection implements ServiceConnection {
        final DayTrips dayTrips;
        DayTripsServiceConnection(final DayTrips trips) {this.dayTrips = trips;}

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            dayTrips.geoService = (GeoService) ((GeoServiceBinder) service).getService();
            dayTrips.geoService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            dayTrips.geoService = null;
        }

}
