/*
 * Runs one elevation lookup off the UI thread on a copy of the shared point, writes the altitude
 * back, optionally notifies AppState.uiHandler, and drops its thread from
 * PlacesSearch.elevationTasks.
 */
package com.brilalix.mapengine;

import android.os.Message;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoPoint;

class ElevationTask implements Runnable 
{
	final GeoPoint point;
	final boolean notifyListener;
	public Thread thread;
	
	ElevationTask(GeoPoint point,boolean notifyListener)
	{
		this.point = point;
		this.notifyListener = notifyListener;
	}
	
	@Override
	public void run() 
	{
		try 
		{
			GeoPoint p = new GeoPoint();
			p.copyFrom(point);
			
			if (PlacesSearch.fetchElevation(p))
			{		
				// Writes back only if the shared point still has the queried coordinates, so a
				// moved point is not given a stale altitude.
				if (point.longitude == p.longitude && point.latitude == p.latitude)
				{
					point.altitude = p.altitude;
				}

				if (notifyListener)
				{
					Message msg = new Message();
					msg.arg1 = 4; // Elevation received
					// Altitude is kept in hundredths, so 12345 is sent as 123.
					msg.arg2 = p.altitude/100;

					if (AppState.uiHandler != null) AppState.uiHandler.sendMessage(msg);
				}
			}
		
			PlacesSearch.elevationTasks.remove(thread);
		} 
		catch (Exception e) {}
	}
}
