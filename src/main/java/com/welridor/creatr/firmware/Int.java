/*
 * Holds a 32-bit unsigned value together with its four bytes, least significant byte first.
 */
package com.welridor.creatr.firmware;

public class Int {
	long value = 0L;
	int[] bytes = new int[4];

	public Int() {
	}

	public Int(long v) {
		this.value = v & 0xFFFFFFFFL;
		bytes[0] = (int)(v & 0xFFL);
		bytes[1] = (int)((v >> 8) & 0xFFL);
		bytes[2] = (int)((v >> 16) & 0xFFL);
		bytes[3] = (int)((v >> 24) & 0xFFL);
	}

	/**
	 * Keeps src itself as bytes, so later changes to either are shared; value() masks a negative
	 * int sum back to unsigned.
	 */
	public Int(int[] src) {
		this.bytes = src;
		this.value = (src[0] & 0xFF)
				+ ((src[1] & 0xFF) << 8)
				+ ((src[2] & 0xFF) << 16)
				+ ((src[3] & 0xFF) << 24);

	}

	public long value() {
		return value & 0xFFFFFFFFL;
	}

	public int[] bytes() {
		return bytes;
	}
}
