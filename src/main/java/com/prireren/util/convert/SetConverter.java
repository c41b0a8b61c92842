/*
 * Converts sets by decoding through a ListConverter and copying the result into a fresh instance
 * of the configured Set class, which defaults to HashSet. Encoding uses the shared collection
 * encoder in the set's iteration order. A decoded list whose elements collapse under the set's
 * equality is rejected rather than silently shrunk.
 */
package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SetConverter extends StringTreeConverter {
    private StringTreeConverter elementConverter;
    private ListConverter listConverter;
    private Class setImplClass;

    private SetConverter(StringTreeConverter elementConverter, Class clazz) {
        super(Set.class);
        this.elementConverter = elementConverter;
        listConverter = new ListConverter(elementConverter);
        setImplClass = clazz == null ? HashSet.class : clazz;
        // Checked here so that a wrong class fails when the converter is built, not at the first
        // decode.
        if (!Set.class.isAssignableFrom(setImplClass))
            throw new IllegalArgumentException("not a Set: " + setImplClass.getName());
    }

    public SetConverter(StringTreeConverter elementConverter) {
        this(elementConverter, null);
    }

    private SetConverter(Class elementClass, Class clazz) {
        this(LeafTreeConverter.getConverter(elementClass), clazz);
    }

    public SetConverter(Class elementClass) {
        this(LeafTreeConverter.getConverter(elementClass), null);
    }

    protected final Object decodeValue(StringTree tree) {
        Set set;
        try {
            // The set class needs an accessible no-argument constructor; any failure is rethrown
            // unchecked.
            set = (Set)setImplClass.newInstance();
        } catch (Exception e) {
            return ExceptionHelper.throwRuntimeCauseOnly(e);
        }

        List list = (List)listConverter.decode(tree);
        set.addAll(list);
        // Duplicates show up as a drop in size, e.g. elements a, b, a give a list of 3 but a set
        // of 2, so decoding fails.
        if (list.size() != set.size())
            throw new IllegalArgumentException("not a set (duplicate elements): " + tree);
        return set;
    }

    protected final StringTree encodeValue(Object o) {
        return ListConverter.encodeCollection((Set)o, elementConverter);
    }
}
