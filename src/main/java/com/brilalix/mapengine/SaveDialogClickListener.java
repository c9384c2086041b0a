/*
 * Saving copies the dialog's name and description into the catalog, then acts on MapCatalog.phase.
 * Phase 2 writes a new marker tour file with one point and its label, phase 0 rewrites the label
 * of an existing marker, and phase 3 sets or adds a route waypoint. Any other phase goes straight
 * to the shared tail. The tail sends code 20005 to a waiting handler once, releases the owner's
 * recorder and player and dismisses the dialog.
 */
package com.brilalix.mapengine;

import android.app.Dialog;
import android.graphics.Canvas;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapoverlay.DialogFactory;
import com.brilalix.mapoverlay.MarkerGeometry;

class SaveDialogClickListener implements View.OnClickListener {
	
	final MapDialogs owner;
	final EditText  nameText;
	final EditText  descText;
	final Dialog    dialog;
	
	SaveDialogClickListener(final MapDialogs owner,final EditText nameText,final EditText descText,final Dialog dialog) {
	
		this.owner    = owner;
		this.nameText = nameText;
		this.descText = descText;
		this.dialog   = dialog;
	
	}
	
	@Override
	public void onClick(final View v) {
		
		MapCatalog.getInstance().recordName = nameText.getText().toString();
		MapCatalog.getInstance().recordDescription = descText.getText().toString();
		
		if (MapCatalog.getInstance().phase==2){
			
			TourRecorder tourRec = null;
			
			if (MapCatalog.getInstance().recordName.equals("")){
				// An empty name gives a numbered default padded to three digits, so poiSeqNum 7
				// gives POI007.TUR and 1234 gives POI1234.TUR.
				tourRec = new TourRecorder(AppState.poiPath + "POI" + String.format("%03d",GeoService.poiSeqNum) + ".TUR",2);	// Default name
			}
			else{
				// The typed name becomes the file name as it stands, so "Harbour" gives
				// Harbour.TUR under the POI path.
				tourRec = new TourRecorder(AppState.poiPath + MapCatalog.getInstance().recordName + ".TUR",2);
			}
			
	        // The file is opened before the point and marker are written to it.
	        tourRec.openForAppend();
		
			// Add marker
		        
			tourRec.addPoint(1, 1, 0, 0,  true,  0, MapCatalog.getInstance().target);
			tourRec.writeMarker(tourRec.getTour(), MapCatalog.getInstance().iconKey);
			
			MarkerGeometry info = new MarkerGeometry();
			
			// Stays -1 if reading the length throws, and the subtraction below then makes it more
			// negative.
			info.fileOffset = -1;
			
			try{
				info.fileOffset = (int)tourRec.getTour().file.length();
			}
			catch (Exception e) {}
			
			// Steps back from the end of the file by 16, plus the size byteSizeForLevel returns
			// for the format version, plus 32; with a 1000-byte file and a size of 24, the offset
			// is 1000 - 72 = 928.
			info.fileOffset = info.fileOffset - (16 + GeoPoint.byteSizeForLevel(tourRec.getTour().formatVersion) + 32);
			
			info.marker   = tourRec.getTour();
			info.iconKey  = MapCatalog.getInstance().iconKey;
			
			LabelLayer.writeLabelText(info,MapCatalog.getInstance().recordName,MapCatalog.getInstance().recordDescription);
			
			// The label is written before the recorder is stopped.
			tourRec.stopRecording();
			
			MapCatalog.getInstance().phase = 0;	// Set to zero after save click
		}
		else if (MapCatalog.getInstance().phase==0){
			
			// With no marker picked by a double tap, the label goes to the current session tour at
			// markerFileOffset.
			if (MapCatalog.getInstance().pendingMarker==null){
				
				TourRecorder tourRec = GeoService.currentTour.getSession();
					
				tourRec.openForAppend();
				
				MarkerGeometry info=new MarkerGeometry();
				
				info.fileOffset    = MapCatalog.getInstance().markerFileOffset;
					
				// The same subtraction as for a new tour, applied to markerFileOffset.
				info.fileOffset = info.fileOffset - (16 + GeoPoint.byteSizeForLevel(tourRec.getTour().formatVersion) + 32);
					
				info.marker=tourRec.getTour();
				info.iconKey=MapCatalog.getInstance().iconKey;
				
				LabelLayer.writeLabelText(info,MapCatalog.getInstance().recordName,MapCatalog.getInstance().recordDescription);
				
				// Only the file opened above is closed here.
				tourRec.close();
				
			}
			else{
				LabelLayer.writeLabelText(MapCatalog.getInstance().pendingMarker,MapCatalog.getInstance().recordName,MapCatalog.getInstance().recordDescription);
			}
			
			// Cleared so that a later save does not relabel the same marker.
			MapCatalog.getInstance().pendingMarker = null;
			
		}
		else if (MapCatalog.getInstance().phase==3){
			
			Settings2 settings=new Settings2();
			
			settings.iconKey   = MapCatalog.getInstance().iconKey;
			settings.name = MapCatalog.getInstance().recordName;
			settings.description  = MapCatalog.getInstance().recordDescription;
			
			// drawRouteSegments returns -1 when no point is hit; otherwise it returns an index into
			// waypoints.
			int hit=MapCatalog.getInstance().trackingLayoutC.trackingView.drawRouteSegments((Canvas)null,true);
			
			if (hit!=-1){	// Change settings for given point
				MapCatalog.getInstance().waypoints.get(hit).label=settings;
			}
			else{			// Add point to waypoints
				MapCatalog.getInstance().waypoints.add(new PointState(MapCatalog.getInstance().trackingLayoutC.trackingView.mapController.getCenter(),settings));	// Use the map center
			}
			
		}

		if (DialogFactory.getInstance().pendingHandler != null){
			
			Message message = new Message();
			
			// Differs from the 20003 sent on cancel, so the waiting handler can tell the two
			// outcomes apart.
			message.arg1 = 20005;
			
			DialogFactory.getInstance().pendingHandler.sendMessage(message);
			DialogFactory.getInstance().pendingHandler = null;
			
		}
		
		// Clear player and recorder
		
		if (owner.recorder!=null){
			owner.recorder.release();
		}
		
		if (owner.player!=null){
			owner.player.release();
		}
		
		owner.recorder = null;				// Set to null so next call to create will re-create the objects
		owner.player   = null;

		dialog.dismiss();
		
	}
	
}
