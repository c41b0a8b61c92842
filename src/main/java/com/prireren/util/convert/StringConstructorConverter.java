/*
 * Turns text into objects by calling the type's constructor that takes a single String, which is
 * looked up and made accessible once at construction. Two converters are equal when they are of
 * the same class and hold the same constructor.
 */
package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import com.prireren.util.reflect.DeepEquals;
import com.prireren.util.reflect.ReflectionUtils;
import java.lang.reflect.Constructor;

public final class StringConstructorConverter extends AssignableConverter {
    private Constructor constructor;

    public StringConstructorConverter(Class type) {
        super(type);
        try {
            // A type without a one-String constructor is reported through ExceptionHelper here,
            // when the converter is built, instead of at the first fromText call.
            constructor = ReflectionUtils.getConstructorAccessible(type, new Class[] {
                    String.class }
            );
        } catch (Exception e) {
            ExceptionHelper.throwRuntimeWithMessage(type.getName() + "does not provide a 1-String constructor", e);
        }
    }

    public final Object fromText(String s) {
        try {
            // Exceptions from the constructor, such as a malformed number for BigInteger, arrive
            // wrapped by reflection and are passed to ExceptionHelper as unchecked.
            return constructor.newInstance(new Object[]{s});
        } catch (Exception e) {
            return ExceptionHelper.throwRuntimeCauseOnly(e);
        }
    }

    public final boolean equals(Object o) {
        if (o != null && DeepEquals.deepEquals(getClass(), o.getClass()) && DeepEquals.deepEquals(constructor, ((StringConstructorConverter)o).constructor)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return constructor.hashCode();
    }

    public final String toString() {
        return getClass().getName() + "[" + constructor.getDeclaringClass().getName() + "]";
    }
}
