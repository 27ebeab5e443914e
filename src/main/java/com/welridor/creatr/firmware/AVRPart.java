/*
 * Fixed STK500v2 ISP settings for the target part: timing and polling fields for entering
 * programming mode, flash block mode and commands, the programming-enable opcode and the first
 * flash address.
 */
package com.welridor.creatr.firmware;

public class AVRPart {
	public static final int timeout = 200;
	public static final int stabdelay = 100;
	public static final int cmdexedelay = 25;
	public static final int synchloops = 32;
	public static final int bytedelay = 0;
	public static final int pollvalue = 0x53;
	public static final int pollindex = 3;
	public static final int predelay = 1;
	public static final int postdelay = 1;
	public static final int progMode = 0xc1;
	public static final int progDelay = 10;
	public static final int progCmd1 = 0x40;
	public static final int progCmd2 = 0x4c;
	public static final int progCmd3 = 0x20;
	public static final int progPoll1 = 0x00;
	public static final int progPoll2 = 0x00;
	public static final int[] OPCODE_PROGMODE = new int[] { 0xac, 0x53, 0x00, 0x00 };
	/**
	 * Int stores bytes low first, so this holds {0x00, 0x00, 0x00, 0x80}.
	 */
	public static final Int START_ADDRESS = new Int(0x80000000L);
}
