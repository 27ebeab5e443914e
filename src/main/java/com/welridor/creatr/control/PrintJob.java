/*
 * Streams a G-code file to the firmware link on its own thread, while a second thread reads and
 * filters the file into a line buffer. start spawns the print thread, which registers the job with
 * FirmwareComm as a GCodeInterpreter, sends the file line by line and then unregisters. Lines
 * handed back to handleGCode can switch the status to heating and refresh progress and the
 * estimated time left. pause, stop and finish run on other threads and meet the send loop through
 * this object's monitor: the loop waits in checkPaused, and they change the flags and call
 * notifyAll. The listener is told about a status only when it differs from the last one sent.
 */
package com.welridor.creatr.control;

import com.welridor.creatr.io.FirmwareComm;
import com.welridor.creatr.io.GCodeInterpreter;
import com.welridor.creatr.util.StringLineBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.log4j.Logger;

public class PrintJob
	implements GCodeInterpreter {

	private Logger logger = Logger.getLogger(PrintJob.class);
	private FirmwareComm fwComm = null;
	private FileObject file = null;
	private PrintListener listener = null;	
	private int lineCount = 0;
	private int currentLine = -1;
	private long startTime = 0;
	private long checkTime = 0;
	/**
	 * This is the minimum gap between the send loop's M105 requests; tempTime starts at 0, so the
	 * first pass through the loop sends one at once.
	 */
	private final static long tempCheckTimeout_ms = 10000;
	private Thread thread = null;
	private boolean stopped = false;
	private boolean paused = false;
	/**
	 * Milliseconds spent paused since the last time-per-line estimate; handleProgress subtracts
	 * them from the elapsed time and then resets them.
	 */
	private long pauseTime = 0;
	private TemperatureListener tempListener = null;
	private GCodeBuffer buffer = null;
	/**
	 * The starting estimate, in milliseconds per line, used before any measurement.
	 */
	private static final int AVERAGE_PRINTING_TIME = 35;
	/**
	 * This is used as a line count: the time per line is measured again over each window of 100
	 * sent lines.
	 */
	private static final int LINECOUNT_ESTIMATE_TIME = 100;	
	/**
	 * @param fwComm
	 * @param fileObject
	 * @param listener
	 */
	public PrintJob(FirmwareComm fwComm, FileObject fileObject,
			PrintListener listener, TemperatureListener tempListener) {
		super();
		this.fwComm = fwComm;
		this.file = fileObject;
		this.listener = listener;
		this.tempListener = tempListener;
	}
	public PrintJob(FirmwareComm fwComm, PrintListener listener, TemperatureListener tempListener) {
		super();
		this.fwComm = fwComm;
		this.listener = listener;
		this.tempListener = tempListener;
	}
	
	public void start() {
		this.thread = new Thread(new Runnable() {
			@Override
			public void run(){
				PrintJob.this.execute();
			}
		});
		this.thread.setName("PrintJob");
		this.thread.start();
		this.thread.setPriority(Thread.MAX_PRIORITY);
	}
	public synchronized boolean isRunning() {
		if(stopped == true) {
			return false;
		}
		return true;
	}
	/**
	 * @return the paused
	 */
	public synchronized boolean isPaused() {
		return this.paused;
	}
	public synchronized void stop() {
		this.stop(true);
	}
	public synchronized void finish() {
		this.stop(false);
	}
	/**
	 * Setting paused and stopped lets both checkPaused and the send loop exit. With resetPCB,
	 * pending output is cleared and the board is reset. Otherwise M84 is sent and the queue is
	 * flushed. The listener gets printDone once and is then dropped. notifyAll wakes a thread
	 * waiting in checkPaused. A job that has stopped already is left as it is, so the print
	 * thread's own stop after the user's resets the board only once.
	 */
	private synchronized void stop(boolean resetPCB) {
		if(this.stopped) {
			return;
		}
		this.paused = true;
		this.stopped = true;
		if(this.buffer != null) {
			this.buffer.stop();
		}
		
		try {
			if(resetPCB) {
				logger.info("Resetting PCB.");
				this.fwComm.clearSend();
				this.fwComm.resetPCB();
			} else {
				logger.info("Flushing PCB.");
				this.fwComm.sendGCode("M84");
				this.fwComm.flushSend();
			}
		} catch (Exception exc) {
			logger.warn("Serialport Exception while stopping motors", exc);
		}
		logger.info("PrintJob stopped");
		if(this.listener != null) {
			this.listener.printDone(this.currentLine >= this.lineCount);
			this.listener = null;
		}
		this.notifyAll();	
	}
	public synchronized void pause() {
		this.paused = !this.paused;
		this.notifyAll();
	}
	private void execute() {
		this.fwComm.addInterpreter(this);
		this.sendFile(this.file);
		this.fwComm.removeInterpreter(this);
	}
	public void sendFile(String filename) {
		File file = new File(filename);
		this.sendFile(file);
	}
	public void sendFile(FileObject fileObj) {
		File file = new File(fileObj.getName().getPath());
		this.sendFile(file);
	}
	public void sendFile(File file) {
		long tempTime = 0;
		// Resetting these fields lets each call start its line count and time estimate afresh.
		this.timePerLine = AVERAGE_PRINTING_TIME;
		this.currentLine = 0;		
		this.pauseTime = 0;
		this.setStatus(PrintListener.PRINT_STATUS_PREPARING);
		// The buffer starts its reader thread at once, and getNrGCodeLines then blocks until that
		// thread has counted the whole file.
		this.buffer = new GCodeBuffer(file);
		this.lineCount = buffer.getNrGCodeLines();
		this.startTime = System.currentTimeMillis();		
		this.checkTime = this.startTime;
		String gCode;
		try{			
			this.setStatus(PrintListener.PRINT_STATUS_PRINTING);
			// getNextGCode returns an empty string while the reader is behind, so the loop spins
			// without sending, yet still runs the temperature and pause checks. It returns null
			// when the job is stopped, the read failed, or the file is done and drained.
			while((gCode = this.buffer.getNextGCode()) != null
					&& this.stopped == false) {					
				this.setStatus(PrintListener.PRINT_STATUS_PRINTING);
				if(gCode.length() > 0) {
					this.currentLine++;
					this.fwComm.sendGCode(gCode);		// Send command
				}
				if((System.currentTimeMillis() - tempTime) >= tempCheckTimeout_ms) {
					tempTime = System.currentTimeMillis();
					this.fwComm.sendGCode(TemperatureMonitor.TEMP1_GCODE);
				}
				this.checkPaused();						
			}						
			// If stopped is set here, the stop came from outside; stop has already run, so the
			// call below returns at once. The error branch stops with a board reset, and the
			// finished branch stops with M84 and a flush.
			if(this.stopped) {
				logger.info("PrintJob stopped by user; was at line: " + currentLine + "/" + lineCount);
				this.setStatus(PrintListener.PRINT_STATUS_STOPPED);
				this.stop();
			} else if(this.buffer.isError()) {
				logger.error("PrintJob stopped because of error in buffer; was at line: " + currentLine + "/" + lineCount);
				this.setStatus(PrintListener.PRINT_STATUS_ERROR);
				this.stop();
			} else {
				logger.info("PrintJob finished at line: " + currentLine + "/" + lineCount);
				this.setStatus(PrintListener.PRINT_STATUS_FINISHED);
				this.finish();
			}						
			// Every branch above has dropped the listener, so this call only updates the estimate
			// fields.
			this.handleProgress();
		} catch(Exception e) {
			// Pending output is discarded before stop resets the board.
			this.fwComm.clearSend();
			logger.error("PrintJob stopped because of error in Serial port; was at line: " + currentLine + "/" + lineCount, e);
			this.setStatus(PrintListener.PRINT_STATUS_ERROR);
			this.stop();
		} finally {
			if(this.buffer != null) {
				// This ends the reader thread's fill loop if it is still running.
				this.buffer.stop();
			}
		}
	}
	private int status = -1;
	/**
	 * The last value is stored only when a listener receives it, which filters out repeats; after
	 * stop drops the listener, calls do nothing.
	 */
	private synchronized void setStatus(int status) {
		if(status == this.status) {
			return;
		}
		if(this.listener != null) {
			this.status = status;
			this.listener.setStatus(status);
		}
	}
	/**
	 * Holding the monitor here is what pause and stop rely on: wait releases it so they can enter,
	 * change the flags and call notifyAll. Time spent in each wait is added to pauseTime, so
	 * pauses don't inflate the time-per-line estimate.
	 */
	private synchronized void checkPaused() {
		long pauseStart = System.currentTimeMillis();
		while(this.paused && !this.stopped) {
			this.setStatus(PrintListener.PRINT_STATUS_PAUSED);
			try {
				this.wait();
			} catch (Exception e) {
				logger.warn("Wait interrupted.", e);
			}
			long now = System.currentTimeMillis();
			long pause = now - pauseStart;
			this.pauseTime += pause;
			pauseStart = now;
			if(!this.paused) {
				this.setStatus(PrintListener.PRINT_STATUS_PRINTING);
			}
		}
	}
	long prevTimeLeft = 0;
	long prevLine = 0;
	long timePerLine = AVERAGE_PRINTING_TIME;
	private void handleProgress() {
		long linesTodo = lineCount - this.currentLine;
		long timeLeft = linesTodo * timePerLine;
		
		if(this.currentLine == LINECOUNT_ESTIMATE_TIME) {
			this.checkTime = System.currentTimeMillis();
		}
		if(this.currentLine != prevLine && currentLine > LINECOUNT_ESTIMATE_TIME && currentLine % LINECOUNT_ESTIMATE_TIME == 0) {
			long now = System.currentTimeMillis();
			this.timePerLine = Math.round((0.9) * timePerLine + 0.1 * (((now - checkTime) - pauseTime) /(double)LINECOUNT_ESTIMATE_TIME));			
			this.checkTime = now;
			pauseTime = 0;
		}
		if(this.listener != null) {
			this.listener.printProgress(this.currentLine, this.lineCount, timeLeft);
		}
		prevTimeLeft = timeLeft;
		prevLine = currentLine;
	}	
	/**
	 * Reads the file on its own thread in two passes. The first pass counts lines for progress;
	 * the second fills a StringLineBuffer built with MAX_SIZE, which the send loop drains.
	 */
	private class GCodeBuffer {
		private File file;
		private BufferedReader reader;
		private int nrGCodeLines = -1;
		private StringLineBuffer gCodeBuffer = new StringLineBuffer(MAX_SIZE, true, false);
		private volatile boolean fileFinished = false;
		private boolean stopped = false;
		private boolean error = false;
		private final static int MAX_SIZE = 10000;
		public GCodeBuffer(File file) {
			super();
			this.file = file;			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					GCodeBuffer.this.execute();
				}});
			t.setName("GCodeBuffer");
			t.start();
		}
		/**
		 * @return the error
		 */
		public boolean isError() {
			return error;
		}
		public String getNextGCode() {
			if(this.stopped || this.error) {
				return null;
			}
			// fileFinished is read before the buffer is polled. The reader sets it only after
			// adding its last line, so if it was already true a null line really means the end;
			// reading it afterwards could lose a line added in between.
			boolean finished = this.fileFinished;
			String line = this.gCodeBuffer.getNextLine();
			// The buffer is empty while reading goes on, and an empty string tells the send loop
			// to try again.
			if(line == null && !finished) {
				return "";
			}
			return line;
		}
		public synchronized int getNrGCodeLines() {
			while(this.nrGCodeLines == -1) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					logger.warn("Wait interrupted.", e);
				}
			}
			
			return this.nrGCodeLines;
		}
		private void execute() {
			// Counting comes first and publishes nrGCodeLines even when its own read fails, which
			// releases getNrGCodeLines.
			this.countGCodes(this.file);
			try {
				this.openFile();
				this.maintainBuffer();
			} catch (IOException e) {
				logger.error("Error while reading gcode file!", e);
				// With error set, getNextGCode returns null and the send loop takes its error
				// branch.
				this.error = true;
				return;
			} finally {
				this.closeFile();
			}
		}
		public void stop() {
			this.stopped = true;
		}
		private void maintainBuffer() throws IOException {
			while(!fileFinished && !stopped) {
				String line = this.reader.readLine();
				if(line == null) {
					this.fileFinished = true;
					break;
				} 
				// Everything from the first ';' on is a comment, and lines left empty are dropped,
				// which matches what countGCodes counts.
				int index = line.indexOf(';');
				if(index >= 0) {
					line = line.substring(0, index).trim();
				}
				line = line.trim();
				if(line.endsWith("\n")) {
					line = line.substring(0, line.length()-1);
				}
				if(line.length() > 0) {
					this.gCodeBuffer.addLine(line);			
				}
			}
		}
		private void openFile() throws FileNotFoundException {
			this.reader = new BufferedReader(new FileReader(this.file));
		}
		private void closeFile() {
			if(this.reader != null) {
				try {
					this.reader.close();
				} catch (IOException e) {
					logger.error("Error closing gcode file", e);
				}
			}
		}
		/**
		 * Counts every line that is not empty and does not start with ';' once trimmed, the lines
		 * that maintainBuffer keeps.
		 */
		private void countGCodes(File file) {
			int lineCount = 0;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				String line;
				while((line = reader.readLine()) != null) {
					String gCode = line.trim();
					int commentIdx = gCode.indexOf(';');
					if(gCode.length() > 0 && commentIdx != 0 ) {				
						lineCount++;
					}
				}
			} catch (IOException exc) {
				logger.error("Error while reading gcode file!", exc);
			} finally {
				try {
					if(reader != null) {
						reader.close();
					}
				} catch (IOException e) {

				}
			}
			synchronized(this) {
				this.nrGCodeLines = lineCount;
				this.notifyAll();	
			}
			logger.debug("Counted " + lineCount + " lines in printjob: " + file.getName());
		}
	}

	@Override
	public void handleGCode(String gCode) {
		// Lines starting with these prefixes switch the status to heating; the send loop sets
		// printing again on its next pass.
		if(gCode.startsWith("M140")
				|| gCode.startsWith("M109")
				|| gCode.startsWith("T:")) {
			this.setStatus(PrintListener.PRINT_STATUS_HEATING);
		}
		if(this.stopped) {
			return;
		}
		// Progress is refreshed on each interpreted line rather than on each sent one, and not at
		// all after a stop.
		this.handleProgress();
	}
}
