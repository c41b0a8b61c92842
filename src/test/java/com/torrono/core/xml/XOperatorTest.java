/*
 * Exercises XOperator's merging of XML documents: addition overlays a first document on a second,
 * difference derives a delta that isNull recognises when empty, and howRelates compares two
 * elements. Sibling elements are paired across documents by their erc:name attribute, or by
 * element name when an inherit tag does not apply. Each test parses fresh documents from UTF-8
 * strings through one shared helper.
 */
package com.torrono.core.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import org.junit.Test;

import com.prireren.util.xml.XmlDocuments;
import com.prireren.util.xml.XmlRuntimeException;

public class XOperatorTest {
    /**
     * Opens a shop root that declares the erc prefix; tests append children and the closing tag
     * themselves.
     */
    private static final String SHOP = "<shop xmlns:erc=\"http://torrono.com/xmlns/TorronoCore\">";

    private static Document parse(String xml) throws Exception {
        return XmlDocuments.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), null, null);
    }

    @Test
    public void addsSubtractsAndRelatesDocuments() throws Exception {
        XOperator operator = new XOperator();
        Document a = parse(SHOP + "<fruit erc:name=\"apple\" price=\"4\"/><fruit erc:name=\"kiwi\" price=\"7\"/></shop>");
        Document b = parse(SHOP + "<fruit erc:name=\"apple\" price=\"3\"/><fruit erc:name=\"pear\" price=\"2\"/></shop>");

        // Apple appears in both inputs and kiwi and pear in one each, so the sum has three fruits.
        Document sum = operator.addition(a, b);
        Element root = sum.getDocumentElement();
        assertEquals(3, root.getElementsByTagName("fruit").getLength());
        // The first fruit is apple, and its price 4 comes from the first argument, not 3 from the
        // second.
        assertEquals("4", ((Element) root.getElementsByTagName("fruit").item(0)).getAttribute("price"));

        Document delta = operator.difference(a, b);
        assertFalse(operator.isNull(delta));
        // Item 1 is pear, present only in b, so the delta marks it for removal.
        Element pear = (Element) delta.getDocumentElement().getElementsByTagName("fruit").item(1);
        assertEquals("delete", pear.getAttributeNS(XOperator.ERCNS, "inherit"));
        // Adding the delta onto b must rebuild a exactly, leaving an empty difference.
        assertTrue(operator.isNull(operator.difference(operator.addition(delta, b), a)));
        assertTrue(operator.isNull(operator.difference(a, a)));

        assertEquals(XOperator.EQUALS, operator.howRelates(a.getDocumentElement(), a.getDocumentElement()));
        assertEquals(XOperator.UNRELATED, operator.howRelates(a.getDocumentElement(), parse("<other/>").getDocumentElement()));
    }

    @Test
    public void matchesByTheElementNameWhenItsInheritTagIsMissing() throws Exception {
        // The first price names an inherit tag of cost, yet still pairs with the second document's
        // price by element name.
        Document sum = new XOperator().addition(parse(SHOP + "<price erc:inherit-tag=\"cost\">7</price></shop>"),
                parse(SHOP + "<price erc:inherited-as=\"scalar\">5</price><size>2</size></shop>"));
        assertEquals(1, sum.getElementsByTagName("price").getLength());
        // The merged price keeps the first document's 7, while size, present only in the second,
        // is carried over.
        assertEquals("7", sum.getElementsByTagName("price").item(0).getTextContent());
        assertEquals(1, sum.getElementsByTagName("size").getLength());
    }

    @Test
    public void relatesABaseWithoutTheMatchingAttribute() throws Exception {
        // SHOP's only closing bracket becomes a self-closing root carrying erc:name s.
        Element named = parse(SHOP.replace(">", " erc:name=\"s\"/>")).getDocumentElement();
        assertEquals(XOperator.UNRELATED, new XOperator().howRelates(parse("<shop/>").getDocumentElement(), named));
    }

    @Test
    public void ignoresWhereTheNamespaceIsDeclared() throws Exception {
        XOperator operator = new XOperator();
        Document onRoot = parse(SHOP + "<fruit erc:name=\"apple\">red</fruit></shop>");
        Document onElement = parse("<shop><fruit xmlns:erc=\"" + XOperator.ERCNS + "\" erc:name=\"apple\">red</fruit></shop>");
        // Declaring the erc prefix on the root or on the element itself must not create a delta
        // either way.
        assertTrue(operator.isNull(operator.difference(onRoot, onElement)));
        assertTrue(operator.isNull(operator.difference(onElement, onRoot)));
    }

    @Test
    public void rejectsAnUnknownInheritValue() throws Exception {
        Document bad = parse(SHOP + "<fruit erc:name=\"apple\" erc:inherit=\"bogus\"/></shop>");
        Document good = parse(SHOP + "<fruit erc:name=\"apple\" price=\"3\"/></shop>");
        try {
            new XOperator().addition(bad, good);
            fail();
        } catch (XmlRuntimeException expected) {
            // The error message quotes the rejected inherit value.
            assertTrue(expected.getMessage().indexOf("'bogus'") != -1);
        }
    }
}
