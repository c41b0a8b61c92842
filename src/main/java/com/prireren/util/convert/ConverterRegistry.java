/*
 * Keeps a static table from classes to converters, each wrapped in a registry entry, and fills it
 * when the class loads with defaults for primitives, wrappers, strings, big numbers, URLs, date
 * types and Class. forClass looks up a class and, on first use, registers a ConstructorConverter
 * for a TreeParser subclass that has a no-argument constructor. Property lookups go through a
 * per-class cache of bean property descriptors. An explicit property editor wins, then a converter
 * for the property's type, then an editor found by the JavaBeans property editor manager, which is
 * also added to the class table.
 */
package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import com.prireren.util.reflect.BeanIntrospection;
import com.prireren.util.reflect.ReflectionUtils;
import com.torrono.util.convert.TreeParser;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ConverterRegistry implements Serializable {
    /**
     * The converter that every fromText and toText call on this entry delegates to.
     */
    private Converter converter;
    private static Map converters;
    private static Map propertyConverters;
    private static Map propertyDescriptors;

    private ConverterRegistry(Converter converter) {
        this.converter = converter;
    }

    public static ConverterRegistry forClass(Class clazz) {
        ConverterRegistry registry = (ConverterRegistry)converters.get(clazz);
        // A class with no registered converter is only registered automatically when it is
        // assignable to TreeParser and has an accessible no-argument constructor.
        // Otherwise the method returns null.
        if (registry == null && TreeParser.class.isAssignableFrom(clazz)) {
            Constructor constructor;
            try {
                constructor = ReflectionUtils.getConstructorAccessible(clazz, null);
            } catch (NoSuchMethodException e) {
                constructor = null;
            }
            if (constructor != null) {
                register(clazz, new ConstructorConverter(clazz, constructor));
                registry = (ConverterRegistry)converters.get(clazz);
            }
        }
        return registry;
    }

    /**
     * Two-level cache from class to property name to registry entry, filled on first request by
     * createPropertyConverter.
     */
    private static ConverterRegistry propertyConverter(Class clazz, String propertyName) {
        Map map = (Map)propertyConverters.get(clazz);
        if (map == null)
            propertyConverters.put(clazz, map = new HashMap());
        ConverterRegistry registry = (ConverterRegistry)map.get(propertyName);
        if (registry == null)
            map.put(propertyName, registry = createPropertyConverter(clazz, propertyName));
        return registry;
    }

    /**
     * Replaces any entry for the class and returns the converter it held, or null when the class
     * was new.
     */
    public static Converter register(Class clazz, Converter converter) {
        ConverterRegistry registry = (ConverterRegistry)converters.put(clazz, new ConverterRegistry(converter));
        if (registry == null)
            return null;
        return registry.converter;
    }

    /**
     * Same replace-and-return-previous rule as register, but in the per-class property table.
     */
    private static Converter registerProperty(Class clazz, String propertyName, Converter converter) {
        Map map = (Map)propertyConverters.get(clazz);
        if (map == null)
            propertyConverters.put(clazz, map = new HashMap());
        ConverterRegistry registry = (ConverterRegistry)map.put(propertyName, new ConverterRegistry(converter));
        if (registry == null)
            return null;
        return registry.converter;
    }

    public final Object fromText(String s) {
        return converter.fromText(s);
    }

    public final String toText(Object o) {
        return converter.toText(o);
    }

    public final String toString() {
        return getClass().getName() + "[" + converter + "]";
    }

    private static ConverterRegistry createPropertyConverter(Class clazz, String propertyName) {
        PropertyDescriptor descriptor = findPropertyDescriptor(clazz, propertyName);
        Class propertyType = null;
        // A descriptor's explicit editor class takes priority over the property's type.
        if (descriptor != null) {
            Class propertyEditorClass = descriptor.getPropertyEditorClass();
            if (propertyEditorClass != null) {
                PropertyEditorConverter editorConverter = PropertyEditorConverter.forEditorClass(propertyEditorClass);
                if (editorConverter != null)
                    return new ConverterRegistry(editorConverter);
            }
            propertyType = descriptor.getPropertyType();
        } else
            try {
                propertyType = ReflectionUtils.getDeclaredField(clazz, propertyName).getType();
            } catch (NoSuchFieldException e) {
                ExceptionHelper.throwRuntimeCauseOnly(e);
            }
        // A class already in the table, or a TreeParser type that forClass can register, is used
        // before falling back to an editor.
        ConverterRegistry registry = forClass(propertyType);
        if (registry != null)
            return registry;
        PropertyEditorConverter editorConverter = PropertyEditorConverter.forPropertyType(propertyType);
        // The type is registered only when the editor manager found an editor; otherwise null is
        // returned and the property has no converter.
        if (editorConverter.getEditor() != null)
            converters.put(propertyType, registry = new ConverterRegistry(editorConverter));
        return registry;
    }

    private static PropertyDescriptor findPropertyDescriptor(Class clazz, String propertyName) {
        Map map = (Map)propertyDescriptors.get(clazz);
        if (map == null) {
            PropertyDescriptor[] descriptors = null;
            try {
                descriptors = BeanIntrospection.getBeanInfo(clazz).getPropertyDescriptors();
            } catch (IntrospectionException e) {
                ExceptionHelper.throwRuntimeCauseOnly(e);
            }
            // Capacity is sized so that all descriptors fit without a resize, e.g. 6 descriptors
            // give 6 / 0.75 + 1 = 9, and under the default 0.75 load factor that map holds six
            // entries.
            map = new HashMap((int)((double)descriptors.length / 0.75D) + 1);
            for (int index = 0; index < descriptors.length; index++)
                map.put(descriptors[index].getName(), descriptors[index]);
            propertyDescriptors.put(clazz, map);
        }
        return (PropertyDescriptor)map.get(propertyName);
    }


    static {
        // The maps are created before the register calls below because register writes into
        // converters.
        converters = new HashMap(128);
        propertyConverters = new HashMap(128);
        propertyDescriptors = new HashMap(128);


        // Primitive classes and their wrappers get separate entries because lookups use the exact
        // Class object, so int.class never matches Integer.class.
        register(boolean.class, new PrimitiveConverter(boolean.class));
        register(Boolean.class, new PrimitiveConverter(Boolean.class));

        register(byte.class, new PrimitiveConverter(byte.class));
        register(Byte.class, new PrimitiveConverter(Byte.class));

        register(char.class, new PrimitiveConverter(char.class));
        register(Character.class, new PrimitiveConverter(Character.class));

        register(short.class, new PrimitiveConverter(short.class));
        register(Short.class, new PrimitiveConverter(Short.class));

        register(int.class, new PrimitiveConverter(int.class));
        register(Integer.class, new PrimitiveConverter(Integer.class));

        register(long.class, new PrimitiveConverter(long.class));
        register(Long.class, new PrimitiveConverter(Long.class));

        register(float.class, new PrimitiveConverter(float.class));
        register(Float.class, new PrimitiveConverter(Float.class));

        register(double.class, new PrimitiveConverter(double.class));
        register(Double.class, new PrimitiveConverter(Double.class));

        register(String.class, new PrimitiveConverter(String.class));

        register(BigInteger.class, new StringConstructorConverter(BigInteger.class));

        register(BigDecimal.class, new StringConstructorConverter(BigDecimal.class));

        register(StringBuffer.class, new StringConstructorConverter(StringBuffer.class));

        register(URL.class, new StringConstructorConverter(URL.class));

        // Locale.US keeps weekday, month and zone names fixed whatever the default locale is; one
        // format instance is passed for both parsing and formatting.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        register(java.util.Date.class, new SynchronizedDateConverter(format, format));

        // The SQL types use day.month.year dates and 24-hour times, and the timestamp pattern
        // joins the two with a space; these formats follow the default locale.
        String datePattern = "dd.MM.yyyy";
        String timePattern = "HH:mm:ss";
        register(java.sql.Date.class, new SqlDateConverter(new SimpleDateFormat(datePattern)));
        register(java.sql.Time.class, new TimeConverter(new SimpleDateFormat(timePattern)));
        register(java.sql.Timestamp.class, new TimestampConverter(new SimpleDateFormat(datePattern + " " + timePattern)));

        // ArrayConverter's type trees read and write class names through forClass(Class.class), so
        // that lookup depends on this entry.
        register(Class.class, new ClassConverter());
    }
}
