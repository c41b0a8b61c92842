/*
 * Tests StringTreeConverter, which is chosen per value and mode and encodes arrays, collections
 * and maps as StringTrees, then decodes them back. Every round trip goes through the formatted
 * text and StringTree.parse2, so the text alone must carry what decoding needs. When the element
 * type cannot be found, converterFor gives null in mode 0 and throws IllegalArgumentException in
 * mode 2, while in mode 1 it still handles an empty list.
 */
package com.prireren.util.convert;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StringTreeConverterTest {

    /** Encodes, formats, parses the text back and decodes it. */
    private static Object throughText(Object value, int mode) {
        StringTreeConverter converter = StringTreeConverter.converterFor(value, mode);
        String text = converter.encode(value).toString();
        return converter.decode(StringTree.parse2(text));
    }

    @Test
    public void convertsArraysAndCollectionsInEveryMode() {
        // The elements hold a semicolon, a blank and braces, which the text form must escape to
        // survive parsing.
        List list = new ArrayList(Arrays.asList(new String[] { "a;b", "c d", "{e}" }));
        HashSet set = new HashSet(Arrays.asList(new Object[] { new Integer(1), new Integer(2) }));
        Map map = new HashMap();
        map.put("k", new Long(3));
        map.put("l", new Long(4));
        // Modes 0 to 2 must all handle these values, since each holds elements whose type can be
        // found.
        for (int mode = 0; mode <= 2; mode++) {
            assertTrue(Arrays.equals(new int[] { 4, 5 }, (int[]) throughText(new int[] { 4, 5 }, mode)));
            assertEquals(list, throughText(list, mode));
            assertEquals(set, throughText(set, mode));
            assertEquals(map, throughText(map, mode));
        }
    }

    @Test
    public void decodesEveryElementIntoASubclassArray() {
        // Only decoding is exercised, so the encode-side hooks return stubs; the result must equal
        // the two-slot String array from createArray, filled with the leaves a and b.
        StringTreeArrayConverter converter = new StringTreeArrayConverter(String.class) {
            protected Object createArray() { return new String[2]; }
            protected int elementCount() { return 0; }
            protected Iterator iterateElements() { return null; }
            protected void finish() {}
        };
        assertTrue(Arrays.equals(new String[] { "a", "b" }, (Object[]) converter.decode(StringTree.parse2("a;b"))));
    }

    @Test
    public void answersUnknownContentPerMode() {
        List empty = new ArrayList();
        assertNull(StringTreeConverter.converterFor(empty, 0));
        assertEquals(empty, throughText(empty, 1));
        try {
            StringTreeConverter.converterFor(empty, 2);
            fail();
        } catch (IllegalArgumentException expected) {
            // The message is expected to report the empty size.
            assertTrue(expected.getMessage().indexOf("size is 0") != -1);
        }
        Object unknown = new Object();
        assertNull(StringTreeConverter.converterFor(unknown, 0));
        try {
            StringTreeConverter.converterFor(unknown, 2);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void registersLeafConverters() {
        assertNotNull(StringTreeConverter.converterFor(new Integer(7), 2));
        // Asking again for an Integer gives the same converter that getConverter reports for
        // Integer.class.
        assertSame(StringTreeConverter.converterFor(new Integer(7), 2), StringTreeConverter.getConverter(Integer.class));
        StringTree tree = StringTree.parse2("x{y}");
        // A StringTree value encodes to itself, the very same object.
        assertSame(tree, StringTreeConverter.converterFor(tree, 2).encode(tree));
    }
}
