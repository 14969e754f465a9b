/*
 * Repairs a slot whose surface size looked abnormal; SurfaceListener posts it 150 ms after such a
 * size change, and what runs depends on the slot id prefix.
 */
package app.video;

import logging.Logger;

public class AbnormalSurfaceFixRunnable implements Runnable {
    public final SurfaceListener listener;

    public AbnormalSurfaceFixRunnable(SurfaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // 副频道：rebind RTC视图
        boolean isSub = VideoViewSlot.getSlotId(listener.slot).startsWith("sub_");
        // An id with neither the sub_ nor the main_ prefix falls through both branches and nothing
        // happens.
        if (isSub) {
            Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(listener.slot) + "] 🔧 " +
                "[宽度471修复] 触发副频道RTC视图重新绑定");
            VideoViewSlot.rebindSecondaryRemoteVideoOf(listener.slot);
        }
        // 主频道：修复视图
        else if (VideoViewSlot.getSlotId(listener.slot).startsWith("main_")) {
            Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(listener.slot) + "] 🔧 " +
                "[宽度471修复] 触发主频道视图修复");
            // For main slots the size is corrected before the RTMP rebind notice goes out.
            VideoViewSlot.fixCloudSizeOf(listener.slot);
            VideoViewSlot.notifyRtmpRebindOf(listener.slot);
        }
    }
}
