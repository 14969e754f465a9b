/*
 * Watches a slot's TextureView and keeps one SurfaceTexture per slot across view reuse. When a
 * surface appears, it restores the saved texture or saves the new one. It then schedules a delayed
 * rebind by slot id prefix (MainRebindRunnable or SubRebindRunnable), guarded by a per-slot
 * pending flag, and notifies the player unless a rebind was already pending. The flag is set here
 * and cleared either by the next surface callback or 300 ms after the rebind by the matching
 * FlagReset task. Destruction returns false so the texture is not released, and a size whose width
 * sits near half the height triggers AbnormalSurfaceFixRunnable.
 */
package app.video;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import app.privatechat.PlayerManager;

import logging.Logger;

public class SurfaceListener implements TextureView.SurfaceTextureListener {
    /**
     * Every callback reads and writes this slot's state only through VideoViewSlot's static
     * accessors.
     */
    public final VideoViewSlot slot;

    public SurfaceListener(VideoViewSlot slot) {
        this.slot = slot;
    }

    /**
     * Runs when the TextureView's surface is ready; getTextureView(slot) must be non-null here
     * because its hash code is logged unconditionally.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        Logger.info("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
            "🔥🔥🔥 Surface准备就绪（强制日志） - 宽: " + w + ", 高: " + h);
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
            "🎯 Surface hashCode: " + Integer.toHexString(st.hashCode()));
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
            "🎯 TextureView hashCode: " + Integer.toHexString(VideoViewSlot.getTextureView(slot).hashCode()));

        // ✅ 槽位复用：首次创建才保存，后续复用
        if (VideoViewSlot.getSavedSurfaceTexture(slot) != null && VideoViewSlot.getSavedSurfaceTexture(slot) != st) {
            // 已保存Surface，复用它以保持视频上下文
            // 验证保存的 SurfaceTexture 是否有效
            boolean surfaceValid = true;
            // Reached only when a texture was saved earlier and the view now offers a different
            // one; the saved texture counts as usable unless it reports being released or the
            // check throws.
            try {
                boolean isReleased = VideoViewSlot.getSavedSurfaceTexture(slot).isReleased();
                surfaceValid = !isReleased;
                Logger.verbose("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "🔍 检查保存的 SurfaceTexture 状态: " + (surfaceValid ? "有效" : "已释放"));
            } catch (Exception e) {
                Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "⚠️ 检查 savedSurfaceTexture 状态失败: " + e.getMessage());
                // A failed check is treated the same as a released texture.
                surfaceValid = false;
            }

            if (surfaceValid) {
                try {
                    Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                        "🔄 恢复保存的 SurfaceTexture（槽位复用）");
                    // Swaps the saved texture back into the view; in this case the newly offered
                    // st is not stored anywhere.
                    VideoViewSlot.getTextureView(slot).setSurfaceTexture(VideoViewSlot.getSavedSurfaceTexture(slot));
                    Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                        "✅ SurfaceTexture 复用成功");
                } catch (IllegalArgumentException e) {
                    // SurfaceTexture 已被释放，无法复用
                    Logger.error("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                        "❌ setSurfaceTexture 失败，SurfaceTexture 可能已释放", e);
                    Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                        "⚠️ 放弃复用，使用新的 SurfaceTexture");
                    // Falls back to the offered texture and makes it the slot's saved one, so the
                    // next callback reuses it.
                    VideoViewSlot.setSavedSurfaceTexture(slot, st);
                    Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                        "💾 已保存新的 SurfaceTexture（hashCode: " + Integer.toHexString(st.hashCode()) + "）");
                }
            } else {
                Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "⚠️ 保存的 SurfaceTexture 已失效，使用新的");
                // A released saved texture is replaced by the offered one rather than being
                // restored.
                VideoViewSlot.setSavedSurfaceTexture(slot, st);
                Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "💾 已保存新的 SurfaceTexture（hashCode: " + Integer.toHexString(st.hashCode()) + "）");
            }
        } else if (VideoViewSlot.getSavedSurfaceTexture(slot) == null) {
            // 首次创建，保存SurfaceTexture
            VideoViewSlot.setSavedSurfaceTexture(slot, st);
            Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                "💾 首次创建，保存 SurfaceTexture（hashCode: " + Integer.toHexString(st.hashCode()) + "）");
        } else {
            // The offered texture is the saved object itself, so there is nothing to restore or
            // save.
            Logger.verbose("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                "✅ Surface 与保存的相同，无需操作");
        }
        // Surface就绪时重置防重标志
        boolean subRebindPending = VideoViewSlot.isRtmpReady(slot);
        // Both pending flags are captured before the resets below, so the scheduling decisions
        // further down see the values from before this callback.
        boolean mainRebindPending = VideoViewSlot.isRtcReady(slot);
        // For sub slots the RtmpReady flag serves as the rebind-pending marker; for main slots
        // RtcReady does.
        if (VideoViewSlot.getSlotId(slot).startsWith("sub_")) {
            if (VideoViewSlot.isRtmpReady(slot)) {
                Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " + "🔄 Surface已准备好，重置副频道防重标志");
                // Clearing here means a callback that finds a pending rebind skips this time but
                // leaves the next callback free to schedule one.
                VideoViewSlot.setRtmpReady(slot, false);
            }
        }
        if (VideoViewSlot.getSlotId(slot).startsWith("main_")) {
            if (VideoViewSlot.isRtcReady(slot)) {
                Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "🔄 Surface已准备好，重置主频道防重标志");
                VideoViewSlot.setRtcReady(slot, false);
            }
        }
        // 副频道：RTC模式下延迟重新绑定
        if (VideoViewSlot.getSlotId(slot).startsWith("sub_")) {
            // 检查是否是RTC副频道
            boolean isRTMP = false;
            // With no PlayerManager instance or no current mode, playMode is null and a sub slot
            // takes the RTC path.
            PlayerManager pm = PlayerManager.getInstance();
            Integer playMode = pm != null ? pm.getCurrentPlayMode() : null;
            if (playMode != null) {
                // Only modes 4 and 5 count as RTMP; any other value, for example 3, goes through
                // the delayed rebind.
                isRTMP = playMode == 4 || playMode == 5;
            }
            if (isRTMP) {
                Logger.info("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "Surface准备：RTMP副频道，跳过延迟重绑定");
                Logger.info("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "PlayMode=" + playMode + "，RTMP播放器自行管理视图");
            } else {
                // RTC副频道：使用防抖机制
                // 防抖：检查是否已有rebind正在进行中
                if (!subRebindPending) {
                    // 首次rebind，设置标志并执行
                    Logger.info("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                        "Surface准备：RTC副频道，延迟200ms重绑定");
                    // Setting the flag before posting means another callback within the 200 ms
                    // finds a pending rebind and returns early.
                    VideoViewSlot.setRtmpReady(slot, true);  // 标记"已请求rebind"
                    Runnable rebindTask = new SubRebindRunnable(this);
                    // Timeline for a rebind scheduled at t=0: it runs at 200 ms and its flag reset
                    // follows at about 500 ms, unless a surface callback clears the flag first.
                    VideoViewSlot.getMainHandler().postDelayed(rebindTask, 200);
                } else {
                    // 已有rebind在进行中，本次跳过
                    Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                        "⚠️ 副频道rebind已在进行中，本次跳过");
                    Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                        "⚠️ 下次Surface回调会重置标志并允许rebind");
                    // This early return skips the remaining main-slot logic and notifyPlayerOf for
                    // this callback.
                    return;
                }
            }
        }
        if (VideoViewSlot.getSlotId(slot).startsWith("main_") && VideoViewSlot.isRtcReady(slot)) {
            Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " + "🔄 Surface已准备好，重置防重标志，允许重新绑定");
            VideoViewSlot.setRtcReady(slot, false);
        }
        // 主频道Surface可用时，延迟200ms重新绑定视图
        // 使用"已请求rebind"标志，而不是"已rebind完成"（因为rebind在postDelayed中执行）
        if (VideoViewSlot.getSlotId(slot).startsWith("main_")) {
            // Example: the first callback schedules at 200 ms and notifies; a second one inside
            // that window sees the captured true, clears the flag and returns without notifying; a
            // third would schedule again.
            if (!mainRebindPending) {  // 第一次rebind
                Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "🔥 主槽位Surface可用，延迟200ms重新绑定视图");
                VideoViewSlot.setRtcReady(slot, true);  // 标记"已请求rebind"
                // A new main-looper handler is created for each call and given to
                // MainRebindRunnable, which posts its own flag reset on that same handler.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new MainRebindRunnable(this, handler), 200);
            } else {
                // 已有rebind在进行中，本次跳过
                Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "⚠️ 主频道rebind已在进行中，本次跳过");
                Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                    "⚠️ 下次Surface回调会重置标志并允许rebind");
                return;
            }
        }
        // Reached for sub slots in RTMP mode, for slots whose rebind was just scheduled, and for
        // ids with neither prefix.
        VideoViewSlot.notifyPlayerOf(slot);
    }

    /**
     * Returning false tells TextureView not to release st, which keeps it alive for reuse in
     * onSurfaceTextureAvailable; releasing it stays the app's responsibility.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] "
            + "Surface被请求销毁 - hashCode: " + Integer.toHexString(st.hashCode()));
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] 🔍 销毁请求上下文:");
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] "
            + "  - TextureView 可见性: " +
            (VideoViewSlot.getTextureView(slot) != null ? VideoViewSlot.getTextureView(slot).getVisibility() : "null"));
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "]   - 当前播放模式: " + VideoViewSlot.getPlayMode(slot));
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "]   - 槽位初始化状态: " + VideoViewSlot.isInitialized(slot));
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] "
            + "  - savedSurfaceTexture: " + (VideoViewSlot.getSavedSurfaceTexture(slot) != null ?
                "存在, hashCode=" + Integer.toHexString(VideoViewSlot.getSavedSurfaceTexture(slot).hashCode()) : "null"));
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] "
            + "  - 是否同一个对象: " + (VideoViewSlot.getSavedSurfaceTexture(slot) == st));
        Logger.debug("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] "
            + "🛡️ 阻止 SurfaceTexture 销毁，保持槽位复用（返回 false）");
        // ✅ 清理RTMP防抖定时任务
        if (VideoViewSlot.getRtmpDebounceTask(slot) != null) {
            // Cancels the pending RTMP debounce task on the rebind handler and forgets it, so it
            // cannot run after the destroy request.
            VideoViewSlot.getRebindHandler().removeCallbacks(VideoViewSlot.getRtmpDebounceTask(slot));
            VideoViewSlot.setRtmpDebounceTask(slot, null);
            Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] "
                + "🔧 Surface销毁请求：已取消待执行的RTMP rebind任务");
        }
        // 副槽位隐藏时解绑远程视频，但保留Surface
        if (VideoViewSlot.getSlotId(slot).startsWith("sub_")) {
            Logger.warn("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] "
                + "🔥 副槽位隐藏，解绑远程视频（但保留 Surface）");
            // Only sub slots unbind remote video here; main slots keep their bindings while the
            // surface is kept.
            VideoViewSlot.unbindSecondaryRemoteVideoOf(slot);
        }
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        Logger.info("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
            "🆕🆕🆕 [v2025-01-15-v3] Surface大小变化 - 宽: " + w + ", 高: " + h);
        // Zero or negative sizes return before any check or log beyond the first.
        if (w <= 0 || h <= 0) {
            return;
        }
        // 检测Surface宽度异常
        // 异常特征：width ≈ height / 2
        int expectedTallWidth = h / 2;
        // expectedTallWidth is half the height with integer division and is used only for logging,
        // together with diff; for h=943 it is 471, and w=480 gives diff 9.
        int diff = Math.abs(w - expectedTallWidth);
        // The abnormal verdict comes from isHalfScreenWidthOf, given the size and 10; the locally
        // computed diff does not decide it.
        boolean isHalfScreenBug = VideoViewSlot.isHalfScreenWidthOf(slot, w, h, 10);
        // getContainer(slot) must be non-null here because its width is part of the log message.
        Logger.info("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
            "🔍 [471检测] width=" + w + ", height=" + h +
            ", expectedBadWidth=" + expectedTallWidth + ", diff=" + diff +
            ", containerWidth=" + VideoViewSlot.getContainer(slot).getWidth() +
            ", isAbnormal=" + isHalfScreenBug);
        if (isHalfScreenBug) {
            Logger.info("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                "🔥🔥🔥 [宽度471修复] 检测到异常Surface尺寸！width(" + w + ") ≈ height/2(" + expectedTallWidth + ")");
            // 延迟150ms后修复视图
            Handler handler = new Handler(Looper.getMainLooper());
            // Each abnormal size event posts its own fix task 150 ms later on a fresh main-looper
            // handler, with no deduplication.
            handler.postDelayed(new AbnormalSurfaceFixRunnable(this), 150);
        } else {
            Logger.verbose("PKV2-VideoViewSlot", "[" + VideoViewSlot.getSlotId(slot) + "] " +
                "✅ Surface尺寸正常: " + w + "x" + h);
        }
    }

    /**
     * Left empty, so new frames trigger nothing in this listener.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        // SurfaceTexture内容更新
    }
}
