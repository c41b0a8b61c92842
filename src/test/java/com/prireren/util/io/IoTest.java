/*
 * Tests IoUtils.toReader over strings, byte arrays, SAX input sources and files, and the writer
 * and reader pairs that carry characters through Java object streams.
 */
package com.prireren.util.io;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class IoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads up to the end of the stream, then checks that one more read still gives -1, so a
     * reader must stay at its end once exhausted.
     */
    private static String readAll(Reader reader) throws Exception {
        StringBuffer text = new StringBuffer();
        for (int c; (c = reader.read()) != -1; ) {
            text.append((char) c);
        }
        assertEquals(-1, reader.read());
        return text.toString();
    }

    @Test
    public void makesReadersFromManySources() throws Exception {
        assertEquals("abc", readAll(IoUtils.toReader("abc")));
        assertTrue(IoUtils.toReader("abc") instanceof BufferedReader);
        // The non-ASCII letters take two bytes each in UTF-8, so decoding with the wrong charset
        // would change the text.
        assertEquals("grüß", readAll(IoUtils.toReader("grüß".getBytes("UTF-8"), "UTF-8", false)));
        InputSource bytesOnly = new InputSource(new ByteArrayInputStream("grüß".getBytes("UTF-8")));
        // The InputSource holds only a byte stream, so the given encoding must be used to decode
        // it.
        assertEquals("grüß", readAll(IoUtils.toReader(bytesOnly, "UTF-8", false)));
        File file = new File(folder.getRoot(), "f.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("from file".getBytes("UTF-8"));
        out.close();
        assertEquals("from file", readAll(IoUtils.toReader(file)));
        // null gives null, while an object of a type it cannot read gives
        // IllegalArgumentException.
        assertNull(IoUtils.toReader(null));
        try {
            IoUtils.toReader(new Object());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static void throughObjectStreams(boolean charWriter) throws Exception {
        StringBuffer text = new StringBuffer();
        // The lines add up to 13,890 characters, written in one call and followed by a single
        // char.
        for (int i = 0; i < 1500; i++) {
            text.append("line ").append(i).append('\n');
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        Writer writer = charWriter ? (Writer) new ObjectCharWriter(oos) : new ObjectOutputStreamWriter(oos);
        writer.write(text.toString());
        writer.write('!');
        // The writer is closed before the object stream, so anything it still holds reaches oos
        // before oos is closed.
        writer.close();
        oos.close();
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Each reader is paired with the writer of the same family.
        Reader reader = charWriter ? (Reader) new ObjectInputReader(ois) : new ObjectInputStreamReader(ois);
        assertEquals(text + "!", readAll(reader));
    }

    @Test
    public void carriesTextThroughObjectStreams() throws Exception {
        throughObjectStreams(true);
        throughObjectStreams(false);
    }
}
