package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.player.MainPlayer;
import app.player.RtmpPlayer;

import app.rtc.RtcEngineConfig;

import logging.Logger;

import app.video.VideoView;
import app.video.VideoViewManager;

/**
 * 播放器管理器
 */
public class PlayerManager extends InitializableSingleton {

    /**
     * 通道信息
     */
    public static class ChannelInfo {
        public final String channelId;
        public final String token;
        public final int uid;
        public final RtcEngineConfig.ClientRole role;

        /**
         * Values are stored without checks; any of them may be null.
         */
        public ChannelInfo(String channelId, String token, int uid, RtcEngineConfig.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    /**
     * 播放器管理回调接口
     */
    public interface Callback {
        void onComplete();
    }

    // ==================== 核心组件 ====================
    public MainPlayer primaryPlayer;                        //播放器1
    public MainPlayer secondaryPlayer;                      //播放器2

    // ==================== UI相关 ====================
    public VideoView videoView;                             //视频播放容器

    // ==================== 视图管理 ====================
    public VideoViewManager videoViewManager;

    public ChannelInfo channelInfo;
    public ChannelManager channelManager;                   //视频通道管理器
    public EffectManager effectManager;                     //特效播放管理器
    public EventManager eventManager;
    public Context context;                                 //安卓上下文
    public Object rtcPlayer;
    public Object mainRtmpPlayer;                           //主 RTMP 播放器
    public Object secondaryRtmpPlayer;
    public long lastStartTime = 0L;
    public int remoteUid = 0;
    public int mainUid = -1;
    public int effectScene = 0;
    public int retryCount = 0;

    // ==================== 生命周期管理 ====================
    public volatile int playState = 0;
    public volatile boolean stopping = false;

    // ==================== 事件处理管理 ====================
    public volatile long lastEventTime = 0L;
    public volatile String currentRoomId = null;

    // ==================== 主线程handler和待执行任务 ====================
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public List<Runnable> pendingRunnables = new ArrayList<>();

    // ==================== 房间清理相关 ====================
    public Runnable cleanupRunnable = null;                 //房间清理回调

    // ==================== 回调和控制 ====================
    public Callback listener = null;                        //回调处理

    public boolean useMainPlayer = true;                    // 为 true 时优先查询主播放器状态

    // ==================== 状态管理 ====================
    public String channelId = "";
    public String roomId = "";
    public String statusText = "";
    public int defaultRoomId = 0;
    public int defaultSessionId = 0;
    public volatile boolean cleanupRequested = false;
    public volatile int pendingPlayMode = -1;
    public volatile long pendingPlayModeTime = 0L;
    public volatile String sessionId = null;

    // ==================== 通道和会话管理 ====================
    public final Object lock = new Object();

    // 房间切换进行中标志
    public volatile boolean roomSwitching = false;
    public volatile long roomSwitchTime = 0L; // 房间切换开始时间戳
    public volatile int secondaryUid = 0;
    public volatile int secondaryState = 0;
    public volatile long secondaryJoinTime = 0L;
    public boolean isReady = false;
    public volatile boolean secondaryJoined = false;
    public volatile int bindState = 0;
    public int switchCount = 0;

    // PK 布局参数缓存
    public Double pkTop = null;
    public Double pkHeight = null;
    public Double pkWidth = null;
    /**
     * ConcurrentHashMap rejects null keys and values, so a put with null throws
     * NullPointerException.
     */
    public final Map pendingPlayRequests = new ConcurrentHashMap<>();
    public final Map streamStates = new ConcurrentHashMap<>();

    // 当前播放模式
    public int playMode = 0;

    public PlayerManager() {
        super();
        Logger.debug("PKV2-I: [PlayerManager] 创建实例");
    }

    /** 读取副路地址：优先 dstRtmpUrl，其次 rtmpUrl2 */
    public static String getSecondaryPlayUrl(Map map) {
        // As with getPlayUrl, an empty dstRtmpUrl falls through to rtmpUrl2.
        String url = getString(map, "dstRtmpUrl");
        if (url.isEmpty()) {
            return getString(map, "rtmpUrl2");
        }
        return url;
    }

    public static Double getDouble(Map map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        // Non-numeric values are parsed from their string form. For example, "1e3" gives 1000.0
        // and " 2.5" gives 2.5, because parseDouble trims whitespace.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(String.valueOf(value));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** 读取主路地址：依次尝试 url、rtmpUrl、rtmpUrl1 */
    public static String getPlayUrl(Map map) {
        // An empty string counts the same as a missing key. For example, {url: "", rtmpUrl: "a"}
        // gives "a". If all three keys are empty, the result is "".
        String url = getString(map, "url");
        if (url.isEmpty()) {
            url = getString(map, "rtmpUrl");
        }
        if (url.isEmpty()) {
            return getString(map, "rtmpUrl1");
        }
        return url;
    }

    /**
     * A null map, a missing key or a null value all give "", so callers can test isEmpty without a
     * null check.
     */
    public static String getString(Map map, String key) {
        if (map == null) {
            return "";
        }
        Object value = map.get(key);
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * 获取单例实例
     */
    public static PlayerManager getInstance() {
        return (PlayerManager) getOrCreate(PlayerManager.class, PlayerManager::new);
    }

    // ==================== 供内部类访问的静态辅助方法 ====================
    public static Callback accessListener(PlayerManager manager) {
        return manager.listener;
    }

    public static int accessPlayMode(PlayerManager manager) {
        return manager.playMode;
    }

    public static VideoView accessVideoView(PlayerManager manager) {
        return manager.videoView;
    }

    public static List accessPendingRunnables(PlayerManager manager) {
        return manager.pendingRunnables;
    }

    public static void assignListener(PlayerManager manager, Callback listener) {
        manager.listener = listener;
    }

    public static void assignCleanupRunnable(PlayerManager manager, Runnable runnable) {
        manager.cleanupRunnable = runnable;
    }

    public static void assignRoomSwitching(PlayerManager manager, boolean switching) {
        manager.roomSwitching = switching;
    }

    public static void accessResetPlayers(PlayerManager manager) {
        manager.resetPlayers();
    }

    public static ChannelManager accessChannelManager(PlayerManager manager) {
        return manager.getChannelManager();
    }

    public static int accessNormalizePlayMode(PlayerManager manager, int mode) {
        return manager.normalizePlayMode(mode);
    }

    public static void accessHandlePlayModeChange(PlayerManager manager, int first, int second) {
        manager.handlePlayModeChange(first, second);
    }

    public static void accessNotifyStateChanged(PlayerManager manager) {
        manager.notifyStateChanged();
    }

    public static int getInt(Map map, String key) {
        if (map == null) {
            return 0;
        }
        Object value = map.get(key);
        // A Number is truncated, so 3.9 gives 3. The text "3.9" fails to parse and gives 0, and so
        // does " 5", because parseInt rejects whitespace.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static void accessSetPlaybackActive(PlayerManager manager, boolean active) {
        manager.setPlaybackActive(active);
    }

    public static Integer getInteger(Map map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        // Same rules as getInt, but a missing, null or unparsable value gives null instead of 0.
        // For example, "3.9" gives null.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static void accessUpdateLayout(PlayerManager manager, int first, int second) {
        manager.updateLayout(first, second);
    }

    public void bindVideoView(VideoView view) {
        Logger.info("Binding video view, current playMode: " + playMode);

        // 如果VideoView实例相同，避免重复绑定操作
        if (this.videoView == view) {
            Logger.debug("Same VideoView instance, skipping rebind");
            return;
        }

        // This is assigned before the null check, so passing null detaches the current view and
        // skips every later step.
        this.videoView = view;

        // 只有在存在有效视图时才处理播放模式
        if (view != null) {
            // PK模式(3/4/5/6)或房间切换中不把旧playMode应用到新VideoView
            boolean isPkMode = (playMode == 3 || playMode == 4 || playMode == 6 || playMode == 5);

            // The PK check comes before the room-switch check, so a PK mode is never applied to a
            // new view. Mode 0 is not applied either. Only a non-PK, non-zero mode outside a room
            // switch reaches applyPlayMode.
            if (isPkMode) {
                Logger.warn("PKV2-FORCE: [PlayerManager] 🔥 当前playMode是PK模式(" + playMode + ")，不应用到新VideoView，避免布局残留");
                Logger.warn("PKV2-FORCE: [PlayerManager] 💡 新VideoView将等待新房间的正确playMode设置");
                Logger.info("🔥 VideoView绑定完成，等待新房间playMode设置");
            } else if (roomSwitching) {
                Logger.warn("PKV2-FORCE: [PlayerManager] 🔥 房间切换中，跳过应用旧playMode到新VideoView - currentMode: " + playMode);
                Logger.warn("PKV2-FORCE: [PlayerManager] 💡 新VideoView将等待新房间的正确playMode设置");
            } else if (playMode != 0) {
                Logger.info("Applying existing play mode " + playMode + " to newly bound VideoView");
                view.applyPlayMode(playMode);
            } else {
                Logger.info("🔥 VideoView绑定完成，等待Flutter层设置播放模式");
                Logger.debug("预创建视图完成，等待正式setPlayMode调用");
                // 不在这里设置播放模式，等待Flutter层显式调用
            }

            // VideoView绑定完成后，如果主频道（PK模式下或副频道）已加入，则重新设置RTC视频输出
            ChannelManager manager = channelManager;
            // Falls back to the ChannelManager singleton when none was injected.
            if (manager == null) {
                // 未注入 channelManager 时从单例获取
                manager = ChannelManager.getInstance();
            }
            if (manager != null && isVideoMode(playMode)) {
                boolean shouldReSetup = false;

                // 检查主频道是否已加入
                if (manager.isMainChannelActive()) {
                    shouldReSetup = true;
                    Logger.info("🔥 检测到主频道已加入，需要重新设置视频输出");
                }

                // PK模式下检查副频道是否已加入
                if (playMode == 3) {  // PK模式
                    // The side channel is checked only in mode 3, not in PK modes 4 to 6.
                    // setupRtcVideoOutput runs once even when both channels are active.
                    if (isSideChannelActive()) {
                        shouldReSetup = true;
                        Logger.info("🔥 检测到副频道已加入，需要重新设置视频输出");
                    }
                }

                if (shouldReSetup) {
                    Logger.info("🔥 VideoView绑定后重新设置RTC视频输出");
                    setupRtcVideoOutput();
                }
            }

            // RTMP模式下确保播放器视图引用最新值
            if (hasRtmpOutput(playMode)) {
                Logger.info("PKV2-I: [PlayerManager] 🔥 检测到RTMP模式，更新播放器视图引用");
                updateRtmpPlayersWithNewView(view);
            }

            // VideoView绑定完成后，如果是私聊模式，完成完整的初始化流程
            if (playMode == 7) {  // PrivateChat模式
                Logger.info("PKV2-I: [PlayerManager] 🔥 VideoView绑定完成，私聊模式 - 进行完整初始化");
                PrivateChatController instance = PrivateChatController.getInstance();
                // Initialization runs only if the controller exists and is active; otherwise mode
                // 7 binds with no further setup.
                if (instance != null && instance.getActive()) {
                    instance.applyAvatarInfo();
                    instance.ensureVisibleOnUi();
                    instance.refreshUiState();
                    Logger.info("PKV2-I: [PlayerManager] ✅ 私聊模式VideoView就绪后的完整初始化完成");
                }
            }

            // 连接EffectManager - 延迟确保EffectManager已准备好
            Handler effectHandler = new Handler(Looper.getMainLooper());
            // The first attempt runs after 200 ms and each retry after 500 ms, for as long as the
            // EffectManager is missing or not initialized. This Runnable is not added to
            // pendingRunnables, so cancelAllPendingRunnables does not remove it.
            effectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EffectManager effectManager = PlayerManager.this.getEffectManager();
                    if (effectManager != null && effectManager.isInitialized()) {
                        Logger.info("VAP-DEBUG: 连接EffectManager到VideoView");
                        View container = view.getView();
                        // If the root view is not a ViewGroup, nothing is attached and no retry is
                        // scheduled.
                        if (container instanceof ViewGroup) {
                            effectManager.attachContainer((ViewGroup) container);
                        }
                        return;
                    }
                    // EffectManager未就绪，再次尝试
                    Logger.warn("VAP-DEBUG: EffectManager仍未初始化，再次尝试连接");
                    effectHandler.postDelayed(this, 500L);
                }
            }, 200L);

            // 在主线程发送viewBind事件
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                // Posting defers the event until after bindVideoView returns, even when it is
                // called on the main thread.
                sendViewBindEvent(view);
            });
        }
    }

    /** 查询主 RTMP 播放器是否正在播放 */
    public boolean isMainRtmpPlaying() {
        // When useMainPlayer is set and primaryPlayer exists, its answer is returned and
        // mainRtmpPlayer is never consulted. Any exception, or a mainRtmpPlayer that is not an
        // RtmpPlayer, yields false.
        try {
            if (useMainPlayer) {
                MainPlayer player = primaryPlayer;
                if (player != null) {
                    return player.isPlaying();
                }
            }
            Object rtmpPlayer = this.mainRtmpPlayer;
            if (rtmpPlayer != null && rtmpPlayer instanceof RtmpPlayer) {
                boolean playing = ((RtmpPlayer) rtmpPlayer).isPlaying();
                Logger.debug("PKV2-I: [PlayerManager] 🔍 主 RTMP 播放器状态: "
                        .concat(playing ? "播放中" : "未播放"));
                return playing;
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] 检查主 RTMP 播放器状态异常: " + e.getMessage());
        }
        return false;
    }

    /** PK 宽度取屏幕逻辑宽度的一半，无法计算时返回 207 */
    public final double calculatePkWidth() {
        Context ctx = context;
        if (ctx == null) {
            return 207.0;
        }
        try {
            DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
            // For example, 1080 px at density 2.75 gives 392.7 logical units, so the PK width is
            // 196.4.
            double screenWidthLogical = displayMetrics.widthPixels / displayMetrics.density;
            double width = screenWidthLogical / 2.0;
            Logger.debug("PKV2-D: [PlayerManager] 计算PK宽度 - screenWidthLogical: " + screenWidthLogical + ", pkWidth: " + width);
            return width;
        } catch (Exception e) {
            Logger.logException("PKV2-E: [PlayerManager] 计算PK宽度异常", e);
            return 207.0;
        }
    }

    /**
     * True only when fromMode is one of 3 to 6 and toMode satisfies isNormalMode.
     */
    public final boolean isPkToNormal(int fromMode, int toMode) {
        return isPkMode(fromMode) && isNormalMode(toMode);
    }

    /**
     * Null arguments are stored as given, so passing nulls clears the cached layout.
     */
    public void cachePkLayout(Double top, Double height, Double width) {
        pkTop = top;
        pkHeight = height;
        pkWidth = width;
        Logger.info("PKV2-I: [PlayerManager] 缓存PK布局参数 - top: " + top + ", height: " + height
                + ", width: " + width);
    }

    /** 取消所有待执行的 Runnable，但保留房间清理回调 */
    public final void cancelAllPendingRunnables() {
        if (mainHandler != null && pendingRunnables != null) {
            Logger.info("🧹 [CLEANUP] cancelAllPendingRunnables - pendingRunnables大小: " + pendingRunnables.size());
            Logger.info("🧹 [CLEANUP] currentCleanupRunnable是否为null: " + (cleanupRunnable == null));
            List<Runnable> cancelled = new ArrayList<>();
            // Runnables are gathered into a separate list and removed after the loop, because
            // removing from pendingRunnables while iterating it would throw
            // ConcurrentModificationException. The cleanup Runnable is matched by identity and
            // stays both posted and listed.
            for (Runnable runnable : pendingRunnables) {
                if (runnable == cleanupRunnable) {
                    Logger.info("🧹 [CLEANUP] ⚠️ 跳过取消 cleanupForRoomSwitch 的回调 Runnable");
                    continue;
                }
                // removeCallbacks drops every queued post of this Runnable, not just one.
                mainHandler.removeCallbacks(runnable);
                cancelled.add(runnable);
            }
            pendingRunnables.removeAll(cancelled);
            Logger.info("🧹 [CLEANUP] 已取消 " + cancelled.size()
                    + " 个非cleanup的Runnable，保留cleanup回调");
            Logger.info("PKV2-I: [PlayerManager] 已取消所有pending的Handler操作（保护cleanup回调）");
        }
    }

    /** PK 模式：3/4/5/6 */
    public final boolean isPkMode(int mode) {
        // This must match the inline PK test in bindVideoView, which lists the same four modes.
        return mode == 3 || mode == 4 || mode == 5 || mode == 6;
    }
}
