/*
 * Models one STK500v2 frame: toInts lays out start, sequence number, size high and low bytes,
 * token, size data bytes and checksum, and isValid accepts a frame only when start, token and XOR
 * checksum match.
 */
package com.welridor.creatr.firmware;

public class Message {
	public int start = 0;
	public int seqNr = 0;
	public int token = 0;
	public int size = 0;
	public int checksum = 0;
	public int timeout = 1000;
	public int[] data = new int[STK500v2.MAX_MSG_LENGTH];

	public int[] toInts() {
		int[] res = new int[size + 6];
		res[0] = start;
		res[1] = seqNr;
		// Example: size 266 becomes 1 and 10.
		res[2] = size / 256;
		res[3] = size % 256;
		res[4] = token;
		System.arraycopy(data, 0, res, 5, size);
		res[5 + size] = checksum;
		return res;
	}

	public boolean isValid() {
		if (start != STK500v2.MESSAGE_START || token != STK500v2.TOKEN) {
			return false;
		}
		if (checksum != this.XOR())
			return false;
		return true;
	}

	public int XOR() {
		// The checksum XORs every frame byte except itself.
		return (STK500v2.XOR(data, size) ^ start ^ seqNr ^ token
				^ (size & 0xff) ^ (size >> 8))&0xff;
	}

	@Override
	public String toString() {
		String str = "";
		str += "[Seq: " + seqNr + "]";
		str += "[Data: ";
		for (int i = 0; i < this.size; i++) {
			str += String.format("%02x ", data[i]);
		}
		str += "][Check: " + checksum + "]";
		return str;
	}
}
