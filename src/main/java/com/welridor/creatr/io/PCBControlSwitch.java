package com.welridor.creatr.io;

/**
 * Holds whether the PC commands the PCB; listeners can register for changes.
 */
public interface PCBControlSwitch {
	boolean isPCCommand();
	void setPCCommand(boolean pcCommand);
	void addPCBControlListener(PCBControlListener listener);
	void removePCBControlListener(PCBControlListener listener);
}
