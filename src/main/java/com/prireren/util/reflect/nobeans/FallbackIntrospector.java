package com.prireren.util.reflect.nobeans;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds bean properties from the public getX/isX/setX methods by reflection alone, without
 * java.beans.Introspector. BeanInfo classes are not searched for.
 */
public final class FallbackIntrospector {
   //maps each class to a map of stop class to its BeanInfo
   private static Map cache = new HashMap();

   private FallbackIntrospector() {
   }

   public static BeanInfo getBeanInfo(Class clazz) throws IntrospectionException {
      return getBeanInfo(clazz, null);
   }

   /**
    * Properties whose methods are declared in stopClazz or its superclasses are left out.
    */
   public static synchronized BeanInfo getBeanInfo(Class clazz, Class stopClazz) throws IntrospectionException {
      Map byStop = (Map) cache.get(clazz);
      if (byStop == null) {
         cache.put(clazz, byStop = new HashMap());
      }
      BeanInfo info = (BeanInfo) byStop.get(stopClazz);
      if (info == null) {
         byStop.put(stopClazz, info = introspect(clazz, stopClazz));
      }
      return info;
   }

   private static BeanInfo introspect(Class clazz, Class stopClazz) throws IntrospectionException {
      //property name -> { getter, setter }, sorted by name
      Map accessors = new TreeMap();
      Method[] methods = clazz.getMethods();
      for (int i = 0; i < methods.length; i++) {
         Method m = methods[i];
         String name = m.getName();
         Class[] params = m.getParameterTypes();
         if (Modifier.isStatic(m.getModifiers()) ||
             (stopClazz != null && m.getDeclaringClass().isAssignableFrom(stopClazz))) {
            continue;
         }
         int slot;
         String property;
         if (name.startsWith("get") && name.length() > 3 && params.length == 0 && m.getReturnType() != void.class) {
            slot = 0;
            property = name.substring(3);
         }
         else if (name.startsWith("is") && name.length() > 2 && params.length == 0 && m.getReturnType() == boolean.class) {
            slot = 0;
            property = name.substring(2);
         }
         else if (name.startsWith("set") && name.length() > 3 && params.length == 1 && m.getReturnType() == void.class) {
            slot = 1;
            property = name.substring(3);
         }
         else {
            continue;
         }
         property = decapitalize(property);
         Method[] pair = (Method[]) accessors.get(property);
         if (pair == null) {
            accessors.put(property, pair = new Method[2]);
         }
         pair[slot] = m;
      }

      final PropertyDescriptor[] descriptors = new PropertyDescriptor[accessors.size()];
      int idx = 0;
      for (Iterator it = accessors.entrySet().iterator(); it.hasNext(); idx++) {
         Map.Entry entry = (Map.Entry) it.next();
         Method[] pair = (Method[]) entry.getValue();
         //a setter of another type than the getter's is not part of the property
         if (pair[0] != null && pair[1] != null && pair[1].getParameterTypes()[0] != pair[0].getReturnType()) {
            pair[1] = null;
         }
         descriptors[idx] = new PropertyDescriptor((String) entry.getKey(), pair[0], pair[1]);
      }
      return new SimpleBeanInfo() {
         public PropertyDescriptor[] getPropertyDescriptors() {
            return descriptors;
         }
      };
   }

   /**
    * No BeanInfo classes are searched, so the path is empty.
    */
   public static String[] getBeanInfoSearchPath() {
      return new String[0];
   }

   public static void setBeanInfoSearchPath() {
   }

   public static synchronized void flushCaches() {
      cache.clear();
   }

   public static synchronized void flushFromCaches(Class clazz) {
      cache.remove(clazz);
   }

   /**
    * "FooBah" becomes "fooBah", but "URL" stays "URL" because its first two letters are capitals.
    */
   public static String decapitalize(String name) {
      if (name == null || name.length() == 0 ||
          (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1)))) {
         return name;
      }
      return Character.toLowerCase(name.charAt(0)) + name.substring(1);
   }
}
