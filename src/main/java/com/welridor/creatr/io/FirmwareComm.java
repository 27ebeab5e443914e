/*
 * Contract for talking to the board firmware: sending G-code lines, flushing or clearing queued
 * output, resetting the board, running calibration steps and registering interpreters and serial
 * listeners.
 */
package com.welridor.creatr.io;

import jssc.SerialPortException;

public interface FirmwareComm {
	/**
	 * Result codes returned by sendGCode.
	 */
	public static final int COMMAND_SEND = 0;
	public static final int COMMAND_CANCELLED = 1;
	boolean doCalibration(int index) throws SerialPortException, InterruptedException;
	void resetPCB() throws SerialPortException;
	void addInterpreter(GCodeInterpreter interpreter);
	void removeInterpreter(GCodeInterpreter interpreter);
	int sendGCode(String command) throws SerialPortException, InterruptedException;
	void flushSend() throws SerialPortException;
	void clearSend();
	void addSerialListener(SerialDataEventListener listener);
	void removeSerialListener(SerialDataEventListener listener);

	void clear();
}
