/*
 * Plain holder for an integer pixel rectangle given by its minimum and maximum corners.
 */
package com.brilalix.mapengine;

public class PixelBounds {
	public int minX,minY,maxX,maxY;
	
}
