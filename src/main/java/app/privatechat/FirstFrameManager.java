/*
 * Tracks the first video frame reported for each channel and uid, decides whether playback counts
 * as dual-channel, and broadcasts enriched events. handleFirstFrame syncs the play mode from
 * PlayerManager and builds a FrameInfo. While an animation runs it parks the frame in
 * pendingFrames; otherwise it records the frame in frames and frameTimestamps and passes it
 * through buildEventData and onFirstFrame. onFirstFrame dispatches "firstFrame" through
 * EventManager, notifies the matching VideoViewSlot and asks the layout container to apply a
 * pending mode, then dispatches "allFirstFramesReceived" once dual-channel playback has every
 * expected frame. initialize must run first, because onFirstFrame dispatches through the
 * eventBridge it sets.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import logging.AppLog;

/**
 * First Frame Manager
 * Manages first frame detection and dual-channel coordination
 * Handles cases where both channels need to be ready before rendering
 */
public class FirstFrameManager {
    
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * constructed instance to another thread.
     */
    public static volatile FirstFrameManager instance;
    public static final Object lock = new Object();
    
    /**
     * Set by initialize and nulled by dispose; onFirstFrame dispatches every event through it.
     */
    public EventManager eventBridge;
    /**
     * Keyed by makeFrameKey, for example "main_7". A repeat frame for the same channel and uid
     * overwrites its entry, so it does not raise the count that hasAllFirstFrames compares
     * against.
     */
    public final Map<String, FrameInfo> frames = new ConcurrentHashMap<>();
    /**
     * Holds the same keys as frames and is written alongside it; the delay calculations read only
     * this map.
     */
    public final Map<String, Long> frameTimestamps = new ConcurrentHashMap<>();
    
    // 动画期间缓存的首帧事件
    public final Map<String, FrameInfo> pendingFrames = new ConcurrentHashMap<>();
    
    /**
     * compareAndSet on this flag lets only the first initialize call succeed; dispose clears it so
     * the manager can be initialized again.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    
    /**
     * Derived from playMode through isDualChannelMode. setPlayMode, handleFirstFrame and
     * buildEventData each update both fields together so they stay consistent.
     */
    public volatile boolean dualChannel = false;
    public volatile int playMode = 0;  // 默认playMode
    /**
     * While true, handleFirstFrame caches frames in pendingFrames instead of recording and
     * dispatching them.
     */
    public volatile boolean animating = false;
    
    /**
     * Get singleton instance
     */
    public static FirstFrameManager getInstance() {
        // The first null check skips locking once the instance exists; the second, inside the
        // lock, stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FirstFrameManager();
                }
            }
        }
        return instance;
    }
    
    public FirstFrameManager() {
        AppLog.debug("FirstFrameManager created");
    }
    
    /**
     * Initialize the manager
     */
    public boolean initialize() {
        // Returns true only for the call that flips the flag from false to true; later calls log a
        // warning and return false.
        if (initialized.compareAndSet(false, true)) {
            eventBridge = EventManager.getInstance();
            AppLog.info("FirstFrameManager initialized");
            return true;
        } else {
            AppLog.warn("FirstFrameManager already initialized");
            return false;
        }
    }
    
    /**
     * Handle first frame detected event
     */
    public void handleFirstFrame(String source, int uid, String channelType, Map<String, Object> metadata) {
        try {
            // 首帧到达时主动从PlayerManager获取当前播放模式并同步
            int realtimeMode = resolvePlayMode();
            // The live mode from PlayerManager wins over the cached one, and dualChannel is
            // recomputed so expectedFrameCount and onFirstFrame read the same mode.
            if (realtimeMode != playMode) {
                AppLog.warn("🚨🔧 [首帧模式同步] 检测到模式不一致，立即同步: 缓存=" + playMode + " → 实时=" + realtimeMode);
                playMode = realtimeMode;
                dualChannel = isDualChannelMode(realtimeMode);
            }
            
            AppLog.info("FirstFrameManager.handleFirstFrame - source: " + source + 
                          ", uid: " + uid + 
                          ", channelType: " + channelType + 
                          ", currentPlayMode: " + playMode + 
                          " (" + playModeName(playMode) + ")");
            
            // 首帧到达时若视图未绑定，在主线程执行修复
            {
                final PlayerManager playerManager = PlayerManager.getInstance();
                // The call to stopReporter is posted to the main looper, so it runs on the UI
                // thread whatever thread delivered the frame, and it runs after this method
                // returns.
                if (playerManager != null && !playerManager.isFirstFrameReady()) {
                    AppLog.warn("PKV2-BINDMGR: [FirstFrameManager] ⚠️ 首帧到达时检测到视图未绑定，执行修复");
                    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() { playerManager.stopReporter(); }
                    });
                }
            }

            // Create key for frame tracking
            String frameKey = makeFrameKey(channelType, uid);
            
            // Store frame info
            FrameInfo frameInfo = new FrameInfo(source, uid, channelType, System.currentTimeMillis(), metadata);
            
            // 检查是否正在动画中
            if (animating) {
                // 动画期间，缓存首帧事件
                pendingFrames.put(frameKey, frameInfo);
                AppLog.info("📹 FirstFrameManager: Cached first frame during animation - " + frameKey);
                // Returning here leaves frames untouched, so a cached frame does not count toward
                // hasAllFirstFrames until dispatchPendingFrames moves it across.
                return;
            }
            
            // 正常处理
            frames.put(frameKey, frameInfo);
            // Both maps are written before buildEventData runs, so the frame counts and the
            // earliest timestamp include the current frame.
            frameTimestamps.put(frameKey, frameInfo.timestamp);
            
            AppLog.info("📹 FirstFrameManager: Received first frame - " + frameKey + 
                        " (Total: " + frames.size() + ")");
            
            // Check if we should broadcast
            Map<String, Object> eventData = buildEventData(frameInfo);
            onFirstFrame(eventData);
            
        } catch (Exception e) {
            // Catches failures from the whole chain, including event dispatch and slot
            // notification, so a fault never reaches the caller.
            AppLog.error("Error handling first frame", e);
        }
    }
    
    /**
     * Build event data with all first frame information
     */
    public final Map<String, Object> buildEventData(FrameInfo currentFrame) {
        // Starts from the frame's source, uid, channelType, timestamp and extras. The puts that
        // follow overwrite any extras key with the same name, such as "position".
        Map<String, Object> data = new HashMap<>(currentFrame.toEventMap());
        // 动态获取实时播放模式
        int realtimePlayMode = resolvePlayMode();
        data.put("playMode", realtimePlayMode);
        data.put("playModeString", playModeName(realtimePlayMode));
        
        // 同步更新缓存（防止不一致）
        if (realtimePlayMode != playMode) {
            AppLog.warn("🚨 FirstFrameManager播放模式不一致 - 缓存: " + playMode + ", 实时: " + realtimePlayMode + ", 使用实时值");
            playMode = realtimePlayMode;
            dualChannel = isDualChannelMode(realtimePlayMode);
        }
        
        // 双频道判断：playMode触发 || PK布局已激活
        boolean effectiveDualChannel = dualChannel || isPkLayoutActive();
        // 副频道首帧到达但判断为单频道时，若副频道处于活跃状态则强制修正
        if (!effectiveDualChannel && "secondary".equals(currentFrame.channelType)) {
            AppLog.warn("🚨 [RTC+RTC卡封面修复] 检测到副频道首帧但shouldUsePKPosition=false！尝试修正");
            // A secondary frame is the only case that falls back to asking PlayerManager; if it
            // reports an active secondary channel, the frame is forced into PK positioning.
            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null && playerManager.hasSecondaryChannel()) {
                    effectiveDualChannel = true;
                    AppLog.info("✅ 副频道首帧修正：检测到副频道处于活跃状态，强制使用PK位置");
                }
            } catch (Exception e) {
                AppLog.warn("获取PlayerManager失败: " + e.getMessage());
            }
        }
        
        // Worked example for playMode 3: the main frame arrives alone, giving left, count 1,
        // expected 2, hasAllFirstFrames false and delay 0. A secondary frame 120 ms later gives
        // right, count 2, hasAllFirstFrames true and delay 120. If only the PK layout marks dual
        // while playMode is 1, the expected count is 1, so the first frame already reports
        // complete.
        if (effectiveDualChannel) {
            data.put("isDualChannel", true);
            if ("main".equals(currentFrame.channelType)) {
                data.put("position", "left");  // Main is left in PK_DUAL mode
                AppLog.info("PKV2-I: [FirstFrameManager] 主频道首帧，设置position为left（PK模式）");
            } else {  // secondary
                data.put("position", "right");  // Secondary is right in PK_DUAL mode
                AppLog.info("PKV2-I: [FirstFrameManager] 副频道首帧，设置position为right（PK模式）");
            }
            data.put("hasAllFirstFrames", hasAllFirstFrames());
            data.put("firstFrameCount", frames.size());
            data.put("expectedFrameCount", expectedFrameCount());
            
            // Calculate time delay between channels
            Long earliestTimestamp = getEarliestTimestamp();
            // Null only when frameTimestamps is empty, which cannot happen here on the normal
            // paths because the current frame was stored first.
            if (earliestTimestamp != null) {
                long delay = currentFrame.timestamp - earliestTimestamp;
                data.put("dualChannelDelay", delay);
            }
        } else {
            // Single-channel events always report one of one frames, whatever frames actually
            // holds.
            data.put("isDualChannel", false);
            data.put("position", "single");
            data.put("hasAllFirstFrames", true);
            data.put("firstFrameCount", 1);
            data.put("expectedFrameCount", 1);
        }
        
        AppLog.info("FirstFrameManager.buildEventData - 最终数据: " + data);
        return data;
    }
    
    /**
     * Check if enough first frames are ready
     */
    public final boolean hasAllFirstFrames() {
        // Uses at-least rather than equality, so frames from extra uids still count as complete.
        int expected = expectedFrameCount();
        return frames.size() >= expected;
    }
    
    /**
     * Get expected frame count based on play mode
     */
    public final int expectedFrameCount() {
        // Modes 3 to 6 expect two frames. Every other value, including 0 and unknown modes,
        // expects one.
        return (playMode == 3 || playMode == 6 || playMode == 5 || playMode == 4) ? 2 : 1;
    }
    
    /**
     * Check if play mode is dual channel
     */
    public final boolean isDualChannelMode(int mode) {
        return mode == 3 || mode == 5 || mode == 4 || mode == 6;  // RTC+RTC, RTMP+RTMP, RTC+RTMP, RTMP+RTC
    }
    
    /**
     * 检测PK布局是否已激活
     * 以当前视频视图的布局模式为准，而非播放模式
     */
    public final boolean isPkLayoutActive() {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                // 检查布局模式名称
                PlayerVideoView videoView = playerManager.getCurrentVideoView();
                if (videoView != null) {
                    String layoutModeName = videoView.getLayoutModeName();
                    // The layout name is checked whatever the play mode. A missing manager or
                    // video view, or an exception, yields false.
                    boolean isPkDual = "PK_DUAL".equals(layoutModeName);
                    if (isPkDual) {
                        AppLog.info("PKV2-I: [FirstFrameManager] 检测到PK布局已激活，即使playMode=" + playMode);
                    }
                    return isPkDual;
                }
            }
        } catch (Exception e) {
            AppLog.warn("PKV2-W: [FirstFrameManager] 无法获取布局模式: " + e.getMessage());
        }
        return false;
    }

    /**
     * 分发首帧事件，通知槽位并触发pending布局检查
     */
    public final void onFirstFrame(Map<String, Object> eventData) {
        // The generic event is dispatched first, before the slot and layout updates.
        eventBridge.dispatchEvent("firstFrame", eventData);

        // 通知 VideoViewSlot 首帧到达
        notifyVideoSlot(eventData);

        // 首帧回调触发pending布局检查
        try {
            // Every first frame, main or secondary, asks the current container to apply any
            // pending mode.
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                container.applyPendingMode();
                AppLog.info("FirstFrameManager: 首帧回调触发pending布局检查");
            } else {
                AppLog.warn("FirstFrameManager: 布局容器为null，无法触发pending布局");
            }
        } catch (Exception e) {
            AppLog.error("FirstFrameManager: 触发pending布局异常", e);
        }

        // Check if we should broadcast allFirstFramesReceived
        if (dualChannel && (Boolean) eventData.get("hasAllFirstFrames")) {
            // All first frames received, broadcast completion event
            Map<String, Object> completeData = new HashMap<>();
            // Gated on the cached dualChannel flag, not on the PK-layout or secondary override
            // from buildEventData. It fires on each later frame as long as the count stays at or
            // above the expected one.
            completeData.put("allFirstFrames", snapshotFrames());
            completeData.put("totalDelay", getTotalDelay());
            completeData.put("playMode", playMode);

            eventBridge.dispatchEvent("allFirstFramesReceived", completeData);
            AppLog.info("🎉 FirstFrameManager: All first frames received for dual channel mode");
        }
    }

    /**
     * 通知 VideoViewSlot 首帧到达
     * 对于双频道模式，根据 channelType 或 position 区分主副频道
     *
     * @param eventData 首帧事件数据
     */
    public final void notifyVideoSlot(Map<String, Object> eventData) {
        try {
            // Passes null to getOrCreate; a null result stops slot notification only, not the rest
            // of onFirstFrame.
            VideoViewManager manager = VideoViewManager.getOrCreate(null);
            if (manager == null) {
                AppLog.warn("FirstFrameManager: VideoViewManager 为 null，无法通知首帧");
                return;
            }

            // 获取首帧数据中的关键信息
            String channelType = (String) eventData.get("channelType");
            String position = (String) eventData.get("position");
            // The mode is resolved live here, separately from the position already in eventData,
            // so the two can disagree.
            int currentMode = resolvePlayMode();

            AppLog.info("FirstFrameManager: 通知 VideoViewSlot 首帧到达 - channelType: " + channelType +
                    ", position: " + position + ", playMode: " + currentMode);

            // 对于单频道模式，确保通知主通道
            if (currentMode == 1 || currentMode == 2 || currentMode == 0) {
                // 单频道模式（SINGLE_RTC、SINGLE_RTMP 或未设置）
                AppLog.info("FirstFrameManager: 单播模式(playMode=" + currentMode + ")，强制通知主槽位首帧");
                // In modes 0, 1 and 2 the main slot is notified even for a frame labelled
                // secondary, and the method returns before any dual-channel routing.
                VideoViewSlot mainSlot = manager.getMainSlot();
                if (mainSlot != null) {
                    mainSlot.onFirstFrameReceived2();
                    AppLog.info("FirstFrameManager: ✅ 单播模式已通知主槽位首帧到达");
                } else {
                    AppLog.warn("FirstFrameManager: ⚠️ 单播模式下主槽位为null，无法通知首帧");
                }
                return;
            }

            // 对于双频道模式，根据 channelType 或 position 判断
            if ("secondary".equals(channelType) || "right".equals(position)) {
                // Either a secondary channelType or a right position routes to the sub slot;
                // applyPendingLayout runs only once that slot has been notified.
                VideoViewSlot secondarySlot = manager.getSubSlotChecked();
                if (secondarySlot != null) {
                    secondarySlot.onFirstFrameReceived2();
                    AppLog.info("FirstFrameManager: 已通知副槽位首帧到达 (channelType=" + channelType + ", position=" + position + ")");

                    // 检查是否有延迟的PK布局待应用
                    manager.applyPendingLayout();
                    AppLog.info("PKV2-FIX: [FirstFrameManager] ✅ 已检查并应用延迟的PK布局（如果有）");
                } else {
                    AppLog.warn("FirstFrameManager: 副槽位为null，无法通知首帧 (使用getCurrentSubSlotForPK)");
                }
            } else {
                // 主频道首帧到达
                VideoViewSlot mainSlot = manager.getMainSlot();
                // Every other frame goes to the main slot; a null main slot is skipped without
                // logging.
                if (mainSlot != null) {
                    mainSlot.onFirstFrameReceived2();
                    AppLog.info("FirstFrameManager: 已通知主槽位首帧到达");
                }
            }
        } catch (Exception e) {
            AppLog.error("FirstFrameManager: 通知 VideoViewSlot 首帧异常", e);
        }
    }

    /**
     * Get total delay between all first frames
     */
    public final long getTotalDelay() {
        // Spread between the earliest and latest stored timestamps: 1000 and 1120 give 120. An
        // empty map gives 0 - 0 = 0.
        long min = frameTimestamps.values().stream().min(Long::compareTo).orElse(0L);
        long max = frameTimestamps.values().stream().max(Long::compareTo).orElse(0L);
        return max - min;
    }
    
    /**
     * Get earliest timestamp from all frames
     */
    public final Long getEarliestTimestamp() {
        // Returns null rather than a default on an empty map; buildEventData checks for this.
        return frameTimestamps.values().stream()
            .min(Long::compareTo)
            .orElse(null);
    }
    
    /**
     * Create frame tracking key
     */
    public final String makeFrameKey(String channelType, int uid) {
        // Concatenates the two parts, so a null channelType gives "null_42".
        return channelType + "_" + uid;
    }
    
    /**
     * Get snapshot of all frames for event
     */
    public final Map<String, Object> snapshotFrames() {
        // Each value is a fresh map from toEventMap, keyed the same way as frames, so it is built
        // from the stored frames at the time of the call.
        Map<String, Object> snapshot = new HashMap<>();
        for (Map.Entry<String, FrameInfo> entry : frames.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue().toEventMap());
        }
        return snapshot;
    }
    
    /**
     * Set play mode
     */
    public void setPlayMode(int mode) {
        // Caches the mode used whenever PlayerManager is unavailable, and derives dualChannel from
        // it.
        this.playMode = mode;
        this.dualChannel = isDualChannelMode(mode);
        AppLog.debug("FirstFrameManager: PlayMode set to " + mode + ", isDualChannel=" + dualChannel);
    }
    
    /**
     * Get play mode name for logging/debugging
     */
    public final String playModeName(int mode) {
        // Supplies the playModeString event field and log text; values outside 1 to 6, including
        // 0, map to UNKNOWN.
        switch (mode) {
            case 1: return "SINGLE_RTC";
            case 2: return "SINGLE_RTMP";
            case 3: return "RTC_RTC";
            case 4: return "RTC_RTMP";
            case 5: return "RTMP_RTMP";
            case 6: return "RTMP_RTC";
            default: return "UNKNOWN";
        }
    }
    
    /**
     * Resolve real-time play mode from PlayerManager
     * Fallback to cached mode if PlayerManager unavailable
     */
    public final int resolvePlayMode() {
        // Falls back to the cached playMode both when PlayerManager is null and when the lookup
        // throws.
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                int realTimeMode = playerManager.getCurrentPlayMode();
                AppLog.debug("FirstFrameManager: 获取实时播放模式 - " + realTimeMode);
                return realTimeMode;
            } else {
                AppLog.warn("FirstFrameManager: PlayerManager为null，使用缓存模式 - " + playMode);
                return playMode;
            }
        } catch (Exception e) {
            AppLog.error("FirstFrameManager: 获取实时播放模式失败，使用缓存模式 - " + playMode, e);
            return playMode;
        }
    }
    
    /**
     * Clear all state (same as reset)
     */
    public void clear() {
        // Identical to reset, including the reset of playMode to 0.
        reset();
    }
    
    /**
     * Clear all cached frames (but keep playMode)
     * 在源切换时使用，避免使用旧源的缓存数据
     */
    public void clearFramesOnly() {
        // 清空前先分发未处理的缓存首帧
        if (!pendingFrames.isEmpty()) {
            AppLog.warn("[clearFramesOnly防护] 检测到 " + pendingFrames.size() + " 个未分发的缓存首帧，先分发再清空");
            // Pending frames are dispatched on the calling thread before the clear, so they reach
            // listeners and are not dropped silently.
            dispatchPendingFrames();
        }
        
        // This also clears the frames just dispatched above; playMode and dualChannel are kept so
        // the next source starts with the same expected frame count.
        frames.clear();
        frameTimestamps.clear();
        pendingFrames.clear();
        // 不重置 playMode、dualChannel
        animating = false;
        AppLog.debug("FirstFrameManager: Cleared frames only (isAnimating reset to false), keeping playMode=" + playMode);
    }

    /**
     * Reset all state (完全重置)
     */
    public void reset() {
        // 重置前先分发未处理的缓存首帧
        if (!pendingFrames.isEmpty()) {
            AppLog.warn("[reset防护] 检测到 " + pendingFrames.size() + " 个未分发的缓存首帧，先分发再清空");
            // Flushes pending frames through the normal dispatch path before they are wiped.
            dispatchPendingFrames();
        }
        
        frames.clear();
        frameTimestamps.clear();
        pendingFrames.clear();
        dualChannel = false;
        // Mode 0 makes expectedFrameCount 1 and routes notifyVideoSlot through the single-channel
        // branch until a new mode is set.
        playMode = 0;
        animating = false;
        AppLog.debug("FirstFrameManager: Reset completed - all states cleared");
    }
    
    /**
     * Set animation state
     * 动画期间缓存首帧事件，动画结束后再分发缓存的首帧事件
     */
    public void setAnimating(boolean value) {
        AppLog.info("🎬 FirstFrameManager.setAnimating called: " + animating + " -> " + value);
        AppLog.info("🎬 当前缓存首帧数量: " + pendingFrames.size());
        AppLog.info("🎬 当前线程: " + Thread.currentThread().getName());
        
        // Cleared before the post, so frames arriving after this point take the direct path while
        // the cached ones wait for the main looper.
        this.animating = value;
        AppLog.debug("FirstFrameManager: Animation state set to " + value);
        
        if (!value) { // 动画结束
            int cacheCount = pendingFrames.size();
            if (cacheCount > 0) {
                AppLog.info("动画结束，检测到 " + cacheCount + " 个缓存首帧，立即同步分发");
                
                // 在主线程分发缓存中的首帧
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The runnable runs later on the main thread, by which time reset or
                // clearFramesOnly may have emptied the cache, hence the recheck. Setting animating
                // back to true before it runs does not cancel it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 二次检查：确保缓存非空
                        if (!pendingFrames.isEmpty()) {
                            AppLog.info("同步分发缓存首帧（已无延迟）");
                            dispatchPendingFrames();
                        } else {
                            AppLog.warn("⚠️ 分发时缓存已清空（可能被reset处理）");
                        }
                    }
                });
            } else {
                AppLog.info("✅ 动画结束，无缓存首帧需要分发");
            }
        }
    }
    
    /**
     * Dispose and cleanup
     */
    public void dispose() {
        // reset runs first, so pending frames are dispatched while eventBridge is still set; then
        // initialized is cleared so initialize can run again.
        reset();
        initialized.set(false);
        eventBridge = null;
        AppLog.info("FirstFrameManager disposed");
    }
    
    /**
     * Frame information holder
     */
    public static class FrameInfo {
        public final String source;
        public final int uid;
        public final String channelType;
        public final long timestamp;
        public final Map<String, Object> extras;
        
        public FrameInfo(String source, int uid, String channelType, long timestamp, Map<String, Object> extras) {
            this.source = source;
            this.uid = uid;
            this.channelType = channelType;
            this.timestamp = timestamp;
            // The caller's metadata is copied so later changes to it do not alter stored frames;
            // null becomes an empty map.
            this.extras = extras == null ? new HashMap<>() : new HashMap<>(extras);
        }
        
        public Map<String, Object> toEventMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("source", source);
            map.put("uid", uid);
            map.put("channelType", channelType);
            map.put("timestamp", timestamp);
            // Extras are added last, so an extras key such as "uid" overrides the base field with
            // the same name.
            map.putAll(extras);
            return map;
        }
    }
    
    /**
     * 分发缓存首帧
     */
    public final void dispatchPendingFrames() {
        AppLog.info("🎬 FirstFrameManager: Processing " + pendingFrames.size() + " cached first frames");
        int counter = 0;
        for (Map.Entry<String, FrameInfo> entry : pendingFrames.entrySet()) {
            String frameKey = entry.getKey();
            FrameInfo frameInfo = entry.getValue();
            // The two-argument remove deletes the entry only while it still maps to this same
            // FrameInfo, so a newer frame cached under the key is not removed.
            pendingFrames.remove(frameKey, frameInfo);
            counter++;
            
            AppLog.info("🎬 处理缓存首帧 #" + counter + " - key: " + frameKey + ", uid: " + frameInfo.uid);
            
            // 移到正常frames中
            frames.put(frameKey, frameInfo);
            frameTimestamps.put(frameKey, frameInfo.timestamp);
            
            // 发送首帧事件
            Map<String, Object> eventData = buildEventData(frameInfo);
            AppLog.info("🎬 分发缓存首帧事件 - uid: " + frameInfo.uid + ", channelType: " + frameInfo.channelType);
            onFirstFrame(eventData);
        }
        
        // Each entry is removed as it is processed, so frames cached during the loop stay pending.
        AppLog.info("✅ 缓存首帧处理完成，已分发 " + counter + " 个事件");
    }
}
