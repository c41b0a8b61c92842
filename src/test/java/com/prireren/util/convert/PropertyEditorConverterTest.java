/*
 * Checks PropertyEditorConverter with a standard editor found by property type, and with a custom
 * editor class whose converter is expected to be cached per class.
 */
package com.prireren.util.convert;

import static org.junit.Assert.*;

import java.beans.PropertyEditorSupport;

import org.junit.Test;

public class PropertyEditorConverterTest {

    public static class ReversingEditor extends PropertyEditorSupport {
        /**
         * Stores the text reversed, so getting cba from abc proves the conversion went through
         * this editor.
         */
        public void setAsText(String text) {
            setValue(new StringBuffer(text).reverse().toString());
        }
    }

    @Test
    public void convertsThroughAPropertyEditor() {
        PropertyEditorConverter ints = PropertyEditorConverter.forPropertyType(int.class);
        assertEquals(new Integer(17), ints.fromText("17"));
        assertEquals("17", ints.toText(new Integer(17)));

        PropertyEditorConverter reversing = PropertyEditorConverter.forEditorClass(ReversingEditor.class);
        assertSame(reversing, PropertyEditorConverter.forEditorClass(ReversingEditor.class));
        assertEquals("cba", reversing.fromText("abc"));
    }
}
