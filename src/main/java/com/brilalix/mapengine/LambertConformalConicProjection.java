/*
 * Maps geographic points to screen pixels with a Lambert conformal conic projection on a unit
 * sphere, using an origin and two standard parallels given as radians times 1e8. The constructor
 * derives the cone exponent, scale factor and origin radius once. geoToScreen scales the point,
 * runs projectPoint and the inherited forwardTransform, and screenToGeo runs inverseTransform
 * before inverting the cone formulas; both directions reuse the workPoint field.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

import com.brilalix.mapbase.DoublePoint;
import com.brilalix.mapbase.GeoPoint;

public class LambertConformalConicProjection extends MapTransform {
	double originLongitude; //OrgLon
	double originLatitude; //OrgLat
	double standardParallel1; //StandardParallel1
	double standardParallel2; //StandardParallel2
	double coneExponent; //N
	double scaleFactor; //F
	double originRadius; //Org_R

	/**
	 * resultPoint holds the projected x while y is still computed from the input point.
	 */
	private DoublePoint workPoint= new DoublePoint();
	private DoublePoint resultPoint= new DoublePoint();

	@Override
	public boolean calibrate(){return super.calibrate();};

	public LambertConformalConicProjection(int originLon,int originLat,int parallel1,int parallel2) {

		super();
		tag = getProjectionName();
		
		label="WGS84";

		originLongitude=(double)originLon;
		originLongitude/=1e8;

		originLatitude=(double)originLat;
		originLatitude/=1e8;

		standardParallel1=(double)parallel1;
		standardParallel1/=1e8;

		standardParallel2=(double)parallel2;
		standardParallel2/=1e8;

		coneExponent=Math.log(Math.cos(standardParallel1)/Math.cos(standardParallel2))/
		 Math.log(Math.tan((Math.PI*0.25)+standardParallel2/2)/Math.tan((Math.PI*0.25)+standardParallel1/2));

		scaleFactor=Math.cos(standardParallel1)/Math.pow(Math.tan((Math.PI*0.25)+standardParallel1/2),coneExponent);

		// With r equal to originRadius and a zero longitude offset, projectPoint puts the origin
		// at (0, 0).
		originRadius=scaleFactor*Math.pow(1/Math.tan((Math.PI*0.25)+originLatitude/2),coneExponent);


		// Inverting both ratios negates numerator and denominator alike, so this yields the same
		// value scaleFactor and originRadius already used.
		coneExponent=Math.log(Math.cos(standardParallel2)/Math.cos(standardParallel1))/
		 Math.log(Math.tan((Math.PI*0.25)+standardParallel1/2)/Math.tan((Math.PI*0.25)+standardParallel2/2));

 	}

	@Override
	public Point geoToScreen(GeoPoint geoPoint,boolean tl,Point point) {
		if (point == null)
			point = new Point(100, 100);

		workPoint.x = (double) (geoPoint.longitude);
		workPoint.y = (double) (geoPoint.latitude);
		wrapLongitude(workPoint.x);
		projectPoint(workPoint);
		workPoint.copyFrom(forwardTransform(workPoint));
		point.x = (int) (workPoint.x);
		point.y = (int) (workPoint.y);
		return point;

	}

	@Override
	public GeoPoint screenToGeo(Point point,boolean tl,GeoPoint geoPoint) {
		if (geoPoint == null)
			geoPoint = new GeoPoint();

		geoPoint.longitude = 0;
		geoPoint.latitude = 0;
		geoPoint.easting = 0;
		geoPoint.northing = 0;

		workPoint.x=(double)(point.x);
		workPoint.y=(double)(point.y);
		workPoint.copyFrom(inverseTransform(workPoint));

		double x1, y1, theta, r, latitude, longitude;

		x1=workPoint.x;
		y1=workPoint.y;
		// r and theta are distance and angle from the cone apex at (0, originRadius); for the
		// point (0, 0), r = originRadius and theta = 0, which gives back the origin latitude and
		// longitude.
		r=Math.sqrt(x1*x1 + (originRadius - y1) * (originRadius - y1));
		theta=Math.atan(x1 / (originRadius - y1));
		latitude=(((Math.atan(Math.pow(scaleFactor / r, 1 / coneExponent))) * 2) - (Math.PI*0.5));
		longitude=originLongitude + (theta / coneExponent);
		
		geoPoint.latitude=(int) (latitude*1e8);
		geoPoint.longitude=(int) (longitude*1e8);

		return geoPoint;

	}

	public static String getProjectionName() {
		return "Lambert Conformal Conic";
	}

	@Override
	protected void projectPoint(DoublePoint doublePoint) {

		doublePoint.x=doublePoint.x/1e8;
		doublePoint.y=doublePoint.y/1e8;
		// r is the distance from the cone apex for this latitude.
		double r  = scaleFactor * Math.pow((1/Math.tan(Math.PI*0.25+doublePoint.y/2)),coneExponent);

		resultPoint.x=r*Math.sin(coneExponent*(doublePoint.x-originLongitude));
		resultPoint.y=originRadius-r*Math.cos(coneExponent*(doublePoint.x-originLongitude));
		
 		doublePoint.x=resultPoint.x;
		doublePoint.y=resultPoint.y;

	}

}
