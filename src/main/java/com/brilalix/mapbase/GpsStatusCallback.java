/*
 * Reacts to Android GPS status events by counting satellites, updating the fix state in MapState
 * and switching the service's recording. Satellite and first-fix events recount, set fixType 3 for
 * four or more satellites and post a 10003 message with the count. A stop event clears speed,
 * position validity, counters and the speed filter, stops recording and posts a zero count. A
 * first fix also sets fixCount to 1, which LocationUpdater later advances to 2.
 */
package com.brilalix.mapbase;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Message;

import java.util.Iterator;

public class GpsStatusCallback implements GpsStatus.Listener {
	   
	final GeoServiceBase service;
	   
	protected GpsStatusCallback(GeoServiceBase service) {
		this.service = service;
	}

	public void onGpsStatusChanged(int status) {
		if (status == GpsStatus.GPS_EVENT_SATELLITE_STATUS ||
			status == GpsStatus.GPS_EVENT_FIRST_FIX) {
			service.locationManager = service.getLocationManager();
			service.gpsStatus = service.locationManager.getGpsStatus(null);
			int satellites = 0;
			// The satellite collection is only walked with its iterator, so the count comes from
			// stepping through every element.
			Iterator<GpsSatellite> ss = service.gpsStatus.getSatellites().iterator();
			while (ss.hasNext()) { 
				satellites++; 
				ss.next(); 
			}
			MapState.getInstance().fix.satelliteCount = satellites;
			// Counted for GpsWatchdog, which clears it every second.
			service.gpsEventCount++;
			if (satellites >= 4) {
				MapState.getInstance().fix.fixType = 3; // 3D Fix
				// Recording starts only once a non-zero position has been stored, so a 3D fix
				// before any location update leaves it unchanged.
				if (MapState.getInstance().longitude != 0 ||
					MapState.getInstance().latitude != 0)
					service.setRecording(true);
			}
			else
				MapState.getInstance().fix.fixType = 0;
			Message msg = new Message();
			msg.arg1 = 10003;
			msg.arg2 = satellites;
			service.handler.sendMessage(msg);
		}
		if (status == GpsStatus.GPS_EVENT_STOPPED) {
			MapState.getInstance().speed = 0;
			GeoServiceBase.position.flags = -1;
			GeoServiceBase.position.altitude = -100000;					// invalid altitude 
			service.gpsEventCount = 0;
			service.fixCount = 0;
			GeoServiceBase.speedFilter.reset();
			service.setRecording(false);
			Message msg = new Message();
			msg.arg1 = 10003;
			msg.arg2 = 0;
			service.handler.sendMessage(msg);
		}
		else if (status == GpsStatus.GPS_EVENT_FIRST_FIX) {
			service.fixCount = 1;
			service.setRecording(true);
		}
	}
				
}
