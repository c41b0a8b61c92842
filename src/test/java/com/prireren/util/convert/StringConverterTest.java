/*
 * Tests StringConverter, which turns text into values and back for each type. It covers round
 * trips over booleans, numbers, characters, URLs, SQL dates and classes, rejection of text a type
 * cannot hold, lazy registration of StringEquivalent classes, and lookup of a converter by bean
 * property. roundTrip demands that formatting the parsed value gives back the input exactly.
 */
package com.prireren.util.convert;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.net.URL;

import org.junit.Test;

import com.torrono.util.convert.StringEquivalent;

public class StringConverterTest {

    /** Rebuilt from its text through fromString. */
    public static class Code implements StringEquivalent {
        private String code = "";

        /**
         * Returns a new Code with the text trimmed, so surrounding blanks do not survive a round
         * trip.
         */
        public StringEquivalent fromString(String s) {
            Code c = new Code();
            c.code = s.trim();
            return c;
        }

        public String toString() {
            return code;
        }
    }

    /** Has no registered converter, only the standard property editor. */
    public enum Size { SMALL, LARGE }

    public static class Bean {
        private long count;
        /**
         * initial has no getter or setter, yet the test expects a Character converter for it, so
         * the property lookup also resolves declared fields.
         */
        private Character initial;
        private Size size;

        public long getCount() { return count; }
        public void setCount(long count) { this.count = count; }
        public Size getSize() { return size; }
        public void setSize(Size size) { this.size = size; }
    }

    private static Object roundTrip(Class type, String text) {
        StringConverter converter = StringConverter.instance(type);
        Object value = converter.value(text);
        assertEquals(text, converter.text(value));
        return value;
    }

    @Test
    public void convertsEachFamilyBothWays() throws Exception {
        assertEquals(Boolean.TRUE, roundTrip(boolean.class, "true"));
        assertEquals(new Short((short) -7), roundTrip(Short.class, "-7"));
        assertEquals(new Character('x'), roundTrip(char.class, "x"));
        assertEquals(new BigInteger("123456789012345678901"), roundTrip(BigInteger.class, "123456789012345678901"));
        assertEquals(new URL("http://localhost/a"), roundTrip(URL.class, "http://localhost/a"));
        // The text is day.month.year; it must map to the same day that the year-month-day form
        // gives through valueOf.
        assertEquals(java.sql.Date.valueOf("2009-05-06"), roundTrip(java.sql.Date.class, "06.05.2009"));
        assertSame(int[].class, roundTrip(Class.class, "[I"));
    }

    @Test
    public void refusesBadText() {
        try {
            // Two characters cannot form one char, so IllegalArgumentException is expected.
            StringConverter.instance(char.class).value("ab");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // 128 is one above Byte.MAX_VALUE, so parsing must fail with NumberFormatException
            // rather than wrap around to -128.
            StringConverter.instance(byte.class).value("128");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void registersAStringEquivalentOnFirstRequest() {
        StringConverter converter = StringConverter.instance(Code.class);
        assertNotNull(converter);
        assertSame(converter, StringConverter.instance(Code.class));
        // Code.fromString trims the blanks around A1, so formatting the parsed value gives A1
        // alone.
        assertEquals("A1", converter.text(converter.value(" A1 ")));
    }

    @Test
    public void findsAPropertysConverter() {
        assertEquals(new Long(5), StringConverter.instance(Bean.class, "count").value("5"));
        assertEquals(new Character('q'), StringConverter.instance(Bean.class, "initial").value("q"));
        // LARGE must map to the enum constant of exactly that name.
        assertEquals(Size.LARGE, StringConverter.instance(Bean.class, "size").value("LARGE"));
        try {
            // An unknown property name must raise some RuntimeException.
            StringConverter.instance(Bean.class, "missing");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
