/*
 * Posted 300 ms after a secondary-slot rebind, it clears the slot's RtmpReady flag, which marks a
 * pending rebind for sub slots.
 */
package app.video;

import logging.Logger;

public class SubChannelFlagReset implements Runnable {
    public final SubRebindRunnable runnable;
    public SubChannelFlagReset(SubRebindRunnable runnable) {
        this.runnable = runnable;
    }
    @Override
    public void run() {
        VideoViewSlot.setRtmpReady(runnable.listener.slot, false);
        Logger.debug("PKV2-VideoViewSlot",
            "[" + VideoViewSlot.getSlotId(runnable.listener.slot) + "] ✅ 副频道rebind标志已重置");
    }
}
