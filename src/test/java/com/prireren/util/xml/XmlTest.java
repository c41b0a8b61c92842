/*
 * Tests the XML helpers: parsing and serializing DOM documents, loading with the DTD skipped or
 * resolved, XSLT transforms, and the checking and wrapping of failures into XmlRuntimeException
 * and DomException. Inputs are built from UTF-8 bytes so the parsers see encoded input as they
 * would from a file.
 */
package com.prireren.util.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import org.junit.Test;

public class XmlTest {

    private static InputStream stream(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    @Test
    public void parsesAndWritesDocuments() throws Exception {
        // Resets the static parser settings first, so this test does not depend on what ran before
        // it.
        XmlDocuments.reset(null);
        Document doc = XmlDocuments.parse(stream("<a><b x=\"1\">t</b></a>"), null, null);
        assertEquals("b", doc.getDocumentElement().getFirstChild().getNodeName());
        try {
            // The unclosed b makes the text malformed, which must surface as XmlRuntimeException.
            XmlDocuments.parse(stream("<a><b></a>"), null, null);
            fail();
        } catch (XmlRuntimeException expected) {
        }
        assertNull(XmlDocuments.newDocument(null).getDocumentElement());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output must begin with an XML declaration naming UTF-8 and keep b's attribute and
        // text as they were.
        XmlSerializer.writeNode(doc, out, null, "xml", "UTF-8");
        String text = out.toString("UTF-8");
        assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
        assertTrue(text.indexOf("<b x=\"1\">t</b>") != -1);
    }

    @Test
    public void loadsWithoutTheDtdAndTransforms() throws Exception {
        // With the DTD suppressed, the declared DTD is never read, so loading succeeds even though
        // nothing serves it.
        DomLoader.setSuppressDTD(true);
        Document doc = DomLoader.load(stream("<!DOCTYPE a SYSTEM \"http://localhost/none.dtd\"><a><b>1</b><b>2</b></a>"));
        assertEquals(2, doc.getElementsByTagName("b").getLength());
        // The resolver returns a declaration of the entity who for any system id, so &who; expands
        // to world.
        Document greeting = DomLoader.load(stream("<!DOCTYPE a SYSTEM \"greeting.dtd\"><a>&who;</a>"), "file:///none/a.xml",
                new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader("<!ENTITY who \"world\">"));
                    }
                });
        assertEquals("world", greeting.getDocumentElement().getTextContent());
        assertTrue(DomLoader.createResult(null) instanceof DOMResult);
        try {
            // An unclosed root must fail with DomException.
            DomLoader.load(stream("<a>"));
            fail();
        } catch (DomException expected) {
        }

        // The stylesheet matches root a and writes the sum of its b children, here 1 + 2 = 3.
        String xslt = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/a\"><sum><xsl:value-of select=\"sum(b)\"/></sum></xsl:template>"
                + "</xsl:stylesheet>";
        TransformerLoader loader = new TransformerLoader(null, stream(xslt), null);
        assertNotNull(loader.load());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        loader.write(doc, out, null);
        assertTrue(out.toString("UTF-8").endsWith("<sum>3</sum>"));
        // With no stylesheet, writeString is expected to give the document's markup without an XML
        // declaration.
        assertEquals("<a><b>1</b><b>2</b></a>", TransformerLoader.writeString(doc));
    }

    @Test
    public void checksAndWrapsFailures() {
        // A true condition passes silently, whatever the message.
        XmlRuntimeException.check(true, this, "never");
        try {
            XmlRuntimeException.check(false, this, null);
            fail();
        } catch (XmlRuntimeException expected) {
            assertEquals("A mandatory condition was not met.", expected.getMessage());
        }
        // A null exception is expected to be ignored, not thrown.
        XmlRuntimeException.wrapAndThrow(null, this, "nothing", null);
        try {
            XmlRuntimeException.wrapAndThrow(new IOException("io"), this, "Failed", "X");
            fail();
        } catch (XmlRuntimeException expected) {
            // The message joins the text, the quoted name and the nested exception's toString on
            // separate lines.
            assertTrue(expected.getMessage().startsWith("Failed \"X\"\nthe nested exception is:\njava.io.IOException: io"));
        }
        IOException cause = new IOException("io");
        try {
            // handle must throw a DomException that keeps both the cause and the object passed as
            // thrower.
            DomException.handle(cause, this, "bad", null);
            fail();
        } catch (DomException expected) {
            assertSame(cause, expected.getNested());
            assertSame(this, expected.getThrower());
        }
        try {
            DomException.ensure(false, this, null);
            fail();
        } catch (DomException expected) {
            assertNull(expected.getNested());
        }
    }
}
