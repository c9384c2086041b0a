/*
 * Converts degrees, minutes and seconds to one fixed-point int, with the minute and second factors
 * equal to the degree factor divided by 60 and 3600.
 */
package com.brilalix.mapbase;

public class CoordinateMath {
	
	public static final int toFixedCoordinate(float deg, float min, float sec) {
		// The sum is truncated toward zero by the int cast, so 10.5 degrees, 0, 0 gives 18325957.
		return (int)(deg * 1.7453292519943295E06 + min * 29088.820866572158 + sec * 484.8136811095359);
	}

}
