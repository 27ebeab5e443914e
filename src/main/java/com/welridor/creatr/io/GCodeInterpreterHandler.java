/*
 * Queues lines in a StringLineBuffer and hands them to registered interpreters on its own thread,
 * which the constructor starts. The thread loops until clear sets stopped, passing each non-null
 * line to every interpreter in registration order.
 */
package com.welridor.creatr.io;

import com.welridor.creatr.util.StringLineBuffer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GCodeInterpreterHandler {
	private static Logger logger = Logger.getLogger(GCodeInterpreterHandler.class);
	
	private StringLineBuffer protocolLines = new StringLineBuffer(1000, false, true);
	private List<GCodeInterpreter> interpreters = new ArrayList<GCodeInterpreter>();
	private boolean stopped = false;
	private Thread interpreterThread;
	
	public void clear() {
		// The extra line gives a reader waiting in getNextLine something to return, so the loop
		// can see stopped; clear then polls every millisecond until the thread ends.
		stopped = true;
		if (protocolLines != null)
			protocolLines.addLine("\r\n");
		if (interpreterThread != null) {
			while(interpreterThread.isAlive()) {
				try {
					Thread.sleep(1);
				}
				catch(Exception exc) {}
			}
		
			interpreterThread = null;
		}
	}
	
	public GCodeInterpreterHandler() {
		start();
	}
	
	public synchronized void addInterpreter(GCodeInterpreter interpreter) {
		// Null and duplicates are ignored.
		if (interpreter != null && !interpreters.contains(interpreter)) {
			interpreters.add(interpreter);
		}
	}
	
	public synchronized void removeInterpreter(GCodeInterpreter interpreter) {
		if (interpreter != null) {
			interpreters.remove(interpreter);
		}
	}
	
	private void start() {
		interpreterThread = new Thread(new Runnable() {
			@Override
			public void run() {
				executeInterpreter();
			}
		});
		interpreterThread.setName("GCodeInterpreter");
		stopped = false;
		interpreterThread.start();		
	}
	
	private void executeInterpreter() {
		while (!stopped) {
			String line = getNextLine();
			if (line != null) {
				handleLine(line);
			}
		}
	}
	
	public void addLine(String str) {
		protocolLines.addLine(str);
	}
	
	private String getNextLine() {
		return protocolLines.getNextLine();
	}
	
	/**
	 * Synchronized with add and remove so the list cannot change mid-dispatch; an exception from
	 * one interpreter is logged and the rest still get the line.
	 */
	private synchronized void handleLine(String line) {
		for(GCodeInterpreter interpreter : interpreters) {
			try {
				interpreter.handleGCode(line);
			}
			catch(Exception exc) {
				logger.debug("Interpreter gave exception:", exc);
			}
		}
	}
}
