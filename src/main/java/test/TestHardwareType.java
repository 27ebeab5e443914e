/*
 * Prints MainControl's static hardware type, then calls runCreatrButton on a new instance.
 */
package test;

import com.welridor.creatr.control.MainControl;

public class TestHardwareType {

	public static void main(String[] args) {

		MainControl control = new MainControl();
		System.out.println(MainControl.getHardwareType());
		control.runCreatrButton();
	}
}
