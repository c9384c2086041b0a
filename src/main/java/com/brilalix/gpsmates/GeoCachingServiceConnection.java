/*
 * Connects the geocaching screen to GeoService. On bind it stores the service both in the activity
 * and in the global AppState, initializes it, and registers the info view for status and value
 * updates and the compass view for status updates. On disconnect only the activity's field is
 * cleared.
 */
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
            activity.service = (GeoService) binder.getService();
            AppState.geoService = activity.service;
            activity.service.initialize();
            // infoView must implement both GeoServiceListener and MapUpdateListener, or these
            // casts throw ClassCastException.
            activity.service.addStatusListener((GeoServiceListener) activity.infoView);
            activity.service.addValueListener((MapUpdateListener) activity.infoView);
            activity.service.addStatusListener(activity.compassView);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            activity.service = null;

        }
    };
