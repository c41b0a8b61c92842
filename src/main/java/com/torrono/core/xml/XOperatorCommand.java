package com.torrono.core.xml;

import com.prireren.util.convert.StringTree;
import com.prireren.util.xml.XmlDocuments;
import com.prireren.util.xml.XmlRuntimeException;
import com.prireren.util.xml.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The command line entry for an XML operator expression.
 * <p/>
 * 
 * @note: XOperatorCommand wraps the entire sequence in parentheses. 
 * @note: XOperatorCommand requires tokenizing on spaces.
 */
public class XOperatorCommand {
    /**
     * Operator tokens are compared by identity throughout, so only these exact instances returned
     * by parseOperator match; an equal new Integer would not.
     */
    private static Integer SUBTRACT = new Integer(-1);
    private static Integer ADD = new Integer(1);
    private static Integer ZERO = new Integer(0);
    private static Integer EQUAL = new Integer(10);
    private static Integer NOT_EQUAL = new Integer(-10);
    private static Integer COMMA = new Integer(11);
    private static Integer ASSIGN = new Integer(12);
    private String outputMethod = "xml";
    private String encoding = "UTF-8";
    private XOperator operator = new XOperator();
    private XmlDocuments xmlHelper;
    private transient boolean outputWritten; // set when a result has been written by an assignment
    
    /**
     * Resets the xml settings and sets the default inherit mode.
     */
    public XOperatorCommand() {
        XmlDocuments.reset(null);
        // The same inherit value that main uses for '-match match' or any unrecognized mode.
        this.operator.setDefaultInherit(XOperator.CORRESPONDS);
    }
     
    /**
     * The top level is evaluated in operand position.
     */
    private Object evaluateString(String expression) throws IOException {
        StringTree tree = XOperatorCommand.tokenize(expression);
        return evaluateTree(tree, false);
    }
     
    /**
     * Print the result to the output stream as xml.
     * 
     * @return the exit code; a false result in script mode returns 2.
     */
    private int printResult(Object result, boolean asScript, PrintStream out) throws IOException {
        // printError exits the process, so a null result never reaches the casts below.
        if(result == null) {
            printError("no result");
        }
        
        int exitCode = 0;
        Document doc = null;
        if(!asScript) {
            if(!(result instanceof Boolean)) {
                if(operator.isNull((Document)result)) {
                    // empty document, nothing to print
                }
                else {
                    doc = (Document)result;
                }
            }
            else {
                // Outside script mode a boolean is printed as plain text, not as xml.
                out.println(result.toString());
            }
        }
        else {
            if(!(result instanceof Boolean)) {
                doc = (Document)result;
            }
            else {
                doc = booleanToDocument((Boolean)result);
                // Exit code 2 lets scripts tell a false comparison from an error, which exits with
                // 1.
                exitCode = ((Boolean)result).booleanValue() ? 0 : 2;
            }
        }
        
        // An assignment at this level has already written the result to its file, so it is not
        // repeated on stdout.
        if(!outputWritten && doc != null) {
            writeDocument(doc, out);
        }
        
        return exitCode;
    }
    
    private static Document booleanToDocument(Boolean bool) {
        DomBuilder builder = new DomBuilder();
        Element elem = builder.createRootElement("result");
        // The boolean text becomes the child's tag name, giving a <true/> or <false/> element
        // inside <result>.
        builder.appendElement(elem, null, bool.toString(), false);
        return builder.getDocument();
    }

    /**
     * Convert to xops and execute them.
     *
     * @param isExpectedOperand -- true if the tree is expected in operator position.
     */
    private Object evaluateTree(StringTree tree, boolean isExpectedOperand) throws IOException {
        Object[] xops = null; // Object or Integer
        int numberOfNonNullOperands = 0;
        
        // single leaf
        if(tree.isLeaf()) {
            xops = new Object[1];
            xops[0] = openOperand(tree.leafValue(), false, isExpectedOperand);
            if(xops[0] != null) {
                numberOfNonNullOperands++;
            }
        }
        // list of leaves, operands and operators alternate
        else if(tree.isLeaves()) {
            xops = new Object[tree.size()];
            for(int idx = 0; idx < tree.size(); idx++) {
                // The token just before '=' names the file to write, which makes it the assignment
                // target.
                boolean doWrite = (idx+1<tree.size()) && "=".equals(tree.leafValueAt(idx+1));
                // Parity uses the count of kept slots, not idx. An empty token that yields null
                // therefore takes no slot and does not shift operand and operator positions.
                xops[numberOfNonNullOperands] = openOperand(tree.leafValueAt(idx), doWrite, numberOfNonNullOperands % 2 == 1);
                if(xops[numberOfNonNullOperands] != null) {
                    numberOfNonNullOperands++;
                }
            }
        }
        else if(tree.isNode()) {
            xops = new Object[tree.size()];
            for(int idx = 0; idx < tree.size(); idx++) {
                // A leaf before '=' is the assignment target here too, as in 'new.xml = (a + b)'.
                boolean doWrite = tree.childAt(idx).isLeaf() && (idx+1<tree.size()) && "=".equals(tree.leafValueAt(idx+1));
                xops[numberOfNonNullOperands] = doWrite ? openOperand(tree.leafValueAt(idx), true, false)
                        : evaluateTree(tree.childAt(idx), numberOfNonNullOperands % 2 == 1);
                if(xops[numberOfNonNullOperands] != null) {
                    numberOfNonNullOperands++;
                }
            }
        }
        
        // a single operator token, e.g. '0', is returned as is.
        if(numberOfNonNullOperands == 1 && xops[0] instanceof Integer) {
            return xops[0];
        }
        
        // perform operators from left to right.
        // with '=' as first operator, the rest is evaluated first and then assigned to the first operand.
        
        // index of the latest result
        int idxOperator = -1;
        // Reset after the children are evaluated, so only an assignment made at this level
        // suppresses stdout. 'a = b - c' prints nothing, while '(a = b - c), a' prints a, because
        // the inner assignment is forgotten here.
        outputWritten = false;
        
        // '=' counts as assignment only in slot 1. Evaluation then starts after it, and the
        // remaining result is written to slot 0 afterwards.
        int opStart = 0;
        if(numberOfNonNullOperands > 2) {
            if(xops[1] == ASSIGN) {
                opStart = 2;
            }
        }
        
        // Strictly left to right, with no precedence. Each operator stores its result in the
        // following operand slot and skips it. For 'a + b - c', slot 2 becomes a+b, slot 4 becomes
        // (a+b)-c, and idxOperator ends at 4.
        for(int idx = opStart; idx < numberOfNonNullOperands; idx++) {
            if(xops[idx] instanceof Integer) {
                if(xops[idx] == ASSIGN) {
                    printError("'=' must be first operator. maybe use (...).");
                }
                if(xops[idx] == COMMA) {
                    if(opStart != 0) {
                        printError("',' must not follow an assignment. maybe use (...).");
                    }
                }
                xops[idx+1] = applyOperator(xops[idxOperator], xops[idx+1], (Integer)xops[idx]);
                idxOperator = ++idx;
            }
            else {
                if(xops[idx] != null) {
                    idxOperator = idx;
                }
            }
        }
        
        if(opStart != 0) {
            xops[0] = applyOperator(xops[0], xops[idxOperator], XOperatorCommand.ASSIGN);
            idxOperator = 0;
        }
        
        // No slot held an operand, e.g. an all-empty expression. printResult reports the null
        // result and exits.
        if(idxOperator == -1) {
            return null;
        }
        else {
            return xops[idxOperator];
        }
    }

    private Object applyOperator(Object lhs, Object rhs, Integer operator) {
        if(operator == ADD) {
            return this.operator.addition((Document)lhs, (Document)rhs);
        }
        else if(operator == SUBTRACT) {
            return this.operator.difference((Document)lhs, (Document)rhs);
        }
        else if(operator == COMMA) {
            // Keeps only the right operand; any assignment made in the left one has already been
            // written.
            return rhs;
        }
        else if(operator == EQUAL || operator == XOperatorCommand.NOT_EQUAL) {
            boolean res = false;
            if(lhs instanceof Boolean && rhs instanceof Boolean) {
                res = lhs.equals(rhs);
            }
            else {
                // ZERO on the right tests lhs for emptiness directly. Otherwise equality means lhs
                // minus rhs is empty, so only that one direction of difference is checked.
                Document diffResult = (Document)(rhs == ZERO ? lhs : this.operator.difference((Document)lhs, (Document)rhs));
                res = this.operator.isNull(diffResult);
            }
            return new Boolean(operator == EQUAL ? res : !res);
        }
        else if(operator == ASSIGN) {
            try {
                // Only the File named by the token before '=' passes this check; printError exits
                // otherwise.
                if(!(lhs instanceof File)) {
                    printError("left-hand side is not assignable");
                }
                if(rhs instanceof Boolean) {
                    rhs = booleanToDocument((Boolean)rhs);
                }
                writeDocument((Document)rhs, new FileOutputStream((File)lhs));
                outputWritten = true;
                return rhs;
            }
            catch(Exception e) {
                XmlRuntimeException.wrapAndThrow(e, this, null, null);
                // Reached only if wrapAndThrow returns; the process then exits with the usage
                // text.
                printUsageAndExit();
            }
        }
        else {
            // This also covers ZERO in operator position.
            printUsageAndExit();
        }
        return null; // just for compilation, never reached.
    }
    
    /**
     * @param src -- file name, url, '-' for stdin or '0'
     * @param doWrite -- if true, src names the file to write
     */
    private Object openStream(String src, boolean doWrite) throws IOException {
        if(src == null || src.length() == 0) {
               // this is a clean null node.
               return null;
        }
        // '0' in operand position becomes the ZERO token, which '==' and '!=' treat as the empty
        // document.
        if("0".equals(src)) {
            return XOperatorCommand.parseOperator(src);
        }
        InputStream is = null;
        File target = null;
        if(doWrite) {
            // The target file is only named here. It is created or truncated on assignment, after
            // the operands to its right have been read, so 'a = a + b' still reads a.
            target = new File(src);
        }
        else {
            // '-' means stdin only in operand position; in operator position it is subtraction.
            if("-".equals(src)) {
                is = System.in;
            } 
            else {
                // Any name containing ':' is opened as a URL, never as a file.
                if(src.indexOf(':') != -1) {
                    is = (new URL(src)).openStream();
                }
                else {
                    is = new FileInputStream(src);
                }
            }
        }
        // is or target is filled, the other is null.
        if(is != null) {
            return XmlDocuments.parse(is, src, null);
        }
        // the target file is returned as is
        else if(target != null) {
            return target;
        }
        return null;
     }
    
    private Object openOperand(String str, boolean doWrite, boolean isExpectedOperator) throws IOException { 
        if(isExpectedOperator) {
            return XOperatorCommand.parseOperator(str);
        }
        else {
            return openStream(str, doWrite);
        }
    }
    
    /**
     * @return an Integer object. 
     *  Leaving NULL in the operation tree means the entire output is empty.
     */
    private static Integer parseOperator(String token) {
        if(token == null || token.length() == 0) {
            return null;
        }
        if("+".equals(token)) {
            return XOperatorCommand.ADD;
        }
        else if("-".equals(token)) {
            return XOperatorCommand.SUBTRACT;
        }
        else if("0".equals(token)) {
            return XOperatorCommand.ZERO;
        }
        else if(",".equals(token)) {
            return XOperatorCommand.COMMA;
        }
        else if("==".equals(token)) {
            return XOperatorCommand.EQUAL;
        }
        else if("!=".equals(token)) {
            return XOperatorCommand.NOT_EQUAL;
        }
        else if("=".equals(token)) {
            return XOperatorCommand.ASSIGN;
        }
        else {
            // An unknown token exits, with the token as the error text.
            printError(token);
        }
        return null; // never reached, just to wake java compiler.
    }

    /**
     * Converts the expression to string tree syntax.
     * Note that the result must have outer parens, or leaf is not found.
     */
    private static StringTree tokenize(String expression) {
        String exp;
        // Wraps at most once. Text already starting with '(' is left as is, so '(a) + b' gets no
        // outer parentheses. Null becomes "()".
        while(true) {
            exp = expression == null ? "" : expression.trim();
            if(exp.startsWith("(")) {
                break;
            }
            expression = new StringBuffer("(").append(exp).append(")").toString();
        }
        StringBuffer buf = new StringBuffer(exp.length());
        boolean skipBlank = false;
        // Parentheses become braces and each run of blanks becomes one ';', with blanks right
        // after a parenthesis dropped. '(a  +  (b))' gives '{a;+;{b}}'. Only blanks separate
        // tokens, so 'a+b' is a single file name.
        for(int i = 0; i < exp.length(); ++i) {
            switch(exp.charAt(i)) {
                case '(': 
                    buf.append('{'); 
                    skipBlank = true; 
                    break;
                case ')': 
                    buf.append('}'); 
                    skipBlank = true; 
                    break;
                case ' ': 
                case '\t': 
                case '\n': 
                    if(skipBlank == false) {
                        buf.append(';');
                    }
                    skipBlank = true; 
                    break;
                default: 
                    buf.append(exp.charAt(i));
                    skipBlank = false;
            }
        }
        return StringTree.parse2(buf.toString());
    }
    
    private void writeDocument(Document doc, OutputStream out) throws IOException {
        XmlSerializer.writeNode(doc, out, null, this.outputMethod, this.encoding);
    }
    
    private static void printError(String error) {
        System.out.println(new StringBuffer("An error occurred: '").append(error).append("'\n").toString());
        printUsageAndExit();
    }
    
    private static void printUsageAndExit() {
        System.out.println(
            "usage: xop [<options>] <xoperator-expression>\n"
            +"\n"
            +"options include: (default given as example, comments follow #)\n"
            +"   -byname http://torrono.com/xmlns/TorronoCore name # null name w/o namespace\n"
            +"                      # option to force matching of some nodes, eg., by id\n"
            +"   -match  match      # match|text|auto  subtle switch \n"
            +"   -script off        # off|on           on always produces xml\n"
            +"   -e      utf-8      # encoding used when producing xml, eg. iso-8859-1\n"
            +"\n"
            +"examples for xoperator-expression:\n"
            +"   a.xml + b.xml                  # sum of files\n"
            +"   - + http://localhost/a.xml     # stdin plus network resource\n"
            +"   a + b + c                      # three files\n"
            +"   a = b - c                      # creates file a, no stdout\n"
            +"   (a = b - c), a                 # creates file a, with stdout\n"
            +"   a - a == 0                     # produces true, scripts may test true/false\n"
            +"   (a + b + b) == (a + b)         # produces true\n"
            +"   ((a = b + c) - (b = a + b))    # etc.\n"
            +"\n"
            +"     # spaces around operators are required.\n"
            +"     # operators: '+', '-', '==', '!=', '0', '=', ',', '(', ')'\n"
            +"     # you may have to quote '(...)' in most shells.\n"
            +"     # xops may be piped together using '-'.\n"
            +"\n"
            +"sample:\n"
            +"   xop -script on \"new.xml = (a + (b + old.xml))\"\n"
            +"\n"
            +"copyright:\n"
            +"   (c) 2009 Example Corp, Sampletown. corp.example"
            );
        // Exit code 1 is shared by the usage text and all errors.
        System.exit(1);
    }
    
    /**
     * Parses the options, evaluates the expression and prints the result.
     * Exits with the code from printResult.
     */
    public static void main(String[] args) throws IOException {
        XOperatorCommand cmd = new XOperatorCommand();
        StringBuffer script = new StringBuffer();
        boolean isFirstArg = true;
        boolean doScript = false;
        
        // Options may appear anywhere, and each consumes the following argument. All other
        // arguments are joined with single spaces into the expression.
        for(int i = 0; i < args.length; ++i) {
            if("-match".equals(args[i])) {
                i++;
                // Any value other than auto or text selects CORRESPONDS, the constructor default.
                short matchMode = "auto".equals(args[i]) ? XOperator.AUTOMATIC :
                        "text".equals(args[i]) ? XOperator.MATCHTEXT : XOperator.CORRESPONDS;
                cmd.operator.setDefaultInherit(matchMode);
            }
            else if("-byname".equals(args[i])) {
                i++;
                // An empty value or 'null' in any case means no name; the next argument is
                // consumed as well.
                String name = "".equals(args[i]) || "null".equalsIgnoreCase(args[i]) ? null : args[i];
                cmd.operator.setMatchingName(name, args[++i]);
            }
            else if("-script".equals(args[i])) {
                i++;
                doScript = "on".equals(args[i]);
            }
            else if("-e".equals(args[i])) {
                i++;
                cmd.encoding = args[i];
            }
            else {
                // script
                if(isFirstArg) {
                    isFirstArg = false;
                }
                else {
                    script.append(' ');
                }
                script.append(args[i]);
            }
        }
        // Only options, or no arguments at all, leave no expression.
        if(isFirstArg) {
            // no arguments.
            printUsageAndExit();
        }
        
        Object res = cmd.evaluateString(script.toString());
        int exitCode = cmd.printResult(res, doScript, System.out);
        
        System.exit(exitCode);
    }
        
}
