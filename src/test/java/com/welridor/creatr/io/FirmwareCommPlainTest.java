/*
 * Each test links two ptys with socat, opens a SerialHandler on one end and writes the board's
 * replies into the other. Commands go through a single-thread executor, so a send held back by a
 * full buffer can be watched through its Future. Lines read from the board are recorded through
 * SerialDataEventListener as its arguments joined by spaces.
 */
package com.welridor.creatr.io;

import static com.welridor.creatr.Printer.get;
import static com.welridor.creatr.Printer.waitFor;
import static org.junit.Assert.*;

import com.welridor.creatr.Printer;
import com.welridor.creatr.Recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Flow control against the board's 63-byte buffer, on a pty pair; the test plays the board. */
public class FirmwareCommPlainTest {
	/**
	 * Four commands take 52 bytes, and a fifth would make 65, past 63, so it blocks.
	 */
	static final String COMMAND = "G1 X100 Y100"; // 13 bytes with its newline
	Process link;
	FirmwareCommPlain comm;
	FileOutputStream board;
	Recorder lines = new Recorder();
	ExecutorService sender = Executors.newSingleThreadExecutor();

	@Before
	public void open() throws Exception {
		String pcb = Printer.STATE + "/plain-pcb", end = Printer.STATE + "/plain-board";
		new File(Printer.STATE).mkdirs();
		link = new ProcessBuilder("socat", "PTY,link=" + pcb + ",raw,echo=0", "PTY,link=" + end + ",raw,echo=0")
				.start();
		waitFor(() -> new File(pcb).exists() && new File(end).exists(), 5000);
		SerialHandler handler = new SerialHandler(pcb, SerialHandler.DEFAULT_BAUD);
		handler.openPort();
		comm = new FirmwareCommPlain(handler);
		comm.addSerialListener(lines.as(SerialDataEventListener.class));
		board = new FileOutputStream(end);
	}

	@After
	public void close() throws Exception {
		// shutdownNow comes first so a blocked send is interrupted before the port and link go
		// away.
		sender.shutdownNow();
		comm.clear();
		board.close();
		link.destroy();
		link.waitFor(); // its links are gone before the next test makes them again
	}

	void reply(String text) throws Exception {
		board.write(text.getBytes());
		board.flush();
	}

	Future<Integer> sendLater() {
		return sender.submit(() -> comm.sendGCode(COMMAND));
	}

	void fillWindow() throws Exception {
		for (int i = 0; i < 4; i++)
			assertEquals(FirmwareComm.COMMAND_SEND, comm.sendGCode(COMMAND)); // 52 of 63 bytes
	}

	@Test
	public void okFreesSpace() throws Exception {
		fillWindow();
		Future<Integer> fifth = sendLater();
		Thread.sleep(300);
		assertFalse(fifth.isDone());
		// "ok" frees one command's 13 bytes, so the fifth fits at 52. "T:2" starts a line that the
		// next write finishes.
		reply("ok\nT:2");
		assertEquals(FirmwareComm.COMMAND_SEND, (int) fifth.get());
		reply("0\n"); // a line split over two reads is joined
		waitFor(() -> lines.of("lineRead").contains("T:20\n false"), 5000);
		assertTrue(lines.of("lineRead").contains("ok\n false"));
	}

	@Test
	public void startEmptiesTheBuffer() throws Exception {
		fillWindow();
		Future<Integer> fifth = sendLater();
		Thread.sleep(300);
		// "start" resets the count to empty. The fifth command and three more then make 52 bytes,
		// so none of them waits.
		reply("start\n");
		assertEquals(FirmwareComm.COMMAND_SEND, (int) fifth.get());
		for (int i = 0; i < 3; i++)
			assertEquals(FirmwareComm.COMMAND_SEND, comm.sendGCode(COMMAND));
	}

	@Test
	public void resetCancelsAWaitingSend() throws Exception {
		fillWindow();
		Future<Integer> fifth = sendLater();
		Thread.sleep(300);
		// A reset cancels a send waiting for space, and later sends wait until the board reports
		// start.
		comm.resetPCB();
		assertEquals(FirmwareComm.COMMAND_CANCELLED, (int) fifth.get());
		Future<Integer> next = sendLater(); // waits for the board's start
		Thread.sleep(300);
		assertFalse(next.isDone());
		reply("start\n");
		assertEquals(FirmwareComm.COMMAND_SEND, (int) next.get());
	}

	@Test
	public void clearEndsTheInterpreterStartedJustBefore() throws Exception {
		// Each interpreter is created and cleared at once on the sender thread, 200 times. Every
		// clear must return within 5 s, or get throws TimeoutException.
		for (int i = 0; i < 200; i++)
			sender.submit(new GCodeInterpreterHandler()::clear).get(5, TimeUnit.SECONDS);
	}

	@Test
	public void clearDuringARetryResetKeepsTheResetTimer() throws Exception {
		SerialHandler handler = (SerialHandler) get(comm, "pcbHandler");
		handler.resetPCB(); // no start comes: the retry fires at 4 s and holds DTR for 500 ms
		// 3.7 s clears just before the retry at 4 s. The 600 ms sleep outlasts the 500 ms DTR
		// hold, and then java.util.Timer.schedule throws IllegalStateException if its thread has
		// ended.
		Thread.sleep(3700);
		handler.clear();
		Thread.sleep(600);
		((Timer) get(handler, "resetTimer")).schedule(new TimerTask() {
			public void run() {
			}
		}, 0); // refused once an exception has ended the timer's thread
	}
}
