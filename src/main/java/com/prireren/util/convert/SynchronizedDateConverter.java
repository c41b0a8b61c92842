package com.prireren.util.convert;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * This subclass of <code>DateFormatConverter</code> synchronizes on a second
 * <code>DateFormat</code> and resets its time zone to the default time zone
 * before each conversion.
 */
final class SynchronizedDateConverter extends DateFormatConverter {
	private final DateFormat lockFormat;

	/**
	 * Constructor.
	 * @param format the <code>DateFormat</code> used for conversion
	 * @param lockFormat the <code>DateFormat</code> to synchronize on
	 */
	SynchronizedDateConverter(final DateFormat format, final DateFormat lockFormat) {
		super(format);
		this.lockFormat = lockFormat;
	}

	/**
	 * Converts the specified <code>String</code> to a <code>Date</code>.
	 * This synchronizes on a <code>DateFormat</code> that allows for
	 * thread-safe conversion.
	 * @param text the text to convert to a <code>Date</code>
	 * @return the corresponding <code>Date</code>
	 */
	public final Object fromText(final String text) {
		// All conversions sharing lockFormat run one at a time, and the zone is set inside the lock
		// so no other thread can change it between setTimeZone and the conversion.
		synchronized (lockFormat) {
			// Read again on every call, so a change to the JVM default zone applies to the next
			// conversion.
			lockFormat.setTimeZone(TimeZone.getDefault());
			return super.fromText(text);
		}
	}

	/**
	 * Converts the specified <code>Date</code> to <code>String</code>.
	 * This synchronizes on a <code>DateFormat</code> that allows for
	 * thread-safe conversion.
	 * @param obj the <code>Date</code> to convert to text
	 * @return the corresponding text
	 */
	public final String toText(final Object obj) {
		// Same locking and zone reset as fromText.
		synchronized (lockFormat) {
			lockFormat.setTimeZone(TimeZone.getDefault());
			return super.toText(obj);
		}
	}
}
