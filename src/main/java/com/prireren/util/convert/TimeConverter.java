package com.prireren.util.convert;

import java.sql.Time;
import java.text.DateFormat;
import java.util.Date;

/**
 * This subclass of <code>DateFormatConverter</code> uses
 * a <code>DateFormat</code> and returns values of type
 * <code>java.sql.Time</code>.
 */
final class TimeConverter extends DateFormatConverter {
	/**
	 * Constructor.
	 * @param format the <code>DateFormat</code>
	 */
	TimeConverter(final DateFormat format) {
		super(format);
	}

	/**
	 * Converts text into a <code>java.sql.Time</code> object.
	 * @param text the text to convert
	 * @return a <code>java.sql.Time</code> object
	 */
	public final Object fromText(final String text) {
		// The superclass result must be a java.util.Date or this throws ClassCastException; only
		// its milliseconds carry over.
		return new Time(((Date)super.fromText(text)).getTime());
	}
}
