package com.prireren.util.convert;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Methods to convert objects to and from a "text tree" defined by class StringTree. */
public abstract class StringTreeConverter implements Serializable
{
	private Class type;

	/** Constructor given a Class object. */
	protected StringTreeConverter(Class type)
	{
		this.type = type;
	}

	/** Protected constructor (for runtime class determination and decoding). */
	protected StringTreeConverter()
	{
		this(null);
	}
	
	/** Set the type. */
	protected void setType(StringTree type) {
	    this.type = (Class)
	    	ConverterRegistry
	    		.forClass(Class.class)
				.fromText(expectString(type, "type of converted objects"));
	}

	/** Return a tree for this converter's type, for restoration by setType(). */
	protected StringTree encodeType() {
		return new StringTree(
				ConverterRegistry
				.forClass(Class.class)
				.toText(type));
	}
	
	/** Return the registered converter for the given type, or null if none is registered. */
	public static StringTreeConverter getConverter(Class type) {
		StringTreeConverter conv = (StringTreeConverter) converters.get(type);
		return conv;
	}
	
	/** Find or create a StringTreeConverter for the given type.  If quiet, never throws an exception (except Error-class), and returns null on failure.  Otherwise throws an IllegalArgumentException on failure. */
	private static StringTreeConverter findConverter(Class type, boolean quiet) {
		if (type == null)
			return null;
		
		// Look for registered converters.
		StringTreeConverter conv = getConverter(type);
		if (conv != null)
			return conv;
		
		// Less common case: is it a leaf type that we can handle?
		conv = LeafTreeConverter.getConverter(type);
		if (conv != null)
		{
			register(conv);
			return conv;
		}
		
		// Less common still: make array converters on demand.
		if (type.isArray()) {
			Class maybeLeafType = type.getComponentType();
			StringTreeConverter maybeLeafConverter = findConverter(maybeLeafType, quiet);
			if (maybeLeafConverter != null) {
				ArrayConverter aConv = new ArrayConverter(maybeLeafConverter);
				register(aConv);
				return aConv;
			}
		}

		// If not quiet then throw; if quiet then just return null.
		if (quiet)
			return null;
		else
			throw new IllegalArgumentException("no StringTreeConverter known for "+type.getName());
	}

	/** Return a converter able to handle the given o, or null if none found.
	 * @param mode 0=ignore (return null), 1=lenient, 2=strict
	 * @exception IllegalArgumentException raised for lenient/strict */
	public static StringTreeConverter converterFor(Object o, int mode)
	{
		if (o == null)
			return null;
		Class clazz = o.getClass();
		
		// Registered, leaf or array converter for the class itself.
		StringTreeConverter general = findConverter(clazz, true);
		if (general != null)
			return general;
		
		// Arrays.
		if (clazz.isArray())
		{
			// The first element decides the element converter.
			if (0 < Array.getLength(o))
			{
				Object element = Array.get(o, 0);
				StringTreeConverter conv = converterFor(element, mode);
				if (conv != null)
					return new ArrayConverter(conv);
				else if (MODE_STRICT == mode)
					throw new IllegalArgumentException("no StringTree.StringTreeConverter found for element #0 of "+clazz.getComponentType().getName()+"[] "+((element == null) ? "(which is null)" : "of type "+element.getClass().getName()));
			}
			else if (MODE_STRICT == mode)
				throw new IllegalArgumentException("cannot determine StringTree.StringTreeConverter for elements of "+clazz.getComponentType().getName()+"[] (length is 0)");
			
			if (MODE_IGNORE == mode)
				return null;
			
			// Lenient: handle the elements as Strings.
			return stringArrayConverter;
		}
		
		// Generic handling for List.
		if (o instanceof List)
		{
			List l = (List)o;
			if (!l.isEmpty()) {
				Object element = l.get(0);
				StringTreeConverter conv = converterFor(element, mode);
				if (conv != null)
					return new ListConverter(conv);
				else if (MODE_STRICT == mode)
					throw new IllegalArgumentException("no StringTree.StringTreeConverter found for element #0 of List "+((element == null) ? "(which is null)" : "of type "+element.getClass().getName()));
			}
			else if (MODE_STRICT == mode)
				throw new IllegalArgumentException("cannot determine StringTree.StringTreeConverter for elements of List (size is 0)");
			
			if (MODE_IGNORE == mode)
				return null;
			return new ListConverter(String.class);
		}
		
		// Generic handling for Set.
		if (o instanceof Set)
		{
			Set s = (Set)o;
			if (!s.isEmpty()) {
				Object element = s.iterator().next();
				StringTreeConverter conv = converterFor(element, mode);
				if (conv != null)
					return new SetConverter(conv);
				else if (MODE_STRICT == mode)
					throw new IllegalArgumentException("no StringTree.StringTreeConverter found for first iterator element of Set "+((element == null) ? "(which is null)" : "of type "+element.getClass().getName()));
			}
			else if (MODE_STRICT == mode)
				throw new IllegalArgumentException("cannot determine StringTree.StringTreeConverter for elements of Set (size is 0)");
			
			if (MODE_IGNORE == mode)
				return null;
			return new SetConverter(String.class);
		}
		
		// Generic handling for Map.
		if (o instanceof Map)
		{
			Map map = (Map)o;
			StringTreeConverter keyConv = null, valueConv = null;
			if (!map.isEmpty()) {
				Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				keyConv = converterFor(key, mode);
				valueConv = converterFor(value, mode);
				if (keyConv != null && valueConv != null)
					return new MapConverter(keyConv, valueConv);
				if (keyConv == null && MODE_STRICT == mode)
					throw new IllegalArgumentException("no StringTree.StringTreeConverter found for key of first entry set iterator element of Map "+((key == null) ? "(which is null)" : "of type "+key.getClass().getName()));
				if (valueConv == null && MODE_STRICT == mode)
					throw new IllegalArgumentException("no StringTree.StringTreeConverter found for value of first entry set iterator element of Map "+((value == null) ? "(which is null)" : "of type "+value.getClass().getName()));
			}
			else if (MODE_STRICT == mode)
				throw new IllegalArgumentException("cannot determine StringTree.StringTreeConverter key/value of first entry set iterator element of Map (size is 0)");
			
			if (MODE_IGNORE == mode)
				return null;
			return new MapConverter(
					(keyConv != null) ? keyConv : LeafTreeConverter.getConverter(String.class),
					(valueConv != null) ? valueConv : LeafTreeConverter.getConverter(String.class));
		}
		
		// It's not an array, List, Set or Map, so it will be treated as a leaf.
		if (mode == MODE_IGNORE)
			return null;
		if (mode == MODE_LENIENT)
			return LeafTreeConverter.getConverter(String.class);
		
		// Finished.
		throw new IllegalArgumentException("no StringTree.StringTreeConverter known for "+clazz.getName());
	}

	private static StringTreeConverter register(StringTreeConverter converter) {
		if (converter == null)
			return null;
		return (StringTreeConverter) converters.put(converter.type, converter);
	}

	/** Decode a given tree as a type of object that this Converter knows about.
	 * Returns the decoded object;  an Exception is thrown on failure.
	 * @throws ClassCastException on syntax errors */
	public final Object decode(StringTree text) {
		if (text == null)
			return null;
		return decodeValue(text);
	}
	
	private Object decodeQuiet(StringTree text)
	{
		return decode(text);
	}

	/** Decode a given tree as a type of object that this Converter knows about.
	 * Returns the decoded object;  an Exception is thrown on failure.
	 * @throws ClassCastException on syntax errors */
	protected abstract Object decodeValue(StringTree text);

	/** Encode a given o as a tree; null gives an empty tree.
	 * Returns the encoded tree;  an Exception is thrown on failure. */
	public final StringTree encode(Object object) {
		if (object == null)
			return new StringTree();
		return encodeValue(object);
	}
	
	private Object encodeQuiet(Object object)
	{
		return encode(object);
	}

	/** Encode a given o as a tree.
	 * Returns the encoded tree;  an Exception is thrown on failure. */
	protected abstract StringTree encodeValue(Object object);

	
	/** Return the Java type this converter handles. */
	public final Class getType()
	{
		return type;
	}

	

	/** Return the given tree's text value if it is a leaf, otherwise throws an exception.
	 * @param desc if not null, some text to mention in an exception message
	 * @throws ClassCastException if the given object is not a leaf tree */
	protected static String expectString(StringTree tree, String desc) {
		if (tree.isLeaf()) {
			return tree.leafValue();
		} else {
			throw new ClassCastException("cast to String " + ((desc == null) ? "" : "(" + desc + ") ") + "failed; found StringTree[" + tree.children().size() + "]: " + tree.toTruncatedString());
		}
	}
	
	/** Return the given tree's text value if it is a leaf, otherwise throws an exception.
	 * @throws ClassCastException if the given object is not a leaf tree */
	private static String expectStringOf(StringTree tree) {
		return expectString(tree, null);
	}
	
	/** Return the given tree's children if it is not a leaf, otherwise throws an exception.
	 * @param expectedSize required number of children, or -1 for any
	 * @param desc if not null, some text to mention in an exception message
	 * @throws ClassCastException if the given object is a leaf tree or has the wrong number of children */
	protected static List expectList(StringTree tree, int expectedSize, String desc) {
		int[] childCount = new int[1];
		// Bit 2 of the kind marks a non-leaf; the child count is stored in childCount[0].
		if ((2 & tree.kindOf(true, childCount)) == 2) {
			List children = tree.children();
			if (expectedSize != -1 && expectedSize != childCount[0])
				throw new ClassCastException("cast to StringTree[" + ((-1 == expectedSize) ? "" : expectedSize+"") + "] " + ((desc == null) ? "" : "(" + desc + ") ") + "failed;" +
											 "found StringTree[" + childCount[0] + "]: " + tree.toTruncatedString());
			return children;
		} else {
			throw new ClassCastException("cast to StringTree[" + ((-1 == expectedSize) ? "" : expectedSize+"") + "] " + ((desc == null) ? "" : "(" + desc + ") ") + "failed; found String: " + tree.toTruncatedString());
		}
	}
	
	/** Return the given tree's children if it is not a leaf and has the desired number of elements,
	 * otherwise throws an exception.
	 * @throws ClassCastException if the given object is a leaf tree or doesn't have the desired number of elements */
	private List expectListAt(StringTree tree, int expectedSize) {
		return expectList(tree, expectedSize, null);
	}
	
	/** Returns the given tree's children if it is not a leaf, otherwise throws an exception.
	 * @param desc a description of the expected type or context (for use in error messages).
	 * @throws ClassCastException if the given object is a leaf tree */
	protected final List expectListNamed(StringTree tree, String desc) {
		return expectList(tree, -1, desc);
	}
	
	/** Returns the given tree's children if it is not a leaf, otherwise throws an exception.
	 * @throws ClassCastException if the given object is a leaf tree */
	protected final List expectListOf(StringTree tree) {
		return expectListAt(tree, -1);
	}

	/** Constants for converterFor(). */
	protected static int MODE_IGNORE = 0;
	protected static int MODE_LENIENT = 1;
	protected static int MODE_STRICT = 2;

	private static Map converters = new HashMap(128);

	/** Fallback for arrays whose element converter cannot be determined: handles the elements as Strings. */
	private final static StringTreeConverter stringArrayConverter =
		new ArrayConverter(String.class);

	/** Registers the converter for class StringTree itself. */
	static
	{	
		register(new StringTreeNodeConverter());
	}

}
