/*
 * Logs PCB lines starting with "echo" at info level and those starting with "error" at error
 * level; other lines are ignored.
 */
package com.welridor.creatr.io;

import org.apache.log4j.Logger;

public class EchoPrinter implements GCodeInterpreter {
	private static Logger logger = Logger.getLogger(EchoPrinter.class);

	@Override
	public void handleGCode(String gCode) {
		if (gCode.startsWith("echo")) {
			logger.info(gCode);
		}
		else if (gCode.startsWith("error")) {
			logger.error("Error from PCB: " + gCode);
		}
	}
	
}
