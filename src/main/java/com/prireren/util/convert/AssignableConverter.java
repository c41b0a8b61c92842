package com.prireren.util.convert;

/**
 * Abstract superclass for <code>Converter</code>s
 * that use a target class to ensure type-safety.
 */
public abstract class AssignableConverter implements Converter {
	/**
	 * The target type
	 */
	private Class type;

	/**
	 * Constructor.
	 * @param type the target type
	 */
	public AssignableConverter(final Class type) {
		this.type = type;
	}

	/**
	 * This implementation calls <code>obj.toString()</code>.
	 * @param obj the <code>Object</code> to convert to text.
	 * @return the corresponding text
	 */
	public final String toText(final Object obj) {
		// Any subclass of the target type is accepted; a null obj throws NullPointerException from
		// getClass().
		if (type.isAssignableFrom(obj.getClass())) {
			return obj.toString();
		}
		else {
			throw new ClassCastException("not of type "
					+ type.getName() + ": " + obj.getClass().getName());
		}
	}
}
