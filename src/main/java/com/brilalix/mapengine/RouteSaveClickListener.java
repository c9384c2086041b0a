/*
 * Takes the second entry of getAllMaps(0), which must exist, as a TileMapLayer. For each of
 * tracking layouts A and B whose controller shows the catalog's mapView, it calls centerOnItem
 * with that controller, 0, its bounds and its zoom. It then removes mapView from the catalog,
 * rebuilds the lists for mapView's minimum zoom and refreshes the activity's expandable list.
 */
package com.brilalix.mapengine;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseExpandableListAdapter;

class RouteSaveClickListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;
	final Context    context;
	
	RouteSaveClickListener(final MapDialogs owner, final Context context) {
		
		this.owner   = owner;
		this.context = context;
		
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		
		// Refresh the tiles of every tracker that shows the selected map
		
		TileMapLayer m = (TileMapLayer)MapCatalog.getInstance().getAllMaps(0).get(1);
		
		// The null check short-circuits, so a layout that was never created is skipped.
		if ((MapCatalog.getInstance().trackingLayoutA!=null)&&(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.getActiveLayer() == MapCatalog.getInstance().mapView)){
			m.centerOnItem(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController,0,MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.boundsRect,MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.zoomLevel);
		}
		
		if ((MapCatalog.getInstance().trackingLayoutB!=null)&&(MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.getActiveLayer() == MapCatalog.getInstance().mapView)){
			m.centerOnItem(MapCatalog.getInstance().trackingLayoutB.trackingView.mapController,0,MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.boundsRect,MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.viewState.zoomLevel);
		}
		
		MapCatalog.getInstance().removeMap(MapCatalog.getInstance().mapView);
		// Called after removeMap; the mapView field is still read here for its minZoom.
		MapCatalog.getInstance().refreshLists(MapCatalog.getInstance().mapView.minZoom);
		// Fails quietly when context is not an ExpandableListActivity backed by a
		// BaseExpandableListAdapter.
		try {
			((BaseExpandableListAdapter)((ExpandableListActivity)context).getExpandableListAdapter()).notifyDataSetChanged();
		}
		catch (Exception e) {};

	}
	
}
