/*
 * Bitmap decoder for in-memory image bytes, shared through a single instance.
 */
package bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ByteArrayDecoder extends BitmapDecoder {
   public static final ByteArrayDecoder instance;

   @Override
   public Bitmap decodeData(Object data, android.graphics.BitmapFactory.Options options) {
      // The data must be a byte[]; any other type throws ClassCastException here.
      return this.decodeBytes((byte[])data, options);
   }

   public Bitmap decodeBytes(byte[] image, android.graphics.BitmapFactory.Options options) {
      // The whole array is decoded, from offset 0 to its length.
      Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
      return bitmap;
   }

   static {
      ByteArrayDecoder decoder = new ByteArrayDecoder();
      instance = decoder;
   }
}
