/*
 * Applies a manually entered position when the dialog button is clicked. It parses the longitude
 * and latitude fields, persists both values, copies them into MapCatalog's entered position, and
 * centres each existing tracking view on that point.
 */
package com.brilalix.gpsmate;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapengine.MapCatalog;

class PositionSaveListener2 implements DialogInterface.OnClickListener
{
	final GPSMate gpsMate;

	final EditText longitudeField;
	final EditText latitudeField;

	final SharedPreferences preferences;
	
	PositionSaveListener2(GPSMate gpsMate, EditText longitudeField,
			EditText latitudeField, SharedPreferences preferences)
	{
		this.gpsMate = gpsMate;
		this.longitudeField = longitudeField;
		this.latitudeField = latitudeField;
		this.preferences = preferences;
	}

	@Override
	public void onClick(DialogInterface arg0, int button)
	{
		GeoPoint geoPoint = new GeoPoint();
		geoPoint.longitude = GeoUnits.parseCoordinate(longitudeField
				.getText().toString());
		geoPoint.latitude = GeoUnits.parseCoordinate(latitudeField.getText()
				.toString());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("data_enterposlon", geoPoint.longitude);
		edit.putInt("data_enterposlat", geoPoint.latitude);
		// commit writes synchronously on the calling thread, before the map state below is
		// updated.
		edit.commit();
		MapCatalog.getInstance().enteredPosition.longitude = geoPoint.longitude;
		MapCatalog.getInstance().enteredPosition.latitude = geoPoint.latitude;
		// Either tracking layout may be absent; each is centred only when it is present.
		if (MapCatalog.getInstance().trackingLayoutA != null)
		{
			MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setCenterTo(geoPoint);
		}
		if (MapCatalog.getInstance().trackingLayoutB != null)
		{
			MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.setCenterTo(geoPoint);
		}
	}
}
