/*
 * Common interface of the track filters, which accept points and report the last accepted point,
 * index and distance.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

public interface TrackFilter
{
	public void reset();
	public boolean accept(GeoPoint point,int index);
	public int getIndex(GeoPoint point);
	
	public double getDistance();
	public GeoPoint getLastPoint();
	public void setLastPoint(GeoPoint point);
}
