/*
 * Reads bit fields from a ByteBuffer, most significant bit first, and moves the buffer's position
 * forward each time eight bits are used up; fixed-width and Exp-Golomb values are built from these
 * single bits.
 */
package cn.jalnevo.movie.mp4;

import java.nio.ByteBuffer;

class BitBuffer {

	private ByteBuffer buffer;

	private int bitOffset = 0;

	private BitBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	static BitBuffer wrap(ByteBuffer buffer) {
		return new BitBuffer(buffer);
	}

	public long getUnsigned(int size) {
		int value = 0;
		for (int i = size; i > 0; i--)
			value += get() << (i - 1);
		return value;
	}

	/**
	 * Counts leading zero bits, then reads that many bits plus the first one bit as one number:
	 * bits 011 give digit 2 and value 3, so the result is 2.
	 */
	public long getGolomb() {
		int digit = 1;
		while (peek() != 1) {
			next();
			digit++;
		}
		return getUnsigned(digit) - 1;
	}

	public long getGolombs() {
		long value = getGolomb();
		// Codes 1, 2, 3, 4 map to 1, -1, 2, -2.
		return value % 2 == 0 ? -(value / 2) : (value + 1) / 2;
	}

	private int get() {
		int value = peek();
		next();
		return value;
	}

	private int peek() {
		return ((buffer.get(buffer.position()) >> (7 - bitOffset)) & (int) 1);
	}

	private void next() {
		bitOffset++;
		if (bitOffset > 7) {
			buffer.position(buffer.position() + 1);
			bitOffset = 0;
		}
	}

}
