/*
 * Runs XOperatorCommand, the xop command, as a separate java process inside a temporary folder of
 * small documents, and checks its output and exit code. The fixture documents list fruit elements
 * keyed by erc:name. + lays the left document over the right, - gives the delta that turns the
 * right into the left when added back, == and != compare, and = writes a result to a file. Options
 * switch script output, matching, key attributes and output encoding.
 */
package com.torrono.core.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs xop as its users do: a separate process on the built classes, in a folder of small files. */
public class XOperatorCommandTest {
    /**
     * Root start tag shared by every fixture, declaring the erc prefix used for element keys.
     */
    private static final String SHOP = "<shop xmlns:erc=\"http://torrono.com/xmlns/TorronoCore\">";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each xop call once the process ends, so it describes only the last run.
     */
    private int exitCode;

    @Before
    public void writeFiles() throws Exception {
        // over raises apple to 4, deletes plum through erc:inherit and adds kiwi, while pear is
        // left to come from base.
        write("base.xml", SHOP + "<fruit erc:name=\"apple\" price=\"3\">red</fruit>"
                + "<fruit erc:name=\"pear\" price=\"2\">green</fruit>"
                + "<fruit erc:name=\"plum\" price=\"5\">blue</fruit></shop>");
        write("over.xml", SHOP + "<fruit erc:name=\"apple\" price=\"4\">red</fruit>"
                + "<fruit erc:name=\"plum\" erc:inherit=\"delete\"/>"
                + "<fruit erc:name=\"kiwi\" price=\"7\">brown</fruit></shop>");
        // a differs from b in apple's price, the kiwi it adds and the pear it lacks, so a - b must
        // change apple, add kiwi and delete pear.
        write("a.xml", SHOP + "<fruit erc:name=\"apple\" price=\"4\">red</fruit>"
                + "<fruit erc:name=\"kiwi\" price=\"7\">brown</fruit></shop>");
        write("b.xml", SHOP + "<fruit erc:name=\"apple\" price=\"3\">red</fruit>"
                + "<fruit erc:name=\"pear\" price=\"2\">green</fruit></shop>");
        // c shares no name with the other documents, so adding it only brings in fig.
        write("c.xml", SHOP + "<fruit erc:name=\"fig\" price=\"9\">purple</fruit></shop>");
    }

    private void write(String name, String text) throws Exception {
        OutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private String xop(String stdin, String[] args) throws Exception {
        List command = new ArrayList();
        // Starts the same JVM as the test, from java.home, with the classpath set to the folder or
        // jar that holds XOperatorCommand.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(new File(XOperatorCommand.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        command.add(XOperatorCommand.class.getName());
        command.addAll(Arrays.asList(args));
        // The working directory is the temporary folder, so bare file names in the arguments
        // resolve to the fixtures.
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.getRoot());
        // Error output goes to the test's own stderr, so only standard output is captured.
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        OutputStream in = process.getOutputStream();
        if (stdin != null) {
            in.write(stdin.getBytes("UTF-8"));
        }
        // Stdin is closed even when nothing was written, so a command reading - sees end of input
        // instead of waiting.
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream is = process.getInputStream();
        byte[] buf = new byte[4096];
        // All output is read before waitFor, so a full pipe cannot block the child process.
        for (int n; (n = is.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        exitCode = process.waitFor();
        return out.toString("UTF-8");
    }

    private String xop(String args) throws Exception {
        // Splitting on single spaces makes each word one argument, so (a.xml reaches the command
        // as one argument with the parenthesis attached.
        return xop(null, args.split(" "));
    }

    @Test
    public void printsUsageWithoutAnExpressionOrForAnUnknownOperator() throws Exception {
        // With no arguments, or with an option but no expression, usage is printed and the status
        // is 1.
        assertTrue(xop(null, new String[0]).startsWith("usage: xop"));
        assertEquals(1, exitCode);
        assertTrue(xop("-e utf-8").startsWith("usage: xop"));
        assertEquals(1, exitCode);
        // * is no operator; the message quotes it before the usage text.
        String out = xop("a.xml * b.xml");
        assertTrue(out.startsWith("An error occurred: '*'"));
        assertTrue(out.indexOf("usage: xop") != -1);
        assertEquals(1, exitCode);
    }

    @Test
    public void laysTheLeftOperandOverTheRight() throws Exception {
        // apple takes over's price 4, pear survives from base, kiwi is added and plum is dropped
        // by its delete marker.
        String out = xop("over.xml + base.xml");
        assertEquals(0, exitCode);
        assertTrue(out.indexOf("<fruit erc:name=\"apple\" price=\"4\">red</fruit>") != -1);
        assertTrue(out.indexOf("<fruit erc:name=\"pear\" price=\"2\">green</fruit>") != -1);
        assertTrue(out.indexOf("kiwi") != -1);
        assertEquals(-1, out.indexOf("plum"));
        // All three names must appear, and apple keeps a's price 4 because a lies over b.
        out = xop("c.xml + a.xml + b.xml");
        assertTrue(out.indexOf("fig") != -1 && out.indexOf("kiwi") != -1 && out.indexOf("pear") != -1);
        assertTrue(out.indexOf("price=\"4\"") != -1);
    }

    @Test
    public void subtractsToTheDeltaThatAddsBack() throws Exception {
        String out = xop("a.xml - b.xml");
        // pear is in b but not in a, so the delta marks it for deletion, while kiwi is only in a
        // and is copied whole.
        assertTrue(out.indexOf("<fruit erc:inherit=\"delete\" erc:name=\"pear\"/>") != -1);
        assertTrue(out.indexOf("<fruit erc:name=\"kiwi\" price=\"7\">brown</fruit>") != -1);
        // Adding the delta back onto b must give a exactly, which == prints as true.
        assertEquals("true", xop("(a.xml - b.xml) + b.xml == a.xml").trim());
    }

    @Test
    public void comparesDocuments() throws Exception {
        // A document minus itself equals 0, and printed on its own it gives no output at all.
        assertEquals("true", xop("a.xml - a.xml == 0").trim());
        // Adding b a second time changes nothing.
        assertEquals("true", xop("(a.xml + b.xml + b.xml) == (a.xml + b.xml)").trim());
        assertEquals("false", xop("a.xml == b.xml").trim());
        assertEquals("true", xop("a.xml != b.xml").trim());
        // a + b is not b, since a's apple price and kiwi differ.
        assertEquals("false", xop("a.xml + b.xml == b.xml").trim());
        assertEquals("", xop("a.xml - a.xml"));
    }

    @Test
    public void assignsToAFile() throws Exception {
        // Assignment writes the result to x.xml, prints nothing and exits with status 0.
        assertEquals("", xop("x.xml = a.xml - b.xml"));
        assertEquals(0, exitCode);
        assertEquals("true", xop("x.xml + b.xml == a.xml").trim());
        // The comma first runs the assignment, then evaluates y.xml, whose content is what gets
        // printed.
        String out = xop("(y.xml = a.xml - b.xml), y.xml");
        assertTrue(out.indexOf("erc:name=\"pear\"") != -1);
        assertEquals("true", xop("y.xml + b.xml == a.xml").trim());
        // Nested parentheses are accepted, and the grouping of + does not change the result.
        assertEquals("", xop("z.xml = (a.xml + (b.xml + c.xml))"));
        assertEquals("true", xop("z.xml == ((a.xml + b.xml) + c.xml)").trim());
        // The target is read before it is written.
        assertEquals("", xop("c.xml = c.xml + a.xml"));
        // Reading c.xml back shows both its own fig and a's kiwi.
        out = xop("c.xml");
        assertTrue(out.indexOf("fig") != -1 && out.indexOf("kiwi") != -1);
    }

    @Test
    public void readsStandardInputAndUrls() throws Exception {
        // A file URI works as an operand just like a file name.
        String url = new File(folder.getRoot(), "b.xml").toURI().toString();
        // - reads the left document from stdin, so its pear price 1 overrides b's pear while b's
        // apple is kept.
        String out = xop(SHOP + "<fruit erc:name=\"pear\" price=\"1\"/></shop>", new String[] { "-", "+", url });
        assertTrue(out.indexOf("erc:name=\"pear\" price=\"1\"") != -1);
        assertTrue(out.indexOf("erc:name=\"apple\" price=\"3\"") != -1);
    }

    @Test
    public void appliesItsOptions() throws Exception {
        // -script on prints the result as markup, here starting with <false, and a false
        // comparison exits with status 2.
        String out = xop("-script on a.xml == b.xml");
        assertEquals(2, exitCode);
        assertTrue(out.indexOf("<false") != -1);
        // Options may also follow the expression, and a true comparison exits with status 0.
        xop("a.xml == a.xml -script on");
        assertEquals(0, exitCode);

        // -match auto is expected to mark the delta's root with erc:inherit match, and -match
        // match to leave that value out.
        assertTrue(xop("-match auto a.xml - b.xml").indexOf("<shop xmlns:erc=\"" + XOperator.ERCNS + "\" erc:inherit=\"match\">") != -1);
        assertEquals(-1, xop("-match match a.xml - b.xml").indexOf("\"match\""));

        // p and q carry no erc:name, and plain + keeps no item with id 2 from q.
        write("p.xml", "<list><item id=\"1\" v=\"new\"/><item id=\"3\" v=\"c\"/></list>");
        write("q.xml", "<list><item id=\"1\" v=\"old\"/><item id=\"2\" v=\"b\"/></list>");
        assertEquals(-1, xop("p.xml + q.xml").indexOf("id=\"2\""));
        // -byname null id pairs items by id, so item 1 comes from p and item 2 is kept from q.
        out = xop("-byname null id p.xml + q.xml");
        assertTrue(out.indexOf("<item id=\"1\" v=\"new\"/>") != -1);
        assertTrue(out.indexOf("<item id=\"2\" v=\"b\"/>") != -1);

        // -e sets the output encoding, which the declaration names in upper case.
        assertTrue(xop("-e iso-8859-1 a.xml").startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
    }
}
