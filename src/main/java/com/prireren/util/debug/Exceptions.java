/*
 * Turns a cause into a Throwable of a requested class, or finds one already inside it, and can
 * print debug stack traces. The four-argument wrapped does all the work, and the other overloads
 * pass null message or false debug flag to it. When no message is given, it first unwraps
 * RemoteException details and InvocationTargetException targets, returning the first cause of the
 * requested class. Otherwise it builds a new instance through the class's public String
 * constructor and attaches the cause via initCause. The throwRT overloads ask for a
 * RuntimeException and throw whatever wrapped returns.
 */
package com.prireren.util.debug;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

/**
 * Wraps a cause into a Throwable of a given class (created through its String constructor)
 * and prints debug stack traces.
 */
public class Exceptions {

    private static final Class[] STRING
        = new Class[] {String.class};

    private static final Class[] THROWABLE
        = new Class[]
        {Throwable.class};

    private Exceptions() {}

    public static Throwable wrapped(Class throwableClass,
                                    String msg,
                                    Throwable cause,
                                    boolean debug)
    {
        // Built before any unwrapping, so it always names the original cause; e.g. msg "load
        // failed" with an IOException("x") gives "load failed (cause: java.io.IOException: x)",
        // and a null msg gives just " (cause: ...)".
        String causeString = (null == msg ? "" : msg) + " (cause: " + cause+")";
        
        // Checked first so a bad class fails before the cause is printed or touched; the error
        // text still carries the cause that was about to be thrown.
        if (null == throwableClass || !Throwable.class.isAssignableFrom(throwableClass))
        {
            throw new IllegalArgumentException("not a Throwable: "+(null != throwableClass
                                                                    ? throwableClass.getName() : null)
                                               +"(about to throw: "+causeString+")");
        }
        if (debug) {
            cause.printStackTrace();
        }
        // Unwrapping happens only without a message; a non-null message always yields a fresh
        // instance that carries that message.
        if (null == msg) {
            // unwrap remote and reflective wrappers until a cause of the requested class is found
            while (!throwableClass.isAssignableFrom(cause.getClass())) {
                Throwable nested = null;
                if (cause instanceof RemoteException) {
                    nested = ((RemoteException) cause).detail;
                }
                else if (cause instanceof InvocationTargetException) {
                    nested = ((InvocationTargetException) cause).getTargetException();
                }
                if (nested == null)
                    break;
                cause = nested;
            }
            // Example: an InvocationTargetException around a RemoteException around an
            // IllegalStateException, with RuntimeException requested, returns the
            // IllegalStateException itself. With no match, cause is left as the innermost
            // reachable throwable and is what the new wrapper gets below.
            if (throwableClass.isAssignableFrom(cause.getClass()))
                return cause;
        }
        Method causeSetter = null;
        try {
            // If no initCause is found, the message is replaced by causeString so the cause still
            // appears in the text.
            causeSetter = throwableClass.getMethod("initCause",
                                            Exceptions.THROWABLE);
        }
        catch (NoSuchMethodException t) {
            msg = causeString;
        }

        Constructor stringConstructor;
        try {
            // Only a public constructor taking one String is accepted; a class with just a no-arg
            // constructor ends in a RuntimeException here.
            stringConstructor = throwableClass.getConstructor(Exceptions.STRING);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException("did not find a constructor with String argument in "+throwableClass
                                       +"(about to throw: "+causeString+")");
        }

        Throwable result;
        try {
            // msg is still null here when unwrapping found no match and initCause exists, so the
            // new throwable has a null message.
            result = (Throwable) stringConstructor.newInstance(new Object[] {msg});
        }
        catch (Exception e) {
            throw new RuntimeException("failed to call constructor with String argument of "
                                       +throwableClass+"(about to throw: "+causeString+")");
        }

        if (null != causeSetter) {
            try {
                // Passes the possibly unwrapped cause, not necessarily the one the caller handed
                // in.
                causeSetter.invoke(result, new Object[] {cause});
            }
            catch (Exception e) {
                throw new RuntimeException("failed to call cause setter method "
                                           +causeSetter+"(about to throw: "+causeString+")");
            }
        }
        return result;
    }

    public static Throwable wrapped(Class throwableClass,
                                    String msg,
                                    Throwable cause)
    {
        return wrapped(throwableClass, msg, cause, false);
    }

    public static Throwable wrapped(Class throwableClass,
                                    Throwable cause,
                                    boolean debug)
    {
        return wrapped(throwableClass, null, cause, debug);
    }

    public static Throwable wrapped(Class throwableClass,
                                    Throwable cause)
    {
        return wrapped(throwableClass, null, cause);
    }

    public static Object throwRT(String message,
                                 Throwable cause,
                                 boolean debug)
    {
        // The Object return type lets a call stand where a value or return is expected; wrapped
        // with RuntimeException.class either throws itself or returns a RuntimeException, so this
        // method never returns normally.
        throw (RuntimeException)
            wrapped(RuntimeException.class,
                    message, cause, debug);
    }

    /** always throws */
    public static Object throwRT(String message,
                                 Throwable cause)
    {
        throw (RuntimeException)
            wrapped(RuntimeException.class,
                    message, cause);
    }

    /** always throws */
    public static Object throwRT(Throwable cause, boolean debug)
    {
        throw (RuntimeException)
            wrapped(RuntimeException.class,
                    cause, debug);
    }

    /** always throws */
    public static Object throwRT(Throwable cause)
    {
        throw (RuntimeException)
            wrapped(RuntimeException.class,
                    cause);
    }

    public static void printStackTrace(String msg) {
        try {
            // Throwing and catching an Exception captures the caller's current stack so it can be
            // printed without stopping execution.
            throw new Exception(null == msg ? "don't panic, just a debug stack trace" : msg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printStackTrace() {
        printStackTrace(null);
    }

}
