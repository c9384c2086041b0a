package com.brilalix.mapengine;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoPoint;

/**
 * Publishes the view state's geo position to the shared position handler, then requests a redraw.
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

        // geoX feeds longitude and geoY feeds latitude.
        currentGeo.longitude = view.mapController.viewState.colors;
        currentGeo.latitude = view.mapController.viewState.style;

        AppState.geoService.positionHandler.setPosition(currentGeo);

        // Redraw view
        view.postInvalidate();
    }
}
