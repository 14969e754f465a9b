/*
 * load first records which URL a view wants, then serves it from the LRU cache or queues a Load on
 * the single loader thread. The worker fetches the bytes, decodes them through SafetyHelper,
 * caches the bitmap and posts back to the main looper, where the wanted map decides whether the
 * view still shows that URL. trimMemory and clearAll shrink or empty the same cache that load
 * reads. The instance is made once per process, with the Context of the first getInstance call.
 */
package player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import agora.stream.SafetyHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images by URL into ImageViews: one worker thread takes the highest priority first, decodes
 * through SafetyHelper (scaled down for the device), and the bitmaps stay in a memory cache (an
 * eighth of the heap). A view shows only the image it asked for last.
 */
public final class ImageCacheManager {
    private static final String TAG = "ImageCacheManager";
    private static ImageCacheManager instance;

    /**
     * The budget is in bytes, since sizeOf counts each bitmap's byte count: a 256 MB heap allows
     * 32 MB of bitmaps.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * One core and one maximum thread, so loads run one at a time. The PriorityBlockingQueue
     * orders waiting tasks by compareTo, which is why every submitted task is a Load.
     */
    private final ThreadPoolExecutor loader = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>());
    /**
     * Weak keys let a discarded view drop out of the map rather than being held here.
     */
    private final Map<ImageView, String> wanted = new WeakHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SafetyHelper safetyHelper;

    private ImageCacheManager(Context context) {
        safetyHelper = SafetyHelper.getInstance(context);
    }

    public static synchronized ImageCacheManager getInstance(Context context) {
        if (instance == null) instance = new ImageCacheManager(context);
        return instance;
    }

    public void load(ImageView view, String url, int width, int height, boolean isBackground, int priority) {
        // This is recorded before the cache check, so an older load for this view that is still in
        // flight sees a different URL and does not overwrite this one.
        wanted.put(view, url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        loader.execute(new Load(priority, () -> {
            Bitmap bitmap = decode(url);
            // A failed decode leaves the view as it is and caches nothing.
            if (bitmap == null) return;
            cache.put(url, bitmap);
            mainHandler.post(() -> {
                // The check runs on the main thread just before setting, because the view may have
                // asked for another URL while this one loaded.
                if (url.equals(wanted.get(view))) view.setImageBitmap(bitmap);
            });
        }));
    }

    public void trimMemory() {
        // Keeps the most recently used entries, up to half the byte budget.
        cache.trimToSize(cache.maxSize() / 2);
    }

    public void clearAll() {
        cache.evictAll();
    }

    private Bitmap decode(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream, so the whole body is buffered
            // before decoding.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return safetyHelper.decodeBitmap(out.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "Failed to load " + url + ": " + e);
            return null;
        }
    }

    private static final class Load implements Runnable, Comparable<Load> {
        final int priority;
        final Runnable work;

        Load(int priority, Runnable work) {
            this.priority = priority;
            this.work = work;
        }

        @Override public void run() {
            work.run();
        }

        @Override public int compareTo(Load other) {
            // The arguments are reversed so a higher priority sorts first. For this 1 and other 5,
            // compare(5, 1) is positive, so the 5 runs before the 1.
            return Integer.compare(other.priority, priority);
        }
    }
}
