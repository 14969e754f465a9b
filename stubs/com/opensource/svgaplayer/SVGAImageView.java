/* Stand-in for SVGAPlayer's SVGAImageView (com.opensource.svgaplayer): an ImageView that plays its SVGADrawable for the set loops (0: until stopped) and reports each repeat and the finish on the main looper. */
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    private final Handler main = new Handler(Looper.getMainLooper());
    private int loops;
    private SVGACallback callback;
    private boolean animating;

    private final Runnable playLoops = () -> {
        for (int i = 1; i < loops; i++) {
            if (callback != null) callback.onRepeat();
        }
        animating = false;
        if (callback != null) callback.onFinished();
    };

    public SVGAImageView(Context context) {
        super(context);
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public void startAnimation() {
        main.removeCallbacks(playLoops);
        animating = true;
        if (loops > 0) main.post(playLoops);
    }

    public void stopAnimation() {
        main.removeCallbacks(playLoops);
        animating = false;
    }

    public void clear() {
        setImageDrawable(null);
    }

    public boolean isAnimating() {
        return animating;
    }
}
