/*
 * Describes a 32-bit AVR serial programming instruction as 32 per-bit descriptors and converts
 * between them and command words. Descriptor i maps to byte 3 - i/8, so bits 24-31 fall in byte 0.
 * set_bits writes fixed value bits into an Int, set_addr and set_input spread address or data bits
 * into an int, and get_output gathers output bits from reply bytes. Every entry of bit must be set
 * before any method runs.
 */
package com.welridor.creatr.firmware;

public class Opcode {
	public static enum OP {
		AVR_OP_READ, AVR_OP_WRITE, AVR_OP_READ_LO, AVR_OP_READ_HI, AVR_OP_WRITE_LO, AVR_OP_WRITE_HI, AVR_OP_LOADPAGE_LO, AVR_OP_LOADPAGE_HI, AVR_OP_LOAD_EXT_ADDR, AVR_OP_WRITEPAGE, AVR_OP_CHIP_ERASE, AVR_OP_PGM_ENABLE, AVR_OP_MAX
	};

	enum BIT {
		AVR_CMDBIT_IGNORE, AVR_CMDBIT_VALUE, AVR_CMDBIT_ADDRESS, AVR_CMDBIT_INPUT, AVR_CMDBIT_OUTPUT
	}

	class CMD_BIT {
		public BIT type;
		public int bitno;
		public int value;
	};

	public CMD_BIT bit[] = new CMD_BIT[32];

	public Int set_bits() {
		Int cmd = new Int();
		for (int i = 0; i <= 31; i++) {
			if (bit[i].type == BIT.AVR_CMDBIT_VALUE) {
				int /* uint32_t */j = 3 - i / 8;
				int bit = i % 8;
				int mask = (1 << bit);
				if (this.bit[i].value != 0)
					cmd.bytes[j] |= mask;
				else
					cmd.bytes[j] &= ~mask;
			}
		}
		return cmd;
	}

	int set_addr(int addr) {
		int cmd = 0;
		for (int i = 0; i <= 31; i++) {
			if (bit[i].type == BIT.AVR_CMDBIT_ADDRESS) {
				int /* uint32_t */j = 3 - i / 8;
				// Example: i = 0 gives j = 3 and int bit 24; i = 31 gives j = 0 and bit 7.
				int bit = (i % 8) + j * 8;
				int mask = (1 << bit);
				int value = (addr >> (this.bit[i].bitno)) & 0x01;

				if (value != 0)
					cmd |= mask;
				else
					cmd &= ~mask;
			}
		}
		return cmd;
	}

	/* ( uint32_t ) */int set_input(int data) {
		int cmd = 0;
		for (int i = 0; i <= 31; i++) {
			if (bit[i].type == BIT.AVR_CMDBIT_INPUT) {
				int /* uint32_t */j = 3 - i / 8;
				int bit = i % 8 + j * 8;
				int mask = (1 << bit);
				int value = (data >> (this.bit[i].bitno)) & 0x01;

				if (value != 0)
					cmd |= mask;
				else
					cmd &= ~mask;
			}
		}
		return cmd;
	}

	int get_output(/* uint32_t */int res[], /* uint8_t */int data) {
		for (int i = 0; i <= 31; i++) {
			if (bit[i].type == BIT.AVR_CMDBIT_OUTPUT) {
				int /* uint32_t */j = 3 - i / 8;
				int bit = i % 8;
				int mask = (1 << bit);
				int value = (res[j] & mask) >> bit & 0x01;

				value <<= this.bit[i].bitno;

				if (value != 0)
					data |= value;
				else
					data &= ~value;
			}
		}
		return data;
	}

	/**
	 * Returns the reply byte holding the first output bit, or -1 when none is marked.
	 */
	int get_output_index() {
		for (int i = 0; i < 32; i++) {
			if (bit[i].type == BIT.AVR_CMDBIT_OUTPUT) {
				int j = 3 - i / 8;
				return j;
			}
		}
		return -1;
	}
}
