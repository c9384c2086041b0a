/*
 * Finishes start-up once GeoService is bound. The activity receives the service, which loads
 * preferences and is initialized, and service callbacks are routed to the activity's handler. The
 * content is then refreshed, the waiting flag is cleared, and a first-run dialog appears while the
 * data_installed preference is unset. On disconnect only the activity's reference is cleared.
 */
package com.brilalix.gpsmates;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBinder;

class GPSMateServiceConnection implements ServiceConnection {
        final GPSMateStart activity;
        GPSMateServiceConnection(final GPSMateStart start) {this.activity = start;}

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to GeoService, cast the IBinder and get the GeoService instance
            GeoServiceBinder binder = (GeoServiceBinder) service;
            activity.geoService = (GeoService) binder.getService();
            activity.geoService.loadPreferences();
            activity.onTabChanged("");
            activity.geoService.initialize();
            GeoService.callbackHandler = activity.handler;

            activity.onContentChanged();
            AppState.awaitingService = false;
            SharedPreferences sharedprefs = PreferenceManager
                    .getDefaultSharedPreferences(AppState.currentActivity);
            if (!sharedprefs.getBoolean("data_installed", false)) {
                // Removing dialog 1 before showing it makes the activity build it afresh instead
                // of reusing a cached instance.
                activity.removeDialog(1);
                activity.showDialog(1);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            activity.geoService = null;
        }
    }
