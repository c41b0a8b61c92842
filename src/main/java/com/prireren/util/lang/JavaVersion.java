package com.prireren.util.lang;

/**
 * Static helpers for detecting the running Java version from the
 * "java.version" system property. Each check is computed once and cached.
 */
public final class JavaVersion {
   private static String version = null;
   /**
    * Slots pair up by release: even indices 0 to 12 cache the exact checks for 1.0 through 1.6,
    * and odd indices 1 to 11 cache the matching "at most" checks. Size 13 must cover slot 12.
    */
   private static boolean[] resolved = new boolean[13];
   private static boolean[] resolvedValues = new boolean[13];

   protected JavaVersion() {
      //empty
   }

   /**
    * The property is read once and kept for every later check.
    */
   private static String getVersion() {
      if (version == null) {
         try {
            version = System.getProperty("java.version");
         }
         catch (Throwable t) {
            // This fallback starts with "1.1", so isJava11 and every isAtMost check then report
            // true.
            version = "1.1-unknown";
         }
      }
      return version;
   }

   /**
    * @return true if java.version starts with '1.6'
    */
   private static boolean isJava16() {
      if (resolved[12]) {
         return resolvedValues[12];
      }

      // Prefixes include the dot, so "1.6.0_45" matches here, while "16.0.1" does not.
      return cacheResult(12, getVersion().startsWith("1.6"));
   }

   /**
    * @return true if java.version starts with one of the following: '1.5', '1.4', '1.3', '1.2', '1.1', '1.0'
    */
   private static boolean isAtMost15() {
      if (resolved[11]) {
         return resolvedValues[11];
      }

      // Inlines the lower checks so each intermediate result lands in its own slot. ||
      // short-circuits, so on "1.5.0_22" slot 10 is filled but slots 9 and 8 stay unresolved.
      return cacheResult(11, ((resolved[10]) ? resolvedValues[10] : cacheResult(10, getVersion().startsWith("1.5"))) ||
              ((resolved[9]) ? resolvedValues[9] : cacheResult(9, ((resolved[8]) ? resolvedValues[8] : cacheResult(8, getVersion().startsWith("1.4"))) ||
              isAtMost13())));
   }

   /**
    * @return true if java.version starts with '1.5'
    */
   private static boolean isJava15() {
      if (resolved[10]) {
         return resolvedValues[10];
      }

      return cacheResult(10, getVersion().startsWith("1.5"));
   }

   /**
    * @return true if java.version starts with one of the following: '1.4', '1.3', '1.2', '1.1', '1.0'
    */
   private static boolean isAtMost14() {
      if (resolved[9]) {
         return resolvedValues[9];
      }

      return cacheResult(9, ((resolved[8]) ? resolvedValues[8] : cacheResult(8, getVersion().startsWith("1.4"))) ||
              isAtMost13());
   }

   /**
    * @return true if java.version starts with '1.4'
    */
   private static boolean isJava14() {
      if (resolved[8]) {
         return resolvedValues[8];
      }

      return cacheResult(8, getVersion().startsWith("1.4"));
   }

   /**
    * @return true if java.version starts with one of the following: '1.3', '1.2', '1.1', '1.0'
    */
   public static boolean isAtMost13() {
      if (resolved[7]) {
         return resolvedValues[7];
      }

      // Same inlined chain as above, down to slot 0. A release such as "11.0.2" fails every
      // prefix, because "1.1" needs a dot as its second character.
      return cacheResult(7, ((resolved[6]) ? resolvedValues[6] : cacheResult(6, getVersion().startsWith("1.3"))) ||
              ((resolved[5]) ? resolvedValues[5] : cacheResult(5, ((resolved[4]) ? resolvedValues[4] : cacheResult(4, getVersion().startsWith("1.2"))) ||
              ((resolved[3]) ? resolvedValues[3] : cacheResult(3, ((resolved[2]) ? resolvedValues[2] : cacheResult(2, getVersion().startsWith("1.1"))) ||
              ((resolved[1]) ? resolvedValues[1] : cacheResult(1, (resolved[0]) ? resolvedValues[0] : cacheResult(0, getVersion().startsWith("1.0"))))
              )))));
   }

   /**
    * @return true if java.version starts with '1.3'
    */
   private static boolean isJava13() {
      if (resolved[6]) {
         return resolvedValues[6];
      }

      return cacheResult(6, getVersion().startsWith("1.3"));
   }

   /**
    * @return true if java.version starts with one of the following: '1.2', '1.1', '1.0'
    */
   private static boolean isAtMost12() {
      if (resolved[5]) {
         return resolvedValues[5];
      }

      return cacheResult(5, ((resolved[4]) ? resolvedValues[4] : cacheResult(4, getVersion().startsWith("1.2"))) ||
              ((resolved[3]) ? resolvedValues[3] : cacheResult(3, ((resolved[2]) ? resolvedValues[2] : cacheResult(2, getVersion().startsWith("1.1"))) ||
              ((resolved[1]) ? resolvedValues[1] : cacheResult(1, (resolved[0]) ? resolvedValues[0] : cacheResult(0, getVersion().startsWith("1.0"))))
              )));
   }

   /**
    * @return true if java.version starts with '1.2'
    */
   private static boolean isJava12() {
      if (resolved[4]) {
         return resolvedValues[4];
      }

      return cacheResult(4, getVersion().startsWith("1.2"));
   }

   /**
    * @return true if java.version starts with one of the following: '1.1', '1.0'
    */
   private static boolean isAtMost11() {
      if (resolved[3]) {
         return resolvedValues[3];
      }

      return cacheResult(3, ((resolved[2]) ? resolvedValues[2] : cacheResult(2, getVersion().startsWith("1.1"))) ||
              ((resolved[1]) ? resolvedValues[1] : cacheResult(1, (resolved[0]) ? resolvedValues[0] : cacheResult(0, getVersion().startsWith("1.0"))))
              );
   }

   /**
    * @return true if java.version starts with '1.1'
    */
   private static boolean isJava11() {
      if (resolved[2]) {
         return resolvedValues[2];
      }

      return cacheResult(2, getVersion().startsWith("1.1"));
   }

   /**
    * @return true if java.version starts with '1.0'
    */
   private static boolean isAtMost10() {
      if (resolved[1]) {
         return resolvedValues[1];
      }

      return cacheResult(1, (resolved[0]) ? resolvedValues[0] : cacheResult(0, getVersion().startsWith("1.0")));
   }

   private static boolean isJava10() {
      if (resolved[0]) {
         return resolvedValues[0];
      }

      return cacheResult(0, getVersion().startsWith("1.0"));
   }

   /**
    * Sets the value, then the flag, and returns the result, so callers can cache inside an
    * expression.
    */
   private static boolean cacheResult(int index, boolean result) {
      resolvedValues[index] = result;
      resolved[index] = true;
      return result;
   }
}
