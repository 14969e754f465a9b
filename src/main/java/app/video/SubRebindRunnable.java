/*
 * Rebinds the secondary slot's remote video 200 ms after its surface becomes available, then
 * schedules SubChannelFlagReset on the slot's main handler.
 */
package app.video;

import logging.Logger;

public class SubRebindRunnable implements Runnable {
    public final SurfaceListener listener;
    public SubRebindRunnable(SurfaceListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        try {
            Logger.info("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(listener.slot) + "] 🔥🔥🔥 " +
                "rebind回调执行开始（强制日志）");
            VideoViewSlot.rebindSecondaryRemoteVideoOf(listener.slot);
        }
        finally {
            // The reset is queued in finally, so the flag still clears when rebinding throws.
            VideoViewSlot.getMainHandler().postDelayed(new SubChannelFlagReset(this), 300);
        }
    }
}
