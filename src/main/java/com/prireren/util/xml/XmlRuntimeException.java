package com.prireren.util.xml;

// class XmlRuntimeException
//
// An unchecked application exception class.

/**
 * This class is an unchecked runtime exception that is thrown 
 * when an internal fault condition is detected. 
 */
public final class XmlRuntimeException extends RuntimeException
{
	// instance variables
	private Object payload;

	// nested exception that caused the fault condition to occur
	private Throwable nestedCause;

	// text message displayed when no detail text has been provided
	private static final String DEFAULT_MESSAGE
		= "A mandatory condition was not met.";

    // constructor
	//  -
	//    Construct an instance of XmlRuntimeException.
	private XmlRuntimeException(Throwable dependency)
	{
		// A null dependency gets fixed text. Otherwise its message is used, and if that is null
		// the text begins with "null".
		this(dependency == null ? "Unexpected dom exception occurred" :
			dependency.getMessage(), null, dependency);
	}

	/**
	 * Construct a new instance of the exception.
	 * 
	 * @param message condition description
	 * @param resource object implicated in the failure
	 */
    public XmlRuntimeException(
        String message,
        Object resource)
    {
        // Used by check: no nested exception, so the text is the message alone.
        this(message, resource, null);
    }

	/**
	 * Construct a new instance of the exception.
	 * 
	 * @param message condition description
	 * @param resource object implicated in the failure
	 * @param detail connected exception object existing already or null
	 */
    private XmlRuntimeException(
        String message,
        Object resource,
        Throwable detail)
    {
        // The wrapped exception is kept in nestedCause and in the text, and is the cause.
        super(message +
        	(detail == null ? "" : "\nthe nested exception is:\n" + detail), detail);

		// remember the payload and exception that is nested by us
		this.payload = resource; this.nestedCause = detail;
    }

	/**
	 * Pick up the payload associated with this exception.
	 * 
	 * @return the requested payload object or null
	 */
    private Object getPayload()
    {
        return payload;
    }

	/**
	 * Pick up the original nested exception object.
	 * 
	 * @return the original exception that is wrapped by us
	 */
    private Throwable getNestedCause()
    {
        return nestedCause;
    }

	/**
	 * Test a predicate for truth.
	 * 
	 * @param predicate TRUE or FALSE indicating predicate result
	 * @param resource object implicated in the failure or null
	 * @param message description of failed resource or null
	 */
	public static void check(
		boolean predicate, 
		Object resource, 
		String message)
	{
		// only continue processing if false predicate
		if (!predicate)
		{
			// catches operation where we add null message to payload
			if (message == null)
			{
				// we must supply suitable error message to the runtime
				message = DEFAULT_MESSAGE;
			}

			// throw a fault exception with the given payload
			throw new XmlRuntimeException(message, resource);
		}
	}

	/**
	 * Wraps the given exception and rethrows it.
	 * 
	 * @param exception the exception that was caught
	 * @param resource the resource class that is implicated
	 * @param message descriptive text provided by caller class
	 * @param detail further information regarding the situation
	 */
	public static void wrapAndThrow(
		Throwable exception,
		Object resource,
		String message,
		Object detail)
	{
		// if we have no exception then whatever was going on is OK
		if (exception == null)
		{
			// Returns only for a null exception, which is the only way callers' code after the
			// call can run.
			return;
		}

		// if we have one of ours then rethrow it as it is
		if (exception instanceof XmlRuntimeException)
		{
			// An exception that is already ours is rethrown unchanged, and message and detail are
			// dropped. Otherwise detail is quoted onto the message: "Failed" with detail X gives
			// Failed "X", and a null message becomes handling: "X".
			throw (XmlRuntimeException) exception;
		}

		// at this point we must wrap the exception for speedy throw
		if (detail != null)
		{
			// append the affected object to the failure description
			message = (message == null ? "handling: " : message) +
				" \"" + detail + "\"";
		}

		// throw an exception giving all the needed information
		throw new XmlRuntimeException(message, resource, exception);
	}
}
