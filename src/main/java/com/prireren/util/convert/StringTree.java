package com.prireren.util.convert;

import com.torrono.util.convert.TreeParser;
import com.prireren.util.debug.ExceptionHelper;
import com.prireren.util.io.IoUtils;
import com.prireren.util.io.ObjectCharWriter;
import com.prireren.util.reflect.DeepEquals;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Immutable tree whose nodes are either leaves holding a String or inner nodes
 * holding an array of child StringTrees.
 * <p>
 * In the text form, children are enclosed in <code>{</code> and <code>}</code> and
 * leaves are separated by <code>;</code>. The characters <code>{ } ; \</code> and
 * whitespace can be escaped with a preceding backslash. Whitespace inside a word is
 * kept, whitespace before and after a word is dropped.
 * <p>
 * The toString() method returns this text form.
 */
public final class StringTree implements TreeParser, Cloneable {
	/**
	 * NODE_KIND and LEAVES_KIND share bit 2 (6 & 2 == 2), so the masked tests in isNode() and
	 * isNodeOfSize() hold for either kind.
	 */
	private static int LEAF_KIND = 1;

	private static int NODE_KIND = 2;

	private static int LEAVES_KIND = 6;

	private static char OPEN_BRACE = '{';

	private static char CLOSE_BRACE = '}';

	private static char SEMICOLON = ';';

	private static char BACKSLASH = '\\';

	/**
	 * Used only to list the escapable characters in a parse error message.
	 */
	private static final String SPECIAL_CHARS = new String(new char[]
		{
		OPEN_BRACE,
			CLOSE_BRACE,
			SEMICOLON,
			BACKSLASH
		});
	
	private static final char STRUCTURAL_CHARS[] = new char[]
		{
			OPEN_BRACE,
			CLOSE_BRACE,
			SEMICOLON
		};

	private static final int STATE_START = 0;

	private static final int STATE_WORD = 1;

	private static final int STATE_ESCAPED = 2;

	private static final StringTreeConverter CODEC = new ArrayConverter(String.class);
	static {
		ConverterRegistry.register(StringTree.class, new StringValueConverter());
	}

	private static final StringTree[] NO_CHILDREN = new StringTree[]{};

	/**
	 * This tree and the arrays below are shared by many trees, so none may be modified; children()
	 * hands out only an unmodifiable view.
	 */
	private static final StringTree EMPTY_TREE = new StringTree(new StringTree[]{});

	private static final StringTree[] SINGLE_EMPTY = new StringTree[]{new StringTree("")};

	private static final StringTree[] SINGLE_SPACE = new StringTree[]{new StringTree(" ")};

	private static final StringTree[] SINGLE_NEWLINE = new StringTree[]{new StringTree("\n")};

	/**
	 * Transient because writeObject() and readObject() carry the tree as its text form.
	 */
	private transient Object value;

	/**
	 * 0 means not yet computed; every setValue() resets it.
	 */
	private int hashCache;

	/** Creates a leaf holding the empty String. */
	public StringTree() {
		this("");
	}

	/** Creates a leaf holding the given String. A null input throws a NullPointerException. */
	public StringTree(String s) {
		if (s == null) {
			throw new NullPointerException("can not wrap null");
		}
		setValue(s);
	}

	private StringTree(String[] value) {
		if (value == null) {
			throw new NullPointerException("can not wrap null");
		}
		StringTree[] children = new StringTree[value.length];
		for (int i = 0; i < value.length; ++i) {
			children[i] = new StringTree(value[i]);
		}
		setValue(children);
	}

	public StringTree(StringTree[] list) {
		if (list == null) {
			throw new NullPointerException("can not wrap null");
		}
		// A copy, so later changes to the caller's array don't reach the tree.
		setValue((StringTree[]) list.clone());
	}

	/**
	 * A single String becomes a leaf and a single StringTree a one-child node. Used at end of
	 * input, so top-level "a" parses to a leaf.
	 */
	private StringTree(List list, boolean openCurlys) {
		if (list == null) {
			return;
		}
		int size = list.size();
		if (1 == size) {
			Object child = list.get(0);
			setValue(child instanceof String ? child : new StringTree[]
				{(StringTree) child});
		}
		else {
			StringTree[] children = new StringTree[size];
			for (int i = 0; i < size; ++i) {
				Object child = list.get(i);
				children[i] = child instanceof StringTree ? (StringTree) child : new StringTree((String) child);
			}
			setValue(children);
		}
	}

	/**
	 * readTree() reaches this one at '}' because its argument is an ArrayList; here a single
	 * String becomes a one-child node, so "{a}" stays a node holding leaf "a".
	 */
	private StringTree(ArrayList list) {
		switch (list.size()) {
			case 0:
				{
					setValue(NO_CHILDREN);
				}
				break;
			case 1:
				{
					Object child = list.get(0);
					if (child instanceof String) {
						String s = (String) child;
						switch (s.length()) {
							case 0:
								// Common one-character words reuse the shared arrays instead of
								// allocating.
								setValue(SINGLE_EMPTY);
								break;
							case 1:
								switch (s.charAt(0)) {
									case ' ':
										setValue(SINGLE_SPACE);
										break;
									case '\n':
										setValue(SINGLE_NEWLINE);
										break;
									default:
										setValue(new StringTree[]
											{new StringTree((String) child)});
										break;
								}
								break;
							default:
								setValue(new StringTree[]
									{new StringTree((String) child)});
						}
					}
					else {
						setValue(new StringTree[]
							{(StringTree) child});
					}
				}
				break;
			default:
				{
					StringTree[] children = new StringTree[list.size()];
					for (int i = 0; i < children.length; ++i) {
						Object child = list.get(i);
						children[i] = child instanceof StringTree ? (StringTree) child : new StringTree((String) child);
					}
					setValue(children);
					break;
				}
		}
		if (value instanceof String || value instanceof StringTree[]) {
			return;
		}
		throw new IllegalArgumentException(list.size() + " " + ((String) list.get(0)).length()	+ " "
				+ (value == null ? "NULL" : value.getClass().toString()));
	}

	private StringTree(List list) {
		this(list, true);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.torrono.util.convert.TreeParser#parse(java.lang.String)
     */
	public final TreeParser parse(String text) {
        return parse2(text);
    }

	/**
	 * Computes the kind of this node.
	 * @param deep true to skip checking whether all children are leaves.
	 * @param size if not null, receives the number of children of a non-leaf node.
	 * @return LEAF_KIND, NODE_KIND or LEAVES_KIND
	 */
	final short kindOf(boolean deep, int[] size) {
		// An empty child array skips the loop below and counts as LEAVES_KIND.
		if (value instanceof String) {
			return (short) LEAF_KIND;
		}
		StringTree[] children = (StringTree[]) value;
		if (size != null) {
			size[0] = children.length;
		}
		// deep skips the scan of children, so it never yields LEAVES_KIND.
		if (deep) {
			return (short) NODE_KIND;
		}
		for (int i = 0; i < children.length; ++i) {
			if (!children[i].isLeaf()) {
				return (short) NODE_KIND;
			}
		}
		return (short) LEAVES_KIND;
	}

	private short kindOfDeep(boolean deep) {
		return kindOf(true, null);
	}

	private short kindOfCounted(int[] size) {
		return kindOf(false, size);
	}

	private short kindShallow() {
		return kindOf(false, null);
	}

	/** Return true if this node is a leaf. */
	public final boolean isLeaf() {
		return LEAF_KIND == kindOfDeep(true);
	}

	/** Return true if this node is not a leaf. */
	public final boolean isNode() {
		return NODE_KIND == (NODE_KIND & kindOfDeep(true));
	}

	/** Return true if this node is not a leaf and has that many children. */
	private boolean isNodeOfSize(int size) {
		int[] nodeSize = new int[1];
		return NODE_KIND == (NODE_KIND & kindOf(true, nodeSize)) && size == nodeSize[0];
	}

	/** Return true if this node is a flat node that is composed of only leaves or is empty. */
	public final boolean isLeaves() {
		return LEAVES_KIND == kindShallow();
	}

	/** Return true if this node is a flat node of that size and composed of only leaves. */
	private boolean isLeavesOfSize(int size) {
		int[] leavesSize = new int[1];
		return LEAVES_KIND == kindOfCounted(leavesSize) && size == leavesSize[0];
	}

	/**
	 * Return the value of this leaf as a String, or null if this is not a leaf.
	 * The converse operation is the constructor: <code>new StringTree(leaf_value)</code>.
	 */
	public final String leafValue() {
		return value instanceof String ? (String) value : null;
	}

	/**
     * Returns this StringTree's children as an unmodifiable list.
     * 
     * If this StringTree object is a leaf then
     * there are no children, and null is returned.
     * 
     * @return list of this StringTree's children
     */
	public final List children() {
		return value instanceof StringTree[] ? Collections.unmodifiableList(Arrays.asList((StringTree[]) value)) : null;
	}

	/** Decode this StringTree as an array of String. */
	private String[] toStringArray() {
		// CODEC only sees flat nodes; anything else gives null.
		return isLeaves() ? (String[]) CODEC.decode(this) : null;
	}

	/** Number of children of this node. */
	public final int size() { 
	    // Throws ClassCastException on a leaf, as do leafValueAt() and childAt().
	    return ((StringTree[]) value).length;
	}

	/** Value of <em>n</em>th-child if this node is flat and contains only leaves. */
	public final String leafValueAt(int index) {
		// Gives null when that child is not a leaf.
		return ((StringTree[]) value)[index].leafValue();
	}

	/** Indexed access to this StringTree's children. */
	public final StringTree childAt(int index) {
		return ((StringTree[]) value)[index];
	}

	/**
	 * Each parse gets fresh scratch state: the last-char slot, the word and spaces builders, and
	 * the per-depth list stack.
	 */
	private static StringTree read(Reader reader) {
		return reader == null
			? null
			: readTree(reader, new char[1], true, new CharBuilder(), new CharBuilder(), 0, new ArrayList());
	}
	
	/**
     * Parse a String into a StringTree.
     * 
     * @param   text the text to parse.
     * @return  the parsed object; else null if <code>text</code> is null.
     */
	public static StringTree parse2(String text) {
		return text == null ? null : read(IoUtils.toReader(text, null, true));
	}

	private static boolean isSpecial(char c) {
		switch (c) {
			case '{':
			case '}':
			case ';':
			case '\\':
				return true;
			default:
				return false;
		}
	}

	/**
	 * The switch answers common characters fast; the fallback catches any other Unicode
	 * whitespace.
	 */
	private static boolean isSpecialOrWhitespace(char c) {
		switch (c) {
			case '{':
			case '}':
			case ';':
			case '\\':
			case ' ':
			case '\t':
			case '\n':
			case '\r':
				return true;
		}
		return isSpecial(c) || Character.isWhitespace(c);
	}

	private static boolean isStructural(char c) {
		switch (c) {
			case '{':
			case '}':
			case ';':
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only a leaf reads the flag, and a root leaf gets false, so it never ends with ';'.
	 */
	private void writeTo(Writer writer) {
		this
			.writeNode(
				writer,
				isLeaf()
					? false
					: 1 < children().size() && ((StringTree) children().get(1)).isLeaf());
	}

	private String formatString() {
		// An empty leaf would otherwise print as ";" through writeNode().
		if (isLeaf() && 0 == leafValue().length()) {
			return "";
		}
		CharArrayWriter writer = new CharArrayWriter();
		writeTo(writer);
		return writer.toString();
	}

	private String truncatedString(int max) {
		String whole = this.toString();
		// E.g. a 100-char text becomes its first 64 chars plus "...", 67 in all.
		if (max < whole.length()) {
			return whole.substring(0, max) + "...";
		}
		return whole;
	}

	/**
	 * Returns the first 64 characters of <code>toString()</code>,
	 * followed by "..." if the text is longer.
	 */
	public final String toTruncatedString() {
		return truncatedString(64);
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Default fields first, then the text form; readObject() reads them in the same order.
		stream.defaultWriteObject();
		Writer out = new ObjectCharWriter(stream);
		writeTo(out);
		out.close();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// The text written by writeObject() is parsed back after the default fields.
		Object val = read(IoUtils.toReader(stream, null, true)).value;

		// copied from setValue()
		if (val instanceof String || val instanceof StringTree[]) {
			value = val;
			// Drops the deserialized cached hash so it is recomputed from the parsed value.
			hashCache = 0;
		}
		else {
			throw new IllegalArgumentException("wrapped value must be a String or a StringTree[] (was: "
					+ (val == null ? "null" : val.getClass().getName()) + ")");
		}
	}

	public final boolean equals(Object other) {
		// The class is compared before the cast, so the cast cannot fail.
		if (other == null || !DeepEquals.deepEquals(getClass(), other.getClass())
			|| !DeepEquals.deepEquals(value, ((StringTree) other).value)) {
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	public final int hashCode() {
		// 0 means not computed yet; inner nodes XOR their children's hash codes
		if (hashCache == 0) {
			if (isLeaf()) {
				hashCache = leafValue().hashCode();
			}
			else {
				List list = children();
				int size = list.size();
				// Summed in a local, so another thread never reads a partial value from the cache.
				int hash = 0;
				for (int i = 0; i < size; ++i) {
					// XOR ignores child order, so reordered children hash alike; a result of 0 is
					// recomputed on every call.
					hash ^= ((StringTree) list.get(i)).hashCode();
				}
				hashCache = hash;
			}
		}
		return hashCache;
	}

	/**
	 * The tree is never changed after construction, so the instance itself is returned.
	 */
	public final Object clone() {
		return this;
	}

    /**
     * Returns the text form of this object.
     */
	public final String toString() {
		return formatString();
	}

	/**
	 * The reader drops whitespace at the ends of a word but keeps it inside, so whitespace is
	 * escaped only in first and last position, e.g. " a b " is written as "\ a b\ ".
	 */
	private static void writeEscaped(Writer writer, String s) {
		try {
			int size = null == s ? 0 : s.length();
			if (0 == size) {
				return;
			}
			char c = s.charAt(0);
			if (isSpecialOrWhitespace(c)) {
				writer.write(BACKSLASH);
			}
			writer.write(c);
			// Middle characters only; a one-char string is fully handled above.
			for (int i = 1; i < size - 1; ++i) {
				c = s.charAt(i);
				if (isSpecial(c)) {
					writer.write(BACKSLASH);
				}
				writer.write(c);
			}
			if (1 < size) {
				c = s.charAt(size - 1);
				if (isSpecialOrWhitespace(c)) {
					writer.write(BACKSLASH);
				}
				writer.write(c);
			}
		}
		catch (IOException ioe) {
			ExceptionHelper.throwRuntimeCauseOnly(ioe);
		}
	}

	private void writeNode(Writer writer, boolean followedByLeaf) {
		try {
			if (isLeaf()) {
				String s = leafValue();
				writeEscaped(writer, s);
				// The ';' separates adjacent leaves, e.g. children "a","b" give "{a;b}"; an empty
				// leaf always gets one so it is not lost. A leaf before a node needs none, since
				// '{' delimits it.
				if (followedByLeaf || s.length() == 0) {
					writer.write(SEMICOLON);
				}
			}
			else {
				writer.write(OPEN_BRACE);
				List children = children();
				int size = children.size();
				for (int i = 0; i < size; ++i) {
					((StringTree) children.get(i))
						.writeNode(
							writer,
							i + 1 < size ? ((StringTree) children.get(i + 1)).isLeaf() : false);
				}
				writer.write(CLOSE_BRACE);
			}
		}
		catch (IOException ioe) {
			ExceptionHelper.throwRuntimeCauseOnly(ioe);
		}
	}

	/**
	 * Reads one level of the tree. The last character read is left in
	 * <code>lastChar[0]</code> for the caller.
	 */
	private static StringTree readTree(
		Reader r,
		char[] lastChar,
		boolean firstLevel,
		CharBuilder word,
		CharBuilder spaces,
		int currentDepth,
		List elementStack) {
		try {
			// One list per depth is kept in elementStack and cleared on entry, so siblings at the
			// same depth reuse it; the constructors copy the elements out before that.
			int nextDepth = currentDepth + 1;
			if (elementStack.size() < nextDepth) {
				elementStack.add(new ArrayList());
			}
			ArrayList output = (ArrayList) elementStack.get(nextDepth - 1);
			output.clear();
			int state = STATE_START;
			int c = 0;
			while (-1 != (c = r.read())) {
				// Left for the caller, which checks that a nested level ended on '}'.
				lastChar[0] = (char) c;
				switch (state) {
					// Unreachable; state only takes the three values below.
					default :
						continue;
					case (STATE_START) :
					case (STATE_WORD) :
						if (BACKSLASH == c) {
							state = STATE_ESCAPED;
							continue;
						}
						// Leading whitespace is dropped; inside a word it waits in spaces and is
						// added only if another word char follows, which drops trailing
						// whitespace.
						if (Character.isWhitespace((char) c)) {
							if (STATE_WORD == state) {
								spaces.append(null, (char) c);
							}
							continue;
						}
						boolean structural;
						switch (c) {
							case '{':
							case '}':
							case ';':
								structural = true;
								break;
							default:
								structural = false;
								break;
						}
						if (!structural) {
							word.append(spaces, (char) c);
							state = STATE_WORD;
							continue;
						}
						// structural char ends the current word
						if (STATE_WORD == state || SEMICOLON == c) {
							String token = word.toString();
							output.add(token);
							word.clear();
							spaces.clear();
							state = STATE_START;
						}
						if (CLOSE_BRACE == c) {
							if (0 == output.size()) {
								// "{}" yields the shared empty node.
								return EMPTY_TREE;
							}
							else {
								return new StringTree(output);
							}
						}
						else if (OPEN_BRACE == c) {
							StringTree child =
								readTree(
									r,
									lastChar,
									false,
									word,
									spaces,
									nextDepth,
									elementStack);
							output.add(child);
							// A nested level that ran out of input instead of reaching '}' is
							// rejected.
							if (CLOSE_BRACE != lastChar[0]) {
								throw new RuntimeException("expected " + CLOSE_BRACE + "(found " + (char) c + ")");
							}
							state = STATE_START;
						}
						continue;
					case (STATE_ESCAPED) :
						// An escaped char joins the word with any pending spaces, even when it is
						// whitespace.
						if (isSpecialOrWhitespace((char) c)) {
							state = STATE_WORD;
							word.append(spaces, (char) c);
						}
						else {
							throw new RuntimeException(
								"expected one of special characters "
									+ SPECIAL_CHARS
									+ " or whitespace after "
									+ BACKSLASH
									+ " (found: "
									+ (char) c
									+ ")");
						}
						continue;
				}
			}
			// At top level an empty or whitespace-only input yields a single "" leaf.
			if (0 < word.length() || firstLevel && output.isEmpty()) {
				String token = word.toString();
				output.add(token);
			}
			// A lone braced child is returned as is, so "{a;b}" and "a;b" both parse to a node of
			// leaves "a" and "b".
			if (1 == output.size() && output.get(0) instanceof StringTree) {
				return (StringTree) output.get(0);
			}
			else {
				return new StringTree(output, true);
			}
		}
		catch (IOException ioe) {
			return (StringTree) ExceptionHelper.throwRuntimeCauseOnly(ioe);
		}
	}

	private void setValue(Object newValue) {
		// Only a String or a StringTree[] can be stored; the hash cache is reset so hashCode()
		// recomputes.
		if (newValue instanceof String || newValue instanceof StringTree[]) {
			value = newValue;
			hashCache = 0;
		}
		else {
			throw new IllegalArgumentException(
				"wrapped value must be a String or a StringTree[] (was: "
					+ (newValue == null ? "null" : newValue.getClass().getName())
					+ ")");
		}
	}
	
    /**
     * Returns the text form of <code>tree</code>.
     * 
     * @param tree
     * @return the format of <code>tree</code>
     */
	static String formatOf(StringTree tree) {
		return tree.formatString();
	}

}
