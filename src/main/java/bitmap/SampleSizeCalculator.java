/*
 * Picks the BitmapFactory sample size for a target size, using the bounds that an earlier decode
 * wrote into the options.
 */
package bitmap;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class SampleSizeCalculator {
   public static final SampleSizeCalculator instance;

   public final int calculateInSampleSize(android.graphics.BitmapFactory.Options options, int targetWidth, int targetHeight) {
      Pair pair = TuplesKt.to(options.outHeight, options.outWidth);
      int height = ((Number)pair.getFirst()).intValue();
      int width = ((Number)pair.getSecond()).intValue();
      int inSampleSize = 1;
      // Targets of zero or less, or an image already within them, give 1.
      if (targetHeight > 0 && targetWidth > 0) {
         if (height > targetHeight || width > targetWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Doubles the size while both halved dimensions, divided by the current size, still
            // meet the target. For example, 4000x3000 aimed at 1000x750 goes 1, 2, 4 and returns
            // 4.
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
