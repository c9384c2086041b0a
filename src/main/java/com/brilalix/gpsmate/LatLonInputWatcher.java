/*
 * Keeps the coordinate dialog in step while the user edits the latitude or longitude text. Both
 * fields are parsed by GeoUnits into integers. These feed CoordConverter for the four UTM fields
 * and, after scaling, CoordinateConverter.toGrid for the gk fields. The latitude and longitude
 * fields are only read, never written.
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

class LatLonInputWatcher implements TextWatcher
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


	public LatLonInputWatcher(GPSMate mate, View dlg_layout) 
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
		// Acts only while a latitude or longitude field has focus. Text written into the other
		// fields, which lack focus, therefore does not trigger a conversion loop.
		if (longitudeField.hasFocus() || latitudeField.hasFocus())
		{
			// Both fields are re-parsed on every change, whichever one the user edited.
			// CoordConverter takes latitude first.
			int longitude = GeoUnits.parseCoordinate(longitudeField.getText().toString());
			int latitude = GeoUnits.parseCoordinate(latitudeField.getText().toString());
			
			CoordConverter coordConverter = new CoordConverter(latitude, longitude);
			utmEastingField.setText(String.format("%d", coordConverter.getEasting()));
			utmZoneField.setText(String.format("%d", coordConverter.getZone()));
			utmBandField.setText(String.format("%s", coordConverter.getBand()));
			utmNorthingField.setText(String.format("%d", coordConverter.getNorthing()));
			
			// Dividing by the factor that GkInputWatcher multiplies by turns the parsed integers
			// back into the double units CoordinateConverter uses. toGrid takes longitude before
			// latitude, the reverse of CoordConverter.
			DoublePoint gk = CoordinateConverter.toGrid(
					longitude / 1.7453292519943295E06,
					latitude / 1.7453292519943295E06);

			// The int cast truncates the grid values, so 3512345.9 is shown as 3512345.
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
