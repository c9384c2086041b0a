/*
 * Maps geographic points to screen pixels with a Lambert azimuthal equal-area projection on a unit
 * sphere. Coordinates are radians scaled by 1e8 and held as ints; geoToScreen scales them down,
 * runs projectPoint and then the inherited forwardTransform, while screenToGeo runs
 * inverseTransform first and then the inverse formulas.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

import com.brilalix.mapbase.DoublePoint;
import com.brilalix.mapbase.GeoPoint;

public class LambertAzimuthalEqualAreaProjection extends MapTransform {
	double originLongitude;
	double originLatitude;
	
	/**
	 * Keeps projectPoint's new x while the formula for y still reads the original input point.
	 */
	private DoublePoint scratch = new DoublePoint();
	
	@Override
	public boolean calibrate() {
		return super.calibrate();
	}
	
	@Override
	public Point geoToScreen(GeoPoint geoPoint,boolean tl,Point point) {
		if (point == null)
			point = new Point(100, 100);

		DoublePoint doublePoint= new DoublePoint();
		doublePoint.x = (double) (geoPoint.longitude);
		doublePoint.y = (double) (geoPoint.latitude);
		wrapLongitude(doublePoint.x);
		projectPoint(doublePoint);
		doublePoint.copyFrom(forwardTransform(doublePoint));
		// Casting truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
		point.x = (int) (doublePoint.x);
		point.y = (int) (doublePoint.y);
		return point;

	}

	@Override
	public GeoPoint screenToGeo(Point point,boolean tl,GeoPoint geoPoint) {
		if (geoPoint == null)
			geoPoint = new GeoPoint();

		DoublePoint doublePoint= new DoublePoint();
		// Cleared first so a reused GeoPoint keeps no stale easting or northing.
		geoPoint.longitude = 0;
		geoPoint.latitude = 0;
		geoPoint.easting = 0;
		geoPoint.northing = 0;

		doublePoint.x=(double)(point.x);
		doublePoint.y=(double)(point.y);
		doublePoint.copyFrom(inverseTransform(doublePoint));

		double rho, c, la, lo;
		// rho is the distance from the projection centre in the plane and c the angular distance
		// from the origin, taken from rho = 2 sin(c/2).
		rho = Math.sqrt(doublePoint.x * doublePoint.x + doublePoint.y* doublePoint.y);
		c = (2 * Math.asin(rho / 2));
		lo = originLongitude + Math.atan2(doublePoint.x * Math.sin(c), (rho * Math.cos(originLatitude) * Math.cos(c) - doublePoint.y* Math.sin(originLatitude) * Math.sin(c)));
		la = Math.asin(Math.cos(c) * Math.sin(originLatitude) + doublePoint.y* Math.sin(c) * Math.cos(originLatitude) / rho);
		
		// Results are stored as radians times 1e8, truncated; 0.5 rad becomes 50000000.
		geoPoint.latitude=(int) (la*100000000);
		geoPoint.longitude=(int) (lo*100000000);
		
		return geoPoint;
	}

	public static String getProjectionName() {
		return "Lambert Azimuthual Equal Area";
	}

	/**
	 * Arguments are radians times 1e8, so 78539816 gives about 0.785 rad.
	 */
	public LambertAzimuthalEqualAreaProjection(int originLon,int originLat) {

		super();
	  	tag = getProjectionName();
	  	
	  	label="WGS84";
	 
		originLongitude=(double)originLon;
		originLongitude=originLongitude/100000000;
		originLatitude=(double)originLat;
		originLatitude=originLatitude/100000000;

	}

	@Override
	protected void projectPoint(DoublePoint doublePoint) {
		doublePoint.x=doublePoint.x/100000000;
		doublePoint.y=doublePoint.y/100000000;
		// k is the point's scale factor; at the origin the denominator is 1 + sin² + cos² = 2, so
		// k = 1 and the point lands at (0, 0).
		double k = Math.sqrt (2
								/ (1
									+ Math.sin(originLatitude) * Math.sin(doublePoint.y)
									+ Math.cos(originLatitude) * Math.cos(doublePoint.y)
										* Math.cos(doublePoint.x - originLongitude)));

		scratch.x = k * Math.cos(doublePoint.y) * Math.sin(doublePoint.x - originLongitude);

		scratch.y = k * (Math.cos(originLatitude) * Math.sin(doublePoint.y) - Math.sin(originLatitude)
				* Math.cos(doublePoint.y) * Math.cos(doublePoint.x - originLongitude));
		
		doublePoint.x=scratch.x;
		doublePoint.y=scratch.y;
	}

	
}
