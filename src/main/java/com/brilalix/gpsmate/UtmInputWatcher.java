/*
 * Keeps the coordinate dialog in step while the user edits the UTM easting, northing or zone. The
 * four UTM fields are parsed with fallbacks and passed to CoordConverter.setUtm. The resulting
 * latitude and longitude fill their fields and, after scaling, feed CoordinateConverter.toGrid for
 * the gk fields. The band field is rewritten with the band the converter reports.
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

class UtmInputWatcher implements TextWatcher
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


	public UtmInputWatcher(GPSMate mate, View dlg_layout) 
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
		// Acts only while one of these fields has focus, so text written into the other fields
		// does not trigger a conversion loop.
		if (utmEastingField.hasFocus() || utmNorthingField.hasFocus() || utmZoneField.hasFocus())
		{
			// Each field falls back to its own default when it is empty or does not parse. For
			// example, an empty zone with a valid easting and northing converts in zone 30.
			int easting = 500000;
			int northing = 5000000;
			int zone = 30;
			char band = 'N';
			try
			{
				easting = Integer.parseInt(utmEastingField.getText().toString());
			}
			catch (Exception ex)
			{

			}
			try
			{
				northing = Integer.parseInt(utmNorthingField.getText().toString());
			}
			catch (Exception ex)
			{

			}
			try
			{
				zone = Integer.parseInt(utmZoneField.getText().toString());
			}
			catch (Exception ex)
			{

			}
			try
			{
				String s1 = utmBandField.getText().toString();
				// Only the first character is used. Empty text throws inside the try, so the band
				// stays 'N'.
				band = s1.charAt(0);
			}
			catch (Exception ex)
			{

			}

			CoordConverter coordConverter = new CoordConverter();
			// The (byte) cast keeps only the low 8 bits, so zone 300 would arrive as 44; zones up
			// to 127 pass unchanged.
			coordConverter.setUtm(easting, (byte) zone, northing,band);

			utmBandField.setText(String.format("%s", coordConverter.getBand()));
			longitudeField.setText(GeoUnits.formatLongitude(coordConverter.getLongitude()));
			latitudeField.setText(GeoUnits.formatLatitude(coordConverter.getLatitude()));

			// Divides by the same factor LatLonInputWatcher uses, turning the converter's integer
			// coordinates into the doubles toGrid takes, longitude first.
			DoublePoint gk = CoordinateConverter.toGrid(
					coordConverter.getLongitude() / 1.7453292519943295E06,
					coordConverter.getLatitude() / 1.7453292519943295E06);

			// The int casts truncate the grid values toward zero.
			gkEastingField.setText(String.format("%d",((int)gk.x)));
			gkNorthingField.setText(String.format("%d",((int)gk.y)));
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
