/*
 * Wraps another FirmwareComm and gates it on whether the PC has command of the board. While the PC
 * has command, sends, flushes, send-buffer clears and resets are dropped, and sendGCode reports
 * COMMAND_CANCELLED. Interpreter and serial listener registration, clear and doCalibration pass
 * through regardless. Changing the command flag notifies the registered control listeners.
 */
package com.welridor.creatr.io;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

public class FirmwareCommStandAlone implements FirmwareComm, PCBControlSwitch
{
	private Logger logger = Logger.getLogger(FirmwareCommStandAlone.class);
	private FirmwareComm innerComm;
	private boolean pcCommand = false;
	private List<PCBControlListener> controlListeners = new ArrayList<PCBControlListener>();
	
	public FirmwareCommStandAlone(FirmwareComm innerComm) {
		this.innerComm = innerComm;
	}

	@Override
	public boolean isPCCommand() {
		return pcCommand;
	}

	@Override
	public void setPCCommand(boolean pcControl) {
		// Listeners are told only on an actual change: gained for true, released for false.
		if (this.pcCommand != pcControl) {
			this.pcCommand = pcControl;
			if (this.pcCommand) {
				notifyControlGained();
			}
			else {
				notifyControlReleased();
			}
		}
	}
	
	public void resetPCB() throws SerialPortException {
		if (!isPCCommand()) {
			logger.debug("Resetting PCB");
			innerComm.resetPCB();
		}
	}
	
	public void addInterpreter(GCodeInterpreter interpreter) {
		innerComm.addInterpreter(interpreter);
	}
	
	public void removeInterpreter(GCodeInterpreter interpreter) {
		innerComm.removeInterpreter(interpreter);
	}
	
	/**
	 * When forwarding, returns the inner result, so the inner comm can still cancel a send.
	 */
	public int sendGCode(String gCode) throws SerialPortException, InterruptedException {
		if (!isPCCommand()) {
			logger.debug("Sending: " + gCode);
			return innerComm.sendGCode(gCode);
		}
		logger.debug("Ignoring: " + gCode);
			
		return COMMAND_CANCELLED;
	}
	
	public void flushSend() throws SerialPortException {
		if (!isPCCommand()) {
			innerComm.flushSend();
		}
	}
	
	public void clearSend() {
		if (!isPCCommand()) {
			innerComm.clearSend();
		}
	}

	@Override
	public void addPCBControlListener(PCBControlListener listener) {
		// Null listeners are skipped, so the notification loops need no null check.
		if (listener != null)
			controlListeners.add(listener);
	}

	@Override
	public void removePCBControlListener(PCBControlListener listener) {
		controlListeners.remove(listener);
	}

	private void notifyControlGained() {
		logger.debug("PC gained control.");
		for(PCBControlListener listener : controlListeners) {
			listener.pcControlGained();
		}
	}
	
	private void notifyControlReleased() {
		logger.debug("PC released control.");
		for(PCBControlListener listener : controlListeners) {
			listener.pcControlReleased();
		}
	}

	@Override
	public void addSerialListener(SerialDataEventListener listener) {
		innerComm.addSerialListener(listener);
	}

	@Override
	public void removeSerialListener(SerialDataEventListener listener) {
		innerComm.removeSerialListener(listener);
	}
	
	public void clear() {
		innerComm.clear();
	}
	
	/**
	 * Not gated on PC command, so calibration steps are forwarded even while the PC has control.
	 */
	@Override
	public boolean doCalibration(int index) throws SerialPortException, InterruptedException {
		return innerComm.doCalibration(index);
	}

}
