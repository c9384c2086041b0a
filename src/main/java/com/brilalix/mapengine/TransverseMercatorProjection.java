/*
 * Converts between geographic points, whose coordinates are used as radians times 1e8, and screen
 * pixels with spherical transverse Mercator formulas. geoToScreen runs projectPoint and then the
 * inherited forward transform; screenToGeo runs the inverse transform and then undoes
 * projectPoint; calibrate derives the meters-per-pixel scale from the first two anchors.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

import com.brilalix.mapbase.DoublePoint;
import com.brilalix.mapbase.GeoPoint;

public class TransverseMercatorProjection extends MapTransform {
  double centralMeridian;
  double originLatitude;
  private DoublePoint scratch = new DoublePoint();
  
  @Override
  protected boolean calibrate(int width, int height) {
	    boolean result = super.calibrate(width, height);
	    if (result) {
	      Point p0;
	      Point p1;
	      // Projects anchor 1's latitude on anchor 0's longitude, so the pixel difference measures
	      // latitude only. Example: a difference of 1,000,000 (0.01 rad) gives 63781.37 m, and
	      // over 500 pixels the scale is about 127.56 m per pixel. A zero pixel difference leaves
	      // scale in meters.
	      GeoPoint geoPoint = new GeoPoint();
	      geoPoint.longitude = anchors.get(0).geoX;
	      geoPoint.latitude = anchors.get(0).geoY;
	      p0 = geoToScreen(geoPoint);
	      
	      geoPoint.latitude = anchors.get(1).geoY;
	      p1 = geoToScreen(geoPoint);
	      scale = (double)(anchors.get(1).geoY - anchors.get(0).geoY);
	      // scaled WGS84 equatorial radius (6378137 m)
	      scale *= 0.06378137;
	      if (p1.y - p0.y != 0) scale /= (double)(p1.y - p0.y);
	    }
	    return result;
  }

  
	@Override
	public Point geoToScreen(GeoPoint geoPoint, boolean altitude, Point dest) {
		if (dest == null) dest = new Point(100, 100);
		DoublePoint xy = new DoublePoint();
		xy.x = geoPoint.longitude;
		xy.y = geoPoint.latitude;
		wrapLongitude(xy.x);
		// projectPoint works in place on xy, and the forward transform then maps the projected
		// values to pixels.
		this.projectPoint(xy);
		xy.copyFrom(this.forwardTransform(xy));
		dest.x = (int) xy.x;
		dest.y = (int) xy.y;
		return dest;
	}
	
	@Override
	public GeoPoint screenToGeo(Point point, boolean altitude, GeoPoint geoPoint) {
		if (geoPoint == null) geoPoint = new GeoPoint();
		DoublePoint  xy = new DoublePoint();
		geoPoint.longitude = 0;
		geoPoint.latitude = 0;
		geoPoint.northing = 0;
		geoPoint.easting = 0;
		xy.x = (double) point.x;
		xy.y = (double) point.y;
		xy.copyFrom(this.inverseTransform(xy));
		// Adds back the origin latitude subtracted in projectPoint before inverting.
		xy.y += originLatitude;
		// Inverse of projectPoint. atan rather than atan2 limits longitudes to ±π/2 around the
		// central meridian.
		geoPoint.latitude = (int) (100000000 * Math.asin(Math.sin(xy.y) / Math.cosh(xy.x)));
		geoPoint.longitude = (int) (100000000 * (centralMeridian + Math.atan(Math.sinh(xy.x) / Math.cos(xy.y))));
		return geoPoint;
	}
	
  public static String getProjectionName() {
    return "Transverse Mercator";
  }

  public TransverseMercatorProjection(int meridian, int origin) {
    super();
    tag = getProjectionName();
    label = "WGS84";
    centralMeridian = meridian;
    centralMeridian /= 100000000D;
    originLatitude = origin;
    originLatitude /= 100000000D;
  }
  
  @Override
protected void projectPoint(DoublePoint pt) {

	    pt.x /= 100000000D;
	    pt.y /= 100000000D;
	    // Example: at the central meridian on latitude 0, dd is 0, so x = 0 and y =
	    // -originLatitude. dd reaches ±1 on the equator 90 degrees from the meridian, where x
	    // grows without bound.
	    double dd = Math.cos(pt.y) * Math.sin(pt.x - centralMeridian);
	    this.scratch.x = Math.log((1.0D + dd) / (1.0D - dd)) / 2.0D;
	    this.scratch.y = Math.atan(Math.tan(pt.y)	    / Math.cos(pt.x - centralMeridian)) - originLatitude;
	    pt.x = scratch.x;
	    pt.y = scratch.y;
	  }

}
