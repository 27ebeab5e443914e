/*
 * Checks MainControl's heater status thresholds and its parsing of the firmware's identity line,
 * on instances that are never started.
 */
package com.welridor.creatr.control;

import static org.junit.Assert.*;

import com.welridor.creatr.control.MainControl.TempStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MainControlTest {

	@Test
	public void tempStatus() {
		MainControl control = new MainControl();
		// With target 0, 29 is cool and 30 already counts as cooling. With target 200, 199 is
		// heating and 200 or more is hot.
		assertEquals(TempStatus.COOL, control.tempStatus(29, 0));
		assertEquals(TempStatus.COOLING, control.tempStatus(30, 0));
		assertEquals(TempStatus.HEATING, control.tempStatus(199, 200));
		assertEquals(TempStatus.HOT, control.tempStatus(200, 200));
		assertEquals(TempStatus.HOT, control.tempStatus(230, 200));
	}

	@Test
	public void firmwareLine() {
		// Groups 2, 4, 6 and 8 hold the version, model, and X and Y offsets.
		Matcher m = Pattern.compile(MainControl.fwRegEx)
				.matcher("echo:Leapfrog Firmware: 2.1 Model: CreatrLS Extruder offset X: 15.00 Y: -0.5\n");
		assertTrue(m.matches());
		assertEquals("2.1", m.group(2));
		assertEquals("CreatrLS", m.group(4));
		assertEquals("15.00", m.group(6));
		assertEquals("-0.5", m.group(8));
		// a line that doesn't match leaves what is known
		String before = MainControl.getFW();
		// A line the pattern rejects must leave the static firmware version as it was.
		new MainControl().handleGCode("echo:Leapfrog Firmware: ?\n");
		assertEquals(before, MainControl.getFW());
	}
}
