package com.brilalix.mapbase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordConverterTest {

	private static int fixed(double degrees) {
		return (int) Math.round(Math.toRadians(degrees) * 1e8);
	}

	@Test
	public void sydneyIsZone56HAndReadsBack() {
		// Sydney Opera House area: 56H 334369 6250948
		CoordConverter c = new CoordConverter(-33.8688, 151.2093);
		assertEquals(56, c.getZone());
		assertEquals('H', c.getBand());
		assertEquals(334369, c.getEasting(), 1);
		assertEquals(6250948, c.getNorthing(), 1);

		CoordConverter back = new CoordConverter();
		back.setUtm(c.getEasting(), (byte) c.getZone(), c.getNorthing(), 'M');
		assertEquals(fixed(-33.8688), back.getLatitude(), 20);
		assertEquals(fixed(151.2093), back.getLongitude(), 20);
		assertEquals('H', back.getBand());
	}

	@Test
	public void centralMeridianOfZone32IsEasting500000() {
		// 9 degrees east is the central meridian of zone 32; 48 N is band U
		CoordConverter c = new CoordConverter(fixed(48.0), fixed(9.0));
		assertEquals(32, c.getZone());
		assertEquals('U', c.getBand());
		assertEquals(500000, c.getEasting());
		assertEquals(5316300, c.getNorthing(), 1); // 0.9996 x meridian arc of 48 degrees
	}

	@Test
	public void forcedZoneAndNorthernReadBack() {
		// Munich lies in zone 32; forced into zone 33 it gets an easting west of 500000
		CoordConverter c = new CoordConverter();
		c.convert(fixed(48.1374), fixed(11.5755), 33);
		assertEquals(33, c.getZone());
		CoordConverter back = new CoordConverter();
		back.setUtm(c.getEasting(), (byte) 33, c.getNorthing(), 'N');
		assertEquals(fixed(48.1374), back.getLatitude(), 20);
		assertEquals(fixed(11.5755), back.getLongitude(), 20);
		assertEquals('U', back.getBand());
	}
}
