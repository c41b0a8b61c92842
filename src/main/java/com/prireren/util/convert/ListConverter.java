/*
 * Converts lists by reusing an ArrayConverter to decode and the shared collection encoder to
 * encode, so a list and an array of the same elements have the same tree form. A decoded list is a
 * fixed-size view over an object array, or an ArrayList of boxed values when the element type is
 * primitive.
 */
package com.prireren.util.convert;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ListConverter extends StringTreeConverter {
    private StringTreeConverter elementConverter;
    private ArrayConverter arrayConverter;

    public ListConverter(StringTreeConverter elementConverter) {
        super(List.class);
        this.elementConverter = elementConverter;
        arrayConverter = new ArrayConverter(this.elementConverter);
    }

    public ListConverter(Class type) {
        this(LeafTreeConverter.getConverter(type));
    }

    protected final Object decodeValue(StringTree tree) {
        Object o = arrayConverter.decode(tree);

        // Arrays.asList wraps the array without copying, so the returned list cannot grow or
        // shrink.
        if (o instanceof Object[])
            return Arrays.asList((Object[])o);
        // Primitive arrays cannot be wrapped, e.g. an int[3] becomes an ArrayList of three Integer
        // values.
        int length = Array.getLength(o);
        List list = new ArrayList(length);

        for (int i = 0; i < length; i++)
            list.add(Array.get(o, i));
        return list;
    }

    protected final StringTree encodeValue(Object value) {
        return encodeCollection((List)value, elementConverter);
    }

    public static StringTree encodeCollection(Collection collection, StringTreeConverter converter) {
        StringTree[] trees = new StringTree[collection.size()];
        Iterator iterator = collection.iterator();

        // Elements are encoded in iteration order, and the array length is fixed from size()
        // before iterating.
        for (int i = 0; i < trees.length; i++)
            trees[i] = converter.encode(iterator.next());
        return new StringTree(trees);
    }
}
