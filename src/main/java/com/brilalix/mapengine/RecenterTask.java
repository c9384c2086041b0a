package com.brilalix.mapengine;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoPoint;

/**
 * Pushes the view state's geo position into the service's position history, then requests a
 * redraw.
 */
class RecenterTask implements Runnable {

    final AndroidTrackingView view;

    RecenterTask(AndroidTrackingView view) {
        this.view = view;
    }

    @Override
    public void run() {

        // Pass current view position on
        GeoPoint currentGeo = new GeoPoint();

        // colors feeds longitude and style feeds latitude.
        currentGeo.longitude = view.mapController.viewState.fixLongitude;
        currentGeo.latitude = view.mapController.viewState.fixLatitude;

        AppState.geoService.navRoute.push(currentGeo);

        // Redraw view
        view.postInvalidate();
    }
}
