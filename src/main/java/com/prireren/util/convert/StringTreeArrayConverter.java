package com.prireren.util.convert;

import com.prireren.util.reflect.ReflectionUtils;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

/** Converts arrays element by element using an element converter. */
public abstract class StringTreeArrayConverter extends StringTreeConverter
{
	protected abstract Object createArray();
	protected abstract int elementCount();
	protected abstract Iterator iterateElements();
	protected abstract void finish();

	/** Set the element converter. */
	protected StringTreeArrayConverter(StringTreeConverter elementConverter) {
		super(ReflectionUtils.arrayClassOf(elementConverter.getType()));
		this.elementConverter = elementConverter;
	}
	
	/** Set the leaf converter. */
	protected StringTreeArrayConverter(Class componentType) {
		this(LeafTreeConverter.getConverter(componentType));
	}

	/** Use the elementConverter to decode the elements of an array. */
	protected final Object decodeValue(StringTree text)
	{
		// Get the elements.
		List l = expectListOf(text);
		int length = l.size();
		
		// Decode them.
		Object array = createArray();
		for (int i = 0; i < length; i++)
			Array.set(array, i, elementConverter.decode((StringTree) l.get(i)));
		
		return array;
	}

	/** Use the elementConverter to encode the elements of the array. */
	protected final StringTree encodeValue(Object array) {
		StringTree[] components = new StringTree[elementCount()];
		int i = 0;
		for (Iterator elements = iterateElements(); elements.hasNext(); i++)
		{
			Object element = elements.next();
			components[i] = elementConverter.encode(element);
		}

		return new StringTree(components);
	}
	
	/** The converter for the elements, (which may, recursively, be another StringTreeArrayConverter...). */
	private StringTreeConverter elementConverter;
	
	/** Describes this converter and its element converter. */
	public final String toString() {
		return "StringTreeConverter.ForArrays[elemConv="+elementConverter+"]";
	}
}
