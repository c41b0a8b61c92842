/*
 * Checks parsing, navigation, formatting, equality and Java serialization of StringTree on one
 * nested tree.
 */
package com.prireren.util.convert;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class StringTreeTest {

    @Test
    public void parsesFormatsAndNavigatesANestedTree() throws Exception {
        // The text has three children: leaf a, a braced group and leaf e; the escaped semicolon in
        // c\;d stays inside the group's second leaf, which reads back as c;d.
        StringTree tree = StringTree.parse2("a{b;c\\;d}e");
        assertEquals(3, tree.size());
        assertFalse(tree.isLeaf());
        assertFalse(tree.isLeaves());
        assertEquals("a", tree.leafValueAt(0));
        StringTree inner = tree.childAt(1);
        assertTrue(inner.isLeaves());
        assertEquals(2, inner.size());
        assertEquals("c;d", inner.leafValueAt(1));
        assertEquals("e", tree.childAt(2).leafValue());

        // Formatting wraps the whole tree in braces and keeps the escape; parsing that text again
        // must give an equal tree with the same hash code.
        assertEquals("{a{b;c\\;d}e}", tree.toString());
        StringTree again = StringTree.parse2(tree.toString());
        assertEquals(tree, again);
        assertEquals(tree.hashCode(), again.hashCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(tree);
        out.close();
        // A serialized copy must equal the original tree.
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(tree, read);
    }
}
