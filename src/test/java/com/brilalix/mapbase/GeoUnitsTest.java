/*
 * GeoUnits formats speeds, altitudes, distances, durations and axis steps according to the default
 * Locale and AppState.unitSystem. It also parses coordinate strings into radians × 1e8. setUp pins
 * Locale.US and saves the unit system, and tearDown puts both back, because the tests change them.
 */
package com.brilalix.mapbase;

import static org.junit.Assert.assertEquals;

import com.brilalix.app.AppState;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUnitsTest {

	private Locale locale;
	private int unitSystem;

	@Before
	public void setUp() {
		locale = Locale.getDefault();
		// Locale.US gives "." as the decimal separator that the expected strings use.
		Locale.setDefault(Locale.US);
		unitSystem = AppState.unitSystem;
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		AppState.unitSystem = unitSystem;
	}

	@Test
	public void durationsAreNotWrappedAtADay() {
		// 3725 s is 1 h 2 min 5 s. 90000 s shows as 25 hours rather than wrapping to 1.
		assertEquals("1:02:05", GeoUnits.formatDuration(3725));
		assertEquals("25:00:00", GeoUnits.formatDuration(90000));
	}

	@Test
	public void metricUnits() {
		AppState.unitSystem = 0;
		// A raw speed of 1000 reads as 100.0 km/h, and "uu" is replaced by the unit. The same
		// value gives 62.2 mph (100 / 1.609) and 54.0 kn (100 / 1.852).
		assertEquals("100.0 km/h", GeoUnits.formatSpeed("%.1f uu", 1000));
		assertEquals("523m", GeoUnits.formatAltitude(523));
		assertEquals("1.50", GeoUnits.formatDistanceDouble("%.2f", 1500.0));
		assertEquals("km", GeoUnits.getDistanceUnit());
	}

	@Test
	public void imperialAndNauticalUnits() {
		AppState.unitSystem = 1;
		assertEquals("62.2 mph", GeoUnits.formatSpeed("%.1f uu", 1000));
		// 100 m is rounded to 328 ft.
		assertEquals("328ft", GeoUnits.formatAltitude(100));
		assertEquals("mi", GeoUnits.getDistanceUnit());
		AppState.unitSystem = 2;
		assertEquals("54.0 kn", GeoUnits.formatSpeed("%.1f uu", 1000));
	}

	@Test
	public void decimalDegreesParse() {
		// Parsed coordinates come back as radians × 1e8, within 2 units. A leading N is accepted.
		assertEquals(Math.toRadians(48.1374) * 1e8, GeoUnits.parseCoordinate("48.137400"), 2);
		assertEquals(Math.toRadians(-33.8688) * 1e8, GeoUnits.parseCoordinate("-33.868800"), 2);
		assertEquals(Math.toRadians(48.1374) * 1e8, GeoUnits.parseCoordinate("N48.1374"), 2);
	}

	@Test
	public void compactCoordinatesTakeDecimalMinutes() {
		// In the compact form, the two or three digits before the minutes are degrees and the rest
		// are decimal minutes. So N4830.5 is 48° 30.5′, and the O prefix gives a positive
		// longitude.
		assertEquals(Math.toRadians(48 + 30.5 / 60) * 1e8, GeoUnits.parseCoordinate("N4830.5"), 2);
		assertEquals(Math.toRadians(11 + 34.5 / 60) * 1e8, GeoUnits.parseCoordinate("O01134.5"), 2);
	}

	@Test
	public void axisAndScaleBarAreRoundedUpToTheNextStep() {
		AxisRange ar = new AxisRange();
		ar.min = 100;
		ar.max = 190;
		// A range of 100 to 190 keeps its minimum and rounds its maximum up to the next step, 200.
		GeoUnits.computeAxisRange(ar);
		assertEquals(100, ar.min);
		assertEquals(200, ar.max);
		StringBuffer label = new StringBuffer();
		// 370 is rounded up to a 400 m label. The returned 108 is 100 × 400 / 370 rounded.
		assertEquals(108, GeoUnits.formatMetricDistance(100, 370, label));
		assertEquals("400m", label.toString());
		// a step of two and a half miles or nautical miles is labelled as such
		AppState.unitSystem = 1;
		GeoUnits.formatImperialDistance(100, 3540f, label);
		assertEquals("2.5mi", label.toString());
		AppState.unitSystem = 2;
		GeoUnits.formatNauticalDistance(100, 4074f, label);
		assertEquals("2.5" + GeoUnits.nauticalMileUnit, label.toString());
	}
}
