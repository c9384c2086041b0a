/*
 * Dispatches messages posted to the geo service's handler according to their arg1 code. Code 5 is
 * what ShutdownTask posts after the default maps load; it closes a waiting dialog and starts the
 * service. Codes 10001 to 10003 fan position, heading and satellite updates out to the listener
 * lists held as statics in GeoServiceBase. Code 10004 shows a dialog whose message resource id
 * arrives in arg2.
 */
package com.brilalix.gpsmate;

import android.os.Handler;
import android.os.Message;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapbase.MapState;
import com.brilalix.mapbase.MapUpdateListener;
import com.brilalix.mapbase.SettingsStore;
import com.brilalix.mapoverlay.DialogFactory;

class GeoServiceHandler extends Handler
{
	final GeoService service;

	GeoServiceHandler(GeoService geoService)
	{
		// The no-argument Handler constructor binds to the calling thread's Looper, so this object
		// must be created on a thread that has one.
		super();

		this.service = geoService;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.arg1)
		{
		case 5:
			try
			{
				// dismissDialog throws if no dialog with this id was shown. The empty catch lets
				// onStarted run regardless.
				AppState.secondaryActivity.dismissDialog(17);
			}
			catch (Exception e)
			{
			}
			service.onStarted();
			break;
		case 10001:
			for (int i = 0; i < GeoServiceBase.statusListeners.size(); i++)
			{
				GeoServiceListener item = (GeoServiceBase.statusListeners
						.get(i));
				// arg2 is passed through unchanged. The bearing is truncated by the int cast, so
				// 359.8 becomes 359.
				item.onPositionChanged(GeoServiceBase.position,
						(int) MapState.getInstance().bearing, msg.arg2);
			}

			for (int i = 0; i < GeoServiceBase.valueListeners.size(); i++)
			{
				MapUpdateListener item = (GeoServiceBase.valueListeners.get(i));
				item.onTargetDistanceChanged(SettingsStore.getInstance().targetDistance);
			}
			break;
		case 10002:
			for (int i = 0; i < GeoServiceBase.statusListeners.size(); i++)
			{
				GeoServiceListener item = (GeoServiceBase.statusListeners
						.get(i));
				item.onHeadingChanged(service.heading);
			}
			break;
		case 10003:
			for (int i = 0; i < GeoServiceBase.statusListeners.size(); i++)
			{
				GeoServiceListener item = (GeoServiceBase.statusListeners
						.get(i));
				item.onSatellitesChanged(msg.arg2);
			}
			break;

		case 10004:

			DialogFactory.getInstance().titleResId = R.string.menu_savemap;
			DialogFactory.getInstance().messageResId = msg.arg2;
			AppState.secondaryActivity.showDialog(24);

			break;

		}

	}
}
