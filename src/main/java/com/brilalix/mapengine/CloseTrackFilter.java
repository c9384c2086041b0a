/*
 * Thins a stream of GPS points to those at least 15 m apart. A point passes when it is far enough
 * from the last accepted point or, with flags of 3 or more, when its index is 18 or more away. It
 * must also have a new timestamp and a plausible speed. Accepted points update lastPoint,
 * lastIndex and distance, which getIndex and getDistance read back.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

////////////////////////////////////////////////////////////////////////
// CloseTrackFilter implements a GPS track filter             
////////////////////////////////////////////////////////////////////////
public class CloseTrackFilter implements TrackFilter
{
	/**
	 * Copy of the last accepted point; a timestamp of -1 marks that none has been accepted since
	 * reset.
	 */
	private GeoPoint lastPoint;
	private int lastIndex;
	
	private double stepDistance = 0;
	private double distance = 0;
	

	public void reset()
	{
		// Reset tracker
		lastPoint.timestamp = -1;
		stepDistance = 0;
	}
	
	public CloseTrackFilter()
	{
		lastPoint = new GeoPoint();
		reset();
	}
	
	/**
	 * Returns the stored object itself, so changes the caller makes also move the filter's
	 * reference point.
	 */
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
		// ip is in squared metres, so 15.0*15.0 is a 15 m radius: points 10 m apart give ip 100
		// and can pass only through the index-gap test.
		if (ip >= 15.0*15.0) breakCriteria = true;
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
				if (dt != 0)
				{
					// A first point reuses the previous stepDistance, which is 0 after
					// reset.
					if (stepDistance/dt <= 250.0)	
					{
						lastPoint.copyFrom(point);
						lastIndex = index;

						distance = stepDistance;
						result = true;												
					}				
				}				
			}	
		}
		
		return result;
	}
	
	public int getIndex(GeoPoint point)
	{
		if (point != null) point.copyFrom(lastPoint);
		return lastIndex;
	}	
	
	public double getDistance()
	{
		return distance;
	}
}
