/*
 * Exercises ConverterRegistry, which hands out one converter per class. It checks round trips of
 * text through registered types, lazy registration of a TreeParser class on its first request, and
 * swapping a converter with register and then restoring it. Each round trip parses with fromText
 * and expects toText to give back the same text.
 */
package com.prireren.util.convert;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

import com.torrono.util.convert.TreeParser;

public class ConverterRegistryTest {

    /** A TreeParser the registry has never seen; it parses text into a Word. */
    public static class Word implements TreeParser {
        String text;

        /**
         * Returns a fresh Word holding the upper-cased text, so getting HELLO back from hello
         * proves the registry parsed through this class.
         */
        public TreeParser parse(String text) {
            Word word = new Word();
            word.text = text.toUpperCase();
            return word;
        }
    }

    private static Object roundTrip(Class type, String text) {
        ConverterRegistry registry = ConverterRegistry.forClass(type);
        Object value = registry.fromText(text);
        // Formatting must reproduce the input exactly, so each input is written in its converter's
        // own text form.
        assertEquals(text, registry.toText(value));
        return value;
    }

    @Test
    public void convertsRegisteredTypesBothWays() {
        assertEquals(new Integer(42), roundTrip(int.class, "42"));
        assertEquals(new BigDecimal("3.14"), roundTrip(BigDecimal.class, "3.14"));
        // The text is day.month.year hour:minute:second, while Timestamp.valueOf takes
        // year-month-day; both must name the same instant.
        assertEquals(Timestamp.valueOf("2009-05-06 07:08:09"), roundTrip(Timestamp.class, "06.05.2009 07:08:09"));
        assertSame(int.class, roundTrip(Class.class, "int"));
        // Array classes go by their JVM binary name, here a one-dimensional String array.
        assertSame(String[].class, roundTrip(Class.class, "[Ljava.lang.String;"));
    }

    @Test
    public void registersATreeParserOnFirstRequest() {
        ConverterRegistry registry = ConverterRegistry.forClass(Word.class);
        assertNotNull(registry);
        // A second request must return the very same registry, so the TreeParser is registered
        // once and then cached.
        assertSame(registry, ConverterRegistry.forClass(Word.class));
        assertEquals("HELLO", ((Word) registry.fromText("hello")).text);
        // A class that has no converter and is no TreeParser gives null, not an exception.
        assertNull(ConverterRegistry.forClass(java.util.ArrayList.class));
    }

    @Test
    public void registerReplacesAConverter() {
        Converter upper = new Converter() {
            public Object fromText(String s) { return s.toUpperCase(); }
            public String toText(Object o) { return o.toString().toLowerCase(); }
        };
        // register returns the converter it replaced, which is handed back below to restore the
        // original StringBuffer converter.
        Converter previous = ConverterRegistry.register(StringBuffer.class, upper);
        assertEquals("ABC", ConverterRegistry.forClass(StringBuffer.class).fromText("abc"));
        // Restoring returns upper, which proves the swap took effect; the original converter then
        // leaves the case unchanged.
        assertSame(upper, ConverterRegistry.register(StringBuffer.class, previous));
        assertEquals("abc", ConverterRegistry.forClass(StringBuffer.class).fromText("abc").toString());
    }
}
