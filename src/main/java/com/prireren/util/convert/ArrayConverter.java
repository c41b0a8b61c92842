/*
 * Converts arrays by passing each element to an element converter, and can also write out and
 * rebuild its own configuration as a tree. encodeType writes the parent's type tree, the element
 * converter's class name and that converter's own type tree. setType reads the same three entries
 * in the same order, creates the element converter reflectively and configures it recursively, so
 * nested arrays are rebuilt level by level.
 */
package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import java.lang.reflect.Array;
import java.util.List;

public final class ArrayConverter extends StringTreeConverter {
    /**
     * Set by the public constructors, or by setType after the no-argument constructor has run.
     */
    private StringTreeConverter elementConverter;

    public ArrayConverter(StringTreeConverter elementConverter) {
        // The array class comes from an empty array of the element type, e.g. an element converter
        // for int yields int[].class.
        super(Array.newInstance(elementConverter.getType(), 0).getClass());
        this.elementConverter = elementConverter;
    }

    public ArrayConverter(Class type) {
        this(LeafTreeConverter.getConverter(type));
    }

    /**
     * Gives reflective creation a no-argument instance whose fields are filled in later by
     * setType.
     */
    protected ArrayConverter() {}

    protected final void setType(StringTree tree) {
        List list = expectList(tree, 3, "");
        StringTree superTree = (StringTree)list.get(0);
        String s = expectString((StringTree)list.get(1), "element converter class name");
        StringTree elementTree = (StringTree)list.get(2);

        super.setType(superTree);
        Class elementClass = (Class)ConverterRegistry.forClass(
                Class.class
        ).fromText(s);
        try {
            // The named class needs a no-argument constructor; any failure is rethrown unchecked.
            elementConverter = (StringTreeConverter)elementClass.newInstance();
        } catch (Exception e) {
            ExceptionHelper.throwRuntimeCauseOnly(e);
        }
        elementConverter.setType(elementTree);
    }

    protected final StringTree encodeType() {
        return new StringTree(new StringTree[] {
            super.encodeType(),
            new StringTree(
                    ConverterRegistry.forClass(
                            Class.class
                    ).toText(elementConverter.getClass())
            ),
            elementConverter.encodeType()
        });
    }

    protected final Object decodeValue(StringTree tree) {
        List list = expectListOf(tree);
        int size = list.size();
        // Array.newInstance builds a primitive array when the element type is primitive, and
        // Array.set unboxes each decoded value into it.
        Object o = Array.newInstance(elementConverter.getType(), size);

        for (int i = 0; i < size; i++)
            Array.set(o, i, elementConverter.decode((StringTree)list.get(i)));
        return o;
    }

    protected final StringTree encodeValue(Object o) {
        // Array.get boxes primitive elements before they reach the element converter, so int[] and
        // Integer[] are walked the same way.
        StringTree[] trees = new StringTree[Array.getLength(o)];

        for (int i = 0; i < trees.length; i++)
            trees[i] = elementConverter.encode(Array.get(o, i));
        return new StringTree(trees);
    }

    public final String toString() {
        return "StringTreeConverter.ForArrays[elemConv=" + elementConverter + "]";
    }
}
