/*
 * Converts one point to Gauss-Krüger grid values and back. The test checks the zone, both grid
 * values within 1500 m, and the round trip within 1e-4 degrees.
 */
package com.brilalix.mapbase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateConverterTest {
	@Test
	public void gaussKruegerOfMunichIsZoneFourAndReadsBack() {
		// Munich, Marienplatz: about R 4468600 H 5333800 in Gauss-Krüger zone 4
		DoublePoint grid = CoordinateConverter.toGrid(11.5755, 48.1374);
		// The zone number is the millions digit of the x value.
		assertEquals(4, (int) grid.x / 1000000);
		assertEquals(4468600, grid.x, 1500);
		assertEquals(5333800, grid.y, 1500);
		// The inverse takes the grid values as ints. The fraction dropped there stays within the
		// 1e-4 degree tolerance.
		DoublePoint back = CoordinateConverter.toLatLon((int) grid.x, (int) grid.y);
		assertEquals(11.5755, back.x, 1e-4);
		assertEquals(48.1374, back.y, 1e-4);
	}
}
