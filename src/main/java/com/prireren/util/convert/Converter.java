package com.prireren.util.convert;

import java.io.Serializable;

/**
 * a converter from text to an object representation and vice versa.
 *
 */
public interface Converter extends Serializable {
    /**
     * convert a text to an object of this converter's type.
     *
     * @param s text representation
     * @return object representation
     */
    Object fromText(String s);

    /**
     * convert an object of this converter's type to text.
     *
     * @param o object to be converted
     * @return text representation
     */
    String toText(Object o);
}
