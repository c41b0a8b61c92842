package com.prireren.util.convert;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;

/**
 * This subclass of <code>DateFormatConverter</code> uses
 * a <code>DateFormat</code> and returns values of type
 * <code>java.sql.Timestamp</code>.
 */
final class TimestampConverter extends DateFormatConverter {
	/**
	 * Constructor.
	 * @param format the <code>DateFormat</code>
	 */
	TimestampConverter(final DateFormat format) {
		super(format);
	}

	/**
	 * Converts text into a <code>java.sql.Timestamp</code> object.
	 * @param text the text to convert
	 * @return a <code>java.sql.Timestamp</code> object
	 */
	public final Object fromText(final String text) {
		// Built from milliseconds only, so the Timestamp never has sub-millisecond nanos.
		return new Timestamp(((Date)super.fromText(text)).getTime());
	}
}
