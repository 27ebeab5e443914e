package com.welridor.creatr.firmware;

import java.util.ArrayList;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import org.apache.log4j.Logger;

/**
 * Uploads an Intel HEX image over STK500v2. It builds the whole command list first, then sends
 * each command and waits for its reply.
 */
public class Firmware implements SerialPortEventListener {

	Logger logger = Logger.getLogger(Firmware.class);
	SerialPort pcbPort = null;
	IntelHex parser = new IntelHex();
	int[] bin = null;
	String hexFile = null;

	STK500v2 prot = new STK500v2();

	Object lock = new Object();

	/**
	 * The events mask is zeroed so drained bytes never reach serialEvent and the frame parser. The
	 * timeout exception is the normal exit once the line stays quiet for timeout ms.
	 */
	private void flush(SerialPort port, int timeout) throws SerialPortException {
		int mask = port.getEventsMask();
		port.setEventsMask(0);
		try {
			while (true)
				port.readBytes(1, timeout);
		} catch (SerialPortTimeoutException e) {
		}
		port.setEventsMask(mask);
	}

	ArrayList<Message> rxMessages = new ArrayList<Message>();

	@Override
	public void serialEvent(SerialPortEvent ev) {
		if (!ev.isRXCHAR())
			return;
		try {
			// This runs on the serial event thread. Bytes are masked to 0..255 before parsing, and
			// each completed frame is stored and wakes the sender.
			int data[] = pcbPort.readIntArray();
			for (int i : data) {
				if (prot.recv(i & 0xff) == STK500v2.rxState.Success) {
					Message msg = prot.getMsg();
					synchronized (lock) {
						rxMessages.add(msg);
						lock.notifyAll();
					}
				}
			}
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}

	public Firmware(String port, String hexFile) {
		pcbPort = new SerialPort(port);
		this.hexFile = hexFile;
	}

	public Firmware(SerialPort port, String hexFile) {
		pcbPort = port;
		this.hexFile = hexFile;
	}

	public void prepareFirmware() throws Exception {
		parser.parse(hexFile);
		bin = parser.getBytes();
	}

	public void sendFirmware() throws Exception {
		if (bin == null)
			prepareFirmware();
		if (!pcbPort.isOpened())
			pcbPort.openPort();
		pcbPort.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		try {
			// Throws when no listener is registered, so it is ignored. This keeps the listener
			// from being added twice.
			pcbPort.removeEventListener();
		} catch (SerialPortException e) {
		}
		pcbPort.addEventListener(this, SerialPort.MASK_RXCHAR);
		ArrayList<int[]> data = new ArrayList<int[]>();

		// DTR reset
		try {
			pcbPort.setDTR(true);
			Thread.sleep(5);
			pcbPort.setDTR(false);
			Thread.sleep(5);
			pcbPort.setDTR(true);
			Thread.sleep(5);
		} catch (InterruptedException e) {
			logger.warn("Interrupted while resetting port.", e);
		}
		// See what we have in buffer and flush it
		flush(pcbPort, 100);
		data.add(STK500v2.UPDATE_SIGN_ON);
		data.add(STK500v2.UPDATE_HW_VERSION);
		data.add(STK500v2.UPDATE_SW_MAJOR);
		data.add(STK500v2.UPDATE_SW_MINOR);
		data.add(STK500v2.UPDATE_VTARGET);

		Int bits = new Int(AVRPart.OPCODE_PROGMODE);

		// The command is followed by the timing fields in protocol order. The opcode bytes keep
		// OPCODE_PROGMODE's order: 0xac, 0x53, 0, 0.
		int[] enterProgMode = new int[] { STK500v2.CMD_ENTER_PROGMODE_ISP, AVRPart.timeout, AVRPart.stabdelay,
				AVRPart.cmdexedelay, AVRPart.synchloops, AVRPart.bytedelay, AVRPart.pollvalue,
				AVRPart.pollindex, bits.bytes()[0], bits.bytes()[1], bits.bytes()[2],
				bits.bytes()[3] };

		data.add(enterProgMode);
		data.add(STK500v2.UPDATE_SIG_2);
		data.add(STK500v2.UPDATE_SIG_1);
		data.add(STK500v2.UPDATE_SIG_0);
		data.add(STK500v2.UPDATE_LFUSE);
		data.add(STK500v2.UPDATE_HFUSE);
		data.add(STK500v2.UPDATE_EFUSE);
		Int addr = AVRPart.START_ADDRESS;
		// The image goes out in 256-byte blocks, but the address grows by 0x80 per block, so it
		// counts 16-bit words. The block at byte 0x200 loads word offset 0x100.
		for (int i = 0; i < bin.length; i += 0x100) {
			int size = Math.min(0x100, bin.length - i);
			// The load address command carries the four address bytes, most significant first.
			int[] loadAddr = new int[] { STK500v2.CMD_LOAD_ADDRESS, addr.bytes()[3], addr.bytes()[2], addr.bytes()[1],
					addr.bytes()[0] };
			data.add(loadAddr);
			// 10 header bytes plus 256 data bytes. Bytes 1 and 2 give 0x0100, big-endian.
			int[] progData = new int[266];
			// program block command, followed by the block size (2 bytes)
			progData[0] = STK500v2.CMD_PROGRAM_FLASH_ISP;
			progData[1] = 0x01;
			progData[2] = 0x00;
			// mode, delay, cmd1, cmd2, cmd3, poll1, poll2
			progData[3] = AVRPart.progMode;
			progData[4] = AVRPart.progDelay;
			progData[5] = AVRPart.progCmd1;
			progData[6] = AVRPart.progCmd2;
			progData[7] = AVRPart.progCmd3;
			progData[8] = AVRPart.progPoll1;
			progData[9] = AVRPart.progPoll2;
			System.arraycopy(bin, i, progData, 10, size);
			// fill the remainder - to deal with last block
			if (size < 0x100) {
				for (int j = 0; j < 0x100 - size; j++) {
					progData[10 + size + j] = 0xff;
				}
			}
			data.add(progData);
			addr = new Int(addr.value() + 0x80);
		}
		int[] leaveProgMode = new int[] { STK500v2.CMD_LEAVE_PROGMODE_ISP, 0x01, 0x01 };
		data.add(leaveProgMode);

		// Write and wait share the lock. serialEvent cannot notify until wait releases it, so a
		// fast reply is not lost. On a failure the port is closed all the same.
		try {
			for (int[] d : data) {
				Message msg = prot.CreateMessage(d);
				synchronized (lock) {
					logger.debug("[Tx] " + msg.toString());
					int replies = rxMessages.size();
					pcbPort.writeIntArray(msg.toInts());
					try {
						lock.wait(msg.timeout);
						if (rxMessages.size() == replies) {
							throw new Exception("No reply to message " + msg.seqNr);
						}
						Message rx = rxMessages.get(rxMessages.size() - 1);
						// A reply must echo the command byte and carry status 0, or the upload
						// fails.
						if ((rx.data[0] != d[0]) || (rx.data[1] != 0)) {
							throw new Exception("Unexpected reply: [" + rx.seqNr + "]: " + rx.data[0]
									+ "; expected: [" + msg.seqNr + "]: " + d[0]);
						}

					} catch (InterruptedException e) {
						logger.warn("Interrupted while waiting for reply to message " + msg.seqNr);
					}
				}
			}
			logger.info("Firmware sent.");
		} finally {
			pcbPort.setDTR(false);
			pcbPort.removeEventListener();
			pcbPort.closePort();
		}
	}

}
