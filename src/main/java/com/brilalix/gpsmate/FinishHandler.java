/*
 * When a message with arg1 above 100 arrives and the current importer has auto-centering on, it
 * acts only if the main screen instance exists. In that case it closes the maps list and centres
 * the tracking map on the imported tour, if a tour was loaded.
 */
package com.brilalix.gpsmate;

import android.os.Handler;
import android.os.Message;

import com.brilalix.mapengine.GeoFileImporter;
import com.brilalix.mapengine.MapCatalog;

class FinishHandler extends Handler
{
private final ListMaps maps;
FinishHandler(ListMaps maps)
{
	this.maps = maps;
}
@Override
public void handleMessage(Message msg)
{
	super.handleMessage(msg);
	if (msg.arg1>100)
	{
		GeoFileImporter importer = GeoFileImporter.current;
		if (importer.autoCenter)
		{
			if (GPSMate.instance!=null)
			{
				maps.finish();
				if (importer.turFile.getTour()!=null)
				{
					MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.moveToLocation(importer.turFile.getTour());
				}
			}
		}
	}
}
}
