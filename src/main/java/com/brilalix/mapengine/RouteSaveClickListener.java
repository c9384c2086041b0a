package com.brilalix.mapengine;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseExpandableListAdapter;

/**
 * Refreshes the tiles in each tracker that currently shows mapView, then makes it the selected map
 * and refreshes the lists.
 */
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
		
		TileMapLayer m = (TileMapLayer)MapCatalog.getInstance2().getAllMaps(0).get(1);
		
		// Entry 1 of getAllMaps(0) must be a TileMapLayer. Each side is refreshed only when its
		// tracker exists and its active layer is the very same object as mapView.
		if ((MapCatalog.getInstance2().trackingLayoutA!=null)&&(MapCatalog.getInstance2().trackingLayoutA.trackingView.mapController.getActiveLayer() == MapCatalog.getInstance2().mapView)){
			m.centerOnItem(MapCatalog.getInstance2().trackingLayoutA.trackingView.mapController,0,MapCatalog.getInstance2().trackingLayoutA.trackingView.mapController.boundsRect,MapCatalog.getInstance2().trackingLayoutA.trackingView.mapController.viewState.zoomLevel);
		}
		
		if ((MapCatalog.getInstance2().trackingLayoutB!=null)&&(MapCatalog.getInstance2().trackingLayoutB.trackingView.mapController.getActiveLayer() == MapCatalog.getInstance2().mapView)){
			m.centerOnItem(MapCatalog.getInstance2().trackingLayoutB.trackingView.mapController,0,MapCatalog.getInstance2().trackingLayoutB.trackingView.mapController.boundsRect,MapCatalog.getInstance2().trackingLayoutB.trackingView.mapController.viewState.zoomLevel);
		}
		
		MapCatalog.getInstance2().removeMap(MapCatalog.getInstance2().mapView);
		MapCatalog.getInstance2().refreshLists(MapCatalog.getInstance2().mapView.minZoom);
		// If the context is not an ExpandableListActivity, or its adapter is not a
		// BaseExpandableListAdapter, the exception is swallowed and the list is not notified.
		try {
			((BaseExpandableListAdapter)((ExpandableListActivity)context).getExpandableListAdapter()).notifyDataSetChanged();
		}
		catch (Exception e) {};

	}
	
}
