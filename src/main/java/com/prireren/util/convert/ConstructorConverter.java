package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import java.lang.reflect.Constructor;

/**
 * This <code>Converter</code> creates a new <code>TreeParser</code> with the
 * given constructor and lets it parse the text.
 */
final class ConstructorConverter extends AssignableConverter {
	/**
	 * The constructor to use
	 */
	private final Constructor constructor;

	/**
	 * Constructor.
	 * @param constructor the constructor to use
	 */
	ConstructorConverter(Class type, Constructor constructor) {
		super(type);
		this.constructor = constructor;
	}

	/**
	 * Converts the <code>String</code> via <code>constructor.newInstance()</code>.
	 * @param text the text to convert
	 * @return the parsed object corresponding to <code>text</code>
	 */
	public final Object fromText(String text) {
		try {
			// A null argument array means no arguments, so the constructor must take none; the
			// result is whatever parse() returns, not the new instance itself.
			return ((com.torrono.util.convert.TreeParser) constructor.newInstance(null)).parse(text);
		}
		catch (Exception e) {
			// Any failure, reflective or from parse(), goes through ExceptionHelper.
			return ExceptionHelper.throwRuntimeCauseOnly(e);
		}
	}
}
