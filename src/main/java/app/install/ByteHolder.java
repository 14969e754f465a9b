/*
 * Wraps a byte array in a final field, storing the array as given.
 */
package app.install;

public final class ByteHolder {
      public final byte[] bytes;

      public ByteHolder(byte[] bytes) {
         this.bytes = bytes;
      }
   }
