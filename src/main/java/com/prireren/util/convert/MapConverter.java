/*
 * Converts maps to a tree of key/value pairs and back, with one converter for keys and another for
 * values. Encoding emits one two-element subtree per entry in the map's iteration order. Decoding
 * creates a fresh instance of the configured map class and puts each decoded pair into it. The
 * declared type is always the Map interface, while the concrete class decides the ordering and key
 * equality of decoded maps.
 */
package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MapConverter extends StringTreeConverter {
    private StringTreeConverter keyConverter;
    private StringTreeConverter valueConverter;
    /**
     * Concrete class instantiated by decodeValue; HashMap when none is given.
     */
    private Class mapImplClass;

    /**
     * All other constructors end here, so a map class that does not implement Map is rejected when
     * the converter is built rather than at the first decode.
     */
    private MapConverter(StringTreeConverter keyConverter, StringTreeConverter valueConverter, Class mapClass) {
        // The declared type is the Map interface; the concrete class used for decoding is kept in
        // mapImplClass.
        super(Map.class);
        this.keyConverter = keyConverter;
        this.valueConverter = valueConverter;
        mapImplClass = mapClass == null ? HashMap.class : mapClass;
        if (!Map.class.isAssignableFrom(mapImplClass))
            throw new IllegalArgumentException("not a Map: " + mapImplClass.getName());
    }

    public MapConverter(StringTreeConverter keyConverter, StringTreeConverter valueConverter) {
        this(keyConverter, valueConverter, null);
    }

    /**
     * The private overloads let keys and values be given either as converters or as classes, which
     * LeafTreeConverter.getConverter turns into converters.
     */
    private MapConverter(StringTreeConverter keyConverter, Class valueClass, Class mapClass) {
        this(keyConverter, LeafTreeConverter.getConverter(valueClass), mapClass);
    }

    private MapConverter(StringTreeConverter keyConverter, Class valueClass) {
        this(keyConverter, LeafTreeConverter.getConverter(valueClass), null);
    }

    private MapConverter(Class keyClass, StringTreeConverter valueConverter, Class mapClass) {
        this(LeafTreeConverter.getConverter(keyClass), valueConverter, mapClass);
    }

    private MapConverter(Class keyClass, StringTreeConverter valueConverter) {
        this(LeafTreeConverter.getConverter(keyClass), valueConverter, null);
    }

    private MapConverter(Class keyClass, Class valueClass, Class mapClass) {
        this(LeafTreeConverter.getConverter(keyClass), LeafTreeConverter.getConverter(valueClass), mapClass);
    }

    private MapConverter(Class keyClass, Class valueClass) {
        this(LeafTreeConverter.getConverter(keyClass), LeafTreeConverter.getConverter(valueClass), null);
    }

    protected final Object decodeValue(StringTree tree) {
        Map map;
        try {
            // The map class needs an accessible no-argument constructor; any failure is rethrown
            // unchecked.
            map = (Map)mapImplClass.newInstance();
        } catch (Exception e) {
            return ExceptionHelper.throwRuntimeCauseOnly(e);
        }

        List list = expectListNamed(tree, "key/value pairs");
        int size = list.size();

        for (int i = 0; i < size; i++) {
            List pair = expectList((StringTree)list.get(i), 2, "key/value pair");

            // Duplicate decoded keys are not rejected: a later pair overwrites an earlier one, so
            // three pairs with two equal keys yield a two-entry map.
            map.put(keyConverter.decode((StringTree)pair.get(0)), valueConverter.decode((StringTree)pair.get(1)));
        }
        return map;
    }

    protected final StringTree encodeValue(Object o) {
        Map map = (Map)o;
        StringTree[] trees = new StringTree[map.size()];
        Iterator iterator = map.entrySet().iterator();

        // The loop runs size() times and takes one entry per step, keeping the output array and
        // the iterator in step.
        for (int i = 0; i < trees.length; i++) {
            Map.Entry entry = (Map.Entry)iterator.next();
            trees[i] = new StringTree(new StringTree[] {
                    keyConverter.encode(entry.getKey()),
                    valueConverter.encode(entry.getValue())
            });
        }
        return new StringTree(trees);
    }

    public final String toString() {
        return "ForMaps[keyConv=" + keyConverter + ",valueConv=" + valueConverter + ",mapClass=" + mapImplClass.getName() + "]";
    }
}
