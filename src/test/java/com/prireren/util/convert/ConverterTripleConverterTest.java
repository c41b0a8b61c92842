/*
 * Checks that ConverterTripleConverter's text carries enough type information for a fresh instance
 * to decode it alone, both for a ragged int matrix and for a string containing a separator.
 */
package com.prireren.util.convert;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ConverterTripleConverterTest {

    @Test
    public void decodesWhatItEncodedFromTheTextAlone() {
        int[][] grid = new int[][] { { 1, 2 }, { 3 } };
        String text = new ConverterTripleConverter().encode(grid).toString();
        int[][] back = (int[][]) new ConverterTripleConverter().decode(StringTree.parse2(text));
        assertTrue(Arrays.deepEquals(grid, back));

        text = new ConverterTripleConverter().encode("plain; text").toString();
        assertEquals("plain; text", new ConverterTripleConverter().decode(StringTree.parse2(text)));
    }
}
