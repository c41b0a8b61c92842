package com.prireren.util.debug;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

/**
 * Helpers to create and throw exceptions with a cause.
 * The cause is set through initCause(), looked up reflectively,
 * where the exception class has that method.
 */
public final class ExceptionHelper
{
    private static final Class[] stringArgTypes =
        { String.class };

    private static final Class[] throwableArgTypes =
        { Throwable.class };

    private ExceptionHelper() {}

    //---------------------------------------------------------------------------------------------
    // Creating throwables.

    /**
     * Instantiate and return a new Throwable of the given class with the given
     * message, using its constructor taking a String argument.
     * The cause is set with initCause() if the class has that method;
     * otherwise the cause is appended to the message.
     * @param tClass the class of Throwable to instantiate
     * @param msg text to pass to the new Throwable
     * @param c the caught cause
     */
    public static Throwable makeThrowableWithMessage(Class tClass, String msg, Throwable c) {
	return makeThrowable(tClass, msg, c, false);
    }

    private static Throwable makeThrowableFromCause(Class tClass, Throwable c, boolean printCause) {
	return makeThrowable(tClass, null, c, printCause);
    }

    private static Throwable makeThrowableOf(Class tClass, Throwable c) {
	return makeThrowable(tClass, null, c, false);
    }

    /**
     * Without a message, RemoteException and InvocationTargetException causes are
     * unwrapped, and a cause that already is of the wanted class is returned as is.
     */
    private static Throwable makeThrowable(Class tClass, String msg, Throwable c, boolean printCause) {
        String causeString = ((null == msg) ? "" : msg)
                        + " (cause: "+c+")";
        if (null == tClass || !Throwable.class.isAssignableFrom(tClass))
            {
            throw new IllegalArgumentException(
                "not a Throwable: "+(tClass==null ? null : tClass.getName())
                + "(about to throw: "+causeString+")");
            }
        if (printCause)
            c.printStackTrace();

        if (msg == null)
            {
            // try to get the expected object
            while (!tClass.isAssignableFrom(c.getClass()))
                {
                Throwable nested;
                if (c instanceof RemoteException
                            && (nested = ((RemoteException)c).detail) != null)
                    c = nested;
                else if (c instanceof InvocationTargetException
                            && (nested = ((InvocationTargetException)c)
                                .getTargetException()) != null)
                    c = nested;
                else
                    break;
                }
            // found matching cause: return it
            if (tClass.isAssignableFrom(c.getClass()))
                return c;
            }
        Method causeSetter = null;
        try { causeSetter = tClass.getMethod("initCause",throwableArgTypes); }
        catch (NoSuchMethodException resolve) { msg = causeString; }
        Constructor stringConstructor;
        try { stringConstructor = tClass.getConstructor(stringArgTypes); }
        catch  (NoSuchMethodException resolve)
            {
            throw new RuntimeException(
                "did not find a constructor with String argument in "+tClass
                + "(about to throw: "+causeString+")");
            }
        Throwable result;
        try {
            result = (Throwable)stringConstructor.newInstance(new Object[]{msg});
            }
        catch (Exception call)
            {
            throw new RuntimeException(
                "failed to call constructor with String argument of "+tClass
                + "(about to throw: "+causeString+")");
            }
        if (causeSetter != null)
            try {
                causeSetter.invoke(result, new Object[]{c});
                }
            catch (Exception call)
                {
                throw new RuntimeException(
                    "failed to call cause setter method "+causeSetter
                    + "(about to throw: "+causeString+")");
                }
        return result;
    }

    //---------------------------------------------------------------------------------------------
    // Throwing throwables.

    private static Object throwRuntime(String msg, Throwable c, boolean printCause) {
        throw (RuntimeException)
            makeThrowable(
                RuntimeException.class,
                msg, c, printCause);
    }

    /**
     * Always throws a RuntimeException built from the message and cause;
     * the return type lets callers write a return statement.
     *
     * @throws RuntimeException always
     */
    public static Object throwRuntimeWithMessage(String msg, Throwable c) {
        throw (RuntimeException)
            makeThrowable(
                RuntimeException.class,
                msg, c, false);
    }

    private static Object throwRuntimeCause(Throwable c, boolean printCause) {
        throw (RuntimeException)
            makeThrowable(
                RuntimeException.class,
                null, c, printCause);
    }

    /**
     * Always throws a RuntimeException for the cause (the cause itself if it
     * already is one); the return type lets callers write a return statement.
     *
     * @throws RuntimeException always
     */
    public static Object throwRuntimeCauseOnly(Throwable c) {
        throw (RuntimeException)
            makeThrowable(
                RuntimeException.class,
                null, c, false);
    }

    //---------------------------------------------------------------------------------------------
    // Tools for debugging.

    private static void printDebugStack(String context) {
	try { throw new Exception("don't panic, just a debug stack trace"); }
	catch (Exception e_too) { e_too.printStackTrace(); }
    }

    private static void printDebugStackTrace() {
	try { throw new Exception("don't panic, just a debug stack trace"); }
	catch (Exception e_too) { e_too.printStackTrace(); }
    }
}
