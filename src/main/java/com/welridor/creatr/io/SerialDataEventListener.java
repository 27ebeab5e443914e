package com.welridor.creatr.io;

/** Monitor for serial data.
 */
public interface SerialDataEventListener {
	/** Called whenever a line is read.
	 * @param line - the line that was received.
	 * @param moreLines - flag whether this is not the last line received.
	 */
    void lineRead(String line, boolean moreLines);
    
    /** Called whenever raw data is received.
     * @param data - the string that was received.
     */
    void dataRead(String data);
    
    /** Called whenever a CTS event is received.
     */
    void ctsReceived();
    
    /** Called whenever a DSR event is received.
     */
    void dsrReceived();
}
