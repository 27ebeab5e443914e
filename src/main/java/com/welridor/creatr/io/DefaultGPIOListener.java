/*
 * Logs, at debug level, each edge reported for one named pin as rising or falling, and does
 * nothing else.
 */
package com.welridor.creatr.io;

import org.apache.log4j.Logger;

public class DefaultGPIOListener implements GPIOListener {
	Logger logger = Logger.getLogger(DefaultGPIOListener.class);
	String gpio;
	
	public DefaultGPIOListener(String pin) {
		gpio = pin;
	}
	
	@Override
	public void edge(boolean rising) {
		logger.debug(String.format("%s %s edge", gpio, rising ? "rising" : "falling"));
	}

}
