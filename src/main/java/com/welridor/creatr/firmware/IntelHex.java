/*
 * Reads Intel HEX text one record at a time, checks each record's checksum and keeps every data
 * record as a segment at its 16-bit address. The end-of-file record sorts the segments by address,
 * and getBytes then copies them into one image starting at address 0. Address-extension and
 * start-address records are only logged, so their values never shift a segment.
 */
package com.welridor.creatr.firmware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

public class IntelHex {

	Logger logger = Logger.getLogger(IntelHex.class);
	ArrayList<Memory> segments = new ArrayList<IntelHex.Memory>();

	public ArrayList<Memory> getSegments() {
		return segments;
	}

	public void parse(String f) throws Exception {
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			String str = null;
			while ((str = in.readLine()) != null) {
				parseLine(str);
			}
		}
	}

	public void parse(File f) throws Exception {
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			String str = null;
			while ((str = in.readLine()) != null) {
				parseLine(str);
			}
		}
	}

	public void parseLine(String str) throws Exception {
		logger.debug("Parsing line: " + str);
		// Record layout: ':' at 0, byte count at 1-2, address at 3-6, type at 7-8, data from 9,
		// checksum in the last two characters.
		int count = Integer.parseInt(str.substring(1, 3), 16);
		Integer address = Integer.parseInt(str.substring(3, 7), 16);
		// Type codes map to enum order, 00 Data to 05 StartLinearAddress; a higher code throws
		// ArrayIndexOutOfBoundsException.
		Type type = Type.values()[Integer.parseInt(str.substring(7, 9), 16)];
		Integer checksum = Integer.parseInt(str.substring(str.length() - 2),
				16);
		// The record's bytes and its checksum add up to 0 in their low byte.
		int sum = checksum;
		// Example: for :00000001FF the bytes 00, 00, 00, 01 sum to 1, and adding 0xFF gives 0x100,
		// low byte 0.
		for (int k = 1; k < str.length() - 2; k += 2)
			sum += Integer.parseInt(str.substring(k, k + 2), 16);
		if ((sum & 0xff) != 0)
			throw new Exception("Checksum mismatch in line: " + str);
		int i = 0;
		int offset = 9;
		switch (type) {
		case Data:
			int data[] = new int[count];
			for (i = 0; i < count; i++) {
				String num = str.substring(offset, offset + 2);
				data[i] = Integer.parseInt(num, 16);
				offset += 2;
			}

			segments.add(new Memory(address, data));
			break;
		case EndOfFile:
			logger.info("End of file, found " + segments.size() + " segments.");
			// Sorting lets getBytes take the first and last entries as the lowest and highest
			// addresses.
			Collections.sort(segments);

		case ExtendedLinearAddress:
			break;
		case ExtendedSegmentAddress:
			break;
		case StartLinearAddress:
			break;
		case StartSegmentAddress:
			break;
		default:
			break;
		}
		if (type != Type.Data)
			logger.info("Hex line type: " + type);
	}

	enum Type {
		Data, EndOfFile, ExtendedSegmentAddress, StartSegmentAddress, ExtendedLinearAddress, StartLinearAddress
	}

	public class Memory implements Comparable<Memory> {
		Integer address = 0;
		int[] data = null;

		public Integer getAddress() {
			return address;
		}

		public int[] getData() {
			return data;
		}

		public Memory(int addr, int[] data) {
			this.address = addr;
			this.data = data;
		}

		public Memory() {
		}

		public Memory(String str) {
		}

		@Override
		public int compareTo(Memory o) {
			if (o == null)
				return 0;
			return address.compareTo(o.address);
		}

	}

	/**
	 * Needs at least one segment. Example: 16 bytes at 0x10 and 16 at 0x40 give 0x50 entries, with
	 * 0x00-0x0f set to 0xff and 0x20-0x3f left 0.
	 */
	public int[] getBytes() {
		Memory first = segments.get(0);
		Memory last = segments.get(segments.size() - 1);
		int[] data = new int[last.address + last.data.length];
		logger.info("Glueing together segments, addresses: " + first.address
				+ " - " + last.address);
		for (int i = 0; i < first.address; i++) {
			data[i] = 0xff;
		}
		for (Memory mem : segments) {
			System.arraycopy(mem.data, 0, data, mem.address, mem.data.length);
		}
		return data;
	}

}
