package com.prireren.util.xml;

/**
 *  mandatory condition checks, DOM-related, e.g. for XML trees<br>
 *  a DomException indicates that the problem is too
 *  big, so it just wraps the code to catch errrors that should not occur
 *  e.g. ParserConfigurationException, IOException
 *  WARNING: do not use for ordinary errors of DOM - API
 *  It can:
 *  <ol>
 *  <li>handle invoking setting of application data to improve error handling
 *  for invoking class;</li>
 *  <li>may be used to "safe" otherwise swallowed exceptions e.g. null-ptr, but
 *  care must be taken not to blindly swallow an exception without any tracing
 *  info for later debugging</li>
 *  </ol>
 */
public class DomException extends RuntimeException {

  private static final String DEFAULT_MESSAGE = "A mandatory condition was not met.";

  private Object thrower;
  /**
   * Kept here rather than passed to super as cause, so getCause() returns null and the nested
   * exception shows only in the message and getNested().
   */
  private Throwable nested;

  /**
   * convenience constructor:
   * @param nested     an external exception if present
   */
  public DomException(Throwable nested) {
    // A null nested gives a fixed message; otherwise nested's own message is the title, which may
    // itself be null.
    this(nested == null ? "Unexpected dom exception occurred" : nested.getMessage(), null,
        nested);
  }

  /**
   *  @param title        the first entry is the obligatory title of feedback
   *                      the following ones are indexed details
   *  @param thrower      the object which throws this exception
   */
  public DomException(
      String title,
      Object thrower)
  {
    this(title, thrower, null);
  }


  /**
   *  @param title        the first entry is the obligatory title of feedback
   *                      the following ones are indexed details
   *  @param thrower      the object which throws this exception
   *  @param nested       an external exception if present
   */
  public DomException(
      String title,
      Object thrower,
      Throwable nested)
  {
    // ""+title turns a null title into the text "null"; when nested is set, its toString follows a
    // header line, e.g. "bad\nthe nested exception is:\njava.io.IOException: x".
    super(""+title
        +(null == nested ? "" : "\nthe nested exception is:\n"+nested)
        );
    this.thrower = thrower;
    this.nested = nested;
  }

  /**
   * the thrower if set, null otherwise
   */
  public Object getThrower() {
    return thrower;
  }

  /**
   * the nested exception if present, null otherwise
   */
  public Throwable getNested() {
    return nested;
  }

  /**
   * ensures that a condition of mandatory character below layers is met
   * @param mustbetrue       the condition to be true (mandatory)
   * @param thrower       the object throwing the exception
   * @param message       the message, DEFAULT_MESSAGE if null
   */
  public static void ensure(
      boolean mustbetrue,
      Object thrower,
      String message)
    throws DomException
  {
    if (!mustbetrue)
    {
      // A null message falls back to DEFAULT_MESSAGE; the exception carries no nested cause.
      if (message == null)
      {
        message = DEFAULT_MESSAGE;
      }
      throw new DomException(message, thrower);
    }
  }

  /**
   * handling an exception which would break DOM - correctness
   * @param tt           a caught exception if it is not null
   * @param throwerId    the object to introduce as thrower
   * @param addtext      a text to inroduce as cause
   * @param item         an object to issue in quotes after the addtext
   */
  public static void handle(
      Throwable tt,
      Object throwerId,
      String addtext,
      Object item)
    throws DomException
  {
    // A null tt returns normally, so callers continue past the call; any non-null tt always ends
    // in a throw.
    if (tt == null)
    {
      return;
    }
    // An existing DomException is rethrown unchanged, so addtext, item and throwerId are dropped
    // and the original thrower is kept.
    if (tt instanceof DomException)
    {
      throw (DomException) tt;
    }
    if (item != null)
    {
      // With item "a.xml" and addtext null the message becomes: handling: "a.xml". With item null,
      // addtext is used as is, even if null.
      addtext = (addtext==null?"handling: ":addtext)+" \"" + item + '"';
    }
    throw new DomException(addtext, throwerId, tt);
  }

}
