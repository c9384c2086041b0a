/*
 * SmoothingFilter keeps the last N samples and returns their integer mean. offset shifts every
 * held sample, and reset clears them all to zero.
 */
package com.brilalix.mapbase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmoothingFilterTest {

	@Test
	public void averagesTheLastSamplesAndShiftsThem() {
		SmoothingFilter f = new SmoothingFilter(3, 0);
		f.add(3);
		// The window of 3 starts at zero, so the first sample gives 3 / 3 = 1.
		assertEquals(1, f.getValue());
		f.add(6);
		f.add(9);
		assertEquals(6, f.getValue());
		f.add(12);
		// 12 pushes out 3, so the mean is (6 + 9 + 12) / 3 = 9.
		assertEquals(9, f.getValue());
		f.offset(-360);
		// offset(-360) shifts every sample, so the mean drops by exactly 360.
		assertEquals(9 - 360, f.getValue());
		f.reset();
		assertEquals(0, f.getValue());
	}
}
