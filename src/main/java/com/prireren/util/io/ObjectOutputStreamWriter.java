/*
 * Collects characters in a 4096-char buffer and sends each full or flushed buffer as its own
 * char[] object through writeObject. close writes a final null, which ObjectInputStreamReader
 * reads as the end of the stream.
 */
package com.prireren.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Writer;

public class ObjectOutputStreamWriter
    extends Writer
{

    private ObjectOutputStream out;
    private char[] buffer = new char[4096];
    private int length;
    private boolean closed;

    public ObjectOutputStreamWriter(ObjectOutputStream out) {
        this.out = out;
    }
    public void write(int c)
        throws IOException
    {
        ensureOpen();
        buffer[length++] = (char) c;
        if (length == buffer.length) {
            // Flushing as soon as the buffer fills keeps length below buffer.length on every
            // entry, so the index above stays in range.
            flush();
        }
    }

    public void write(char[] cbuf, int off, int len)
        throws IOException
    {
        ensureOpen();
        while (0 < len) {
            // write into buffer:
            int n = Math.min(buffer.length - length, len);
            System.arraycopy(cbuf, off, buffer, length, n);
            length += n;
            off += n;
            len -= n;
            if (length == buffer.length) {
                flush();
            }
        }
    }

    public void flush()
        throws IOException
    {
        ensureOpen();
        if (0 < length) {
            // A fresh array per chunk is needed: ObjectOutputStream writes a back-reference for an
            // object it has already sent, so reusing buffer would repeat the first chunk.
            char[] tmp = new char[length];
            System.arraycopy(buffer, 0, tmp, 0, length);
            out.writeObject(tmp);
            length = 0;
        }
    }

    public void close()
        throws IOException
    {
        // Repeated close calls write only one null end marker.
        if (!closed) {
            flush();
            // signal EOF by writing null:
            out.writeObject(null);
        }
        closed = true;
    }

    private void ensureOpen()
        throws IOException
    {
        if (closed) {
            throw new IOException("writer closed");
        }
    }

}
