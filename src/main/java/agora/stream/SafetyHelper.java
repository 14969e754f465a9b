/*
 * Decodes images with memory limits chosen by a one-time device check, and sets Glide's memory
 * category to match. The low-end decision is made once in the constructor and then drives both the
 * maximum decode size and the pixel format. A shared instance is created lazily from the
 * application context, and an out-of-memory error while decoding leads to a garbage-collection
 * attempt and a null result.
 */
package agora.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;

public class SafetyHelper {
    private static final String TAG = "SafetyHelper";
    /**
     * volatile makes the double-checked locking in getInstance() publish a fully constructed
     * object to other threads.
     */
    public static volatile SafetyHelper instance;

    private static final int MAX_BITMAP_SIZE_LOW_END = 512;
    private static final int MAX_BITMAP_SIZE_HIGH_END = 1024;

    public final boolean isLowEndDevice;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SafetyHelper(Context context) {
        // Must run before configureGlide(), which reads isLowEndDevice to choose the memory
        // category.
        isLowEndDevice = checkIfLowEndDevice();
        configureGlide(context);
    }

    public static SafetyHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SafetyHelper.class) {
                if (instance == null) {
                    instance = new SafetyHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Decode bitmap with safety checks
     * Automatically downsamples large images and uses memory-efficient settings
     */
    public Bitmap decodeBitmap(byte[] data) {
        if (data == null || data.length == 0) return null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions into options without allocating pixels; the
            // second pass decodes using the computed sample size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;

            // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for the decoded bitmap
            // at the cost of alpha.
            if (isLowEndDevice) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            return BitmapFactory.decodeByteArray(data, 0, data.length, options);

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OOM decoding bitmap", e);
            // Called with null, so Glide's cache is not cleared here; only the garbage-collection
            // calls run.
            releaseMemory(null);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error decoding bitmap", e);
            return null;
        }
    }

    public final int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        int maxSize = isLowEndDevice ? MAX_BITMAP_SIZE_LOW_END : MAX_BITMAP_SIZE_HIGH_END;

        // Example, 3000x2000 with max 1024: halves are 1500 and 1000; 1500 >= 1024 gives 2, then
        // 750 and 500 are both below, so 2 and a 1500x1000 result; with max 512 it reaches 4,
        // giving 750x500.
        if (height > maxSize || width > maxSize) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= maxSize
                    || (halfWidth / inSampleSize) >= maxSize) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Check if device is low-end based on memory and cores
     */
    public final boolean checkIfLowEndDevice() {
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            int cores = runtime.availableProcessors();

            // Low-end definition: < 128MB heap or <= 2 cores
            boolean lowEnd = maxMemory < 128 * 1024 * 1024 || cores <= 2;
            
            // Example: a 256 MB heap with 8 cores is not low-end, while the same heap with 2 cores
            // is, since either condition alone is enough.
            Log.i(TAG, "Device - LowEnd: " + lowEnd + 
                       ", Memory: " + (maxMemory / 1024 / 1024) + "MB" + 
                       ", Cores: " + cores);

            return lowEnd;

        } catch (Exception e) {
            Log.e(TAG, "Failed to check device", e);
            return true; // Default to safe low-end settings
        }
    }

    public final void configureGlide(Context context) {
        try {
            Glide.get(context).setMemoryCategory(
                isLowEndDevice ? MemoryCategory.LOW : MemoryCategory.NORMAL
            );
        } catch (Exception e) {
            Log.e(TAG, "Failed to configure Glide", e);
        }
    }

    public final void releaseMemory(Context context) {
        try {
            if (context != null) {
                Glide.get(context).clearMemory();
            }
            // Collection is requested twice around finalization so objects freed by finalizers can
            // also be reclaimed; the JVM may ignore these requests.
            System.gc();
            System.runFinalization();
            System.gc();
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle OOM", e);
        }
    }
}
