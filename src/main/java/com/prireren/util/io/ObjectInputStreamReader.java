/*
 * Reads characters that were written as a sequence of serialized char[] chunks, the format
 * ObjectOutputStreamWriter produces. Each chunk is fetched with readObject when the current one is
 * used up, and a null object marks the end. Chunk contents, position and the end flag live in
 * fields shared by both read methods.
 */
package com.prireren.util.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Reader;

public class ObjectInputStreamReader
    extends Reader
{

    private ObjectInputStream in;
    private char[] buffer = new char[0];
    private int offset;
    private boolean closed;
    private boolean eof;
    
    public ObjectInputStreamReader(ObjectInputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (eof) {
            return -1;
        }
        // When the chunk is used up, the bulk read fetches the next one, so both methods share one
        // refill path.
        if (buffer.length == offset) {
            // refill buffer:
            char[] tmp = new char[1];
            int nRead = read(tmp, 0, 1);
            return (-1 == nRead ? -1 : (int)tmp[0]);
        }
        return buffer[offset++];
    }

    public int read(char[] cbuf, int off, int len)
        throws IOException
    {
        if (closed) {
            throw new IOException("reader closed");
        }
        if (eof) {
            return -1;
        }
        int result = 0;
        // One call can span several chunks: for len 10 with chunks of 4 and 8, it copies 4,
        // fetches the next chunk, copies 6 and leaves offset at 6.
        while (!eof && 0 < len) {
            if (buffer.length == offset) {
                // refill buffer:
                try {
                    buffer = (char[])in.readObject();
                }
                catch (ClassNotFoundException e) {
                    throw new IOException("failed to read next char[] from underlying reader ("
                                          +e.toString()+")");
                }
                offset = 0;
                // a null chunk marks the end of the stream
                if (null == buffer) {
                    eof = true;
                }
            }
            if (eof) {
                break;
            }
            // read out of buffer:
            int n = Math.min(buffer.length - offset, len);
            System.arraycopy(buffer, offset, cbuf, off, n);
            offset += n;
            off += n;
            len -= n;
            result += n;
        }
        // A partial read that hits the end returns its count; the next call then returns -1.
        return (0 == result && eof) ? -1 : result;
    }

    public void close() throws IOException {
        // Only marks this reader closed; the ObjectInputStream is left open.
        closed = true;
    }
    
}
