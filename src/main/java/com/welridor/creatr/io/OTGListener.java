package com.welridor.creatr.io;

/**
 * Notified when an OTG link to a PC appears or goes away.
 */
public interface OTGListener {
	void OTGConnected();

	void OTGDisconnected();
}
