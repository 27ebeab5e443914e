/*
 * Callback for a pin edge; rising is false for a falling edge.
 */
package com.welridor.creatr.io;

public interface GPIOListener {
	void edge(boolean rising);
}
