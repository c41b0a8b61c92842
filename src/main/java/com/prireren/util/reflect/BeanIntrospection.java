/*
 * Hands out java.beans.BeanInfo objects and related introspection services by forwarding each call
 * either to FallbackIntrospector or to java.beans.Introspector. The choice is made on every call
 * from the single static flag useFallback. Flipping it through setFallback therefore redirects
 * every later lookup, search-path access and cache flush to the other backend.
 */
package com.prireren.util.reflect;

import com.prireren.util.reflect.nobeans.FallbackIntrospector;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;

/**
 * A helper class for retrieving java.beans.BeanInfo-instances, either from
 * java.beans.Introspector or from a fallback introspector.
 */
public final class BeanIntrospection {
   //when set, the fallback introspector is used instead of java.beans.Introspector
   private static boolean useFallback = false;

   /**
    * Affects only calls made after it; BeanInfo objects already returned by the previous backend
    * are kept as they are.
    */
   private static void setFallback(boolean b) {
      useFallback = b;
   }

   private static boolean isFallback() {
      return useFallback;
   }

   public static BeanInfo getBeanInfo(Class clazz) throws java.beans.IntrospectionException {
      return (useFallback) ? FallbackIntrospector.getBeanInfo(clazz) : Introspector.getBeanInfo(clazz);
   }

   private static BeanInfo loadBeanInfo(Class clazz) throws IntrospectionException {
      return (useFallback) ? FallbackIntrospector.getBeanInfo(clazz) : Introspector.getBeanInfo(clazz);
   }

   /**
    * Passes stopClazz through unchanged; with java.beans.Introspector, members declared in
    * stopClazz and its superclasses are left out of the result.
    */
   private static BeanInfo getBeanInfoStopping(Class clazz,
                                               Class stopClazz) throws java.beans.IntrospectionException {
      return (useFallback) ? FallbackIntrospector.getBeanInfo(clazz, stopClazz) : Introspector.getBeanInfo(clazz, stopClazz);
   }

   private static String[] getSearchPath() {
      return (useFallback) ? FallbackIntrospector.getBeanInfoSearchPath() : Introspector.getBeanInfoSearchPath();
   }

   private static void setSearchPath(String[] bis) {
      if (useFallback) {
         FallbackIntrospector.setBeanInfoSearchPath();
      }
      else {
         Introspector.setBeanInfoSearchPath(bis);
      }
   }

   private static void flushCaches() {
      if (useFallback) {
         FallbackIntrospector.flushCaches();
      }
      else {
         Introspector.flushCaches();
      }
   }

   /**
    * Drops only the cached entry for c, unlike flushCaches, which clears the whole cache of the
    * chosen backend.
    */
   private static void flushCache(Class c) {
      if (useFallback) {
         FallbackIntrospector.flushFromCaches(c);
      }
      else {
         Introspector.flushFromCaches(c);
      }
   }

   /**
    * With java.beans.Introspector, "FooBah" becomes "fooBah", while "URL" stays "URL" because its
    * first two letters are upper case.
    */
   private static String decapitalize(String s) {
      return (useFallback) ? FallbackIntrospector.decapitalize(s) : Introspector.decapitalize(s);
   }
}
