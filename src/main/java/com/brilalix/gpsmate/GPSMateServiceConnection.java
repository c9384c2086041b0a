/*
 * Wires GPSMate to GeoService once the service is bound. The binder's service is stored on the
 * activity and in AppState, and GeoService's static callbackHandler is pointed at the activity's
 * handler, all before the null check. With a service present, the activity runs its startup steps
 * and then applies its one-shot requests: search path refresh, pending zoom, recording restart and
 * pending position. Disconnecting clears only the activity's field; AppState.geoService and the
 * callback handler keep their values.
 */
package com.brilalix.gpsmate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoServiceBinder;
import com.brilalix.mapengine.MapCatalog;

class GPSMateServiceConnection implements ServiceConnection {
    final GPSMate mate;

    GPSMateServiceConnection(GPSMate mate) {
        this.mate = mate;
    }

    public void onServiceConnected(ComponentName className, IBinder binder) {
        // The binder must be a GeoServiceBinder whose service is a GeoService, or the casts throw.
        this.mate.geoService = (GeoService)((GeoServiceBinder)binder).getService();
        AppState.geoService = this.mate.geoService;
        GeoService.callbackHandler = this.mate.handler;
        if (this.mate.geoService != null) {
            this.mate.geoService.loadPreferences();
            this.mate.geoService.initialize();
            this.mate.handlePendingAction();
            MapCatalog.getInstance().activeName = "";
            this.mate.registerListeners();
            this.mate.updateMapState();
            // searchPathChanged is cleared whether or not a refresh ran, so each connect uses it once.
            if (GeoService.searchPathChanged)
                this.mate.refreshMaps();
            GeoService.searchPathChanged = false;
            // -1 means no pending zoom. Otherwise the zoom is set as the scale of each open map
            // side.
            if (this.mate.pendingZoom != -1) {
                if (MapCatalog.getInstance().trackingLayoutA!=null)
                    MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setScale(this.mate.pendingZoom);
                if (MapCatalog.getInstance().trackingLayoutB!=null)
                    MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.setScale(this.mate.pendingZoom);
            }
            // Recording restarts only when a reload is wanted and pendingState is 0. pendingState
            // then becomes -1, so the same test fails on a later connect unless something sets it
            // back to 0. reloadRequired is cleared in either case.
            if (this.mate.reloadRequired && MapCatalog.getInstance().pendingState==0) {
                this.mate.startRecording();
                MapCatalog.getInstance().pendingState = -1;
            }
            this.mate.reloadRequired = false;
            this.mate.applyPendingPosition();
            // The service is given the roadbook fragment only while that fragment is visible.
            if (this.mate.roadbookFragment.isVisible())
                this.mate.geoService.roadbookFragment = (RoadbookFragment)this.mate.roadbookFragment;
        }
    }

    public void onServiceDisconnected(ComponentName className) {
        this.mate.geoService = null;
    }
}
