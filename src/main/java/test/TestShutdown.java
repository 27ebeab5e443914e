/*
 * Creates a MainControl and calls shutdown with the text "test shutdown".
 */
package test;

import com.welridor.creatr.control.MainControl;

public class TestShutdown {
	public static void main(String[] args) {
		
		MainControl control = new MainControl();
		control.shutdown("test shutdown");
	}
}
