package bitmap;

import va.h_2;
import va.n_2;

public final class SampleSizeCalculator {
   public static final SampleSizeCalculator instance;

   /**
    * Returns 1 when either target is zero or negative; otherwise the largest power of two that
    * keeps both decoded sides at or above the target.
    */
   public final int calculateInSampleSize(android.graphics.BitmapFactory.Options options, int targetWidth, int targetHeight) {
      h_2 pair = n_2.a(options.outHeight, options.outWidth);
      int height = ((Number)pair.a()).intValue();
      int width = ((Number)pair.b()).intValue();
      int inSampleSize = 1;
      if (targetHeight > 0 && targetWidth > 0) {
         if (height > targetHeight || width > targetWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Halving first means the result never undershoots; e.g. 4000x3000 toward 1000x750
            // yields 4, giving 1000x750.
            for(; halfHeight / inSampleSize >= targetHeight && halfWidth / inSampleSize >= targetWidth; inSampleSize *= 2) {
            }
         }
      }

      return inSampleSize;
   }

   static {
      SampleSizeCalculator calculator = new SampleSizeCalculator();
      instance = calculator;
   }
}
