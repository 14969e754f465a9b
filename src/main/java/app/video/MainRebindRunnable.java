/*
 * Rebinds the main slot's RTMP view and then its RTC view, and afterwards schedules
 * MainChannelFlagReset on the same handler.
 */
package app.video;

import android.os.Handler;

public class MainRebindRunnable implements Runnable {
    public final SurfaceListener listener;
    public final Handler handler;
    public MainRebindRunnable(SurfaceListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }
    @Override
    public void run() {
        try {
            VideoViewSlot.rebindMainRtmpViewOf(listener.slot);
            VideoViewSlot.rebindMainRtcViewOf(listener.slot);
        }
        finally {
            // The reset is queued in finally, so the pending flag still clears if either rebind
            // throws.
            handler.postDelayed(new MainChannelFlagReset(this), 300);
        }
    }
}
