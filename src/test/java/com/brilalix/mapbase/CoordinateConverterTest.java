package com.brilalix.mapbase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateConverterTest {
	@Test
	public void gaussKruegerOfMunichIsZoneFourAndReadsBack() {
		// Munich, Marienplatz: about R 4468600 H 5333800 in Gauss-Krüger zone 4
		GeoPoint2 grid = CoordinateConverter.toGrid(11.5755, 48.1374);
		assertEquals(4, (int) grid.coordX / 1000000);
		assertEquals(4468600, grid.coordX, 1500);
		assertEquals(5333800, grid.coordY, 1500);
		GeoPoint2 back = CoordinateConverter.toLatLon((int) grid.coordX, (int) grid.coordY);
		assertEquals(11.5755, back.coordX, 1e-4);
		assertEquals(48.1374, back.coordY, 1e-4);
	}
}
