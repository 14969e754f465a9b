/*
 * Identity CipherEngine: returns a copy of the input's first length bytes, reports the output size
 * as equal to the input size, and describes itself as null.
 */
package app.stream;

import java.util.Arrays;

public final class DefaultTransform implements CipherEngine {
   public static final String description = null;
   public static final DefaultTransform instance = new DefaultTransform();

   @Override
   public byte[] process(byte[] input, int length) {
      // If length exceeds the input, the copy is padded with zero bytes.
      byte[] output = Arrays.copyOf(input, length);
      return output;
   }

   @Override
   public int outputSize(int inputLength) {
      return inputLength;
   }

   @Override
   public String describe() {
      return description;
   }
}
