/*
 * Bitmap decoder that reads an image from a file path, shared through a single instance.
 */
package bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class FileDecoder extends BitmapDecoder {
   public static final FileDecoder instance;

   @Override
   public Bitmap decodeData(Object data, android.graphics.BitmapFactory.Options options) {
      // The data must be a String path; any other type throws ClassCastException.
      return this.decodeFile((String)data, options);
   }

   public Bitmap decodeFile(String path, android.graphics.BitmapFactory.Options options) {
      Bitmap bitmap = BitmapFactory.decodeFile(path, options);
      return bitmap;
   }

   static {
      FileDecoder decoder = new FileDecoder();
      instance = decoder;
   }
}
