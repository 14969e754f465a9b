/*
 * Ignores the input and always returns the same Size built at construction.
 */
package resize;

import media.Size;

public class FixedSizeResizer implements Resizer {
   public final Size size;

   public FixedSizeResizer(int width, int height) {
      this.size = new Size(width, height);
   }

   @Override
   public Size resize(Size size) {
      return this.size;
   }
}
