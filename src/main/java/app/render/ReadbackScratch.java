package app.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.functions.Function2;

/**
 * Keeps a direct pixel buffer and a row array for frame readback and reuses them,
 * confined to the first thread that uses it.
 */
public final class ReadbackScratch {
   public Thread ownerThread;
   public boolean borrowed;
   public ByteBuffer buffer;
   public byte[] array;
   public long allocationCount;

   /**
    * The first calling thread becomes the permanent owner. Any later call from another thread hits
    * an IllegalStateException.
    */
   public final void checkThread() {
      Thread current = Thread.currentThread();
      Thread owner = this.ownerThread;
      if (owner == null) {
         this.ownerThread = current;
      } else {
         if (owner == current) {
            return;
         }

         throw new IllegalStateException("readback scratch used from another thread");
      }

   }

   public final void clear() {
      this.checkThread();
      if (!this.borrowed) {
         this.buffer = null;
         this.array = null;
      } else {
         throw new IllegalStateException("cannot clear a borrowed readback scratch");
      }
   }

   /**
    * Lends the pixel buffer and row array to block. The borrowed flag rejects nested use and
    * clear() while block runs, and finally resets it even if block throws.
    */
   public final Object withReadbackBuffers(int width, int height, Function2 block) {
      this.checkThread();
      if (!this.borrowed) {
         if (width > 0 && height > 0) {
            long pixelCount = (long)width * (long)height;
            // The cap is 16,777,216 pixels (4096x4096), which is 64 MiB at 4 bytes each, so
            // byteCount fits the int cast.
            if (pixelCount <= 16777216L) {
               long byteCount = pixelCount * 4L;
               // Example: width 1920 gives a 15360-byte row array.
               int rowBytes = width * 8;
               ByteBuffer pixels = this.buffer;
               // The buffer only grows. A smaller request reuses the larger buffer with its limit
               // set to the bytes requested, and allocationCount counts real allocations.
               if (pixels == null || (long)pixels.capacity() < byteCount) {
                  pixels = ByteBuffer.allocateDirect((int)byteCount).order(ByteOrder.nativeOrder());
                  this.buffer = pixels;
                  ++this.allocationCount;
               }

               if (this.array == null || this.array.length < rowBytes) {
                  this.array = new byte[rowBytes];
               }

               byte[] row = this.array;
               pixels.clear();
               pixels.limit((int)byteCount);
               this.borrowed = true;

               try {
                  return block.invoke(pixels, row);
               } finally {
                  this.borrowed = false;
               }
            }

            throw new IllegalArgumentException("readback exceeds frame memory limit");
         } else {
            throw new IllegalArgumentException("Failed requirement.");
         }
      } else {
         throw new IllegalStateException("readback scratch cannot be borrowed recursively");
      }
   }
}
