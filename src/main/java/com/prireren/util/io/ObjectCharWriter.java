package com.prireren.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Writer;

/**
 * Writes {@code char[]} objects onto an output stream.
 */
public final class ObjectCharWriter extends Writer {
  /** The underlying output. */
  private ObjectOutputStream output;
  /** The current buffer of chars. */
  private char[] buffer;
  /** The current number of chars in the buffer. */
  private int count;
  /** Is this writer closed? */
  private boolean closed;

  /**
   * Creates an ObjectCharWriter onto the given output.
   * @param _output An opened ObjectOutputStream.
   */
  public ObjectCharWriter(final ObjectOutputStream _output) {
    buffer = new char[4096];
    output = _output;
  }

  /** {@inheritDoc} */
  public final void write(final int c) throws IOException {
    checkNotClosed();

    buffer[count++] = (char)c;
    if (count == buffer.length) {
      flush();
    }
  }

  /** {@inheritDoc} */
  public final void write(final char[] cbuf, int off, int len)
    throws IOException {
    checkNotClosed();

    while (len > 0) {
      int toCopy = Math.min(buffer.length - count, len);
      System.arraycopy(cbuf, off, buffer, count, toCopy);
      count += toCopy;
      off += toCopy;
      len -= toCopy;

      if (count == buffer.length) {
        flush();
      }
    }
  }

  /** {@inheritDoc} */
  public final void flush() throws IOException {
    checkNotClosed();

    if (count > 0) {
      char[] copy = new char[count];
      System.arraycopy(buffer, 0, copy, 0, count);
      output.writeObject(copy);
      count = 0;
    }
  }

  /** {@inheritDoc} */
  public final void close() throws IOException {
    if (!closed) {
      flush();
      output.writeObject(null);
    }
    closed = true;
  }

  /** Asserts that this writer isn't closed. */
  private void checkNotClosed() throws IOException {
    if (closed) {
      throw new IOException("writer closed");
    }
  }
}
