package com.prireren.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

import com.prireren.util.debug.ExceptionHelper;
import com.prireren.util.lang.JavaVersion;

/**
 * A collection of purpose static methods for IO handling.
 */
public final class IoUtils {
  /** Not instantiable. */
  private IoUtils() {/* Noop */}

  /**
   * This method gets an InputStream from the given object.
   * @param obj Some object (which may be an InputStream).
   * @param buffer Should the result by buffered?
   * @return An InputStream, or null for a null obj.
   * @throws IllegalArgumentException Unable to extract an InputStream.
   */
  private static InputStream toInputStream(final Object obj,
                                           final boolean buffer) {
    if (null == obj) {
      return null;
    }

    InputStream stream = null;

    try {
      if (obj instanceof InputStream) {
        stream = (InputStream)obj;
      } else if (obj instanceof byte[]) {
        stream = new ByteArrayInputStream((byte[])obj);
      } else if (obj instanceof File) {
        stream = new FileInputStream((File)obj);
      } else if (obj instanceof FileDescriptor) {
        stream = new FileInputStream((FileDescriptor)obj);
      } else if (obj instanceof PipedOutputStream) {
        stream = new PipedInputStream((PipedOutputStream)obj);
      } else if (obj instanceof URLConnection) {
        stream = ((URLConnection) obj).getInputStream();
      } else if (obj instanceof URL) {
        stream = ((URL) obj).openStream();
      } else if (obj instanceof Socket) {
        stream = ((Socket) obj).getInputStream();
      } else if (obj instanceof Process) {
        stream = ((Process) obj).getInputStream();
      } else if (obj instanceof System) {
        stream = System.in;
      } else if (obj instanceof InputSource) {
        stream = ((InputSource) obj).getByteStream();
      } else if (obj instanceof StreamSource) {
        stream = ((StreamSource) obj).getInputStream();
      } else {
        throw new IllegalArgumentException(
          "don't know how to get an InputStream from objects of " +
          obj.getClass());
      }
    } catch (IOException exception) {
      ExceptionHelper.throwRuntimeCauseOnly(exception);
    }

    if (buffer && !(stream instanceof BufferedInputStream)) {
      stream = new BufferedInputStream(stream);
    }

    return stream;
  }

  /**
   * This method gets an InputStream from the given object.
   * The resulting InputStream is buffered.
   * @param obj Some object (which may be an InputStream).
   * @return An InputStream, or null for a null obj.
   * @throws IllegalArgumentException Unable to extract an InputStream.
   */
  private static InputStream toInputStream(final Object obj) {
    return toInputStream(obj, true);
  }

  /**
   * This method gets a Reader from the given object with the given
   * character encoding.
   * @param obj Some object (which may be an Reader or InputStream).
   * @param enc Either <code>null</code> for platform default or
   *        character encoding.
   * @param buffer Should the result by buffered?
   * @return A BufferedReader, or <code>null</code> for a null obj.
   * @throws IllegalArgumentException Unable to extract a Reader.
   */
  public static Reader toReader(final Object obj, final String enc,
                                final boolean buffer) {
    if (null == obj) {
      return null;
    }

    Reader reader = null;

    try {
      if (obj instanceof Reader) {
        reader = (Reader)obj;
      } else if (obj instanceof String) {
        reader = new StringReader((String)obj);
      } else if (obj instanceof char[]) {
        reader = new CharArrayReader((char[]) obj);
      } else if (obj instanceof PipedWriter) {
        reader = new PipedReader((PipedWriter)obj);
      } else if (obj instanceof ObjectInputStream) {
        reader = new ObjectInputReader((ObjectInputStream)obj);
      } else if (JavaVersion.isAtMost13() || !(obj instanceof InputSource)
                 || null == ((InputSource) obj).getCharacterStream()) {
        InputStream stream = toInputStream(obj, false);

        reader = (null == enc) ? new InputStreamReader(stream) :
        new InputStreamReader(stream, enc);
      } else {
        reader = ((InputSource) obj).getCharacterStream();
      }
    } catch (IOException exception) {
      ExceptionHelper.throwRuntimeCauseOnly(exception);
    }

    if (buffer && !(reader instanceof BufferedReader)) {
      reader = new BufferedReader(reader);
    }

    return reader;
  }

  /**
   * This method gets a Reader from the given object with the given
   * character encoding.
   * The resulting Reader is buffered.
   * @param obj Some object (which may be an Reader or InputStream).
   * @param enc Either <code>null</code> for platform default or
   *        character encoding.
   * @return A BufferedReader, or <code>null</code> for a null obj.
   * @throws IllegalArgumentException Unable to extract a Reader.
   */
  private static Reader toReader(final Object obj, final String enc) {
    return toReader(obj, enc, true);
  }

  /**
   * This method gets a Reader from the given object with platform default
   * encoding.
   * @param obj Some object (which may be an Reader or InputStream).
   * @param buffer Should the result by buffered?
   * @return A Reader, or <code>null</code> for a null obj.
   * @throws IllegalArgumentException Unable to extract a Reader.
   */
  private static Reader toReader(final Object obj, final boolean buffer) {
    return toReader(obj, null, buffer);
  }

  /**
   * This method gets a Reader from the given object with platform default
   * encoding.
   * The resulting Reader is buffered.
   * @param obj Some object (which may be an Reader or InputStream).
   * @return A BufferedReader, or <code>null</code> for a null obj.
   * @throws IllegalArgumentException Unable to extract a Reader.
   */
  public static Reader toReader(final Object obj) {
    return toReader(obj, null, true);
  }

  /**
   * This method gets an OutputStream from the given object.
   * @param obj Some object (which may be an OutputStream).
   * @param buffer Unused; the result is always buffered.
   * @return An OutputStream, or null for a null obj.
   * @throws IllegalArgumentException Unable to extract an OutputStream.
   */
  private static OutputStream toOutputStream(final Object obj,
                                             final boolean buffer) {
    if (null == obj) {
      return null;
    }

    OutputStream stream = null;

    try {
      if (obj instanceof OutputStream) {
        stream = (OutputStream)obj;
      } else if (obj instanceof File) {
        stream = new FileOutputStream((File)obj);
      } else if (obj instanceof FileDescriptor) {
        stream = new FileOutputStream((FileDescriptor)obj);
      } else if (obj instanceof PipedInputStream) {
        stream = new PipedOutputStream((PipedInputStream)obj);
      } else if (obj instanceof URLConnection) {
        stream = ((URLConnection) obj).getOutputStream();
      } else if (obj instanceof URL) {
        URLConnection connection = ((URL) obj).openConnection();
        connection.setDoOutput(true);
        stream = connection.getOutputStream();
      } else if (obj instanceof Socket) {
        stream = ((Socket) obj).getOutputStream();
      } else if (obj instanceof Process) {
        stream = ((Process) obj).getOutputStream();
      } else if (obj instanceof System) {
        stream = System.out;
      } else if (obj instanceof StreamResult) {
        stream = ((StreamResult) obj).getOutputStream();
      } else {
        throw new IllegalArgumentException(
          "don't know how to get an OutputStream from objects of " +
          obj.getClass());
      }
    } catch (IOException exception) {
      ExceptionHelper.throwRuntimeCauseOnly(exception);
    }

    if (!(stream instanceof BufferedOutputStream)) {
      stream = new BufferedOutputStream(stream);
    }

    return stream;
  }

  /**
   * This method gets an OutputStream from the given object.
   * The resulting OutputStream is buffered.
   * @param obj Some object (which may be an OutputStream).
   * @return An OutputStream, or null for a null obj.
   * @throws IllegalArgumentException Unable to extract an OutputStream.
   */
  @SuppressWarnings("unused")
  private static OutputStream toOutputStream(final Object obj) {
    return toOutputStream(obj, true);
  }

  /**
   * Reads bytes from an InputStream into a given buffer.
   * @param buffer The buffer to read into.
   * @param off First offset in buffer.
   * @param len Maximum number of bytes to read.
   * @param stream The stream to read from.
   * @return The number of bytes read.
   * @see java.io.InputStream#read
   * @throws IOException An IO error from <code>stream.read</code>.
   * @throws NullPointerException Any argument is <code>null</code>.
   * @throws IndexOutOfBoundsException <code>off</code> or
   *         <code>len</code> are negative or if
   *         <code>off+len&nbsp;>&nbsp;buffer.length</code>.
   */
  private static int readFully(final byte[] buffer, int off,
                               final int len, final InputStream stream)
    throws IOException {
    int remaining = len;

    while (remaining > 0) {
      int read = stream.read(buffer, off, remaining);
      if (read <= 0) {
        break;
      }
      remaining -= read;
      off += read;
    }

    return len - remaining;
  }

  /**
   * Reads bytes from an InputStream into a given buffer.
   * @param buffer The buffer to read into.
   * @param stream The stream to read from.
   * @return The number of bytes read.
   * @see java.io.InputStream#read
   * @throws IOException An IO error from <code>stream.read</code>.
   */
  private static int readFully(final byte[] buffer, final InputStream stream)
    throws IOException {
    return readFully(buffer, 0, buffer.length, stream);
  }

  /**
   * Reads the contents of a file into a buffer.
   * @param file The file to read.
   * @return The buffer, or <code>null</code> for null file.
   * @throws IOException An IO error.
   */
  private static byte[] readFileBytes(final File file) throws IOException {
    if (null == file) {
      return null;
    }

    byte[] buffer = new byte[(int)file.length()];
    InputStream stream = toInputStream(file);

    try {
      readFully(buffer, stream);
    } finally {
      stream.close();
    }

    return buffer;
  }

  /**
   * Reads all remaining data from a Reader into a new buffer.
   * @param reader The Reader to read from.
   * @return The read buffer.
   * @throws IOException An IO error from <code>reader.read()</code>.
   * @throws NullPointerException <code>reader</code> is <code>null</code>.
   */
  private static char[] readChars(final Reader reader) throws IOException {
    List chunks = new LinkedList();
    int chunk;
    int size = 0;

    do {
      CharChunk cc = new CharChunk();
      chunk = cc.fill(reader);
      if (chunk > 0) {
        size += chunk;
        chunks.add(cc);
      }
    } while (chunk > 0);

    char[] buffer = new char[size];
    CharChunk cc;
    int pos = 0;
    for (Iterator i = chunks.iterator() ; i.hasNext() ;) {
      cc = (CharChunk)i.next();
      System.arraycopy(cc.data, 0, buffer, pos, cc.count);
      pos += cc.count;
      cc.data = null;
    }

    return buffer;
  }

  /**
   * Reads chars from an Reader into a given buffer.
   * @param buffer The buffer to read into.
   * @param off First offset in buffer.
   * @param len Maximum number of chars to read.
   * @param reader The reader to read from.
   * @return The number of chars read.
   * @see java.io.Reader#read
   * @throws IOException An IO error from <code>reader.read</code>.
   * @throws NullPointerException Any argument is <code>null</code>.
   * @throws IndexOutOfBoundsException <code>off</code> or
   *         <code>len</code> are negative or if
   *         <code>off+len&nbsp;>&nbsp;buffer.length</code>.
   */
  private static int readFully(final char[] buffer, int off,
                               final int len, final Reader reader)
    throws IOException {
    int remaining = len;

    while (remaining > 0) {
      int read = reader.read(buffer, off, remaining);
      if (read <= 0) {
        break;
      }
      remaining -= read;
      off += read;
    }

    return len - remaining;
  }

  /**
   * Reads chars from an Reader into a given buffer.
   * @param buffer The buffer to read into.
   * @param reader The reader to read from.
   * @return The number of chars read.
   * @see java.io.Reader#read
   * @throws IOException An IO error from <code>reader.read</code>.
   */
  private static int readFully(final char[] buffer, final Reader reader)
    throws IOException {
    return readFully(buffer, 0, buffer.length, reader);
  }

  /**
   * Reads the contents of a file into a buffer of chars.
   * This method assumes a platform default character encoding.
   * @param file The file to read.
   * @return The buffer, or <code>null</code> for null file.
   * @throws IOException An IO error.
   */
  private static char[] readFileChars(final File file) throws IOException {
    if (null == file) {
      return null;
    }

    return readChars(toReader(readFileBytes(file)));
  }
}
