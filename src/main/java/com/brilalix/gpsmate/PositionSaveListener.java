/*
 * Applies a position typed into a dialog. The longitude and latitude texts are parsed into a fresh
 * GeoPoint, which becomes MapCatalog's enteredPosition. That point is saved to the preferences,
 * made the target and shown on each map side whose layout exists.
 */
package com.brilalix.gpsmate;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.PlacesSearch;
import com.brilalix.mapengine.TrackOverlay;

class PositionSaveListener implements DialogInterface.OnClickListener {
    final GPSMate mate;
    final EditText lonText;
    final EditText latText;
    final SharedPreferences prefs;

    PositionSaveListener(GPSMate mate, EditText lonText, EditText latText, SharedPreferences prefs) {
        this.mate = mate;
        this.lonText = lonText;
        this.latText = latText;
        this.prefs = prefs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The target overlay is set to null before the new point replaces the old enteredPosition.
        MapCatalog.getInstance().onTargetChanged((TrackOverlay)null);
        MapCatalog.getInstance().enteredPosition = new GeoPoint();
        // Parsed coordinates are held as ints, which is why they are saved with putInt.
        MapCatalog.getInstance().enteredPosition.longitude = GeoUnits.parseCoordinate(lonText.getText().toString());
        MapCatalog.getInstance().enteredPosition.latitude = GeoUnits.parseCoordinate(latText.getText().toString());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("data_enterposlon", MapCatalog.getInstance().enteredPosition.longitude);
        editor.putInt("data_enterposlat", MapCatalog.getInstance().enteredPosition.latitude);
        // commit writes synchronously, so both values are stored before the target is set and the
        // map moves.
        editor.commit();
        // The position becomes the target and its elevation is requested before the map sides
        // are moved.
        MapCatalog.getInstance().setTarget(MapCatalog.getInstance().enteredPosition);
        PlacesSearch.requestElevation(MapCatalog.getInstance().pending, false);
        // Both sides show the same GeoPoint object, and each fragment is passed to its own
        // showLocation. A side with a null layout is skipped.
        if (MapCatalog.getInstance().trackingLayoutA!=null)
            MapCatalog.getInstance().trackingLayoutA.mapFragment.showLocation(MapCatalog.getInstance().trackingLayoutA.mapFragment, MapCatalog.getInstance().enteredPosition);
        if (MapCatalog.getInstance().trackingLayoutB!=null)
            MapCatalog.getInstance().trackingLayoutB.mapFragment.showLocation(MapCatalog.getInstance().trackingLayoutB.mapFragment, MapCatalog.getInstance().enteredPosition);
    }
}
