/*
 * Tests PrintJob alone against Recorder proxies of FirmwareComm and PrintListener, which record
 * each call as text, so assertions compare sent G-code and status calls. The tests cover comment
 * stripping, pausing and stopping, a failing port, and many quick runs of sendFile.
 */
package com.welridor.creatr.control;

import static com.welridor.creatr.Printer.get;
import static com.welridor.creatr.Printer.waitFor;
import static com.welridor.creatr.Recorder.list;
import static org.junit.Assert.*;

import com.welridor.creatr.Recorder;
import com.welridor.creatr.io.FirmwareComm;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jssc.SerialPortException;

import org.apache.commons.vfs2.VFS;
import org.junit.Test;

public class PrintJobTest {
	/**
	 * JUnit builds a new instance per test, so each test starts with empty recorders.
	 */
	Recorder board = new Recorder();
	Recorder screen = new Recorder();

	/**
	 * The file is reached through the VFS manager, as PrintJob takes a file object rather than a
	 * path.
	 */
	PrintJob job(String gcode) throws Exception {
		Path file = Files.createTempFile("print", ".gcode");
		Files.write(file, gcode.getBytes());
		return new PrintJob(board.as(FirmwareComm.class), VFS.getManager().resolveFile(file.toString()),
				screen.as(PrintListener.class), null);
	}

	@Test
	public void sendsTheFileWithoutComments() throws Exception {
		job("; start\nG28 ; home\n\n  G1 X10\t\nM104 S0 T0;cool\n").start();
		waitFor(() -> !screen.of("printDone").isEmpty(), 5000);
		List<String> sent = board.of("sendGCode");
		// One M105 goes out with the first lines; it is removed so the rest can be compared in
		// order.
		assertTrue(sent.remove("M105")); // a temperature request goes with the first lines
		assertEquals(list("G28", "G1 X10", "M104 S0 T0", "M84"), sent);
		assertEquals(list("true"), screen.of("printDone"));
		assertEquals(list("0", "1", "5"), screen.of("setStatus")); // preparing, printing, finished
	}

	@Test
	public void pausesAndStops() throws Exception {
		StringBuilder gcode = new StringBuilder();
		for (int i = 0; i < 2000; i++)
			gcode.append("G1 X").append(i).append('\n');
		// 2 ms per recorded call slows sending so the pause lands in the middle of the 2000 lines.
		board.delayMs = 2;
		PrintJob job = job(gcode.toString());
		job.start();
		waitFor(() -> board.of("sendGCode").size() > 10, 5000);
		// pause toggles: this call pauses, giving status 3, and the next one resumes.
		job.pause();
		waitFor(() -> screen.of("setStatus").contains("3"), 5000);
		int sent = board.of("sendGCode").size();
		Thread.sleep(200);
		// No line may go out during 200 ms of pause.
		assertEquals(sent, board.of("sendGCode").size());
		job.pause();
		waitFor(() -> board.of("sendGCode").size() > sent, 5000);
		job.stop();
		// stop ends the job with printDone false and a single board reset.
		assertFalse(job.isRunning());
		Thread thread = (Thread) get(job, "thread");
		thread.join(5000);
		assertFalse("the print thread ends", thread.isAlive());
		assertEquals(list("false"), screen.of("printDone"));
		assertEquals(1, board.of("resetPCB").size());
		assertEquals(list("0", "1", "3", "1"), screen.of("setStatus"));
	}

	@Test
	public void aFailingSendStopsTheJob() throws Exception {
		Path file = Files.createTempFile("print", ".gcode");
		Files.write(file, "G28\nG1 X10\n".getBytes());
		// Each sendGCode throws a SerialPortException, and every other call returns null.
		FirmwareComm broken = (FirmwareComm) Proxy.newProxyInstance(FirmwareComm.class.getClassLoader(),
				new Class<?>[] { FirmwareComm.class }, (p, m, args) -> {
					if (m.getName().equals("sendGCode"))
						throw new SerialPortException("/dev/ttyUSB.pcb", "writeString", "Port not opened");
					return null;
				});
		PrintJob job = new PrintJob(broken, VFS.getManager().resolveFile(file.toString()),
				screen.as(PrintListener.class), null);
		job.start();
		waitFor(() -> !screen.of("printDone").isEmpty(), 5000);
		// The send failure ends the job and reports printDone false.
		assertFalse(job.isRunning());
		assertEquals(list("false"), screen.of("printDone"));
	}

	@Test
	public void sendsEveryLineEachTime() throws Exception {
		StringBuilder gcode = new StringBuilder();
		for (int i = 0; i < 200; i++)
			gcode.append("G1 X").append(i).append('\n');
		Path file = Files.createTempFile("print", ".gcode");
		Files.write(file, gcode.toString().getBytes());
		// the reader thread may add the last lines just as the print loop finds none yet
		for (int run = 0; run < 1000; run++) {
			// The recorder is shared by all runs, so it is cleared before each one.
			board.calls.clear();
			new PrintJob(board.as(FirmwareComm.class), null, null).sendFile(file.toString());
			// Each run must send all 200 moves, no more and no fewer.
			assertEquals("run " + run, 200, board.of("sendGCode").stream().filter(g -> g.startsWith("G1")).count());
		}
	}
}
