/*
 * Tests the exception helpers: building a throwable of a given class with a message and a cause,
 * refusing a class that is not a Throwable, and rethrowing as RuntimeException.
 */
package com.prireren.util.debug;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class ExceptionsTest {

    @Test
    public void wrapsACauseInTheGivenClass() {
        IOException cause = new IOException("disk");
        Throwable wrapped = Exceptions.wrapped(IllegalStateException.class, "reading", cause);
        assertTrue(wrapped instanceof IllegalStateException);
        assertEquals("reading", wrapped.getMessage());
        assertSame(cause, wrapped.getCause());

        Throwable made = ExceptionHelper.makeThrowableWithMessage(UnsupportedOperationException.class, "no", cause);
        assertTrue(made instanceof UnsupportedOperationException);
        assertSame(cause, made.getCause());
        try {
            // String is not a Throwable type, so wrapping into it must fail with
            // IllegalArgumentException.
            Exceptions.wrapped(String.class, cause);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void rethrowsAsRuntimeException() {
        IllegalStateException target = new IllegalStateException("inner");
        try {
            // throwRT is expected to unwrap the InvocationTargetException and throw its runtime
            // target itself, not a wrapper.
            Exceptions.throwRT(new InvocationTargetException(target));
            fail();
        } catch (RuntimeException thrown) {
            assertSame(target, thrown);
        }
        IOException checked = new IOException("io");
        try {
            // A checked exception cannot be thrown as is, so it arrives as the cause of a
            // RuntimeException.
            ExceptionHelper.throwRuntimeCauseOnly(checked);
            fail();
        } catch (RuntimeException thrown) {
            assertSame(checked, thrown.getCause());
        }
    }
}
