/*
 * Starts MainControl and waits five seconds before calling doUpdateFirmware with the hex file
 * named in HexFile; any exception along the way is logged.
 */
package test;

import com.welridor.creatr.control.MainControl;

import org.apache.log4j.Logger;

public class TestFirmware {

	/** A useful logging instance. */
	static Logger logger = Logger.getLogger(TestFirmware.class);

	static String HexFile = "ProtoHS230400.cpp.hex";
	public static void main(String[] args) {
		try {
			MainControl control = new MainControl();
			control.start();
			Thread.sleep(5000);
			control.doUpdateFirmware(HexFile);
		} catch (Exception e) {
			logger.error("Sending Firmware failed.", e);
		}
	}
}
