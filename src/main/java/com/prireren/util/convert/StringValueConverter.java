/*
 * Converts between text and StringTree objects: parse2 parses text, formatOf formats trees back
 * into text.
 */
package com.prireren.util.convert;

final class StringValueConverter implements Converter
{
	public final Object fromText(String value)
	{
		return StringTree.parse2(value);
	}

	public final String toText(Object value)
	{
		return StringTree.formatOf((StringTree) value);
	}
}
