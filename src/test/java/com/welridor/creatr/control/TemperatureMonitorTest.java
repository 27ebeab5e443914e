/*
 * Tests TemperatureMonitor, which reads temperature reports and temperature commands, passes whole
 * degrees to a TemperatureListener, ends preheating through MainControl and polls the board on a
 * timer. Recorder records each call made through the board and screen interfaces, and assertions
 * read those calls back by method name. The monitor is built fresh before every test and cancelled
 * after it, so no polling timer outlives a test.
 */
package com.welridor.creatr.control;

import static com.welridor.creatr.Printer.waitFor;
import static com.welridor.creatr.Recorder.list;
import static org.junit.Assert.*;

import com.welridor.creatr.Recorder;
import com.welridor.creatr.io.FirmwareComm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TemperatureMonitorTest {
	Recorder board = new Recorder();
	Recorder screen = new Recorder();
	MainControl control = new MainControl();
	TemperatureMonitor monitor;

	@Before
	public void create() {
		monitor = new TemperatureMonitor(board.as(FirmwareComm.class), screen.as(TemperatureListener.class),
				control);
	}

	@After
	public void cancel() {
		monitor.cancel();
	}

	@Test
	public void reportForms() {
		// Values are truncated, not rounded: 20.5 gives 20 and 180.9 gives 180. The T0 and T1
		// fields feed extruders 1 and 2, and this report line sets the bed twice.
		monitor.handleGCode("ok T:20.5 /0.0 B:60.2 /60.0 T0:20.5 /0.0 T1:180.9 /200.0 @:0 B@:0\n");
		assertEquals(list("20"), screen.of("setTemperatureExt1"));
		assertEquals(list("0"), screen.of("setTargetTempExt1"));
		assertEquals(list("180"), screen.of("setTemperatureExt2"));
		assertEquals(list("200"), screen.of("setTargetTempExt2"));
		assertEquals(list("60", "60"), screen.of("setTemperatureBed"));
		assertEquals(list("60", "60"), screen.of("setTargetTempBed"));

		screen.calls.clear();
		// Without "/target" fields, only the current temperatures change.
		monitor.handleGCode("T:25.0 B:30.0 T0:25.0 T1:26.0 @:0\n"); // no targets
		assertEquals(list("25"), screen.of("setTemperatureExt1"));
		assertEquals(list("26"), screen.of("setTemperatureExt2"));
		assertEquals(list("30", "30"), screen.of("setTemperatureBed"));
		assertTrue(screen.of("setTargetTempExt1").isEmpty() && screen.of("setTargetTempBed").isEmpty());

		screen.calls.clear();
		// Without T0 or T1 fields, the bare T: value reaches no extruder.
		monitor.handleGCode("ok T:25.0 B:30.0 /40.0\n"); // no tool temperatures: only the bed
		assertEquals(list("30"), screen.of("setTemperatureBed"));
		assertEquals(list("40"), screen.of("setTargetTempBed"));
		assertTrue(screen.of("setTemperatureExt1").isEmpty());
	}

	@Test
	public void commandsSetTargets() {
		// M104 and M109 set extruder targets and M140 sets the bed. A command without T uses the
		// tool selected last, whether by an earlier T parameter or by a lone "T0". M109 without S
		// sets nothing.
		monitor.handleGCode("M104 S210 T0");
		monitor.handleGCode("M104 S190 T1");
		monitor.handleGCode("M140 S60");
		monitor.handleGCode("M109 S200 T1");
		monitor.handleGCode("M109 S205"); // the last tool, T1
		monitor.handleGCode("T0");
		monitor.handleGCode("M109 S215");
		monitor.handleGCode("M109 T1"); // no target
		assertEquals(list("210", "215"), screen.of("setTargetTempExt1"));
		assertEquals(list("190", "200", "205"), screen.of("setTargetTempExt2"));
		assertEquals(list("60"), screen.of("setTargetTempBed"));
	}

	@Test
	public void preheatEndsWhenAllAreHot() {
		// Preheating needs every reading at or above its target. The bed at 45 against 40 counts
		// as hot, but extruder 2 at 219 against 220 keeps preheating on.
		control.setPreheating(true);
		control.setTargetTempExt1(220);
		control.setTargetTempExt2(220);
		control.setTargetTempBed(40);
		control.setTempExt1(220);
		control.setTempExt2(219);
		control.setTempBed(45);
		monitor.handleGCode("ok T:220.0 /220.0 B:45.0 /40.0 T0:220.0 /220.0 T1:219.0 /220.0 @:0\n");
		assertTrue(control.isPreheating());
		control.setTempExt2(220);
		monitor.handleGCode("ok T:220.0 /220.0 B:45.0 /40.0 T0:220.0 /220.0 T1:220.0 /220.0 @:0\n");
		assertFalse(control.isPreheating());
	}

	@Test
	public void pollsAtTheTimeSetUntilCancelled() throws Exception {
		// With polls every 50 ms, three sends should take well under 2 s. The 100 ms sleep lets a
		// poll already under way finish, and after that the count must stay put.
		monitor.setTime(50);
		waitFor(() -> board.of("sendGCode").size() >= 3, 2000);
		monitor.cancel();
		Thread.sleep(100);
		int sent = board.of("sendGCode").size();
		Thread.sleep(200);
		assertEquals(sent, board.of("sendGCode").size());
	}
}
