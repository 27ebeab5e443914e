/*
 * Tests IntelHex, STK500v2, Int and Opcode directly, then runs a whole Firmware.sendFirmware over
 * a socat pty pair while a thread answers its frames. STK500v2 keeps its sequence counters in
 * static fields. The tests read and write them by reflection and restore them in finally blocks,
 * so later uploads start from the same counters.
 */
package com.welridor.creatr.firmware;

import static org.junit.Assert.*;

import com.welridor.creatr.Printer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The upload's rules: Intel HEX images, STK500v2 frames and the bit packing of commands. */
public class FirmwareTest {

	@Test
	public void intelHexImage() throws Exception {
		// Records land at their own addresses in any order, so the image runs from address 0 to
		// the last byte of the record at 8, 11 bytes in all.
		IntelHex hex = new IntelHex();
		hex.parseLine(":03000800010203EF");
		hex.parseLine(":020000040000FA"); // extended address: ignored
		hex.parseLine(":02000400AABB95"); // data before a gap, given after
		hex.parseLine(":00000001FF");
		assertArrayEquals(new int[] { 0xff, 0xff, 0xff, 0xff, 0xaa, 0xbb, 0, 0, 1, 2, 3 }, hex.getBytes());
	}

	/**
	 * Builds a reply frame: start byte 0x1b, sequence number, body length as two big-endian bytes,
	 * token, body, then a checksum that XORs every earlier byte. A 2-byte body makes 8 ints, and
	 * the last slot starts at 0, so the loop leaves the checksum there.
	 */
	static int[] frame(int seq, int token, int... body) {
		int[] f = new int[body.length + 6];
		f[0] = 0x1b;
		f[1] = seq;
		f[2] = body.length >> 8;
		f[3] = body.length & 0xff;
		f[4] = token;
		System.arraycopy(body, 0, f, 5, body.length);
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] ^= f[i];
		return f;
	}

	/**
	 * Feeds the frame one byte at a time and keeps only the state after the final byte.
	 */
	static STK500v2.rxState receive(STK500v2 prot, int[] frame) {
		STK500v2.rxState state = null;
		for (int b : frame)
			state = prot.recv(b);
		return state;
	}

	/**
	 * Reads a static int field, hence get(null).
	 */
	static int field(String name) throws Exception {
		Field f = STK500v2.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Integer) f.get(null);
	}

	static void set(String name, int value) throws Exception {
		Field f = STK500v2.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Test
	public void stk500v2Frames() throws Exception {
		int tx = field("txSeqNr"), rx = field("rxSeqNr"); // shared with uploads: put back after
		try {
			set("rxSeqNr", 1);
			STK500v2 prot = new STK500v2();
			Message msg = prot.CreateMessage(new int[] { 0x06, 0x80, 0, 0, 0 });
			assertArrayEquals(frame(msg.seqNr, 0x0e, 0x06, 0x80, 0, 0, 0), msg.toInts());
			assertTrue(msg.isValid());

			assertEquals(STK500v2.rxState.Error, receive(prot, frame(field("rxSeqNr") + 1, 0x0e, 0x01, 0)));
			assertEquals(STK500v2.rxState.Error, receive(prot, frame(field("rxSeqNr"), 0x0f, 0x01, 0)));
			int[] bad = frame(field("rxSeqNr"), 0x0e, 0x01, 0);
			bad[bad.length - 1] ^= 1;
			assertEquals(STK500v2.rxState.Error, receive(prot, bad));
			assertEquals(STK500v2.rxState.Success, receive(prot, frame(field("rxSeqNr"), 0x0e, 0x13, 0)));
			assertEquals(0x13, prot.getMsg().data[0]);
		} finally {
			set("txSeqNr", tx);
			set("rxSeqNr", rx);
		}
	}

	@Test
	public void bitPacking() {
		// Byte 0 of Int is the least significant: {0x78, 0x56, 0x34, 0x12} reads as 0x12345678.
		Int addr = new Int(0x80000080L);
		assertArrayEquals(new int[] { 0x80, 0, 0, 0x80 }, addr.bytes());
		assertEquals(0x80000080L, addr.value()); // unsigned, past the top bit
		assertEquals(0x12345678L, new Int(new int[] { 0x78, 0x56, 0x34, 0x12 }).value());
		assertEquals(0x80000000L, new Int(new int[] { 0, 0, 0, 0x80 }).value());

		Opcode op = new Opcode();
		long pattern = 0xAC530000L; // programming enable
		// Bit i of the command takes bit i of the pattern. The low 16 bits are ignored and the
		// high 16 carry 0xAC and 0x53.
		for (int i = 0; i < 32; i++) {
			op.bit[i] = op.new CMD_BIT();
			op.bit[i].type = i < 16 ? Opcode.BIT.AVR_CMDBIT_IGNORE : Opcode.BIT.AVR_CMDBIT_VALUE;
			op.bit[i].value = (int) (pattern >> i) & 1;
		}
		assertArrayEquals(AVRPart.OPCODE_PROGMODE, op.set_bits().bytes());

		// an output bit in the last reply byte: bit 2 there gives bit 5 of the result
		op.bit[2].type = Opcode.BIT.AVR_CMDBIT_OUTPUT;
		op.bit[2].bitno = 5;
		// 0x04 sets bit 2 of the last byte, so the result is 1 << 5 = 0x20. 0xfb clears only that
		// bit, which gives 0.
		assertEquals(0x20, op.get_output(new int[] { 0, 0, 0, 0x04 }, 0));
		assertEquals(0, op.get_output(new int[] { 0, 0, 0, 0xfb }, 0));
	}

	/** Plays the bootloader on a pty: answers each frame with these statuses, then stays silent. */
	static int upload(int... statuses) throws Exception {
		// Firmware opens the pcb end and the answering thread works the board end.
		String pcb = Printer.STATE + "/fw-pcb", end = Printer.STATE + "/fw-board";
		new File(Printer.STATE).mkdirs();
		Path hex = Files.createTempFile("fw", ".hex");
		// One 4-byte data record and an end-of-file record.
		Files.write(hex, ":0400000001020304F2\n:00000001FF\n".getBytes());
		Process link = new ProcessBuilder("socat", "PTY,link=" + pcb + ",raw,echo=0", "PTY,link=" + end + ",raw,echo=0")
				.start();
		int tx = field("txSeqNr"), rx = field("rxSeqNr");
		AtomicInteger frames = new AtomicInteger();
		try {
			Printer.waitFor(() -> new File(pcb).exists() && new File(end).exists(), 5000);
			try (InputStream in = new FileInputStream(end); OutputStream out = new FileOutputStream(end)) {
				Thread board = new Thread(() -> {
					try {
						while (true) {
							// Skips bytes until a frame's start byte.
							if (in.read() != 0x1b)
								continue;
							int seq = in.read(), size = in.read() << 8 | in.read();
							in.read(); // token
							int cmd = in.read();
							// cmd is the first body byte, so size more reads cover the rest of the
							// body and the checksum.
							for (int i = 0; i < size; i++)
								in.read(); // the rest of the body and the checksum
							// The reply echoes the sequence number and command with the next
							// status. Once statuses run out, frames are still counted but get no
							// reply.
							if (frames.get() < statuses.length)
								for (int b : frame(seq, 0x0e, cmd, statuses[frames.get()]))
									out.write(b);
							frames.incrementAndGet();
						}
					} catch (Exception e) {
					}
				});
				// As a daemon, a thread blocked in read cannot keep the JVM alive. Closing the
				// streams ends it through the swallowed exception.
				board.setDaemon(true);
				board.start();
				try {
					new Firmware(pcb, hex.toString()).sendFirmware();
					// fail throws an AssertionError, which the catch of Exception does not take.
					fail("the upload reports success");
				} catch (Exception e) {
				}
			}
		} finally {
			set("txSeqNr", tx);
			set("rxSeqNr", rx);
			link.destroy();
			// Waiting for socat to exit removes its links before the next upload makes them again.
			link.waitFor();
		}
		return frames.get();
	}

	@Test
	public void uploadStopsAtAFailedOrMissingReply() throws Exception {
		assertEquals(1, upload(0xc0)); // sign-on failed
		// Two good replies let the upload reach a third command. It waits, gets nothing and fails,
		// so three frames were seen.
		assertEquals(3, upload(0, 0)); // the third command has no reply
	}
}
