/*
 * Shrinks a size to fit within a maximum width and height, keeping the aspect ratio and making
 * both sides even. The one-argument constructor leaves the height unbounded.
 */
package resize;

import media.Size;

public class BoundedResizer implements Resizer {
   public final int maxWidth;
   public final int maxHeight;

   public BoundedResizer(int maxWidth, int maxHeight) {
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
   }

   public BoundedResizer(int maxWidth) {
      this(maxWidth, Integer.MAX_VALUE);
   }

   @Override
   public Size resize(Size size) {
      // A size already within both bounds comes back as the same object, even if a side is odd.
      if (!(size.width() <= this.maxWidth) || !(size.height() <= this.maxHeight)) {
         float widthRatio = (float)size.width() / (float)this.maxWidth;
         float heightRatio = (float)size.height() / (float)this.maxHeight;
         float ratio = (float)size.width() / (float)size.height();
         int newWidth;
         int newHeight;
         // The dimension that exceeds its bound by more is pinned to that bound. For example,
         // 1000x500 within 400x400 gives ratios 2.5 and 1.25, so the width becomes 400 and the
         // height 200.
         if (heightRatio >= widthRatio) {
            newHeight = this.maxHeight;
            newWidth = (int)((float)newHeight * ratio);
         } else {
            newWidth = this.maxWidth;
            newHeight = (int)((float)newWidth / ratio);
         }

         // Keep both dimensions even.
         if (newWidth % 2 != 0) {
            --newWidth;
         }

         if (newHeight % 2 != 0) {
            --newHeight;
         }

         return new Size(newWidth, newHeight);
      } else {
         return size;
      }
   }
}
