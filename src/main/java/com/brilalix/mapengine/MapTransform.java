/*
 * Converts between screen pixels and geographic positions using calibration fixes that pair the
 * two. calibrate first reorders the fixes with selectFixes, copies the first two into anchors,
 * fits affine coefficients from the first three with calibrateAffine, and then derives the anchor
 * deltas and scale. geoToScreen and screenToGeo work relative to the first anchor: they go through
 * UTM easting and northing, rotate by the stored sine and cosine, and scale, returning default
 * output while the deltas are zero. forwardTransform and inverseTransform apply the fitted affine
 * coefficients instead. The conversions write to shared scratch fields, so concurrent calls on one
 * instance interfere.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.DoublePoint;
import com.brilalix.mapbase.GeoPoint;

import java.util.Vector;

public abstract class MapTransform
{

	/**
	 * geoToScreen loads the input into this field and writes recomputed UTM values here rather
	 * than into its argument.
	 */
	private GeoPoint position = new GeoPoint();
	private CoordConverter converter = new CoordConverter();

	/**
	 * Forward affine coefficients, giving screen x = scaleX*gx + crossXY*gy + offsetX and screen y
	 * = crossYX*gx + scaleY*gy + offsetY, with geo values in projectPoint units.
	 */
	protected double crossXY;
	protected double crossYX;
	protected double scaleY;
	protected double offsetX;
	protected double offsetY;
	protected double scaleX;

	/**
	 * Inverse coefficients of the same form, fitted against geo values rescaled by 100000000,
	 * which is why inverseTransform divides its result by that factor.
	 */
	protected double invScaleX,invScaleY;
	protected double invOffsetX,invOffsetY;
	protected double invCrossXY;
	protected double invCrossYX;

	/**
	 * inverseTransform returns this object and overwrites it on each call, so copy its values
	 * before calling again.
	 */
	protected  DoublePoint scratchPoint = new DoublePoint();;
	/**
	 * Calibration points; only the first three are read when calibrating, and selectFixes and
	 * sortFixesByCell reorder the list to choose them.
	 */
	public Vector<GeoFix> fixes=null;
	/**
	 * calibrate copies fixes 0 and 1 into the first two anchors. The first anchor is the origin
	 * for both conversions, and its zone is the UTM zone they use.
	 */
	public Vector<GeoFix> anchors;

	/**
	 * Geo units per screen pixel as the conversions use it: geoToScreen divides a geo offset by it
	 * and screenToGeo multiplies a pixel offset by it.
	 */
	protected double scale = 1;
	protected double angleOffset = 0;
	/**
	 * calibrate sets each delta as first anchor minus second anchor; a conversion is skipped while
	 * any delta it checks is zero.
	 */
	public int deltaScreenX, deltaScreenY;
	public int deltaGeoX, deltaGeoY;
	/**
	 * geoToScreen rotates by the first pair, and screenToGeo by the inverse pair.
	 */
	public double sinAngle,cosAngle;
	public double inverseSinAngle,inverseCosAngle;

	public String tag;
	public String label;
	public double extentX,extentY;
	public byte state = 0;
	/**
	 * Dividing by 100000000 turns the fixed-point value back into radians for Math.cos. The result
	 * is 279 times the cosine, truncated: latitude 0 gives 279, and 104719755 (60 degrees) gives
	 * 139.
	 */
	public static final int cosineScale(float latitude) { return (int)(279*Math.cos(latitude/100000000.)); }

	// Parses degrees, minutes and seconds into fixed-point units; west and south give negative values
	public static final int parseCoordinate(String s) {
		// Splits on runs of anything but digits, dots and the letters n, o, e, s, w in either
		// case, so 12°30'N becomes [12, 30, N]. A letter glued to a number stays in that token and
		// makes parseDouble throw NumberFormatException, and a leading separator leaves an empty
		// first token that also throws.
		String[] ss = s.split("[^0-9.noeswNOESW]+");
		double p = 0;
		// One degree is pi/180 times 100000000 units (1745329.25); minutes and seconds use that
		// factor divided by 60 and 3600.
		p += Double.parseDouble(ss[0])*1.7453292519943295E06;
		// Minutes are read only when there are at least three tokens and seconds only when there
		// are four, so the last token is always taken as the hemisphere: 12 30 alone yields 12
		// degrees.
		if (ss.length > 2) p += Double.parseDouble(ss[1])*29088.820866572158;
		if (ss.length > 3) p += Double.parseDouble(ss[2])*484.8136811095359;
		// Example: 10 30 S gives 17453292.52 plus 872664.63, which is negated and truncated to
		// -18325957.
		return (int)((ss[ss.length - 1].endsWith(AppState.directionWest.toLowerCase()) || ss[ss.length - 1].endsWith(AppState.directionWest) || ss[ss.length - 1].endsWith("s") || ss[ss.length - 1].endsWith("S") ? -1 : 1) * p);
	}

	/**
	 * calibrate and both conversions index anchors 0 and 1, so the owner must add at least two
	 * anchors before use.
	 */
	public MapTransform() {
		fixes = new Vector<GeoFix>();
		anchors = new Vector<GeoFix>();
	}

	public Point geoToScreen(GeoPoint aPos) {
		return geoToScreen(aPos,false,null);
	}

	public Point geoToScreen(GeoPoint aPos,Point pt)
	{
		return geoToScreen(aPos,false,pt);
	}

	/**
	 * With hiResolution the pixel result is multiplied by 100, giving hundredths of a pixel. A
	 * null pt gets a new Point. While deltaGeoX, deltaGeoY or scale is zero, pt comes back
	 * untouched, which is (0,0) if it was newly made.
	 */
	public Point geoToScreen(GeoPoint aPos, boolean hiResolution, Point pt)
	{
		double divider = hiResolution ? 100 : 1;
		if (pt == null) pt = new Point(0, 0);
		position.copyFrom(aPos);
		if ((deltaGeoX  != 0) && (deltaGeoY != 0) && (scale != 0))
		{
			// easting, northing, utmZone and utmBand hold the UTM easting, northing, zone and
			// band. They are recomputed when none is cached or the point's zone differs from the
			// first anchor's.
			if (((position.easting == 0)) || ((aPos.longitude != 0)&&(aPos.latitude != 0) && (aPos.utmZone != anchors.get(0).zone))) {
				converter.convert(aPos.latitude, aPos.longitude, (byte) anchors.get(0).zone);

				position.easting = converter.getEasting();
				position.northing = converter.getNorthing();
				position.utmZone = (short) converter.getZone();
				position.utmBand = (short) converter.getBand();
			}
			// bands up to 'M' are shifted by the false northing
			if ((position.northing >= 0) && (position.utmBand <= 77) && (position.utmBand > 0)) {
				position.northing -= 10000000.;
			}
			// Only the low 24 bits of the anchor's geoX serve as its easting, and screenToGeo uses
			// the same mask.
			double deltaX = position.easting - (anchors.get(0).geoX&0xFFFFFF);
			double deltaY = position.northing - anchors.get(0).geoY;
			// The offset is rotated, then divided by scale to get pixels. With cosAngle 1,
			// sinAngle 0, scale 2 and an easting offset of 100, pt.x lands 50 pixels right of the
			// anchor; the int cast truncates toward zero.
			double rotatedDeltaX = cosAngle*deltaX-sinAngle*deltaY;
			double rotatedDeltaY = deltaX*sinAngle+deltaY*cosAngle;
			rotatedDeltaX = rotatedDeltaX*divider/scale;
			rotatedDeltaY = rotatedDeltaY*divider/scale;
			pt.x = anchors.get(0).screenX+(int)rotatedDeltaX;
			pt.y = anchors.get(0).screenY+(int)rotatedDeltaY;
		}
		return pt;
	}

	public GeoPoint screenToGeo(Point aPos) {
		return screenToGeo(aPos, false,null);
	}

	/**
	 * The outputs are zeroed first, so while deltaScreenX or deltaScreenY is zero the result is
	 * all zeros. Pixel offsets from the first anchor are scaled to geo units, rotated by the
	 * inverse angle, truncated to whole units and added to the anchor's easting and northing.
	 */
	public GeoPoint screenToGeo(Point aPos, boolean hiResolution, GeoPoint pos)
	{
		double divider = hiResolution ? 100 : 1;
		if (pos == null) pos = new GeoPoint();
		// A new converter is made on each call, while geoToScreen reuses the converter field.
		CoordConverter coordinateMath = new CoordConverter();
		pos.longitude = 0;
		pos.latitude = 0;
		pos.easting=0;
		pos.northing=0;
		if ((deltaScreenX  != 0) && (deltaScreenY != 0))
		{
			double deltaX = (aPos.x-anchors.get(0).screenX)*scale/divider;
			double deltaY = (aPos.y-anchors.get(0).screenY)*scale/divider;

			pos.easting=anchors.get(0).geoX&0xFFFFFF;

			int rotatedDeltaX = (int)(inverseCosAngle*deltaX-inverseSinAngle*deltaY);
			pos.easting += rotatedDeltaX;

			int rotatedDeltaY = (int)(deltaX*inverseSinAngle+deltaY*inverseCosAngle);
			pos.northing=anchors.get(0).geoY;
			pos.northing += rotatedDeltaY;
			pos.utmZone = (short) anchors.get(0).zone;
			// A negative northing is moved back into the southern false-northing range and given
			// provisional band 'M' (77), otherwise 'N' (78). The band stored at the end is the one
			// setUtm reports.
			if (pos.northing < 0) { pos.northing += 10000000.; pos.utmBand = 77; }
			else pos.utmBand = 78;
			coordinateMath.setUtm(pos.easting, (byte) pos.utmZone, pos.northing, (char) pos.utmBand);

			pos.utmBand = (short) coordinateMath.getBand();
			pos.longitude = coordinateMath.getLongitude();
			pos.latitude = coordinateMath.getLatitude();
		}
		return pos;
	}

	protected boolean calibrate()
	{
		return calibrate(0,0);
	}

	/**
	 * Returns true only when selectFixes succeeds, calibrateAffine accepts the first three fixes
	 * and all four anchor deltas are nonzero. When the fit fails, the deltas and scale keep their
	 * earlier values. The anchors' zone and band are not copied here.
	 */
	protected boolean calibrate(int x, int y) {
		boolean res = false;
		if (selectFixes())
		{
			anchors.get(0).screenX = fixes.get(0).screenX;
			anchors.get(0).screenY = fixes.get(0).screenY;
			anchors.get(0).geoX = fixes.get(0).geoX;
			anchors.get(0).geoY = fixes.get(0).geoY;

			anchors.get(1).screenX = fixes.get(1).screenX;
			anchors.get(1).screenY = fixes.get(1).screenY;
			anchors.get(1).geoX = fixes.get(1).geoX;
			anchors.get(1).geoY = fixes.get(1).geoY;

			if (calibrateAffine())
			{
				deltaScreenX = anchors.get(0).screenX - anchors.get(1).screenX;
				deltaScreenY = anchors.get(0).screenY - anchors.get(1).screenY;
				deltaGeoX = anchors.get(0).geoX - anchors.get(1).geoX;
				deltaGeoY = anchors.get(0).geoY - anchors.get(1).geoY;
				res = (deltaScreenX != 0) && (deltaScreenY != 0) && (deltaGeoX != 0) && (deltaGeoY != 0);
				// scale is |deltaGeoY * 0.06378137 / deltaScreenY|, so deltaGeoY 1000000 over
				// deltaScreenY 100 gives 637.8137. When deltaScreenY is zero the division is
				// skipped and res is already false.
				scale = deltaGeoY;
				scale *= 0.06378137;
				if (deltaScreenY != 0) scale /= deltaScreenY;
				scale = Math.abs(scale);
				angleOffset = 0;
			}
		}
		return res;
	}

	/**
	 * Needs at least three fixes and then always returns true. If the order can be improved among
	 * fixes 0 to 2, it moves a crossing pair to the first two places; otherwise the order stays as
	 * it is.
	 */
	protected boolean selectFixes()
	{
		Point[] screenPos = new Point[2];
		Point[] geoPos = new Point[2];
		for (int i=0; i < 2; i++) { screenPos[i] = new Point(); geoPos[i] = new Point(); }
		boolean result = true;
		if (fixes.size()<3) result = false;
		else
		{
			screenPos[0].x = fixes.get(0).screenX;
			screenPos[0].y = fixes.get(0).screenY;
			geoPos[0].x = fixes.get(0).geoX;
			geoPos[0].y = fixes.get(0).geoY;
			screenPos[1].x = fixes.get(1).screenX;
			screenPos[1].y = fixes.get(1).screenY;
			geoPos[1].x = fixes.get(1).geoX;
			geoPos[1].y = fixes.get(1).geoY;
			if (!isCrossing(screenPos[0],geoPos[0],screenPos[1],geoPos[1]))
			{
				screenPos[0].x = fixes.get(2).screenX;
				screenPos[0].y = fixes.get(2).screenY;
				geoPos[0].x = fixes.get(2).geoX;
				geoPos[0].y = fixes.get(2).geoY;
				if (isCrossing(screenPos[0],geoPos[0],screenPos[1],geoPos[1]))
				{
					try
					{
						// Swaps fixes 0 and 2: [f0,f1,f2] becomes [f1,f2,f0] and then [f2,f1,f0],
						// so the crossing pair f2,f1 leads.
						GeoFix fix = fixes.remove(0);
						fixes.add(2, fix);
						fix = fixes.remove(0);
						fixes.add(1, fix);
					}
					catch (IndexOutOfBoundsException e) {}
				}
				else
				{
					screenPos[0].x = fixes.get(0).screenX;
					screenPos[0].y = fixes.get(0).screenY;
					geoPos[0].x = fixes.get(0).geoX;
					geoPos[0].y = fixes.get(0).geoY;
					screenPos[1].x = fixes.get(2).screenX;
					screenPos[1].y = fixes.get(2).screenY;
					geoPos[1].x = fixes.get(2).geoX;
					geoPos[1].y = fixes.get(2).geoY;
					if (isCrossing(screenPos[0],geoPos[0],screenPos[1],geoPos[1]))
					{
						try {
							// Moves fix 2 to the front, so [f0,f1,f2] becomes [f2,f0,f1] and the
							// crossing pair leads; isCrossing gives the same answer for either
							// order of a pair.
							GeoFix fix = fixes.remove(2);
							fixes.add(0, fix);
						}
						catch (IndexOutOfBoundsException e) {}
					}
				}
			}
		}
		return result;
	}

	// Moves three fixes lying in matching cells of a 3x3 grid over the w x h area to the front
	boolean sortFixesByCell(int w, int h)
	{
		// Lookup tables indexed by grid cell. Cell 4, the centre, is -1 in zoneIndex, so a fix
		// there is never chosen.
		int[] zoneIndex = {0,2,1,1,-1,0,2,0,3};
		int[] secondIndex = {0,3,1,3,-1,2,2,1,3};
		int startIndex=0;
		boolean res = false;
		GeoFix fix;
		GeoFix[] chosenFixes = {null,null,null};
		int zone=-1;
		try
		{

			for (;;)
			{
				chosenFixes[2]=chosenFixes[1]=chosenFixes[0]=null;
				for (int i=startIndex; i<fixes.size(); i++)
				{
					fix = fixes.get(i);
					// Integer cell in row-major order: w = h = 300 and screen (250, 120) give 2 +
					// 1*3 = 5. Coordinates outside 0..w-1 or 0..h-1 can index past the tables, and
					// the caught exception ends the method with false. w and h must be nonzero.
					int cell = fix.screenX*3/w+fix.screenY*3/h*3;
					if (zoneIndex[cell]!=-1)
					{
						zone = zoneIndex[cell];
						chosenFixes[0]=fix;
						break;
					}
				}
				fix = fixes.get(0);

				// Scans from the start for two more fixes whose cell maps to the same group
				// through either table, restarting at index 0 after each match. Running past the
				// end throws, which ends the search with false.
				for (int i=1, j=0; i<3;)
				{
					fix = fixes.get(j);
					int fixZone = fix.screenX*3/w+fix.screenY*3/h*3;

					if ((fix!=chosenFixes[0])&&(fix!=chosenFixes[1])&&(zoneIndex[fixZone]!=-1)&&((zoneIndex[fixZone]==zone)||(secondIndex[fixZone]==zone)))
					{
						chosenFixes[i]=fix;
						fix = fixes.get(0);
						i++;
						j=0;
					}
					else j++;
				}

				if (chosenFixes[2]!=null)
				{
					// Moves the three chosen fixes to indexes 0, 1 and 2, in the order they were
					// found.
					for (int i=0; i<3; i++)
					{
						fixes.remove(chosenFixes[i]);
						fixes.add(i,chosenFixes[i]);
					}
					res = true;
					break;
				}
				startIndex++;
			}
		}
		catch (IndexOutOfBoundsException e) {}
		return res;
	}

	/**
	 * A bubble pass that drops duplicates (by sameFix) once they become neighbours. From index
	 * thisIndex on, it also moves fixes that are farther from (x, y) toward the end.
	 */
	protected void sortFixes(int thisIndex, int x, int y)
	{
		int size = fixes.size();
		for (int i=0; i<size-1; i++)
		{
			if (size == 0) break;
			for (int j=0; j<size-1-i; j++)
			{
				if (sameFix(fixes.get(j),fixes.get(j+1)))
				{
					fixes.remove(j+1);
					size--;
				}
				else if (j>=thisIndex)
				{
					if (isFarther(x,y,j))
					{
						GeoFix fix = fixes.remove(j);
						fixes.add(j+1,fix);
					}
				}
			}
		}
	}

	/**
	 * Compares squared distances, so no square root is needed. A tie returns false and leaves the
	 * pair in place. The squares are ints, so offsets beyond about 46340 pixels overflow.
	 */
	boolean isFarther(int x, int y, int index)
	{
		GeoFix fix1 =  fixes.get(index);
		int i1 = (x - fix1.screenX) * (x - fix1.screenX) + (y - fix1.screenY) * (y - fix1.screenY);
		GeoFix fix2 =  fixes.get(index + 1);
		int i2 = (x - fix2.screenX) * (x - fix2.screenX) + (y - fix2.screenY) * (y - fix2.screenY);
		return (i1 > i2);
	}

	/**
	 * Zone and band are ignored, so fixes that differ only there count as the same.
	 */
	boolean sameFix(GeoFix p1, GeoFix p2)
	{
		return (p1.screenX == p2.screenX) && (p1.screenY == p2.screenY) && (p1.geoX == p2.geoX) && (p1.geoY == p2.geoY);
	}

	double getScale()
	{
		return scaleAt(0,0);
	}

	double scaleAt(int x, int y)
	{
		return scale;
	}

    /**
     * True when the screen and geo differences agree in sign on both axes; a zero difference on
     * either axis gives false. The double cast keeps the products from overflowing int. Example:
     * screen dx 10 with geo dx 500 gives 5000, but screen dy -3 with geo dy 200 gives -600, so the
     * result is false.
     */
    public boolean isCrossing(Point aScreen0, Point aGeo0, Point aScreen1, Point aGeo1)
    {
        double d1 = (aScreen0.x-aScreen1.x)*(double)(aGeo0.x-aGeo1.x);
        double d2 = (aScreen0.y-aScreen1.y)*(double)(aGeo0.y-aGeo1.y);
        return((d1 > 0) && (d2>0));
    }

	/**
	 * Fits each axis separately from fixes 0 and 1, with no cross terms, and always returns true.
	 * If the two fixes share an x or y, a divisor becomes zero, which in double arithmetic gives
	 * infinite or NaN coefficients rather than an exception.
	 */
	protected boolean calibrateLinear()	{
		DoublePoint geo[] = new DoublePoint[2];
		DoublePoint screen[] = new DoublePoint[2];
		for (int i=0; i < geo.length; i++) { geo[i] = new DoublePoint(); screen[i] = new DoublePoint(); }
		geo[0].x = fixes.get(0).geoX;
		geo[0].y = fixes.get(0).geoY;
		projectPoint(geo[0]);
		geo[1].x = fixes.get(1).geoX;
		geo[1].y = fixes.get(1).geoY;
		projectPoint(geo[1]);

		screen[0].x = fixes.get(0).screenX;
		screen[0].y = fixes.get(0).screenY;
		screen[1].x = fixes.get(1).screenX;
		screen[1].y = fixes.get(1).screenY;

		crossXY=0;
		scaleX = (screen[1].x-screen[0].x)/(geo[1].x-geo[0].x);
		offsetX = screen[0].x-scaleX*geo[0].x;
		scaleY = (screen[1].y-screen[0].y)/(geo[1].y-geo[0].y);
		crossYX=0;
		offsetY = screen[0].y-scaleY*geo[0].y;

		geo[0].x *= 100000000;
		geo[0].y *= 100000000;
		geo[1].x *= 100000000;
		geo[1].y *= 100000000;

		invCrossXY=0;
		invScaleX = (geo[1].x-geo[0].x)/(screen[1].x-screen[0].x);
		invOffsetX = geo[0].x-invScaleX*screen[0].x;
		invScaleY = (geo[1].y-geo[0].y)/(screen[1].y-screen[0].y);
		invCrossYX=0;
		invOffsetY = geo[0].y-invScaleY*screen[0].y;
		return true;
	}

	/**
	 * Solves the six forward coefficients from fixes 0 to 2 by combining pairwise differences,
	 * then the six inverse ones the same way with screen and geo swapped. If the check fails it
	 * returns false and keeps all earlier coefficients.
	 */
	protected boolean calibrateAffine()	{
		DoublePoint geo[] = new DoublePoint[3];
		DoublePoint screen[] = new DoublePoint[3];
		for (int i=0; i < geo.length; i++) { geo[i] = new DoublePoint(); screen[i] = new DoublePoint(); }
		geo[0].x = fixes.get(0).geoX;
		geo[0].y = fixes.get(0).geoY;
		projectPoint(geo[0]);
		geo[1].x = fixes.get(1).geoX;
		geo[1].y = fixes.get(1).geoY;
		projectPoint(geo[1]);
		geo[2].x = fixes.get(2).geoX;
		geo[2].y = fixes.get(2).geoY;
		projectPoint(geo[2]);
		screen[0].x = fixes.get(0).screenX;
		screen[0].y = fixes.get(0).screenY;
		screen[1].x = fixes.get(1).screenX;
		screen[1].y = fixes.get(1).screenY;
		screen[2].x = fixes.get(2).screenX;
		screen[2].y = fixes.get(2).screenY;

		// no two points may share a coordinate, otherwise the system is singular
		boolean valid = true;
		for (int i=0; i < 2; i++)
		{
			for (int j=i+1; j < 3; j++)
			{
				if (geo[i].x==geo[j].x) valid=false;
				if (geo[i].y==geo[j].y) valid=false;
				if (screen[i].x==screen[j].x) valid=false;
				if (screen[i].y==screen[j].y) valid=false;
			}
		}
		if (valid)
		{
			// crossXY combines the 1-2 and 0-1 difference equations so that scaleX cancels. scaleX
			// and offsetX then follow by substituting back into points 0 and 1.
			crossXY= (screen[2].x-screen[1].x)/(geo[2].y-geo[1].y-(geo[2].x-geo[1].x)*(geo[1].y-geo[0].y)/(geo[1].x-geo[0].x));
			crossXY-= (screen[1].x-screen[0].x)/((geo[1].x-geo[0].x)*(geo[2].y-geo[1].y)/(geo[2].x-geo[1].x)-(geo[1].y-geo[0].y));

			scaleX = (screen[1].x-screen[0].x-crossXY*(geo[1].y-geo[0].y))/(geo[1].x-geo[0].x);

			offsetX = screen[0].x-scaleX*geo[0].x-crossXY*geo[0].y;

			scaleY = (screen[2].y-screen[1].y)/(geo[2].y-geo[1].y-(geo[2].x-geo[1].x)*(geo[1].y-geo[0].y)/(geo[1].x-geo[0].x));
			scaleY-= (screen[1].y-screen[0].y)/((geo[1].x-geo[0].x)*(geo[2].y-geo[1].y)/(geo[2].x-geo[1].x)-(geo[1].y-geo[0].y));

			crossYX= (screen[1].y-screen[0].y-scaleY*(geo[1].y-geo[0].y))/(geo[1].x-geo[0].x);

			offsetY = screen[0].y-crossYX*geo[0].x-scaleY*geo[0].y;

			geo[0].x *= 100000000;
			geo[0].y *= 100000000;
			geo[1].x *= 100000000;
			geo[1].y *= 100000000;
			geo[2].x *= 100000000;
			geo[2].y *= 100000000;

			invCrossXY= (geo[2].x-geo[1].x)/(screen[2].y-screen[1].y-(screen[2].x-screen[1].x)*(screen[1].y-screen[0].y)/(screen[1].x-screen[0].x));
			invCrossXY-= (geo[1].x-geo[0].x)/((screen[1].x-screen[0].x)*(screen[2].y-screen[1].y)/(screen[2].x-screen[1].x)-(screen[1].y-screen[0].y));

			invScaleX = (geo[1].x-geo[0].x-invCrossXY*(screen[1].y-screen[0].y))/(screen[1].x-screen[0].x);

			invOffsetX = geo[0].x-invScaleX*screen[0].x-invCrossXY*screen[0].y;

			invScaleY = (geo[2].y-geo[1].y)/(screen[2].y-screen[1].y-(screen[2].x-screen[1].x)*(screen[1].y-screen[0].y)/(screen[1].x-screen[0].x));
			invScaleY-= (geo[1].y-geo[0].y)/((screen[1].x-screen[0].x)*(screen[2].y-screen[1].y)/(screen[2].x-screen[1].x)-(screen[1].y-screen[0].y));

			invCrossYX= (geo[1].y-geo[0].y-invScaleY*(screen[1].y-screen[0].y))/(screen[1].x-screen[0].x);

			invOffsetY = geo[0].y-invCrossYX*screen[0].x-invScaleY*screen[0].y;

		}
		return valid;
	}

	protected DoublePoint inverseTransform(DoublePoint aPoint)
	{
		scratchPoint.x = invScaleX*aPoint.x+invCrossXY*aPoint.y+invOffsetX;
		scratchPoint.y = invCrossYX*aPoint.x+invScaleY*aPoint.y+invOffsetY;
		scratchPoint.x /= 100000000;
		scratchPoint.y /= 100000000;
		return scratchPoint;
	}

	/**
	 * Calibration passes every fix's geo value through this before fitting, so the forward
	 * coefficients expect input in its output units: the fixed-point value divided by 100000000.
	 */
	protected void projectPoint(DoublePoint aPoint)
	{
		aPoint.x /= 100000000;
		aPoint.y /= 100000000;
	}

	/**
	 * Writes the result into aPoint and returns it; the input must be in projectPoint units.
	 */
	protected DoublePoint forwardTransform(DoublePoint aPoint)
	{
		double newA = scaleX*aPoint.x+crossXY*aPoint.y+offsetX;
		double newB = crossYX*aPoint.x+scaleY*aPoint.y+offsetY;
		aPoint.x = newA;
		aPoint.y = newB;
		return aPoint;
	}

	protected void wrapLongitude(double aGeoX)
	{
		if (fixes.get(0).geoX > CoordinateMath.toFixedCoordinate(165f,0f,0f) &&
				aGeoX < CoordinateMath.toFixedCoordinate(0f,0f,0f)
				)
		{
			double wrapped = CoordinateMath.toFixedCoordinate(360f,0f,0f) + aGeoX;
		}
		else if (fixes.get(0).geoX < CoordinateMath.toFixedCoordinate(-165f,0f,0f) &&
				aGeoX > CoordinateMath.toFixedCoordinate(0f,0f,0f)
				)
		{
			double wrapped = CoordinateMath.toFixedCoordinate(-360f,0f,0f) + aGeoX;
		}
	}
}
