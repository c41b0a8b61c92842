/*
 * A stateless object whose identity serves as a marker.
 */
package com.prireren.util.reflect;

class NullMarker {
   NullMarker()
   {
   }
}
