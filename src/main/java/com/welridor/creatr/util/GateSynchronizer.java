/*
 * Holds a boolean gate that threads block on: waitToOpen loops in wait until setOpen sets the flag
 * to true and calls notifyAll, and an interrupt is only logged before waiting resumes.
 */
package com.welridor.creatr.util;

import org.apache.log4j.Logger;

public class GateSynchronizer {
	Logger logger = Logger.getLogger(GateSynchronizer.class);
	private boolean open = false;

	public GateSynchronizer() {
	}

	public synchronized void setOpen(boolean value) {

		if (open != value) {
			open = value;

			notifyAll();
		}
	}

	public synchronized void waitToOpen() {

		while (open == false) {
			try {
				wait();
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting.", e);
			}
		}
	}

	public synchronized boolean isOpen() {

		return open;
	}

} // GateSynchronizer
