/*
 * Callback handed one G-code or reply line at a time.
 */
package com.welridor.creatr.io;

public interface GCodeInterpreter {
	void handleGCode(String gCode);
}
