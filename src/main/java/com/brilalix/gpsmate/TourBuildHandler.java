/*
 * On messages with arg1 1 or 2, saves the first place-search result as a "Building" marker in a
 * TUR file named after the fragment's contact, then refreshes the fragment's list. With no results
 * it shows a toast instead. The recorder calls run in order: open for append, add the point, write
 * the marker, write the label text, stop recording.
 */
package com.brilalix.gpsmate;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseExpandableListAdapter;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.LabelLayer;
import com.brilalix.mapengine.PlacesSearch;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.mapoverlay.MarkerGeometry;

class TourBuildHandler extends Handler {
	final ListMapsFragment fragment;
	
	TourBuildHandler(final ListMapsFragment fragment){
		super();
		this.fragment = fragment;
	}
	
	@Override
	public void handleMessage(final Message m) {
		super.handleMessage(m);
		switch (m.arg1) {
		case 1:
		case 2:
			if (PlacesSearch.getInstance().results.size() > 0) {
				final TourRecorder recorder = new TourRecorder(AppState.poiPath + fragment.contactName + ".TUR", 2);
				recorder.openForAppend();
				recorder.addPoint(1, 1, 0, 0, true, 0, PlacesSearch.getInstance().results.get(0).point);
				recorder.writeMarker(recorder.getTour(), "Building");
				final MarkerGeometry geom = new MarkerGeometry();
				geom.fileOffset = -1;
				try {
					geom.fileOffset = (int)recorder.getTour().file.length();
				} catch (Exception e) {
				}
				// The offset counts back from the file's current end by the point size for the
				// tour's format plus 48 bytes; if reading the length fails, it starts from -1.
				geom.fileOffset -= (GeoPoint.byteSizeForLevel(recorder.getTour().formatVersion) + 16 + 32);
				geom.marker = recorder.getTour();
				geom.iconKey = "Building";
				LabelLayer.writeLabelText(geom, fragment.contactName, fragment.contactAddress);
				recorder.stopRecording();
				((BaseExpandableListAdapter)fragment.getExpandableListAdapter()).notifyDataSetChanged();
			} else {
				Toast.makeText(fragment.getActivity(), R.string.toast_noaddress, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
