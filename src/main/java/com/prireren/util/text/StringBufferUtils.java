/*
 * Static helpers that forward a value to StringBuffer.append on the given buffer, one overload per
 * argument type; each appends in place and returns nothing, so the caller keeps using its own
 * buffer reference.
 */
package com.prireren.util.text;

public class StringBufferUtils {

  protected StringBufferUtils() {
  }

  public static void append(StringBuffer lhs, String str) {
    lhs.append(str);
  }

  public static void append(StringBuffer lhs, StringBuffer sb) {
    lhs.append(sb);
  }

  public static void append(StringBuffer lhs, char[] str) {
    lhs.append(str);
  }

  /**
   * Appends len chars starting at offset; the range must lie inside str or append throws.
   */
  public static void append(StringBuffer lhs, char[] str, int offset, int len) {
    lhs.append(str, offset, len);
  }

  public static void append(StringBuffer lhs, boolean b) {
    lhs.append(b);
  }

  public static void append(StringBuffer lhs, char c) {
    lhs.append(c);
  }

  public static void append(StringBuffer lhs, int i) {
    lhs.append(i);
  }

  public static void append(StringBuffer lhs, long lng) {
    lhs.append(lng);
  }

  public static void append(StringBuffer lhs, float f) {
    lhs.append(f);
  }

  public static void append(StringBuffer lhs, double d) {
    lhs.append(d);
  }

}
