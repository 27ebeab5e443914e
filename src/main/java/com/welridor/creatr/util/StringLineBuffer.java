package com.welridor.creatr.util;

import org.apache.log4j.Logger;

/**
 * This class represents a bounded buffer of strings that supports a FIFO style
 * of operation. This class provides both blocking and non-blocking operation.
 * Blocking behavior is configured at construction time, but may
 * be modified later. Non-blocking behavior will cause an
 * add operation to the buffer to return <code>false</code> if the buffer
 * is full when the add operation is attempted. Non-blocking
 * behavior will cause a get operation to return <code>null</code> if
 * the buffer is empty.
 */

public class StringLineBuffer {

	/**
	 * Ring buffer that always keeps one slot empty, so readPtr == writePtr means empty. A capacity
	 * of n therefore holds n - 1 lines: capacity 4 holds 3, and capacity 1 is always full.
	 */
	private Logger logger = Logger.getLogger(StringLineBuffer.class);

	private String lines[];

	private int capacity;

	private int readPtr;

	private int writePtr;

	private boolean blockWhenFull;

	private boolean blockWhenEmpty;

	private Object addLock = new Object();

	private Object getLock = new Object();

	/**
	 * Creates a non-blocking buffer with the specified capacity.
	 * 
	 * @param capacity The capacity of this buffer in number of lines
	 */
	public StringLineBuffer(int capacity) {

		this.capacity = capacity;
		lines = new String[capacity];
		readPtr = 0;
		writePtr = 0;

	} // constructor

	/**
	 * Creates a buffer with the specified capacity and with the option of being
	 * blocking or non-blocking.
	 * 
	 * @param capacity The capacity of this buffer.
	 * @param blockWhenFull  defines how the buffer reacts when full
	 * @param blockWhenEmpty defines how the buffer reacts when empty
	 */
	public StringLineBuffer(int capacity, boolean blockWhenFull, boolean blockWhenEmpty) {

		this(capacity);
		this.blockWhenFull = blockWhenFull;
		this.blockWhenEmpty = blockWhenEmpty;

	} // constructor

	/**
	 * Adjusts behavior of the buffer when full.
	 * 
	 * @param block if <code>true</code> causes add to block when buffer is full.
	 */
	public void setBlockWhenFull(boolean block) {

		blockWhenFull = block;

	} // setBlockWhenFull

	/**
	 * Returns current setting for blocking when full.
	 * 
	 * @return <code>true</code> means blocking, <code>false</code> means
	 *         non-blocking.
	 */
	public boolean isBlockWhenFull() {
		return blockWhenFull;
	}

	/**
	 * Adjusts behavior of the buffer when empty.
	 * 
	 * @param block if <code>true</code> causes get to block when buffer
	 *              is empty.
	 */
	public void SetBlockWhenEmpty(boolean block) {

		blockWhenEmpty = block;

	} // SetBlockWhenEmpty

	/**
	 * Returns current setting for blocking when empty.
	 * 
	 * @return <code>true</code> means blocking, <code>false</code> means
	 *         non-blocking.
	 */
	public boolean isBlockWhenEmpty() {
		return blockWhenEmpty;
	}

	/**
	 * Add an line to the buffer.
	 * 
	 * @param line The line to add
	 * 
	 * @return true if the line was added successfully, false otherwise
	 */
	public boolean addLine(String line) {

		// Adders and getters use separate locks, so one producer and one consumer never exclude
		// each other. Pointer tests and waits use this object's own monitor through the
		// synchronized methods.
		synchronized (addLock) {
			if (isFull()) {
				if (!blockWhenFull) {
					return false;
				}

				synchronized (this) {
					while (isFull()) {
						// Waits on this object's monitor until incrReadPtr frees a slot and calls
						// notifyAll. The monitor is held from the test to the wait, so that call
						// can't come between them.
						doWait();
					}
				}
			}

			// The line is stored before the write pointer advances, so a getter never reaches a
			// slot that is not yet filled.
			lines[writePtr] = line;
			incrWritePtr();
			return true;
		}

	} // addLine

	/**
	 * Retrieve the next buffered line.
	 * 
	 * @return a buffered line or <code>null</code> if no line is
	 *         available.
	 */
	public String getNextLine() {

		synchronized (getLock) {
			if (isEmpty()) {
				if (!blockWhenEmpty) {
					return null;
				}
				synchronized (this) {
					while (isEmpty()) {
						// Woken by notifyAll in incrWritePtr after a line is added.
						doWait();
					}
				}
			}

			String result = lines[readPtr];
			incrReadPtr();
			return result;
		}

	} // getNextLine

	/**
	 * Tests if the buffer is empty or not. In other words, tests is data is
	 * available for read.
	 * 
	 * @return <code>true<code> if the buffer is empty, <code>false</code> if there
	 *         is at least one line in the buffer.
	 */
	public synchronized boolean isEmpty() {
		if (readPtr == writePtr) {
			return true;
		}
		return false;

	} // isEmpty

	/**
	 * Tests if the buffer is full or not. In other words, tests if the buffer has
	 * capacity to hold more data.
	 * 
	 * @return <code>true</code> if the buffer is full, <code>false</code> if
	 *         the buffer is not full.
	 */
	public synchronized boolean isFull() {
		// Full means writePtr sits just behind readPtr. The second test is the wrap-around case:
		// with capacity 4, read 0 and write 3 is full.
		if ((writePtr == readPtr - 1) || ((writePtr == capacity - 1) && (readPtr == 0))) {
			return true;
		}
		return false;

	} // isFull

	/**
	 * Increment the read pointer if we just read an line.
	 */
	private synchronized void incrReadPtr() {

		readPtr++;

		if (readPtr >= capacity) {
			readPtr = 0;
		}
		if (blockWhenFull)
			notifyAll();

	} // incrReadPtr

	/**
	 * Increments the write pointer by one if we just added an line to this line
	 * buffer.
	 */
	private synchronized void incrWritePtr() {

		writePtr++;

		if (writePtr >= capacity) {
			writePtr = 0;
		}
		if (blockWhenEmpty)
			notifyAll();

	} // incrWritePtr

	/**
	 * Returns the current line buffer capacity.
	 * 
	 * @return The total capacity of the buffer in terms of the number of lines it
	 *         can hold.
	 */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * Returns the current number of lines in buffer.
	 * 
	 * @return The number of lines in the buffer.
	 */
	public synchronized int getLineCount() {
		if (writePtr >= readPtr)
			return writePtr - readPtr;
		// Wrapped case. With capacity 5, read 3 and write 1, the count is 1 + 5 - 3 = 3 lines.
		return writePtr + capacity - readPtr;
	}

	/**
	 * Convenience method to wrap necessary exception handling around wait()calls.
	 */
	private synchronized void doWait() {

		try {
			// An interrupt is logged and the caller's loop tests again, so it does not end a
			// blocking add or get.
			wait();
		} catch (InterruptedException e) {
			logger.warn("Wait interrupted.", e);
		}

	} // doWait
}
