package com.prireren.util.convert;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This <code>StringTreeConverter</code> converts leaf nodes: the String of a leaf
 * is converted with the converter registered for the target type.
 */
public final class LeafTreeConverter extends StringTreeConverter {
    private ConverterRegistry leafConverter;
    /**
     * Shared by all callers and keyed by target class; entries are never removed.
     */
    private static Map cache = Collections.synchronizedMap(new HashMap(128));

    private LeafTreeConverter(Class klass, ConverterRegistry converter) {
        super(klass);
        leafConverter = converter;
    }

    protected LeafTreeConverter() {
    }

    protected final void setType(StringTree type) {
        super.setType(type);
        System.err.println("LEAF " + getType() + " " + type);
        // The leaf converter is looked up again for the type just set.
        leafConverter = ConverterRegistry.forClass(getType());
    }

    /**
     * Returns the cached converter for the class, creating it if needed.
     * @param klass
     * @return a converter for this class, or null if none is registered.
     */
    private static StringTreeConverter findConverter(Class klass, boolean form) {
        LeafTreeConverter result = (LeafTreeConverter) cache.get(klass);
        if (null != result) {
            return result;
        }
        ConverterRegistry leafConverter = ConverterRegistry.forClass(klass);
        if (null == leafConverter) {
            return null;
        }
        result = new LeafTreeConverter(klass, leafConverter);
        cache.put(klass, result);
        return result;
    }

    public static StringTreeConverter getConverter(Class klass) {
        // Classes without a registered converter are not cached, so they are looked up again on
        // each call.
        LeafTreeConverter result = (LeafTreeConverter) cache.get(klass);
        if (null != result) {
            return result;
        }
        ConverterRegistry leafConverter = ConverterRegistry.forClass(klass);
        if (null == leafConverter) {
            return null;
        }
        result = new LeafTreeConverter(klass, leafConverter);
        cache.put(klass, result);
        return result;
    }

    protected final Object decodeValue(StringTree leaf) {
        // The leaf's String is converted by the registered converter; encodeValue() is the reverse
        // and always yields a leaf.
        return leafConverter.fromText(expectString(leaf, "leaf node"));
    }

    protected final StringTree encodeValue(Object object) {
        return new StringTree(leafConverter.toText(object));
    }

    public final String toString() {
        return "StringTree.ForLeaves[type=" + getType().getName() + "]";
    }
}
