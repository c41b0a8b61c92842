/*
 * Reports the running JDK version, read once from the java.version property and cached. Each
 * isJDKxx tests a version prefix. The before methods chain downward, so isJDKbefore15 is true for
 * a version starting with 1.4, 1.3, 1.2, 1.1 or 1.0.
 */
package com.prireren.util.lang;

public class Versions
{

    private static String jdk;

    protected Versions() {}

    /**
     * returns the JDK version of this VM.
     */
    public static String getJDK() {
        if (null == jdk) {
            try {
                // System.getProperty can throw a SecurityException under a security manager, which
                // the catch turns into the fixed fallback.
                jdk = System.getProperty("java.version");
            }
            catch (Throwable t) {
                // the property could not be read; return a value anyways
                jdk = "1.1-unknown";
            }
        }
        return jdk;
    }

    public static boolean isJDK15() {
        return getJDK().startsWith("1.5");
    }

    public static boolean isJDKbefore15() {
        // Example: for "1.3.1", isJDK14 is false, then isJDKbefore14 finds isJDK13 true.
        return isJDK14() || isJDKbefore14();
    }

    public static boolean isJDK14() {
        return getJDK().startsWith("1.4");
    }

    public static boolean isJDKbefore14() {
        return isJDK13() || isJDKbefore13();
    }

    public static boolean isJDK13() {
        return getJDK().startsWith("1.3");
    }

    public static boolean isJDKbefore13() {
        return isJDK12() || isJDKbefore12();
    }

    public static boolean isJDK12() {
        return getJDK().startsWith("1.2");
    }

    public static boolean isJDKbefore12() {
        return isJDK11() || isJDKbefore11();
    }

    public static boolean isJDK11() {
        return getJDK().startsWith("1.1");
    }

    public static boolean isJDKbefore11() {
        return isJDK10();
    }

    public static boolean isJDK10() {
        return getJDK().startsWith("1.0");
    }

}
