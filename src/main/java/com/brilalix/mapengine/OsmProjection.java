/*
 * Mercator transform anchored on the first entry in fixes, with coordinates held as integers of
 * 1e-8 radians. geoToScreen converts the longitude offset to meters and the latitude to a Mercator
 * ordinate relative to mercatorCenterY, then divides by meters per pixel. screenToGeo inverts
 * these steps. calibrate sets mercatorCenterY and derives the second entry from the first.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

import com.brilalix.mapbase.GeoPoint;

public class OsmProjection extends MapTransform {

	public double mercatorCenterY;
	public double metersPerDegree;
	public double degreeScale;
	public double earthRadius;
	
	public OsmProjection() {
		inverseSinAngle = 0.0;
		inverseCosAngle = 0.0;
		this.tag = getName();
		this.label = "WGS84";
		metersPerDegree = 111319.49079327358;
		earthRadius = 6378137.0;

		// Meters per 1e-8 radian: 111319.49 / 1745329.25 is about 0.0637814, the equatorial radius
		// divided by 1e8.
		degreeScale = metersPerDegree / 1.7453292519943295E6;

	}

	public OsmProjection(double metersPerPixelX, double metersPerPixelY) {
		// Here inverseSinAngle and inverseCosAngle hold horizontal and vertical meters per pixel.
		this.inverseSinAngle = metersPerPixelX;
		this.inverseCosAngle = metersPerPixelY;
		this.tag = getName();
		this.label = "WGS84";
		metersPerDegree = 111319.49079327358;
		earthRadius = 6378137.0;

		degreeScale = metersPerDegree / 1.7453292519943295E6;

	}

	@Override
	protected boolean calibrate(int x, int y) {

		mercatorCenterY = fixes.get(0).geoY;
		mercatorCenterY /= 1.7453292519943295E6;
		mercatorCenterY *= Math.PI;
		mercatorCenterY /= 180.0;
		// The latitude of fixes entry 0 goes from 1e-8 radians to degrees and then to radians, and
		// ln(tan + sec) gives its Mercator ordinate; e.g. 45 degrees gives about 0.8814.
		mercatorCenterY = Math.log(Math.tan(mercatorCenterY) + 1.0 / Math.cos(mercatorCenterY));

		// the second fix takes the coordinates of its screen x on the top row
		GeoPoint p = screenToGeo(new Point(fixes.get(1).screenX, 0));

		fixes.get(1).geoX = p.longitude;
		fixes.get(1).geoY = p.latitude;

		anchors.get(0).screenX = fixes.get(0).screenX;
		anchors.get(0).screenY = fixes.get(0).screenY;
		anchors.get(0).geoX = fixes.get(0).geoX;
		anchors.get(0).geoY = fixes.get(0).geoY;

		anchors.get(1).screenX = fixes.get(1).screenX;
		anchors.get(1).screenY = fixes.get(1).screenY;
		anchors.get(1).geoX = fixes.get(1).geoX;
		anchors.get(1).geoY = fixes.get(1).geoY;

		this.deltaScreenX = anchors.get(0).screenX - anchors.get(1).screenX;
		this.deltaScreenY = anchors.get(0).screenY - anchors.get(1).screenY;
		this.deltaGeoX = anchors.get(0).geoX - anchors.get(1).geoX;
		this.deltaGeoY = anchors.get(0).geoY - anchors.get(1).geoY;

		if (this.deltaScreenX != 0 && this.deltaScreenY != 0 && this.deltaGeoX != 0 && this.deltaGeoY == 0) {
		}

		angleOffset = 0;

		scale = (fixes.get(0).geoY + fixes.get(1).geoY) >> 1;

		scale /= 100000000;
		scale = Math.cos(scale);
		scale *= inverseSinAngle;

		p.longitude = anchors.get(0).geoX;
		p.latitude = anchors.get(0).geoY;

		Point t = geoToScreen(p);
		p.latitude = anchors.get(1).geoY;
		Point u = geoToScreen(p);

		// The final scale is vertical meters per pixel between the two anchors' projected rows; a
		// zero row difference leaves the value in meters.
		scale = anchors.get(1).geoY - anchors.get(0).geoY;
		scale *= 0.0637813700;
		if (u.y - t.y != 0) {
			scale /= (u.y - t.y);
		}

		return true;
	}

	@Override
	public Point geoToScreen(GeoPoint geoPoint, boolean corrected, Point point) {

		if (point == null)
			point = new Point(100, 100);

		float x = (float) ((float) ((float) (geoPoint.longitude - fixes.get(0).geoX) * degreeScale) / inverseSinAngle);
		point.x = fixes.get(0).screenX + (int) x;

		// 0.5·ln((1+s)/(1-s)) is the same Mercator ordinate as in calibrate, so a point at the
		// latitude of entry 0 lands on its row, and y grows southward.
		double s = Math.sin((float) ((float) geoPoint.latitude / 1e8));
		float y = (float) (0.5 * Math.log((1 + s) / (1 - s)));

		y = (float) ((float) ((float) (mercatorCenterY - y) * earthRadius) / inverseCosAngle);

		point.y = fixes.get(0).screenY + (int) y;

		return point;
	}

	public static int resolutionForZoom(int zoom) {
		// Halves at each zoom level: zoom 0 gives 442368000, zoom 3 gives 55296000.
		return 442368000 / (1 << zoom);
	}

	public static int zoomForResolution(int resolution) {
		// Truncates, so a resolution between levels maps to the lower zoom; e.g. a ratio of 10
		// gives log2 3.32, hence 3.
		return (int)(Math.log(4.42368e8 / resolution)/ Math.log(2));
	}
	
	
	public static String getName() {
		return "OSM";
	}

	@Override
	public GeoPoint screenToGeo(Point point, boolean corrected, GeoPoint geoPoint) {

		if (geoPoint == null)
			geoPoint = new GeoPoint();

		double adj = (corrected) ? 100 : 1;
		geoPoint.longitude = 0;
		geoPoint.latitude = 0;
		geoPoint.easting = 0;
		geoPoint.northing = 0;

		double x = (point.x - fixes.get(0).screenX) * inverseSinAngle * 1.7453292519943295E6 / metersPerDegree / adj;

		geoPoint.longitude = fixes.get(0).geoX + (int) x;

		// π/180 over metersPerDegree divides meters by the earth radius, which gives an ordinate
		// offset that atan(sinh) turns back into latitude.
		double y = (fixes.get(0).screenY - point.y) * inverseCosAngle * (Math.PI) / metersPerDegree / 180.0;
		y = Math.atan(Math.sinh(y + mercatorCenterY));
		y *= 100000000;
		y /= adj;
		geoPoint.latitude = (int) y;

		return geoPoint;

	}

	@Override
	public double scaleAt(int longitude, int latitude) {
		// Away from latitude 0, horizontal meters per pixel shrink with cos(latitude), e.g. they
		// are halved at 60 degrees.
		return latitude == 0 ? scale : Math.cos(latitude / 1E08) * inverseSinAngle;
	}
}
