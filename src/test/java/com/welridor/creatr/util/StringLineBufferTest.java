/*
 * Tests StringLineBuffer, a circular buffer that holds one line fewer than its capacity. In its
 * blocking form, getNextLine waits on an empty buffer and addLine waits on a full one.
 */
package com.welridor.creatr.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringLineBufferTest {

	@Test
	public void holdsOneLessThanItsCapacityInOrder() {
		// Capacity 4 holds 3 lines, so "d" is refused. After one read, "e" fits by wrapping to the
		// start of the array.
		StringLineBuffer buffer = new StringLineBuffer(4);
		assertNull(buffer.getNextLine());
		assertTrue(buffer.addLine("a") && buffer.addLine("b") && buffer.addLine("c"));
		assertFalse(buffer.addLine("d"));
		assertEquals("a", buffer.getNextLine());
		assertTrue(buffer.addLine("e")); // wraps around
		assertEquals(3, buffer.getLineCount());
		assertEquals("b", buffer.getNextLine());
		assertEquals("c", buffer.getNextLine());
		assertEquals("e", buffer.getNextLine());
		assertTrue(buffer.isEmpty());
	}

	@Test
	public void blockingGetWaitsForALine() throws Exception {
		// Both flags are set, so getNextLine blocks on the empty buffer until the line arrives.
		StringLineBuffer buffer = new StringLineBuffer(4, true, true);
		String[] got = new String[1];
		Thread reader = new Thread(() -> got[0] = buffer.getNextLine());
		reader.start();
		Thread.sleep(200);
		assertTrue(reader.isAlive());
		buffer.addLine("M105");
		reader.join(2000);
		assertEquals("M105", got[0]);
	}

	@Test
	public void blockingEndsNeverMissAWakeup() throws Exception {
		// Capacity 2 holds one line, so writer and reader take turns blocking on every line. Out
		// of 50000 lines, one lost wakeup would leave a thread stuck past its 10 s join.
		StringLineBuffer buffer = new StringLineBuffer(2, true, true);
		int lines = 50000;
		Thread reader = new Thread(() -> {
			for (int i = 0; i < lines; i++)
				buffer.getNextLine();
		});
		reader.start();
		Thread writer = new Thread(() -> {
			for (int i = 0; i < lines; i++)
				buffer.addLine("G1 X" + i);
		});
		writer.start();
		writer.join(10000);
		reader.join(10000);
		assertFalse("a blocked end was never woken", writer.isAlive() || reader.isAlive());
	}
}
