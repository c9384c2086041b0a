/*
 * Runs on the UI thread after a place lookup. If the search returned at least one result, the
 * first result's point is appended as a one-point marker to a tour file named after the contact,
 * labelled with the contact's name and address, and the list is refreshed. With no result, a short
 * toast reports that no address was found.
 */
package com.brilalix.gpsmate;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseExpandableListAdapter;
import android.widget.Toast;

import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.LabelLayer;
import com.brilalix.mapengine.PlacesSearch;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.mapoverlay.MarkerGeometry;
import com.brilalix.app.AppState;

class BuildHandler extends Handler
{
private final ListMaps maps; 
BuildHandler(ListMaps maps)
{
	this.maps = maps;
}
@Override
public void handleMessage(Message msg)
{
	super.handleMessage(msg);
	switch (msg.arg1)
	{
		// Codes 1 and 2 are handled alike: both dismiss dialog 60 and then act on the shared
		// search results.
		case 1:
		case 2:
			maps.removeDialog(60);
			if (PlacesSearch.getInstance().results.size()>0)
			{
				// The file is named after the contact and opened for append, so repeated lookups
				// for one contact add to the same file.
				TourRecorder tr = new TourRecorder(AppState.poiPath+maps.contactName+".TUR", 2);
				tr.openForAppend();
				tr.addPoint(1, 1, 0, 0, true, 0 ,PlacesSearch.getInstance().results.get(0).point);
				tr.writeMarker(tr.getTour(),  "Building");
				MarkerGeometry m = new MarkerGeometry();
				m.fileOffset = -1;
				try { m.fileOffset = (int)tr.getTour().file.length(); } catch (Exception ex) {}
				// The label offset is counted back from the file length read just after
				// writeMarker. It subtracts the point size for the tour's format version plus 48
				// bytes.
				m.fileOffset -= (GeoPoint.byteSizeForLevel(tr.getTour().formatVersion) + 16 + 32);
				m.marker = tr.getTour();
				m.iconKey = "Building";
				LabelLayer.writeLabelText(m, maps.contactName, maps.contactAddress);
				tr.stopRecording();
				BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)maps.getExpandableListAdapter();
				adapter.notifyDataSetChanged();				
			}
			else Toast.makeText(maps, R.string.toast_noaddress, Toast.LENGTH_SHORT).show();
			break;
	}
}
}
