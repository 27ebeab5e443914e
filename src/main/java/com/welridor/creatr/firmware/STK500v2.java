/*
 * Builds outgoing frames and parses incoming ones, byte by byte, for a framed command protocol
 * with a start byte, sequence number, two-byte size, token, payload and XOR checksum.
 * CreateMessage wraps a payload (often one of the ready-made request arrays, some built by spiCmd)
 * into a Message with the next transmit sequence number and a command-specific timeout. recv is
 * fed one received byte per call and walks a state machine until a full frame has been checked,
 * after which getMsg returns it. The sequence counters and the payload index are static, so every
 * instance shares them, while the parser state and current message belong to each instance.
 */
package com.welridor.creatr.firmware;

import org.apache.log4j.Logger;

public class STK500v2 {
    private static Logger logger = Logger.getLogger(STK500v2.class);

    /**
     * Caps both the size given to outgoing messages and the size field read from incoming frames.
     */
    public static final int MAX_MSG_LENGTH = 275;
    /**
     * recv rejects a frame unless its first byte equals MESSAGE_START and its fifth equals TOKEN.
     */
    public static final int MESSAGE_START = 0x1B;
    public static final int TOKEN = 0x0E;

    public static final int	CMD_SIGN_ON = 0x01;
    public static final int	CMD_SET_PARAMETER = 0x02;
    public static final int	CMD_GET_PARAMETER = 0x03;
    public static final int	CMD_SET_DEVICE_PARAMETERS = 0x04;
    public static final int	CMD_OSCCAL = 0x05;
    public static final int	CMD_LOAD_ADDRESS = 0x06;
    public static final int	CMD_FIRMWARE_UPGRADE = 0x07;
    public static final int	CMD_ENTER_PROGMODE_ISP = 0x10;
    public static final int	CMD_LEAVE_PROGMODE_ISP = 0x11;
    public static final int	CMD_CHIP_ERASE_ISP = 0x12;
    public static final int	CMD_PROGRAM_FLASH_ISP = 0x13;
    public static final int	CMD_READ_FLASH_ISP = 0x14;
    public static final int	CMD_PROGRAM_EEPROM_ISP = 0x15;
    public static final int	CMD_READ_EEPROM_ISP = 0x16;
    public static final int	CMD_PROGRAM_FUSE_ISP = 0x17;
    public static final int	CMD_READ_FUSE_ISP = 0x18;
    public static final int	CMD_PROGRAM_LOCK_ISP = 0x19;
    public static final int	CMD_READ_LOCK_ISP = 0x1A;
    public static final int	CMD_READ_SIGNATURE_ISP = 0x1B;
    public static final int	CMD_READ_OSCCAL_ISP = 0x1C;
    public static final int	CMD_SPI_MULTI = 0x1D;
    public static final int	CMD_ENTER_PROGMODE_PP = 0x20;
    public static final int	CMD_LEAVE_PROGMODE_PP = 0x21;
    public static final int	CMD_CHIP_ERASE_PP = 0x22;
    public static final int	CMD_PROGRAM_FLASH_PP = 0x23;
    public static final int	CMD_READ_FLASH_PP = 0x24;
    public static final int	CMD_PROGRAM_EEPROM_PP = 0x25;
    public static final int	CMD_READ_EEPROM_PP = 0x26;
    public static final int	CMD_PROGRAM_FUSE_PP = 0x27;
    public static final int	CMD_READ_FUSE_PP = 0x28;
    public static final int	CMD_PROGRAM_LOCK_PP = 0x29;
    public static final int	CMD_READ_LOCK_PP = 0x2A;
    public static final int	CMD_READ_SIGNATURE_PP = 0x2B;
    public static final int	CMD_READ_OSCCAL_PP = 0x2C;
    public static final int CMD_SET_CONTROL_STACK = 0x2D;
    public static final int	CMD_ENTER_PROGMODE_HVSP = 0x30;
    public static final int	CMD_LEAVE_PROGMODE_HVSP = 0x31;
    public static final int	CMD_CHIP_ERASE_HVSP = 0x32;
    public static final int	CMD_PROGRAM_FLASH_HVSP = 0x33;
    public static final int CMD_READ_FLASH_HVSP = 0x34;
    public static final int	CMD_PROGRAM_EEPROM_HVSP = 0x35;
    public static final int	CMD_READ_EEPROM_HVSP = 0x36;
    public static final int	CMD_PROGRAM_FUSE_HVSP = 0x37;
    public static final int	CMD_READ_FUSE_HVSP = 0x38;
    public static final int	CMD_PROGRAM_LOCK_HVSP = 0x39;
    public static final int	CMD_READ_LOCK_HVSP = 0x3A;
    public static final int	CMD_READ_SIGNATURE_HVSP = 0x3B;
    public static final int	CMD_READ_OSCCAL_HVSP = 0x3C;
    /*
     * Status codes
     */
    public static final int	STATUS_CMD_OK = 0x00;
    public static final int	STATUS_CMD_TOUT = 0x80;
    public static final int	STATUS_RDY_BSY_TOUT = 0x81;
    public static final int	STATUS_SET_PARAM_MISSING = 0x82;
    public static final int STATUS_CMD_FAILED = 0xc0;
    public static final int STATUS_CKSUM_ERROR = 0xc1;
    public static final int STATUS_CMD_UNKNOWN = 0xc9;
    /*
     * Parameter constants
     */
    public static final int	PARAM_BUILD_NUMBER_LOW	= 0x80;
    public static final int	PARAM_BUILD_NUMBER_HIGH = 0x81;
    public static final int	PARAM_HW_VER = 0x90;
    public static final int	PARAM_SW_MAJOR = 0x91;
    public static final int	PARAM_SW_MINOR = 0x92;
    public static final int	PARAM_VTARGET = 0x94;
    public static final int PARAM_VADJUST = 0x95;
    public static final int PARAM_OSC_PSCALE = 0x96;
    public static final int PARAM_OSC_CMATCH = 0x97;
    public static final int PARAM_SCK_DURATION = 0x98;
    public static final int	PARAM_TOPCARD_DETECT = 0x9A;
    public static final int	PARAM_STATUS = 0x9C;
    public static final int PARAM_DATA = 0x9D;
    public static final int	PARAM_RESET_POLARITY = 0x9E;
    public static final int PARAM_CONTROLLER_INIT = 0x9F;

    public static final int	ANSWER_CKSUM_ERROR = 0xB0;

    /**
     * Four-byte SPI instructions; spiCmd wraps each into a request payload below.
     */
    public static final int[] SPI_READ_LFUSE = { 0x50, 0x00, 0x00, 0x00 };
    public static final int[] SPI_READ_HFUSE = { 0x58, 0x08, 0x00, 0x00 };
    public static final int[] SPI_READ_EFUSE = { 0x50, 0x08, 0x00, 0x00 };
    public static final int[] SPI_READ_SIG_2 = { 0x30, 0x00, 0x00, 0x00 };
    public static final int[] SPI_READ_SIG_1 = { 0x30, 0x00, 0x01, 0x00 };
    public static final int[] SPI_READ_SIG_0 = { 0x30, 0x00, 0x02, 0x00 };

    /**
     * Ready-made request payloads meant to be passed to CreateMessage.
     */
    public static final int[] UPDATE_SIGN_ON = { CMD_SIGN_ON };
    public static final int[] UPDATE_HW_VERSION = { CMD_GET_PARAMETER, PARAM_HW_VER };
    public static final int[] UPDATE_SW_MAJOR = { CMD_GET_PARAMETER, PARAM_SW_MAJOR };
    public static final int[] UPDATE_SW_MINOR = { CMD_GET_PARAMETER, PARAM_SW_MINOR };
    public static final int[] UPDATE_VTARGET = { CMD_GET_PARAMETER, PARAM_VTARGET };
    /**
     * These must stay below the SPI_READ_* arrays: static fields initialise in source order, so
     * moving them above would hand spiCmd a null array and fail class initialisation.
     */
    public static final int[] UPDATE_SIG_2 = spiCmd(SPI_READ_SIG_2);
    public static final int[] UPDATE_SIG_1 = spiCmd(SPI_READ_SIG_1);
    public static final int[] UPDATE_SIG_0 = spiCmd(SPI_READ_SIG_0);
    public static final int[] UPDATE_LFUSE = spiCmd(SPI_READ_LFUSE);
    public static final int[] UPDATE_HFUSE = spiCmd(SPI_READ_HFUSE);
    public static final int[] UPDATE_EFUSE = spiCmd(SPI_READ_EFUSE);
    public static final int[] UPDATE_READ_DATA = { CMD_READ_FLASH_ISP, 0x01, 0, 0x20 };

    /**
     * Shared by all instances. txSeqNr grows without masking, while recv compares rxSeqNr masked
     * to a byte, so after 255 the next expected number is 0.
     */
    private static int	txSeqNr = 1;
    private static int	rxSeqNr = 1;
    /**
     * Index of the next payload byte in the frame being received; reset at each start byte.
     */
    private static int count;

    public static int XOR(int[] msg) {
        return XOR(msg, msg.length);
    }
    
    /**
     * XORs the low eight bits of the first len entries; len 0 gives 0, and len beyond the array
     * throws. Example: {0x1B, 0x01} gives 0x1A.
     */
    public static int XOR(int[] msg, int len) {
    	int checksum = 0;
    	for(int i = 0; i < len; i++) {
    		checksum ^=  msg[i]&0xff;
    	}
    	return checksum & 0xff;
    }

    /**
     * size is capped at 275, but the whole data array is still stored, so a 300-entry payload
     * keeps 300 entries with size 275. The checksum is taken only after every header field is set,
     * so it must stay after those assignments.
     */
    public Message CreateMessage(int[] data) {
        /*
         * Message limit to prevent buffer overflows.
         */
        int size = Math.min(MAX_MSG_LENGTH, data.length);

        Message msg = new Message();

        msg.start = MESSAGE_START;
        msg.seqNr = txSeqNr++;
        msg.size = size;
        msg.token = TOKEN;
        msg.data = data;
        msg.checksum = msg.XOR();

        // Reads data[0], so an empty payload throws; commands not listed keep whatever timeout a
        // new Message starts with.
        switch(msg.data[0]) {
            case CMD_PROGRAM_FLASH_ISP :
            case CMD_READ_FLASH_ISP :
                msg.timeout = 5000;
                break;
            case CMD_SIGN_ON :
                msg.timeout = 200;
                break;
        }

        return msg;
    }

    /**
     * Copies exactly cmd[0..3] after four fixed header values, giving an 8-entry payload; a
     * shorter cmd throws and extra entries are ignored.
     */
    public static int[] spiCmd(int[] cmd) {
        int buf[] = new int[8];

        buf[0] = CMD_SPI_MULTI;
        buf[1] = 4;
        buf[2] = 4;
        buf[3] = 0;

        buf[4] = cmd[0];
        buf[5] = cmd[1];
        buf[6] = cmd[2];
        buf[7] = cmd[3];

        return buf;
    }

    /**
     * Frame fields in the order they arrive; recv advances one step per byte.
     */
    private enum State {
        Start,
        GetSeqNr,
        GetSizeHi,
        GetSizeLo,
        GetToken,
        GetData,
        GetChecksum
    }

    /**
     * Result of each recv call: Continue means more bytes are needed.
     */
    public enum rxState {
        Continue,
        Success,
        Error
    }

    State state = State.Start;
    private Message msg = new Message();

    public Message getMsg() {
        return msg;
    }

    /**
     * Call once per received byte. An Error at the start byte leaves the parser waiting for a
     * start byte, so stray bytes are skipped one by one; Success means the frame is complete and
     * available from getMsg.
     */
    public rxState recv(int ch) {
        rxState res = rxState.Continue;

        switch( state ) {
            case Start :
                count = 0;
                // The previous message is replaced here, so a caller must fetch it with getMsg
                // before feeding the next frame's first byte.
                msg = new Message();
                msg.start = ch;
                if(ch == MESSAGE_START) {
                    logger.debug("start of message detected");
                    state = State.GetSeqNr;
                } else {
                    res = rxState.Error;
                }
            break;
            case GetSeqNr :
                msg.seqNr = ch;
                // Example: rxSeqNr 256 expects byte 0. On a mismatch rxSeqNr is not advanced, so
                // the next frame must carry the same expected number.
                if (ch == (rxSeqNr&0xff)) {
                    rxSeqNr++;
                    state = State.GetSizeHi;
                } else {
                    res = rxState.Error;
                    state = State.Start;
                    logger.warn("Wrong sequence number: expected " + rxSeqNr + ", received " + ch);
                }
            break;
            case GetSizeHi :
                // High byte first: 0x01 then 0x13 gives 256 + 19 = 275.
                msg.size =  (ch<<8);
                state = State.GetSizeLo;
            break;
            case GetSizeLo :
                msg.size += ch;
                // A larger size such as 0x01, 0x20 (288) is cut to 275; the payload bytes beyond
                // that are then read as the checksum and the following start byte.
                msg.size =  Math.min(msg.size, MAX_MSG_LENGTH);
                state = State.GetToken;
            break;
            case GetToken :
                msg.token = ch;
                if (ch == TOKEN) {
                    // A frame with no data goes straight on to its checksum.
                    state = msg.size == 0 ? State.GetChecksum : State.GetData;
                } else {
                    res = rxState.Error;
                    state = State.Start;
                    logger.warn("unexpected Token: " + ch);
                }
            break;
            case GetData :
                msg.data[count++] = ch;
                // Once count reaches the announced size, the next byte is treated as the checksum.
                if ( count == msg.size) {
                    state = State.GetChecksum;
                }
            break;
            case GetChecksum :
                // Assumed to fail until the computed checksum matches the received one.
                res = rxState.Error;
                msg.checksum = ch;
                int p = msg.XOR();

                if (msg.checksum == p) {
                    res = rxState.Success;
                } else {
                    logger.warn("Checksum mismatch, read " + msg.checksum + ", calculated: " + p);
                }
                // Returns to Start whether or not the checksum matched, so a corrupt frame does
                // not block the next.
                state = State.Start;
            break;
        }
        return res;
    }
}
