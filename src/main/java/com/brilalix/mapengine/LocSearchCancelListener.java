package com.brilalix.mapengine;

import android.content.DialogInterface;

import com.brilalix.mapbase.CoordinateMath;

/**
 * Cancel still changes state: it sets markerPoint to 190 degrees longitude, the value for no found place.
 */
class LocSearchCancelListener implements DialogInterface.OnClickListener {
	
	
	final MapDialogs owner;

	LocSearchCancelListener(MapDialogs owner) {
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int whichButton) {
    	MapCatalog.getInstance().markerPoint.longitude = CoordinateMath.toFixedCoordinate(190.0F, 0.0F, 0.0F);
	}
}
