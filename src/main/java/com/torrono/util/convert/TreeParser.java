package com.torrono.util.convert;

import java.io.Serializable;

/**
 * Interface for objects that can be built by parsing a String.
 */
public interface TreeParser extends Serializable {
	/**
	 * Parse the given String.
	 * @param text String to be parsed.
	 * @return the parsed result
	 */
	TreeParser parse(String text);
}
