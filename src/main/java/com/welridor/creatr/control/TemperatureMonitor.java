/*
 * Polls the firmware for temperatures and reads the lines it is handed. As a TimerTask on one
 * shared timer, it sends M105 on a fixed period unless disabled. As a GCodeInterpreter, it parses
 * temperature reports and heating commands and forwards current and target values to the
 * TemperatureListener, tracking the active tool from T and M109 lines. While MainControl is
 * preheating, a report that finds all three heaters hot ends the preheat and resets the watchdog.
 */
package com.welridor.creatr.control;

import com.welridor.creatr.io.FirmwareComm;
import com.welridor.creatr.io.GCodeInterpreter;

import java.util.Timer;
import java.util.TimerTask;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

public class TemperatureMonitor
	extends TimerTask
	implements GCodeInterpreter {
	private FirmwareComm fwComm;
	private TemperatureListener tempListener;
	private static Logger logger = Logger.getLogger(TemperatureMonitor.class);
	public static final String TEMP1_GCODE = "M105";
	public static final String TEMP2_GCODE = "M105 T1";
	private boolean disabled = false;
	private int activeTool;
	/**
	 * One timer serves all monitors and is created on first use; its thread runs every poll.
	 */
	private static Timer timer;
	private MainControl control;
	/**
	 * The task that currently polls; it starts as this object and setTime replaces it.
	 */
	private volatile TimerTask poll = this;
	
	public static Timer getTimer() {
		if(timer == null) {
			timer = new Timer("tempMonTimer");
		}
		return timer;
	}
	public TemperatureMonitor(FirmwareComm fwComm, TemperatureListener listener, MainControl control) {
		super();
		logger.debug("Temp. Mon. created");
		this.fwComm = fwComm;
		this.tempListener = listener;
		this.control = control;
		this.fwComm.addInterpreter(this);
		// The first poll comes after 5 s, then one every 2 s, until setTime reschedules.
		getTimer().schedule(this, 5000, 2000);
	}
	/**
	 * A Timer takes a task only once, so the new period runs as a new task that polls through this
	 * one. cancel() stops whichever task polls.
	 */
	public synchronized void setTime(long time_ms) {
		poll.cancel();
		poll = new TimerTask() {
			@Override
			public void run() {
				TemperatureMonitor.this.run();
			}
		};
		getTimer().schedule(poll, time_ms, time_ms);
	}
	@Override
	public boolean cancel() {
		// The non-short-circuit | runs both cancels, this task's own and any replacement's, and
		// yields true if either was still scheduled.
		return super.cancel() | (poll != this && poll.cancel());
	}
	public synchronized void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	@Override
	public void run() {
		// The lock covers only the flag check, so setDisabled never waits for a serial send.
		synchronized (this) {
			if(this.disabled) {
				return;
			}
		}
		try{
			logger.debug("Temp. Mon. task fired.");
			this.fwComm.sendGCode(TEMP1_GCODE);
			this.fwComm.flushSend();
		} catch (SerialPortException e) {
			logger.warn("Temp. Mon. failed, port exception.", e);
		} catch (NumberFormatException e) {
			logger.warn("Temp. Mon. failed, couldn't parse numer.", e);
		} catch (IndexOutOfBoundsException e) {
			logger.warn("Temp. Mon. failed, invalid index.", e);
		} catch (Exception e) {
			logger.warn("Temp. Mon. failed, unspecified exception.", e);
		}				
	}
	public void setTargetTemperature(int ext1, int ext2, int bed) {
		this.tempListener.setTargetTemperature(ext1, ext2, bed);
	}
	@Override
	public void handleGCode(String line) {
		int idx;
		// Any line containing B: yields the bed reading. Example: in "ok T:200.0 /210.0 B:60.0
		// /65.0 T0:200.0 /210.0 T1:25.0 /0.0 @:0", the first token after B: gives 60. The next
		// token, "/65.0", splits into "" and "65.0", which gives target 65.
		if((idx = line.indexOf("B:")) >= 0) {
			String [] tempStr = line.substring(idx).split(" ");
			float t = Float.parseFloat(tempStr[0].split(":")[1]);
			tempListener.setTemperatureBed((int)t);
			logger.debug("Bed Temp. found: " + t);
			if(tempStr.length > 1) {
				String [] splitted = tempStr[1].split("/");
				if(splitted.length >= 2) {
					t = Float.parseFloat(splitted[1]);
					tempListener.setTargetTempBed((int)t);
				}
			}
		}
		if(line.startsWith("ok T:") || line.startsWith("T:")) {
			int indexBed = line.indexOf("B:");
			int index0 = line.indexOf("T0:");
			int index1 = line.indexOf("T1:");
			int index2 = line.indexOf("@", index1);
			// The per-tool parse needs T0:, T1: and an @ after T1:. In the example it reads "200.0
			// /210.0 " for tool 0, "25.0 /0.0 " for tool 1 and "60.0 /65.0 " for the bed;
			// Float.parseFloat ignores the surrounding spaces.
			if(index0 >= 0 && index1 >= 0 && index2 >= 0) {
				this.parseToolTemperature(line.substring(index0+3, index1), 0);
				this.parseToolTemperature(line.substring(index1+3, index2), 1);
				this.parseBedTemperature(line.substring(indexBed+2, index0));
			}
			// Preheating ends only when MainControl reports all three heaters hot.
			if(this.control.isPreheating()){
				if(this.control.statusExt1 == MainControl.TempStatus.HOT
						&& this.control.statusExt2 == MainControl.TempStatus.HOT
						&& this.control.statusBed == MainControl.TempStatus.HOT) {
					this.control.setPreheating(false);
					this.control.resetWatchdog("Preheat done.");
				}				
			}
		} else if(line.startsWith("M104")) {			
			// Example: "M104 S210 T0" gives 210 for extruder 1. The tool is taken from the line's
			// end, so any other ending sets nothing.
			int temp = Integer.parseInt(line.split(" ")[1].substring(1));
			if(line.endsWith("T0")) {
				this.tempListener.setTargetTempExt1(temp);
			} else if (line.endsWith("T1")) {
				this.tempListener.setTargetTempExt2(temp);
			}
		} else if(line.startsWith("M140")) {
			int temp = Integer.parseInt(line.split(" ")[1].substring(1));
			this.tempListener.setTargetTempBed(temp);
		} else if(line.startsWith("M109")) {
			int target = -1;
			// Token order doesn't matter: "M109 S210 T1" sets tool 1, then 210 goes to extruder 2.
			// Without a T token the last active tool gets the target, and tools other than 0 and 1
			// get nothing.
			for(String str : line.split(" ")) {
				if(str.startsWith("T")) {
					this.activeTool = Integer.parseInt(str.substring(1));
				} else if(str.startsWith("S")) {
					target = Integer.parseInt(str.substring(1));
				}
			}
			if(target > -1) {
				logger.debug("sent M109; target temp.: " + target);
				switch(this.activeTool) {
					case 0:
						this.tempListener.setTargetTempExt1(target);	
						break;
					case 1:
						this.tempListener.setTargetTempExt2(target);	
						break;
				}
			} else {
				logger.debug("sent M109 without target temp.");
			}
		} else if(line.startsWith("T")) {
			this.activeTool = Integer.parseInt(line.substring(1, 2));
		}
	}
	
	private void parseToolTemperature(String tempStr, int tool) {
		int index = tempStr.indexOf('/');
		float curTemp, targetTemp = 0;
		// Without '/', only the current temperature is sent and the target is left as it was.
		if(index < 0) {
			curTemp = Float.parseFloat(tempStr);
		} else {
			curTemp = Float.parseFloat(tempStr.substring(0, index));
			targetTemp = Float.parseFloat(tempStr.substring(index+1));
		}
		switch(tool) {
			case 0:
				this.tempListener.setTemperatureExt1((int)curTemp);
				break;
			case 1:
				this.tempListener.setTemperatureExt2((int)curTemp);
				break;				
		}
		if(index >= 0) {
			switch(tool) {
				case 0:
					this.tempListener.setTargetTempExt1((int)targetTemp);
					break;
				case 1:
					this.tempListener.setTargetTempExt2((int)targetTemp);
					break;				
			}
		}
	}
	private void parseBedTemperature(String tempStr) {
		int index = tempStr.indexOf('/');
		float curTemp, targetTemp;
		if(index < 0) {
			curTemp = Float.parseFloat(tempStr);
			this.tempListener.setTemperatureBed((int)curTemp);
		} else {
			curTemp = Float.parseFloat(tempStr.substring(0, index));
			targetTemp = Float.parseFloat(tempStr.substring(index+1));
			this.tempListener.setTemperatureBed((int)curTemp);
			this.tempListener.setTargetTempBed((int)targetTemp);
		}
	}
}
