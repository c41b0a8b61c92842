package com.prireren.util.convert;

final class StringValueConverter implements Converter
{
	public final Object fromText(String value)
	{
		return g.parse2(value);
	}

	public final String toText(Object value)
	{
		return g.formatOf((g) value);
	}
}
