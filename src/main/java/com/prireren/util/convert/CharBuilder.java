package com.prireren.util.convert;

/**
 * This class allows the caller to build a String character by character without
 * reallocating and copying each time a character is added.
 * It is intended to be reused by clearing it.
 * Another builder can be appended together with a single character; the appended
 * builder is cleared afterwards.
 */
final class CharBuilder {
	/**
	 * Starts at 64 chars; append() doubles the capacity as needed, and clear() keeps the array for
	 * reuse.
	 */
	private char[] buffer = new char[64];
	private int length;

	private CharBuilder(int size) {
	}

	/** Constructor. */
	public CharBuilder() {
		this(64);
	}

	/** Append a CharBuilder following with a single character. Clears <code>other</code>. */
	public final void append(CharBuilder other, char more) {
		// Room for both contents plus the extra char, e.g. 60 + 10 + 1 = 71, which grows a 64-char
		// buffer to 128.
		int tmpLen = length + (other == null ? 0 : other.length) + 1;
		if (buffer.length < tmpLen) {
			int newSize = 2 * buffer.length;
			while (newSize < tmpLen)
				newSize <<= 1;
			char[] newBuffer = new char[newSize];
			// Only the first length chars are live, so only they are copied.
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
		if (other != null && other.length > 0) {
			System.arraycopy(other.buffer, 0, buffer, length, other.length);
			length += other.length;
			// Resetting other's length is what clears it, so the caller can keep reusing it.
			other.length = 0;
		}
		buffer[length++] = more;
	}

	/** Empty-out this builder. */
	public final void clear() {
		length = 0;
	}

	/** Current length. */
	public final int length() {
		return length;
	}

	/** Generate String. */
	public final String toString() {
		if (length == 0) {
			return "";
		}
		return new String(buffer, 0, length);
	}
}
