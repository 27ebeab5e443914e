package com.welridor.creatr.io;

import com.welridor.creatr.util.GateSynchronizer;
import com.welridor.creatr.util.StringLineBuffer;

import java.util.TimerTask;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

/**
 * Bridges a PC serial link to the firmware. PC lines go through cmdBuffer to fwComm, and PCB
 * replies go through replyBuffer back to the PC, each on its own worker thread.
 */
public class OTGBridge implements OTGListener {
	private Logger logger = Logger.getLogger(OTGBridge.class);

	private FirmwareComm fwComm;
	private SerialHandler pcHandler;
	private PCBControlSwitch controlSwitch;

	private StringLineBuffer cmdBuffer = new StringLineBuffer(256, false, true);
	private StringLineBuffer replyBuffer = new StringLineBuffer(256, false,
			true);

	private Sender sender;
	private Receiver receiver;
	private PCDataListener pcDataListener;
	private PCBDataListener pcbDataListener;

	private boolean bridging = false;
	private boolean externalConnectionListener = false;
	private GateSynchronizer waitForDataReceived = new GateSynchronizer();
	private GateSynchronizer waitUntilStarted = new GateSynchronizer();

	public void clear()
	{
		if (sender != null)
		{
			sender.stop();
			sender = null;

		}
		if (receiver != null)
		{
			receiver.stop();
			receiver = null;

		}
		if (pcHandler != null)
		{
			pcHandler.clear();
			pcHandler = null;

		}

	}

	public OTGBridge(FirmwareComm fwComm, SerialHandler pcHandler,
			PCBControlSwitch controlSwitch, boolean externalConnectionListener) {
		this.fwComm = fwComm;
		this.pcHandler = pcHandler;
		this.controlSwitch = controlSwitch;
		this.externalConnectionListener = externalConnectionListener;

		pcDataListener = new PCDataListener();
		pcbDataListener = new PCBDataListener();
		pcHandler.setListener(pcDataListener);

		startSender();
		startReceiver();
	}

	private void startSender() {
		sender = new Sender();
		Thread senderThread = new Thread(sender);
		senderThread.setName("OTG_Sender");
		senderThread.start();
	}

	private void startReceiver() {
		receiver = new Receiver();
		Thread receiverThread = new Thread(receiver);
		receiverThread.setName("OTG_Receiver");
		receiverThread.start();
	}

	private class PCDataListener implements SerialDataEventListener {
		@Override
		public void lineRead(String line, boolean moreLines) {
			line = line.trim();
			while (line.endsWith("\n") || line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
				line.trim();
			}
			// Lines that arrive while not bridging are dropped, not queued.
			if (bridging) {
				cmdBuffer.addLine(line);
			}
		}

		@Override
		public void dataRead(String data) {
			waitForDataReceived.setOpen(true);
		}

		@Override
		public void ctsReceived() {
		}

		@Override
		public void dsrReceived() {
		}
	}

	private void gainControl() {
		// The start gate closes before bridging is enabled, so Sender holds commands until the
		// reset PCB sends "start".
		waitUntilStarted.setOpen(false);
		bridging = true;
		waitForDataReceived.setOpen(false);
		controlSwitch.setPCCommand(true);
		fwComm.addSerialListener(pcbDataListener);

		try {
			logger.debug("[gainControl] Reset PCB.");
			fwComm.resetPCB();
		} catch (SerialPortException e) {
			logger.warn("Serial exception on reset", e);
		}
	}

	private void releaseControl() {
		// Acts only while bridging, so a repeated disconnect resets the PCB only once.
		if (bridging) {
			bridging = false;
			fwComm.removeSerialListener(pcbDataListener);

			try {
				logger.debug("[releaseControl] Reset PCB.");
				fwComm.resetPCB();
			} catch (SerialPortException e) {
				logger.warn("Serial exception on reset", e);
			}
			// The PC command flag is cleared only after the reset has been requested.
			controlSwitch.setPCCommand(false);
		}
	}

	private class PCBDataListener implements SerialDataEventListener {
		@Override
		public void lineRead(String line, boolean moreLines) {
			if (line.length() > 0) {
				replyBuffer.addLine(line);
			}
		}

		@Override
		public void dataRead(String data) {
		}

		@Override
		public void ctsReceived() {
		}

		@Override
		public void dsrReceived() {
		}
	}

	private class Sender implements Runnable {
		boolean running = true;

		public void stop() {
			running = false;
			// The extra line lets a thread waiting for the next line return and reach the running
			// check.
			cmdBuffer.addLine("\r\n");
		}

		@Override
		public void run() {
			while (running) {
				try {
					String line = cmdBuffer.getNextLine();
					// Bridging is checked after the wait because control may have been released
					// while the thread waited.
					waitUntilStarted.waitToOpen();
					if (bridging) {
						fwComm.sendGCode(line);
						// Flushing only once the buffer is empty sends a burst of lines in one
						// write.
						if (cmdBuffer.isEmpty()) {
							fwComm.flushSend();
						}
					}
				} catch (Exception exc) {
					logger.error("Sender gave exception!", exc);
				}
			}
		}
	}

	private class Receiver implements Runnable {
		boolean running = true;

		public void stop() {
			running = false;
			// The extra line lets a thread waiting for the next line return and reach the running
			// check.
			replyBuffer.addLine("\r\n");
		}

		@Override
		public void run() {
			while (running) {
				try {
					String line = replyBuffer.getNextLine();
					// Replies are held until the PC has sent data since control was gained.
					// gainControl closes this gate and dataRead opens it.
					waitForDataReceived.waitToOpen();
					// A reply starting with "start" opens the gate for both threads. Replies read
					// before it are not forwarded.
					if (line.startsWith("start")) {
						waitUntilStarted.setOpen(true);
					}
					if (waitUntilStarted.isOpen()) {
						pcHandler.sendData(line);
						if (replyBuffer.isEmpty()) {
							pcHandler.flushSend();
						}
					}
				} catch (Exception exc) {
					logger.error("Sender gave exception!", exc);
				}
			}
		}
	}

	private class ReleaseTimerTask extends TimerTask {
		private boolean clearRelease = false;

		/**
		 * The next run skips the release once and clears the flag again.
		 */
		public void clearRelease() {
			clearRelease = true;
		}

		@Override
		public void run() {
			if (!clearRelease && controlSwitch.isPCCommand()) {
				releaseControl();
			} else {
				clearRelease = false;
			}
		}
	}

	@Override
	public void OTGConnected() {
			gainControl();
	}

	@Override
	public void OTGDisconnected() {
			releaseControl();
	}
}
