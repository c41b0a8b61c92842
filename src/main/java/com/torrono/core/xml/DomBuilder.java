package com.torrono.core.xml;

import com.prireren.util.xml.XmlDocuments;
import com.prireren.util.xml.XmlRuntimeException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public final class DomBuilder {
    private static String DEFAULT_NS = XOperator.ERCNS;
    /**
     * The defaults for prefix and prefixColon match, and setNamespace keeps them paired.
     */
    private static String DEFAULT_PREFIX = "erc";
    private static String DEFAULT_PREFIX_COLON = "erc:";
    private static String XHTML_NS = "http://www.w3.org/1999/xhtml";
    
    private Document document;
    private String namespace = DEFAULT_NS;
    private String prefix = DEFAULT_PREFIX;
    private String prefixColon = DEFAULT_PREFIX_COLON;
    
    public DomBuilder() {
        document = XmlDocuments.newDocument(null);
    }
    
    public DomBuilder(Document doc) {
        document = doc;
    }
    
    private void setNamespace(String namespace, String prefix) {
        this.namespace = namespace;
        this.prefix = prefix;
        // prefixColon must stay prefix plus ':', since every prefixed creation uses it.
        prefixColon = (prefix == null ? null : prefix + ":");
    }

    public final Document getDocument() {
        return this.document;
    }
    
    private Element getRootElement() {
        return this.document.getDocumentElement();
    }

    /**
     * Creates and appends to document a namespaced tag with given name.
     *  
     * @param ns -- the namespace
     * @param prefix -- the namespace prefix including the colon
     * @param tagName -- the tagname
     */
    private Element createNamespacedElement(String ns, String prefix, String tagName) {
        Element e = null;
        if(ns == null) {
            e = document.createElement(tagName);
        }
        else {
            e = document.createElementNS(ns, prefix == null ? tagName : prefix + tagName);
        }
        if(prefix != null) {
            // prefix carries its colon, which is stripped for the declaration: "erc:" gives
            // "xmlns:erc".
            e.setAttribute("xmlns:" + prefix.substring(0, prefix.length() - 1), ns);
        }
        else if(ns != null)  {
            e.setAttribute("xmlns", ns);
        }

        // An element outside the builder's namespace, including the unqualified root, declares the
        // builder's prefix, e.g. xmlns:erc on the <result> root.
        if(!namespace.equals(ns)) {
            e.setAttribute("xmlns:" + this.prefix, namespace);
        }
        // The element is attached directly to the document, which DOM allows only one element
        // child, so a second call on the same builder fails.
        document.appendChild(e);
        
        return e;
    }
    
    private Element createNamespacedChild(String tagName) {
        return createNamespacedElement(namespace, null, tagName);
    }
    
    private Element createPrefixedChild(String tagName) {
        return createNamespacedElement(namespace, prefixColon, tagName);
    }
    
    public final Element createRootElement(String tagName) {
        // Creates an element with no namespace; it still receives the builder's prefix declaration
        // in createNamespacedElement.
        return createNamespacedElement(null, null, tagName);
    }
    
    /**
     * Creates the element in the builder's namespace with the given prefix. 
     * <p>
     * If the builder has no namespace, a plain element is created.
     *
     * @param prefix -- the namespace prefix including the colon, or null
     * @param tagName
     */
    private Element createQualifiedElement(String prefix, String tagName) {
        Element elem = null;
        try {
            if(namespace == null) {
                elem = document.createElement(tagName);
            }
            else {
                // prefix, when given, already ends with ':'.
                elem = document.createElementNS(namespace, prefix == null ? tagName : prefix + tagName);
            }
        }
        catch(DOMException domExc) {
            // If wrapAndThrow returns, null is returned.
            XmlRuntimeException.wrapAndThrow(domExc, this, "Error in creating XML tag", tagName);
        }
        return elem;
    }
    
    private Element createPrefixedElement(String tagName) {
        return createQualifiedElement(prefixColon, tagName);
    }
    
    private Element createPlainElement(String tagName) {
        return createQualifiedElement(null, tagName);
    }

    /**
     * Creates an element and appends it at the end of parent.
     *
     * @param parent -- the parent element
     * @param addNodeAtStart -- not used, the element is always appended
     */
    public final Element appendElement(Element parent, String prefix, String tagName, boolean addNodeAtStart) {
        Element elem = createQualifiedElement(prefix, tagName);
        insertNode(parent, elem, false);
        return elem;
    }
    
    private Element appendPrefixedElement(Element parent, String tagName) {
        return appendElement(parent, prefixColon, tagName, false);
    }

    public final Element appendChildElement(Element parent, String tagName) {
        return appendElement(parent, null, tagName, false);
    }

    /**
     * 
     * @param prefix
     * @param tagName
     * @param text -- must not be null
     */
    private Element createTextElement(String prefix, String tagName, String text) {
        // Checked before anything is created, so a null text leaves no element behind.
        XmlRuntimeException.check(text != null, this, "null value cannot be text in DOM");
        Element elem = null;
        try {
            elem = createQualifiedElement(prefix, tagName);
            elem.appendChild(document.createTextNode(text));
        }
        catch(DOMException domExc) {
            XmlRuntimeException.wrapAndThrow(domExc, this, "Error in creating XML tag", tagName);
            // Reached only if wrapAndThrow returns.
            return null;
        }
        return elem;
    }
    
    private Element createPrefixedTextElement(String tagName, String text) {
        return createTextElement(prefixColon, tagName, text);
    }
    
    private Element createPlainTextElement(String tagName, String text) {
        return createTextElement(null, tagName, text);
    }
    
    private Element appendTextElement(Element parent, String prefix, String tagName, String text, boolean addNodeAtStart) {
        Element elem = createTextElement(prefix, tagName, text);
        insertNode(parent, elem, false);
        return elem;
    }
    
    private Element appendPrefixedTextElement(Element parent, String tagName, String text) {
        return appendTextElement(parent, prefixColon, tagName, text, false);
    }
    
    private Element appendPlainTextElement(Element parent, String tagName, String text) {
        return appendTextElement(parent, null, tagName, text, false);
    }

    /**
     * Set attribute to element, namespaced if a prefix is given.
     * Without prefix, the builder's prefix is used if the element is in another namespace.
     * 
     * @param elem
     * @param prefix 
     * @param name
     * @param value        -- must not be null
     */
    private Element setAttributeValue(Element elem, String prefix, String name, String value) {
        XmlRuntimeException.check(value != null, this, 
                new StringBuffer("null value cannot be attribute <")
                .append(elem.getTagName()).append(" ").append(name).append("=..> in DOM")
                .toString());
        // An unprefixed attribute on an element outside the builder's namespace is put into that
        // namespace with the builder's prefix, so 'id' on a plain element becomes 'erc:id'.
        if(prefix == null && !(namespace.equals(getNamespaceUri(elem)))) {
            prefix = prefixColon;
        }
        if(prefix != null) {
            // prefix already ends with ':'.
            elem.setAttributeNS(namespace, prefix + name, value); 
        }
        else {
            elem.setAttribute(name, value);
        }
        return elem;
    }
    
    public final Element setPrefixedAttribute(Element elem, String name, String value) {
        return setAttributeValue(elem, prefixColon, name, value);
    }

    private Element setPlainAttribute(Element elem, String name, String value) {
        return setAttributeValue(elem, null, name, value);
    }
    
    private Attr findAttribute(Element elem, String name) {
        return findAttributeNs(elem, namespace, name);
    }
    
    private Attr findAttributeInMap(NamedNodeMap nnmap, String name) {
        return findAttributeInMapNs(nnmap, namespace, name);
    }
    
    public final void removeAttribute(Element elem, String name) {
        removeAttributeNs(elem, namespace, name);
    }
    
    /** 
     * Changes the text of element to given text.
     *
     * @param elem -- the element that has a text child as first child
     * @param text -- the new text to set, must not be null
     */
    private Element setElementText(Element elem, String text) {
        XmlRuntimeException.check(text != null, this, new StringBuffer("null value cannot be text of <")
                .append(elem.getTagName()).append("> in DOM").toString());
        // Only the first child is changed; other text children stay. A first child that is not
        // Text throws ClassCastException, which the DOMException handler does not catch.
        try {
            ((Text)elem.getFirstChild()).setData(text);
        }
        catch(DOMException domExc) {
            XmlRuntimeException.wrapAndThrow(domExc, this, "Error in changing XML", text);
            return null;
        }
        return elem;
    }
   
    /**
     * Removes all text children and appends the given text, if any.
     * If text is null, only removes the text.
     */
    private Element replaceText(Element elem, String value) {
        // copy first, the node list is live
        NodeList nl = elem.getChildNodes();
        Node[] ncArray = new Node[nl.getLength()];
        for(int t = 0; t < ncArray.length; t++) {
            ncArray[t] = nl.item(t);
        } 
        
        for(int t = 0; t < ncArray.length; t++) {
            // CDATASection is a subtype of Text, so CDATA children are removed as well.
            if(ncArray[t] instanceof Text) {
                elem.removeChild(ncArray[t]);
            }
        }
        
        if(value != null) {
            elem.appendChild(document.createTextNode(value));
        }
        return elem;
    }
    
    /**
     * Returns the text children of element. Handles CDATA as text.
     * Returns null if element is null, empty if there is no text. Does not return non-text content.
     */
    private static String getElementText(Element elem) {
        if(elem == null) {
            return null;
        }
        NodeList nl = elem.getChildNodes();
        StringBuffer buffer = null;
        for(int idx = 0; idx < nl.getLength(); ++idx) {
            Node node = nl.item(idx);
            // Only direct children count; text inside child elements is not collected.
            if(node instanceof CDATASection || node instanceof Text) {
                if(buffer == null) {
                    buffer = new StringBuffer(((CharacterData)node).getData());
                }
                else {
                    buffer.append(((CharacterData)node).getData());
                }
            }
        }
        if(buffer == null) {
            return "";
        }
        return buffer.toString();
    }
    
    /**
     * Convenience function returns namespaced descendant elements by name.
     * 
     * @param elem
     * @param name
     */
    private NodeList getElementsByName(Element elem, String name) {
        return elem.getElementsByTagNameNS(namespace, name);
    }
    
    /**
     * Convenience function removes all namespaced descendants by name.
     * 
     * @param parent
     * @param name -- The tag name to match on. 
     */
    private Element removeElementsByName(Element parent, String name) {
        NodeList nl = parent.getElementsByTagNameNS(namespace, name);
        
        // Copied because the list returned by getElementsByTagNameNS is live and shrinks as
        // matches are removed.
        Node[] ncArray = new Node[nl.getLength()];
        for(int t = 0; t < ncArray.length; t++) {
            ncArray[t] = nl.item(t);
        } 
        
        for(int t = 0; t < ncArray.length; t++) {
            Node child = ncArray[t];
            // The parent is read before the child is detached.
            Element parentElem = (Element)child.getParentNode();
            // getElementsByTagNameNS yields only elements, so every match goes through
            // XOperator.removeElement.
            if(child != null && child instanceof Element) {
                XOperator.removeElement((Element)child);
            }
            else {
                parentElem.removeChild(child);
            }
        }
        
        return parent;
    }
    
    /**
     * Insert node at the end or in front of parent's children.
     *
     * @param parent
     * @param addNodeAtStart -- if true, node is inserted as first child
     * @return parent (for convenience)
     */
    private static Element insertNode(Element parent, Node node, boolean addNodeAtStart) {
        // An empty parent gets the node appended either way.
        if(addNodeAtStart && parent.hasChildNodes()) {
            parent.insertBefore(node, parent.getFirstChild());
        }
        else {
            parent.appendChild(node);
        }
        return parent;
    }

    /**
     * convenience.
     * see insertNode.
     *
     * Insert node at the end of parent&rsquo;s children.
     *
     * @param parent
     * @param node
     * @return parent (for convenience)
     */
    private static Element appendNode(Element parent, Node node) {
        return insertNode(parent, node, false);
    }
    
    /**
     * Insert node before or after the reference node beforeNode.
     * If beforeNode is null, inserts at the end or in front of parent&rsquo;s children.
     *
     * @param parent
     * @param insertedNode
     * @param beforeNode -- the reference node, may be null
     * @param addNodeAtStart -- if true, inserts before the reference node, else after it
     */
    private static Element insertNodeRelative(Element parent, Node insertedNode, Node beforeNode, boolean addNodeAtStart) {
        if(beforeNode == null) {
            return insertNode(parent, insertedNode, addNodeAtStart);
        }
        // The reference node must be a child of parent; DOM insertBefore rejects any other.
        if(addNodeAtStart) {
            parent.insertBefore(insertedNode, beforeNode);
        }
        else {
            // Insertion after the reference node is done as insertion before its next sibling.
            Node nodeAfter = beforeNode.getNextSibling();
            if(nodeAfter != null) {
                parent.insertBefore(insertedNode, nodeAfter);
            }
            else {
                // reference node is the last child
                parent.appendChild(insertedNode);
            }
            
        }
        return parent;
    }
    
    private static Element replaceNode(Node oldNode, Node newNode) {
        Node parentNode = oldNode.getParentNode();
        if(newNode != null) {
            // Inserted before the removal so that the new node takes the old one's position. A
            // null newNode makes this a plain removal.
            parentNode.insertBefore(newNode, oldNode);
        }
        parentNode.removeChild(oldNode);
        // When oldNode was the document element, the parent is the Document and null is returned.
        if(parentNode instanceof Element) {
            return (Element)parentNode;
        }
        else {
            return null;
        }
    }
    
    /**
     * Removes child node. Elements are removed through XOperator.removeElement.
     */
    private static Element removeNode(Node childNode) {
        Element parent = (Element)childNode.getParentNode();
        if(childNode != null && childNode instanceof Element) {
            XOperator.removeElement((Element)childNode);
        }
        else {
            parent.removeChild(childNode);
        }
        return parent;
    }

    /**
     * This implemenation differentiates between node name and node localname.
     */
    public static String getLocalName(Node elem) {
        // Nodes created without namespace support, such as by createElement or setAttribute, have
        // no local name. In that case the text after the first colon is used: 'erc:id' gives 'id'.
        String name = elem.getLocalName();
        if(name == null) {
            name = elem.getNodeName();
            int idx = name.indexOf(':');
            if(idx != -1) {
                name = name.substring(idx+1);
            }
        }
        return name;
    }

    /**
     * Attr nodes may have no namespace, but an ownerElement that is in a namespace.
     */
    public static String getNamespaceUri(Node node) {
        String uri = node.getNamespaceURI();
        // Unprefixed attributes have no namespace of their own, so they report the owner's. An
        // attribute not attached to an element stays null.
        if(node instanceof Attr && uri == null) {
            Element elem = ((Attr)node).getOwnerElement();
            if(elem != null) {
                uri = elem.getNamespaceURI();
            }
        }
        return uri;
    }

    /**
    * Finds the attribute of elem by namespace and local name.
    */
    public static Attr findAttributeNs(Element elem, String namespace, String name) {
        return findAttributeInMapNs(elem.getAttributes(), namespace, name);
    }                                                                                                   

    private Attr findNamespacedAttribute(Element elem, String name) {
        return findAttributeInMapNs(elem.getAttributes(), namespace, name);
    }

    /**
     * Finds the attribute by local name and namespace; attributes without namespace take the owner's.
     */
    public static Attr findAttributeInMapNs(NamedNodeMap nnmap, String namespace, String name) {
        // A null name or map yields null rather than an exception.
        if(name == null) {
            return null;
        }
        if(nnmap == null) {
            return null;
        }
        for(int idx = 0; idx < nnmap.getLength(); ++idx) {
            Attr attr = (Attr)nnmap.item(idx);
            String useName = getLocalName(attr);
            if(name.equals(useName)) {
                String nameSpace = getNamespaceUri(attr);
                // The identity test covers both being null; otherwise the URIs must be equal.
                // Searching the builder's namespace for 'id' matches both 'erc:id' and a plain
                // 'id' on an element in that namespace. The first match in map order is returned.
                if(namespace == nameSpace || (nameSpace != null && nameSpace.equals(namespace))) {
                    return attr;
                }
            }
        }
        return null;
    }

    private Attr findAttributeInMapDefault(NamedNodeMap nnmap, String name) {
        return findAttributeInMapNs(nnmap, namespace, name);
    }

    /**
     * Removes namespaced attribute.
     */
    public static void removeAttributeNs(Element elem, String namespace, String name) {
        Attr attrNode;
        // Nothing happens when no attribute matches.
        if((attrNode  = findAttributeNs(elem, namespace, name)) != null) {
            elem.removeAttributeNode(attrNode);
        }
    }

}
