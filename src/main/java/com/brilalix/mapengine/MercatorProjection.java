/*
 * Mercator map transform around a fixed origin. geoToScreen scales the integer coordinates down by
 * 1e8, subtracts the origin, converts latitude to the Mercator ordinate and passes the point to
 * the inherited forward transform. screenToGeo runs the inherited inverse and undoes each of these
 * steps. calibrate either defers to the base class or fits four screen-corner fixes and derives a
 * vertical scale.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

import com.brilalix.mapbase.DoublePoint;
import com.brilalix.mapbase.GeoPoint;

public class MercatorProjection extends MapTransform {
	double originX;
	double originY;
	
	private DoublePoint scratchA = new DoublePoint();
	private DoublePoint scratchB = new DoublePoint();

	private boolean customBounds = false;
	
	public MercatorProjection(int originX, int originY, boolean customBounds) {
		this.customBounds = customBounds;
		this.tag = getName();
		this.label = "WGS84";
		this.originX = originX;
		// The origin arrives in the same 1e8-scaled units as GeoPoint coordinates; e.g. 150000000
		// becomes 1.5.
		this.originX /= 100000000;
		this.originY = originY;
		this.originY /= 100000000;
	}

	@Override
	public boolean calibrate(int x, int y) {
		boolean b = true;
		if(customBounds == false) {
			b  = super.calibrate(0,0);
		} 
		else {
			// Order matters: computeScale reads fixes 0 and 1, which are the (0,0) and (x,y)
			// corners.
			sortFixes(0, 0, 0);
			sortFixes(1, x, y);
			sortFixes(2, x, 0);
			sortFixes(3, 0, y);
			calibrateLinear();
			computeScale();
		}
		return b;
	}

	void computeScale() {
	    long screenDY = fixes.get(0).screenY - fixes.get(1).screenY;

	    scale  = fixes.get(0).geoY - fixes.get(1).geoY;
        // 0.06378137 is 6378137 / 1e8 and turns the latitude difference into meters; dividing by
        // the screen distance then gives meters per pixel, e.g. 100000 units over 100 px gives
        // about 63.8.
        scale *= 0.0637813700;
        
        if(screenDY != 0) scale  = scale / screenDY;
	    
	    angleOffset = 0.0;
	}



	@Override
	public GeoPoint screenToGeo(Point p, boolean corrected, GeoPoint g) {
		if(g == null) g = new GeoPoint();
		g.longitude = 0;
		g.latitude = 0;
		g.easting = 0;
		g.northing = 0;
		
		scratchB.x = p.x;
		scratchB.y = p.y;

		scratchB.copyFrom(super.inverseTransform(scratchB));

		// atan(sinh(y)) inverts the Mercator ordinate back to latitude; the result is truncated,
		// not rounded.
		g.latitude = (int)((Math.atan(Math.sinh(scratchB.y)) + originY) * 100000000);
        g.longitude = (int)((scratchB.x + originX) * 100000000);  
        return g;
	}

	@Override
	public Point geoToScreen(GeoPoint g, boolean corrected, Point p) {
		if(p == null) p = new Point(100, 100);

		scratchA.x = g.longitude;
		scratchA.y = g.latitude;

		wrapLongitude(scratchA.x);
		
		projectPoint(scratchA);
		
		scratchA.copyFrom(super.forwardTransform(scratchA));

		p.x = (int) scratchA.x;
		p.y = (int) scratchA.y;
		
		return p;
	}

	public static String getName() {
		return "Mercator";
	}

	@Override
	protected void projectPoint(DoublePoint point) {

			point.x /= 100000000;
			point.y /= 100000000;

			point.y = point.y - originY;
		    point.x = point.x - originX;

			point.y = Math.log(Math.tan(Math.PI / 4 + point.y / 2.0));
	}
	
	

}
