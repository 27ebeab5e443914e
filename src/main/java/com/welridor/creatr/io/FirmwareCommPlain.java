/*
 * Sends G-code lines over a serial handler without overflowing the board's 63-byte receive buffer,
 * and passes received lines on to interpreters and listeners. Each send waits in
 * PCBSerialBufferInfo until enough bytes are free, then writes the line. Each "ok" read in
 * lineRead frees the oldest line's size and wakes the sender. A "start" reply frees the whole
 * buffer, and resetPCB makes senders wait for that "start". Sent and received lines both reach the
 * GCodeInterpreterHandler thread, which starts with an EchoPrinter.
 */
package com.welridor.creatr.io;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

public class FirmwareCommPlain implements FirmwareComm, SerialDataEventListener, PCBControlListener
{
	private static Logger logger = Logger.getLogger(FirmwareComm.class);
	public static final int MAX_ERR_COUNT = 3;
	
	private SerialHandler pcbHandler;
	private GCodeInterpreterHandler interpreterHandler;
	private MinTimer PCBTimer = new MinTimer("MLE");
	private MinTimer PCTimer = new MinTimer("PC");
	private PCBSerialBufferInfo bufferInfo = new PCBSerialBufferInfo(63);
	private List<SerialDataEventListener> serialListeners = new ArrayList<SerialDataEventListener>();
	
	public FirmwareCommPlain(SerialHandler serialHandler) 
	{
		pcbHandler = serialHandler;
		pcbHandler.setListener(this);
		interpreterHandler = new GCodeInterpreterHandler();
		interpreterHandler.addInterpreter(new EchoPrinter());
	}
	
	/**
	 * Stops the interpreter thread and releases the serial handler; both fields end up null, so no
	 * send, reset or interpreter call may follow.
	 */
	public void clear() {
		if (interpreterHandler != null) {
			interpreterHandler.clear();
			interpreterHandler = null;
		}
		if (pcbHandler != null) {
			pcbHandler.clear();
			pcbHandler = null;
		}
	}
	
	/**
	 * The tracker is reset first, so a sender already waiting for space gives up instead of
	 * waiting for an ok from before the reset.
	 */
	public void resetPCB() throws SerialPortException {
		bufferInfo.reset();
		pcbHandler.resetPCB();
	}
	
	public void addInterpreter(GCodeInterpreter interpreter) {
		interpreterHandler.addInterpreter(interpreter);
	}
	
	public void removeInterpreter(GCodeInterpreter interpreter) {
		interpreterHandler.removeInterpreter(interpreter);
	}
	
	public void addSerialListener(SerialDataEventListener listener) {
		if (listener != null) {
			serialListeners.add(listener);
		}
	}
	
	public void removeSerialListener(SerialDataEventListener listener) {
		serialListeners.remove(listener);
	}
	
	private static final int SPACE_AVAILABLE = 0;
	private static final int WAITING_FOR_PCB_START = 1;
	private static final int BUFFER_RESET_OCCURED = 2;
	private synchronized int waitUntilReady(String gCode) {
		return bufferInfo.waitForSpace(gCode);
	}
	
	private StringBuilder cmdBuilder = new StringBuilder();
	private Object clearToSendLock = new Object();
	public int sendGCode(String gCode) throws SerialPortException, InterruptedException
	{
		// Both steps run under one lock, so interpreters see sent lines in the order the board
		// receives them.
		synchronized (clearToSendLock) {
			interpreterHandler.addLine(gCode);
			String command = gCode+"\n";
			return sendString(command);	
		}
	}
	
	public void flushSend() throws SerialPortException {
		pcbHandler.flushSend();
	}
	
	public void clearSend() {
		pcbHandler.clearSendBuffer();
	}

	private int sendString(String str) throws SerialPortException, InterruptedException
	{
		int bufferReply;
		// While a reset is pending, the call returns at once; this loop sleeps briefly and asks
		// again until "start" is read.
		while ((bufferReply = waitUntilReady(str)) == WAITING_FOR_PCB_START) {
			Thread.sleep(0, 100);
		}
			
		if (bufferReply == SPACE_AVAILABLE) {
			logger.debug("Sending string: " + str);
			
			pcbHandler.sendData(str);
			PCBTimer.start();
			PCTimer.stop();
			return COMMAND_SEND;
		}
		
		// Reached when a reset happened during the wait; the line is dropped unsent.
		return COMMAND_CANCELLED;
	}

	@Override
	public void lineRead(String line, boolean isMore) {
		line.toLowerCase();
		logger.debug("Received reply:"+line);
		// Interpreters see the reply first, then the tracker frees space and wakes a sender, then
		// external listeners are told.
		interpreterHandler.addLine(line);
		bufferInfo.lineReceived(line, isMore);
		notifyLineRead(line, isMore);
	}
	
	private void notifyLineRead(String line, boolean isMore) {
		for(SerialDataEventListener listener : serialListeners) {
			listener.lineRead(line, isMore);
		}
	}

	private void notifyDataRead(String data) {
		for(SerialDataEventListener listener : serialListeners) {
			listener.dataRead(data);
		}
	}
	
	/**
	 * XOR of every byte before any '*', after cutting a ';' comment and trimming; for example "G1
	 * ; home" becomes "G1", giving 0x47 ^ 0x31 = 0x76.
	 */
	public byte calcChecksum(String gcode)
	{
		byte cs = 0;
		byte i = 0;
		String cmd = gcode;
		if(cmd.indexOf(';') != -1)
			cmd = cmd.substring(0, cmd.indexOf(';')).trim();
		byte[] bytes = cmd.getBytes();
		for(i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == '*')
				break;
			cs ^= bytes[i];
		}
		cs &= 0xff;
		return cs;
	}

	/**
	 * Measures intervals from start to stop and logs the shortest and the average every 1000
	 * measurements; a stop before any start is ignored.
	 */
	private class MinTimer {
		private String name;
		private long startTime = Long.MIN_VALUE;
		private long minTime = Long.MAX_VALUE;
		private long totalTime = 0;
		private int count = 0;
		
		public MinTimer(String name) {
			this.name = name;
		}

		public void start() {
			startTime = System.currentTimeMillis();
		}
		
		public void stop() {
			if (startTime == Long.MIN_VALUE)
				return;
			
			long time = System.currentTimeMillis()-startTime;
			if (time < minTime) {
				minTime = time;
			}
			
			totalTime += time;
			count++;
			
			if (count%1000 == 0) {
				StringBuilder builder = new StringBuilder();
				builder.append(name).append(" MinTime: ").append(minTime).append("   Avg:").append(totalTime/count);
				logger.debug(builder);
			}
		}
	}

	/**
	 * Tracks free bytes in the board's receive buffer by queuing the length of each sent line and
	 * releasing the oldest length on each "ok". For example, with 63 free, sending "G28\n" leaves
	 * 59, and the matching "ok" restores 63.
	 */
	private class PCBSerialBufferInfo {
		private int space, capacity;
		private CyclicIntBuffer cmdSizeBuffer;
		private boolean inReset;
		private int resetCycle = 0;

		public PCBSerialBufferInfo(int capacity) {
			this.capacity = capacity;
			cmdSizeBuffer = new CyclicIntBuffer(capacity);
			space = capacity;
		}
		
		/**
		 * An "ok" frees the oldest queued length, or nothing if the queue is empty; waiters are
		 * woken only on the last line of a batch, when isMore is false.
		 */
		public synchronized void lineReceived(String line, boolean isMore) {
			if (line.startsWith("ok")) {
				int length = cmdSizeBuffer.getValue();
				space += length;
			}
			
			else if (line.startsWith("start")) {
				cmdSizeBuffer.clear();
				space = capacity;
				inReset = false;
			}			
			
			if (!isMore) {
				notifyAll();
			}
		}
		
		public synchronized int waitForSpace(String cmd) {
			int currentResetCycle = resetCycle;
			if (inReset) 
				return WAITING_FOR_PCB_START;
			
			// Each pass flushes pending output so the board can process it and reply, then waits
			// for lineReceived or reset to notify.
			while(cmd.length() > space) {
				if (currentResetCycle != resetCycle)
					return BUFFER_RESET_OCCURED;
				if (inReset)
					return WAITING_FOR_PCB_START;
				
				try {
					pcbHandler.flushSend();
					wait();
				} catch (InterruptedException e) {
				} catch (SerialPortException e) {
					logger.warn("Failed to wait for space.", e);
				}				
			}

			cmdSizeBuffer.addValue(cmd.length());
			space -= cmd.length(); 
			return SPACE_AVAILABLE;
		}
		
		/**
		 * Bumps the cycle and wakes waiters so a sender blocked on space gives up; new sends then
		 * get WAITING_FOR_PCB_START until "start" is read.
		 */
		public synchronized void reset() {
			resetCycle++;
			inReset = true;
			notifyAll();
		}
	}
	
	/**
	 * Ring of ints with one spare slot, so equal indices mean empty; adding when full drops the
	 * value, and reading when empty returns 0.
	 */
	private class CyclicIntBuffer {
		private int[] buffer;
		private int capacity;
		private int readIdx, writeIdx;

		public CyclicIntBuffer(int capacity) {
			this.capacity = capacity;
			buffer = new int[capacity+1];
		}
		
		public void addValue(int val) {
			if (!isFull()) {
				buffer[writeIdx] = val;
				incrWriteIdx();
			}
		}
		
		public int getValue() {
			int val = 0;
			if (!isEmpty()) {
				val = buffer[readIdx];
				incrReadIdx();
				return val;
			}
			return 0;
		}
		
		public boolean isFull() {
			if (writeIdx == readIdx - 1 || (readIdx == 0 && writeIdx == capacity)) {
				return true;
			}
				
			return false;
		}
		
		public boolean isEmpty() {
			if (writeIdx == readIdx) {
				return true;
			}
			
			return false;
		}
		
		private synchronized void incrWriteIdx() {
			writeIdx++;
			if (writeIdx > capacity)
				writeIdx = 0;
		}
		
		private synchronized void incrReadIdx() {
			readIdx++;
			if (readIdx > capacity) 
				readIdx = 0;
		}
		
		public synchronized void clear() {
			readIdx = writeIdx;
		}
	}

	@Override
	public void pcControlGained() {
		// What to do when the pc gains control while already draining plotter?
		// Clear the send buffer?
	}

	@Override
	public void pcControlReleased() {
		// Any specific handling needed when pc released control?
	}

	@Override
	public void dataRead(String data) {
		notifyDataRead(data);
	}

	@Override
	public void ctsReceived() {
	}

	@Override
	public void dsrReceived() {
	}

	public synchronized boolean isBridged() {
		return false;
	}

	/**
	 * Steps 0 to 3 lift Z, move to one of four bed corners and home Z there, and step 0 first
	 * homes all axes. Step 4 sends M18 and returns true; other indices send nothing.
	 */
	@Override
	public boolean doCalibration(int index) throws SerialPortException, InterruptedException {

		switch(index) {
			case 0:
				sendGCode("G1 Z10 F9000");
				sendGCode("G28");
				sendGCode("G1 Z10 F9000");
				sendGCode("G1 X30 Y30 F9000");
				sendGCode("G28 Z0");
				break;
			case 1:
				sendGCode("G1 Z10 F9000");
				sendGCode("G1 X240 Y30 F9000");
				sendGCode("G28 Z0");
				break;
			case 2:
				sendGCode("G1 Z10 F9000");
				sendGCode("G1 X240 Y260 F9000");
				sendGCode("G28 Z0");
				break;
			case 3:
				sendGCode("G1 Z10 F9000");
				sendGCode("G1 X30 Y260 F9000");
				sendGCode("G28 Z0");
				break;
			case 4:
				sendGCode("M18");
				return true;
		}

		return false;
	}
}
