/*
 * Applies the same spacing scheme as the close and near filters, but with a 150 m radius for
 * coarse tracks. A point passes when it is far enough or, with flags of 3 or more, 18 or more
 * indices past the last accepted one. It must then have a new timestamp and a plausible speed
 * before lastPoint, lastIndex and distance change.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

//////////////////////////////////////////////////////////////////////////
//// FarTrackFilter implements a GPS track filter             
//////////////////////////////////////////////////////////////////////////
public class FarTrackFilter implements TrackFilter
{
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
	
	public FarTrackFilter()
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

	public boolean accept(GeoPoint p,int index)
	{
		double dx,dy,ip;
		int dt;
		boolean result = false;
		
		dt = p.timestamp-lastPoint.timestamp;
		dx = p.longitude-lastPoint.longitude;
		dx = dx * Math.cos(p.latitude/1E08);
		dy = p.latitude-lastPoint.latitude;
		ip = dx*dx+dy*dy;
		// squared coordinate units to squared metres
		ip *= 0.0040680631590769;

		boolean insert = false;
		// A point 100 m away gives ip 10000, below 22500, so it is taken only via the index-gap
		// test.
		if (ip>=150.0*150.0) insert = true;
		else if (p.flags>=3)
		{
			if (Math.abs(lastIndex-index)>=18) insert = true;
		}
		
		
		if (insert)
		{		
		// On the first point after reset stepDistance is not recomputed; reset left it 0.
		if (lastPoint.timestamp!=-1)
			{				
				stepDistance = Math.sqrt(ip); 		
			}

			if (lastPoint.timestamp == -1||dt != 0)
			{
				if (dt != 0)
				{
					// Step distance per timestamp unit must not exceed 250: 300 m over dt 2 gives
					// 150 and is accepted, while 600 m over dt 2 gives 300 and is dropped without
					// touching lastPoint.
					if (stepDistance/dt <= 250.0)	
					{
						lastPoint.copyFrom(p);
						lastIndex = index;

						distance = stepDistance;
						result = true;												
					}				
				}				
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
