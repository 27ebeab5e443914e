/*
 * Runs an external detection program as a child process and reads its output one byte at a time on
 * a background thread, turning '0' into OTGDisconnected and '1' into OTGConnected on the current
 * handler. setListener wraps a PCBControlSwitch so these events set its PC command. start must be
 * called to launch the process and the reader thread. clear stops the loop, and setOTGListener
 * replays the last state read to a newly set handler.
 */
package com.welridor.creatr.control;

import com.welridor.creatr.io.OTGListener;
import com.welridor.creatr.io.PCBControlSwitch;
import com.welridor.creatr.util.ResourceHandler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class USBConnectionListener {
	private static Logger logger = Logger.getLogger(USBConnectionListener.class);

	/**
	 * Static, so a non-empty command passed to any constructor replaces the program for every
	 * instance.
	 */
	private static String prog = "/procs/usbdetect";
	private OTGListener handler = null;
	private volatile boolean running = false;

	private ProcessBuilder pb = null;
	private Process proc = null;
	private InputStream in = null;

	private boolean connected = false;

	public void clear() {
		setRunning(false);
	}
	
	public USBConnectionListener(String cmd) {
		if (cmd != null && !cmd.isEmpty()) {
			prog = cmd;
		}
		logger.debug("Creating USBPWR listener sub-process.");
	}
	
	/**
	 * Intended for testing purposes. If no program is
	 * provided, usbdetect is used instead.
	 * 
	 * @param dir - unused
	 * @param cmd - Path to the detection program to run.
	 */
	public USBConnectionListener(String dir, String cmd) {
		if (cmd != null && !cmd.isEmpty()) {
			prog = cmd;
		}
		
		logger.debug("Creating USBPWR listener sub-process.");
	}
	
	public void setListener(final PCBControlSwitch listener) {
		handler = new OTGListener() {

			@Override
			public void OTGDisconnected() {
				listener.setPCCommand(false);
			}

			@Override
			public void OTGConnected() {
				listener.setPCCommand(true);
			}
			
		};
	}
	
	public void setOTGListener(OTGListener listener) {
		this.handler = listener;
		
		/*
		 * If we have initialized the listener, then we should
		 * fire a connection event.
		 */
		if (handler != null) {
			// The last byte read from the process starts at -1, so no event fires before the first
			// read; once '1' has been read, a new handler gets OTGConnected at once.
			switch (currentConnectionState) {
			case '0':
				handler.OTGDisconnected();
				break;
			case '1':
				handler.OTGConnected();
				break;
			default:
			}
		}
	}

	public synchronized void setRunning(boolean b) {
		running = b;
	}
	
	public boolean start() {
		try {
			// Destroys the child process when the JVM exits; each call to start registers another
			// hook.
			Runtime.getRuntime().addShutdownHook(new Thread() {

				@Override
				public void run() {
					if (proc != null) {
						proc.destroy();
					}
				}
			});

		} catch (Exception e) {
			logger.error("Failed to add shutdown hook.", e);
		}
		try {
			
			pb = new ProcessBuilder();
			
			pb.command(ResourceHandler.getCommand(prog));

			proc = pb.start();

		} catch (IOException e) {
			logger.error("Failed to start USBPWR sub-process");
			return false;
		}
		
		Thread runner = new Thread(new Runnable() {

			@Override
			public void run() {
				execute();
			}
			
		});
		runner.setName("USBConnectionListener");
		// Set before the thread starts so the loop does not stop on its first check.
		running = true;
		runner.start();
		
		return true;
	}
	
	private int currentConnectionState = -1;
	
	/**
	 * Reads the output of the sub-process that listens for a change
	 * in the USB power state, until EOF, a read failure or until
	 * running is cleared.
	 */
	private void execute() {
		in = proc.getInputStream();

		while (true) {
			// Checked only between reads, so after clear the thread stays blocked in read until
			// the process writes a byte or ends.
			if (!running) {
				proc.destroy();
				break;
			}
			try {
				// Each byte is handled alone; a line such as "1\n" gives OTGConnected and then a
				// warning for the newline byte 10.
				currentConnectionState = in.read();
				
				switch (currentConnectionState) {
				case -1:
					logger.warn("EOF in sub-process output, shutting down.");
					// On end of stream the next pass of the loop destroys the process and leaves.
					running = false;
					break;
				case '0':
					logger.debug("USB disconnected");
					if (handler != null) {
						handler.OTGDisconnected();
					}
					break;
				case '1':
					logger.debug("USB connected");
					if (handler != null) {
						handler.OTGConnected();
					}
					break;
				default:
					logger.warn("Unexpected output from USBPWR sub-process: "
							+
							String.valueOf(currentConnectionState));
				}
			} catch (IOException e) {
				logger.error("Failed while reading from USBPWR sub-process.");
				proc.destroy();
				// Returns without the closing info log.
				return;
			}
		}

		logger.info("Done with USBPWR sub-process.");
		
	}

	/**
	 * Runs the listener against the dummy detection program.
	 */
	public static void main(String[] args) {
		OTGListener otg = new OTGListener() {

			@Override
			public void OTGDisconnected() {
				System.out.println("OTG disconnected.");
			}

			@Override
			public void OTGConnected() {
				System.out.println("OTG connected.");
			}
		};

		USBConnectionListener listen =
				new USBConnectionListener(null, "/procs/usbdetect_dummy");
		listen.setOTGListener(otg);
		listen.start();
	}

}
