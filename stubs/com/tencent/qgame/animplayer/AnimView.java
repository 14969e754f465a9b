/* Stand-in for Tencent VAP's AnimView (com.tencent.qgame.animplayer): a view that plays an animation file and reports, on the main looper, config ready, start, complete and destroy, or onFailed for a file that can't be read; it decodes no video (no renderer). */
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.util.ScaleType;

import java.io.File;

public class AnimView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private IAnimListener listener;
    private ScaleType scaleType;
    private Runnable playing;

    public AnimView(Context context) {
        super(context);
    }

    public void setAnimListener(IAnimListener listener) {
        this.listener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void startPlay(File file) {
        stopPlay();
        playing = () -> {
            IAnimListener l = listener;
            if (l == null) return;
            if (!file.isFile() || !file.canRead()) {
                l.onFailed(-1, "file can't be read: " + file);
                return;
            }
            if (!l.onVideoConfigReady(new AnimConfig())) return;
            l.onVideoStart();
            l.onVideoComplete();
            l.onVideoDestroy();
        };
        main.post(playing);
    }

    public void stopPlay() {
        if (playing != null) main.removeCallbacks(playing);
        playing = null;
    }
}
