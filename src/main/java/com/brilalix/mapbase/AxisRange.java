package com.brilalix.mapbase;

/**
 * Axis bounds and number of divisions, rounded by GeoUnits.computeAxisRange.
 */
public class AxisRange {

	public int min;
	public int max;
	public int divisions;

}
