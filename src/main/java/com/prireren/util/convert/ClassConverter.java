package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import com.prireren.util.reflect.ReflectionUtils;

/**
 * This <code>Converter</code> converts between class-names
 * and <code>Class</code> objects.
 */
final class ClassConverter implements Converter {
	/**
	 * Constructor.
	 */
	ClassConverter() {
	}

	/**
	 * Returns a <code>Class</code> object for the specified
	 * class-name.
	 * @param className the name of the desired class.
	 * @return a <code>Class</code> object for the specified class-name
	 */
	public final Object fromText(String className) {
		try {
		    // The checked ClassNotFoundException is rethrown through ExceptionHelper, so fromText
		    // declares no checked exception.
		    return ReflectionUtils.loadClass(className);
		}
		catch (ClassNotFoundException e) {
			return ExceptionHelper.throwRuntimeCauseOnly(e);
		}
	}

    /**
     * Return <code>type.getName()</code>.
     * @param   type Class object.
     * @return  <code>type.getName()</code>
     */
	public final String toText(Object type) {
		// Anything but a Class throws ClassCastException.
		return ((Class) type).getName();
	}
}
