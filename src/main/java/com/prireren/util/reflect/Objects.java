/*
 * Equality and string helpers that look inside arrays. equal compares two arrays element by
 * element when their component types are compatible. It uses Arrays.equals for matching primitive
 * types and recursion into equal for reference elements. Otherwise it falls back to identity or
 * equals. Component types are cached per class in a synchronized map, and toString expands arrays
 * recursively.
 */
package com.prireren.util.reflect;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Objects {

    /**
     * Stored in the cache for non-array classes, because a null from get means the class has not
     * been looked up yet.
     */
    public static final Object NO_OBJ = new NoObject();

    private static Map componentTypes = Collections.synchronizedMap(new HashMap(256));
    
    private Objects() {}

    /**
     * a null-safe and array-safe equivalence test
     */
    public static boolean equal(Object lhs, Object rhs) {

        // Non-null only when both sides are arrays with compatible component types.
        Class componentType = commonComponentType(lhs, rhs);
        if (null != componentType) {
            return arraysEqual(componentType, lhs, rhs);
        }
        // Two nulls are equal; null against non-null is not.
        return (lhs == rhs) || (null != lhs) && lhs.equals(rhs);
    }

    private static Class commonComponentType(Object lhs, Object rhs) {
        if (null == lhs
            || null == componentType(lhs.getClass())
            || null == rhs
            || null == componentType(rhs.getClass()))
        {
            return null;
        }
        Class componentType;
        Class lhsComponentType = componentType(lhs.getClass());
        Class rhsComponentType = componentType(rhs.getClass());
        // The same primitive type keeps that type; any two reference component types collapse to
        // Object.class so the element-by-element branch handles them.
        if (lhsComponentType == rhsComponentType) {
            componentType = lhsComponentType;
            if (!componentType.isPrimitive()) {
                componentType = Object.class;
            }
        }
        else {
            // Example: int[] against long[], or int[] against String[], yields null, so equal
            // falls back to equals, which is identity for arrays.
            if(lhsComponentType.isPrimitive() || rhsComponentType.isPrimitive()) {
                componentType = null;
            }
            else {
                componentType = Object.class;
            }
        }
        return componentType;
    }

    private static Class componentType(Class arrayClass) {
        Object o = componentTypes.get(arrayClass);
        if (null == o) {
            o = arrayClass.getComponentType();
            componentTypes.put(arrayClass, null == o ? NO_OBJ : o);
        }
        // Turns the sentinel back into null, so callers see null for any non-array class.
        return (Class) (NO_OBJ == o ? null : o);
    }
    
    private static class NoObject {
    }

    /**
     * componentType must match both arrays when primitive, since the casts below assume it;
     * Object.class works for any two reference arrays.
     */
    public static boolean arraysEqual(Class componentType, Object lhs, Object rhs) {

        if (componentType.isPrimitive()) {
            // The case numbers must match the ids typeCodeOf gives each primitive type, as the casts
            // below rely on them.
            switch (ReflectionUtils.typeCodeOf(componentType)) {
            case 1:
                return Arrays.equals((boolean[]) lhs, (boolean[]) rhs);
            case 2:
                return Arrays.equals((byte[]) lhs, (byte[]) rhs);
            case 3:
                return Arrays.equals((char[]) lhs, (char[]) rhs);
            case 4:
                return Arrays.equals((short[]) lhs, (short[]) rhs);
            case 5:
                return Arrays.equals((int[]) lhs, (int[]) rhs);
            case 6:
                return Arrays.equals((long[]) lhs, (long[]) rhs);
            case 7:
                return Arrays.equals((float[]) lhs, (float[]) rhs);
            case 8:
                return Arrays.equals((double[]) lhs, (double[]) rhs);
            default:
                throw new IllegalStateException("unknown primitive component type: "+componentType);
            }
        }
        else {
            int lhsLength = Array.getLength(lhs);
            if (lhsLength != Array.getLength(rhs)) {
                return false;
            }
            for (int i = 0; i < lhsLength; ++i) {
                // Recursing into equal lets nested arrays, such as Object[] holding int[], be
                // compared by content.
                if (!equal(Array.get(lhs, i), Array.get(rhs, i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * returns a (more) useful representation of the object.  for arrays, each element
     * is expanded recursively.
     * @return a human-readable representation or null for null.
     */
    public static String toString(Object o) {

        if (null == o) {
            return null;
        }
        else if (!o.getClass().isArray()) {
            return o.toString();
        }
        StringBuffer result = new StringBuffer("[");
        int length = Array.getLength(o);
        for (int i = 0; i < length; ++i) {
            if (0 < i) {
                result.append(", ");
            }
            Object elem = Array.get(o, i);
            // Only an array that directly contains itself is caught; e.g. Object[]{1, int[]{2,3}}
            // prints as "[1, [2, 3]]".
            result.append(o == elem ? "(this array)" : toString(elem));
        }
        result.append("]");
        return result.toString();
    }

}
