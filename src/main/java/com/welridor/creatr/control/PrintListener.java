/*
 * Receives a print job's status, given as the codes below, its progress with an estimated time
 * left, and a final printDone call that tells whether every counted line was sent.
 */
package com.welridor.creatr.control;

public interface PrintListener {

	public static final int PRINT_STATUS_PREPARING = 0;
	public static final int PRINT_STATUS_PRINTING = 1;
	public static final int PRINT_STATUS_HEATING = 2;
	public static final int PRINT_STATUS_PAUSED = 3;
	public static final int PRINT_STATUS_STOPPED = 4;
	public static final int PRINT_STATUS_FINISHED = 5;
	public static final int PRINT_STATUS_ERROR = 6;
	/**
	 * 
	 * @param currentLine
	 * @param lineCount
	 * @param timeLeft
	 */
	void printProgress(int currentLine, int lineCount, long timeLeft);

	void printDone(boolean finished);
	/**
	 * 
	 * @param status
	 */
	void setStatus(int status);
}
