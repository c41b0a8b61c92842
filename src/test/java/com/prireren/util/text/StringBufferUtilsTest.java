/*
 * Checks that StringBufferUtils.append writes each kind of value in the same form as
 * StringBuffer.append.
 */
package com.prireren.util.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringBufferUtilsTest {

    @Test
    public void appendsMixedValues() {
        StringBuffer sb = new StringBuffer("x");
        StringBufferUtils.append(sb, "s");
        StringBufferUtils.append(sb, new StringBuffer("b"));
        // Offset 1 and length 2 take d and e from the array and skip c.
        StringBufferUtils.append(sb, new char[] { 'c', 'd', 'e' }, 1, 2);
        StringBufferUtils.append(sb, true);
        StringBufferUtils.append(sb, 'q');
        StringBufferUtils.append(sb, -3);
        StringBufferUtils.append(sb, 4L);
        StringBufferUtils.append(sb, 1.5f);
        StringBufferUtils.append(sb, 2.25d);
        assertEquals("xsbdetrueq-341.52.25", sb.toString());
    }
}
