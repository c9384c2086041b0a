/*
 * Accepts a GPS point only when it is at least 25 m from the last accepted point, or when its
 * flags are 3 or more and its index is 18 or more away. A passing point also needs a timestamp
 * other than the last one and a step speed of at most 250 per timestamp unit.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

////////////////////////////////////////////////////////////////////////
// NearTrackFilter implements a GPS track filter             
////////////////////////////////////////////////////////////////////////
public class NearTrackFilter implements TrackFilter
{
	private GeoPoint lastPoint;
	/**
	 * Index of the last accepted point; the index-gap test compares against it, and reset leaves
	 * it unchanged.
	 */
	private int lastIndex = 0;
	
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
	
	//--------------------------------------------
	// constructor
	//--------------------------------------------
	public NearTrackFilter()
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
		// 25.0*25.0 is 625 square metres: a point 30 m away gives ip 900 and passes.
		if (ip >= 25.0*25.0) breakCriteria = true;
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
				// A point with the same timestamp as the last accepted one is dropped, so dt is
				// never zero in the speed ratio.
				if (dt != 0)
				{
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
	
	/**
	 * Copies the last accepted point into dest when dest is non-null and returns its index.
	 */
	public int getIndex(GeoPoint dest)
	{
		if (dest != null) dest.copyFrom(lastPoint);
		return lastIndex;
	}	
	
	public double getDistance()
	{
		return distance;
	}
}
