/*
 * Mutable pair of double X and Y coordinates with no behaviour of its own.
 */
package com.brilalix.mapbase;

public class GeoPoint2 {
	
	public double coordX;
	public double coordY;
	
}
