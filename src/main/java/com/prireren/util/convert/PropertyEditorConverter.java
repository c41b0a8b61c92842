/*
 * Adapts a JavaBeans PropertyEditor to the Converter interface, finding the editor either from an
 * editor class or from a property type. Instances are cached per class in two static maps, so
 * callers share one converter, and thus one editor, per key. The editor is created lazily and is
 * transient, so a deserialized converter recreates it on first use. Text conversion sets a value
 * on the editor and reads it back while holding the editor's lock.
 */
package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import com.prireren.util.reflect.DeepEquals;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.HashMap;
import java.util.Map;

public final class PropertyEditorConverter implements Converter {
    /**
     * Volatile so that the double-checked null test in getEditor sees a fully built editor created
     * by another thread.
     */
    private transient volatile PropertyEditor editor;
    private final Class type;
    private final Class editorClass;
    private static Map convertersByEditorClass;
    private static Map convertersByPropertyType;

    /**
     * Exactly one of type and editorClass is set, chosen by the flag.
     */
    private PropertyEditorConverter(Class clazz, boolean isEditorClass) {
        if (clazz == null)
            throw new IllegalArgumentException("PropertyEditorImpl constructed with null class.");
        if (isEditorClass) {
            type = null;
            editorClass = clazz;
        } else {
            type = clazz;
            editorClass = null;
        }
    }

    PropertyEditor getEditor() {
        if (editor == null)
            synchronized (this) {
                if (editor == null)
                    try {
                        // An editor class is instantiated directly; a property type is passed to
                        // PropertyEditorManager, which may return null when it knows no editor.
                        if (editorClass != null)
                            editor = (PropertyEditor)editorClass.newInstance();
                        else if (type != null)
                            editor = PropertyEditorManager.findEditor(type);
                    } catch (IllegalAccessException e) {
                        ExceptionHelper.throwRuntimeCauseOnly(e);
                    } catch (InstantiationException e) {
                        ExceptionHelper.throwRuntimeCauseOnly(e);
                    }
            }
        return editor;
    }

    /**
     * The lookup and the insert share one lock, so two threads cannot create different converters
     * for the same editor class.
     */
    public static synchronized PropertyEditorConverter forEditorClass(Class clazz) {
        PropertyEditorConverter converter = (PropertyEditorConverter)convertersByEditorClass.get(clazz);

        if (converter == null)
            try {
                convertersByEditorClass.put(clazz, converter = new PropertyEditorConverter(clazz, true));
            } catch (Exception ex) {
                ExceptionHelper.throwRuntimeWithMessage("failed to create instance of property editor " + clazz.getName(), ex);
            }
        return converter;
    }

    public static synchronized PropertyEditorConverter forPropertyType(Class clazz) {
        PropertyEditorConverter converter = (PropertyEditorConverter)convertersByPropertyType.get(clazz);

        if (converter == null)
            convertersByPropertyType.put(clazz, converter = new PropertyEditorConverter(clazz, false));
        return converter;
    }

    public final Object fromText(String s) {
        // Set-then-get is a two-step exchange on shared editor state, so both steps hold the
        // editor's lock to keep another thread's value from slipping in between.
        synchronized (getEditor()) {
            getEditor().setAsText(s);
            return getEditor().getValue();
        }
    }

    public final String toText(Object o) {
        synchronized (getEditor()) {
            getEditor().setValue(o);
            return getEditor().getAsText();
        }
    }

    public final boolean equals(Object o) {
        // Equality compares the editors themselves, which forces both editors to be created.
        if (o != null && DeepEquals.deepEquals(getClass(), o.getClass()) && DeepEquals.deepEquals(getEditor(), ((PropertyEditorConverter)o).getEditor())) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return getEditor().hashCode();
    }

    public final String toString() {
        return getClass().getName() + "[" + getEditor() + "]";
    }

    static {
        convertersByEditorClass = new HashMap();
        convertersByPropertyType = new HashMap();
    }
}
