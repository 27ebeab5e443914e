/*
 * Holds whether the PC has command of the board and tells every registered listener when that flag
 * changes, calling pcControlGained on a change to true and pcControlReleased on a change to false.
 */
package com.welridor.creatr.io;

import java.util.ArrayList;

public class DefaultPCBControlSwitch implements PCBControlSwitch {
	protected boolean pcCommand = false;
	protected ArrayList<PCBControlListener> listeners = new ArrayList<PCBControlListener>();
	
	@Override
	public boolean isPCCommand() {
		return pcCommand;
	}

	@Override
	public void setPCCommand(boolean pcCommand) {
		// Setting the same value again notifies nobody.
		if (this.pcCommand == pcCommand)
			return;
		
		this.pcCommand = pcCommand;
		for(PCBControlListener listener : listeners) {
			if (pcCommand) {
				listener.pcControlGained();
			}
			else {
				listener.pcControlReleased();
			}
		}
	}

	@Override
	public void addPCBControlListener(PCBControlListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removePCBControlListener(PCBControlListener listener) {
		listeners.remove(listener);
	}

}
