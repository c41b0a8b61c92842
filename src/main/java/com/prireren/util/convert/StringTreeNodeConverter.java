package com.prireren.util.convert;

/** Handles the tree type StringTree itself.
 * Directly copies tree objects. */
public final class StringTreeNodeConverter extends StringTreeConverter
{
	/** Constructor knows what Java type it handles. */
	public StringTreeNodeConverter() {
		super(StringTree.class);
	}

	/** Encode a given o as a tree.
	 * Returns the object itself, cast to a tree. */
	protected final StringTree encodeValue(Object object) {
		return (StringTree) object;
	}

	/** Decode a given tree as a type of object
	 * that this Converter knows about.
	 * Returns the tree itself.
	 */
	protected final Object decodeValue(StringTree text) {
		return text;
	}
}
