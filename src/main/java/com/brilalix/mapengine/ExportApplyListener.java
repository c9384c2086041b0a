/*
 * Runs the chosen exports when the export dialog's positive button is pressed. For each checked
 * format box, in the order GPX, KML, LOC, it shows dialog 59, builds the matching writer on the
 * current map view cast to TrackOverlay, and removes dialog 59 again. MapDialogs.createDialog
 * builds dialog 59 as an indeterminate progress dialog. The GPX options are saved to AppState
 * first so that createExportDialog can restore them. With no box checked, nothing happens.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.brilalix.app.AppState;

class ExportApplyListener implements DialogInterface.OnClickListener {
	
	
	final MapDialogs owner;
	final CheckBox checkGpx;
	final CheckBox checkGpx11;
	final CheckBox checkGpxSpeed;
	final CheckBox checkKml;
	final CheckBox checkLoc;

	ExportApplyListener(MapDialogs owner, CheckBox checkGpx, CheckBox checkGpx11, CheckBox checkGpxSpeed,
			CheckBox checkKml, CheckBox checkLoc) {
		this.owner = owner;
		this.checkGpx = checkGpx;
		this.checkGpx11 = checkGpx11;
		this.checkGpxSpeed = checkGpxSpeed;
		this.checkKml = checkKml;
		this.checkLoc = checkLoc;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
		if (checkGpx.isChecked()) {
			// Stored as the character '1' or '0', not as a number; createExportDialog compares it
			// with '1' to restore the checkbox.
			AppState.gpxMinorVersion = (checkGpx11.isChecked()) ? '1' : '0';
			AppState.exportGpxSpeed = checkGpxSpeed.isChecked();
			AppState.secondaryActivity.showDialog(59);
			// The writer object is not kept; only its constructor runs, between showing and
			// removing dialog 59.
			new GpxWriter((TrackOverlay) MapCatalog.getInstance().mapView, null, false);
			AppState.secondaryActivity.removeDialog(59);
		}
	
		if (checkKml.isChecked()) {
			AppState.secondaryActivity.showDialog(59);
			new KmlWriter((TrackOverlay) MapCatalog.getInstance().mapView, null, false);
			AppState.secondaryActivity.removeDialog(59);			
		}
		
		if (checkLoc.isChecked()) {
			AppState.secondaryActivity.showDialog(59);
			new LocWriter((TrackOverlay) MapCatalog.getInstance().mapView, null, false);
			AppState.secondaryActivity.removeDialog(59);			
		}
	}
}
