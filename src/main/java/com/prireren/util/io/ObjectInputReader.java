package com.prireren.util.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Reader;

/**
 * Reads {@code char[]} objects from an input stream.
 */
public final class ObjectInputReader extends Reader {
  /** The underlying input. */
  private ObjectInputStream input;
  /** The current buffer of chars. */
  private char[] buffer = new char[0];
  /** The current position in the buffer. */
  private int position;
  /** Is this reader closed? */
  private boolean closed;
  /** Has the end of the stream been reached? */
  private boolean endReached;

  /**
   * Creates an ObjectInputReader on the given input.
   * @param input An pre-opened ObjectInputStream.
   */
  public ObjectInputReader(final ObjectInputStream input) {
    this.input = input;
  }

  /**
   * Reads the next char from the input.
   * @return The char, or -1 for the end of stream.
   */
  public final int read() throws IOException {
    if (endReached) {
      return -1;
    }

    if (buffer.length == position) {
      char[] array = new char[1];
      if (-1 == read(array, 0, 1)) {
        return -1;
      }
      return array[0];
    }
    return buffer[position++];
  }

  /**
   * Reads some chars.
   * @param cbuf The buffer to read into.
   * @param off Offset in buffer.
   * @param len Maximum number of chars to read.
   * @return The number of chars read, or -1 for the end of stream.
   */
  public final int read(final char[] cbuf, int off, int len) throws IOException {
    if (closed) {
      throw new IOException("reader closed");
    }
    if (endReached) {
      return -1;
    }

    int totalRead = 0;

    while (!endReached && len > 0) {
      if (buffer.length == position) {
        try {
        	buffer = (char[]) input.readObject();
        } catch (ClassNotFoundException exception) {
          throw new IOException("failed to read next char[] from " +
            "underlying reader (" + exception.toString() + ")");
        }

        position = 0;
        if (buffer == null) {
          endReached = true;
        }
      }

      if (!endReached) {
        int toCopy = Math.min(buffer.length - position, len);
        System.arraycopy(buffer, position, cbuf, off, toCopy);
        position += toCopy;
        off += toCopy;
        len -= toCopy;
        totalRead += toCopy;
      }
    }

    // The end marker was hit before any char could be read.
    if (endReached && totalRead == 0) {
      return -1;
    }

    return totalRead;
  }

  /** {@inheritDoc} */
  public final void close() {
    closed = true;
  }
}
