package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import com.prireren.util.reflect.DeepEquals;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * a {@linkplain Converter} which uses a {@linkplain DateFormat} to
 * convert objects to text and vice versa.
 *
 * @protocol-role
 *  life cycle: after construction, this object's life cycle is
 *              initialized once and for all.
 *
 * @value-object
 *  equality: 2 objects of this class are equal if their {@linkplain #format}
 *            is equal
 */
public class DateFormatConverter implements Converter {
    /**
     * the {@linkplain DateFormat} which is used to convert objects
     * to text and vice versa.
     *
     * life cycle: initialized in the c'tor
     */
    private DateFormat format;

    /**
     * construct for a given {@linkplain DateFormat}.
     *
     * @param format the {@linkplain #format}
     */
    public DateFormatConverter(DateFormat format) {
        // The format is used as given and is not copied, so later changes made by the caller to
        // the same DateFormat affect this converter.
        this.format = format;
    }

    /**
     * convert a text to an object of this converter's type.
     *
     * @param s text representation
     * @return object representation
     */
    public Object fromText(String s) {
        try {
            // DateFormat.parse(String) throws ParseException when no date can be read from the
            // start of the text. It may also stop before the end of the text, so trailing
            // characters are ignored.
            return format.parse(s);
        } catch (ParseException e) {
            return ExceptionHelper.throwRuntimeCauseOnly(e);
        }
    }

    /**
     * convert an object of this converter's type to text.
     *
     * @param o object to be converted
     * @return text representation
     */
    public String toText(Object o) {
        // A value that is not a Date fails with a ClassCastException.
        return format.format((Date)o);
    }

    /**
     * equality.
     *
     * @param o object to be compared
     * @return <code>true</code> if and only if <code>this</code> and
     *         <code>o</code> are of the same class and have the same
     *         format
     */
    public final boolean equals(Object o) {
        // Converters whose formats are equal, such as two SimpleDateFormats with the same pattern
        // and symbols, compare equal.
        if (o != null && DeepEquals.deepEquals(getClass(), o.getClass()) && DeepEquals.deepEquals(format, ((DateFormatConverter)o).format)) {
            return true;
        }
        return false;
    }

    /**
     * hash code.
     *
     * @return hash code
     */
    public final int hashCode() {
        return format.hashCode();
    }

    /**
     * string representation.
     *
     * @return string representation
     */
    public final String toString() {
        // A SimpleDateFormat is shown by its pattern; any other DateFormat falls back to its own
        // toString.
        return getClass().getName() + "[" + format.getClass().getName() + "[" + (format instanceof SimpleDateFormat ? ((SimpleDateFormat)format).toPattern() : format.toString()) + "]]";
    }
}
