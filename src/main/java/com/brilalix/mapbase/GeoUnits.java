/*
 * Formats and parses values for display according to AppState.unitSystem (0 metric, 1 imperial,
 * anything else nautical) and AppState.coordinateFormat, and picks round axis and scale-bar steps.
 * Coordinates are integers in fixed-point units where 1.7453292519943295E06 units make a degree,
 * so 1E8 units make a radian; the same factors convert in both parsing and formatting. Distances
 * come from a flat approximation or a great-circle formula, chosen through a static flag that
 * distanceBetween switches as results cross 100000 m. Unit-dependent methods read AppState on
 * every call, so a unit change applies to the next call.
 */
package com.brilalix.mapbase;

import android.content.Context;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;

import java.util.Locale;

/**
 * 
 * GeoUnits - functions of geographical object conversion
 *
 */
public class GeoUnits
{
/*
 *	coordinates functions
 */

	private static final float[] scaleSteps = new float[] {7.5f,5.0f,4.0f,2.5f,2.0f,1.0f};
	/**
	 * parseCoordinate passes these to FileUtils.getToken with token indexes 0, 1 and 2 for
	 * degrees, minutes and seconds.
	 */
	private static final char[] dmsSymbols = new char[] {' ','\u00B0','*','d','D','g','G','(',')','m','M','\'','"','E','O','W','N','S','e','o','w','n','s'};
	private static final char[] numericChars = new char[] {' ','0','1','2','3','4','5','6','7','8','9','-','.',',','+'};
	private static final char[] digitChars = new char[] {' ','0','1','2','3','4','5','6','7','8','9'};
	/**
	 * Keeps "nm" until loadUnitStrings replaces it with the string resource; getDistanceUnit,
	 * formatDistanceDouble and formatNauticalDistance all read it.
	 */
	public static String nauticalMileUnit = "nm";
	
	public static void loadUnitStrings(Context context){
		nauticalMileUnit = context.getString(R.string.nautical_mile);
	}
	
	/**
	 * Returns the next larger value of the form step times a power of ten. For 3700: n = 3, d1 =
	 * 1000, d2 = 3.7; the loop stops at 2.5 (n = 3) and multiplies by scaleSteps[2] = 4, giving
	 * 4000. If d2 is at least 7.5, n stays 0 and the result is the next power of ten. Below 1,
	 * log10 truncates toward zero, so n ends at 6 and the result is 1.
	 */
	public static float niceStep(float d)
	{
		int n = (int)Math.log10(d);
		float d1 = (float)Math.pow(10, n);
		float d2 = d/d1;
		for (n = 0; n < 6; n++)
		{
			if (d2 < scaleSteps[n]) continue;
			break;
		}
		if (n == 0) 
			d1 *= 10;
		else if (n != 6)
			  d1 *= scaleSteps[n-1];
		return d1;
	}


    /**
     * Sets five divisions, rounds the span up to a nice value, snaps min down to a multiple of one
     * division, then recomputes the span from the new min. For min 3 and max 97: span 94 gives d2
     * = 9.4, so d1 = 100 and m = 20; min becomes 0, the new span 97 again gives 100, and max
     * becomes 100.
     */
    public static void computeAxisRange(AxisRange ar)
    {

        float[] values = new float[] { 8, 6, 5, 4, 3, 2.5f, 2, 1.5f, 1.2f, 1 };
        int[] parts = new int[] { 4, 3, 5, 4, 3, 5, 4, 3, 3, 5 };

        float d;
        float d1;
        float d2;
        int n,m;
        ar.divisions = 5;
  
        // With an empty span, divisions is already 5 and both bounds are left unchanged.
        if (ar.min == ar.max) return;

        d = ar.max - ar.min;
 		n = (int)Math.log10(d);
		d1 = (float)Math.pow(10, n);
		d2 = d/d1;
		for (n = 0; n < values.length; n++)
		{
			if (d2 < values[n]) continue;
			break;
		}
		if (n == 0) 
			d1 *= 10;
		else if (n != values.length)
		{
				d1 *= values[n-1];
				ar.divisions = parts[n-1];
		}
		 
		 m = (int)(d1/ar.divisions);
		
		 // Guards the following modulo operations against a zero divisor.
		 if (m == 0) return;
 
		 // Java's % keeps the dividend's sign, so a negative min needs an extra step: min -7 with
		 // m 5 gives remainder -2, and min becomes -7 - (5 - 2) = -10.
		 if (ar.min % m < 0)
			ar.min -=  m + ar.min % m;
		 else
		    ar.min -= ar.min % m;
 
        // Lowering min widens the range, so the nice span and the division count are chosen again
        // before max is set.
        d = ar.max - ar.min;
		n = (int)Math.log10(d);
		d1 = (float)Math.pow(10, n);
		d2 = d/d1;
		for (n = 0; n < values.length; n++)
		{
			if (d2 < values[n]) continue;
			break;
		}
		if (n == 0) 
			d1 *= 10;
		else if (n != values.length)
		{
				d1 *= values[n-1];
				ar.divisions = parts[n-1];
		}

		 m = (int)(d1/ar.divisions);

		 // The new max is min plus the nice span, so the range starts on a division boundary.
		 ar.max = (int)d1 + ar.min;
     }

     /**
      * Keeps the caller's ar.divisions and uses steps from 7.5 down to 1.
      */
     public static void computeAxisRangeDefault(AxisRange ar)
     {
    	 float values[] = new float[] { 7.5f, 5.0f, 4.0f, 3.0f, 2.5f, 2.0f, 1.5f, 1.0f };
    	 computeAxisRangeWithSteps(ar,values);
     }
     
     /**
      * Works on the size of one division: it picks the next larger value from values (expected in
      * descending order, with 1 last) times a power of ten, snaps min down to a multiple of it,
      * then repeats the choice for the widened range. For min 13, max 87 and 4 divisions: 18.5
      * gives a step of 20 and min 0; then 87/4 = 21.75 gives 25, so max = 25*4 = 100.
      */
     public static void computeAxisRangeWithSteps(AxisRange ar, float[] values)
     {        
         float d;
         float d1;
         float d2;
         int n,m;
         
         if ((ar.min == ar.max)||(ar.min == Integer.MAX_VALUE)) return;

         d = (ar.max - ar.min)/(float)ar.divisions;
         n = (int)Math.log10(d);
         d1 = (float)Math.pow(10, n);
         d2 = d/d1;
         for (n = 0; n < values.length; n++)
         {
                 if (d2 < values[n]) continue;
                 break;
         }
         if (n == 0)
                 d1 *= 10;
         else if (n != values.length)
                 d1 *= values[n-1];

         // The negative branch moves min down to the next multiple, as in computeAxisRange.
         if (ar.min % (int)d1 < 0)
                 ar.min -= (int)d1 + ar.min % (int)d1;
         else
                 ar.min -= ar.min % (int)d1;

         d = (ar.max - ar.min)/(float)ar.divisions;
         n = (int)Math.log10(d);
         d1 = (float)Math.pow(10, n);
         d2 = d/d1;
         for (n = 0; n < values.length; n++)
         {
                 if (d2 < values[n]) continue;
                 break;
         }
         if (n == 0)
                 d1 *= 10;
         else if (n != values.length)
                 d1 *= values[n-1];

         // max is set from the second step so that all divisions are equal and whole.
         m = (int)(d1*ar.divisions);

         ar.max = m + ar.min;
     }


    /**
     * unitSystem 0 is metric, 1 imperial, anything else nautical. speed is in tenths of km/h and
     * each limit is 10 in the display unit: 10 mph is about 161 and 10 kn about 185.
     */
    public static boolean isSingleDigitSpeed(int speed)
	{
	    if (AppState.unitSystem == 0)
	    	return speed < 100;
	    else if (AppState.unitSystem == 1)
	    	return speed < 161;
	    else
	    	return speed < 185;
	}

     
	/**
	 * speed is in tenths of km/h, and "uu" in format is replaced with the unit label. For speed
	 * 1000 (100 km/h), imperial gives 100000/1609 ≈ 62.2 mph and nautical gives 100000/1852 ≈ 54.0
	 * kn.
	 */
	public static String formatSpeed(String format, int speed)
	{
		float kmh = speed/10.0f;
		float out =  kmh;
	    if (AppState.unitSystem == 0)
	    	out = kmh;
	    else if (AppState.unitSystem == 1)
	    	out = 1000*kmh/1609;
	    else
	    	out = 1000*kmh/1852;
		
	    if (AppState.unitSystem == 0)
	    	return String.format(format.replace("uu","km/h"), out);
	    else if (AppState.unitSystem == 1)
	    	return String.format(format.replace("uu","mph"), out);
	    else
	    	return String.format(format.replace("uu","kn"), out);
	}
	
	/**
	 * Non-metric systems print feet: altitude/0.3048 is rounded by adding 0.5 before the int cast,
	 * so 100 gives 328ft.
	 */
	public static String formatAltitude(int altitude)
	{
	    if (AppState.unitSystem == 0)
	    	return String.format("%dm", altitude);
	    else
	    	return String.format("%dft", (int)(altitude*100.0f/30.48f + 0.5f));
	}


	public static String formatDistance(float distance)
	{
		return formatDistanceFloat(distance, "%.1fuu");
	}

	/**
	 * Only the metric branch uses format; every other unit system prints whole feet, so 10 gives
	 * 32.8 + 0.5, truncated to 33ft.
	 */
	public static String formatDistanceFloat(float distance,String format)
	{
	    if (AppState.unitSystem == 0)
	    	return String.format(format.replace("uu","m"),distance);
	    else
	    	return String.format("%dft", (int)(100*distance/30.48f + 0.5f));
	}
	
	public static String getDistanceUnit()
	{
	    if (AppState.unitSystem == 0)
	    	return "km";
	    else if (AppState.unitSystem == 1)
	    	return "mi";
	    else
	    	return nauticalMileUnit;
	}
	
	public static String getSpeedUnit()
	{
	    if (AppState.unitSystem == 0)
	    	return "km/h";
	    else if (AppState.unitSystem == 1)
	    	return "mph";
	    else
	    	return "kn";
	}
	
	public static String getAltitudeUnit() 
	{
	    if (AppState.unitSystem == 0)
	    	return "m";
	    else
	    	return "ft";
	}
	

	/**
	 * A format containing ".0f" prints the raw value with an "m" label in every unit system.
	 * Otherwise the value is converted to km, mi or the nautical unit, and the equivalent of 0.5 m
	 * (0.5/1000, 0.5/1609.344, 0.5/1852) is added before formatting.
	 */
	public static String formatDistanceDouble(String format, double distance)
	{
	    if (AppState.unitSystem == 0)
	    	if (format.contains(".0f"))
	    		return String.format(format.replace("uu","m"), distance);
	    	else 
	    		return String.format(format.replace("uu","km"),(distance/1000+0.0005));
	    else if (AppState.unitSystem == 1)
	    	if (format.contains(".0f"))
	    		return String.format(format.replace("uu","m"), distance);
	    	else
	    		return String.format(format.replace("uu","mi"),(distance/1609.344f + 0.00031068559724982566d));
	    else
	    	if (format.contains(".0f"))
	    		return String.format(format.replace("uu","m"), distance);
	    	else
	    		return String.format(format.replace("uu",nauticalMileUnit),(distance/1852.0d + 0.0002699784017278618d));
	}
	
	
	public static String formatLatitude(int latitude)
	{
		return formatLatitudeWithFormat(latitude,4,AppState.coordinateFormat);
	}

	public static String formatLatitudeWithPrecision(int latitude,int precision)
	{
		return formatLatitudeWithFormat(latitude,precision,AppState.coordinateFormat);
	}

	/**
	 * Format 0 is decimal degrees, format 1 is degrees with decimal minutes (2, 3 or otherwise 4
	 * decimals), and any other format is degrees, minutes and seconds. The sign becomes N or S,
	 * and the magnitude is split using the per-degree, per-minute and per-second unit factors.
	 */
	public static String formatLatitudeWithFormat(int latitude,int precision, int format)
	{
	        if (format == 0) // decimal
	        {
	        	return formatLatitudeDecimal(latitude,precision);
	        }
	    	
	        String h;
	    	if (latitude < 0) 
	    	{
	    		h = "S";
	    		latitude = -latitude;
	    	}
	    	else
	    		h = "N";
	        // fixed-point coordinate units per degree, minute and second
	        int degrees = 0;
	        // Adding 0.5 rounds to the nearest unit before truncating. For example, 79412481 (45.5
	        // degrees) gives degrees = 45, minutes = 30, decimalMinutes = 30.0 and seconds near 0.
	        degrees = (int)((latitude+0.5)/1.7453292519943295E06);
			int minutes = 0;
	        // Whole minutes are counted from the total and the degrees already counted are
	        // removed, giving 0..59.
	        minutes  = (int)((latitude+0.5)/29088.820866572158) - degrees*60;
	        double decimalMinutes = 0.0;
	        decimalMinutes  = (latitude+0.5)/29088.820866572158 - degrees*60;
	        float seconds = 0.0f;
	        // Seconds are what remains after whole degrees and minutes, as a float that keeps its
	        // fraction for the two-decimal output.
	        seconds = (float)((latitude+0.5)/484.8136811095359) - degrees*3600 - minutes*60;

			if (format == 1) // minutes
			{
				if (precision == 2)
					return String.format("%d\u00B0%05.2f\'%s", degrees, decimalMinutes, h);
				else if (precision == 3)
					return String.format("%d\u00B0%06.3f\'%s", degrees, decimalMinutes, h);
				else
		        return String.format("%d\u00B0%07.4f\'%s", degrees, decimalMinutes, h);
			}
			else
			{
				// Locale.ENGLISH forces a point as the decimal separator; the branches without a
				// locale follow the default locale.
				if (precision < 10)
		            return String.format("%d\u00B0%02d\'%02.0f\"%s", degrees, minutes, seconds, h);
				else
					return String.format(Locale.ENGLISH, "%d\u00B0%02d\'%.2f\"%s", degrees, minutes, seconds, h);
			}
	}

	/**
	 * Precision above 3 gives seven decimals in the default locale, precision 0 gives seven
	 * decimals in Locale.ENGLISH, and any other value gives six decimals.
	 */
	public static String formatLatitudeDecimal(int latitude, int precision)
	{
    	String h;
    	if (latitude < 0) 
    	{
    		h = "S";
    		latitude = -latitude;
    	}
    	else
    		h = "N";
        
        double f1 = (latitude+0.5)/1.7453292519943295E06;
		if (precision > 3)
        	return String.format("%.7f\u00B0%s", f1, h);
		else if (precision == 0)
        	return String.format(Locale.ENGLISH, "%.7f\u00B0%s", f1, h);
		else
        	return String.format("%.6f\u00B0%s", f1, h);
	}

	
	public static String formatLongitude(int longitude)
	{
		return formatLongitudeWithFormat(longitude,4,AppState.coordinateFormat);
	}
	
	public static String formatLongitudeWithPrecision(int longitude,int precision)
	{
			return formatLongitudeWithFormat(longitude,precision,AppState.coordinateFormat);
	}

	/**
	 * A single ±360° shift brings longitudes just past ±180° back into range before the hemisphere
	 * is chosen.
	 */
	public static String formatLongitudeWithFormat(int longitude,int precision,int format)
	{
		if (longitude > CoordinateMath.toFixedCoordinate(180.0f,0.0f,0.0f)) 
			longitude += CoordinateMath.toFixedCoordinate(-360.0f, 0.0f, 0.0f);
		else if (longitude < CoordinateMath.toFixedCoordinate(-180.0f, 0.0f, 0.0f)) 
			longitude += CoordinateMath.toFixedCoordinate(360.0f,0.0f,0.0f);
		
		
    	if (format == 0) // decimal
        {
        	return formatLongitudeDecimal(longitude,precision);
        }
    	
        String h;
    	if (longitude < 0) 
    	{
    		// Precision 10 uses the fixed letters E and W; other precisions use the AppState
    		// direction strings.
    		if (precision == 10)
                h = "W";
            else
            	h = AppState.directionWest;
    		longitude = -longitude;
    	}
    	else
      	{
    		if (precision == 10)
                h = "E";
            else
            	h = AppState.directionEast;
    	}
        // fixed-point coordinate units per degree, minute and second
        int degrees = 0;
        degrees = (int)((longitude+0.5)/1.7453292519943295E06);
		int minutes = 0;
        minutes  = (int)((longitude+0.5)/29088.820866572158) - degrees*60;
        double decimalMinutes = 0.0;
        decimalMinutes  = (longitude+0.5)/29088.820866572158 - degrees*60;
        float seconds = 0.0f;
        seconds = (float)((longitude+0.5)/484.8136811095359) - degrees*3600 - minutes*60;

		if (format == 1) // minutes
		{
			if (precision == 2)
				return String.format("%d\u00B0%05.2f\'%s", degrees, decimalMinutes, h);
			else if (precision == 3)
				return String.format("%d\u00B0%06.3f\'%s", degrees, decimalMinutes, h);
			else
	        return String.format("%d\u00B0%07.4f\'%s", degrees, decimalMinutes, h);
		}
		else
		{
			if (precision < 10)
	            return String.format("%d\u00B0%02d\'%02.0f\"%s", degrees, minutes, seconds, h);
			else
		        return String.format(Locale.ENGLISH, "%d\u00B0%02d\'%.2f\"%s", degrees, minutes, seconds, h);
		}
	}
	
	/**
	 * Unlike the DMS path, every precision here labels the hemisphere with the AppState direction
	 * strings.
	 */
	public static String formatLongitudeDecimal(int longitude, int precision)
	{
     	String h;
    	if (longitude < 0) 
    	{
    		h = AppState.directionWest;
    		longitude = -longitude;
    	}
       	else
    		h = AppState.directionEast;
        
        double f1 = (longitude+0.5)/1.7453292519943295E06;
		if (precision > 3)
        	return String.format("%.7f\u00B0%s", f1, h);
		else if (precision == 0)
        	return String.format(Locale.ENGLISH, "%.7f\u00B0%s", f1, h);
		else
        	return String.format("%.6f\u00B0%s", f1, h);
	}
	

	
	private static boolean containsCoordinateSeparator(String value)
	{
		// A point after the fifth character is the decimal point of the compact form's minutes.
		return value.contains("\u00B0") || value.contains("\'") || value.contains("\"") || value.contains(",") || (value.indexOf('.') >= 0 && value.indexOf('.') < 5);
	}

	/**
	 * A value with no separator that starts with a hemisphere letter is read in compact form. Any
	 * other value is split into up to three tokens (degrees, minutes, seconds) and summed in
	 * fixed-point units; it is made negative when it contains S, W or AppState.directionWest in
	 * either case.
	 */
	public static int parseCoordinate(String value)
	{
		int r;
		boolean compactForm = !containsCoordinateSeparator(value);
		if (compactForm && ((value.startsWith("N") ||(value.startsWith("n")) ||
				(value.startsWith("S")) ||(value.startsWith("s")) ||
				(value.startsWith("W")) ||(value.startsWith("w")) ||
				(value.startsWith("O")) ||(value.startsWith("o")) ||
				(value.startsWith("E")) ||(value.startsWith("e"))
				)))
			r =  parseCompactCoordinate(value);
		else
		{
			// Commas become points so that Double.parseDouble accepts decimal commas.
			if (value.contains(",")) value = value.replace(",", ".");
			
			double degrees = 0;
			double minutes = 0;
			double seconds = 0;
			// The first failing token stops the parsing; parts already read keep their values and
			// the rest stay 0.
			try
			{
		        degrees = Double.parseDouble(FileUtils.getToken(value, 0, GeoUnits.dmsSymbols));
		        minutes = Double.parseDouble(FileUtils.getToken(value, 1, GeoUnits.dmsSymbols));
		        seconds = Double.parseDouble(FileUtils.getToken(value, 2, GeoUnits.dmsSymbols));
			}
			catch (Exception e)
			{
				
			}
			
	        // The sum is truncated toward zero: 45° 30' gives 45*1745329.25 + 30*29088.82 ≈
	        // 79412481.
	        r = (int)(minutes*29088.820866572158+degrees*1.7453292519943295E06+seconds*484.8136811095359);
	        // The test looks anywhere in the string, not only at the first character.
	        if (value.contains("S") ||  value.contains("s") || value.contains("W") ||  value.contains("w") ||
	        		value.contains(AppState.directionWest) || value.contains(AppState.directionWest.toLowerCase()))
	        	r = -r;
	    }
        return r;
	}
	
	/**
	 * W, O and E prefixes take three degree digits and N or S take two; the rest is decimal
	 * minutes. For example, "N4530.5" gives 45*1745329.25 + 30.5*29088.82 ≈ 79427025, and a W or S
	 * prefix negates the result.
	 */
	private static int parseCompactCoordinate(String value)
	{
        double result = 0;
        try {
			result = 0;
	        double minutes = 0;
	        String degreeText = null;
	        String minuteText = null;

			if ((value.startsWith("W")) ||(value.startsWith("w")) ||
					(value.startsWith("O")) ||(value.startsWith("o")) ||
					(value.startsWith("E")) ||(value.startsWith("e")))
			{
				degreeText = value.substring(1, 4);
		        minuteText = value.substring(4);
			}
			else
			{
				degreeText = value.substring(1, 3);
		        minuteText = value.substring(3);
			}
			
	        result = Double.parseDouble(degreeText);
	        result *= 1.7453292519943295E06;
	        minutes = Double.parseDouble(minuteText);
	        result += minutes*29088.820866572158;

			if ((value.startsWith("W")) ||(value.startsWith("w")) ||
			    (value.startsWith("S")) ||(value.startsWith("s")))
	        	result = -result;
		}
        catch (Exception x)
        {
        	;
        }
		// If parsing fails after the degrees were read, that partial, unsigned value is returned;
		// an earlier failure returns 0.
		return (int)result;
	}
	
	/**
	 * Hours are not wrapped, so 3725 gives "1:02:05" and 90000 gives "25:00:00".
	 */
	public static String formatDuration(int seconds)
	{
		return String.format("%d:%02d:%02d",seconds/3600,seconds%3600/60,seconds%60);
	}

	/**
	 * Shared between calls to distanceBetween: it decides which formula is tried first, and
	 * results differ only for pairs near the 100000 m threshold.
	 */
	private static boolean useGreatCircle = false; 

	/**
	 * Equirectangular approximation: the longitude difference is scaled by the cosine of p1's
	 * latitude in radians (units/1E8), and 0.06378137 = 6378137 m per 1E8 units turns the result
	 * into metres. One degree of latitude gives about 111319 m.
	 */
	private static double flatDistance(GeoPoint p1, GeoPoint p2)
	{
		double l = (p1.longitude - p2.longitude)*Math.cos(p1.latitude/100000000.0);
		double b = p1.latitude - p2.latitude;
		double ab = l*l + b*b;
		return Math.sqrt(ab)*0.06378137;
	}
	
	
	/**
	 * Spherical law of cosines on a 6378137 m sphere, with unit differences divided by 1E8 to get
	 * radians.
	 */
	private static double greatCircleDistance(GeoPoint p1, GeoPoint p2)
	{
		   double lat1, lat2;
		   double dLon;
		   double EARTHS_RADIUS = 6378137.0;
		   
		   // Identical points skip acos, where rounding could push its argument just past 1.
		   if (p1.longitude == p2.longitude && p1.latitude == p2.latitude) return 0.0;
		   else
		   {
		   lat1 = p1.latitude/100000000.0;
		   lat2 = p2.latitude/100000000.0;

		   dLon = (p2.longitude - p1.longitude)/100000000.0;
		   double h = Math.sin(lat1)*Math.sin(lat2) + Math.cos(lat1)*Math.cos(lat2)*Math.cos(dLon);
		   return Math.acos(h)*EARTHS_RADIUS;
		   }
	}
	
	public static double distanceBetween(GeoPoint p1, GeoPoint p2)
	{
		double res = 0.0;
		
		if (!useGreatCircle)
		{
			res = flatDistance(p1, p2);
			// The flat result only switches the mode; the great-circle value then replaces it.
			if (res >= 100000) useGreatCircle = true;
		}
		
		if (useGreatCircle)
		{
			res = greatCircleDistance(p1, p2);
			// A NaN from acos counts as 0, so it falls below the threshold and the flat result is
			// used.
			if (Double.isNaN(res)) res = 0.0;
			if (res < 100000 || Double.isNaN(res)) 
			{
				useGreatCircle = false;
				res = flatDistance(p1, p2);
			}
		}
		return res;
   	}
		
	
	/**
	 * atan2 measures the angle counterclockwise from east on a plane whose longitude is scaled by
	 * cos(latitude); 450 minus that angle, mod 360, gives a clockwise bearing from north. Due
	 * north gives 450-90 = 360 → 0, and due west gives 450-180 = 270. Either point null gives 0.
	 */
	public static int bearingBetween(GeoPoint p1, GeoPoint p2)
	{
		int bearing = 0;
		if (p1 != null && p2 != null)
		{
			double h = (p2.longitude - p1.longitude)*Math.cos(p1.latitude/1E8);
			bearing = (int)(Math.atan2(p2.latitude-p1.latitude,h)*180.0/3.14159265);
			// The angle is truncated to whole degrees before the conversion.
			bearing = 450 - bearing;
			bearing = bearing % (360);
		}
		
		return bearing;
	}
	
	/**
	 * px_meter is the distance in metres covered by px pixels. The bar length is niceStep of that
	 * distance, and the returned pixel width scales px by the same ratio: for px 100 and px_meter
	 * 370, the step is 400, the return value is 108 and text becomes "400m". text is cleared
	 * first.
	 */
	public static int formatMetricDistance(int px, float px_meter,StringBuffer text)
	{
   		int tx;
    	   
    	   float d = niceStep(px_meter);
    	   tx = (int)(px*d/px_meter);
    	   text.delete(0, text.length());
    	   // From 1000 m up, a zero hundreds digit gives a whole-kilometre label ("2km") and any
    	   // other digit gives one decimal ("2.5km").
    	   if (d < 1000.0f)
    		   text.append(String.format("%.0fm",d));
    	   else if (((int)(d/100) % 10) == 0)
    		   text.append(String.format("%.0fkm",d/1000.0f));
           else
        	   text.append(String.format("%.1fkm",d/1000.0f)); 
 
   		return tx;
	}
	
	/**
	 * Same approach as formatMetricDistance in miles: below one mile the bar is rounded in feet,
	 * and from one mile up it is rounded in thousandths of a mile and labelled in miles.
	 */
	public static int formatImperialDistance(int px, float px_meter,StringBuffer text)
	{
		   int tx;
	    	
	    	   // milliMiles holds thousandths of a mile: 1609.344 m gives 1000, so values below 1000
	    	   // are labelled in feet.
	    	   float milliMiles = 1000*px_meter/1609.344f;
	    	   text.delete(0, text.length());
	    	   if (milliMiles < 1000.0f)
	    	   {
	    		   // 5280 feet per mile; for px_meter 300 this gives about 984 ft, which niceStep
	    		   // raises to 1000.
	    		   float feet = milliMiles*5280/1000;
	        	   float d = niceStep(feet);
	        	   tx = (int)(px*d/feet);
	        	   text.append(String.format("%.0fft",d));
	    	   }
	    	   else 
	    	   {
		    	   float d = niceStep(milliMiles);
		    	   tx = (int)(px*d/milliMiles);
		    	   if (((int)(d/100) % 10) == 0)
		    		   text.append(String.format("%.0fmi",d/1000.0f));
		           else
		        	   text.append(String.format("%.1fmi",d/1000.0f));
	    	   }
	 
	   		return tx;
	}
	
	/**
	 * Same approach as formatImperialDistance, with nautical miles and the nauticalMileUnit label.
	 */
	public static int formatNauticalDistance(int px, float px_meter,StringBuffer text)
	{
		   int tx;
	    	
	    	   // milliNauticalMiles holds thousandths of a nautical mile: 1852 m gives 1000. 6076.12 is feet
	    	   // per nautical mile.
	    	   float milliNauticalMiles = 1000*px_meter/1852.0f;
	    	   text.delete(0, text.length());
	    	   if (milliNauticalMiles < 1000.0f)
	    	   {
	    		   float feet = milliNauticalMiles*6076.12f/1000;
	        	   float d = niceStep(feet);
	        	   tx = (int)(px*d/feet);
	        	   text.append(String.format("%.0fft",d));
	    	   }
	    	   else
	    	   {
		    	   float d = niceStep(milliNauticalMiles);
		    	   tx = (int)(px*d/milliNauticalMiles);
		    	   if (((int)(d/100) % 10) == 0)
		    		   text.append(String.format("%.0f%s",d/1000.0f,nauticalMileUnit));
		           else
		        	   text.append(String.format("%.1f%s",d/1000.0f,nauticalMileUnit));
	    	   }
	 
	   		return tx;
	}

}
