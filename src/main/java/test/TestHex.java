/*
 * Parses the hex file named in HexFile with IntelHex and logs the byte count. It then logs each
 * byte as two hex digits and each segment's address as eight; exceptions print their stack trace.
 */
package test;

import com.welridor.creatr.firmware.IntelHex;

import org.apache.log4j.Logger;

public class TestHex {

	/** A useful logging instance. */
	static Logger logger = Logger.getLogger(TestHex.class);

	static String HexFile = "ProtoHS230400.cpp.hex";
	public static void main(String[] args) {
		IntelHex hex = new IntelHex();
		try {
			hex.parse(HexFile);
			int bin[] = hex.getBytes();
			logger.info("Found " + bin.length + " bytes: ");
			for(int c:bin) {
				logger.debug(String.format("%02x", c));
			}
			for(IntelHex.Memory seg: hex.getSegments()) {
				logger.debug(String.format("%08X", seg.getAddress()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
