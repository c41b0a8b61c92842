/*
 * Wraps a W3C DOM Document with helpers that build, edit and query elements, text and attributes.
 * New elements and prefixed attributes go into one configurable namespace, ercNamespace, written
 * with ercPrefix. Creation routes through createNode, which always uses ercNamespace, and
 * placement routes through addChild. The Erc variants pass ercPrefixColon as the prefix, while
 * most plain variants pass null. The static helpers work on any node and also handle nodes created
 * without namespace awareness. setErcNamespace changes only the fields read by later calls, so it
 * belongs before any nodes are built.
 */
package com.torrono.utils;

import com.torrono.core.xml.XOperator;
import com.prireren.util.xml.DomException;
import com.prireren.util.xml.DomLoader;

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

public class DomUtils {
    public static final String ERCNS = "http://torrono.com/xmlns/TorronoCore";
    public static final String ERCPP = "erc";
    public static final String ERCPX = "erc:";
    public static final String XHTMLNS = "http://www.w3.org/1999/xhtml";
    private Document document;
    private String ercNamespace = ERCNS;
    private String ercPrefix = ERCPP;
    /**
     * Kept equal to ercPrefix plus a colon, because the create and add methods concatenate prefix
     * and tag directly.
     */
    private String ercPrefixColon = ERCPX;

    public DomUtils() {
        super();
        // The document comes from DomLoader.create and is owned by this instance; every create
        // method builds nodes in it.
        document = DomLoader.create(null);
    }

    public DomUtils(Document document) {
        this.document = document;
    }

    /**
     * pref is given without a colon, and the colon is appended here; for example pref "x" gives
     * ercPrefixColon "x:". Nodes created earlier keep their old namespace.
     */
    public final void setErcNamespace(String ns, String pref) {
        this.ercNamespace = ns;
        this.ercPrefix = pref;
        this.ercPrefixColon = ercPrefix + ':';
    }

    public final Document getDocument() {
        return document;
    }
/*-------------------------------
 *Functions for setting document elements
 *-------------------------------*/
    public final Element createRootNode(String ns, String pr, String tag) {
        // a null namespace corresponds to having no default namespace
        Element retNode = null;
        // With no namespace, the root is a plain DOM Level 1 element, whose getLocalName returns
        // null; the static getLocalName helper handles that case.
        if (ns == null) {
            retNode = document.createElement(tag);
        } else {
            retNode = document.createElementNS(ns, (pr == null) ? tag
                                               : pr + tag);
        }
        // pr must end with a colon, since one trailing character is cut off; for example "erc:"
        // declares "xmlns:erc".
        if (pr != null) {
            retNode.setAttribute("xmlns:" + pr.substring(0, pr.length() - 1),
                                 ns);
        } else if (ns != null) {
            retNode.setAttribute("xmlns", ns);
        }
        // ercNamespace.equals(null) is false, so a root with no namespace also gets the erc prefix
        // declared, which lets erc-prefixed children and attributes resolve.
        if (!ercNamespace.equals(ns)) {
            retNode.setAttribute("xmlns:" + ercPrefix, ercNamespace);
        }
        document.appendChild(retNode);
        return retNode;
    }

    public final Element createErcExclusiveRootNode(String tag) {
        return createRootNode(ercNamespace, null, tag);
    }

    public final Element createErcRootNode(String tag) {
        return createRootNode(ercNamespace, ercPrefixColon, tag);
    }

    public final Element createRootNode(String tag) {
        // a null namespace corresponds to having no default namespace
        return createRootNode(null, null, tag);
    }


/*-------------------------------
 *Functions for creating free document nodes
 *-------------------------------*/
    public final Element createNode(String pr, String tag) {
        try {
            // The namespace is always ercNamespace, even when pr is null; with no prefix, the tag
            // becomes an unprefixed element in that namespace.
            return document.createElementNS(ercNamespace,
                                            ((pr == null) ? tag : pr + tag));
        } catch (DOMException ex) {
            // A DOMException, such as one for an illegal tag name, is passed to
            // DomException.handle, and the method returns null when handle returns.
            DomException.handle(ex, this, "Error in creating XML tag", tag);
            return null;
        }
    }

    public final Element createErcNode(String tag) {
        return createNode(ercPrefixColon, tag);
    }

    public final Element createNode(String tag) {
        return createNode(null, tag);
    }

/*-------------------------------
 *Functions for adding NEW document nodes
 *-------------------------------*/
    public final Element addNode(Element parent, String pr, String tag,
                                 boolean before) {
        // The element is created first and then placed; before=true makes it the parent's first
        // child.
        Element childNode = createNode(pr, tag);
        addChild(parent, childNode, before);
        return childNode;
    }

    public final Element addErcNode(Element parent, String tag) {
        return addNode(parent, ercPrefixColon, tag, false);
    }

    public final Element addNode(Element parent, String tag) {
        return addNode(parent, null, tag, false);
    }

/*-------------------------------
 *Functions for creating free document textnodes
 *-------------------------------*/
    public final Element createTextNode(String pr, String tag, String value) {
        // Rejects a null value up front, because document.createTextNode would otherwise create a
        // text node with no usable content.
        DomException.ensure(value != null, this,
                            "null value cannot be text in DOM");
        try {
            Element retNode = createNode(pr, tag);
            Text valueNode = document.createTextNode(value);
            retNode.appendChild(valueNode);
            return retNode;
        } catch (DOMException ex) {
            DomException.handle(ex, this, "Error in creating XML tag", tag);
            return null;
        }
    }


    public final Element createErcTextNode(Element parent, String tag,
                                           String value) {
        return createTextNode(ercPrefixColon, tag, value);
    }

    public final Element createTextNode(Element parent, String tag,
                                        String value) {
        // The cast selects the (String, String, String) overload; without it, a null literal would
        // be ambiguous with the (Element, String, String) overload.
        return createTextNode((String) null, tag, value);
    }

/*-------------------------------
 *Functions for adding document textnodes
 *-------------------------------*/
    public final Element addTextNode(Element parent, String pr, String tag,
                                     String value,
                                     boolean before) {
        Element childNode = createTextNode(pr, tag, value);
        addChild(parent, childNode, before);
        return childNode;
    }

    public final Element addErcTextNode(Element parent, String tag,
                                        String value) {
        return addTextNode(parent, ercPrefixColon, tag, value, false);
    }

    public final Element addTextNode(Element parent, String tag, String value) {
        return addTextNode(parent, null, tag, value, false);
    }

/*-------------------------------
 *Functions for setting document element attributes
 *-------------------------------*/
    public final Element addAttribute(Element node, String pr, String name,
                                      String value) {
        // A null value is rejected before any attribute is touched, and the message names the tag
        // and the attribute.
        DomException.ensure(value != null, this,
                            "null value cannot be attribute <" +
                            node.getTagName() + " " + name + "=..> in DOM");
        // An unprefixed attribute stays unprefixed only on elements already in ercNamespace. For
        // example, on an element in XHTMLNS, name "id" becomes "erc:id" in ercNamespace.
        if ((pr == null) && !ercNamespace.equals(getNamespaceURI(node))) {
            pr = ercPrefixColon;
        }
        if (pr != null) {
            // Any prefix given is bound to ercNamespace, whatever prefix text is passed.
            node.setAttributeNS(ercNamespace, pr + name, value);
        } else {
            node.setAttribute(name, value);
        }
        return node;
    }


    public final Element addErcAttribute(Element node, String name,
                                         String value) {
        return addAttribute(node, ercPrefixColon, name, value);
    }

    public final Element addAttribute(Element node, String tag, String value) {
        return addAttribute(node, null, tag, value);
    }

    public Attr getNamedAttribute(Element node, String name) {
        // An unprefixed attribute on an erc-namespace element also matches, because
        // getNamespaceURI lets an attribute with no namespace take its owner element's namespace.
        return getNamedAttributeNS(node, ercNamespace, name);
    }

    public Attr getNamedAttribute(NamedNodeMap atts, String name) {
        return getNamedAttributeNS(atts, ercNamespace, name);
    }

    public void removeNamedAttribute(Element node, String name) {
        removeNamedAttributeNS(node, ercNamespace, name);
    }

/*-------------------------------
 *Functions for changing document textnodes
 *-------------------------------*/
    public final Element changeTextNode(Element node, String value) {
        DomException.ensure(value != null, this,
                            "null value cannot be text of <" +
                            node.getTagName() + "> in DOM");
        try {
            // The element's first child must be a Text node. This method catches only
            // DOMException, so an element with no children or with a non-text first child is not
            // handled here.
            Text valueNode = (Text) node.getFirstChild();
            valueNode.setData(value);
            return node;
        } catch (DOMException ex) {
            DomException.handle(ex, this, "Error in changing XML", value);
            return null;
        }
    }

/*-------------------------------
* Function remove and add text under the node
 *-------------------------------*/
    public final Element setText(Element node, String value) {
        // getChildNodes is live, so the children are copied into an array first; removing nodes
        // while indexing the live list would shift positions and skip nodes.
        NodeList nodeList = node.getChildNodes();
        Node[] saveNodes = new Node[nodeList.getLength()];
        for (int i = 0; i < saveNodes.length; i++) {
            saveNodes[i] = nodeList.item(i);
        }
        for (int i = 0; i < saveNodes.length; i++) {
            // CDATASection extends Text, so CDATA children are removed as well, while child
            // elements stay.
            if (saveNodes[i] instanceof Text) {
                node.removeChild(saveNodes[i]);
            }
        }
        // A null value leaves the element with no text children, which clears its text.
        if (value != null) {
            node.appendChild(document.createTextNode(value));
        }
        return node;
    }

    /**
     * Concatenates only direct Text and CDATA children, not text inside nested elements. Returns
     * null for a null node and "" when there is no text; for example, children "a", <b/>, "c" give
     * "ac".
     */
    public static final String getText(Element node) {
        if (node == null) {
            return null;
        }
        NodeList nodeList = node.getChildNodes();
        StringBuffer b = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n instanceof CDATASection || n instanceof Text) {
                if (b == null) {
                    b = new StringBuffer(((CharacterData) n).getData());
                } else {
                    b.append(((CharacterData) n).getData());
                }
            }
        }
        return (b == null) ? "" : b.toString();
    }


/*-------------------------------
 *Functions for traversing elements
 *-------------------------------*/
    public NodeList getElementsByTagName(Element node, String name) {
        // Matches descendants at any depth whose namespace is ercNamespace and whose local name
        // equals name; the list is live.
        return node.getElementsByTagNameNS(ercNamespace, name);
    }

/*-------------------------------
 *Functions for removing elements
 *-------------------------------*/
    public Element removeElementsByTagName(Element node, String name) {
        NodeList list = getElementsByTagName(node, name);
        // The matches are snapshotted for the same reason as in setText, because each removal
        // updates the live list.
        Node[] saveNodes = new Node[list.getLength()];
        for (int i = 0; i < saveNodes.length; i++) {
            saveNodes[i] = list.item(i);
        }
        for (int i = 0; i < saveNodes.length; i++) {
            removeChild(saveNodes[i]);
        }
        return node;
    }

/*-------------------------------
 *Functions for node and text manipulation
 *-------------------------------*/
     public static Element addChild(Element parent, Node child,
                                   boolean insert) {
        // insert=true prepends. On an empty parent, appending gives the same result, so that case
        // falls through to appendChild.
        if (insert && parent.hasChildNodes()) {
            parent.insertBefore(child, parent.getFirstChild());
        } else {
            parent.appendChild(child);
        }
        return parent;
    }

    public static Element addChild(Element parent, Node child) {
        return addChild(parent, child, false);
    }

    public static Element addChild(Element parent, Node newChild,
                                  Node refChild, boolean before) {
        // A null reference falls back to plain prepend or append, chosen by before.
        if (refChild == null) {
            return addChild(parent, newChild, before);
        }
        if (before) {
            parent.insertBefore(newChild, refChild);
        } else {
            // Inserting after refChild means inserting before its next sibling, or appending when
            // refChild is last.
            Node nextSibling = refChild.getNextSibling();
            if (nextSibling != null) {
                parent.insertBefore(newChild, nextSibling);
            } else {
                parent.appendChild(newChild);
            }
        }
        return parent;
    }

    public static Element replaceChild(Node oldNode, Node newNode) {
        Node parent = oldNode.getParentNode();
        // The new node is inserted before the old one is removed, so it takes the old node's
        // position. A null newNode just deletes oldNode.
        if (newNode != null) {
            parent.insertBefore(newNode, oldNode);
        }
        parent.removeChild(oldNode);
        // The parent is returned only if it is an Element; for a document root, the parent is the
        // Document, and null is returned.
        return (parent instanceof Element) ? (Element) parent : null;
    }

    public static Element removeChild(Node node) {
        // The parent is read before removal, because it is no longer reachable from the node once
        // the node is detached.
        Element retElem = (Element) node.getParentNode();
        if (node != null && node instanceof Element) {
            // Elements are removed through XOperator.removeElement, and all other node types are
            // detached directly from their parent.
            XOperator.removeElement((Element) node);
        } else {
            retElem.removeChild(node);
        }
        return retElem;
    }


    public static String getLocalName(Node node) {
        // Nodes created by createElement or setAttribute have a null local name, so the local name
        // is cut from the qualified name instead; for example "erc:id" gives "id", and "id" stays
        // "id".
        String local = node.getLocalName();
        if (local == null) {
            local = node.getNodeName();
            int ind = local.indexOf(':');
            if (ind != -1) {
                local = local.substring(ind + 1);
            }
        }
        return local;
    }

    public static String getNamespaceURI(Node node) {
        String nsURI = node.getNamespaceURI();
        // An attribute with no namespace of its own reports its owner element's namespace; for
        // example, an unprefixed attribute on an ercNamespace element reports ercNamespace.
        if (node instanceof Attr && nsURI == null) {
            Element elem = ((Attr) node).getOwnerElement();
            if (elem != null) {
                nsURI = elem.getNamespaceURI();
            }
        }
        return nsURI;
    }

    public static Attr getNamedAttributeNS(Element node, String ns,
                                           String name) {
        return getNamedAttributeNS(node.getAttributes(), ns, name);
    }

    public Attr getNamedErcAttribute(Element node,
                                     String name) {
        return getNamedAttributeNS(node.getAttributes(), ercNamespace, name);
    }

    public static Attr getNamedAttributeNS(NamedNodeMap atts,
                                           String ns, String name) {
        // A null name or a null map gives null rather than failing.
        if (name == null) {
            return null;
        }
        if (atts == null) {
            return null;
        }
        for (int ia = 0; ia < atts.getLength(); ia++) {
            Attr attr = (Attr) atts.item(ia);
            if (name.equals(getLocalName(attr))) {
                String attrNS = getNamespaceURI(attr);
                // The == test treats a null ns and a null attribute namespace as a match, which
                // equals() alone would not do. The first attribute that matches is returned.
                if ((ns == attrNS) || (attrNS != null && attrNS.equals(ns))) {
                    return attr;
                }
            }
        }
        return null;
    }

    public Attr getNamedErcAttribute(NamedNodeMap atts, String name) {
        return getNamedAttributeNS(atts, ercNamespace, name);
    }

    public static void removeNamedAttributeNS(Element node, String ns,
                                              String name) {
        Attr attr = getNamedAttributeNS(node, ns, name);
        // An attribute that is absent is a no-op, so removing it twice is harmless.
        if (attr != null) {
            node.removeAttributeNode(attr);
        }
    }

}
