/*
 * Tests DomBuilder and DomUtils, which build DOM trees with elements and attributes in the
 * XOperator.ERCNS namespace under the erc prefix, then reads names, namespaces, attributes and
 * text back.
 */
package com.torrono.core.xml;

import static org.junit.Assert.*;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import org.junit.Test;

import com.prireren.util.xml.TransformerLoader;
import com.prireren.util.xml.XmlDocuments;
import com.torrono.utils.DomUtils;

public class DomBuilderTest {

    @Test
    public void buildsElementsWithErcAttributes() {
        DomBuilder builder = new DomBuilder();
        Element root = builder.createRootElement("result");
        Element child = builder.appendChildElement(root, "item");
        // Given the erc: prefix, the note element lands in the ERCNS namespace and shows in the
        // expected markup as an empty erc:note.
        builder.appendElement(child, "erc:", "note", false);
        // The attribute goes into the ERCNS namespace and is serialized as erc:id, so
        // findAttributeNs finds it by namespace and the local name id.
        builder.setPrefixedAttribute(child, "id", "7");

        Attr id = DomBuilder.findAttributeNs(child, XOperator.ERCNS, "id");
        assertEquals("7", id.getValue());
        assertEquals("id", DomBuilder.getLocalName(id));
        assertEquals(XOperator.ERCNS, DomBuilder.getNamespaceUri(child.getFirstChild()));
        assertEquals(XOperator.ERCNS, root.getAttribute("xmlns:erc"));
        // The expected text declares erc on the root and gives item a default namespace
        // declaration as well.
        assertEquals("<result xmlns:erc=\"" + XOperator.ERCNS + "\"><item erc:id=\"7\" xmlns=\""
                + XOperator.ERCNS + "\"><erc:note/></item></result>", TransformerLoader.writeString(builder.getDocument()));

        builder.removeAttribute(child, "id");
        assertNull(DomBuilder.findAttributeNs(child, XOperator.ERCNS, "id"));

        // A builder can also wrap an existing document and put its root there.
        Document given = XmlDocuments.newDocument(null);
        new DomBuilder(given).createRootElement("given");
        assertEquals("given", given.getDocumentElement().getTagName());
    }

    @Test
    public void buildsErcElementsWithText() {
        DomUtils utils = new DomUtils();
        Element root = utils.createErcRootNode("doc");
        Element title = utils.addErcTextNode(root, "title", "Hello");
        utils.addErcAttribute(title, "lang", "en");
        assertEquals("Hello", DomUtils.getText(title));
        // addErcTextNode is expected to prefix the tag name with erc.
        assertEquals("erc:title", title.getTagName());
        assertEquals("en", utils.getNamedAttribute(title, "lang").getValue());
        utils.setText(title, "Bye");
        assertEquals("Bye", DomUtils.getText(title));
    }
}
