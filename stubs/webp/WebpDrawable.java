/* Stand-in for the animated-WebP decoder library the tree names webp.*: a drawable that shows the first frame and, once started, ends after the set loop count (0: runs until dropped), telling its listener on the main looper. */
package webp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class WebpDrawable extends Drawable {
    public interface Listener {
        void onAnimationEnd(WebpDrawable drawable);
    }

    private final WebpFrames frames;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int loopCount;
    private int repeatMode;
    private Listener listener;

    public WebpDrawable(WebpFrames frames) {
        this.frames = frames;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setAnimationListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (loopCount > 0) new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAnimationEnd(this);
        });
    }

    @Override public void draw(Canvas canvas) {
        canvas.drawBitmap(frames.firstFrame, null, getBounds(), paint);
    }

    @Override public int getIntrinsicWidth() {
        return frames.firstFrame.getWidth();
    }

    @Override public int getIntrinsicHeight() {
        return frames.firstFrame.getHeight();
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
