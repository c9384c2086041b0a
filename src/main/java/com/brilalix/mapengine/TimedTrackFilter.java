/*
 * Accepts GPS points using a spacing taken from each point's own flags. A point passes when its
 * squared distance from the last accepted point is at least flags*3 or, with flags of 3 or more,
 * when its index is 18 or more away. Unlike the other filters it applies no speed limit; it only
 * needs a timestamp that differs from the last accepted one.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

////////////////////////////////////////////////////////////////////////
// TimedTrackFilter implements a GPS track filter             
////////////////////////////////////////////////////////////////////////
public class TimedTrackFilter implements TrackFilter
{
	private GeoPoint lastPoint;
	private int lastIndex;
	
	private double stepDistance = 0;
	private double distance = 0;

	//--------------------------------------------
	// reset
	//--------------------------------------------
	public void reset()
	{
		// Reset tracker
		lastPoint.timestamp = -1;
		stepDistance = 0;
	}
	
	public TimedTrackFilter()
	{
		lastPoint = new GeoPoint();
		reset();
	}
	
	public GeoPoint getLastPoint()
	{
		return lastPoint;
	}
	
	public void setLastPoint(GeoPoint point)
	{
		lastPoint.copyFrom(point);
	}

	public boolean accept(GeoPoint point,int index)
	{
		double dx,dy,ip;
		int dt;
		boolean result = false;
		
		dt = point.timestamp-lastPoint.timestamp;
		dx = point.longitude-lastPoint.longitude;
		dx = dx * Math.cos(point.latitude/1E08);
		dy = point.latitude-lastPoint.latitude;
		ip = dx*dx+dy*dy;
		// squared coordinate units to squared metres
		ip *= 0.0040680631590769;
				
		boolean breakCriteria = false;
		// With flags 12 the limit is 36 square metres, that is 6 m; with flags of 0 or less
		// neither test can pass, so no point is accepted.
		if (point.flags>0 && ip >= point.flags*3) breakCriteria = true;
		else if (point.flags >= 3)
		{
			if (Math.abs(lastIndex - index) >= 18) breakCriteria = true;			
		}
					
		if (breakCriteria)
		{
			if (lastPoint.timestamp != -1)
			{				
				stepDistance = Math.sqrt(ip); 		
			}
									
			if (lastPoint.timestamp == -1||dt != 0)
			{
				lastPoint.copyFrom(point);
				lastIndex = index;
				
				distance = stepDistance;
				result = true;												
			}	
		}
		
		return result;
	}
	
	public int getIndex(GeoPoint p)
	{
		if (p != null) p.copyFrom(lastPoint);
		return lastIndex;
	}	
	
	public double getDistance()
	{
		return distance;
	}
}
