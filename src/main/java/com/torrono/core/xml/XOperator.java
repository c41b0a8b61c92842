/*
 * Compares and merges DOM trees that follow an inheritance scheme steered by erc-namespace control
 * attributes: erc:inherit, erc:inherited-as, erc:inherit-tag and a configurable matching
 * attribute. howRelates classifies how a base node relates to a derived node as one of the
 * relation codes, and for elements it compares attributes and then children paired through
 * NodeMapper. difference builds a new document that keeps only what the base adds, overrides or
 * deletes relative to the derived tree, and addition merges a base onto a derived tree in a new
 * document. Public entry points bracket their work with beginOperation/endOperation, so nested
 * calls share one cache that is dropped when the outermost call returns. The inheritsFromText flag
 * is mutable instance state set while classifying an element's erc:inherit; the methods here that
 * call classifyDerivedElement save it first and restore it afterwards.
 */
package com.torrono.core.xml;

import com.prireren.util.xml.XmlRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Each instance holds the matching attribute, the two default inherit modes, the text-inheritance
 * flag and a per-operation cache, and the constructor initializes all of them.
 */
public class XOperator {

    /**
     * Namespace of every control attribute read here and of the default matching attribute; result
     * roots declare it under the ERCPP prefix so erc attributes in the new documents resolve.
     */
    public static final String ERCNS = "http://torrono.com/xmlns/TorronoCore";
    public static final String ERCPP = "erc";

    /**
     * Relation codes, whose numeric order is relied on: tests such as baseRel > EXPANDS, retVal <
     * CORRESPONDS and relation > mergeMode treat a larger value as a looser relation, with
     * UNRELATED above the others and AUTOMATIC used only as an inherit mode.
     */
    public static final short EQUALS = 1;
    public static final short EXPANDS = 2;
    public static final short OVERRIDES = 3;
    public static final short DELETES = 4;
    public static final short CORRESPONDS = 5;
    public static final short MATCHTEXT = 6;
    public static final short UNRELATED = 9;
    public static final short AUTOMATIC = 99;

    /**
     * Sentinel outside every relation code; howRelates0 uses it to mark a by-name element whose
     * names agree but whose attributes came out UNRELATED, and noneElement/overrideElement pass it
     * to classifyInherit to detect that erc:inherit is present.
     */
    protected static final short NULL = -9;

    private static final boolean enabled = true;

    /**
     * Kinds returned by classifyBaseElement; IA_TEXT, IA_COPY and IA_IGNORED are read here only as
     * entries of NodeMapper's kind arrays in howRelates0.
     */
    protected static final short IA_PLAIN = 1;
    protected static final short IA_BYNAME = 2;
    protected static final short IA_SCALAR = 3;
    protected static final short IA_VECTOR = 4;
    protected static final short IA_TEXT = 5;
    protected static final short IA_COPY = 6;
    protected static final short IA_IGNORED = 9;

    /**
     * Set by classifyDerivedElement when an element says erc:inherit="matchtext"; textRelation
     * then treats a derived text that is a prefix of the base text as EXPANDS, and adjustRelation
     * keeps UNRELATED for scalar text.
     */
    private boolean inheritsFromText = false;

    /**
     * Replaced by a new map when the outermost operation ends, so its entries last for one
     * top-level call only.
     */
    HashMap cache;

    /**
     * Nesting level of begin/endOperation; public methods call each other (difference calls
     * howRelates), so only the return to zero clears the cache.
     */
    private int depth;
    /**
     * Namespace and local name of the attribute that identifies elements by name; the constructor
     * sets them to erc:name.
     */
    private String matchingNamespace;
    private String matchingName;

    /**
     * On read, the mode used when an element has no erc:inherit; on diff, the mode whose marker
     * setInheritMarker leaves out of diff output.
     */
    private short defaultInheritOnRead, defaultInheritOnDiff;

    /**
     * With AUTOMATIC the read default becomes AUTOMATIC and the diff default UNRELATED, as
     * setDefaultInheritOnDiff maps it.
     */
    public XOperator() {
        setDefaultInherit(AUTOMATIC);
        setMatchingName(ERCNS, "name");
        resetCache();
    }

    public void setDefaultInherit(short inheritMode) {
        setDefaultInheritOnRead(inheritMode);
        setDefaultInheritOnDiff(inheritMode);
    }

    private void setDefaultInheritOnRead(short inheritMode) {
        defaultInheritOnRead = inheritMode;
    }

    public short getDefaultInheritOnRead() {
        return defaultInheritOnRead;
    }

    private void setDefaultInheritOnDiff(short inheritMode) {
        // AUTOMATIC has no marker value of its own, so on the diff side it becomes UNRELATED, and
        // a none marker is then never written into diffs.
        if (inheritMode == AUTOMATIC) {
            inheritMode = UNRELATED;
        }
        defaultInheritOnDiff = inheritMode;
    }

    public short getDefaultInheritOnDiff() {
        return defaultInheritOnDiff;
    }

    /**
     * Changes the attribute that identifies by-name elements for all later matching; with a null
     * namespace, isExpandable treats only an attribute without namespace as the matching one.
     */
    public void setMatchingName(String namespace, String localName) {
        matchingNamespace = namespace;
        matchingName = localName;
    }

    /**
     * Dispatches on the base node type. A null base is always UNRELATED, and for most types a null
     * derived node gives EXPANDS. A direct call clears the cache when it returns, while calls
     * nested inside difference or addition share it.
     */
    public short howRelates(Node base, Node derived) {
        short retVal;
        beginOperation();
        try {
            if (base != null) {
                switch (base.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        retVal = howRelates0((Element) base, derived);
                        break;
                    case Node.ATTRIBUTE_NODE:
                        // Attributes relate by namespace, local name and value. Examples: base
                        // a="x" against derived a="" gives EXPANDS, against a="x" EQUALS and
                        // against a="y" OVERRIDES; a different name or namespace gives UNRELATED.
                        Attr baseAttr = (Attr) base;
                        if (derived == null) retVal = EXPANDS;
                        else switch (derived.getNodeType()) {
                            case Node.ATTRIBUTE_NODE:
                                String baseName = DomBuilder.getLocalName(baseAttr);
                                String derivedName = DomBuilder.getLocalName(derived);
                                String baseNodeNs = DomBuilder.getNamespaceUri(baseAttr);
                                String derivedNodeNs = DomBuilder.getNamespaceUri((Attr) derived);
                                String baseNodeText = baseAttr.getNodeValue();
                                String derivedNodeText = derived.getNodeValue();
                                // Namespaces count as equal when both are null or equal as
                                // strings; the identity test covers the case where both are null.
                                if ((baseNodeNs != derivedNodeNs) &&
                                        ((baseNodeNs == null) || !baseNodeNs.equals(derivedNodeNs))) {
                                    retVal = UNRELATED;
                                } else if ((baseName != null) && baseName.equals(derivedName)) {
                                    // A blank derived value carries nothing, so the base is either
                                    // equal (also blank) or adds a value.
                                    if (isBlank(derivedNodeText)) {
                                        if (isBlank(baseNodeText)) retVal = EQUALS;
                                        else retVal = EXPANDS;
                                    } else if (derivedNodeText.equals(baseNodeText)) {
                                        retVal = EQUALS;
                                    } else {
                                        retVal = OVERRIDES;
                                    }
                                } else {
                                    retVal = UNRELATED;
                                }
                                break;
                            default:
                                retVal = UNRELATED;
                                break;
                        }
                        break;
                    case Node.TEXT_NODE:
                        // Text and CDATA both go to textRelation, whose outcome depends on
                        // inheritsFromText.
                        retVal = textRelation((Text) base, derived);
                        break;
                    case Node.CDATA_SECTION_NODE:
                        retVal = textRelation((CDATASection) base, derived);
                        break;
                    // For these node types a derived node is EQUALS only when it equals the base
                    // by equals(); anything else is UNRELATED.
                    case Node.ENTITY_REFERENCE_NODE:
                        retVal = entityReferenceRelation((EntityReference) base, derived);
                        break;
                    case Node.ENTITY_NODE:
                        retVal = entityRelation((Entity) base, derived);
                        break;
                    case Node.PROCESSING_INSTRUCTION_NODE:
                        retVal = processingInstructionRelation((ProcessingInstruction) base, derived);
                        break;
                    case Node.COMMENT_NODE:
                        retVal = commentRelation((Comment) base, derived);
                        break;
                    // Documents are compared through their root elements.
                    case Node.DOCUMENT_NODE:
                        retVal = documentRelation((Document) base, derived);
                        break;
                    case Node.DOCUMENT_TYPE_NODE:
                        retVal = documentTypeRelation((DocumentType) base, derived);
                        break;
                    case Node.DOCUMENT_FRAGMENT_NODE:
                        retVal = documentFragmentRelation((DocumentFragment) base, derived);
                        break;
                    case Node.NOTATION_NODE:
                        retVal = notationRelation((Notation) base, derived);
                        break;
                    default:
                        retVal = UNRELATED;
                        break;
                }
            } else retVal = UNRELATED;
        } finally {
            endOperation();
        }
        return retVal;
    }

    /**
     * Both inputs are normalized in place, so adjacent text nodes merge before comparing. With
     * ignoreUnrelatedDerivate set and an UNRELATED pair, the base document itself is returned
     * rather than a new one.
     */
    public Document difference(Document base, Document derived, boolean ignoreUnrelatedDerivate) {
        beginOperation();
        try {
            base.normalize();
            derived.normalize();
            short rel = howRelates(base, derived);
            if (ignoreUnrelatedDerivate && rel == UNRELATED) {
                return base;
            }
            Element baseRoot = base.getDocumentElement();
            Element derivedRoot = derived.getDocumentElement();
            DomBuilder diffBuilder = new DomBuilder();
            Document diffDom = diffBuilder.getDocument();
            Element diffRoot;
            // An unrelated pair yields a full copy of the base root passed through noneElement;
            // otherwise difference0 recurses using the relation just computed.
            if (rel == UNRELATED) {
                diffRoot = noneElement(baseRoot, diffDom);
            } else {
                diffRoot = difference0(baseRoot, derivedRoot, diffDom, rel);
            }

            // copy the namespace declarations of the base root, if any
            NamedNodeMap baseAttrs = baseRoot.getAttributes();
            Attr srcAttr;
            // Carried over so prefixes used in the copied base content stay declared on the new
            // root.
            for (int i = 0; i < baseAttrs.getLength(); ++i) {
                srcAttr = (Attr) baseAttrs.item(i);
                if (isXmlnsDeclaration(srcAttr)) { // xmlns or xmlns:...
                    diffRoot.setAttributeNode(importAttr(srcAttr, diffDom));
                }
            }
            // Set after the copied declarations, so the erc prefix on the root maps to ERCNS even
            // if the base declared it differently.
            diffRoot.setAttribute("xmlns:" + ERCPP, ERCNS);

            diffDom.appendChild(diffRoot);
            // Merges adjacent text nodes produced while writing the children.
            diffDom.normalize();

            return diffDom;
        } finally {
            endOperation();
        }
    }

    /**
     * Unrelated pairs are still diffed, as a none-marked copy of the base.
     */
    public Document difference(Document base, Document derived) {
        return difference(base, derived, false);
    }

    /**
     * Element-level entry for callers that already own the target document; the result is neither
     * appended nor given namespace declarations.
     */
    public Element difference(Element baseElement, Element derivedElement, Document diffDom) {
        beginOperation();
        try {
            // The relation is computed here rather than taken from the caller, so the rules of
            // howRelates0 decide which branch difference0 takes.
            short baseRel = howRelates(baseElement, derivedElement);
            return difference0(baseElement, derivedElement, diffDom, baseRel);
        } finally {
            endOperation();
        }
    }

    /**
     * Merges base onto derived in a new document; both inputs are normalized in place first. With
     * ignoreUnrelatedDelta set and an UNRELATED pair, the base document itself is returned.
     */
    public Document addition(Document base, Document derived, boolean ignoreUnrelatedDelta) {
        beginOperation();
        try {
            base.normalize();
            derived.normalize();
            short baseRel = howRelates(base, derived);
            if (ignoreUnrelatedDelta && baseRel == UNRELATED) {
                return base;
            }
            Element baseRoot = base.getDocumentElement();
            Element derivedRoot = derived.getDocumentElement();
            DomBuilder mergedBuilder = new DomBuilder();
            Document mergedDom = mergedBuilder.getDocument();
            Element mergedRoot;
            // When the roots are unrelated only the base is kept, with its root erc:inherit
            // removed, and the derived tree is dropped; otherwise the first element of addition0's
            // result becomes the root.
            if (baseRel == UNRELATED) {
                mergedRoot = cloneWithInherit(baseRoot, mergedDom);
            } else {
                mergedRoot = addition0(baseRoot, derivedRoot, mergedDom, baseRel)[0];
            }
            mergedRoot.setAttribute("xmlns:" + ERCPP, ERCNS);
            mergedDom.appendChild(mergedRoot);
            mergedDom.normalize();

            return mergedDom;
        } finally {
            endOperation();
        }
    }

    public Document addition(Document base, Document derived) {
        return addition(base, derived, false);
    }

    /**
     * Returns zero, one or two elements as described at addition0; the caller appends them to
     * mergedDom.
     */
    public Element[] addition(Element baseElement, Element derivedElement, Document mergedDom) {
        beginOperation();
        try {
            short baseRel = howRelates(baseElement, derivedElement);
            return addition0(baseElement, derivedElement, mergedDom, baseRel);
        } finally {
            endOperation();
        }
    }

    /**
     * A diff counts as empty when its root has no children and carries only namespace declarations
     * or erc attributes whose local name starts with inherit (inherit, inherited-as, inherit-tag).
     * Example: a root with xmlns:erc and erc:inherit="expand" only is empty; any other attribute
     * or any child node makes it non-empty.
     */
    public boolean isNull(Document diffDom) {
        Element diffRoot = diffDom.getDocumentElement();
        if (diffRoot.hasChildNodes()) {
            return false;
        }
        NamedNodeMap baseAttrs = diffRoot.getAttributes();
        Attr attr;
        String atn, aun, name;
        for (int i = 0; i < baseAttrs.getLength(); ++i) {
            attr = (Attr) baseAttrs.item(i);
            atn = DomBuilder.getLocalName(attr);
            aun = DomBuilder.getNamespaceUri(attr);
            name = attr.getName();
            if (!((name.equals("xmlns")) ||
                    (name.startsWith("xmlns:")) ||
                    (ERCNS.equals(aun) && atn.startsWith("inherit")))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the element together with a whitespace-only text sibling on each side, so removing
     * an indented element leaves no blank line behind. Both siblings are read before anything is
     * removed, and the element must have a parent.
     */
    public static void removeElement(Element eliminate) {
        Node intermediate = eliminate.getParentNode();
        Node prevText = eliminate.getPreviousSibling();
        Node nextText = eliminate.getNextSibling();
        if ((prevText != null) && (prevText instanceof Text) && isBlank(prevText.getNodeValue())) {
            intermediate.removeChild(prevText);
        }
        intermediate.removeChild(eliminate);
        if ((nextText != null) && (nextText instanceof Text) && isBlank(nextText.getNodeValue())) {
            intermediate.removeChild(nextText);
        }
    }

    /**
     * Maps the erc:inherit value to a relation code: an absent attribute gives defaultVal and an
     * unknown value throws. Example: "matchtext" gives MATCHTEXT and "auto" AUTOMATIC.
     */
    public static short classifyInherit(Element element, short defaultVal) {
        Attr attr = DomBuilder.findAttributeNs(element, ERCNS, "inherit");
        if (attr != null) {
            String value = attr.getNodeValue();
            if ("expand".equals(value)) {
                return EXPANDS;
            } else if ("override".equals(value)) {
                return OVERRIDES;
            } else if ("delete".equals(value)) {
                return DELETES;
            } else if ("match".equals(value)) {
                return CORRESPONDS;
            } else if ("matchtext".equals(value)) {
                return MATCHTEXT;
            } else if ("none".equals(value)) {
                return UNRELATED;
            } else if ("auto".equals(value)) {
                return AUTOMATIC;
            } else {
                throw new XmlRuntimeException("erc:inherit attribute must not be '" + value + "'!", XOperator.class);
            }
        }
        return defaultVal;
    }

    /**
     * Reads the element's own inherit mode, using -1 for absence because no code returned by
     * classifyInherit is -1. MATCHTEXT is turned into CORRESPONDS after setting inheritsFromText,
     * and any other explicit value clears the flag, so callers must restore it.
     */
    protected final short classifyDerivedElement(Element ofElement) {
        short retVal = classifyInherit(ofElement, (short) -1);
        if (retVal == -1) {
            // no erc:inherit attribute: use the default and keep the current text mode
            retVal = defaultInheritOnRead;
        } else {
            if (retVal == MATCHTEXT) {
                inheritsFromText = true;
                retVal = CORRESPONDS;
            } else inheritsFromText = false;
        }
        return retVal;
    }

    /**
     * The element's local name, replaced by the erc:inherit-tag value when that attribute is present.
     */
    protected static String getMatchingName(Element e) {
        String retVal = DomBuilder.getLocalName(e);
        Attr matchTag = DomBuilder.findAttributeNs(e, ERCNS, "inherit-tag");
        if (matchTag != null) {
            retVal = matchTag.getNodeValue();
        }
        return retVal;
    }

    /**
     * Precedence is by-name, then vector, then scalar, then plain. inherited-as "option" counts as
     * vector, and a blank matching attribute also makes the element vector. The fixed erc element
     * names are applied after the matching-attribute checks, so they never displace IA_BYNAME.
     * Example: an erc:type with erc:name="a" is IA_BYNAME, and a plain erc:type is IA_VECTOR.
     */
    protected final short classifyBaseElement(Element ofElement) {
        short retVal;
        String localName = DomBuilder.getLocalName(ofElement);
        String namespaceUri = DomBuilder.getNamespaceUri(ofElement);
        NamedNodeMap eAttributes = ofElement.getAttributes();
        boolean isByName, isScalar, isVector;

        isByName = false;
        isScalar = false;
        isVector = false;
        Attr inheritedAsAttr = DomBuilder.findAttributeInMapNs(eAttributes, ERCNS, "inherited-as");
        if (inheritedAsAttr != null) {
            if ("scalar".equals(inheritedAsAttr.getNodeValue())) {
                isScalar = true;
            } else if ("vector".equals(inheritedAsAttr.getNodeValue())) {
                isVector = true;
            } else if ("option".equals(inheritedAsAttr.getNodeValue())) {
                isVector = true;
            } else {
                throw new XmlRuntimeException("erc:inherited-as attribute must not be '" +
                        inheritedAsAttr.getNodeValue() + "'!", XOperator.class);
            }
        }
        Attr nameAttr = findMatchingAttr(eAttributes);
        if (nameAttr != null) {
            // Trimmed, so a value made only of spaces counts as blank.
            String nameValue = nameAttr.getNodeValue().trim();
            isByName = (nameValue.length() != 0);
            if (!isByName) isVector = true;
            XmlRuntimeException.check(!isByName || !isVector, XOperator.class,
                    "erc:name xml node cannot be erc:inherited-as vector");
            XmlRuntimeException.check(!isScalar, XOperator.class,
                    "erc:name xml node cannot be erc:inherited-as scalar");
        }

        if (ERCNS.equals(namespaceUri)) {
            if ("id".equals(localName)) {
                isScalar = true;
            } else if ("version".equals(localName)) {
                isScalar = true;
            } else if ("version-clone".equals(localName)) {
                isScalar = true;
            } else if ("type".equals(localName)) {
                isVector = true;
            } else if ("prototype-permission".equals(localName)) {
                isVector = true;
            }
        }

        if (isByName) retVal = IA_BYNAME;
        else if (isVector) retVal = IA_VECTOR;
        else if (isScalar) retVal = IA_SCALAR;
        else retVal = IA_PLAIN;

        return retVal;
    }

    /**
     * Each public entry pairs this with endOperation in a finally block, so depth returns to its
     * former value even when an exception escapes.
     */
    private void beginOperation() {
        ++depth;
    }

    private void endOperation() {
        --depth;
        if (depth == 0) {
            resetCache();
        }
    }

    /**
     * Also zeroes depth, so the constructor starts the counter fresh.
     */
    private void resetCache() {
        cache = new HashMap();
        depth = 0;
    }

    /**
     * Returns an empty array for DELETES and one element for OVERRIDES and for the matching
     * relations. It returns two elements for UNRELATED, with the derived copy first and the base
     * copy second, and null for any other code. Example: a CORRESPONDS pair yields one new element
     * built from both.
     */
    protected final Element[] addition0(Element baseElement, Element derivedElement, Document mergedDom, short baseRel) {
        Element[] retVal;
        // Without a derived partner the relation is rewritten: an explicit delete, as argument or
        // as the base's erc:inherit, drops the base; an expandable base is kept whole as
        // OVERRIDES; a base with nothing to add is dropped as DELETES.
        if (derivedElement == null) {
            if (baseRel == DELETES || classifyInherit(baseElement, baseRel) == DELETES) {
                baseRel = DELETES;
            } else if (isExpandable(baseElement, baseRel)) {
                baseRel = OVERRIDES;
            } else {
                baseRel = DELETES;
            }
        }

        Element newElem;
        switch (baseRel) {
            case OVERRIDES:
                retVal = new Element[1];
                retVal[0] = cloneWithInherit(baseElement, mergedDom);
                break;
            case DELETES:
                retVal = new Element[0];
                break;

            case EQUALS:
            case EXPANDS:
            case CORRESPONDS:
                retVal = new Element[1];
                if (derivedElement == null) {
                    newElem = cloneWithInherit(baseElement, mergedDom);
                } else {
                    boolean saveInheritsText = inheritsFromText;
                    // The base element's erc:inherit sets the merge mode for its children. It may
                    // also set inheritsFromText, which is restored below so siblings are not
                    // affected.
                    short inheritedAs = classifyDerivedElement(baseElement);
                    // The new element takes the base's qualified name and namespace; its
                    // attributes and children are filled in below.
                    String elementName = baseElement.getNodeName();
                    String namespaceUri = DomBuilder.getNamespaceUri(baseElement);
                    if (namespaceUri == null) newElem = mergedDom.createElement(elementName);
                    else newElem = mergedDom.createElementNS(namespaceUri, elementName);
                    if (baseRel != EQUALS) {
                        Attr attr;
                        // merge the attributes: derived ones first, then the base ones
                        NamedNodeMap baseAttrs = baseElement.getAttributes();
                        String aun, atn;
                        if (derivedElement != null) {
                            NamedNodeMap derivedAttrs = derivedElement.getAttributes();
                            for (int i = 0; i < derivedAttrs.getLength(); ++i) {
                                // set all derived except erc:inherited-as and erc:inherit-tag
                                attr = (Attr) derivedAttrs.item(i);
                                atn = DomBuilder.getLocalName(attr);
                                aun = DomBuilder.getNamespaceUri(attr);
                                // erc:inherited-as and erc:inherit-tag only steer matching in the
                                // derived tree, so they are left out of the result.
                                if (!((ERCNS.equals(aun) && "inherited-as".equals(atn)) ||
                                        (ERCNS.equals(aun) && "inherit-tag".equals(atn)))) {
                                    newElem.setAttributeNode(importAttr(attr, mergedDom));
                                }
                            }
                        }
                        // setAttributeNode replaces an attribute with the same name, so base
                        // values win over derived ones. A base value equal to the delete marker
                        // then removes the attribute entirely. Example: derived color="red" with
                        // base color="erc:inherit=delete" ends with no color.
                        for (int i = 0; i < baseAttrs.getLength(); ++i) {
                            attr = (Attr) baseAttrs.item(i);
                            atn = DomBuilder.getLocalName(attr);
                            if (ERCNS.equals(DomBuilder.getNamespaceUri(attr)) &&
                                    "inherit".equals(atn)) {
                                //- skip erc:inherit
                            } else {
                                attr = importAttr(attr, mergedDom);
                                newElem.setAttributeNode(attr);
                                //- drop attributes marked as deleted
                                if ("erc:inherit=delete".equals(attr.getNodeValue())) {
                                    newElem.removeAttributeNode(attr);
                                }
                            }
                        }
                        // NodeMapper pairs the children of both elements under the base's inherit
                        // mode and writes the merged children into newElem.
                        NodeMapper nm = NodeMapper.forElements(this, baseElement, derivedElement, inheritedAs);
                        nm.writeAddition(newElem, mergedDom);
                    } else {
                        // For EQUALS the base subtree is taken whole, with erc:inherit removed
                        // from its root.
                        newElem = importElement(baseElement, mergedDom, true);
                    }
                    // Restored so the base's erc:inherit only governs its own subtree, not its
                    // siblings.
                    inheritsFromText = saveInheritsText;
                }
                retVal[0] = newElem;
                break;
            // Unrelated elements are both kept side by side, derived first; the derived copy also
            // loses its root erc:inherit.
            case UNRELATED:
                Element clonedBase = cloneWithInherit(baseElement, mergedDom);
                Element clonedDerived = importElement(derivedElement, mergedDom, true);
                retVal = new Element[2];
                retVal[0] = clonedDerived;
                retVal[1] = clonedBase;
                break;
            default:
                retVal = null;
                break;
        }
        return retVal;
    }

    private final Element[] additionPair(Element baseElement, Element derivedElement, Document mergedDom) {
        Element baseClone = cloneWithInherit(baseElement, mergedDom);
        Element derivedClone = importElement(derivedElement, mergedDom, true);
        Element[] retVal = new Element[2];
        retVal[0] = derivedClone;
        retVal[1] = baseClone;
        return retVal;
    }

    /**
     * Deep copy of the base with erc:inherit removed from the copy's root only; descendants keep
     * theirs.
     */
    private final Element cloneWithInherit(Element baseElement, Document mergedDom) {
        Element baseClone;
        baseClone = importElement(baseElement, mergedDom, false);
        DomBuilder.removeAttributeNs(baseClone, ERCNS, "inherit");
        return baseClone;
    }

    private final Element mergeElement(Element baseElement, Element derivedElement, Document mergedDom,
                                       short baseRel) {
        Element retVal;
        if (derivedElement == null) return cloneWithInherit(baseElement, mergedDom);
        else {
            boolean saveInheritsText = inheritsFromText;
            short inheritedAs = classifyDerivedElement(baseElement);
            String elementName = baseElement.getNodeName();
            String namespaceUri = DomBuilder.getNamespaceUri(baseElement);
            if (namespaceUri == null) retVal = mergedDom.createElement(elementName);
            else retVal = mergedDom.createElementNS(namespaceUri, elementName);
            if (baseRel != EQUALS) {
                Attr attr;
                // merge the attributes: derived ones first, then the base ones
                NamedNodeMap baseAttrs = baseElement.getAttributes();
                String aun, atn;
                if (derivedElement != null) {
                    NamedNodeMap derivedAttrs = derivedElement.getAttributes();
                    for (int i = 0; i < derivedAttrs.getLength(); ++i) {
                        // set all derived except erc:inherited-as and erc:inherit-tag
                        attr = (Attr) derivedAttrs.item(i);
                        atn = DomBuilder.getLocalName(attr);
                        aun = DomBuilder.getNamespaceUri(attr);
                        if (!((ERCNS.equals(aun) && "inherited-as".equals(atn)) ||
                                (ERCNS.equals(aun) && "inherit-tag".equals(atn)))) {
                            retVal.setAttributeNode(importAttr(attr, mergedDom));
                        }
                    }
                }
                for (int i = 0; i < baseAttrs.getLength(); ++i) {
                    attr = (Attr) baseAttrs.item(i);
                    atn = DomBuilder.getLocalName(attr);
                    if (ERCNS.equals(DomBuilder.getNamespaceUri(attr)) &&
                            "inherit".equals(atn)) {
                        //- skip erc:inherit
                    } else {
                        attr = importAttr(attr, mergedDom);
                        retVal.setAttributeNode(attr);
                        //- drop attributes marked as deleted
                        if ("erc:inherit=delete".equals(attr.getNodeValue())) {
                            retVal.removeAttributeNode(attr);
                        }
                    }
                }
                NodeMapper nm = NodeMapper.forElements(this, baseElement, derivedElement, inheritedAs);
                nm.writeAddition(retVal, mergedDom);
            } else {
                retVal = importElement(baseElement, mergedDom, true);
            }
            inheritsFromText = saveInheritsText;
        }
        return retVal;
    }

    /**
     * Decides whether a base without a derived partner still carries content. Relations other than
     * EQUALS and EXPANDS always do. Otherwise any attribute besides erc:inherit="expand" and the
     * matching attribute counts, and so does any child node. Failing both, a base without
     * erc:inherit="expand" is kept. Example: an element with only erc:name="a" and
     * erc:inherit="expand" returns false, while one with only erc:name="a" returns true.
     */
    private boolean isExpandable(Element baseElement, short baseRel) {
        if ((baseRel != EQUALS) && (baseRel != EXPANDS)) {
            return true;
        }
        NamedNodeMap baseAttrs = baseElement.getAttributes();
        boolean expandOnly = false;
        Attr attr;
        String atn, aun;
        for (int i = 0; i < baseAttrs.getLength(); ++i) {
            attr = (Attr) baseAttrs.item(i);
            atn = DomBuilder.getLocalName(attr);
            aun = DomBuilder.getNamespaceUri(attr);
            if (ERCNS.equals(aun) &&
                    "inherit".equals(atn) &&
                    "expand".equals(attr.getNodeValue())) {
                expandOnly = true;
            } else if (!(((aun == matchingNamespace) ||
                    ((matchingNamespace != null) && matchingNamespace.equals(aun))) &&
                    matchingName.equals(atn))) {
                return true;
            }
        }
        // Whitespace-only text counts too, since any child node makes the base worth keeping.
        NodeList baseChildren = baseElement.getChildNodes();
        if (baseChildren.getLength() != 0) {
            return true;
        }
        return !expandOnly;
    }

    /**
     * Builds the diff element for one pair. A missing derived element forces UNRELATED, so the
     * base is copied whole with a none marker. OVERRIDES also copies the base whole, and DELETES
     * writes an empty element named after the derived one. The matching relations build a new
     * element holding only what differs.
     */
    protected final Element difference0(Element baseElement, Element derivedElement, Document diffDom,
                                        short baseRel) {
        if (derivedElement == null) baseRel = UNRELATED;
        Element retVal;
        switch (baseRel) {
            case EQUALS:
            case EXPANDS:
            case CORRESPONDS:
                if (baseElement == null) return null;
                boolean saveInheritsText = inheritsFromText;
                short inheritedAs = classifyDerivedElement(baseElement);
                String elementName = baseElement.getNodeName();
                String namespaceUri = DomBuilder.getNamespaceUri(baseElement);
                if (namespaceUri == null) retVal = diffDom.createElement(elementName);
                else retVal = diffDom.createElementNS(namespaceUri, elementName);
                // For EQUALS no attributes or children are written, so an unchanged element
                // shrinks to a placeholder that holds only the matching attribute and the expand
                // marker.
                if (baseRel != EQUALS) {
                    Attr derivedAttr, baseAttr;
                    String atn, aun;
                    NamedNodeMap baseAttrs = baseElement.getAttributes();
                    NamedNodeMap derivedAttrs = derivedElement.getAttributes();
                    for (int i = 0; i < baseAttrs.getLength(); ++i) {
                        // copy base attributes that differ from the derived ones
                        baseAttr = (Attr) baseAttrs.item(i);
                        atn = DomBuilder.getLocalName(baseAttr);
                        aun = DomBuilder.getNamespaceUri(baseAttr);
                        if (ERCNS.equals(aun) &&
                                "inherit".equals(atn)) {
                            // handle it in the end
                            continue;
                        }
                        // Control attributes and namespace declarations are copied even when
                        // unchanged, since the diff must still carry them.
                        boolean copyAttrAnyway = (ERCNS.equals(aun) &&
                                ("inherited-as".equals(atn) ||
                                        "inherit-tag".equals(atn))) | isXmlnsDeclaration(baseAttr); // xmlns or xmlns:...

                        derivedAttr = DomBuilder.findAttributeInMapNs(derivedAttrs, aun, atn);
                        // A base attribute missing from the derived side relates as EXPANDS and is
                        // therefore copied. Example: base color="red" against derived color="red"
                        // is left out, while base color="blue" is written.
                        if (howRelates(baseAttr, derivedAttr) != EQUALS || copyAttrAnyway) {
                            retVal.setAttributeNode(importAttr(baseAttr, diffDom));
                        }
                    }
                    for (int i = 0; i < derivedAttrs.getLength(); ++i) {
                        // mark derived attributes missing in the base as deleted
                        derivedAttr = (Attr) derivedAttrs.item(i);
                        atn = DomBuilder.getLocalName(derivedAttr);
                        aun = DomBuilder.getNamespaceUri(derivedAttr);
                        if ((ERCNS.equals(aun) && "inherited-as".equals(atn)) ||
                                (ERCNS.equals(aun) && "inherit-tag".equals(atn))) {
                            // this is internal tag, do not copy it
                            continue;
                        }
                        // A derived attribute that the base lacks is written with the delete
                        // marker as its value; addition0 later drops such attributes, and
                        // howRelates0 reads them as DELETES. Example: derived size="2" missing
                        // from the base gives size="erc:inherit=delete".
                        baseAttr = DomBuilder.findAttributeInMapNs(baseAttrs, aun, atn);
                        if (baseAttr == null) {
                            Attr importedAttr = importAttr(derivedAttr, diffDom);
                            importedAttr.setNodeValue("erc:inherit=delete");
                            retVal.setAttributeNode(importedAttr);
                        }
                    }
                    // Children are diffed through NodeMapper using the base's inherit mode and
                    // this pair's relation.
                    NodeMapper nm = NodeMapper.forElements(this, baseElement, derivedElement, inheritedAs);
                    nm.writeDifference(retVal, diffDom, baseRel);
                }
                // Written whatever the relation so a later addition can still pair this element
                // with its partner by name.
                Attr nameAttr = findMatchingAttrOf(baseElement);
                if (nameAttr != null) {
                    retVal.setAttributeNode(importAttr(nameAttr, diffDom));
                }
                // Within this branch baseRel above EXPANDS can only be CORRESPONDS; matchtext is
                // chosen when this element's own erc:inherit switched on text inheritance.
                if (inheritsFromText && baseRel > EXPANDS) {
                    setInheritMarker(retVal, MATCHTEXT, "matchtext", true);
                } else if (baseRel > EXPANDS) {
                    setInheritMarker(retVal, CORRESPONDS, "match", true);
                } else {
                    // baseRel is EQUALS or EXPANDS
                    setInheritMarker(retVal, EXPANDS, "expand", true);
                }
                inheritsFromText = saveInheritsText;
                break;
            case OVERRIDES:
                retVal = overrideElement(baseElement, diffDom);
                break;
            case UNRELATED:
                retVal = noneElement(baseElement, diffDom);
                break;
            case DELETES:
                retVal = deleteElement(derivedElement, diffDom);
                break;
            default:
                retVal = null;
                break;
        }
        return retVal;
    }

    /**
     * Copies the element whole. The none marker replaces an erc:inherit the copy already had,
     * unless UNRELATED is the diff default; otherwise erc:inherit is removed and the copy stays
     * unmarked.
     */
    private final Element noneElement(Element derivedElement, Document diffDom) {
        Element retVal = importElement(derivedElement, diffDom, false);
        setInheritMarker(retVal, UNRELATED, "none",
                NULL != classifyInherit(retVal, NULL));
        return retVal;
    }

    /**
     * Same scheme as noneElement: an override marker is written only in place of an existing
     * erc:inherit.
     */
    private final Element overrideElement(Element derivedElement, Document diffDom) {
        Element retVal = importElement(derivedElement, diffDom, false);
        setInheritMarker(retVal, OVERRIDES, "override",
                NULL != classifyInherit(retVal, NULL));
        return retVal;
    }

    /**
     * Builds an empty element with the same qualified name that keeps only the matching attribute,
     * so the deletion can still be paired by name. It is marked delete unless DELETES is the diff
     * default.
     */
    private final Element deleteElement(Element derivedElement, Document diffDom) {
        String elementName = derivedElement.getNodeName();
        String namespaceUri = DomBuilder.getNamespaceUri(derivedElement);
        Attr nameAttr = findMatchingAttrOf(derivedElement);
        Element retVal;
        if (namespaceUri == null) {
            retVal = diffDom.createElement(elementName);
        } else {
            retVal = diffDom.createElementNS(namespaceUri, elementName);
        }
        if (nameAttr != null) {
            retVal.setAttributeNode(importAttr(nameAttr, diffDom));
        }
        setInheritMarker(retVal, DELETES, "delete", true);
        return retVal;
    }

    private final Element differenceElement(Element baseElement, Element derivedElement, Document diffDom,
                                            short baseRel) {
        if (baseElement == null) return null;
        boolean saveInheritsText = inheritsFromText;
        short inheritedAs = classifyDerivedElement(baseElement);
        Element retVal;
        String elementName = baseElement.getNodeName();
        String namespaceUri = DomBuilder.getNamespaceUri(baseElement);
        if (namespaceUri == null)
            retVal = diffDom.createElement(elementName);
        else
            retVal = diffDom.createElementNS(namespaceUri, elementName);

        if (baseRel != EQUALS) {
            Attr derivedAttr, baseAttr;
            String atn, aun;
            NamedNodeMap baseAttrs = baseElement.getAttributes();
            NamedNodeMap derivedAttrs = derivedElement.getAttributes();
            for (int i = 0; i < baseAttrs.getLength(); ++i) {
                // copy base attributes that differ from the derived ones
                baseAttr = (Attr) baseAttrs.item(i);
                atn = DomBuilder.getLocalName(baseAttr);
                aun = DomBuilder.getNamespaceUri(baseAttr);
                if (ERCNS.equals(aun) &&
                        "inherit".equals(atn)) {
                    // handle it in the end
                    continue;
                }
                boolean copyAttrAnyway = (ERCNS.equals(aun) &&
                        ("inherited-as".equals(atn) ||
                                "inherit-tag".equals(atn))) |
                        isXmlnsDeclaration(baseAttr); // xmlns or xmlns:...
                derivedAttr = DomBuilder.findAttributeInMapNs(derivedAttrs, aun, atn);
                if ((howRelates(baseAttr, derivedAttr) != EQUALS) || copyAttrAnyway) {
                    retVal.setAttributeNode(importAttr(baseAttr, diffDom));
                }
            }
            for (int i = 0; i < derivedAttrs.getLength(); ++i) {
                // mark derived attributes missing in the base as deleted
                derivedAttr = (Attr) derivedAttrs.item(i);
                atn = DomBuilder.getLocalName(derivedAttr);
                aun = DomBuilder.getNamespaceUri(derivedAttr);
                if ((ERCNS.equals(aun) && "inherited-as".equals(atn)) ||
                        (ERCNS.equals(aun) && "inherit-tag".equals(atn))) {
                    // this is internal tag, do not copy it
                    continue;
                }
                baseAttr = DomBuilder.findAttributeInMapNs(baseAttrs, aun, atn);
                if (baseAttr == null) {
                    Attr importedAttr = importAttr(derivedAttr, diffDom);
                    importedAttr.setNodeValue("erc:inherit=delete");
                    retVal.setAttributeNode(importedAttr);
                }
            }
            NodeMapper nm = NodeMapper.forElements(this, baseElement, derivedElement, inheritedAs);
            nm.writeDifference(retVal, diffDom, baseRel);
        }
        Attr nameAttr = findMatchingAttrOf(baseElement);
        if (nameAttr != null) {
            retVal.setAttributeNode(importAttr(nameAttr, diffDom));
        }
        if (inheritsFromText && baseRel > EXPANDS) {
            setInheritMarker(retVal, MATCHTEXT, "matchtext", true);
        } else if (baseRel > EXPANDS) {
            setInheritMarker(retVal, CORRESPONDS, "match", true);
        } else {
            // baseRel is EQUALS or EXPANDS
            setInheritMarker(retVal, EXPANDS, "expand", true);
        }
        inheritsFromText = saveInheritsText;
        return retVal;
    }

    /**
     * Writes erc:inherit=canonicalValue only when enabled and different from defaultInheritOnDiff,
     * since a marker equal to the default carries no information; otherwise any existing marker is
     * removed. Example: with the default UNRELATED, marking UNRELATED removes the attribute while
     * DELETES writes delete.
     */
    private void setInheritMarker(Element elem, short interpretedAs, String canonicalValue, boolean enable) {
        DomBuilder edb = new DomBuilder(null);
        if (enable && (defaultInheritOnDiff != interpretedAs)) {
            edb.setPrefixedAttribute(elem, "inherit", canonicalValue);
        } else {
            edb.removeAttribute(elem, "inherit");
        }
    }

    /**
     * Decides how a base element relates to a derived node. A missing derived node is EXPANDS and
     * a non-element is UNRELATED. Otherwise the namespaces must match and the derived local name
     * must equal the base's matching name or its local name.
     */
    protected final short howRelates0(Element baseElement, Node derivedNode) {
        if (derivedNode == null) return EXPANDS;
        if (derivedNode.getNodeType() != Node.ELEMENT_NODE) return UNRELATED;

        short retVal = UNRELATED;
        // The derived name may equal either the base's inherit-tag value or its real local name;
        // for example a base item with erc:inherit-tag="entry" pairs with a derived entry or item.
        String matchedName = getMatchingName(baseElement);
        String localName = DomBuilder.getLocalName(baseElement);
        String derivedName = DomBuilder.getLocalName(derivedNode);
        String baseUri = DomBuilder.getNamespaceUri(baseElement);
        String derivedUri = DomBuilder.getNamespaceUri(derivedNode);
        if (((baseUri != derivedUri) && ((baseUri == null) || !baseUri.equals(derivedUri))) ||
                (!derivedName.equals(matchedName) && !derivedName.equals(localName))) {
            retVal = UNRELATED;
        } else {
            retVal = EQUALS;
        }
        // A match made through erc:inherit-tag rather than the local name is at least EXPANDS.
        if ((retVal == EQUALS) && !matchedName.equals(localName)) retVal = EXPANDS;
        if (retVal == UNRELATED) return UNRELATED;
        // The derived element's kind decides below whether the matching-attribute values must
        // agree.
        short inheritedAs = classifyBaseElement((Element) derivedNode);

        NamedNodeMap baseAttrs = baseElement.getAttributes();
        NamedNodeMap derivedAttrs = ((Element) derivedNode).getAttributes();

        // Corrects the attribute-count test below for control attributes. On the base side only
        // erc:inherit is counted; on the derived side erc:inherit, erc:inherited-as and
        // erc:inherit-tag are counted, and namespace declarations on both sides. Example: base has
        // 3 attributes including erc:inherit, derived has 1 plain one. unmatchedAttrs = 1 - 0 = 1,
        // and 3 > 1 + 1, so the result is EXPANDS.
        int unmatchedAttrs = countInheritAttrs(baseAttrs, true) - countInheritAttrs(derivedAttrs, false);
        Attr derivedAttr, baseAttr;
        String atn, aun;
        // Each non-control derived attribute is related to the base attribute with the same
        // namespace and name and folded into retVal. One missing from the base gives UNRELATED,
        // through howRelates with a null base, and that holds for the whole element unless the
        // by-name step below changes it.
        for (int i = 0; i < derivedAttrs.getLength(); ++i) {
            derivedAttr = (Attr) derivedAttrs.item(i);
            atn = DomBuilder.getLocalName(derivedAttr);
            aun = DomBuilder.getNamespaceUri(derivedAttr);
            if (isInheritControlAttr(derivedAttr, false)) { // erc:inherit, inherited-as, inherit-tag, xmlns
                continue;
            }
            baseAttr = DomBuilder.findAttributeInMapNs(baseAttrs, aun, atn);
            short attrRel = howRelates(baseAttr, derivedAttr);
            // A base value equal to the delete marker means the base removes this attribute.
            if ((baseAttr != null) && "erc:inherit=delete".equals(baseAttr.getNodeValue())) {
                attrRel = DELETES;
            }
            retVal = combineRelations(attrRel, retVal);
        }

        // A by-name element only matches a partner whose matching attribute has the same trimmed
        // value; a base without one is UNRELATED. When the names agree but the attributes made it
        // UNRELATED, the NULL sentinel records that for the step below.
        if ((retVal != EQUALS) && (inheritedAs == IA_BYNAME)) {
            Attr baseMatchAttr = findMatchingAttr(baseAttrs);
            String baseAttrVal = baseMatchAttr == null ? null : baseMatchAttr.getNodeValue().trim();
            // IA_BYNAME means the derived element has a non-blank matching attribute, so this
            // lookup is not null here.
            String derivedAttrVal = findMatchingAttr(derivedAttrs).getNodeValue().trim();
            if (!derivedAttrVal.equals(baseAttrVal)) {
                return UNRELATED;
            } else if (retVal == UNRELATED) {
                retVal = NULL;
            }
        }

        // Covers base-only attributes the loop never visited: more non-control base attributes
        // than derived ones means the base adds some.
        if ((retVal == EQUALS) && (baseAttrs.getLength() > derivedAttrs.getLength() + unmatchedAttrs)) {
            retVal = EXPANDS;
        }
        // Classifying the base may switch inheritsFromText on for the child comparison below; it
        // is restored before returning.
        boolean saveInheritsText = inheritsFromText;
        short inherit = classifyDerivedElement(baseElement);
        // For UNRELATED or NULL the base's inherit mode decides. Example: under AUTOMATIC,
        // UNRELATED becomes CORRESPONDS; under none it stays UNRELATED, and a by-name match (NULL)
        // then becomes OVERRIDES, so the base replaces its named partner.
        if ((retVal == NULL) || (retVal == UNRELATED)) {
            short adjusted = adjustRelation(UNRELATED, inherit, false);
            retVal = ((retVal == NULL) && (adjusted == UNRELATED)) ? OVERRIDES : adjusted;
        } else {
            // NodeMapper pairs the children of both elements; otherToOwn and ownToOther hold each
            // child's partner index, or -1 when it has none.
            NodeMapper nm = NodeMapper.forElements(this, baseElement, (Element) derivedNode, inherit);
            int l = nm.otherNodes.size();
            short childRel;
            boolean decided = false;
            boolean isAddingChildren = false;
            // an unmatched child of the other element decides the relation at once
            for (int k = 0; k < l; ++k) {
                inherit = nm.otherKinds[k];
                // Ignored and vector children may stay unmatched without effect; any other derived
                // child lacking a partner settles the relation through the merge mode, with text
                // and copy children passed as scalar.
                if ((inherit != IA_IGNORED) && (inherit != IA_VECTOR) && (nm.otherToOwn[k] == -1)) {
                    retVal = adjustRelation(UNRELATED, nm.mergeMode,
                            ((inherit == IA_TEXT) || (inherit == IA_COPY)));
                    decided = true;
                    break;
                }
            }
            if (!decided) {
                l = nm.ownNodes.size();
                for (int k = 0; k < l; ++k) {
                    inherit = nm.ownKinds[k];
                    if (inherit == IA_IGNORED) continue;
                    // A matched own child adds its own relation, and once an earlier own child had
                    // no partner, a later equal or expanding child lifts retVal to CORRESPONDS. An
                    // unmatched own child counts as EXPANDS, so only matched children after it are
                    // affected.
                    if (nm.ownToOther[k] != -1) {
                        childRel = nm.ownRelations[k];
                        if (retVal < CORRESPONDS) {
                            if ((childRel == EXPANDS) || ((childRel == EQUALS) && isAddingChildren)) {
                                retVal = CORRESPONDS;
                            }
                        }
                    } else {
                        childRel = EXPANDS;
                        isAddingChildren = true;
                    }
                    retVal = combineRelations(childRel, retVal);
                    // An UNRELATED combination ends the scan and is resolved by the merge mode.
                    if (retVal == UNRELATED) {
                        retVal = adjustRelation(UNRELATED, nm.mergeMode,
                                ((inherit == IA_TEXT) || (inherit == IA_COPY)));
                        decided = true;
                        break;
                    }
                }
            }
            // Otherwise the combined relation is capped by the merge mode.
            if (!decided) {
                retVal = adjustRelation(retVal, nm.mergeMode, false);
            }
        }
        inheritsFromText = saveInheritsText;
        return retVal;
    }

    /**
     * Counts control attributes, on the base side only erc:inherit, and namespace declarations.
     */
    private int countInheritAttrs(NamedNodeMap map, boolean baseMap) {
        int retVal = 0;
        for (int i = 0; i < map.getLength(); ++i) {
            if (isInheritControlAttr((Attr) map.item(i), baseMap)) ++retVal;
        }
        return retVal;
    }

    /**
     * Namespace declarations count here on both sides, since they are no content to compare.
     */
    private static boolean isInheritControlAttr(Attr attr, boolean baseMap) {
        if (isXmlnsDeclaration(attr)) return true;
        String atn = DomBuilder.getLocalName(attr);
        String aun = DomBuilder.getNamespaceUri(attr);
        // On the base side erc:inherited-as and erc:inherit-tag are not treated as control
        // attributes, so they stay in the count.
        if (baseMap) {
            if (ERCNS.equals(aun) && "inherit".equals(atn)) return true;
        } else {
            if (ERCNS.equals(aun) &&
                    ("inherit".equals(atn) ||
                            "inherited-as".equals(atn) ||
                            "inherit-tag".equals(atn))) return true;
        }
        return false;
    }

    private static short attrRelation(Attr baseAttr, Node derivedAttr) {
        if (derivedAttr == null) return EXPANDS;
        switch (derivedAttr.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
                String baseName = DomBuilder.getLocalName(baseAttr);
                String derivedName = DomBuilder.getLocalName(derivedAttr);
                String baseNodeNs = DomBuilder.getNamespaceUri(baseAttr);
                String derivedNodeNs = DomBuilder.getNamespaceUri((Attr) derivedAttr);
                String baseNodeText = baseAttr.getNodeValue();
                String derivedNodeText = derivedAttr.getNodeValue();
                if (((baseNodeNs == derivedNodeNs) || ((baseNodeNs != null) && baseNodeNs.equals(derivedNodeNs))) &&
                        (baseName != null) && baseName.equals(derivedName)) {
                    if (isBlank(derivedNodeText)) {
                        if (isBlank(baseNodeText)) return EQUALS;
                        else return EXPANDS;
                    } else if (derivedNodeText.equals(baseNodeText)) {
                        return EQUALS;
                    } else {
                        return OVERRIDES;
                    }
                } else {
                    return UNRELATED;
                }
        }
        return UNRELATED;
    }

    /**
     * Blank derived text gives EQUALS or EXPANDS, as for attributes, and identical text gives
     * EQUALS. Base text holding the delete marker gives CORRESPONDS. Otherwise, under text
     * inheritance, base "abc" against derived "ab" is EXPANDS and against "x" UNRELATED; without
     * it any difference is OVERRIDES. A derived entity or entity reference gives OVERRIDES, and
     * other node types give UNRELATED.
     */
    private final short textRelation(Text baseText, Node derivedNode) {
        if (derivedNode == null) {
            return EXPANDS;
        }
        short retVal = UNRELATED;
        switch (derivedNode.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
                String baseStr = baseText.getNodeValue();
                String derivedStr = derivedNode.getNodeValue();
                if (isBlank(derivedStr)) {
                    if (isBlank(baseStr)) {
                        retVal = EQUALS;
                    } else {
                        retVal = EXPANDS;
                    }
                } else if (baseStr.equals(derivedStr)) {
                    retVal = EQUALS;
                } else if (isMarkedDeleted(baseText)) {
                    retVal = CORRESPONDS;
                } else if (inheritsFromText) {
                    if (baseStr.startsWith(derivedStr)) {
                        retVal = EXPANDS;
                    } else {
                        retVal = UNRELATED;
                    }
                } else {
                    retVal = OVERRIDES;
                }
                break;
            case Node.ENTITY_REFERENCE_NODE:
            case Node.ENTITY_NODE:
                retVal = OVERRIDES;
        }
        return retVal;
    }

    private static short entityReferenceRelation(EntityReference baseErn, Node derivedNode) {
        if (derivedNode == null) return EXPANDS;
        else if (baseErn.equals(derivedNode)) return EQUALS;
        else return UNRELATED;
    }

    private static short entityRelation(Entity baseEntity, Node derivedNode) {
        if (derivedNode == null) return EXPANDS;
        if (baseEntity.equals(derivedNode)) return EQUALS;
        else return UNRELATED;
    }

    private static short processingInstructionRelation(ProcessingInstruction pi, Node derivedNode) {
        if (derivedNode == null) return EXPANDS;
        if (pi.equals(derivedNode)) return EQUALS;
        else return UNRELATED;
    }

    private static short commentRelation(Comment c, Node derivedNode) {
        if (derivedNode == null) return EXPANDS;
        if (c.equals(derivedNode)) return EQUALS;
        else return UNRELATED;
    }

    private final short documentRelation(Document base, Node derived) {
        if (derived == null) return EXPANDS;
        if (derived.getNodeType() != Node.DOCUMENT_NODE) return UNRELATED;
        // Only documents compare with documents, and the result is that of their root elements.
        return howRelates0(base.getDocumentElement(), ((Document) derived).getDocumentElement());
    }

    private static short documentTypeRelation(DocumentType base, Node derived) {
        if (derived == null) return EXPANDS;
        if (base.equals(derived)) return EQUALS;
        else return UNRELATED;
    }

    private static short documentFragmentRelation(DocumentFragment base, Node derived) {
        if (derived == null) return EXPANDS;
        if (base.equals(derived)) return EQUALS;
        else return UNRELATED;
    }

    private static short notationRelation(Notation base, Node derived) {
        if (derived == null) return EXPANDS;
        if (base.equals(derived)) return EQUALS;
        else return UNRELATED;
    }

    /**
     * Caps a relation by a merge mode. AUTOMATIC turns MATCHTEXT or UNRELATED into CORRESPONDS.
     * DELETES, UNRELATED and OVERRIDES replace the relation outright. CORRESPONDS, EXPANDS and
     * EQUALS lower a looser relation to themselves but leave OVERRIDES and DELETES. Any other mode
     * leaves it unchanged. Example: UNRELATED under EXPANDS gives EXPANDS, and OVERRIDES under
     * EXPANDS stays OVERRIDES.
     */
    private short adjustRelation(short relation, short mergeMode, boolean forScalar) {
        short retVal = relation;
        // Scalar text compared under text inheritance keeps UNRELATED in AUTOMATIC and in the
        // capping modes.
        boolean isText = forScalar && inheritsFromText;
        boolean compressRelation = isText && relation == UNRELATED;
        switch (mergeMode) {
            case AUTOMATIC:
                if ((relation > CORRESPONDS) && !compressRelation) retVal = CORRESPONDS;
                break;
            case DELETES:
            case UNRELATED:
            case OVERRIDES:
                retVal = mergeMode;
                break;
            case CORRESPONDS:
            case EXPANDS:
            case EQUALS:
                if (relation > mergeMode && !compressRelation && (relation != OVERRIDES) && (relation != DELETES)) {
                    retVal = mergeMode;
                }
                break;
        }
        return retVal;
    }

    /**
     * Folds a new relation r1 into the accumulated r2, and UNRELATED on either side stays
     * UNRELATED. Examples: (EXPANDS, EQUALS) gives EXPANDS, (OVERRIDES, EXPANDS) gives
     * CORRESPONDS, (DELETES, DELETES) stays DELETES, and (CORRESPONDS, EQUALS) gives CORRESPONDS.
     * An r1 not listed, such as MATCHTEXT, leaves r2 unchanged.
     */
    private static short combineRelations(short r1, short r2) {
        short retVal = r2;
        switch (r1) {
            case DELETES:
                if (r2 == EQUALS) retVal = CORRESPONDS;
                if (r2 == EXPANDS) retVal = CORRESPONDS;
                if (r2 == OVERRIDES) retVal = CORRESPONDS;
                break;
            case EQUALS:
                if (r2 == OVERRIDES) retVal = CORRESPONDS;
                if (r2 == DELETES) retVal = CORRESPONDS;
                break;
            case EXPANDS:
                if (r2 == EQUALS) retVal = EXPANDS;
                if (r2 == OVERRIDES) retVal = CORRESPONDS;
                if (r2 == DELETES) retVal = CORRESPONDS;
                break;
            case CORRESPONDS:
                if (r2 < CORRESPONDS) retVal = CORRESPONDS;
                break;
            case OVERRIDES:
                if (r2 == EQUALS) retVal = CORRESPONDS;
                if (r2 == EXPANDS) retVal = CORRESPONDS;
                if (r2 == DELETES) retVal = CORRESPONDS;
                break;
            case UNRELATED:
                if (r2 < UNRELATED) retVal = UNRELATED;
                break;
        }
        return retVal;
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    static boolean isBlank(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); ++i) {
                if (!Character.isWhitespace(s.charAt(i))) return false;
            }
        }
        return true;
    }

    /**
     * Bracketed form used inside text nodes; isMarkedDeleted finds it anywhere in the value, while
     * attributes carry the bare erc:inherit=delete as their whole value.
     */
    private static final String erc_inherit_delete_marker = "[" + "erc:inherit=delete" + "]";

    private static void markDeleted(Node textNode) {
        // The whole text value is replaced, so the original text is lost.
        textNode.setNodeValue(erc_inherit_delete_marker);
    }

    private static boolean isMarkedDeleted(Node deletedNode) {
        String val = deletedNode.getNodeValue();
        if ((val != null) && (val.indexOf(erc_inherit_delete_marker) != -1)) return true;
        return false;
    }

    private boolean matchesMatchingName(String namespaceURI, String localName) {
        if (((namespaceURI == matchingNamespace) ||
                ((matchingNamespace != null) && matchingNamespace.equals(namespaceURI))) &&
                matchingName.equals(localName)) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the configured matching attribute by namespace and local name.
     */
    private Attr findMatchingAttr(NamedNodeMap attrs) {
        return DomBuilder.findAttributeInMapNs(attrs, matchingNamespace, matchingName);
    }

    private Attr findMatchingAttrOf(Element elm) {
        return findMatchingAttr(elm.getAttributes());
    }

    /**
     * Tests the qualified name, so a declaration is recognized by its xmlns name or prefix alone.
     */
    private static boolean isXmlnsDeclaration(Attr attr) {
        String attrName = attr.getName();
        return attrName.equals("xmlns") || attrName.startsWith("xmlns:");
    }

    /**
     * Copies a node into doc, handling attributes and elements through the helpers below and any
     * other node as a deep import; deleteInheritAttrs only applies to elements.
     */
    final Node importNodeCopy(Node n, Document doc, boolean deleteInheritAttrs) {
        if (n instanceof Attr) {
            return importAttr((Attr) n, doc);
        } else if (n instanceof Element) {
            return importElement((Element) n, doc, deleteInheritAttrs);
        } else {
            return doc.importNode(n, true);
        }
    }

    /**
     * A deep import brings the attribute's value children along; the source attribute stays in its
     * own document.
     */
    private static Attr importAttr(Attr attr, Document doc) {
        return (Attr) doc.importNode(attr, true);
    }

    /**
     * Imports the whole subtree, and when asked removes erc:inherit from the copy's root only.
     */
    private static Element importElement(Element e, Document doc, boolean deleteInheritAttrs) {
        Element retVal = (Element) doc.importNode(e, true);
        if (deleteInheritAttrs) {
            DomBuilder.removeAttributeNs(retVal, ERCNS, "inherit");
        }
        return retVal;
    }

    private void removeDeletedChildren(Element from) {
        Element e = from;
        NodeList children = e.getChildNodes();
        List childElements = new ArrayList();
        Node child;
        for (int i = 0; i < children.getLength(); ++i) {
            child = children.item(i);
            if (child instanceof Element) {
                childElements.add(child);
            }
        }
        int l = childElements.size();
        Element childElement;
        for (int i = 0; i < l; ++i) {
            childElement = (Element) childElements.get(i);
            short inheritedAs = classifyBaseElement(childElement);
            if (inheritedAs == DELETES) {
                removeElement(childElement);
            } else {
                removeDeletedChildren(childElement);
            }
        }
    }

    /**
     * These static methods give same-package code access to this class's private helpers for a
     * given instance; those that keep no state do not read op.
     */
    static Attr findMatchingAttrFor(XOperator op, Element e) {
        return op.findMatchingAttrOf(e);
    }

    static short adjustRelationFor(XOperator op, short relation, short mergeMode, boolean forScalar) {
        return op.adjustRelation(relation, mergeMode, forScalar);
    }

    static short combineRelationsFor(XOperator op, short r1, short r2) {
        return combineRelations(r1, r2);
    }

    static void markDeletedFor(XOperator op, Node t) {
        markDeleted(t);
    }

    static Element deleteElementFor(XOperator op, Element elm, Element baseElement, Document diffDom) {
        return op.deleteElement(baseElement, diffDom);
    }

    static boolean isMarkedDeletedFor(XOperator op, Node t) {
        return isMarkedDeleted(t);
    }
}
