/*
 * Posted 300 ms after a main-slot rebind, it clears the slot's RtcReady flag so that a later
 * surface callback may schedule another rebind.
 */
package app.video;

import logging.Logger;

public class MainChannelFlagReset implements Runnable {
    public final MainRebindRunnable runnable;
    public MainChannelFlagReset(MainRebindRunnable runnable) {
        this.runnable = runnable;
    }
    @Override
    public void run() {
        VideoViewSlot.setRtcReady(runnable.listener.slot, false);
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(runnable.listener.slot) + "] ✅ 主频道rebind标志已重置");
    }
}
