package com.brilalix.gpsmates;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBinder;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapbase.MapUpdateListener;

class GeoCachingServiceConnection implements ServiceConnection {
        final GeoCaching activity;

        GeoCachingServiceConnection(final GeoCaching caching) {
            this.activity = caching;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to GeoService, cast the IBinder and get the GeoService instance
            GeoServiceBinder binder = (GeoServiceBinder) service;
            activity.geoService = (GeoService) binder.getService();
            AppState.geoService = activity.geoService;
            activity.geoService.initialize();
            activity.geoService.addStatusListener((GeoServiceListener) activity.cacheView);
            activity.geoService.addValueListener((MapUpdateListener) activity.cacheView);
            activity.geoService.addStatusListener(activity.statusListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            activity.geoService = null;

        }
    };
