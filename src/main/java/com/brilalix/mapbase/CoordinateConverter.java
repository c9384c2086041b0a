/*
 * Converts between integer grid coordinates and WGS84 degrees in two stages. toLatLon runs
 * gridToBessel and then besselToWgs; toGrid runs wgsToBessel and then besselToGrid. Between stages
 * a DoublePoint carries longitude or easting in x and latitude or northing in y. The two datum
 * stages pass through Cartesian coordinates and apply the same three shifts with opposite signs,
 * so each undoes the other. The class keeps no state.
 */
package com.brilalix.mapbase;

public class CoordinateConverter {

	
	/**
	 * Turns integer grid x/y into WGS84 degrees through the Bessel ellipsoid; x is longitude
	 * and y latitude.
	 */
	public static DoublePoint toLatLon(int x,int y)
	{
		DoublePoint pnt=gridToBessel(x, y);
		return besselToWgs(pnt.x, pnt.y);
	}

	/**
	 * The result stays as doubles, so callers round it themselves. x is the easting, whose
	 * millions digit holds the zone number.
	 */
	public static DoublePoint toGrid(double lon,double lat)
	{
		DoublePoint pnt = wgsToBessel(lon, lat);
		return CoordinateConverter.besselToGrid(pnt.x, pnt.y);
	}
	
	private static DoublePoint gridToBessel(int x,int y)
	{
		DoublePoint result=new DoublePoint();
		double KROUND = 0.017453292;     // 2 pi / 360
		
		// The millions digit of x is the zone. Its central meridian is zone*3 degrees, with 500000
		// added: x=4468000 gives zone 4, 12°, offset -32000.
		int zone = x / 1000000;
		// Y is used in degrees below (it is multiplied by KROUND), so this gives a first latitude
		// estimate that the sine series corrects into BF.
		double Y = y/111120.6196;
		double BF = Y + 0.143885358 *Math.sin(2*Y *KROUND) + 0.00021079 * Math.sin(4* Y * KROUND)
				+ 0.000000423*Math.sin(6*Y*KROUND);
		
		double TF = Math.sin(BF*KROUND)/Math.cos(BF*KROUND);
		double NF = Math.sqrt(1+0.006719219*Math.cos(BF*KROUND)*Math.cos(BF*KROUND));
		// DY is signed, so a point west of the central meridian gives a negative DY and a
		// longitude below zone*3.
		double DY = ((x)-(zone*1000000+500000))*NF/6398786.85;
		// The latitude correction depends only on DY squared, so points equally far east and west
		// of the central meridian get the same latitude.
		result.y = BF-(DY*DY)*57.29577*TF*NF*NF*((0.5-(DY*DY)*(4.97-3*TF*TF)/24));
		result.x = zone*3+(1-(NF*NF+2*TF*TF-(DY*DY)*(0.6+1.1*TF*TF)*(1.1*TF*TF+0.6))
		*((DY*DY)/6))*(57.29577*DY/Math.cos(BF*KROUND));

		return result;
		

	}
	
	private static DoublePoint besselToWgs(double longi,double lati)
	{
		DoublePoint result = new DoublePoint();
	    double ANa;
	    double xp,yp,zp;

	    // The result fields first hold radians and are reused as scratch space before the degree
	    // values are written into them.
	    result.x = longi * 0.0174532925199433;
		result.y = lati * 0.0174532925199433;
	    double sinPhi = Math.sin(result.y);
	    double cosPhi = Math.cos(result.y);

	    // cartesian coordinates on the Bessel ellipsoid
	    ANa = 6377397.155 / Math.sqrt(1 - 0.00667437222746707 * sinPhi * sinPhi);
	    xp = ANa * cosPhi * Math.cos(result.x);
	    yp = cosPhi * ANa * Math.sin(result.x);

	    // datum shift Bessel -> WGS84
	    xp = 587.0 + xp;
	    yp = yp + 16.0;
	    zp = sinPhi * (ANa * 0.993325627772533) + 393.0;

	    // result.y briefly holds the horizontal distance from the axis, and the next line turns it
	    // into latitude in degrees.
	    result.y = Math.sqrt(xp * xp + yp * yp);
	    result.y = Math.atan(zp / result.y / 0.9933056200098597) * 57.2957795130823;

	    // atan alone gives only -90..90 degrees; the test below moves points with xp negative and
	    // yp positive into the 90..180 range.
	    result.x = 57.2957795130823 * Math.atan(yp / xp);
	    if ((xp < 0) && (yp > 0)) result.x = result.x + 180;
	    else if ((xp < 0) && (yp > 0)) result.x = result.x - 180;

		return result;
	}
	
	private static DoublePoint wgsToBessel(double longi,double lati)
	{
		DoublePoint result = new DoublePoint();
	    double ANa,ANaBes;
	    double xp,yp,zp;
	    double h,hPrev;

	    result.x=longi*0.0174532925199433;
		result.y=lati*0.0174532925199433;
	    double sinPhi = Math.sin(result.y);
	    double cosPhi = Math.cos(result.y);

	    // cartesian coordinates on the WGS84 ellipsoid
	    ANa = 6378137.0 / Math.sqrt(1 - 0.00669437999014036 * sinPhi * sinPhi);
	    // The same 1389.592 is added to the radius in xp, yp and zp, and it also seeds the height
	    // h for the loop below.
	    xp = (1389.592 + ANa) * cosPhi * Math.cos(result.x);
	    yp = cosPhi * (1389.592 + ANa) * Math.sin(result.x);

	    // datum shift WGS84 -> Bessel
	    xp = xp - 587.0;
	    yp = -16.0 + yp;
	    zp = (ANa * 0.9933056200098597 + 1389.592) * sinPhi - 393.0;

	    // This radius is computed from the WGS84 sinPhi and stays fixed for every pass of the
	    // loop.
	    ANaBes = 6377397.155 / Math.sqrt(1 - sinPhi * (0.00667437222746707 * sinPhi));

	    result.x = 57.2957795130823 * Math.atan(yp / xp);

	    // latitude on the Bessel ellipsoid, solved iteratively
	    h = 1389.592;
	    // hPrev starts 1389.592 away from h, so the loop always runs at least once.
	    hPrev = 2 * 1389.592;
	    // The loop stops once h changes by no more than 0.0001 or after 100 passes; result.y keeps
	    // the latitude from the last pass.
	    for (int i = 0; Math.abs(hPrev - h) > 0.0001 && i < 100; i++)
	    {
	        // Latitude is taken from zp over the horizontal distance, with a factor that depends
	        // on the current height estimate h.
	        result.y = Math.atan(zp / Math.sqrt(xp * xp + yp * yp) / (1 - 0.00667437222746707 * ANaBes / (ANaBes + h)));
	        double hNew = Math.sqrt(xp * xp + yp * yp) / Math.cos(result.y) - ANaBes;
	        hPrev = h;
	        h = hNew;
	    }

	    result.y = 57.2957795130823 * result.y;
	    return result;
	}
	
	/**
	 * Takes Bessel degrees and returns x easting and y northing.
	 */
	private static DoublePoint besselToGrid(double lon,double lat)
	{
	    double eq2 = 0.006719218741581;         // second eccentricity squared (Bessel)
	    double c = 6398786.847891161;           // polar radius of curvature (Bessel)
	    double rho = 57.2957795130823;
	    double KROUND = 0.0174532925199433;     // 2 pi / 360

	    double lb = lon * KROUND;
	    double bl = lat * KROUND;

	    // meridian arc coefficients
	    double A0 = (0.9949605859438142 + 0.703125*Math.pow(eq2,2) - 0.68359375*Math.pow(eq2,3)
	       + 0.67291259765625*Math.pow(eq2,4))*c;
	    // A2 to A6 weight the sine terms of the meridian arc B0; only A0 multiplies the latitude
	    // itself.
	    double A2 = (-0.0025197070280928748 + 0.46875*Math.pow(eq2,2) - 0.5126953125*Math.pow(eq2,3)
	       + 0.538330078125*Math.pow(eq2,4))*c;
	    double A4 = (0.05859375*Math.pow(eq2,2) - 0.1025390625*Math.pow(eq2,3)
	       + 0.13458251953125*Math.pow(eq2,4))*c;
	    double A6 = (-0.011393229166666666*Math.pow(eq2,3) + 0.025634765625*Math.pow(eq2,4))*c;

	    double B0 = A0*bl + A2*Math.sin(2*bl) + Math.sin(4*bl)*A4 + Math.sin(6*bl)*A6;
	    double t = Math.tan(bl);
	    double n2 = eq2*Math.pow(Math.cos(bl),2);
	    double nq = c/Math.sqrt(1+n2);
	    // Adding 1.5 before the integer division rounds to the nearest multiple of 3. For example,
	    // lon 11.6 gives (int)4.37 = 4, so 12; lon 10.4 gives (int)3.97 = 3, so 9.
	    int centralMeridian = (int)((1.5+lon)/3)*3;
	    // l0 stays in degrees. The rho powers in a2 to a5, and the 1/rho factor in a1, turn it
	    // into radians inside each term.
	    double l0 = lon-centralMeridian;

	    double a2 = 1.0/(2*Math.pow(rho,2))*nq*Math.pow(Math.cos(bl),2)*t;
	    double a4 = 1.0/(24*Math.pow(rho,4))*nq*Math.pow(Math.cos(bl),4)*t*(5-Math.pow(t,2)+9*n2);
	    // Only even powers of l0 enter the northing, so it is the same east and west of the
	    // central meridian.
	    double northing = B0 + a2*Math.pow(l0,2) + Math.pow(l0,4)*a4;

	    double a1 = 0.017453292519943302*nq*Math.cos(bl);
	    double a3 = (n2+(1-Math.pow(t,2)))*(1.0/(6*Math.pow(rho,3))*nq*Math.pow(Math.cos(bl),3));
	    double a5 = Math.pow(Math.cos(bl),5)*(nq*(1.0/(120*Math.pow(rho,5))))*(5-18*Math.pow(t,2)+Math.pow(t,4));
	    // centralMeridian/3 is the zone number: 12° adds 4000000 + 500000 to the offset along the
	    // parallel.
	    double easting = a5*Math.pow(l0,5) + (a1*l0 + Math.pow(l0,3)*a3) + (centralMeridian/3.0*1000000 + 500000);

	    DoublePoint result = new DoublePoint();
	    result.x=easting;
	    result.y=northing;
	    
	    return result;
	}

}
