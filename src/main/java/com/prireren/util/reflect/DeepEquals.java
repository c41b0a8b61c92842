/*
 * Compares two objects for equality, descending into arrays element by element. deepEquals asks
 * commonType whether both arguments are arrays that can be compared together. If they are,
 * arrayEquals compares primitive arrays with Arrays.equals and reference arrays by calling
 * deepEquals on each pair of elements, so nested arrays are compared at every level. Otherwise it
 * falls back to identity or equals. Component types come from componentTypeOf, which caches them
 * in a map shared by all threads.
 */
package com.prireren.util.reflect;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DeepEquals
{
   /**
    * Stands for "not an array" in componentTypeCache, because get returning null cannot tell a
    * missing entry from a stored null.
    */
   private static Object nullMarker = new NullMarker();
   /**
    * Maps each Class to its component type or nullMarker. Entries are never removed. Synchronized,
    * since deepEquals may be called from several threads.
    */
   private static Map componentTypeCache = Collections.synchronizedMap(new HashMap(256));

   private DeepEquals()
   {
   }

   /**
    * Two nulls are equal, and one null is unequal to any non-null value. For example, two separate
    * new int[]{1,2} arrays are equal here, though equals on them compares identity.
    */
   public static boolean deepEquals(Object obj1, Object obj2)
   {
      Class componentType = commonType(obj1, obj2);

      if(componentType != null)
      {
         return arrayEquals(componentType, obj1, obj2);
      }
      else
      {
         return (obj1 == obj2) || ((obj1 != null) && obj1.equals(obj2));
      }
   }

   private static Class commonType(Object obj1, Object obj2)
   {
      Class cls1;
      Class cls2;

      // Any null or non-array argument yields null. Because of short-circuiting, cls2 is assigned
      // only when obj1 is a non-null array.
      if( !((obj1 != null) && ((cls1 = componentTypeOf(obj1.getClass())) != null) &&
            (obj2 != null) && ((cls2 = componentTypeOf(obj2.getClass())) != null)) )
      {
         return null;
      }

      if(cls1 == cls2)
      {
         return cls1.isPrimitive() ? cls1 : Object.class;
      }

      // Differing component types are comparable only when both are reference types. String[]
      // against Integer[] gives Object.class and is compared element by element; int[] against
      // long[] or Object[] gives null, so deepEquals falls back to equals.
      return (!cls1.isPrimitive() && !cls2.isPrimitive()) ? Object.class : null;
   }

   private static Class componentTypeOf(Class cls)
   {
      Object componentType = componentTypeCache.get(cls);

      // A miss stores either the component type or nullMarker, so non-array classes are cached
      // too.
      if(componentType == null)
      {
         componentTypeCache.put(cls,
                                (componentType = cls.getComponentType()) != null ? componentType
                                                                                 : nullMarker);
      }

      return (nullMarker != componentType) ? (Class)componentType : null;
   }

   private static boolean arrayEquals(Class componentType, Object array1, Object array2)
   {
      if(componentType.isPrimitive())
      {
         // The casts show that codes 1 to 8 stand for boolean, byte, char, short, int, long, float
         // and double arrays. Both arrays share this type, since commonType returns a primitive
         // only when both component types are identical.
         switch(ReflectionUtils.typeCodeOf(componentType))
         {
            case 1:
            {
               return Arrays.equals((boolean[])array1, (boolean[])array2);
            }
            case 2:
            {
               return Arrays.equals((byte[])array1, (byte[])array2);
            }
            case 3:
            {
               return Arrays.equals((char[])array1, (char[])array2);
            }
            case 4:
            {
               return Arrays.equals((short[])array1, (short[])array2);
            }
            case 5:
            {
               return Arrays.equals((int[])array1, (int[])array2);
            }
            case 6:
            {
               return Arrays.equals((long[])array1, (long[])array2);
            }
            case 7:
            {
               return Arrays.equals((float[])array1, (float[])array2);
            }
            case 8:
            {
               return Arrays.equals((double[])array1, (double[])array2);
            }
            default:
            {
               throw new IllegalStateException("unknown primitive component type: " + componentType);
            }
         }
      }
      else
      {
         int length;

         // Checking lengths first lets the loop index both arrays with one bound.
         if((length = Array.getLength(array1)) != Array.getLength(array2))
         {
            return false;
         }

         for(int i = 0; i < length; i ++ )
         {
            if( !deepEquals(Array.get(array1, i), Array.get(array2, i)) )
            {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * A null argument returns null, but a null element appears as "null" because
    * StringBuffer.append writes that for a null String. Example: {1, null, {2}} gives "[1, null,
    * [2]]".
    */
   private static String deepToString(Object object)
   {
      if(object == null) return null;

      if(object.getClass().isArray())
      {
         StringBuffer sb = new StringBuffer("[");
         Object arrayElem;
         int length = Array.getLength(object);
         boolean first = true;

         for(int i = 0; i < length; i ++ )
         {
            if(first)
            {
               first = false;
            }
            else
            {
               sb.append(", ");
            }

            // An element that is the array itself is printed as "(this array)" instead of being
            // recursed into.
            sb.append((object == (arrayElem = Array.get(object, i))) ? "(this array)" : deepToString(arrayElem));
         }

         sb.append("]");
         return sb.toString();
      }

      return object.toString();
   }

   /**
    * True when a value of type actual may stand where expected is wanted.
    */
   public static boolean isAssignable(Class expected, Class actual)
   {
      return expected.isAssignableFrom(actual);
   }
}
