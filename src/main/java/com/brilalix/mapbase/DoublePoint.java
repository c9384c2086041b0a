package com.brilalix.mapbase;

/**
 * Pair of double coordinates used by the map projections.
 */
public class DoublePoint {

	public double x;
	public double y;

	public void copyFrom(DoublePoint p) {
		x = p.x;
		y = p.y;
	}

}
