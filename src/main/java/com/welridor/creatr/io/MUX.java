/*
 * Drives the mux control pin through the Linux sysfs GPIO interface, as a lazily created single
 * instance. The constructor exports gpio6_pe4 if its directory is missing, sets it as an output
 * and keeps an auto-flushing writer on its value file. enable writes "1" or "0" to that file.
 * clear drives the line low, closes the writer and drops the instance, so the next getInstance
 * sets the pin up again.
 */
package com.welridor.creatr.io;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class MUX {
	private Logger logger = Logger.getLogger(MUX.class);
	private PrintWriter pcbMuxPin;
	static final int GPIO_PIN_NR = 6;
	static final String PORT_PIN = "pe4";
	static final String GPIO_PIN = String.format("gpio%d_%s", GPIO_PIN_NR, PORT_PIN);
	private static MUX instance = null;

	public static MUX getInstance()
	{
		if(instance == null)
			instance = new MUX();
		return instance;
	}
	
	private MUX()
	{
		try {
			logger.info("Attempting to create MUX GPIO.");
						
			File pinDir = new File("/sys/class/gpio/"+GPIO_PIN);
			if (!pinDir.exists()) {
				logger.info("Exporting MUX GPIO.");
				FileWriter export = new FileWriter("/sys/class/gpio/export");
				export.write(""+GPIO_PIN_NR);
				export.close();
				export = null;
			}
			
			logger.info("Setting MUX GPIO direction.");
			FileWriter dir = new FileWriter("/sys/class/gpio/"+GPIO_PIN+"/direction");
			dir.write("out");
			dir.close();
			dir = null;
			
			logger.info("Creating GPIO value");
			pcbMuxPin = new PrintWriter(new FileWriter("/sys/class/gpio/"+GPIO_PIN+"/value"), true);
		}
		catch (Exception exc) {
			logger.error("Failed to create GPIO pin " + GPIO_PIN + " as mux control", exc);
		}
	}

	
	public void enable(boolean use) {
		try {
			logger.info("Attempting to set MUX GPIO to " + (use ? "1" :"0"));
			pcbMuxPin.println(use?"1":"0");
		}
		catch(Exception exc) {
			logger.error("Failed to write pcb MUX Pin value", exc);
		}
	}
	
	public void clear() {
		logger.info("Disposing of MUX.");
		enable(false);
		// pcbMuxPin stays null when the GPIO could not be set up
		if (pcbMuxPin != null)
			pcbMuxPin.close();
		instance = null;
	}
}
