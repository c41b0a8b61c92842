/*
 * Tests the reflection helpers: deep equality and formatting of nested arrays, discovery of bean
 * properties, type codes, loading classes by name, and access to declared fields and private
 * constructors. Sub inherits Bean's field and has only a private no-argument constructor.
 */
package com.prireren.util.reflect;

import static org.junit.Assert.*;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class ReflectTest {

    public static class Bean {
        /**
         * It is declared only in Bean, so a declared-field lookup on Sub must not find it.
         */
        protected int inherited;

        public String getName() { return null; }
        public void setName(String name) { }
        public boolean isReady() { return false; }
    }

    public static class Sub extends Bean {
        /**
         * Because it is private, creating a Sub needs the constructor made accessible.
         */
        private Sub() { }
    }

    @Test
    public void comparesNestedAndPrimitiveArrays() {
        // NaN never equals itself under ==, so these separate double arrays compare equal only if
        // doubles are compared by value bits, as Double.equals does.
        Object[] lhs = new Object[] { "a", new int[] { 1, 2 }, new double[] { Double.NaN } };
        Object[] rhs = new Object[] { "a", new int[] { 1, 2 }, new double[] { Double.NaN } };
        assertTrue(DeepEquals.deepEquals(lhs, rhs));
        assertTrue(Objects.equal(lhs, rhs));
        // The same values held in arrays of different element types are unequal.
        assertFalse(DeepEquals.deepEquals(new int[] { 1 }, new long[] { 1 }));
        assertFalse(Objects.equal(new int[] { 1 }, new long[] { 1 }));
        assertFalse(Objects.equal(new int[] { 1 }, new int[] { 2 }));
        assertTrue(Objects.equal(null, null));
        assertFalse(Objects.equal(null, "a"));
        assertEquals("[a, [1, 2], null]", Objects.toString(new Object[] { "a", new int[] { 1, 2 }, null }));
    }

    @Test
    public void findsABeansProperties() throws Exception {
        BeanInfo info = BeanIntrospection.getBeanInfo(Bean.class);
        PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
        TreeSet names = new TreeSet();
        for (int i = 0; i < descriptors.length; i++) {
            names.add(descriptors[i].getName());
        }
        // Besides name from the getter and setter pair and ready from the boolean isReady, class
        // is expected from the public getClass of every object.
        assertEquals(new TreeSet(Arrays.asList(new String[] { "class", "name", "ready" })), names);
    }

    @Test
    public void resolvesTypesFieldsAndConstructors() throws Exception {
        // The expected codes are fixed values of ReflectionUtils, and int and Integer get
        // different ones.
        assertEquals(5, ReflectionUtils.typeCodeOf(int.class));
        assertEquals(15, ReflectionUtils.typeCodeOf(Integer.class));
        assertEquals(19, ReflectionUtils.typeCodeOf(String.class));
        assertEquals(9, ReflectionUtils.typeCodeOf(List.class));
        assertSame(int.class, ReflectionUtils.loadClass("int"));
        assertSame(int[].class, ReflectionUtils.loadClass("[I"));
        assertSame(String[].class, ReflectionUtils.arrayClassOf(String.class));
        assertEquals("inherited", ReflectionUtils.getDeclaredField(Bean.class, "inherited").getName());
        try {
            ReflectionUtils.getDeclaredField(Sub.class, "inherited");
            fail();
        } catch (NoSuchFieldException expected) {
        }
        // A null parameter-type array picks the no-argument constructor, and a null argument array
        // to newInstance passes no arguments.
        assertTrue(ReflectionUtils.getConstructorAccessible(Sub.class, null).newInstance(null) instanceof Sub);
        try {
            // Sub has no constructor taking a String, so NoSuchMethodException is expected.
            ReflectionUtils.getConstructorAccessible(Sub.class, new Class[] { String.class });
            fail();
        } catch (NoSuchMethodException expected) {
        }
    }
}
