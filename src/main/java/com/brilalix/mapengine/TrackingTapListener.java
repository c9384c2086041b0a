/*
 * Leaves single taps unhandled and consumes every double tap. A double tap removes the last
 * waypoint, then looks for a label near the touch point. When one is found, its tour is loaded
 * into the selected POI list and the catalog's name, description, icon key and item index are
 * filled from it. Dialog 51 then opens for editing.
 */
package com.brilalix.mapengine;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.brilalix.app.AppState;
import com.brilalix.mapoverlay.MapItem;

class TrackingTapListener implements GestureDetector.OnDoubleTapListener {
	
	final AndroidTrackingView         view;
	
	TrackingTapListener(AndroidTrackingView view) {
		
		this.view = view;
	
	}
	
	@Override
	public boolean onSingleTapConfirmed(final MotionEvent event) {
		
		return false;
	
	}
	
	@Override
	public boolean onDoubleTap(final MotionEvent event) {

		// Every double tap drops the most recently added waypoint, if there is one.
		// postInvalidate requests a redraw from any thread.
		MapCatalog.getInstance().selectedWaypoint = -1;
		
		if (MapCatalog.getInstance().waypoints.size() > 0){
			MapCatalog.getInstance().waypoints.remove(MapCatalog.getInstance().waypoints.size() - 1);
			this.view.postInvalidate();
		}
		
	    view.tapPoint.x = (int)event.getX();
		view.tapPoint.y = (int)event.getY();
			
			
		// Searches within a distance of 32 around the tap, given in the event's pixel coordinates.
		view.labelMarker = LabelLayer.getInstance().findLabelAt(view.tapPoint, 32);
		
		if (view.labelMarker != null){
			
			// Rendering and the touch mode are reset before the edit dialog takes over.
			view.mapController.rendering = false;
			
			view.touchMode = 0;
			MapCatalog.getInstance().pendingMarker = view.labelMarker;
			
			MapCatalog.getInstance().tourName = ((TrackOverlay)view.labelMarker.marker).label;
        	MapCatalog.scanCount = 1;
			
        	MapCatalog.getInstance().mapView = (TrackOverlay)view.labelMarker.marker;
        	// Stays 0 when no loaded item has the tapped marker's file offset.
        	MapCatalog.loadCount = 0;
      	
			AppState.geoService.selectedPoi.clear();
			AppState.geoService.selectedPoi.load((TrackOverlay)MapCatalog.getInstance().mapView,false);
			
			// Find the index of the tapped point in the loaded POI list
			for (int i = 0;i < AppState.geoService.selectedPoi.items.size();i++){
				if (((MapItem)AppState.geoService.selectedPoi.items.get(i)).info.fileOffset == view.labelMarker.fileOffset){
					// break keeps the first match.
					MapCatalog.loadCount = i;
					break;
				}
			}
			
			MapCatalog.getInstance().iconKey = view.labelMarker.iconKey;
			MapCatalog.getInstance().recordName = LabelLayer.getInstance().readPrimaryText(view.labelMarker);					
			MapCatalog.getInstance().recordDescription = LabelLayer.getInstance().readSecondaryText(view.labelMarker);				
			
			AppState.secondaryActivity.showDialog(51);
			
			// The event counts as handled whether or not a label was found.
			return(true);
			
		}
	
		return true;
		
	}

	@Override
	public boolean onDoubleTapEvent(final MotionEvent event) {
		
		// Returning true consumes the remaining events of the double-tap gesture.
		return true;
	
	}
	
}
