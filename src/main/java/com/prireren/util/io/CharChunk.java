package com.prireren.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Helper class for reading IO data.
 */
final class CharChunk {
  /** A chunk of data. */
  public char[] data;
  /** The actual number of read chars in {@link #data}. */
  public int count;

  /**
   * Private constructor wrapping the given data buffer.
   * @param buffer The data buffer.
   */
  private CharChunk(final char[] buffer) {
    data = buffer;
  }

  /**
   * Constructor for a new data buffer.
   */
  public CharChunk() {
    this(new char[4096]);
  }

  /**
   * Fill the data buffer with data read from a Reader.
   * @param reader The Reader to read from.
   * @return The number of chars read, or -1 for the end of stream.
   * @throws IOException An IO error from <code>reader.read</code>.
   * @throws NullPointerException <code>reader</code> is <code>null</code>.
   */
  public final int fill(final Reader reader) throws IOException {
    return count = reader.read(data, 0, data.length);
  }
}
