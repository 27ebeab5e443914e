package com.welridor.creatr.control;

/**
 * Callback that allows classes to receive notification
 * of when a USB file has been inserted or removed.
 */
public interface USBFileEventListener {

	/**
	 * USBFileReader also fires this on every directory change, not only on insertion.
	 */
	public void USBEntered();

	public void USBExited();
}
