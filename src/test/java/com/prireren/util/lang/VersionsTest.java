/*
 * Checks the version queries against java.version of the running JVM: the old-version queries must
 * hold exactly when the version starts with 1., and isAtMost13 must match 1.0 to 1.3.
 */
package com.prireren.util.lang;

import static org.junit.Assert.*;

import org.junit.Test;

public class VersionsTest {

    @Test
    public void answersForTheRunningJvm() {
        assertEquals(System.getProperty("java.version"), Versions.getJDK());
        boolean old = System.getProperty("java.version").startsWith("1.");
        assertEquals(old, Versions.isJDK15() || Versions.isJDKbefore15() || Versions.isJDK10());
        assertEquals(System.getProperty("java.version").matches("1\\.[0-3].*"), JavaVersion.isAtMost13());
    }
}
