/*
 * Gives reflection helpers for a few jobs: mapping classes to integer type codes and back,
 * converting between primitives and their wrappers, supplying primitive default values, loading
 * classes by name, caching reflective lookups and turning file-style or descriptor-style class
 * names into binary names. The static initializer fills every lookup table once, before any method
 * can run. The superclass, method, parameter-type and constructor caches fill lazily on the first
 * lookup for each key, and their entries are weakly keyed by the class or method. nonClassNames is
 * a static set shared by all calls to normalizeClassName, and it only ever grows. Checked
 * reflective exceptions are passed on unchanged through rethrow or handed to ExceptionHelper.
 */
package com.prireren.util.reflect;

import com.prireren.util.debug.ExceptionHelper;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class contains various methods ease dealing with Java's reflection.
 */
public final class ReflectionUtils {
    /**
     * void type.
     */
    private static int typeCodeVoid = 0;

    /**
     * boolean type.
     */
    private static int typeCodeBoolean = 1;

    /**
     * byte type.
     */
    private static int typeCodeByte = 2;

    /**
     * char type.
     */
    private static int typeCodeChar = 3;

    /**
     * short type.
     */
    private static int typeCodeShort = 4;

    /**
     * int type.
     */
    private static int typeCodeInt = 5;

    /**
     * long type.
     */
    private static int typeCodeLong = 6;

    /**
     * float type.
     */
    private static int typeCodeFloat = 7;

    /**
     * double type.
     */
    private static int typeCodeDouble = 8;

    /**
     * object type.
     */
    private static int typeCodeObject = 9;

    /**
     * void wrapper type (java.lang.Void).
     */
    private static int typeCodeVoidWrapper = 10;

    /**
     * boolean wrapper type (java.lang.Boolean).
     */
    private static int typeCodeBooleanWrapper = 11;

    /**
     * byte wrapper type (java.lang.Byte).
     */
    private static int typeCodeByteWrapper = 12;

    /**
     * char wrapper type (java.lang.Character).
     */
    private static int typeCodeCharacterWrapper = 13;

    /**
     * short wrapper type (java.lang.Short).
     */
    private static int typeCodeShortWrapper = 14;

    /**
     * int wrapper type (java.lang.Integer).
     */
    private static int typeCodeIntegerWrapper = 15;

    /**
     * long wrapper type (java.lang.Long).
     */
    private static int typeCodeLongWrapper = 16;

    /**
     * float wrapper type (java.lang.Float).
     */
    private static int typeCodeFloatWrapper = 17;

    /**
     * double wrapper type (java.lang.Double).
     */
    private static int typeCodeDoubleWrapper = 18;

    /**
     * string type (java.lang.String).
     */
    private static int typeCodeString = 19;

    /**
     * Map from type classes to the type codes.
     */
    private static final Map typeCodes;

    /**
     * A Map from Class to Class (the superclass).
     */
    private static final Map superclassCache = new WeakHashMap();

    /**
     * A Map from Method to Class[] (the parameter types).
     */
    private static final Map parameterTypeCache = new WeakHashMap();

    /**
     * A Map from Class to a Map, which in turn maps from a method name to a
     * Map from a Class[] (the parameter types) to a Method.
     */
    private static final Map methodCache = new WeakHashMap();

    /**
     * A Map from Class to Constructor.
     */
    private static final Map constructorCache = new WeakHashMap();

    /**
     * CACHE: Array for conversion of a type code into a Class.
     */
    private static final Class[] typeClassesByCode;

    /**
     * Map from primitive class name (void, boolean, byte, char, short, int,
     * long, float, double) to the associated Class object.
     */
    private static final Map primitiveClassesByName;

    /**
     * Map from primitive type Class object (boolean, byte, char, short,
     * int, long, float, double) to the associated default value.
     * 
     * <ul>
     * <li> {@link Boolean#FALSE} for boolean</li>
     * <li> new Byte(0) for byte</li>
     * <li> new Character((char) 0)</li>
     * <li> new Short(0) for short</li>
     * <li> new Integer(0) for int</li>
     * <li> new Long(0) for long</li>
     * <li> new Float(0.0f) for float</li>
     * <li> new Double(0.0d) for double</li>
     * </ul>
     */
    private static final Map primitiveDefaults;

    /**
     * Map from primitive type Class object (void, boolean, byte, char, short,
     * int, long, float, double) to the associated wrapper class.
     */
    private static final Map primitiveToWrapper;

    /**
     * Map from wrapper class to the associated primitive type Class object
     * (void, boolean, byte, char, short, int, long, float, double).
     */
    private static final Map wrapperToPrimitive;

    /**
     * CACHE: All strings in this set are names that could not be loaded as
     * classes.
     */
    private static final Set nonClassNames;

    /**
     * Parser states for normalizeClassName. START only decides, from the first non-blank
     * character, whether a leading array prefix ('[') or a plain name follows.
     */
    private static final int STATE_START = 0;

    /**
     * PREFIX consumes leading '[' characters, counting dimensions, until the 'L' that starts an
     * object element type.
     */
    private static final int STATE_PREFIX = 1;

    /**
     * NAME copies name characters and turns separators into '.' or '$'.
     */
    private static final int STATE_NAME = 2;

    /**
     * POSTFIX reads "[]" pairs that follow the name, each pair adding one dimension.
     */
    private static final int STATE_POSTFIX = 3;

    /**
     * The character used instead of the ".". Default is "/".
     */
    private static char PACKAGE_SEPARATOR = '/';

    /**
     * The character separating a nested class from its enclosing class.
     * Default is "$".
     */
    private static char NESTED_SEPARATOR = '$';

    /**
     * The character separating the parts of a qualified name. Default is ".".
     */
    private static char DOT_SEPARATOR = '.';

    private static final char ARRAY_OPEN = '[';

    private static final char ARRAY_CLOSE = ']';

    /**
     * Marks an object element type in descriptor form such as "[Ljava.lang.String;". It is
     * accepted on input and written back on output.
     */
    private static final char OBJECT_PREFIX = 'L';

    static {
        // Holds 20 entries. The capacity of 28 keeps the table under the default load factor, so
        // it never resizes.
        typeCodes = new HashMap(28);

        // primitive types
        typeCodes.put(void.class, new Integer(typeCodeVoid));
        typeCodes.put(boolean.class, new Integer(typeCodeBoolean));
        typeCodes.put(byte.class, new Integer(typeCodeByte));
        typeCodes.put(char.class, new Integer(typeCodeChar));
        typeCodes.put(short.class, new Integer(typeCodeShort));
        typeCodes.put(int.class, new Integer(typeCodeInt));
        typeCodes.put(long.class, new Integer(typeCodeLong));
        typeCodes.put(float.class, new Integer(typeCodeFloat));
        typeCodes.put(double.class, new Integer(typeCodeDouble));

        // object and wrapper types
        typeCodes.put(Object.class, new Integer(typeCodeObject));
        typeCodes.put(Void.class, new Integer(typeCodeVoidWrapper));
        typeCodes.put(Boolean.class, new Integer(typeCodeBooleanWrapper));
        typeCodes.put(Byte.class, new Integer(typeCodeByteWrapper));
        typeCodes.put(Character.class, new Integer(typeCodeCharacterWrapper));
        typeCodes.put(Short.class, new Integer(typeCodeShortWrapper));
        typeCodes.put(Integer.class, new Integer(typeCodeIntegerWrapper));
        typeCodes.put(Long.class, new Integer(typeCodeLongWrapper));
        typeCodes.put(Float.class, new Integer(typeCodeFloatWrapper));
        typeCodes.put(Double.class, new Integer(typeCodeDoubleWrapper));
        typeCodes.put(String.class, new Integer(typeCodeString));

        // The array index must equal each class's type code (void at 0 through String at 19), so
        // that typeClassByCode inverts typeCodeOf. Reordering either side breaks the round trip.
        typeClassesByCode = new Class[]{void.class, boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class, Object.class,
                Void.class,
                Boolean.class,
                Byte.class,
                Character.class,
                Short.class,
                Integer.class,
                Long.class,
                Float.class,
                Double.class,
                String.class};

        // mapping from primitive class names to classes
        primitiveClassesByName = new HashMap(15);
        // Primitive names are listed because Class.forName cannot resolve them. loadClass and
        // loadClassWithLoader check this table first.
        primitiveClassesByName.put("void", void.class);
        primitiveClassesByName.put("boolean", boolean.class);
        primitiveClassesByName.put("byte", byte.class);
        primitiveClassesByName.put("char", char.class);
        primitiveClassesByName.put("short", short.class);
        primitiveClassesByName.put("int", int.class);
        primitiveClassesByName.put("long", long.class);
        primitiveClassesByName.put("float", float.class);
        primitiveClassesByName.put("double", double.class);

        // map the name "java.lang.Void" to the java.lang.Void class
        primitiveClassesByName.put("java.lang.Void", Void.class);

        // void has no entry because it has no value, so primitiveDefault(void.class) yields null,
        // as it does for any non-primitive class.
        primitiveDefaults = new HashMap();
        primitiveDefaults.put(boolean.class, Boolean.FALSE);
        primitiveDefaults.put(byte.class, new Byte((byte) 0));
        primitiveDefaults.put(char.class, new Character((char) 0));
        primitiveDefaults.put(short.class, new Short((short) 0));
        primitiveDefaults.put(int.class, new Integer(0));
        primitiveDefaults.put(long.class, new Long(0L));
        primitiveDefaults.put(float.class, new Float(0.0f));
        primitiveDefaults.put(double.class, new Double(0.0d));

        primitiveToWrapper = new HashMap();
        primitiveToWrapper.put(void.class, Void.class);
        primitiveToWrapper.put(boolean.class, Boolean.class);
        primitiveToWrapper.put(byte.class, Byte.class);
        primitiveToWrapper.put(char.class, Character.class);
        primitiveToWrapper.put(short.class, Short.class);
        primitiveToWrapper.put(int.class, Integer.class);
        primitiveToWrapper.put(long.class, Long.class);
        primitiveToWrapper.put(float.class, Float.class);
        primitiveToWrapper.put(double.class, Double.class);

        wrapperToPrimitive = new HashMap();
        wrapperToPrimitive.put(Void.class, void.class);
        wrapperToPrimitive.put(Boolean.class, boolean.class);
        wrapperToPrimitive.put(Byte.class, byte.class);
        wrapperToPrimitive.put(Character.class, char.class);
        wrapperToPrimitive.put(Short.class, short.class);
        wrapperToPrimitive.put(Integer.class, int.class);
        wrapperToPrimitive.put(Long.class, long.class);
        wrapperToPrimitive.put(Float.class, float.class);
        wrapperToPrimitive.put(Double.class, double.class);

        // Filled only by normalizeClassName with the prefixes that failed to load, so each failing
        // prefix is tried at most once per run.
        nonClassNames = new HashSet();
    }

    /**
     * Private constructor. This class cannot be instantiated.
     */
    private ReflectionUtils() {
    }

    /**
     * Returns the integer type code for this class.
     * 
     * @param type
     *            the class whose type code is returned.
     */
    public static int typeCodeOf(final Class type) {
        // Any class missing from the table maps to the object code 9. That includes user classes
        // and arrays, and also a null argument, since HashMap.get(null) returns null here.
        final Integer code = (Integer) typeCodes.get(type);
        if (code == null) {
            return typeCodeObject;
        } else {
            return code.intValue();
        }
    }

    private static Class typeClassByCode(final int code) {
        // Codes outside 0..19 fall back to Object.class. For example, 5 gives int.class, while -1
        // or 20 give Object.class.
        if (code >= 0 && typeClassesByCode.length > code) {
            return (typeClassesByCode[code]);
        } else {
            return Object.class;
        }
    }

    /**
     * Primitive names and "java.lang.Void" come from the table, and everything else goes to
     * Class.forName. For example, "int" gives int.class without touching a class loader.
     */
    public static Class loadClass(final String name) throws ClassNotFoundException {
        final Class type = (Class) primitiveClassesByName.get(name);
        if (type == null) {
            return Class.forName(name);
        } else {
            return type;
        }
    }

    /**
     * Same lookup order as loadClass, but a non-primitive name is resolved through the given
     * loader, with the caller choosing whether the class is initialized.
     */
    private static Class loadClassWithLoader(final String name, final boolean initialize, final ClassLoader loader) throws ClassNotFoundException {
        final Class type = (Class) primitiveClassesByName.get(name);
        if (type == null) {
            return Class.forName(name, initialize, loader);
        } else {
            return type;
        }
    }

    private static Object primitiveDefault(final Class type) {
        return primitiveDefaults.get(type);
    }

    /**
     * Non-primitive input comes back unchanged. For example, int.class gives Integer.class, while
     * String.class gives String.class.
     */
    private static Class toWrapper(final Class type) {
        final Class wrapper = (Class) primitiveToWrapper.get(type);
        if (wrapper == null) {
            return type;
        } else {
            return wrapper;
        }
    }

    /**
     * The inverse of toWrapper, and unmapped classes also come back unchanged. For example,
     * Long.class gives long.class.
     */
    private static Class toPrimitive(final Class type) {
        final Class primitive = (Class) wrapperToPrimitive.get(type);
        if (primitive == null) {
            return type;
        } else {
            return primitive;
        }
    }

    private static boolean isNonObjectType(final Class type) {
        // True for primitives, wrappers and String. False for Object itself (code 9) and for every
        // class with no table entry, because both resolve to the object code.
        if (typeCodeObject != typeCodeOf(type)) {
            return true;
        } else {
            return false;
        }
    }

    private static Class getCachedSuperclass(final Class type) {
        // containsKey is used instead of a null check because getSuperclass returns null for
        // Object, interfaces and primitives. Those null results then stay cached instead of being
        // recomputed each time.
        if (!superclassCache.containsKey(type)) {
            superclassCache.put(type, type.getSuperclass());
        }
        return (Class) superclassCache.get(type);
    }

    private static Method getCachedMethod(final Class type, final String name, final Class[] parameterTypes) throws NoSuchMethodException {
        // Three-level cache: class, then method name, then parameter-type array, leading to a
        // Method. The inner maps are created on demand before the final lookup.
        Map methodsByName = (Map) methodCache.get(type);
        if (methodsByName == null) {
            methodCache.put(type, methodsByName = new HashMap());
        }
        Map methodsByParameterTypes = (Map) methodsByName.get(name);
        if (methodsByParameterTypes == null) {
            methodsByName.put(name, methodsByParameterTypes = new HashMap());
        }
        // The Class[] array itself is the key, and Java arrays use identity equals and hashCode. A
        // hit therefore needs the same array instance, and an equal but new array adds another
        // entry.
        Method method = (Method) methodsByParameterTypes.get(parameterTypes);
        if (method == null) {
            // getMethod only finds public methods, including inherited ones. When it throws
            // NoSuchMethodException, no Method is stored, but the empty inner maps created above
            // stay.
            methodsByParameterTypes.put(parameterTypes, method = type.getMethod(name, parameterTypes));
        }

        return method;
    }

    private static Class[] getCachedParameterTypes(final Method method) {
        // The array from getParameterTypes is stored once and the same instance is returned to
        // every caller. Changing its elements changes what later callers see.
        if (!parameterTypeCache.containsKey(method)) {
            parameterTypeCache.put(method, method.getParameterTypes());
        }
        return (Class[]) parameterTypeCache.get(method);
    }

    private static Object newInstanceCached(final Class type) {
        try {
            // The no-argument constructor is looked up with getDeclaredConstructor, so it may be
            // non-public. setAccessible is called before the first invocation, and later calls
            // reuse the cached constructor. Any failure is passed to
            // ExceptionHelper.throwRuntimeCauseOnly, and its result is returned.
            Constructor constructor = (Constructor) constructorCache.get(type);
            if (constructor == null) {
                constructorCache.put(type, constructor = type.getDeclaredConstructor(null));
                if (!constructor.isAccessible()) {
                    constructor.setAccessible(true);
                }
            }
            return constructor.newInstance(null);
        } catch (Exception ex) {
            return ExceptionHelper.throwRuntimeCauseOnly(ex);
        }
    }

    private static Object newInstanceSafe(final Class type, final Object[] arguments, final Class[] argumentTypes) {
        // Only a public no-argument constructor passes this check, because hasConstructor examines
        // getConstructors. In that case the result is null, not an exception. The arguments and
        // argumentTypes parameters do not take part.
        if (!hasConstructor(type, null)) {
            return null;
        }

        try {
            return type.newInstance();
        } catch (Exception ex) {
            return ExceptionHelper.throwRuntimeCauseOnly(ex);
        }
    }

    private static Object newInstance(final Class type) {
        return newInstanceSafe(type, null, null);
    }

    private static boolean hasConstructor(final Class type, Class[] argumentTypes) {
        // Both a null and an empty argument list are normalized to null, and so is an empty
        // constructor parameter list. Arrays.equals(null, null) is true, so either form matches a
        // public no-argument constructor.
        if (argumentTypes != null) {
            if (argumentTypes.length == 0) {
                argumentTypes = null;
            }
        }
        // Only public constructors are compared, and types must match exactly with no
        // assignability. For example, a String argument type does not match a constructor taking
        // Object.
        final Constructor[] constructors = type.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            Class[] defined = constructors[i].getParameterTypes();
            if (defined.length == 0) {
                defined = null;
            }
            if (Arrays.equals(defined, argumentTypes)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasDefaultConstructor(final Class type) {
        return hasConstructor(type, null);
    }

    /**
     * Both overloads search only the given class, since checkMethod receives it as both the base
     * and the searched class.
     */
    private static Method getDeclaredMethodChecked(final Class type, final int modifiers, final Class returnType, final String name, final Class[] parameterTypes, final boolean searchSuper) throws NoSuchMethodException {
        return checkMethod(type, type, modifiers, returnType, name, parameterTypes, searchSuper);
    }

    private static Method getDeclaredMethodChecked(final Class type, final int modifiers, final Class returnType, final String name, final Class[] parameterTypes) throws NoSuchMethodException {
        return checkMethod(type, type, modifiers, returnType, name, parameterTypes, false);
    }

    /**
     * Only fields declared directly by type are found. An inherited field leads to
     * NoSuchFieldException.
     */
    public static Field getDeclaredField(final Class type, final String name) throws NoSuchFieldException {
        return findDeclaredField(type, type, name);
    }

    private static Method checkMethod(final Class baseClass, final Class type, final int modifiers, final Class returnType, final String name, final Class[] parameterTypes, final boolean searchSuper) throws NoSuchMethodException {
        Class defaultReturnType = returnType;
        // A null returnType is treated as an expectation of void.
        if (defaultReturnType == null) {
            defaultReturnType = void.class;
        }
        // getDeclaredMethod searches only the methods this class declares, whatever their access,
        // and never its superclasses.
        final Method method = type.getDeclaredMethod(name, parameterTypes);
        // The expected and actual return types are compared through DeepEquals.isAssignable. A
        // mismatch is reported as NoSuchMethodException, with both type names in the message.
        if (!(DeepEquals.isAssignable(defaultReturnType, method.getReturnType()))) {
            throw new NoSuchMethodException("illegal return type (expected: " + defaultReturnType.getName() + ", actual: " + method.getReturnType().getName() + ")");
        }
        // Every requested modifier bit must be present in the method, and extra bits are allowed.
        // For example, requesting PUBLIC|STATIC (9) on a public static final method (25) passes,
        // since 9|25 is 25. Requesting STATIC on a public instance method (1) fails, since 8|1 is
        // 9.
        if ((modifiers | method.getModifiers()) != method.getModifiers()) {
            throw new NoSuchMethodException("illegal modifiers (expected: " + Modifier.toString(modifiers) + ", actual: " + Modifier.toString(method.getModifiers()) + ")");
        }
        return method;
    }

    /**
     * Gets a constructor from the given <code>clazz</code> and assures that it
     * is accessible (i.e., {@link Constructor#isAccessible()} returns
     * <code>true</code>).
     * 
     * @param clazz
     *            the class to get the constructor from.
     * @param parameterTypes
     *            the parameter types of the searched constructor.
     * @return the constructor.
     */
    public static Constructor getConstructorAccessible(final Class clazz, final Class[] parameterTypes) throws NoSuchMethodException {

        // The public constructor is tried first. Only a NoSuchMethodException leads to the
        // declared-constructor fallback, which can find non-public constructors and then makes
        // them accessible.
        try {
            try {
                return clazz.getConstructor(parameterTypes);
            } catch (final SecurityException e) {
                // A SecurityException from the public lookup propagates without trying the
                // fallback.
                throw e;
            } catch (final NoSuchMethodException e1) {
                try {
                    Constructor constructor = clazz.getDeclaredConstructor(parameterTypes);

                    if (!constructor.isAccessible()) {
                        constructor.setAccessible(true);
                    }
                    return constructor;
                } catch (final SecurityException e) {
                    // When the fallback fails with SecurityException or NoSuchMethodException, the
                    // exception from the public lookup is the one thrown, not the fallback's
                    // exception.
                    throw e1;
                } catch (final NoSuchMethodException e2) {
                    throw e1;
                }
            }
        } catch (final Throwable t) {
            // rethrow never returns. The throw only satisfies the compiler, and it lets the
            // checked NoSuchMethodException escape, as declared.
            throw rethrow(t);
        }
    }

    /**
     * Retrieves a declared field <code>name</code> in the given class
     * <code>declaring</code>.
     * 
     * @param base
     *            not used.
     * @param declaring
     *            the declaring class of the field.
     * @param name
     *            the name of the field.
     * @return the field.
     * @throws NoSuchFieldException
     *             if <code>declaring</code> declares no such field.
     */
    private static Field findDeclaredField(final Class base, final Class declaring, final String name) throws NoSuchFieldException {
        // Only fields declared by declaring itself are searched. The caught exception is rethrown
        // unchanged.
        try {
            return declaring.getDeclaredField(name);
        } catch (final NoSuchFieldException nsfe) {
            throw nsfe;
        }
    }

    private static String normalizeClassName(final String className) {
        String result = null;
        String topClass = null;

        // The suffix and prefix steps below run once each, in this order: trim, drop ".class",
        // drop ".java", drop one leading file separator, drop a leading "." plus separator. For
        // example, "java/lang/String.class" becomes "java/lang/String" before parsing starts.
        result = className.trim();

        if (result.endsWith(".class")) {
            result = result.substring(0, result.length() - ".class".length());
        }
        if (result.endsWith(".java")) {
            result = result.substring(0, result.length() - ".java".length());
        }
        if (result.startsWith(File.separator)) {
            result = result.substring(File.separator.length());
        }
        if (result.startsWith("." + File.separator)) {
            result = result.substring(("." + File.separator).length());
        }

        final char[] array = result.toCharArray();
        final StringBuffer aux = new StringBuffer(array.length);

        int state = STATE_START;
        int dimensions = 0;
        int openBracketFound = 0;

        for (int i = 0; i < array.length; i++) {

            char c = array[i];

            // Whitespace anywhere in the name is skipped, so "java.lang. String" parses like
            // "java.lang.String".
            if (Character.isWhitespace(c)) {
                continue;
            }

            // START is replaced right away and the same character falls through to the new state's
            // handling. The first character is therefore processed, not dropped.
            if (state == STATE_START) {
                if (ARRAY_OPEN == c) {
                    state = STATE_PREFIX;
                } else {
                    state = STATE_NAME;
                }
            }

            // For "[[Ljava.lang.String;" the two '[' set dimensions to 2, and the 'L' switches to
            // NAME without being copied.
            if (STATE_PREFIX == state) {
                if (ARRAY_OPEN == c) {
                    dimensions++;
                    continue;
                } else if (OBJECT_PREFIX == c) {
                    state = STATE_NAME;
                    continue;
                } else {
                    // Only '[' and 'L' are accepted in the prefix. For example, "[I" throws at the
                    // 'I'.
                    throw new IllegalArgumentException("unexpected character '" + c + "' at position " + i + " in " + "\"" + result + "\" " + "while parsing prefix array specification");
                }
            }

            // After the name, '[' and ']' must strictly alternate. For example, "Foo[[" throws at
            // the second '[', and "Foo[]x" throws at the 'x'.
            if (STATE_POSTFIX == state) {
                boolean error = false;
                if (ARRAY_OPEN == c) {
                    if (openBracketFound == 0) {
                        openBracketFound = 1;
                    } else {
                        error = true;
                    }
                } else if (ARRAY_CLOSE == c && openBracketFound != 0) {
                    dimensions++;
                    openBracketFound = 0;
                } else {
                    error = true;
                }

                if (error) {
                    throw new IllegalArgumentException("unexpected character '" + c + "' at position " + i + " in " + "\"" + result + "\" " + "while parsing postfix array specification");
                }
                continue;
            }

            if (STATE_NAME == state || STATE_START == state) {
                if (PACKAGE_SEPARATOR == c) {
                    if (null != topClass) {
                        throw new IllegalArgumentException("package delimter '" + c + "' not allowed at position " + i + " in " + "\"" + result + "\"; top-level class is " + topClass);
                    }
                    aux.append('.');
                } else if (File.separatorChar == c) {
                    if (null != topClass) {
                        throw new IllegalArgumentException("file separator char '" + c + "' not allowed at position " + i + " in " + "\"" + result + "\"; top-level class is " + topClass);
                    }
                    aux.append('.');
                } else if (NESTED_SEPARATOR == c) {
                    if (null != topClass) {
                        throw new IllegalArgumentException("nested class delimeter '" + c + "' not allowed at position " + i + " in " + "\"" + result + "\"; top-level class is not yet known");
                    }
                    aux.append('$');
                } else if (DOT_SEPARATOR == c) {
                    // At each dot, before a class is found, the whole text collected so far is
                    // tried as a class name. For "java.util.Map.Entry", the candidates "java" and
                    // "java.util" fail and get '.', while "java.util.Map" loads, so it becomes the
                    // top-level class and its dot becomes '$', giving "java.util.Map$Entry".
                    if (null == topClass) {
                        final String firstToken = aux.toString();
                        // Prefixes that already failed to load are skipped here. This avoids
                        // repeating the same Class.forName failure.
                        if (nonClassNames.contains(firstToken)) {
                            aux.append('.');
                        } else {
                            try {
                                // loadClass goes through Class.forName, so a successful candidate
                                // is also initialized.
                                loadClass(firstToken);
                                topClass = firstToken;
                                aux.append('$');
                            } catch (final Throwable t) {
                                aux.append('.');
                                nonClassNames.add(firstToken);
                            }
                        }
                    } else {
                        // Once the top-level class is known, every further dot separates a nested
                        // class.
                        aux.append('$');
                    }
                } else if (ARRAY_OPEN == c) {
                    // A '[' inside the name opens the first postfix pair. Its matching ']' then
                    // counts as one dimension.
                    state = STATE_POSTFIX;
                    openBracketFound = 1;
                } else {
                    aux.append(c);
                }
            }
        }

        // With any dimensions, the result is rebuilt in descriptor form: dimensions '['
        // characters, then 'L', then ';' unless one is already there. For example,
        // "java.lang.String[]" gives "[Ljava.lang.String;", and a prefix input keeps its own ';'.
        if (dimensions > 0) {
            int count = 0;
            while (count < dimensions) {
                aux.insert(count++, ARRAY_OPEN);
            }
            aux.insert(count++, OBJECT_PREFIX);
            if (';' != aux.charAt(aux.length() - 1)) {
                aux.append(';');
            }
        }

        result = aux.toString();

        return result;
    }

    private static String lastSegment(final String className) {
        // '$' is preferred over '.' as the split point. For example, "a.B$C" gives "C", "a.b.C"
        // gives "C", and "C" comes back as is.
        int pos = className.lastIndexOf(NESTED_SEPARATOR);
        if (-1 == pos) {
            pos = className.lastIndexOf(DOT_SEPARATOR);
            if (-1 == pos) {
                return className;
            } else {
                return className.substring(pos + 1);
            }
        } else {
            return className.substring(pos + 1);
        }
    }

    private static String simpleNameOf(final Class clazz) {
        final String name = clazz.getName();
        // Works on getName(), so for an array such as String[] the name "[Ljava.lang.String;"
        // yields "String;".
        final int pos = name.lastIndexOf(NESTED_SEPARATOR);
        if (-1 == pos) {
            final int pos2 = name.lastIndexOf(DOT_SEPARATOR);
            if (-1 != pos2) {
                return name.substring(pos2 + 1);
            } else {
                return name;
            }
        } else {
            return name.substring(pos + 1);
        }
    }

    private static int arrayDimensions(Class clazz) {
        int dimensions = 0;
        // Counts one level per nested component type. For example, int[][] gives 2, and a
        // non-array class gives 0.
        while (clazz.isArray()) {
            dimensions++;
            clazz = clazz.getComponentType();
        }
        return dimensions;
    }

    private static Class componentBaseType(Class clazz) {
        // Strips every array level. For example, String[][] gives String.
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        return clazz;
    }

    public static Class arrayClassOf(final Class clazz) {
        // A zero-length array is created only to obtain its class. For example, String.class gives
        // String[].class and int.class gives int[].class, while Array.newInstance rejects
        // void.class.
        final Object empty = Array.newInstance(clazz, 0);
        return empty.getClass();
    }

    private static boolean isPackagePrivate(final int modifiers) {
        // True when none of the three access bits is set. For example, STATIC|FINAL (24) gives
        // true, and PUBLIC|STATIC (9) gives false.
        if (0 == (modifiers & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws the given throwable without the compiler requiring it to be
     * declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is,
        // whatever its checked type. The RuntimeException return type lets callers write "throw
        // rethrow(t)".
        throw (T) thrown;
    }
}
