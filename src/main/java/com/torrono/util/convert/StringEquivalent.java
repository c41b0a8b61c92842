/*
 * Contract for serializable values that can build an equivalent instance from a string.
 */
package com.torrono.util.convert;

import java.io.Serializable;

public interface StringEquivalent extends Serializable {
    public StringEquivalent fromString(String s);
}
