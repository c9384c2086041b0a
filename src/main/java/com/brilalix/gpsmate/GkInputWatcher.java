/*
 * Keeps the coordinate dialog in step while the user edits the gk easting or northing. Those two
 * integers are converted to latitude and longitude with CoordinateConverter. UTM easting, zone,
 * band and northing are derived from that result, and the scaled latitude and longitude are
 * written into their text fields. The gk fields themselves are only read, never written, so the
 * user's typing is left as typed.
 */
package com.brilalix.gpsmate;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.CoordinateConverter;
import com.brilalix.mapbase.DoublePoint;
import com.brilalix.mapbase.GeoUnits;

class GkInputWatcher implements TextWatcher
{
	final GPSMate mate;
	EditText longitudeField;
	EditText latitudeField;

	EditText utmEastingField;
	EditText utmZoneField;
	EditText utmBandField;
	EditText utmNorthingField;

	EditText gkEastingField;
	EditText gkNorthingField;


	/**
	 * Every view is looked up once from the dialog layout passed in. Each id must exist in that
	 * layout for afterTextChanged to work.
	 */
	public GkInputWatcher(GPSMate mate, View dlg_layout) 
	{
		this.mate = mate;

		longitudeField = (EditText) dlg_layout
				.findViewById(R.id.id_dlg_edit_longitude);
		latitudeField = (EditText) dlg_layout
				.findViewById(R.id.id_dlg_edit_latitude);

		utmEastingField = (EditText) dlg_layout
				.findViewById(R.id.id_dlg_edit_utmeasting);
		utmZoneField = (EditText) dlg_layout
				.findViewById(R.id.id_dlg_edit_utmzonex);
		utmBandField = (EditText) dlg_layout
				.findViewById(R.id.id_dlg_edit_utmzoney);
		utmNorthingField = (EditText) dlg_layout
				.findViewById(R.id.id_dlg_edit_utmnorthing);

		gkEastingField = (EditText) dlg_layout
				.findViewById(R.id.id_dlg_edit_gkeasting);
		gkNorthingField = (EditText) dlg_layout
				.findViewById(R.id.id_dlg_edit_gknorthing);

	}
	@Override
	public void afterTextChanged(Editable s) 
	{
		// Acts only while a gk field has focus. Text that this watcher or its sibling watchers
		// write into other fields arrives while those fields are unfocused, so it does not start
		// another conversion.
		if (gkEastingField.hasFocus() || gkNorthingField.hasFocus())
		{
			// These fallbacks are kept when a field is empty or not a whole number, because
			// parseInt throws and the catch leaves the value alone. For example, clearing the
			// easting converts 500000 together with the typed northing.
			int e = 500000;
			int n = 5000000;
			try
			{
				e = Integer.parseInt(gkEastingField.getText().toString());
			}
			catch (Exception ex)
			{

			}
			try
			{
				n = Integer.parseInt(gkNorthingField.getText().toString());
			}
			catch (Exception ex)
			{

			}

			DoublePoint latLon = CoordinateConverter.toLatLon(e, n);

			// The UTM fields are filled from the unscaled result, latitude first. The scaling
			// below changes latLon in place, so this step must come before it.
			CoordConverter coordConverter = new CoordConverter(latLon.y,latLon.x);
			utmEastingField.setText(String.format("%d", coordConverter.getEasting()));
			utmZoneField.setText(String.format("%d", coordConverter.getZone()));
			utmBandField.setText(String.format("%s", coordConverter.getBand()));
			utmNorthingField.setText(String.format("%d", coordConverter.getNorthing()));

			// Scales the converter's doubles into the integer units GeoUnits formats.
			// LatLonInputWatcher divides by the same factor for the reverse direction. The int
			// casts below drop any fraction.
			latLon.x *= 1.7453292519943295E06;
			latLon.y *= 1.7453292519943295E06;

			longitudeField.setText(GeoUnits.formatLongitude((int)latLon.x));
			latitudeField.setText(GeoUnits.formatLatitude((int)latLon.y));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
