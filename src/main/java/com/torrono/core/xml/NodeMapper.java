package com.torrono.core.xml;

import com.prireren.util.xml.XmlRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * calculates the best match of nodes in "own" in relation to nodes in "other"
 */
final class NodeMapper {
	/** further specification of the operation as given by the caller */
	XOperator operator;
	/** merge mode given by the caller */
	short mergeMode;

	
	/**
	 * @param operator the operator describing the current operation
	 * @param own the element with the "new" content
	 * @param other the element with the "old" content
	 * @return a NodeMapper object that accepts both elements for construction; doesn't return null
	 */
	static NodeMapper forElements(XOperator operator, Element own, Element other, short mergeMode) {
		// cache the mappers per pair of elements if the operator has a cache
		if (operator.cache == null) return new NodeMapper(operator, own, other, mergeMode);
		
		HashMap mappers;
		NodeMapper mapper;
		if ((mappers = (HashMap)operator.cache.get(own)) == null) {
			mappers = new HashMap();
			operator.cache.put(own, mappers);
		}
		if ((mapper = (NodeMapper)mappers.get(other)) == null) {
			mapper = new NodeMapper(operator, own, other, mergeMode);
			mappers.put(other, mapper);
		}
		return mapper;
	}

	
	/**
	 * ownNodes holds the child nodes of the own element without the blank text nodes;
	 * ownTexts holds for each of these nodes the blank text node directly before it (or null),
	 * plus a last entry for a blank text node at the end
	 */
	ArrayList ownNodes;
	private ArrayList ownTexts;
	/**
	 * the kind of an own node
	 * <DL>
	 * <DT>1 (IA_PLAIN)</DT><DD>element not matched by key attribute or name</DD>
	 * <DT>2 (IA_BYNAME)</DT><DD>element matched by key attribute</DD>
	 * <DT>3 (IA_SCALAR)</DT><DD>element matched by name (nameKeyIndex)</DD>
	 * <DT>4 (IA_VECTOR)</DT><DD>element matched by name (tagKeyIndex)</DD>
	 * <DT>5 (IA_TEXT)</DT><DD>text-like node</DD>
	 * <DT>6 (IA_COPY)</DT><DD>pi-like node</DD>
	 * <DT>9 (IA_IGNORED)</DT><DD>any other node</DD>
	 * </DL>  
	 */
	short[] ownKinds;
	/** gives index of the "other" node that this "own" node matches, or -1 if no node matches */
	int[] ownToOther;
	/** gives relation of the matched ("own", "other") pair */
	short[] ownRelations;
	/** same as their "own" equivalents, but now relate to the "other" node set */
	ArrayList otherNodes;
	private ArrayList otherTexts;
	/**
	 * kinds of the other nodes; for elements as given by the operator's classifyBaseElement
	 */ 
	short[] otherKinds;
	/** gives index of the "own" node that this "other" node matches, or -1 if no node matches */
	int[] otherToOwn;
	/**
	 * a group of three HashMaps to allow quick matching of own elements by key;
	 * each maps a key built from namespace, name and possibly key attribute value
	 * to the index of the other node
	 */
	private HashMap attrKeyIndex, nameKeyIndex, tagKeyIndex;


	private NodeMapper(XOperator operator, Element own, Element other, short mergeMode) {
		this.operator = operator;
		this.mergeMode = mergeMode;
		// collectOther must run first: it creates otherToOwn and the three key indexes, which
		// collectOwn reads and fills while matching.
		collectOther(other);
		collectOwn(own);
		matchNodes();
	}


	private void collectOwn(Element own) {
		// build node list and text list
		NodeList children = own.getChildNodes();
		ownTexts = new ArrayList(children.getLength());;
		ownNodes = new ArrayList(children.getLength());
		Node pendingText = null;		
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// blank text nodes are not collected as nodes; the last one is kept as text before the next node
			if (child instanceof Text && XOperator.isBlank(child.getNodeValue())
					&& (i != 0 || children.getLength() != 1)) {
				pendingText = child;
			} else {
				ownNodes.add(child);
				ownTexts.add(pendingText);
				pendingText = null;
			}
		}
		// ownTexts therefore always has ownNodes.size() + 1 entries; entry k is the blank text
		// before node k, and the last entry is the trailing blank text.
		ownTexts.add(pendingText);	// ... a last pending text node

		// build arrays and fill them from own (will be matched into other)		
		int l = ownNodes.size();
		ownKinds = new short[l];
		ownToOther = new int[l];
		ownRelations = new short[l];

		for (int i = 0; i < l; i++) {
			Node ownChild = (Node)ownNodes.get(i);
			// Must be set explicitly, because the array starts at 0, which is a valid other index.
			ownToOther[i] = -1;
			
			switch (ownChild.getNodeType()) {
			case Node.ELEMENT_NODE:
				short kind = XOperator.IA_PLAIN;
				Integer otherPos = null;
				String baseName, elemName;
				baseName = XOperator.getMatchingName((Element)ownChild);
				elemName = DomBuilder.getLocalName((Element)ownChild);
				// if this name differs from the matching name, try it as well when the latter didn't match
				boolean oddName = !elemName.equals(baseName);
				String nspUri = DomBuilder.getNamespaceUri(ownChild);
				// try match by key attribute
				Attr key = XOperator.findMatchingAttrFor(operator,(Element)ownChild);
				if (key != null) {
					// The value is trimmed here and when indexing other, so surrounding whitespace
					// doesn't prevent a key match.
					String uuid = key.getNodeValue().trim();
					if ((otherPos = (Integer)attrKeyIndex.get(nspUri + ":" + baseName + "@" + uuid)) == null
							&& oddName) {		
						otherPos = (Integer)attrKeyIndex.get(nspUri + ":" + elemName + "@" + uuid);					
					}
					if (otherPos != null)
						kind = XOperator.IA_BYNAME;
				}
				// try match by name, if above didn't match
				if (otherPos == null) {
					// The tag index is tried before the name index, so an element matched by tag
					// gets kind 4 even if a name entry also exists.
					if ((otherPos = (Integer)tagKeyIndex.get(nspUri + ":" + baseName)) == null
							&& oddName) {
						otherPos = (Integer)tagKeyIndex.get(nspUri + ":" + elemName);
					}
					if (otherPos != null)
						kind = XOperator.IA_VECTOR;
				}
				// try match by name, if above didn't match
				if (otherPos == null) {
					if ((otherPos = (Integer)nameKeyIndex.get(nspUri + ":" + baseName)) == null
							&& oddName) {
						otherPos = (Integer)nameKeyIndex.get(nspUri + ":" + elemName);
					}
					if (otherPos != null)
						kind = XOperator.IA_SCALAR;
				}
				if (otherPos != null) {
					int otherNode = otherPos.intValue();
					ownToOther[i] = otherNode;
					short rel = operator.howRelates(ownChild, (Node)otherNodes.get(otherNode));
					// elements matched by key are never treated as unrelated
					if (rel == XOperator.UNRELATED)
						rel = XOperator.CORRESPONDS;
					ownRelations[i] = rel;
					// Key-matched other nodes have kinds 2 to 4, which matchNodes never touches,
					// so its releasing of assignments can't undo this match.
					otherToOwn[otherNode] = i;
				}
				ownKinds[i] = kind;
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.ENTITY_REFERENCE_NODE:
			case Node.ENTITY_NODE:
				ownKinds[i] = XOperator.IA_TEXT;
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.NOTATION_NODE:
				ownKinds[i] = XOperator.IA_COPY;
				break;
			default:
				ownKinds[i] = XOperator.IA_IGNORED;
			}
		}
	}


	private void collectOther(Element other) {
		// build node list and text list (see description in method for own)
		NodeList children = other.getChildNodes();
		otherTexts = new ArrayList(children.getLength());;
		otherNodes = new ArrayList(children.getLength());
		Node pendingText = null;		
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// blank text nodes are not collected as nodes; the last one is kept as text before the next node
			if (child instanceof Text && XOperator.isBlank(child.getNodeValue())
					&& (i != 0 || children.getLength() != 1)) {
				pendingText = child;
			} else {
				otherNodes.add(child);
				otherTexts.add(pendingText);
				pendingText = null;
			}			
		}
		otherTexts.add(pendingText);	// ... a last pending text node

		// build arrays and fill them from other; also fill the three HashMaps
		int l = otherNodes.size();
		otherKinds = new short[l];
		otherToOwn = new int[l];
		
		attrKeyIndex = new HashMap(l);
		nameKeyIndex = new HashMap(l);
		tagKeyIndex = new HashMap(l);
		for (int i = 0; i < l; i++) {
			Node otherChild = (Node)otherNodes.get(i);
			// Must be set explicitly, because the array starts at 0, which is a valid own index.
			otherToOwn[i] = -1;
			
			switch (otherChild.getNodeType()) {
			case Node.ELEMENT_NODE:
				short kind = operator.classifyBaseElement((Element)otherChild);
				otherKinds[i] = kind;
				String elemName = null;
				String nspUri = null;
				// Kind 1 elements are not put in any index, so their name and namespace are not
				// needed.
				if (kind != XOperator.IA_PLAIN) {
					elemName = DomBuilder.getLocalName(otherChild);
					nspUri = DomBuilder.getNamespaceUri(otherChild);
				}
				
				// If several other elements give the same key, the later put replaces the earlier,
				// so the last such element is the one found.
				Integer otherPos = new Integer(i);
				switch (kind) {
				case XOperator.IA_BYNAME:
					// keyed by namespace, name and key attribute value
					String uuid = XOperator.findMatchingAttrFor(operator,(Element)otherChild).getNodeValue();
					attrKeyIndex.put(nspUri + ":" + elemName + "@" + uuid.trim(), otherPos);
					break;
				case XOperator.IA_SCALAR:
					// keyed by namespace and name
					nameKeyIndex.put(nspUri + ":" + elemName, otherPos);
					break;
				case XOperator.IA_VECTOR:
					// keyed by namespace and name
					tagKeyIndex.put(nspUri + ":" + elemName, otherPos);
					break;
				}
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.ENTITY_REFERENCE_NODE:
			case Node.ENTITY_NODE:
				otherKinds[i] = XOperator.IA_TEXT;
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.NOTATION_NODE:
				otherKinds[i] = XOperator.IA_COPY;
				break;
			default:
				otherKinds[i] = XOperator.IA_IGNORED;
			}
		}
	}


	private void matchNodes() {
		// In merge modes up to EXPANDS only the key and name matches from collectOwn are kept; there is
		// no positional matching.
		if (mergeMode <= XOperator.EXPANDS) return;
		// relations found here, indexed by the position of the other node
		short otherRelations[] = new short[otherNodes.size()];
		int start = 0;
		for (int ownPos = 0; ownPos < ownNodes.size(); ownPos++) {
			// only own nodes of kinds 1, 5 and 6 are matched here
			short kind = ownKinds[ownPos];
			if (kind != XOperator.IA_PLAIN
					&& kind != XOperator.IA_TEXT
					&& kind != XOperator.IA_COPY) continue;

			Node ownNode = (Node)ownNodes.get(ownPos);
			boolean firstMatchable = true;

			// find a free other node that relates to this own node
			for (int otherPos = nextMatchable(start); otherPos < otherNodes.size();
						otherPos = nextMatchable(otherPos + 1)) {
				// after an unrelated free node, the following matchable nodes must be free as well
				XmlRuntimeException.check(!firstMatchable || otherToOwn[otherPos] == -1, this,
						"internal mapping error 1");
				// Other nodes that are already taken are passed over here without asking the
				// operator.
				if (otherToOwn[otherPos] == -1) {
					Node otherNode = (Node)otherNodes.get(otherPos);
					// find out if kind and data matches
					short rel = operator.howRelates(ownNode, otherNode);
					if (rel != XOperator.UNRELATED) {
						// the first free node was matched, so later searches start after it
						if (firstMatchable)
							start = otherPos + 1;
						otherToOwn[otherPos] = ownPos;
						otherRelations[otherPos] = rel;
						// release all following assignments so they can be matched again
						for (int i = nextMatchable(otherPos + 1); i < otherNodes.size(); i = nextMatchable(i + 1)) {
							// Released nodes have no entry in ownToOther yet, so releasing them
							// needs no further cleanup; this keeps the matches in document order.
							otherToOwn[i] = -1;
						}
						break;
					} else {
						// only merge mode CORRESPONDS looks past an unrelated free node
						if (mergeMode != XOperator.CORRESPONDS) break;
					}
					// This is reached only for a free unrelated node in merge mode CORRESPONDS.
					firstMatchable = false;
				}
			}
		}
		// update ownToOther and ownRelations according to the assignments just made
		for (int i = 0; i < otherNodes.size(); i++) {
			int own;
			// The first other index assigned to an own node wins.
			if ((own = otherToOwn[i]) != -1 && ownToOther[own] == -1) {
				ownToOther[own] = i;
				ownRelations[own] = otherRelations[i];
			}
		}
	}


	/**
	 * Determines the relation of own and other, starting from the given relation
	 */
	final short computeRelation(short rel) {
		// an unmatched other node of a relevant kind makes own and other unrelated
		for (int j = 0; j < otherNodes.size(); j++) {
			short kind;
			// Any unmatched other node of a kind other than 4 or 9 makes the whole result
			// unrelated before any own node is looked at.
			if ((kind = otherKinds[j]) != XOperator.IA_IGNORED
					&& kind != XOperator.IA_VECTOR
					&& otherToOwn[j] == -1)
				return XOperator.adjustRelationFor(operator, XOperator.UNRELATED,
						mergeMode, kind == XOperator.IA_TEXT
								|| kind == XOperator.IA_COPY);
		}		
		// do everything else in terms of own
		boolean reversable = false;
		for (int i = 0; i < ownNodes.size(); i++) {
			short kind;
			if ((kind = ownKinds[i]) != XOperator.IA_IGNORED) {
				// combine the relation of each own node into the overall relation;
				// unmatched own nodes count as EXPANDS
				short f = 0;				
				if (ownToOther[i] != -1) {
					f = ownRelations[i];
					// A matched own node with relation EXPANDS, or EQUALS after an unmatched
					// own node, lifts rel to at least CORRESPONDS before combining.
					if (rel < XOperator.CORRESPONDS
									&& (f == XOperator.EXPANDS								
											|| f == XOperator.EQUALS && reversable))
						rel = XOperator.CORRESPONDS;
				} else {
					f = XOperator.EXPANDS;
					reversable = true;
				}
				rel = XOperator.combineRelationsFor(operator, f, rel);
				// The scan stops at the first own node whose combination gives UNRELATED.
				if (rel == XOperator.UNRELATED) 
					return XOperator.adjustRelationFor(operator, XOperator.UNRELATED, mergeMode,
							kind == XOperator.IA_TEXT
									|| kind == XOperator.IA_COPY);
			}
		}
		rel = XOperator.adjustRelationFor(operator, rel, mergeMode, false);		
		return rel;	
	}


	/**
	 * Computes difference of own and other and writes result to <em>diffRoot</em>
	 */
	final void writeDifference(Element diffRoot, Document cacheDoc, short mixDir) {
		int deleted = 0;
		for (int i = 0; i < ownNodes.size(); i++) {
			// skip nodes of kind 9
			short kind;
			if ((kind = ownKinds[i]) == XOperator.IA_IGNORED) continue;

			// Unmatched other nodes that come before the other node matched to own position i are
			// written first, so deleted and own nodes keep document order.
			deleted = insertUnmatched(diffRoot, cacheDoc, i, deleted);
			
			Node ownNode = (Node)ownNodes.get(i);
			Node otherNode = null;
			short rel = XOperator.EXPANDS;
			int matchedBy;
			if ((matchedBy = ownToOther[i]) != -1) {
				rel = ownRelations[i];
				otherNode = (Node)otherNodes.get(matchedBy);	
			}
			Node diffNode = null;
			if (ownNode instanceof Element && (otherNode == null || otherNode instanceof Element)) {
				// always use difference0 of operator
				diffNode = operator.difference0((Element)ownNode, (Element)otherNode, cacheDoc, rel);
			} else {
				// A non-element own node is copied unless its relation is EQUALS in a mix direction of
				// EXPANDS or less.
				if (rel != XOperator.EQUALS || mixDir > XOperator.EXPANDS)
					diffNode = operator.importNodeCopy(ownNode, cacheDoc, false);
			}
			// in modes up to EXPANDS, matched nodes give no difference node
			if (mixDir <= XOperator.EXPANDS && otherNode != null) diffNode = null;
			if (diffNode != null) { 
				appendWithOwnTexts(diffRoot, cacheDoc, diffNode, i);
			}
		}
		// after finishing all own nodes, provide for remaining other nodes
		insertUnmatched(diffRoot, cacheDoc, ownNodes.size(), deleted);		
		// also append last text if already containing something
		Node t;
		// The trailing blank text is written only if something else was written, so an empty
		// result gets no children.
		if ((t = (Node)ownTexts.get(ownNodes.size())) != null
				&& diffRoot.hasChildNodes()) {
			diffRoot.appendChild(cacheDoc.importNode(t, false));
		}
	}


	/**
	 * writes the unmatched other nodes before own position <em>i</em> as deleted nodes,
	 * starting at other position <em>deleted</em>; returns the next other position
	 */
	private int insertUnmatched(Element diffRoot, Document cache, int i, int deleted) {
		// deleted is a cursor over other positions that carries across calls, so each other node
		// is handled at most once and in order.
		while (deleted < otherNodes.size()) {
			int k = deleted;
			// stop at other nodes matched at or after own position i
			if (otherToOwn[k] >= i) break;
			deleted++;
			short kind;
			// Other nodes of kinds 4, 6 and 9 are never written as deleted.
			if ((kind = otherKinds[k]) == XOperator.IA_IGNORED
					|| (kind == XOperator.IA_VECTOR)
					|| kind == XOperator.IA_COPY)
				continue;
			// skip matched nodes
			if (otherToOwn[k] != -1) continue;
			Node otherNode;
			if (kind == XOperator.IA_TEXT) {
				// unmatched text is written as an empty text node marked deleted
				otherNode = cache.createTextNode("");
				XOperator.markDeletedFor(operator, otherNode);
			} else {
				otherNode = (Node)otherNodes.get(k);
				otherNode = XOperator.deleteElementFor(operator, null, (Element)otherNode, cache);
			}
			appendWithOtherTexts(diffRoot, cache, otherNode, k);
		}
		return deleted;
	}


	/**
	 * Computes addition of own and other and writes result to <em>addRoot</em>
	 */
	final void writeAddition(Element addRoot, Document cacheDoc) {
		int deleted = 0;
		for (int i = 0; i < ownNodes.size(); i++) {
			short kind = ownKinds[i];			
			deleted = appendUnmatched(addRoot, cacheDoc, i, deleted);

			Node ownNode = (Node)ownNodes.get(i);
			Node otherNode = null;
			short rel = XOperator.EXPANDS;
			int matchedBy;
			if ((matchedBy = ownToOther[i]) != -1) {
				rel = ownRelations[i];
				otherNode = (Node)otherNodes.get(matchedBy);
			}
			if (ownNode instanceof Element && (otherNode == null || otherNode instanceof Element)) {
				Element[] addElems;
				// A null or empty result adds nothing; only the first element gets the own blank
				// text before it.
				if ((addElems = operator.addition0((Element)ownNode, (Element)otherNode, cacheDoc, rel)) != null) {
					if (addElems.length != 0) {
						appendWithOwnTexts(addRoot, cacheDoc, addElems[0], i);
						for (int j = 1; j < addElems.length; j++) {
							addRoot.appendChild(addElems[j]);
						}
					}
				}
			} else {
				if (rel == XOperator.UNRELATED && matchedBy != -1) {
					Node otherCopy = (Node)otherNode;
					otherCopy = operator.importNodeCopy(otherCopy, cacheDoc, true);					
					appendWithOtherTexts(addRoot, cacheDoc, otherCopy, matchedBy);
				}
			// Text-like own nodes marked as deleted are left out; every other non-element own node
			// is copied.
			if (kind != XOperator.IA_TEXT
					|| !XOperator.isMarkedDeletedFor(operator, ownNode))
				appendWithOwnTexts(addRoot, cacheDoc, operator.importNodeCopy(ownNode, cacheDoc, false), i);
			}
		}
		appendUnmatched(addRoot, cacheDoc, ownNodes.size(), deleted);		
		// also append last text if already containing something
		Node t;
		if ((t = (Node)ownTexts.get(ownNodes.size())) != null
				&& addRoot.hasChildNodes()) {
			addRoot.appendChild(cacheDoc.importNode(t, false));
		}
	}


	/**
	 * appends copies of the unmatched other nodes before own position <em>i</em>,
	 * starting at other position <em>deleted</em>; returns the next other position
	 */
	private int appendUnmatched(Element addRoot, Document cache, int i, int deleted) {
		while (deleted < otherNodes.size()) {
			int k = deleted;
			// stop at other nodes matched at or after own position i
			if (otherToOwn[k] >= i) break;
			deleted++;
			short kind;
			// Unlike insertUnmatched, unmatched kind 6 nodes are kept here.
			if ((kind = otherKinds[k]) == XOperator.IA_IGNORED
					|| kind == XOperator.IA_VECTOR)
				continue;
			// skip matched nodes
			if (otherToOwn[k] != -1) continue;
			Node otherNode;
			otherNode = (Node)otherNodes.get(k);
			otherNode = operator.importNodeCopy(otherNode, cache, true);
			appendWithOtherTexts(addRoot, cache, otherNode, k);
		}
		return deleted;
	}


	/**
	 * returns the first index from <em>j</em> on whose other node is of kind 1, 5 or 6,
	 * or the number of other nodes if there is none
	 */
	private int nextMatchable(int j) {
		short kind;
		// Other nodes of kinds 2, 3, 4 and 9 are never matched by position; they can only be
		// matched by key or name.
		while (j < otherNodes.size()
				&& ((kind = otherKinds[j]) != XOperator.IA_PLAIN
						&& kind != XOperator.IA_TEXT
						&& kind != XOperator.IA_COPY)) j++; 
		return j;
	}


	private void appendWithOwnTexts(Element parent, Document doc, Node child, int k) {
		// don't append if child is null;
		// otherwise add the own text at k before the child
		if (child != null) {
			Node text;
			if ((text = (Node)ownTexts.get(k)) != null) {
				parent.appendChild(doc.importNode(text, false));
			}
			parent.appendChild(child);
		}
	}


	private void appendWithOtherTexts(Element parent, Document doc, Node child, int k) {
		// like corresponding appendWithOwnTexts, but use other texts
		if (child != null) {
			Node text;
			if ((text = (Node)otherTexts.get(k)) != null) {
				parent.appendChild(doc.importNode(text, false));
			}
			parent.appendChild(child);
		}
	}

}
