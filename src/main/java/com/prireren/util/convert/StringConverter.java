/*
 * Converts strings to and from values of many classes through shared converters kept in static
 * maps. Lookup by class reads convertersByPropertyClass, which the static block fills for
 * primitives, wrappers, String, several types with string constructors, date types and Class; a
 * StringEquivalent class gets its converter registered on first request. Lookup by context class
 * and property name caches, per property, the result of find. find prefers an editor class
 * declared on the property's descriptor, then a converter for the property type, then a standard
 * PropertyEditor for that type. Each StringConverter only forwards to its Impl, so a later
 * register call for a class replaces the map entry but not wrappers already cached per property.
 */
package com.prireren.util.convert;

import com.torrono.util.convert.StringEquivalent;
import com.prireren.util.debug.Exceptions;
import com.prireren.util.reflect.ReflectionUtils;
import com.prireren.util.reflect.Objects;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Provides conversion between <code>String</code> and other standard and
 * user-defined types represented by <code>Class</code>es. These
 * conversions can be defined and referred to by either class or context
 * (where context is a property of a class). The conversion for standard
 * classes is automatic through <code>StringConverter</code>, while
 * user-defined types can be configured through the registration methods.
 * The following hierarchy is used when finding a <code>StringConverter</code>:
 * <ol>
 * <li> If the context is supplied, the <code>StringConverter</code> registered
 *      for the property in context is returned if present.</li>
 * <li> If the property's descriptor declares a <code>PropertyEditor</code>
 *      class, that editor is wrapped in a <code>StringConverter</code>.</li>
 * <li> Otherwise the <code>StringConverter</code> for the property's class
 *      is returned if present.</li>
 * <li> If none of these is present, <code>null</code> is returned.</li>
 * </ol>
 *
 * @see StringConverter.Impl
 */
public class StringConverter implements Serializable {

// NESTED CLASS
    /**
     * Interface for converting strings to objects and vice versa.
     */
    public interface Impl extends Serializable {
        /** Converts a string to an object. */
        Object value(String string);
        /** Converts an object back to a string. */
        String text(Object obj);
    }

    /**
     * Provides access to <code>String</code> based constructors for conversion.
     */
    public static class StringCtorImpl extends ToStringImpl {
        /**
         * Resolved once in the constructor; value invokes it with the string as the single
         * argument.
         */
        private Constructor ctor;

        public StringCtorImpl(Class cls) {
            super(cls);
            try {
                // A class without a one-String constructor fails here, at construction; for the
                // registrations in the static block that means while this class is being
                // initialized.
                ctor = ReflectionUtils.getConstructorAccessible(cls, new Class[] { String.class });
            }
            catch (Exception x) {
                Exceptions.throwRT(cls.getName() + "does not provide " +
                    "a 1-String constructor", x);
            }
        }

        public Object value(String string) {
            try {
                // Constructor.newInstance wraps an exception from the constructor in
                // InvocationTargetException, so new BigInteger("abc") reaches throwRT wrapped
                // rather than as a bare NumberFormatException.
                return ctor.newInstance( new Object[] { string });
            }
            catch (Exception x) {
                return Exceptions.throwRT(x);
            }
        }

        /**
         * Equality depends only on the runtime class and the constructor, so two instances built
         * for the same class compare equal; hashCode uses the same constructor to stay consistent.
         */
        public boolean equals(Object rhs) {
            return null != rhs &&
                Objects.equal(getClass(), rhs.getClass()) &&
                Objects.equal(ctor, ((StringCtorImpl) rhs).ctor);
        }

        public int hashCode() {
            return ctor.hashCode();
        }

        public String toString() {
          // Example: the BigDecimal converter prints as the StringCtorImpl class name followed by
          // [java.math.BigDecimal].
          return getClass().getName() + "[" + ctor.getDeclaringClass().getName() + "]";
        }
    }
    
    /**
     * Supplies text for subclasses that only need to implement value: a type check, then the
     * object's own toString.
     */
    public abstract static class ToStringImpl implements Impl {
        
        private Class cls;
        
        public ToStringImpl(Class cls) {
            this.cls = cls;
        }
        
        public String text(Object obj) {
            // isAssignableFrom also accepts subclasses. Example: for BigDecimal, text(new
            // BigDecimal("1.50")) returns "1.50", while text(Integer.valueOf(1)) throws
            // ClassCastException.
            if (!cls.isAssignableFrom(obj.getClass())) {
                throw new ClassCastException(
                    "not of type "+cls.getName()+": "+obj.getClass().getName());
            }
            return obj.toString();
        }
    }

    // ---- static data members  ----

    private static Map convertersByPropertyClass = new HashMap(128);
    /**
     * Maps a context class to its own map from property name to StringConverter, holding both
     * explicit registrations and results cached from find.
     */
    private static Map convertersByContextClass = new HashMap(128);
    /**
     * Maps a class to its own map from property name to PropertyDescriptor; propertyDescriptor
     * fills each class's entry once.
     */
    private static Map descsByClass = new HashMap(128);

    // ---- end static ----

    static {
        // primitives
        register(Boolean.TYPE, new BasicImpl(Boolean.TYPE));
        // Primitive and wrapper types are registered separately, each with its own BasicImpl.
        register(Boolean.class, new BasicImpl(Boolean.class));
        register(Byte.TYPE, new BasicImpl(Byte.TYPE));
        register(Byte.class, new BasicImpl(Byte.class));
        register(Character.TYPE, new BasicImpl(Character.TYPE));
        register(Character.class, new BasicImpl(Character.class));
        register(Short.TYPE, new BasicImpl(Short.TYPE));
        register(Short.class, new BasicImpl(Short.class));
        register(Integer.TYPE, new BasicImpl(Integer.TYPE));
        register(Integer.class, new BasicImpl(Integer.class));
        register(Long.TYPE, new BasicImpl(Long.TYPE));
        register(Long.class, new BasicImpl(Long.class));
        register(Float.TYPE, new BasicImpl(Float.TYPE));
        register(Float.class, new BasicImpl(Float.class));
        register(Double.TYPE, new BasicImpl(Double.TYPE));
        register(Double.class, new BasicImpl(Double.class));

        // immutable, with String equivalence
        register(String.class, new BasicImpl(String.class));
        // These types are converted by calling their one-String constructor, and back by toString
        // through ToStringImpl.
        register(BigInteger.class, new StringCtorImpl(BigInteger.class));
        register(BigDecimal.class, new StringCtorImpl(BigDecimal.class));
        register(StringBuffer.class, new StringCtorImpl(StringBuffer.class));
        register(URL.class, new StringCtorImpl(URL.class));

        // complex
        DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        // One formatter serves both directions, in the same layout as java.util.Date.toString.
        // Each call sets it to the current default time zone, so a default changed after class
        // initialization still applies.
        register(java.util.Date.class, new DateImpl(formatter) {
            public Object value(String string) {
                // The lock is the same formatter that DateImpl's own methods lock; Java monitors
                // are reentrant, so the nested lock in super.value does not block.
                synchronized (formatter) {
                    formatter.setTimeZone(TimeZone.getDefault());
                    return super.value(string);
                }
            }
            public String text(Object obj) {
                synchronized (formatter) {
                    formatter.setTimeZone(TimeZone.getDefault());
                    return super.text(obj);
                }
            }
        });

        // These formatters get no explicit locale, so they use the default one. Each value
        // override parses with DateImpl, then copies the milliseconds into the specific SQL type;
        // text is inherited and formats any Date with the pattern.
        String datePattern = "dd.MM.yyyy", timePattern = "HH:mm:ss";
        register(java.sql.Date.class, new DateImpl(new SimpleDateFormat(datePattern)) {
            public Object value(String string) {
                return new java.sql.Date(((java.util.Date) super.value(string)).getTime());
            }
        });
        register(java.sql.Time.class, new DateImpl(new SimpleDateFormat(timePattern)) {
            public Object value(String string) {
                return new java.sql.Time(((java.util.Date) super.value(string)).getTime());
            }
        });
        // The pattern joins date and time with a space and has no fraction field, so text keeps
        // only whole seconds.
        register(java.sql.Timestamp.class, new DateImpl(new SimpleDateFormat(datePattern + " " + timePattern)) {
            public Object value(String string) {
                return new java.sql.Timestamp(((java.util.Date) super.value(string)).getTime());
            }
        });

        // other
        register(Class.class, new Impl()  {
            // Class names are resolved through ReflectionUtils.loadClass. A missing class goes to
            // Exceptions.throwRT.
            public Object value(String string) {
                try {
                    return ReflectionUtils.loadClass(string);
                } catch (ClassNotFoundException x) {
                    return Exceptions.throwRT(x);
                }
            }
            public String text(Object obj) {
                // Any object that is not a Class throws ClassCastException here.
                return ((Class) obj).getName();
            }
        });
        // end complex
    }

    // ---- non-static data members ----

    private Impl impl;

    // ---- end non-static ----

    // ---- inner classes ----

    public static class PropertyEditorImpl implements Impl {
        /**
         * Created lazily by editor(). It is transient, so a deserialized instance rebuilds it on
         * first use, and volatile for the double-checked creation.
         */
        private transient volatile PropertyEditor editor;
        /**
         * The constructor sets exactly one of these two, as chosen by isEditor; editor() uses
         * whichever is set.
         */
        private final Class byPropertyClass, byEditorClass;

        /**
         * Two caches, keyed by editor class and by property class. The static synchronized factory
         * methods guard them with the class lock.
         */
        private static Map instancesWith = new HashMap(), instancesFor = new HashMap();

        private PropertyEditorImpl(Class declarativeClass, boolean isEditor) {
            if (declarativeClass == null) {
                throw new IllegalArgumentException("PropertyEditorImpl constructed with null class.");
            }
            if (isEditor) {
                byPropertyClass = null;
                byEditorClass = declarativeClass;
            } else {
                byPropertyClass = declarativeClass;
                byEditorClass = null;
            }
        }

        /**
         * Double-checked creation. An editor class is instantiated through its no-argument
         * constructor. For a property class, PropertyEditorManager.findEditor may return null;
         * editor then stays null, and every later call repeats the lookup.
         */
        private PropertyEditor editor() {
            if (editor == null) {
                synchronized (this) {
                    if (editor == null) {
                        try {
                            if (byEditorClass != null) {
                                editor = (PropertyEditor) byEditorClass.newInstance();
                            } else if (byPropertyClass != null) {
                                editor = PropertyEditorManager.findEditor(byPropertyClass);
                            }
                        } catch (IllegalAccessException x) {
                            Exceptions.throwRT(x);
                        } catch (InstantiationException x) {
                            Exceptions.throwRT(x);
                        }
                    }
                }
            }
            return editor;
        }

        /**
         * Gives one instance per editor class, so every property declaring the same editor shares
         * one editor object and its lock.
         */
        public static synchronized PropertyEditorImpl instanceWith(Class editorClass) {
            PropertyEditorImpl peImpl = (PropertyEditorImpl) instancesWith.get(editorClass);
            if (null == peImpl) {
                try {
                    instancesWith.put(editorClass, peImpl = new PropertyEditorImpl(editorClass, true));
                }
                catch (Exception x) {
                    Exceptions.throwRT("failed to create instance of property editor " + editorClass.getName(), x);
                }
            }
            return peImpl;
        }

        /**
         * Gives one instance per property class. It is cached even when no standard editor exists;
         * find checks editor() for that.
         */
        public static synchronized PropertyEditorImpl instanceFor(Class propertyClass) {
            PropertyEditorImpl peImpl = (PropertyEditorImpl) instancesFor.get(propertyClass);
            if (null == peImpl) {
                instancesFor.put(propertyClass, peImpl = new PropertyEditorImpl(propertyClass, false));
            }
            return peImpl;
        }

        /**
         * XXX: class synchronization on editor /might not be too good.
         * initialization of the editor with 'this' instead of a plain
         * object that can be used as a lock object would help, as well
         * as caching this editor among all StringConverters used with
         * property editors restricted to the same class.
         */
        public Object value(String string) {
            // Locking the shared editor keeps the setAsText and getValue pair from being
            // interleaved with another thread's use. After creation, each editor() call returns
            // the same object.
            synchronized (editor()) {
                editor().setAsText(string);
                return editor().getValue();
            }
        }

        /**
         * XXX: class synch.
         */
        public String text(Object obj) {
            // The same locking pairs setValue with getAsText, since both go through the editor's
            // one stored value.
            synchronized (editor()) {
                editor().setValue(obj);
                return editor().getAsText();
            }
        }

        /**
         * Equality is delegated to the editors' own equals. It calls editor() on both sides, which
         * may create them.
         */
        public boolean equals(Object rhs) {
            return null != rhs
                    && Objects.equal(getClass(), rhs.getClass())
                    && Objects.equal(editor(), ((PropertyEditorImpl) rhs).editor());
        }

        public int hashCode() {
            return editor().hashCode();
        }

        public String toString() {
            return getClass().getName() + "[" + editor() + "]";
        }
    }

    /**
     * Parses and formats with the DateFormat it is given. The anonymous subclasses in the static
     * block override value to turn the parsed java.util.Date into a SQL type.
     */
    public static class DateImpl implements Impl {
        private DateFormat formatter;

        public DateImpl(DateFormat formatter) {
            this.formatter = formatter;
        }

        public Object value(String string) {
            // A DateFormat is not thread-safe, and registered converters are shared.
            synchronized (formatter) {
                try {
                    // parse returns a java.util.Date; a ParseException for unparseable text is
                    // handed to throwRT.
                    return formatter.parse(string);
                } catch (ParseException x) {
                    return Exceptions.throwRT(x);
                }
            }
        }

        public String text(Object obj) {
            synchronized (formatter) {
                // The cast accepts java.sql.Date, Time and Timestamp, all subclasses of
                // java.util.Date; any other type throws ClassCastException.
                return formatter.format((java.util.Date) obj);
            }
        }

        public boolean equals(Object rhs) {
            return null != rhs
                    && Objects.equal(getClass(), rhs.getClass())
                    && Objects.equal(formatter, ((DateImpl) rhs).formatter);
        }

        public int hashCode() {
            return formatter.hashCode();
        }

        /**
         * For a SimpleDateFormat the pattern is shown, e.g. dd.MM.yyyy; for other formats, the
         * formatter's toString.
         */
        public String toString() {
            return getClass().getName()
                    + "[" + formatter.getClass().getName() + "["
                    + (formatter instanceof SimpleDateFormat ? ((SimpleDateFormat) formatter).toPattern() : formatter.toString())
                    + "]]";
        }
    }

    // ---- end inner classes ----

    private StringConverter(Impl impl) {
        // Only register and find create wrappers, so every StringConverter holds an Impl passed to
        // one of them.
        this.impl = impl;
    }

    // ---- static methods ----

    public static StringConverter instance(Class cls) {
        // This returns null when nothing is registered for cls. The exception is a
        // StringEquivalent class with a constructor found by ReflectionUtils.getConstructorAccessible(cls, null). For
        // such a class a converter is registered on first request and reused afterwards.
        StringConverter converter = (StringConverter) convertersByPropertyClass.get(cls);
        // if not found and the given class implements StringEquivalent,
        // register a custom StringConverter
        if (null == converter &&
            StringEquivalent.class.isAssignableFrom(cls)) {
            Constructor ctor;
            try {
                // may throw NoSuchMethodException
                ctor = ReflectionUtils.getConstructorAccessible(cls, null);
            }
            catch (NoSuchMethodException x) {
                // With no usable constructor nothing is stored, so each later call for this class
                // repeats the reflection lookup and returns null.
                ctor = null;
            }
            if (null != ctor) {
                final Constructor fctor = ctor;

                // The converter is registered first, and the map is then read again, so the caller
                // gets the same wrapper that later lookups return.
                register(cls, new ToStringImpl(cls) {
                    public Object value(String string) {
                        try {
                            // Each value call builds a fresh instance with the no-argument
                            // constructor and returns what its fromString gives; text is
                            // ToStringImpl's toString.
                            return ((StringEquivalent) fctor.newInstance(null)).fromString(string);
                        } catch (Exception x) {
                            return Exceptions.throwRT(x);
                        }
                    }
                });

                converter = (StringConverter) convertersByPropertyClass.get(cls);
            }
        }

        return converter;
    }

    public static StringConverter instance(Class context, String propertyName) {
        // Per-context maps are created on demand, whether or not a converter is found.
        Map convertersByProperty = (Map) convertersByContextClass.get(context);
        if (null == convertersByProperty) {
            convertersByContextClass.put(context, convertersByProperty = new HashMap());
        }
        // When find returns null, null is stored; get then returns null again, so find runs on
        // every later call for that property.
        StringConverter converter = (StringConverter) convertersByProperty.get(propertyName);
        if (null == converter) {
            convertersByProperty.put(propertyName, converter = find(context, propertyName));
        }
        return converter;
    }

    /**
     * Each call wraps the Impl in a new StringConverter and returns the Impl it replaced, or null.
     */
    public static Impl register(Class cls, Impl conversion) {
        StringConverter old = (StringConverter) convertersByPropertyClass.put(cls, new StringConverter(conversion));
        return null == old ? null : old.impl;
    }

    /**
     * An entry stored here is read before find is consulted, so it takes precedence for this
     * property. It also overwrites a result that find had already cached.
     */
    public static Impl register(Class contextClass, String contextProperty, Impl conversion) {
        Map convertersByProperty = (Map) convertersByContextClass.get(contextClass);
        if (null == convertersByProperty) {
            convertersByContextClass.put(contextClass, convertersByProperty = new HashMap());
        }
        StringConverter old = (StringConverter) convertersByProperty.put(contextProperty, new StringConverter(conversion));
        return null == old ? null : old.impl;
    }

    // ---- non-static methods ----

    public Object value(String string) {
        // The wrapper adds no logic; value and text go straight to the Impl.
        return impl.value(string);
    }

    public String text(Object obj) {
        return impl.text(obj);
    }

    public String toString() {
        return getClass().getName() + "[" + impl + "]";
    }

    // ---- helper methods ----

    private static StringConverter find(Class contextClass, String contextProperty) {
        // The bean descriptor is consulted first; it comes from the per-class cache built by
        // propertyDescriptor.
        PropertyDescriptor descriptor = propertyDescriptor(contextClass, contextProperty);
        Class propertyClass = null;

        if (null != descriptor) {
            // An editor declared on the descriptor takes precedence over any converter registered
            // for the property's class.
            Class editorClass = descriptor.getPropertyEditorClass();
            if (null != editorClass) {
                Impl peImpl = PropertyEditorImpl.instanceWith(editorClass);
                if (null != peImpl) {
                    return new StringConverter(peImpl);
                }
            }
            // Without a declared editor, the lookup continues by the property's type.
            propertyClass = descriptor.getPropertyType();
        } else {
            try {
                // Without a bean descriptor, the type comes from a declared field. Example: a
                // field count of type int with no getter resolves to int and so to its BasicImpl.
                propertyClass = ReflectionUtils.getDeclaredField(contextClass, contextProperty).getType();
            } catch (NoSuchFieldException x) {
                Exceptions.throwRT(x);
            }
        }

        // Going through instance(Class) means StringEquivalent types are also registered on demand
        // along this path.
        StringConverter converter = instance(propertyClass);
        if (null != converter) {
            return converter;
        }
        
        // A standard PropertyEditor for the type, if there is one, becomes the type's converter.
        PropertyEditorImpl peImpl = PropertyEditorImpl.instanceFor(propertyClass);
        // When no standard editor exists, converter stays null and null is returned.
        if (null != peImpl.editor()) {
            // Storing it by class lets later instance(propertyClass) calls return it directly,
            // without searching again.
            convertersByPropertyClass.put(propertyClass, converter = new StringConverter(peImpl));
        }
        
        return converter;
    }

    /**
     * Returns null when contextClass has no bean property of that name. The Introspector runs once
     * per class, and its descriptors are then looked up by name.
     */
    public static PropertyDescriptor propertyDescriptor(Class contextClass, String propertyName) {
        Map descsByName = (Map) descsByClass.get(contextClass);

        if (null == descsByName) {
            PropertyDescriptor[] descs = null;
            try {
                descs = Introspector.getBeanInfo(contextClass).getPropertyDescriptors();
            } catch (IntrospectionException x) {
                Exceptions.throwRT(x);
            }
            // The capacity is sized so the default load factor of 0.75 never triggers a rehash.
            // Example: 6 descriptors give (int)(6 / 0.75) + 1 = 9.
            descsByName = new HashMap((int) (descs.length / 0.75) + 1);
            for (int i = 0; i < descs.length; i++) {
                // The Introspector includes the class property derived from getClass, so the name
                // class is found as well.
                descsByName.put(descs[i].getName(), descs[i]);
            }
            descsByClass.put(contextClass, descsByName);
        }

        return (PropertyDescriptor) descsByName.get(propertyName);
    }

    // ---- basic converters ----

    private final static class BasicImpl implements Impl {

        /**
         * Code from ReflectionUtils.typeCodeOf. value and text switch on it, and equals and
         * hashCode use only this id, not cls.
         */
        private int id;
        private Class cls;

        /**
         * The id from ReflectionUtils.typeCodeOf selects the conversion branch. Ids 0, 9 and 10 are refused
         * here, so value and text never see them.
         */
        public BasicImpl(Class cls) {
            this.cls = cls;
            id = ReflectionUtils.typeCodeOf(cls);
            // note that objects cannot be created, so a IllegalArgumentException
            // should be thrown. also validates class for debugging purposes.
            switch (id) {
                case 0 :
                case 9 :
                case 10 :
                    throw new IllegalArgumentException("cannot convert Objects of type " + cls.getName());
            }
        }

        /**
         * Each branch covers two ids and yields the same wrapper type for both.
         */
        public Object value(String string) {
            switch (id) {
                case 1 :
                case 11 :
                    // Boolean.valueOf ignores case and never throws: "TRUE" gives true, while
                    // "yes" or null gives false.
                    return Boolean.valueOf(string);
                case 2 :
                case 12 :
                    // Number constructors throw NumberFormatException for bad or out-of-range
                    // text, e.g. "300" for a Byte.
                    return new Byte(string);
                case 3 :
                case 13 :
                    // Exactly one character is required; "ab" is rejected with length 2 in the
                    // message.
                    if (1 != string.length()) {
                        throw new IllegalArgumentException("string must be 1 character long (was: " + string.length() + ": " + string + ")");
                    }
                    return new Character(string.charAt(0));
                case 4 :
                case 14 :
                    return new Short(string);
                case 5 :
                case 15 :
                    return new Integer(string);
                case 6 :
                case 16 :
                    return new Long(string);
                case 7 :
                case 17 :
                    // Float.valueOf and Double.valueOf also accept forms such as "1e3" and "NaN".
                    return Float.valueOf(string);
                case 8 :
                case 18 :
                    return Double.valueOf(string);
                case 19 :
                    return string;
                default :
                    // Ids not handled above and not refused by the constructor fail here, at
                    // conversion time rather than at registration.
                    throw new IllegalStateException("unknown class id: " + id);
            }
        }

        public String text(Object obj) {
            try {
                switch (id) {
                    case 1 :
                    case 11 :
                        // Produces "true" or "false", which Boolean.valueOf reads back.
                        return ((Boolean) obj).booleanValue() ? "true" : "false";
                    case 2 :
                    case 12 :
                        // Radix 10 with a sign, so a Byte of -5 gives "-5", which new Byte parses
                        // back.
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
                        // May give exponent form, e.g. "1.0E10" for 1e10f, which Float.valueOf
                        // accepts.
                        return Float.toString(((Float) obj).floatValue());
                    case 8 :
                    case 18 :
                        return Double.toString(((Double) obj).doubleValue());
                    case 19 :
                        return (String) obj;
                    default :
                        throw new IllegalStateException("unknown class id: " + id);
                }
            } catch (ClassCastException x) {
                // A failed cast is reported with the actual class name of obj, or "null", and the
                // original exception attached.
                throw (ClassCastException) Exceptions.wrapped(ClassCastException.class, "found class " + (null == obj ? "null" : obj.getClass().getName()), x);
            }
        }

        /**
         * Instances with the same id are equal even if they were built for different classes.
         */
        public boolean equals(Object rhs) {
            return null != rhs
                && Objects.equal(getClass(), rhs.getClass())
                && (id == ((BasicImpl) rhs).id);
        }

        public int hashCode() {
            return id;
        }

        public String toString() {
            // Shows the class name given at construction, e.g. java.lang.Integer.
            return getClass().getName() + "[" + cls.getName() + "]";
        }
    }
}
