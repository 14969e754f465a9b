/*
 * Template for decoding a bitmap from some source: subclasses supply decodeData, and load drives
 * one or two decode passes with RGB_565 output.
 */
package bitmap;

import android.graphics.Bitmap;

public abstract class BitmapDecoder {
   public abstract Bitmap decodeData(Object data, android.graphics.BitmapFactory.Options options);

   public final Bitmap load(Object data, int width, int height) {
      android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
      // With a target size, the first pass only reads the bounds to pick a sample size.
      options.inJustDecodeBounds = width > 0 && height > 0;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      Bitmap preDecode = this.decodeData(data, options);
      if (!options.inJustDecodeBounds) {
         return preDecode;
      } else {
         // The bounds pass filled outWidth and outHeight, which the calculator reads to choose a
         // power-of-two downscale before the real decode.
         options.inSampleSize = SampleSizeCalculator.instance.calculateInSampleSize(options, width, height);
         options.inJustDecodeBounds = false;
         return this.decodeData(data, options);
      }
   }
}
