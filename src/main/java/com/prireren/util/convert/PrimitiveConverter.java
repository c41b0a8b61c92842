package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import com.prireren.util.reflect.DeepEquals;
import com.prireren.util.reflect.ReflectionUtils;

/**
 * This <code>Converter</code> implementation converts Strings to
 * <code>Boolean</code>, <code>Character</code>, <code>Number</code>,
 * and corresponding primitives.
 *
 */
final class PrimitiveConverter implements Converter {
	/**
	 * The type this instance converts
	 */
	private int typeId;

    /**
     * Hold the class for error-reporting.
     */
	private Class type;

	/**
	 * Constructor.
	 * @param type the type this instance converts
	 */
	public PrimitiveConverter(Class type) {
        this.type = type;
        // Each conversion below accepts two codes from ReflectionUtils.typeCodeOf; 0, 9 and 10 are
        // refused here, so fromText and toText never see them.
        typeId = ReflectionUtils.typeCodeOf(type);
        switch (typeId) {
            case 0:
            case 9:
            case 10:
                throw new IllegalArgumentException("cannot convert Objects of type " +
                    type.getName());
        }
	}

	/**
	 * Converts the specified <code>String</code> to a primitive wrapper
	 * class based on whether the underlying primitive is a number,
	 * character, or boolean.  The numeric object's class is the one corresponding
	 * to the type of the underlying primitive, which will be one of
	 * Byte, Short, Integer, Long, Float, or Double.
	 * @param text the text to convert
	 * @return a primitive wrapper class corresponding to the <code>String</code>.
	 * @see #toText
	 */
	public final Object fromText(String text) {
		switch (this.typeId) {
			case 1 :
			case 11 :
				// Never fails: any text other than "true" in any case, including null, gives
				// false.
				return Boolean.valueOf(text);

			case 2 :
			case 12 :
				// Malformed or out-of-range text throws NumberFormatException, as in the other
				// integer cases.
				return new Byte(text);

			case 3 :
			case 13 :
				// Exactly one character is required; null text throws NullPointerException here.
				if (1 != text.length()) {
					throw new IllegalArgumentException("string must be 1 character long (was: " + text.length() + ": "
							+ text + ")");
				}
				return new Character(text.charAt(0));

			case 4 :
			case 14 :
				return new Short(text);

			case 5 :
			case 15 :
				return new Integer(text);

			case 6 :
			case 16 :
				return new Long(text);

			case 7 :
			case 17 :
				// Accepts forms such as "NaN" and "1e3"; other bad text throws
				// NumberFormatException.
				return Float.valueOf(text);

			case 8 :
			case 18 :
				return Double.valueOf(text);

			case 19 :
				// Code 19 passes the text through unchanged.
				return text;
		}
		throw new IllegalStateException("unknown class id: " + typeId);
	}
	
	/**
	 * Converts the wrapper object or String to its text form.
	 * @param obj the object to convert to text
	 * @return the String representation of this object
	 */
	public final String toText(Object obj) {
		try {
			switch (typeId) {
				case 1 :
				case 11 :
					return ((Boolean) obj).booleanValue() ? "true" : "false";

				case 2 :
				case 12 :
					return Integer.toString(((Byte) obj).intValue(), 10);

				case 3 :
				case 13 :
					return String.valueOf(((Character) obj).charValue());

				case 4 :
				case 14 :
					return Integer.toString(((Short) obj).intValue(), 10);

				case 5 :
				case 15 :
					return Integer.toString(((Integer) obj).intValue(), 10);

				case 6 :
				case 16 :
					return Long.toString(((Long) obj).longValue(), 10);

				case 7 :
				case 17 :
					return Float.toString(((Float) obj).floatValue());

				case 8 :
				case 18 :
					return Double.toString(((Double) obj).doubleValue());

				case 19 :
					return (String) obj;

			}
		}
		catch (ClassCastException e) {
			// A wrong wrapper type is rethrown with the actual class in the message; a null obj
			// under code 19 returns null.
			throw (ClassCastException) ExceptionHelper.makeThrowableWithMessage(ClassCastException.class,
					"found class " + (obj == null ? "null" : obj.getClass().getName()), e);
		}
		throw new IllegalStateException("unknown class id: " + typeId);
	}

	public final boolean equals(Object other) {
		// Equality and hash depend only on typeId, so converters for two types with the same code
		// are equal.
		return other != null && DeepEquals.deepEquals(getClass(), other.getClass())
				&& typeId == ((PrimitiveConverter) other).typeId;
	}

	/** {@inheritDoc} */
	public final int hashCode() {
		return typeId;
	}

	/** {@inheritDoc} */
	public final String toString() {
		return new StringBuffer().append(getClass().getName()).append("[").append(type.getName()).append("]")
				.toString();
	}
}
