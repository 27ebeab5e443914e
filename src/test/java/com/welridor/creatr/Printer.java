package com.welridor.creatr;

import com.welridor.creatr.control.MainControl;
import com.welridor.creatr.ui.UIFrame;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * Test helper: the program started by MainControl.start() on the stand-ins of stubs/, as
 * stubs/start runs it (the board at /dev/ttyUSB0, the PC link at /dev/ttyUSB1, the eMMC at
 * /media/boot). Started once per test run; needs root, like stubs/start.
 */
public class Printer {
	public static final String STUBS = System.getProperty("basedir") + "/stubs";
	public static final String STATE = System.getenv("CREATR_STUBS");
	public static final Path BOARD_LOG = Paths.get(STATE, "board.log");
	public static final Path SHUTDOWN_LOG = Paths.get(STATE, "shutdown.log");

	public static MainControl control;
	public static UIFrame frame;

	public static synchronized void start() throws Exception {
		if (control != null)
			return;
		if (!System.getenv("PATH").startsWith(STUBS + "/bin"))
			throw new IllegalStateException("stubs/bin must come first on PATH (shutdown)");
		if (new File("/dev/ttyUSB0").exists())
			throw new IllegalStateException("/dev/ttyUSB0 is taken: stop stubs/start first");
		Files.createDirectories(Paths.get(STATE));
		Files.createDirectories(Paths.get("/media/boot"));
		Files.write(Paths.get("/media/boot/image_version"), "SD image 3.2 created on 2015-12-11\n".getBytes());
		Files.write(Paths.get("/media/boot/script.bin"), "PC".getBytes());
		Files.deleteIfExists(Paths.get("hardware.properties"));
		Process board = new ProcessBuilder("python3", STUBS + "/board.py", "/dev/ttyUSB0", BOARD_LOG.toString(),
				STATE + "/flash.bin").inheritIO().start();
		Process pc = new ProcessBuilder("socat", "PTY,link=/dev/ttyUSB1,raw,echo=0",
				"PTY,link=" + STATE + "/pc,raw,echo=0").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			board.destroy();
			pc.destroy();
		}));
		waitFor(() -> new File("/dev/ttyUSB0").exists() && new File(STATE + "/pc").exists(), 5000);
		control = new MainControl();
		control.start();
		frame = (UIFrame) get(control, "frame");
	}

	/** Presses the key through UIFrame's key handler, as the button helper does. */
	public static void key(int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.keyPressed(
				new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	public static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++)
			key(code);
	}

	/** The active screen. */
	public static Object screen() {
		return get(frame, "currentControlListener");
	}

	/** Goes home, to the first icon. */
	public static void home() throws Exception {
		SwingUtilities.invokeAndWait(() -> call(frame, "showHome"));
		keys(KeyEvent.VK_LEFT, 7);
	}

	/** Goes home and presses Enter on the home icon with this index. */
	public static void icon(int index) throws Exception {
		home();
		keys(KeyEvent.VK_RIGHT, index);
		key(KeyEvent.VK_ENTER);
	}

	public static String board() throws IOException {
		return new String(Files.readAllBytes(BOARD_LOG));
	}

	/** The reboots that the shutdown stand-in logged. */
	public static long reboots() throws IOException {
		return Files.exists(SHUTDOWN_LOG) ? Files.readAllLines(SHUTDOWN_LOG).size() : 0;
	}

	/** Lines that the board received from now on. */
	public static BoardLog boardFromNow() throws IOException {
		return new BoardLog(Files.size(BOARD_LOG));
	}

	public static class BoardLog {
		private final long from;

		BoardLog(long from) {
			this.from = from;
		}

		public String text() throws IOException {
			return board().substring((int) from);
		}

		/** Waits until the board received these lines, in this order. */
		public void expect(String... lines) throws Exception {
			waitFor(() -> {
				try {
					int at = 0;
					for (String line : lines)
						if ((at = text().indexOf("< " + line + "\n", at)) < 0)
							return false;
					return true;
				} catch (IOException e) {
					return false;
				}
			}, 15000);
		}
	}

	public static void waitFor(BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in " + ms + " ms");
			Thread.sleep(50);
		}
	}

	/** A drive's content: a folder with these files (a name ending in / is a folder). */
	public static Path folder(String... files) throws IOException {
		Path dir = Files.createTempDirectory("drive");
		for (String f : files) {
			if (f.endsWith("/"))
				Files.createDirectories(dir.resolve(f));
			else
				Files.write(dir.resolve(f), ("; " + f + "\nG1 X1\n").getBytes());
		}
		return dir;
	}

	/** Inserts the folder as the only USB drive, at /media/NAME, and lets the program see it. */
	public static Path insert(Path folder, String name) throws Exception {
		boolean removed = false;
		try (Stream<Path> drives = Files.list(Paths.get("/media"))) {
			for (Path other : (Iterable<Path>) drives::iterator)
				if (!other.endsWith("boot")) {
					remove(other);
					removed = true;
				}
		}
		if (removed)
			Thread.sleep(3000); // the program looks at /media once a second
		Path drive = Files.move(folder, Paths.get("/media", name));
		Thread.sleep(3000);
		return drive;
	}

	public static void remove(Path path) throws IOException {
		if (!Files.exists(path))
			return;
		try (Stream<Path> all = Files.walk(path)) {
			all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	public static Object get(Object o, String name) {
		try {
			for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					if (c.getSuperclass() == null)
						throw e;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(Object o, String name) {
		try {
			Method m = o.getClass().getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
