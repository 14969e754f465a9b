package app.privatechat;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import video.VideoViewManager;
import app.video.VideoViewSlot;
import logging.Logger;

/**
 * 私聊功能控制器
 */
public class PrivateChatController {
    
    // ===== 日志标识常量 =====
    private static final String LOG_TAG_INFO = "PKV2-I: [PrivateChat] ";
    private static final String LOG_TAG_WARN = "PKV2-W: [PrivateChat] ";
    private static final String LOG_TAG_ERROR = "PKV2-E: [PrivateChat] ";
    
    // ===== 核心状态 =====
    public boolean isPrivateChatActive = false;      // 私聊是否激活
    /**
     * Defaults to on, so refreshUiAfterSwitch skips the texture repair until the remote side is
     * known to have its camera off.
     */
    public boolean remoteCameraOn = true;            // 远程摄像头是否打开（默认打开）
    public boolean localOnRight = false;             // 当前视频位置（true=右侧/大窗口，false=左侧/小窗口）
    public long lastSwitchTime = 0;                  // 最后一次切换时间
    public volatile long lastAddStreamTime = 0;      // 最后一次addStream操作时间
    
    // ===== 用户信息 =====
    public String selfName = "";                     // 本地用户名字
    public String selfAvatar = "";                   // 本地用户头像URL
    public String targetName = "";                   // 对方用户名字
    public String targetAvatar = "";                 // 对方用户头像URL
    public boolean isMainHost = false;               // 是否主持人
    public int rtmSignalHeight = 0;                  // RTM信令中的频道高度
    
    // ===== 用户ID =====
    public int selfUid = 0;                          // 本地用户UID
    public int targetUid = 0;                        // 对方用户UID
    
    // ===== 视频配置 =====
    public int configVideoHeight = 720;              // 配置的视频高度（默认720）
    public int configFrameRate = 15;                 // 配置的帧率（默认15fps）
    
    // ===== 小窗口首帧管理 =====
    public volatile boolean waitingForSmallWindowFirstFrame = false;  // 是否强制等待小窗首帧
    /**
     * Set when the 500ms delayed show is scheduled, so repeated main-channel first frames do not
     * schedule it again.
     */
    public volatile boolean pendingCanvasSetup = false;               // 是否有待设置的Canvas（延迟显示小窗）
    public Handler delayedShowHandler = null;                         // 延迟显示Handler
    public Runnable delayedShowRunnable = null;                       // 延迟显示Runnable
    
    // ===== 通道管理引用 =====
    // 为空时通过ChannelManager.getInstance()获取
    public ChannelManager channelManager;
    
    // ===== 事件总线引用 =====
    public EventManager eventManager;

    /**
     * 切换后刷新UI状态
     */
    public final void refreshUiAfterSwitch() {
        Logger.info(LOG_TAG_INFO + "🔄 切换后更新UI状态（保护本地视频可见性）");
        
        try {
            boolean audioEnabled;
            ChannelManager channelManager = this.channelManager;
            // The injected field wins. The singleton is only the fallback.
            if (channelManager == null) {
                channelManager = ChannelManager.getInstance();
            }
            if (channelManager != null) {
                audioEnabled = channelManager.getAudioEnabled();
            } else {
                // With no ChannelManager at all, local preview is treated as shown.
                audioEnabled = true; // 默认开启
            }
            // This value is only logged. Nothing below changes visibility from it.
            boolean shouldShowLocalPreview = audioEnabled;
            
            Logger.info(LOG_TAG_INFO + "当前预览视频状态: " + shouldShowLocalPreview);
            Logger.info(LOG_TAG_INFO + "当前视频位置: " + (localOnRight ? "右侧(大窗口)" : "左侧(小窗口)"));
            
            // 检查PlayerLayoutContainer实例是否存在
            if (PlayerLayoutContainer.getCurrentInstance() != null) {
                
                // 更新头像显示
                if (targetName != null || targetAvatar != null || selfName != null || selfAvatar != null) {
                    Logger.info(LOG_TAG_INFO + "🔧 切换后更新头像显示");
                    updateAvatarDisplay();
                }
                
                // Visibility is repaired only when the remote camera is off. With it on, only the
                // avatars are updated.
                if (!remoteCameraOn) {
                    Logger.info(LOG_TAG_INFO + "🎨 远程摄像头关闭 → 只更新远程视频位置的UI");
                    VideoViewManager videoViewManager = VideoViewManager.getInstance();
                    if (videoViewManager != null) {
                        ensureTextureVisible(videoViewManager);
                    }
                }
                
                Logger.info(LOG_TAG_INFO + "✅ 切换后UI状态更新完成 - 本地: " + shouldShowLocalPreview + ", 远程: " + remoteCameraOn);
            } else {
                Logger.warn(LOG_TAG_INFO + "⚠️ PlayerLayoutContainer为空，无法更新视频可见性");
            }
            
        } catch (Exception e) {
            Logger.error(LOG_TAG_INFO + "❌ 切换后更新UI状态失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取int值，如果不存在返回默认值
     */
    public final int getIntOrDefault(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        // A missing key, a null or a non-number gives the default. Numbers are truncated, so 3.9
        // gives 3, and a Long beyond int range wraps. A null map throws.
        return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
    }
    
    /**
     * 所有Surface准备完成时的回调处理
     * 
     * @param hasTriggered 是否已触发标志（防止重复执行）
     * @param readyCount 已准备完成的Surface数量
     * @param videoViewManager 视频视图管理器
     */
    public final void onAllSurfacesReady(AtomicBoolean hasTriggered, AtomicInteger readyCount, 
                                     VideoViewManager videoViewManager) {
        // 使用compareAndSet防止并发情况下的重复执行
        if (hasTriggered.compareAndSet(false, true)) {
            Logger.info("PKV2-DIAG: [PrivateChat] ✅ 所有Surface已准备好（回调触发），开始设置Canvas");
            Logger.info("PKV2-DIAG: [PrivateChat] 📊 准备完成数量: " + readyCount.get() + "/2");
            
            // 在主线程设置Canvas
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Posted to the main looper so the canvas setup runs on the UI thread whichever thread
            // called this.
            mainHandler.post(() -> scheduleCanvasSetup(videoViewManager));
        }
    }

    
    /**
     * 验证并确保副槽位容器在右侧容器中
     */
    public final void verifySecondaryContainer(PlayerLayoutContainer layoutContainer) {
        try {
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager == null) {
                Logger.warn(LOG_TAG_WARN + "VideoViewManager为空，跳过副槽位验证");
                return;
            }
            
            VideoViewSlot subSlot = videoViewManager.getSubSlot();
            if (subSlot == null) {
                Logger.warn(LOG_TAG_WARN + "副槽位为空，跳过验证");
                return;
            }
            
            View subContainer = subSlot.getContainer();
            if (subContainer == null) {
                Logger.warn(LOG_TAG_WARN + "副槽位容器为空，跳过验证");
                return;
            }
            
            FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
            if (rightContainer == null) {
                Logger.warn(LOG_TAG_WARN + "右侧容器为空，跳过验证");
                return;
            }
            
            // 检查副槽位容器是否在右侧容器中
            ViewParent parent = subContainer.getParent();
            if (parent == rightContainer) {
                Logger.info(LOG_TAG_INFO + "✅ 验证通过：副槽位容器已在右侧容器中");
                // Alpha is restored only when the container is already in place. The repair branch
                // leaves it to refreshContainerLayout.
                restoreSubSlotAlpha(subSlot, rightContainer);
            } else {
                Logger.warn(LOG_TAG_WARN + "⚠️ 验证失败：副槽位容器不在右侧容器中，父容器: " + 
                        (parent != null ? parent.getClass().getSimpleName() : "null"));
                
                // 强制移动到右侧容器
                Logger.warn(LOG_TAG_WARN + "🔧 开始修复：将副槽位容器添加到右侧容器");
                
                // The view must leave its old parent first, since Android's addView throws if the
                // child already has a parent. A parent that is not a ViewGroup is not detached,
                // and the addView failure is caught and logged below.
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(subContainer);
                    Logger.info(LOG_TAG_INFO + "🔧 从旧父容器移除副槽位");
                }
                rightContainer.addView(subContainer, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, 
                        FrameLayout.LayoutParams.MATCH_PARENT));
                
                Logger.info(LOG_TAG_INFO + "✅ 副槽位容器已添加到右侧容器（验证修复）");
                
                // 等待下一帧完成布局
                final View finalContainer = rightContainer;
                // Posted so the refresh runs after the container has taken the new child through a
                // layout pass.
                rightContainer.post(() -> refreshContainerLayout(finalContainer, subSlot));
            }
            
        } catch (Exception e) {
            Logger.error(LOG_TAG_ERROR + "验证副槽位容器位置异常: " + e.getMessage());
        }
    }
    
    /**
     * 通知Flutter端音频状态
     */
    public final void notifyAudioState(int uid, boolean isAudioStart) {
        try {
            String eventName = isAudioStart ? "startAudio" : "stopAudio";
            Logger.info(LOG_TAG_INFO + "📱 通知Flutter音频状态: " + eventName + " UID=" + uid);
            
            // 通过EventManager发送事件
            EventManager eventManager = EventManager.getInstance();
            eventManager.dispatchEvent(eventName, uid);
            
        } catch (Exception e) {
            Logger.exception(LOG_TAG_ERROR + "通知Flutter音频状态失败", e);
        }
    }
    
    /**
     * 等待所有Surface准备完成，然后设置Canvas
     */
    public final void waitForSurfaces(VideoViewManager videoViewManager, TextureView mainTexture, TextureView subTexture) {
        // 使用 AtomicInteger 来确保并发安全
        AtomicInteger readyCount = new AtomicInteger(0);
        AtomicBoolean hasTriggered = new AtomicBoolean(false);
        
        // 触发条件的处理
        Runnable onAllReady = () -> {
            onAllSurfacesReady(hasTriggered, readyCount, videoViewManager);
        };
        
        // 使用 Listener 等待
        if (!mainTexture.isAvailable()) {
            mainTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // 私聊结束后忽略延迟到达的Surface回调
                    if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略主窗口Surface回调");
                        mainTexture.setSurfaceTextureListener(null);
                        return;
                    }
                    
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 主窗口Surface已准备好 (" + width + "x" + height + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 主窗口Surface回调触发，当前准备数: " + (readyCount.get() + 1) + "/2");
                    // The listener is removed before counting, so a surface that becomes available
                    // again later cannot count a second time.
                    mainTexture.setSurfaceTextureListener(null);
                    int count = readyCount.incrementAndGet();
                    if (count >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 所有Surface已就绪，触发Canvas设置");
                        onAllReady.run();
                    }
                }
                
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
                
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
                
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
        } else {
            // An already available surface counts at once and gets no listener. If both are
            // available, the count reaches two and setup runs synchronously below without posting
            // any check.
            readyCount.incrementAndGet();
        }
        
        if (!subTexture.isAvailable()) {
            subTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // 私聊结束后忽略延迟到达的Surface回调
                    if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略小窗口Surface回调");
                        subTexture.setSurfaceTextureListener(null);
                        return;
                    }
                    
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 小窗口Surface已准备好 (" + width + "x" + height + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 小窗口Surface回调触发，当前准备数: " + (readyCount.get() + 1) + "/2");
                    subTexture.setSurfaceTextureListener(null);
                    int count = readyCount.incrementAndGet();
                    if (count >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 所有Surface已就绪，触发Canvas设置");
                        onAllReady.run();
                    }
                }
                
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
                
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
                
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
        } else {
            readyCount.incrementAndGet();
        }
        
        // 如果都已经准备好了，直接触发
        if (readyCount.get() >= 2) {
            onAllReady.run();
            return;
        }
        
        // 设置超时机制：最多等待3次检查（900ms），然后强制继续
        AtomicInteger retryCount = new AtomicInteger(0);
        
        Runnable[] checkSurfaceRef = new Runnable[1];
        // Timeout check that runs 300ms after the surfaces are found not ready and reposts itself,
        // up to three runs at about 300, 600 and 900ms. It shares hasTriggered with the listeners,
        // so only one path goes on to set up the canvas, whichever comes first.
        checkSurfaceRef[0] = new Runnable() {
            @Override
            public void run() {
                // 私聊结束后取消等待
                if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                    Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，取消Surface等待");
                    // Claiming hasTriggered here means a later check cannot start the canvas setup
                    // after the chat has ended. The listeners are cleared only by whichever path
                    // wins the claim.
                    if (hasTriggered.compareAndSet(false, true)) {
                        mainTexture.setSurfaceTextureListener(null);
                        subTexture.setSurfaceTextureListener(null);
                    }
                    return;
                }
                
                int currentRetry = retryCount.incrementAndGet();
                Logger.info("PKV2-FIX: [PrivateChat] 🔄 Surface等待检查 (" + currentRetry + "/3) - 准备数: " + readyCount.get() + "/2");
                
                if (readyCount.get() >= 2) {
                    if (hasTriggered.compareAndSet(false, true)) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface已准备好（第" + currentRetry + "次检查）");
                        // This path calls swapVideoView directly instead of onAllSurfacesReady.
                        // The compareAndSet above already claimed hasTriggered, so a listener that
                        // reaches two afterwards fails its own compareAndSet and does nothing.
                        PrivateChatController.swapVideoView(PrivateChatController.this, videoViewManager);
                    }
                } else if (currentRetry < 3) {
                    // 小于3次继续等待
                    Logger.info("PKV2-FIX: [PrivateChat] ⏳ Surface未准备好，300ms后重试");
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.postDelayed(checkSurfaceRef[0], 300);
                } else {
                    // 超过最大重试次数，强制继续
                    if (hasTriggered.compareAndSet(false, true)) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ Surface等待超时（900ms），强制设置Canvas");
                        Logger.warn("PKV2-FIX: [PrivateChat] 📊 最终准备数: " + readyCount.get() + "/2");
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 主Surface=" + (mainTexture.isAvailable() ? "可用" : "不可用") +
                                ", 小Surface=" + (subTexture.isAvailable() ? "可用" : "不可用"));
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 视频推流可能无法正常启动，对方可能看不到我方画面！");
                        
                        // 清除监听器，因为我们要强制继续
                        mainTexture.setSurfaceTextureListener(null);
                        subTexture.setSurfaceTextureListener(null);
                        
                        // 强制设置Canvas
                        PrivateChatController.swapVideoView(PrivateChatController.this, videoViewManager);
                    }
                }
            }
        };
        
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(checkSurfaceRef[0], 300);
    }
    
    /**
     * 安全获取String值
     * @param map 数据映射
     * @param key 键
     * @param defaultValue 默认值
     * @return 字符串值
     */
    public final String getStringOrDefault(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        // No conversion is done: an Integer 5 under the key gives the default, not "5".
        return (value instanceof String) ? (String) value : defaultValue;
    }
    
    /**
     * 通知Flutter视频状态
     */
    public final void notifyVideoState(int uid, boolean isVideoStart) {
        try {
            String eventName = isVideoStart ? "startTarVideo" : "stopTarVideo";
            Logger.info(LOG_TAG_INFO + "📱 通知Flutter视频状态: " + eventName + " UID=" + uid);
            
            // 通过EventManager发送事件
            EventManager eventManager = EventManager.getInstance();
            eventManager.dispatchEvent(eventName, uid);
            
        } catch (Exception e) {
            Logger.exception(LOG_TAG_ERROR + "通知Flutter视频状态失败", e);
        }
    }
    
    /**
     * 获取可见性常量的可读名称
     */
    public final String visibilityName(int visibility) {
        // The numbers in the labels are Android's values for these constants.
        switch (visibility) {
            case View.VISIBLE:
                return "VISIBLE(0)";
            case View.INVISIBLE:
                return "INVISIBLE(4)";
            case View.GONE:
                return "GONE(8)";
            default:
                return "UNKNOWN(" + visibility + ")";
        }
    }
    
    /**
     * 通知Flutter端私聊已激活
     */
    public final void notifyPrivateChatState() {
        // Nothing is sent unless the field was set. isActive is always TRUE; the end of a chat is
        // not reported here.
        if (eventManager != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", Boolean.TRUE);
            data.put("selfUid", selfUid);
            data.put("targetUid", targetUid);
            
            eventManager.dispatchToChannel("onPrivateChatStateChanged", data);
        }
    }
    
    /**
     * 处理首帧事件
     * 只在等待小窗首帧时才响应，
     * 如果没有设置 waitingForSmallWindowFirstFrame，则忽略所有首帧事件
     */
    public final void handleFirstFrame(Object data) {
        Logger.info(LOG_TAG_INFO + "🔍 handleFirstFrameEvent 被调用 - isPrivateChatActive: " + isPrivateChatActive + 
                ", waitingForSmallWindowFirstFrame: " + waitingForSmallWindowFirstFrame);
        
        if (!isPrivateChatActive) {
            Logger.warn(LOG_TAG_WARN + "⚠️ 私聊未激活，跳过首帧事件处理");
            return;
        }
        
        // 如果 waitingForSmallWindowFirstFrame 为 false，直接返回
        if (!waitingForSmallWindowFirstFrame) {
            Logger.warn(LOG_TAG_WARN + "⚠️ 未等待小窗首帧事件，跳过处理（可能已处理或未设置标志）");
            return;
        }
        
        // 解析参数（如果存在）
        try {
            if (data instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) data;
                // A channelType or position that is not a String throws ClassCastException here.
                // The catch below logs it, and the frame is dropped.
                String channelType = (String) dataMap.get("channelType");
                String position = (String) dataMap.get("position");
                Object playModeObj = dataMap.get("playMode");
                // Any Number is accepted and truncated, so 7.0 counts as 7. A missing or
                // non-numeric playMode becomes null and fails every playMode check.
                Integer playMode = (playModeObj instanceof Integer) ? (Integer) playModeObj : 
                                  (playModeObj instanceof Number) ? Integer.valueOf(((Number) playModeObj).intValue()) : null;
                
                Logger.info(LOG_TAG_INFO + "收到首帧事件 - channelType: " + channelType + ", position: " + position + ", playMode: " + playMode);
                
                boolean isSmallWindowFirstFrame = false;
                
                // 方式1：通过channelType判断，secondary为小窗
                if ("secondary".equals(channelType)) {
                    isSmallWindowFirstFrame = true;
                    Logger.info(LOG_TAG_INFO + "✅ 检测到副频道首帧（通过channelType），是小窗首帧");
                }
                // 方式2：通过position判断
                else if ("right".equals(position) || "bottom".equals(position)) {
                    // 需要验证playMode是否为7
                    if (playMode != null && playMode == 7) {
                        isSmallWindowFirstFrame = true;
                        Logger.info(LOG_TAG_INFO + "✅ 检测到右侧/底部首帧（通过position），是小窗首帧");
                    }
                }
                // 方式3：主频道首帧（远程视频），延迟显示小窗
                else if ((playMode != null && playMode == 7) && ("main".equals(channelType) || "main".equals(channelType))) {
                    // 防止重复调度：如果已经有待处理的canvas设置，忽略新的事件
                    if (pendingCanvasSetup) {
                        Logger.debug("PKV2-D: [PrivateChat] 延迟显示小窗已调度，跳过重复的首帧事件");
                        return;
                    }
                    
                    Logger.info(LOG_TAG_INFO + "⚠️ 检测到主频道首帧（远程视频），延迟显示小窗（降级方案）");
                    pendingCanvasSetup = true;
                    delayedShowHandler = new Handler(Looper.getMainLooper());
                    delayedShowRunnable = () -> onDelayedShowCallback();
                    // 延迟500ms显示
                    delayedShowHandler.postDelayed(delayedShowRunnable, 500);
                    return;
                }
                
                if (!isSmallWindowFirstFrame) {
                    return;
                }
            } else {
                Logger.warn(LOG_TAG_WARN + "首帧事件数据格式错误: " + (data != null ? data.getClass().getName() : "null"));
                return;
            }
            
            // 确定是小窗首帧，执行显示
            Logger.info(LOG_TAG_INFO + "🎬 收到小窗首帧事件，现在显示小窗");
            // 取消待处理的延迟显示
            cancelDelayedShow();
            // After this, every further first-frame event returns early at the waiting check, so
            // the small window is shown once per wait.
            waitingForSmallWindowFirstFrame = false;
            
            // 在主线程显示小窗
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> resetSmallWindow());
            
        } catch (Exception e) {
            Logger.exception(LOG_TAG_ERROR + "处理首帧事件异常: " + e.getMessage(), e);
        }
    }
}
