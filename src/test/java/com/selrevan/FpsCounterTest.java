/*
 * Checks that FpsCounter gives frames per second over the last 16 frame times, and 0 before 16
 * frames or for a zero total.
 */
package com.selrevan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FpsCounterTest {
	private static void tick(FpsCounter c, int times, int ms) {
		for (int i = 0; i < times; i++)
			c.tick(ms);
	}

	@Test
	public void countsFramesPerSecondOverTheLast16Frames() {
		FpsCounter c = new FpsCounter();
		tick(c, 15, 20);
		assertEquals(0, c.getCount(), 0);
		tick(c, 1, 20);
		// 16 frames of 20 ms each: 1000 / 20 = 50.
		assertEquals(50, c.getCount(), 0.001);
		tick(c, 16, 40);
		assertEquals(25, c.getCount(), 0.001);
		assertEquals(32, c.getFrameCount());
		c.resetAverage();
		assertEquals(0, c.getFrameCount());

		c.reset();
		tick(c, 16, 0);
		assertEquals("a tiny total gives 0", 0, c.getCount(), 0);
	}
}
