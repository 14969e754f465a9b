/*
 * Turns RGBA bytes with any row stride into an ARGB_8888 Bitmap, optionally flipped top to bottom.
 * toBitmap validates the sizes and has repackRows gather the rows contiguously. It then copies
 * them into a temporary bitmap, reads them back as ints, recycles the temporary and builds the
 * result from the int array. Any failure is logged and yields null.
 */
package app.stream;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public final class RgbaBitmapConverter {
    public static final RgbaBitmapConverter INSTANCE = new RgbaBitmapConverter();

    public final Bitmap toBitmap(ByteBuffer rgbaBuffer, int widthInPixels, int heightInPixels, int rowStrideInBytes, boolean applyRowSwapForBitmap) {
        rgbaBuffer.getClass();
        if (widthInPixels <= 0) return null;
        if (heightInPixels <= 0) return null;
        // Each row needs width*4 bytes, so width 100 needs a stride of at least 400; long
        // arithmetic avoids int overflow.
        if ((long) rowStrideInBytes < (long) widthInPixels * 4L) return null;
        if ((long) heightInPixels * ((long) widthInPixels * 4L) > Integer.MAX_VALUE) return null;
        // The last row needs only width*4 bytes, not a full stride: width 2, height 3 and stride
        // 16 need 32+8 = 40 bytes. limit is used because rows are read from absolute index 0,
        // whatever the buffer's position.
        if ((long) (heightInPixels - 1) * (long) rowStrideInBytes + ((long) widthInPixels * 4L) > (long) rgbaBuffer.limit()) {
            return null;
        }
        int bytesPerRow = widthInPixels * 4;
        Bitmap bitmap = null;
        Throwable throwable;
        try {
            ByteBuffer byteBuffer = this.repackRows(rgbaBuffer, bytesPerRow, heightInPixels, rowStrideInBytes);
            bitmap = Bitmap.createBitmap(widthInPixels, heightInPixels, Bitmap.Config.ARGB_8888);
            bitmap.getClass();
            // ARGB_8888 is laid out in memory as R,G,B,A bytes, so RGBA input copies in directly.
            // Marking the bitmap non-premultiplied keeps getPixels from dividing the colors by
            // alpha.
            bitmap.setPremultiplied(false);
            bitmap.copyPixelsFromBuffer(byteBuffer);
            int[] pixels = new int[widthInPixels * heightInPixels];
            if (applyRowSwapForBitmap) {
                // a negative stride reads the rows bottom-up
                bitmap.getPixels(pixels, (heightInPixels - 1) * widthInPixels, -widthInPixels, 0, 0, widthInPixels, heightInPixels);
            } else {
                bitmap.getPixels(pixels, 0, widthInPixels, 0, 0, widthInPixels, heightInPixels);
            }
            bitmap.recycle();
            // already recycled, nothing left to release if the last step fails
            bitmap = null;
            return Bitmap.createBitmap(pixels, widthInPixels, heightInPixels, Bitmap.Config.ARGB_8888);
        } catch (Throwable caught) {
            throwable = caught;
        }
        try {
            Logger.warn("DCRgbaBitmaps", "rgba to bitmap failed (" + widthInPixels + "x" + heightInPixels + "): " + throwable.getMessage());
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return null;
    }

    public final ByteBuffer repackRows(ByteBuffer source, int bytesPerRow, int rowCount, int internalRowStride) {
        ByteBuffer byteBuffer;
        ByteBuffer byteBuffer2 = source.duplicate();
        int n = bytesPerRow * rowCount;
        // Rows are copied when they are padded, or when the buffer is neither direct nor
        // array-backed at offset 0. Otherwise the duplicate itself is returned, sharing the source
        // bytes.
        if (internalRowStride != bytesPerRow || !byteBuffer2.isDirect() && (!byteBuffer2.hasArray() || byteBuffer2.arrayOffset() != 0)) {
            byteBuffer = ByteBuffer.allocate(n);
            for (int index = 0; index < rowCount; ++index) {
                int n2 = index * internalRowStride;
                // Limit is set before position: with stride 16 and 8-byte rows, row 1 starts at
                // 16, past the old limit of 8, so setting position first would throw.
                byteBuffer2.limit(n2 + bytesPerRow);
                byteBuffer2.position(n2);
                byteBuffer.put(byteBuffer2);
            }
            byteBuffer.flip();
        } else {
            byteBuffer2.position(0);
            byteBuffer2.limit(n);
            byteBuffer = byteBuffer2;
        }
        return byteBuffer;
    }
}
