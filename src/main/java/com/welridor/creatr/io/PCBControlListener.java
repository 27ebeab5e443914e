package com.welridor.creatr.io;

/**
 * Told when control of the PCB passes to or from the PC.
 */
public interface PCBControlListener {
	void pcControlGained();
	void pcControlReleased();
	
}
