/*
 * Runs the whole program one job at a time, each test pressing keys through the frame's key
 * handler and then checking the frame's panels and labels, the lines the board.py process logged,
 * and files under /media and STATE. All tests share the single MainControl and UIFrame that
 * Printer.start builds before the class, so state one job leaves (heater targets, open screen,
 * drives under /media) carries into the next. For that reason each job begins from home or an
 * icon, and jobs that heat send M104 S0 at the end. Panels and fields are reached by reflection
 * through Printer.get and call, so renaming a private field breaks these tests.
 */
package com.welridor.creatr;

import static com.welridor.creatr.Printer.*;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.*;

import com.welridor.creatr.control.GlobalExceptionHandler;
import com.welridor.creatr.control.MainControl;
import com.welridor.creatr.control.USBFileReader;
import com.welridor.creatr.firmware.IntelHex;
import com.welridor.creatr.io.FirmwareComm;
import com.welridor.creatr.ui.UIConstants;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of the program, run as a user runs it: keys on the screens, the board and the
 * PC on the stand-ins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * Printer.start returns at once once control is set, so the program and its board.py and socat
	 * processes start only once per JVM.
	 */
	@BeforeClass
	public static void startPrinter() throws Exception {
		Printer.start();
	}

	/**
	 * The name must match a field of UIFrame or one of its superclasses; otherwise get throws a
	 * RuntimeException wrapping NoSuchFieldException.
	 */
	static Object panel(String name) {
		return get(frame, name);
	}

	/**
	 * Each name reads a field of the previous result, so label(home, "textPanel", "label") reads
	 * home.textPanel.label, and the last value must be a JLabel.
	 */
	static String label(Object o, String... path) {
		for (String name : path)
			o = get(o, name);
		return ((JLabel) o).getText();
	}

	/**
	 * Reads the text area that InfoPanel declares, found through the superclass walk in get.
	 */
	static String infoText() {
		return ((JTextArea) get(panel("infoPanel"), "text")).getText();
	}

	/**
	 * The file list is filled from the drive after the screen opens, hence the wait of up to 5 s
	 * before the index is read. The selection then moves Right once per entry of that index before
	 * Enter.
	 */
	@SuppressWarnings("unchecked")
	static void select(String name) throws Exception {
		Object files = panel("filePanel");
		waitFor(() -> ((List<String>) get(files, "fileList")).contains(name), 5000);
		keys(VK_RIGHT, ((List<String>) get(files, "fileList")).indexOf(name));
		key(VK_ENTER);
	}

	/** Opens the drive on the USB screen, from the top of /media. */
	static void openDrive(String name) throws Exception {
		// Icon 2 is the USB screen. Left is pressed until the reader is at its top directory, so
		// the drive is chosen from /media whatever folder an earlier job left open.
		icon(2);
		while (!((USBFileReader) get(panel("filePanel"), "reader")).isTopDir())
			key(VK_LEFT);
		select(name);
	}

	/**
	 * The serial link of the shared control, used to set heater targets directly without going
	 * through a screen.
	 */
	static FirmwareComm fwComm() {
		return (FirmwareComm) get(control, "fwComm");
	}

	@Test
	public void job01Start() throws Exception {
		// Printer.start deletes hardware.properties before starting, so the values read here were
		// written by the program during this run.
		assertEquals("PC", MainControl.getHardwareType());
		Properties props = new Properties();
		props.load(new FileInputStream("hardware.properties"));
		assertEquals("PC", props.getProperty("hw_type"));
		assertEquals("/dev/ttyUSB.pcb", props.getProperty("pcb_port"));
		// The port named in the properties is a link to /dev/ttyUSB0, where the board.py process
		// listens.
		assertEquals("/dev/ttyUSB0", Files.readSymbolicLink(Paths.get("/dev/ttyUSB.pcb")).toString());
		// Compares with the text MainControl derives from the image_version file that
		// Printer.start writes under /media/boot.
		assertEquals("3.2 image 2015-12-11", MainControl.getSDVersion());
		waitFor(() -> "2.0".equals(MainControl.getFW()), 10000);
		// The firmware version only arrives after the program sends M115, so the board log must
		// hold that request.
		assertTrue(board().contains("< M115\n"));

		// testStart: the program on given ports
		Path link = Paths.get(STATE, "second-board");
		// Deleting the old log first keeps the wait below from being met by lines left over from
		// an earlier run.
		Files.deleteIfExists(Paths.get(STATE, "second.log"));
		// A second board.py process with its own link, log and flash file, so the second
		// MainControl never shares a port with the first.
		Process second = new ProcessBuilder("python3", STUBS + "/board.py", link.toString(), STATE + "/second.log",
				STATE + "/second.bin").start();
		try {
			// board.py creates the link itself, so testStart must wait for it to exist.
			waitFor(() -> Files.exists(link), 5000);
			MainControl other = new MainControl();
			other.testStart(link.toString(), null, MainControl.DEFAULT_BAUD, MainControl.DEFAULT_BAUD_PC, false);
			// A temperature request in the second log shows that the second control talks on the
			// port it was given.
			waitFor(() -> {
				try {
					return new String(Files.readAllBytes(Paths.get(STATE, "second.log"))).contains("< M105");
				} catch (Exception e) {
					return false;
				}
			}, 10000);
			((TimerTask) get(other, "tempMonitor")).cancel();
			((FirmwareComm) get(other, "fwComm")).clear();
			((JFrame) get(other, "frame")).dispose();
		} finally {
			// Destroyed in finally, so a failed wait does not leave the process running.
			second.destroy();
		}
	}

	@Test
	public void job02HomeScreen() throws Exception {
		// home() leaves the first icon selected. Right six times reaches index 6, and Left four
		// times returns to index 2, the same icon that icon(2) opens in openDrive.
		home();
		Object home = panel("homePanel");
		assertTrue(label(home, "textPanel", "label").contains("Preheat - "));
		keys(VK_RIGHT, 6);
		assertTrue(label(home, "textPanel", "label").contains("Info - "));
		keys(VK_LEFT, 4);
		assertTrue(label(home, "textPanel", "label").contains("Select and print - "));
	}

	@Test
	public void job03Preheat() throws Exception {
		// By the inline notes below, images 0 to 3 are cool, heating, hot and cooling, and the
		// panel's image field points at one of them.
		Object preheat = get(panel("homePanel"), "preheatPanel");
		Object[] images = (Object[]) get(preheat, "images");
		// Marks the current log size, so expect only sees lines the board receives after this
		// point.
		BoardLog log = boardFromNow();
		icon(0);
		log.expect("M104 S220 T0", "M104 S220 T1", "M140 S40");
		assertTrue(control.isPreheating());
		waitFor(() -> get(preheat, "image") == images[1], 5000); // heating
		// Preheating counts as over once the board reports the targets reached, which can take up
		// to 20 s.
		waitFor(() -> !control.isPreheating(), 20000);
		assertSame(images[2], get(preheat, "image")); // hot

		log = boardFromNow();
		// Enter on the preheat screen sends zero targets for both extruders and the bed.
		key(VK_ENTER);
		log.expect("M104 S0 T0", "M104 S0 T1", "M140 S0");
		waitFor(() -> get(preheat, "image") == images[3], 5000); // cooling
		waitFor(() -> get(preheat, "image") == images[0], 20000); // cool
	}

	@Test
	public void job04LoadFilament() throws Exception {
		icon(1);
		// A red-filled image is painted over by the panel. Any red left at these two points would
		// mean a strip under the headings was not repainted.
		assertSame(panel("spoolPanel"), screen());
		// a repaint clears the headings' strips: nothing of what lay beneath stays
		BufferedImage shot = new BufferedImage(480, 272, BufferedImage.TYPE_INT_RGB);
		Graphics g = shot.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 480, 272);
		// Painting runs on the event thread through invokeAndWait, so the pixels are final before
		// they are read.
		SwingUtilities.invokeAndWait(() -> ((JComponent) panel("spoolPanel")).paint(g));
		assertEquals(UIConstants.BACKGROUND_COLOR.getRGB(), shot.getRGB(470, 40)); // top
		assertEquals(UIConstants.BACKGROUND_COLOR.getRGB(), shot.getRGB(90, 260)); // left
		BoardLog log = boardFromNow();
		// Unloading heats T1 with M109 before it extrudes and retracts, so the left extruder is
		// T1.
		key(VK_ENTER); // unload the left extruder
		log.expect("T1", "M83", "M109 S220", "G1 E20 F100", "G1 E-100 F200");
		key(VK_RIGHT);
		log = boardFromNow();
		key(VK_ENTER); // load the left extruder
		log.expect("T1", "M83", "G1 E100 F100");
		// Cools T1, which the unload heated to 220, so later jobs start cold.
		fwComm().sendGCode("M104 S0 T1");
		fwComm().flushSend();
	}

	@Test
	public void job05Homing() throws Exception {
		BoardLog log = boardFromNow();
		// Icon 3 homes the axes, lifts Z and turns the motors off.
		icon(3);
		log.expect("G28", "M83", "G1 Z20", "M18");
	}

	@Test
	public void job06Calibration() throws Exception {
		// Targets are sent before the screen opens, so the labels read target/target once reached.
		// The left panel follows T1 and the right panel follows T0.
		fwComm().sendGCode("M104 S150 T1");
		fwComm().sendGCode("M104 S60 T0");
		fwComm().flushSend();
		icon(4);
		Object cal = panel("calibrationPanel");
		assertSame(cal, screen());
		Object home = panel("homePanel");
		waitFor(() -> label(cal, "heaterMainPanel", "leftExtrPanel", "tempLabel").equals("150/150")
				&& label(cal, "heaterMainPanel", "rightExtrPanel", "tempLabel").equals("60/60"), 20000);

		BoardLog log = boardFromNow();
		// Five Enters step through homing, the four corners and motors off. After the last step
		// the frame is back home.
		for (int step = 0; step < 5; step++)
			key(VK_ENTER);
		log.expect("G28", "G1 X30 Y30 F9000", "G1 X240 Y30 F9000", "G1 X240 Y260 F9000", "G1 X30 Y260 F9000",
				"M18");
		assertSame(home, screen());
		fwComm().sendGCode("M104 S0 T1");
		fwComm().sendGCode("M104 S0 T0");
		fwComm().flushSend();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void job07UsbFiles() throws Exception {
		// The drive holds a hidden "._" file, text files and a file without extension besides the
		// printable, hex and jar files and a folder, so the assertion checks which kinds the panel
		// lists.
		insert(folder("a.gcode", "B.GCODE", "notes.txt", "README", "._a.gcode", "fw.hex", "up.jar", "sub/"), "job7");
		Object files = panel("filePanel");
		openDrive("job7");
		// Sorted because the panel's order is not checked. "B.GCODE" comes before "a.gcode"
		// because uppercase letters sort before lowercase in String order.
		assertEquals(Arrays.asList("B.GCODE", "a.gcode", "fw.hex", "sub", "up.jar"),
				((List<String>) get(files, "fileList")).stream().sorted().collect(Collectors.toList()));
		// Two Lefts go back up to /media. /media/boot exists but is not listed, so only job7
		// remains.
		keys(VK_LEFT, 2);
		assertEquals(Arrays.asList("job7"), get(files, "fileList"));
		select("job7");
		select("sub");
		JLabel[] labels = (JLabel[]) get(files, "fileLabels");
		// labels[1] carries the panel's status text. An empty folder gives the no-GCode message.
		assertEquals("No GCode-files found!", labels[1].getText());
		remove(Paths.get("/media/job7"));
		// Removing the drive while inside it switches the message within 5 s, since the program
		// polls /media.
		waitFor(() -> "Please insert a USB drive".equals(labels[1].getText()), 5000);
		key(VK_LEFT);
		assertSame(panel("homePanel"), screen());
	}

	@Test
	public void job08Print() throws Exception {
		Path drive = folder();
		// A comment line, a trailing comment, a blank line and leading spaces. The expected lines
		// show all of these dropped or trimmed, with M84 added after the last line.
		Files.write(drive.resolve("part.gcode"), "; part\nG28 ; home\n\nG1 X10 Y10\n  M105\nG1 X20\n".getBytes());
		StringBuilder big = new StringBuilder();
		// 600 moves keep the print running long enough to pause and resume it.
		for (int i = 0; i < 600; i++)
			big.append("G1 X").append(i % 100).append("\n");
		Files.write(drive.resolve("long.gcode"), big.toString().getBytes());
		drive = insert(drive, "job8");
		Object print = panel("printPanel");

		BoardLog log = boardFromNow();
		openDrive("job8");
		select("part.gcode");
		log.expect("G28", "G1 X10 Y10", "M105", "G1 X20", "M84");
		waitFor(() -> screen() == panel("homePanel"), 5000);
		// The selected file is copied unchanged to /tmp/print.gcode before printing.
		assertEquals(new String(Files.readAllBytes(drive.resolve("part.gcode"))),
				new String(Files.readAllBytes(Paths.get("/tmp/print.gcode"))));

		openDrive("job8");
		select("long.gcode");
		assertSame(print, screen());
		// A progress above 0 shows that sending has begun before Enter pauses it.
		waitFor(() -> (Integer) get(print, "progress") > 0, 10000);
		key(VK_ENTER);
		waitFor(() -> "Printing paused".equals(label(print, "bottomTextLabel")), 5000);
		// The log length is taken while paused, so growth after resuming shows that sending went
		// on.
		int sent = board().length();
		Thread.sleep(500);
		key(VK_ENTER); // resume
		waitFor(() -> label(print, "bottomTextLabel").startsWith("Time remaining: "), 5000);
		assertTrue(board().length() > sent);
		key(VK_RIGHT);
		// Right then Enter selects stop, which returns to home at once.
		key(VK_ENTER); // stop
		assertSame(panel("homePanel"), screen());
	}

	/**
	 * The only class entry written into each test jar. The good jar's check value is computed over
	 * these same bytes.
	 */
	static final byte[] CLASS = { (byte) 0xca, (byte) 0xfe, 0x12, 0, 0x34 };

	/**
	 * A null checksum leaves MainControl.CHECK_VALUE out of the manifest, and that is what makes
	 * bad.jar invalid.
	 */
	static void jar(Path path, String checksum) throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (checksum != null)
			mf.getMainAttributes().putValue(MainControl.CHECK_VALUE, checksum);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(path.toFile()), mf)) {
			out.putNextEntry(new JarEntry("a/B.class"));
			out.write(CLASS);
		}
	}

	@Test
	public void job09SoftwareUpdate() throws Exception {
		Path drive = folder();
		// The value is written as lowercase hex without leading zeros, since "%x" pads nothing.
		CRC32 crc = new CRC32(); // over all bytes of the classes
		crc.update(CLASS);
		jar(drive.resolve("good.jar"), String.format("%x", crc.getValue()));
		jar(drive.resolve("bad.jar"), null);
		drive = insert(drive, "job9");
		Path installed = Paths.get(MainControl.PWD, "Creatr.jar");
		Path saved = Paths.get(STATE, "Creatr.jar.saved");
		// The installed jar is saved first, or created as "old" if absent, and always restored in
		// finally, so the program's jar is never left replaced.
		if (!Files.exists(installed))
			Files.write(installed, "old".getBytes());
		Files.copy(installed, saved, REPLACE_EXISTING);
		JTextArea update = (JTextArea) get(panel("updatePanel"), "textField");
		try {
			openDrive("job9");
			select("bad.jar");
			waitFor(() -> update.getText().endsWith("Invalid file."), 5000);
			// A rejected jar must leave the installed jar byte-for-byte unchanged.
			assertArrayEquals(Files.readAllBytes(saved), Files.readAllBytes(installed));

			long reboots = reboots();
			openDrive("job9");
			select("good.jar");
			waitFor(() -> update.getText().endsWith("Updated succesfully, rebooting."), 5000);
			assertArrayEquals(Files.readAllBytes(drive.resolve("good.jar")), Files.readAllBytes(installed));
			assertEquals(reboots + 1, reboots());
			// After the update, a file whose name ends in _Creatr.jar remains in the program's
			// folder.
			assertTrue(Files.list(Paths.get(MainControl.PWD)).anyMatch(p -> p.toString().endsWith("_Creatr.jar")));
		} finally {
			Files.copy(saved, installed, REPLACE_EXISTING);
		}
	}

	/**
	 * Builds one Intel HEX line: count, four-digit address, type, data, and a checksum equal to
	 * the low byte of minus the sum of all these bytes. For example, record(0, 1) sums to 1, -1 &
	 * 0xff is FF, and the line is ":00000001FF".
	 */
	static String record(int address, int type, int... data) {
		int sum = data.length + (address >> 8) + (address & 0xff) + type;
		StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
		for (int d : data) {
			s.append(String.format("%02X", d));
			sum += d;
		}
		return s.append(String.format("%02X\n", -sum & 0xff)).toString();
	}

	@Test
	public void job10FirmwareUpdate() throws Exception {
		Path drive = folder();
		// Three data records out of address order, then the end record, so the parsed image must
		// place each at its address.
		Files.write(drive.resolve("fw.hex"), (record(0x20, 0, 1, 2, 3, 4) + record(0x300, 0, 5, 6, 7)
				+ record(0x10, 0, 9, 8) + record(0, 1)).getBytes());
		drive = insert(drive, "job10");
		IntelHex hex = new IntelHex();
		hex.parse(drive.resolve("fw.hex").toString());
		Path flash = Paths.get(STATE, "flash.bin");
		Files.deleteIfExists(flash);
		BoardLog log = boardFromNow();
		openDrive("job10");
		select("fw.hex");
		waitFor(() -> Files.exists(flash), 15000);
		// M115 in the log after flashing shows that the program connected to the board again.
		log.expect("M115"); // the program started again
		byte[] image = Files.readAllBytes(flash);
		int[] expected = hex.getBytes();
		// The flash file is 0x400 bytes. Bytes the parsed hex covers must match it, and every byte
		// past its end must be 0xff.
		assertEquals(0x400, image.length);
		for (int i = 0; i < image.length; i++)
			assertEquals("byte " + i, i < expected.length ? expected[i] : 0xff, image[i] & 0xff);
		assertEquals("Update succesful; restarting", infoText());
		// Enter dismisses the message so the next job starts from a free screen.
		key(VK_ENTER);
	}

	@Test
	public void job11Connect() throws Exception {
		// Icon 5 hands the serial line to the PC, whose other end socat exposes at STATE/pc.
		icon(5);
		assertSame(panel("overridePanel"), screen());
		BoardLog log = boardFromNow();
		try (OutputStream out = new FileOutputStream(STATE + "/pc"); InputStream in = new FileInputStream(STATE + "/pc")) {
			out.write("M119\n".getBytes());
			out.flush();
			log.expect("M119");
			StringBuilder reply = new StringBuilder();
			waitFor(() -> {
				try {
					// Only bytes already available are read, so the loop never blocks and waitFor
					// can keep polling until "ok" arrives.
					while (in.available() > 0)
						reply.append((char) in.read());
				} catch (Exception e) {
					return false;
				}
				return reply.toString().contains("ok\n");
			}, 5000);
		}
		key(VK_ENTER);
		assertSame(panel("homePanel"), screen());
		BoardLog polls = boardFromNow();
		// New M105 polls after Enter show that the program has taken the serial line back.
		polls.expect("M105"); // the program has the board again
	}

	@Test
	public void job12Info() throws Exception {
		// Icon 6 opens the version panel, where labels show the model, firmware, offsets and
		// versions.
		icon(6);
		Object version = panel("versionPanel");
		assertSame(version, screen());
		assertEquals("Model: CreatrHS", label(version, "lblModel").trim());
		assertEquals("Firmware: 2.0", label(version, "lblFW").trim());
		// Offsets show a sign and two decimals, as in -15.00 and +0.00.
		assertEquals("X: -15.00", label(version, "lblX"));
		assertEquals("Y: +0.00", label(version, "lblY"));
		assertEquals("Software version: 1.4.5c", label(version, "lblSW"));
		assertEquals("Hardware: PC", label(version, "lblHW").trim());
		// The label holds only the start of the SD version text checked in job01.
		assertEquals("SD version: 3.2 image 20", label(version, "lblSD"));
	}

	@Test
	public void job13Log() throws Exception {
		Path drive = insert(folder(), "job13");
		icon(6);
		// Right then Enter on the version panel copies the log to the one inserted drive. The
		// message gives the path relative to /media.
		key(VK_RIGHT);
		key(VK_ENTER);
		assertEquals("Logfile copied succesfully to: /job13/Creatr.log", infoText());
		assertTrue(Files.size(drive.resolve("Creatr.log")) > 0);
		key(VK_ENTER);
		assertSame(panel("versionPanel"), screen());
		remove(drive);
		// With the drive gone, the same entry is still selected, so Enter retries and reports the
		// failure.
		key(VK_ENTER);
		assertEquals("Failed to copy logfile.", infoText());
		key(VK_ENTER);
	}

	@Test
	public void job14Temperatures() throws Exception {
		BoardLog log = boardFromNow();
		fwComm().sendGCode("M104 S77 T1");
		fwComm().flushSend();
		Object home = panel("homePanel");
		// The left label follows T1, as in job06.
		waitFor(() -> label(home, "heaterMainPanel", "leftExtrPanel", "tempLabel").equals("77/77"), 15000);
		Thread.sleep(4100);
		// A split with limit -1 keeps empty trailing parts, so more than 2 parts means at least
		// two temperature polls in just over 4 s.
		assertTrue(log.text().split("< M105\n", -1).length > 2);
		fwComm().sendGCode("M104 S0 T1");
		fwComm().flushSend();
	}

	/**
	 * A non-static inner class takes its enclosing instance as the first constructor parameter, so
	 * the task is built on the shared control and runs at once instead of waiting for its timer.
	 */
	static void runInner(String name) throws Exception {
		Constructor<?> c = Class.forName(MainControl.class.getName() + "$" + name)
				.getDeclaredConstructor(MainControl.class);
		c.setAccessible(true);
		((Runnable) c.newInstance(control)).run();
	}

	@Test
	public void job15Timers() throws Exception {
		control.doPreheat();
		// Both extruders must be above 200 before the timer tasks run.
		waitFor(() -> (Integer) get(control, "tempExt1") > 200 && (Integer) get(control, "tempExt2") > 200, 20000);
		BoardLog log = boardFromNow();
		runInner("nozzleTask");
		// The nozzle task extrudes a little on T0, then on T1.
		log.expect("T0", "M83", "G1 E0.5", "T1", "M83", "G1 E0.5 T1");
		log = boardFromNow();
		runInner("WatchDogTask");
		// The watchdog task turns both extruders and the bed off.
		log.expect("M104 S0 T0", "M104 S0 T1", "M140 S0");
	}

	/** The handler's own window, once it shows. */
	static JFrame ownWindow() throws Exception {
		// The frame is excluded, so the first other showing window is the one the handler opened.
		// The cast expects a JFrame.
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w != frame), 5000);
		return (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w != frame).findFirst()
				.get();
	}

	@Test
	public void job16Errors() throws Exception {
		home();
		// displayText runs on the event thread, like any Swing update.
		SwingUtilities.invokeAndWait(() -> frame.displayText("Out of filament\nPress button"));
		assertEquals("Out of filament\nPress button", infoText());
		key(VK_ENTER);
		assertSame(panel("homePanel"), screen());

		long reboots = reboots();
		// Called straight on the test thread, with the frame still set, so the error shows in
		// errorPanel.
		new GlobalExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
		assertSame(panel("errorPanel"), screen());
		assertEquals("Unexpected exception caught.\n", ((JTextArea) get(panel("errorPanel"), "text")).getText());
		key(VK_ENTER);
		// Enter on the error panel adds two reboot lines to the shutdown log.
		assertEquals(reboots + 2, reboots());

		// without a frame: a window of its own, until Enter
		GlobalExceptionHandler.setFrame(null);
		try {
			long before = reboots();
			// With no frame, the handler blocks until Enter in its own window, so it runs on the
			// event thread, where the key can still reach it.
			SwingUtilities.invokeLater(() -> new GlobalExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException()));
			JFrame own = ownWindow();
			// Enter comes through the event thread, which the blocked handler runs on
			SwingUtilities.invokeLater(() -> own.getKeyListeners()[0].keyPressed(
					new KeyEvent(own, KeyEvent.KEY_PRESSED, 0, 0, VK_ENTER, KeyEvent.CHAR_UNDEFINED)));
			waitFor(() -> {
				try {
					return reboots() > before;
				} catch (Exception e) {
					return false;
				}
			}, 5000);
			SwingUtilities.invokeAndWait(own::dispose);
			// The frameless path adds exactly one reboot line.
			assertEquals(before + 1, reboots());

			// displayInfo blocks until Enter, so it runs on its own thread. Its text gets the
			// continue prompt appended.
			Thread shown = new Thread(() -> GlobalExceptionHandler.displayInfo("No frame yet"));
			shown.start();
			JFrame info = ownWindow();
			assertEquals("No frame yet\nPress button to continue.\n",
					((JTextArea) get(info.getContentPane().getComponent(0), "text")).getText());
			info.getKeyListeners()[0].keyPressed(
					new KeyEvent(info, KeyEvent.KEY_PRESSED, 0, 0, VK_ENTER, KeyEvent.CHAR_UNDEFINED));
			shown.join(5000);
			// The thread must have ended once Enter reached the window's key listener.
			assertFalse(shown.isAlive());
		} finally {
			// Restores the frame, so later handler calls show in the main frame again.
			GlobalExceptionHandler.setFrame(frame);
		}
		home();
	}

	@Test
	public void testShutdownReboots() throws Exception {
		long reboots = reboots();
		test.TestShutdown.main(new String[0]);
		assertEquals(reboots + 1, reboots());
	}
}
