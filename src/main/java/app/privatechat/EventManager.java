/*
 * Routes named events to in-process listeners and then to Flutter over a MethodChannel. Each
 * notify method builds a HashMap payload and calls dispatchEvent, which runs the registered
 * listeners on the caller's thread and then hands off to dispatchToChannel. That method posts to
 * the main looper, where dispatchToFlutter wraps the payload and invokes the channel method named
 * after the event. initialize must run before anything reaches Flutter, because it sets the
 * channel and the FirstFrameManager; dispose blocks further dispatch, drops queued posts and
 * resets the initialized state so a later initialize can attach again.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.Logger;

/**
 * Event Manager - Centralized Event Distribution System
 * 
 * This singleton handles all event dispatching between native and Flutter
 * ensuring consistent event handling across all components
 */
public class EventManager extends InitializableSingleton {
    
    /**
     * Event listener interface
     */
    public interface EventListener {
        /**
         * Called on whatever thread called dispatchEvent, with the same data object every listener
         * of that type receives; an exception thrown here is logged and the remaining listeners
         * still run.
         */
        void onEvent(String eventType, Object data);
    }
    
    // Event listeners registry
    public final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();
    
    // Method channel for Flutter communication
    public MethodChannel methodChannel;
    
    // Main thread handler for UI operations
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // First frame manager reference for delegation
    public FirstFrameManager firstFrameManager;

    /**
     * Volatile so a dispose on one thread is seen by dispatch on another; it is checked before
     * posting and again inside the posted task, and only initialize clears it.
     */
    public volatile boolean disposed = false;

    public EventManager() {
        Logger.debug("EventManager created");
    }
    
    /**
     * Get singleton instance
     */
    public static EventManager getInstance() {
        return (EventManager) InitializableSingleton.getOrCreate(EventManager.class, EventManager::new);
    }

    /**
     * 异步安全的Flutter事件分发（在主线程异步检查disposed状态）
     *
     * @param eventType 事件类型
     * @param channel 方法通道（局部变量引用）
     * @param data 事件数据
     */
    public final void dispatchToFlutter(String eventType, MethodChannel channel, Object data) {
        // Runs inside the main-thread task posted by dispatchToChannel, so state may have changed
        // since posting; disposed and the instance field are checked again, and the event is
        // dropped if dispose nulled the field even though the captured channel is still non-null.
        try {
            // 异步检查disposed状态
            if (disposed) {
                Logger.warn("❌ [EventManager] EventManager已被清理（异步检查），跳过事件: " + eventType);
                return;
            }

            // 双重检查：局部引用 + 实例引用都必须有效
            if (channel == null || methodChannel == null) {
                Logger.warn("❌ [EventManager] methodChannel已被清理，跳过事件发送: " + eventType);
                return;
            }

            // 使用局部变量channel执行，避免并发问题
            Map<String, Object> event = new HashMap<>();
            event.put("type", eventType);
            event.put("data", data);
            event.put("timestamp", System.currentTimeMillis());

            channel.invokeMethod(eventType, event);
            Logger.debug("Event dispatched to Flutter: " + eventType);

        } catch (IllegalStateException e) {
            // Channel已销毁，安全跳过
            Logger.warn("❌ [EventManager] Channel已销毁，跳过事件: " + eventType + " - " + e.getMessage());
        } catch (Exception e) {
            // Any other failure is logged and swallowed so it does not escape the main-thread
            // task.
            Logger.error("Error dispatching to Flutter", e);
        }
    }

    /**
     * Add event listener
     */
    public void addListener(String eventType, EventListener listener) {
        if (listener == null) {
            Logger.warn("Cannot add null listener for event: " + eventType);
            return;
        }
        
        // compute runs atomically per key, so two concurrent first adds for a type share one list
        // instead of one overwriting the other; adding the same listener twice stores it twice and
        // it is called twice per event.
        listeners.compute(eventType, (k, list) -> {
            List<EventListener> target = list != null ? list : new CopyOnWriteArrayList<>();
            target.add(listener);
            return target;
        });
        Logger.debug("Added listener for event: " + eventType);
    }
    
    /**
     * Remove event listener
     */
    public void removeListener(String eventType, EventListener listener) {
        // The plain get only skips the work when the type has no entry; the removal itself happens
        // atomically in computeIfPresent, which removes the first matching occurrence and returns
        // null to drop an emptied list.
        List<EventListener> eventListeners = listeners.get(eventType);
        if (eventListeners != null) {
            listeners.computeIfPresent(eventType, (k, list) -> {
                list.remove(listener);
                return list.isEmpty() ? null : list;
            });
            Logger.debug("Removed listener for event: " + eventType);
        }
    }
    
    /**
     * Dispatch events
     * This is the core event distribution method
     */
    public void dispatchEvent(String eventType, Object data) {
        Logger.debug("Dispatching event: " + eventType);
        
        // Notify internal listeners
        List<EventListener> eventListeners = listeners.get(eventType);
        // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added during this loop
        // are not called for this event.
        if (eventListeners != null) {
            for (EventListener listener : eventListeners) {
                try {
                    listener.onEvent(eventType, data);
                } catch (Exception e) {
                    Logger.error("Error in event listener", e);
                }
            }
        }
        
        // Dispatch to Flutter
        dispatchToChannel(eventType, data);
    }
    
    /**
     * Dispatch to Flutter via method channel
     */
    public final void dispatchToChannel(String eventType, Object data) {
        // 检查disposed状态
        if (disposed) {
            // Listeners have already run by this point; only the Flutter half is skipped after
            // dispose.
            Logger.warn("❌ [EventManager] EventManager已被清理，跳过事件发送: " + eventType);
            return;
        }

        // The channel is read once into a final local so the posted task uses the reference that
        // was current now, even if dispose nulls the field before the task runs.
        if (isInitialized()) {
            // 使用局部变量引用methodChannel，避免在异步执行时被清理
            final MethodChannel channel = methodChannel;
            if (channel != null) {
                // All Flutter communications must be on main thread
                mainHandler.post(() -> dispatchToFlutter(eventType, channel, data));
                return;
            }
        }

        // Reached when not initialized or the channel is null; the event is dropped, not queued
        // for later.
        Logger.warn("Cannot dispatch to Flutter - not initialized");
    }
    
    /**
     * Event dispatching methods
     */
    
    /**
     * First frame event
     * 此方法内部调用详细版本
     */
    public void notifyFirstFrame(String type, int uid, String playMode) {
        // 调用详细版本，传递认知变量为null
        notifyFirstFrameDetailed(type, uid, playMode, null);
    }

    /**
     * First frame event with cognitive variables
     * 支持第一帧认知变量采集
     *
     * @param type 第一帧类型
     * @param uid 用户ID
     * @param playMode 播放模式
     * @param cognitiveData 认知变量数据 (Map<String, Object>)
     */
    public void notifyFirstFrameDetailed(String type, int uid, String playMode, Map<String, Object> cognitiveData) {
        // 判断第一帧类型
        String frameType = "main";
        // Substring test, case-sensitive: any type containing "secondary" or "dst" (e.g.
        // "dst_video") is classed as secondary, everything else as main; a null type throws here.
        if (type.contains("secondary") || type.contains("dst")) {
            frameType = "secondary";
        }

        // 使用FirstFrameManager处理显示逻辑
        if (firstFrameManager != null) {
            // 传递详细的第一帧信息
            firstFrameManager.handleFirstFrame(type, uid, frameType, cognitiveData);
        } else {
            // 降级模式：直接发送事件
            Map<String, Object> eventData = new HashMap<>();
            // Fallback when no FirstFrameManager exists, i.e. before initialize or after dispose;
            // playMode is used only on this path and frameType is not sent.
            eventData.put("uid", uid);
            eventData.put("source", type);
            eventData.put("playMode", playMode);
            eventData.put("timestamp", System.currentTimeMillis());

            // 合并认知变量数据
            if (cognitiveData != null) {
                // Merged after the base fields, so cognitive keys such as "uid" or "timestamp"
                // overwrite them.
                eventData.putAll(cognitiveData);
            }

            dispatchEvent("firstFrame", eventData);
        }
    }

    /**
     * 频道加入后的 UI 更新事件
     */
    public void notifyChannelJoinedUi(String channelId, int uid) {
        // Failures here are logged and not rethrown, so notifyJoinChannelSuccess returns normally
        // after its own event.
        try {
            // Build the dispatch data
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("channelId", channelId);
            eventData.put("uid", uid);
            eventData.put("timestamp", System.currentTimeMillis());

            // Log before sending data to Flutter
            Logger.info("🎯 Dispatching channel joined UI update event");
            Logger.data("SEND_TO_FLUTTER", eventData);

            dispatchEvent("onChannelJoinedForUI", eventData);
        } catch (Exception e) {
            Logger.error("Exception handling channel joined UI update", e);
        }
    }

    /**
     * Update play mode for first frame manager
     */
    public void updateFirstFrameUid(int uid) {
        // Forwards the uid to setPlayMode; does nothing before initialize or after dispose.
        if (firstFrameManager != null) {
            firstFrameManager.setPlayMode(uid);
        }
    }

    /**
     * Get first frame manager
     */
    public FirstFrameManager getFirstFrameManager() {
        return firstFrameManager;
    }

    public void notifyJoinChannel(String type, String channelId, int uid) {
        // Passes callId 0, so the payload carries neither callId nor attemptSeq.
        notifyJoinChannelSuccess(type, channelId, uid, 0, 0);
    }

    /**
     * 频道加入成功回调
     * @param type 频道类型
     * @param channelId 频道ID
     * @param uid 用户ID
     * @param callId 通话ID (Session ID)
     * @param attemptSeq 尝试序号
     */
    public void notifyJoinChannelSuccess(String type, String channelId, int uid, int callId, int attemptSeq) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("channelType", type);
        eventData.put("channelId", channelId);
        eventData.put("uid", uid);
        eventData.put("timestamp", System.currentTimeMillis());

        // 添加 callId 和 attemptSeq
        if (callId != 0) {
            eventData.put("callId", callId);
            eventData.put("attemptSeq", attemptSeq);
        }

        // Only the exact string "main" maps to joinChannelSuccess; any other type, null included,
        // maps to joinDstChannelSuccess. This is stricter than the substring rule used for first
        // frames.
        String eventType = "main".equals(type) ? "joinChannelSuccess" : "joinDstChannelSuccess";

        Logger.data("SEND_TO_FLUTTER", eventData);
        // Dispatched before onChannelJoinedForUI, so each successful join produces two events in
        // that order.
        dispatchEvent(eventType, eventData);

        // 触发UI更新事件 - 确保在频道加入成功时通知UI更新
        notifyChannelJoinedUi(channelId, uid);
    }

    /**
     * 重新加入频道成功回调（断网重连专用）
     *
     * @param type 频道类型
     * @param channelId 频道ID
     * @param uid 用户ID
     */
    public void notifyRejoinChannelSuccess(String type, String channelId, int uid) {
        // Differs from a first join: the payload carries isReconnect true and no
        // onChannelJoinedForUI event follows.
        Logger.info("🔄 Handling rejoin channel success (断网重连) - Type: " + type + ", Channel: " + channelId + ", UID: " + uid);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("channelType", type);
        eventData.put("channelId", channelId);
        eventData.put("uid", uid);
        eventData.put("isReconnect", true);  // 标记为断网重连
        eventData.put("timestamp", System.currentTimeMillis());

        Logger.data("SEND_TO_FLUTTER", eventData);

        // 直接分发 rejoinChannelSuccess 事件到 Flutter
        // 不调用 notifyChannelJoinedUi
        dispatchEvent("rejoinChannelSuccess", eventData);
    }

    /**
     * Unlike the join events, this payload and the user and effect payloads below carry no
     * timestamp.
     */
    public void notifyTokenWillExpire(String channelType, String channelId) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("channelType", channelType);
        eventData.put("channelId", channelId);

        dispatchEvent("tokenWillExpire", eventData);
    }
    
    public void notifyUserJoined(int uid, String channelId) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("uid", uid);
        eventData.put("channelId", channelId);

        dispatchEvent("userJoined", eventData);
    }

    public void notifyUserOffline(int uid, String channelId, int reason) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("uid", uid);
        eventData.put("channelId", channelId);
        eventData.put("reason", reason);

        dispatchEvent("userOffline", eventData);
    }

    public void notifyEffectComplete(String effectId, String effectType) {
        Map<String, Object> eventData = new HashMap<>();
        // The effect identifier travels under the key "taskId".
        eventData.put("taskId", effectId);
        eventData.put("effectType", effectType);

        dispatchEvent("effectComplete", eventData);
    }

    public void notifyEffectError(String effectId, String effectType, String message) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("taskId", effectId);
        eventData.put("effectType", effectType);
        eventData.put("errorMessage", message);

        dispatchEvent("effectError", eventData);
    }

    /**
     * 分发视图绑定完成事件到Flutter
     * @param playMode 播放模式
     * @param viewType 视图类型
     * @param containerInfo 容器信息(可选)
     */
    public void notifyViewBindingComplete(int playMode, String viewType, Map<String, Object> containerInfo) {
        Logger.info("PKV2-I: [EventManager] 分发视图绑定完成事件 - playMode: " + playMode + ", viewType: " + viewType);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("playMode", playMode);
        eventData.put("viewType", viewType);
        // A null containerInfo is replaced by an empty map so Flutter always receives a map under
        // this key.
        eventData.put("containerInfo", containerInfo != null ? containerInfo : new HashMap<>());
        eventData.put("timestamp", System.currentTimeMillis());

        Logger.info("PKV2-I: [EventManager] 视图绑定完成事件数据: " + eventData);

        dispatchEvent("onViewBindingComplete", eventData);
    }

    /**
     * True while an earlier attach left this singleton initialized (initialize would skip the new channel).
     */
    public boolean hasLeftoverState() {
        return isInitialized();
    }

    /**
     * Initialize the event manager
     */
    public void initialize(MethodChannel channel) {
        // When tryInitialize reports false, the new channel is ignored and the existing channel
        // and FirstFrameManager stay in place; dispose resets the initialized state so a later
        // call can attach a new channel.
        if (!tryInitialize()) {
            return;
        }

        // 重置disposed标志
        disposed = false;

        // disposed is cleared before the channel is assigned, so a dispatch racing with this call
        // may see disposed false while the channel is still null and log the not-initialized
        // warning.
        this.methodChannel = channel;

        // Create and initialize first frame manager
        firstFrameManager = FirstFrameManager.getInstance();
        firstFrameManager.initialize();

        Logger.info("EventManager initialized");
    }

    /**
     * Dispose resources
     */
    public void dispose() {
        // Order matters: the flag is raised first so a task already running bails out, then every
        // queued dispatch is removed, listeners, channel and first-frame manager are released, and
        // the initialized state is reset last.
        Logger.info("🧹 [EventManager] 开始清理EventManager");

        // 设置disposed标志，阻止所有后续异步任务
        disposed = true;

        // 移除所有pending的异步任务
        mainHandler.removeCallbacksAndMessages(null);
        Logger.info("🧹 [EventManager] 已移除所有pending的异步任务");

        // 清理所有事件监听器
        listeners.clear();
        Logger.info("🧹 [EventManager] 已清理事件监听器");

        // 清理methodChannel引用（allow GC）
        methodChannel = null;
        Logger.info("🧹 [EventManager] 已清理methodChannel引用");

        // 清理FirstFrameManager引用
        if (firstFrameManager != null) {
            firstFrameManager.dispose();
            firstFrameManager = null;
            Logger.info("🧹 [EventManager] 已清理FirstFrameManager");
        }

        // 重置初始化状态
        initialized.set(false);

        Logger.info("🧹 [EventManager] EventManager清理完成");
    }
}
