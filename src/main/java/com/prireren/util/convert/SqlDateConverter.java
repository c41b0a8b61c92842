package com.prireren.util.convert;

import java.sql.Date;
import java.text.DateFormat;

/**
 * This subclass of <code>DateFormatConverter</code> uses
 * a <code>DateFormat</code> and returns values of type
 * <code>java.sql.Date</code>.
 */
final class SqlDateConverter extends DateFormatConverter {
	/**
	 * Constructor.
	 * @param format the <code>DateFormat</code>
	 */
	SqlDateConverter(final DateFormat format) {
		super(format);
	}

	/**
	 * Converts text into a <code>java.sql.Date</code> object.
	 * @param text the text to convert
	 * @return a <code>java.sql.Date</code> object
	 */
	public final Object fromText(final String text) {
		// java.util.Date is spelled out because the import binds Date to java.sql.Date; only the
		// milliseconds are kept.
		return new Date(((java.util.Date)super.fromText(text)).getTime());
	}
}
