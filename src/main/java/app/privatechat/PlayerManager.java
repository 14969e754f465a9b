/*
 * Coordinates playback of a main stream and an optional secondary stream across play modes 0 to 8:
 * none, single RTC, single RTMP, RTC+RTC, RTC+RTMP, RTMP+RTMP, RTMP+RTC, private chat and local
 * preview. The singleton holds the current mode, the bound PlayerVideoView, ChannelManager for RTC
 * channels, SellyPlayer or RtmpPlayer instances for RTMP, and a playerStates map whose changes are
 * dispatched through EventManager. Callers initialize it, bind a view, set the mode with
 * setPlayMode2 (a direct switchMode or an asynchronous cleanupForRoomSwitch ending in
 * finishCleanup), then start streams. A 3-second PK guard under lock, pendingMode and
 * roomSwitching coordinate these steps.
 */
package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import agora.stream.RtmpPlayer;
import app.player.SellyPlayer;

import app.channel.ChannelInfo.ClientRole;
import app.state.PlayState;
import app.state.PlayState.LifecycleState;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

import logging.Logger;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;

/**
 * 播放器管理器
 */
public class PlayerManager extends InitializableSingleton {

    /**
     * 通道信息
     */
    public static class ChannelInfo {
        /**
         * Parameters of a main-channel join that is put off until the main TextureView has a
         * surface. startSingleRtcPlay stores one in PlayerManager.channelInfo, and
         * joinChannelWhenReady or onSurfaceReady consumes it exactly once.
         */
        public final String channelId;
        public final String token;
        public final int uid;
        public final ClientRole role;

        public ChannelInfo(String channelId, String token, int uid, ClientRole role) {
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
        /**
         * Run when cleanupForRoomSwitch finishes, after finishCleanup. A second cleanup request
         * that arrives mid-cleanup is chained after the earlier listener instead of replacing it.
         */
        void onComplete();
    }

    // ==================== 核心组件 ====================
    public SellyPlayer primaryPlayer;                       //播放器1
    /**
     * SellyPlayer instances are created lazily by startRtmpPlayer(Map, boolean) when enabled is
     * true. secondaryPlayer renders into the sub frame, and forceStopSecondaryChannel sets it back
     * to null.
     */
    public SellyPlayer secondaryPlayer;                     //播放器2

    // ==================== UI相关 ====================
    public PlayerVideoView videoView;                       //视频播放容器

    // ==================== 视图管理 ====================
    public VideoViewManager videoViewManager;

    /**
     * Pending main-channel join. It is non-null only between a deferred startSingleRtcPlay and the
     * join that consumes it. cleanupForRoomSwitch also clears it, so a stale join does not run in
     * the next room.
     */
    public ChannelInfo channelInfo;
    /**
     * May be null until initialize runs. getChannelManager fills it from the ChannelManager
     * singleton on first use. Some methods read the field directly and skip their work when it is
     * null.
     */
    public ChannelManager channelManager;                   //视频通道管理器
    public EffectManager effectManager;                     //特效播放管理器
    public EventManager eventManager;
    public Context context;                                 //安卓上下文
    /**
     * Set by initRtcPlayer to the current channelManager and registered in players under
     * rtc_player.
     */
    public Object rtcPlayer;
    public long lastStartTime = 0L;
    public int remoteUid = 0;
    /**
     * Remote UID whose video is rendered on the main channel. startSingleRtcPlay and
     * joinRtcChannels set it from targetUid, onMainUserJoined updates it, and finishCleanup zeroes
     * it on a plain room switch.
     */
    public int mainUid = 0;
    public int effectScene = 0;
    /**
     * Mirrors playMode: setPlayMode2 and finishCleanup assign the two together.
     */
    public int retryCount = 0;

    // ==================== 生命周期管理 ====================
    public volatile int playState = 0;
    public volatile boolean stopping = false;

    // ==================== 事件处理管理 ====================
    public volatile long lastEventTime = 0L;
    /**
     * Holds the channelId of the last updateRtcSecondaryChannel call. Together with lastEventTime
     * it drives the 100 ms duplicate-join check in that method.
     */
    public volatile String currentRoomId = null;

    // ==================== 主线程handler和待执行任务 ====================
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Delayed main-thread tasks that cancelAllPendingRunnables can remove from mainHandler. The
     * room-switch cleanup task and the retrySetRemoteVideo tasks add themselves here and remove
     * themselves when they run.
     */
    public List<Runnable> pendingRunnables = new ArrayList<>();

    // ==================== 房间清理相关 ====================
    public Runnable cleanupRunnable = null;                 //房间清理回调

    // ==================== 回调和控制 ====================
    public Callback listener = null;                        //回调处理

    // ==================== 状态管理 ====================
    public String statusText = "";
    /**
     * Fallbacks that setRoomIds overwrites only with positive values. startRtmpPlayer uses them
     * when the args lack a positive roomId or roomSessionId, and updateRtmpSecondaryChannel copies
     * them into the options it builds.
     */
    public int defaultRoomId = 0;
    public int defaultSessionId = 0;
    /**
     * True while cleanupForRoomSwitch waits for ChannelManager leave callbacks. Together with
     * cleanupRunnable, it tells a second cleanup request that one is already in progress.
     */
    public volatile boolean cleanupRequested = false;
    public volatile int pendingPlayMode = -1;
    public volatile long pendingPlayModeTime = 0L;
    /**
     * Id of the current PK protection session, built by beginPkProtection as PK_<mode>_<millis>
     * and cleared by endProtection. Only logs read it.
     */
    public volatile String sessionId = null;

    // ==================== 通道和会话管理 ====================
    public final Object lock = new Object();

    // 房间切换进行中标志
    public volatile boolean roomSwitching = false;
    /**
     * Set when cleanupForRoomSwitch starts. It is read only to log how long ago the switch began.
     */
    public volatile long roomSwitchTime = 0L; // 房间切换开始时间戳
    public volatile int secondaryUid = 0;
    public volatile int secondaryState = 0;
    public volatile long secondaryJoinTime = 0L;
    public boolean isReady = false;
    public volatile boolean secondaryJoined = false;
    /**
     * UID whose main remote video was last bound. With remoteVideoSet, it lets onMainUserJoined
     * skip a repeat bind for the same UID, and resetRemoteVideoState sets it back to 0.
     */
    public volatile int bindState = 0;
    public int switchCount = 0;

    public final Map pendingPlayRequests = new ConcurrentHashMap<>();
    public final Map streamStates = new ConcurrentHashMap<>();

    // 当前播放模式
    public int playMode = 0;

    /**
     * Used by getInstance as the factory passed to getOrCreate.
     */
    public PlayerManager() {
        super();
        Logger.debug("PKV2-I: [PlayerManager] 创建实例");
    }

    /** 读取副路地址：优先 dstRtmpUrl，其次 rtmpUrl2 */
    public static String getSecondaryPlayUrl(Map map) {
        String url = getString(map, "dstRtmpUrl");
        if (url.isEmpty()) {
            return getString(map, "rtmpUrl2");
        }
        return url;
    }

    /**
     * Accepts any Number, or a value whose string form parses as a double, so 3, "1.5" and 2.0f
     * all work. A null map, a missing key or unparsable text give null rather than 0, so callers
     * can tell an absent value from zero.
     */
    public static Double getDouble(Map map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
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
        // Example: {rtmpUrl: a, rtmpUrl1: b} has no url key, so a is returned. b is read only when
        // url and rtmpUrl both come back empty.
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
     * Any non-null value is converted with String.valueOf, so an Integer 5 becomes "5". Callers
     * test the result with isEmpty instead of checking for null.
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
        // Shared instance kept by the superclass registry. Each static helper below takes it as an
        // explicit argument.
        return (PlayerManager) getOrCreate(PlayerManager.class, PlayerManager::new);
    }

    // ==================== 供内部类访问的静态辅助方法 ====================
    public static Callback accessListener(PlayerManager manager) {
        return manager.listener;
    }

    public static int accessPlayMode(PlayerManager manager) {
        return manager.playMode;
    }

    public static PlayerVideoView accessVideoView(PlayerManager manager) {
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

    /**
     * Runs the whole finishCleanup path, including the playMode reset, the event dispatch and the
     * layout reset, not only a player reset.
     */
    public static void accessResetPlayers(PlayerManager manager) {
        manager.finishCleanup();
    }

    public static ChannelManager accessChannelManager(PlayerManager manager) {
        return manager.getChannelManager();
    }

    /**
     * Forwards to initPlayersForMode and returns its code: 0 ok, 2 invalid mode, 1 exception. It
     * registers players but does not change playMode.
     */
    public static int accessNormalizePlayMode(PlayerManager manager, int mode) {
        return manager.initPlayersForMode(mode);
    }

    /**
     * Dispatches an onPlayModeChanged event with first as oldMode and second as newMode.
     */
    public static void accessHandlePlayModeChange(PlayerManager manager, int first, int second) {
        manager.notifyPlayModeChanged(first, second);
    }

    public static void accessNotifyStateChanged(PlayerManager manager) {
        manager.reconnectEffectManager();
    }

    /**
     * Integer counterpart of getDouble that defaults to 0. For example, 7.9 becomes 7 through
     * intValue, "42" parses to 42, and "4.2" or "abc" fail parseInt and give 0.
     */
    public static int getInt(Map map, String key) {
        if (map == null) {
            return 0;
        }
        Object value = map.get(key);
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

    /**
     * Forwards to restoreSecondaryChannelView, which re-attaches the sub frame to rtmpPlayer2.
     */
    public static void accessSetPlaybackActive(PlayerManager manager, boolean active) {
        manager.restoreSecondaryChannelView(active);
    }

    /**
     * Like getInt, but returns null for a null map, a missing key or unparsable text. This lets
     * initialize pass absent reconnect settings to SellyBootstrap.setBudget as null.
     */
    public static Integer getInteger(Map map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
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

    /**
     * Forwards to retrySetRemoteVideo: first is the UID and second the attempt number. Passing 0
     * starts up to five tries, 300 ms apart.
     */
    public static void accessUpdateLayout(PlayerManager manager, int first, int second) {
        manager.retrySetRemoteVideo(first, second);
    }

    public void bindVideoView(PlayerVideoView view) {
        Logger.info("Binding video view, current playMode: " + playMode);

        // 如果VideoView实例相同，避免重复绑定操作
        if (this.videoView == view) {
            Logger.debug("Same VideoView instance, skipping rebind");
            return;
        }

        // The reference is replaced before anything else, so each helper below that reads
        // videoView (setupRtcVideoOutput, updateRtmpPlayersWithNewView, sendViewBindEvent) works
        // with the new view.
        this.videoView = view;

        // 只有在存在有效视图时才处理播放模式
        if (view != null) {
            // PK模式(3/4/5/6)或房间切换中不把旧playMode应用到新VideoView
            boolean isPkMode = (playMode == 3 || playMode == 4 || playMode == 6 || playMode == 5);

            // A PK mode is not pushed into a fresh view, so the view starts without the split
            // layout and waits for the next setPlayMode2 call of the new room. The same wait
            // applies while roomSwitching is set.
            if (isPkMode) {
                Logger.warn("PKV2-FORCE: [PlayerManager] 🔥 当前playMode是PK模式(" + playMode + ")，不应用到新VideoView，避免布局残留");
                Logger.warn("PKV2-FORCE: [PlayerManager] 💡 新VideoView将等待新房间的正确playMode设置");
                Logger.info("🔥 VideoView绑定完成，等待新房间playMode设置");
            } else if (roomSwitching) {
                Logger.warn("PKV2-FORCE: [PlayerManager] 🔥 房间切换中，跳过应用旧playMode到新VideoView - currentMode: " + playMode);
                Logger.warn("PKV2-FORCE: [PlayerManager] 💡 新VideoView将等待新房间的正确playMode设置");
            } else if (playMode != 0) {
                Logger.info("Applying existing play mode " + playMode + " to newly bound VideoView");
                view.setPlayMode(playMode);
            } else {
                Logger.info("🔥 VideoView绑定完成，等待Flutter层设置播放模式");
                Logger.debug("预创建视图完成，等待正式setPlayMode调用");
                // 不在这里设置播放模式，等待Flutter层显式调用
            }

            // VideoView绑定完成后，如果主频道（PK模式下或副频道）已加入，则重新设置RTC视频输出
            ChannelManager manager = channelManager;
            // Falls back to the singleton without storing it. getChannelManager, by contrast, also
            // caches the singleton into the field.
            if (manager == null) {
                // 未注入 channelManager 时从单例获取
                manager = ChannelManager.getInstance();
            }
            // RTC outputs are rebound only for modes with an RTC canvas (1, 3, 4, 6, 7) and only
            // when a channel is already joined. Otherwise the regular join and user-joined
            // callbacks bind the video later.
            if (manager != null && isVideoMode(playMode)) {
                boolean shouldReSetup = false;

                // 检查主频道是否已加入
                if (manager.isMainChannelActive()) {
                    shouldReSetup = true;
                    Logger.info("🔥 检测到主频道已加入，需要重新设置视频输出");
                }

                // PK模式下检查副频道是否已加入
                if (playMode == 3) {  // PK模式
                    // Only mode 3 consults the side channel here. In modes 4 and 6, only an active
                    // main channel triggers the rebind.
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
                // Modes 2, 4, 5 and 6 have an RTMP output whose player still points at the old
                // frames. Both SellyPlayer and RtmpPlayer instances are re-pointed at the main and
                // sub frames of the new view.
                Logger.info("PKV2-I: [PlayerManager] 🔥 检测到RTMP模式，更新播放器视图引用");
                updateRtmpPlayersWithNewView(view);
            }

            // VideoView绑定完成后，如果是私聊模式，完成完整的初始化流程
            if (playMode == 7) {  // PrivateChat模式
                // Private chat needs avatar, visibility and UI state applied once the view exists.
                // Nothing runs when the controller is inactive.
                Logger.info("PKV2-I: [PlayerManager] 🔥 VideoView绑定完成，私聊模式 - 进行完整初始化");
                PrivateChatController instance = PrivateChatController.getInstance();
                if (instance != null && instance.getActive()) {
                    instance.applyAvatarInfo();
                    instance.ensureVisibleOnUi();
                    instance.refreshUiState();
                    Logger.info("PKV2-I: [PlayerManager] ✅ 私聊模式VideoView就绪后的完整初始化完成");
                }
            }

            // 连接EffectManager - 延迟确保EffectManager已准备好
            Handler effectHandler = new Handler(Looper.getMainLooper());
            // Attaching the effect container waits 200 ms, then retries every 500 ms until
            // EffectManager reports it is initialized, with no count limit. The task captures this
            // view, so binding another view later does not cancel it.
            effectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EffectManager effectManager = PlayerManager.this.getPlayerConfig();
                    if (effectManager != null && effectManager.isInitialized()) {
                        Logger.info("VAP-DEBUG: 连接EffectManager到VideoView");
                        View container = view.getView();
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
                // Posted, not called directly, so the event reads the view's size and position on
                // a later main-thread turn, after work already queued ahead of it.
                sendViewBindEvent(view);
            });
        }
    }

    /** 查询主 RTMP 播放器是否正在播放 */
    public boolean isMainRtmpPlaying() {
        // When enabled is set and primaryPlayer exists, its answer is returned and
        // rtmpPlayer1 is never consulted. Any exception, or a rtmpPlayer1 that is not an
        // RtmpPlayer, yields false.
        try {
            if (enabled) {
                SellyPlayer player = primaryPlayer;
                if (player != null) {
                    return player.isPlaying();
                }
            }
            Object rtmpPlayer = this.rtmpPlayer1;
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
        // Example: widthPixels 1080 at density 2.625 gives 411.43 logical pixels, so the PK width
        // is 205.71. A null context or a failing resource lookup returns 207.0.
        Context ctx = context;
        if (ctx == null) {
            return 207.0;
        }
        try {
            DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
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
     * True only when fromMode is one of 3 to 6 and toMode satisfies isSingleChannelMode.
     */
    public final boolean isPkToNormal(int fromMode, int toMode) {
        return isPkMode(fromMode) && isSingleChannelMode(toMode);
    }

    /**
     * Stores the PK geometry that updateVideoLayout and recoverPlayers reapply. Any value may be
     * null; updateVideoLayout falls back to computed defaults unless both top and height are
     * present.
     */
    public void cachePkLayout(Double top, Double height, Double width) {
        cachedTop = top;
        cachedHeight = height;
        cachedWidth = width;
        Logger.info("PKV2-I: [PlayerManager] 缓存PK布局参数 - top: " + top + ", height: " + height
                + ", width: " + width);
    }

    /** 取消所有待执行的 Runnable，但保留房间清理回调 */
    public final void cancelAllPendingRunnables() {
        // Each task except cleanupRunnable is removed from mainHandler. The removed tasks are
        // collected first and taken out of the list afterwards, because removing from the
        // ArrayList inside the for-each loop would throw ConcurrentModificationException.
        if (mainHandler != null && pendingRunnables != null) {
            Logger.info("🧹 [CLEANUP] cancelAllPendingRunnables - pendingRunnables大小: " + pendingRunnables.size());
            Logger.info("🧹 [CLEANUP] currentCleanupRunnable是否为null: " + (cleanupRunnable == null));
            List<Runnable> cancelled = new ArrayList<>();
            for (Runnable runnable : pendingRunnables) {
                // An identity comparison: only the exact Runnable registered by
                // cleanupForRoomSwitch survives. This way a pending room-switch completion still
                // reaches finishCleanup and its callback.
                if (runnable == cleanupRunnable) {
                    Logger.info("🧹 [CLEANUP] ⚠️ 跳过取消 cleanupForRoomSwitch 的回调 Runnable");
                    continue;
                }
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
        // Modes 3 to 6 are the two-stream modes. They drive layout choice, PK protection and the
        // downgrade checks in startPlay, configureChannelPlayMode and setPlayMode2.
        return mode == 3 || mode == 4 || mode == 5 || mode == 6;
    }

    /** true 时使用新播放器实例，false 时使用 RTMP 播放器 */
    public boolean enabled = true;
    /** 副频道目标远端 UID */
    public int dstTargetRemoteUid = 0;

    /**
     * Cached PK geometry from cachePkLayout, where null means not cached. getCachedTop, getGain
     * and getPitch return top, height and width respectively.
     */
    public Double cachedTop = null;
    public Double cachedHeight = null;
    public Double cachedWidth = null;

    /** 冷却期保护的时间戳 */
    public long lastActionTime = 0L;

    // ========================================================================
    // 原生播放器
    // ========================================================================

    /** 主频道 RTMP 播放器 */
    public Object rtmpPlayer1;

    /** 副频道 RTMP 播放器 */
    public Object rtmpPlayer2;

    /** 原生播放器状态，键为 "rtmp_player_" + 频道类型 */
    public final Map<String, PlayState> playerStates = new ConcurrentHashMap<>();

    /** PK 保护机制 */
    public volatile boolean pkProtecting = false;
    /**
     * pkProtecting, pkProtectMode and protectStartTime form the PK protection window.
     * beginPkProtection sets them and endProtection resets them to false, -1 and 0; each of these
     * writes in this class happens while lock is held.
     */
    public volatile int pkProtectMode = -1;
    public volatile long protectStartTime = 0L;

    public void startLocalPreview(RtcEngine rtcEngine) {
        try {
            Logger.info("PKV2-I: [PlayerManager] " + "\uD83C\uDFAC === 开始设置本地视频预览 ===");

            // 私聊模式下跳过预览，避免覆盖私聊视频画布
            PrivateChatController privateChatManager = PrivateChatController.getInstance();
            // An active private chat owns the canvases, so setting a local canvas here would
            // replace its video.
            if (privateChatManager != null && privateChatManager.getActive()) {
                Logger.warn("PKV2-W: [PlayerManager] " + "⚠️ 当前在私聊模式下，跳过预览设置，避免覆盖私聊视频画布");
                return;
            }

            if (videoView == null) {
                Logger.error("PKV2-E: [PlayerManager] " + "❌ currentVideoView为null，无法设置预览");
                return;
            }

            Logger.info("PKV2-I: [PlayerManager] " + "✅ currentVideoView可用: " + videoView);
            Logger.info("PKV2-I: [PlayerManager] " + "\uD83C\uDFAC 获取videoViewManager: " + videoViewManager);

            // videoViewManager is dereferenced without a null check. It is created in initialize,
            // so this method expects initialize to have run.
            VideoViewSlot mainSlot = videoViewManager.getMainSlot();
            if (mainSlot == null) {
                Logger.error("PKV2-E: [PlayerManager] " + "❌ 主槽位为null，无法获取TextureView");
                return;
            }

            Logger.info("PKV2-I: [PlayerManager] " + "✅ 主槽位可用: " + mainSlot);

            // 使用VideoViewSlot获取TextureView
            View textureView = mainSlot.getTextureView();
            if (textureView == null) {
                Logger.error("PKV2-E: [PlayerManager] " + "❌ TextureView为null，无法渲染视频");
                return;
            }

            Logger.info("PKV2-I: [PlayerManager] " + "✅ TextureView可用: " + textureView);
            Logger.info("PKV2-I: [PlayerManager] " + "TextureView尺寸: " + textureView.getWidth() + "x" + textureView.getHeight());
            Logger.info("PKV2-I: [PlayerManager] " + "TextureView可见性: " + textureView.getVisibility());
            // The second VideoCanvas argument is the render mode. Mode 1 is tried first; if
            // setupLocalVideo returns non-zero, the canvas is rebuilt with mode 2. The logs name
            // these two modes hidden and fit.
            VideoCanvas localCanvas = new VideoCanvas(textureView, 1, 0);
            Logger.info("PKV2-I: [PlayerManager] " + "\uD83C\uDFAC 调用rtcEngine.setupLocalVideo，渲染模式: RENDER_MODE_HIDDEN");
            int result = rtcEngine.setupLocalVideo(localCanvas);
            if (result == 0) {
                Logger.info("PKV2-I: [PlayerManager] " + "✅ 本地视频设置成功！");
            } else {
                Logger.error("PKV2-E: [PlayerManager] " + "❌ RENDER_MODE_HIDDEN失败，错误码: " + result + "，尝试RENDER_MODE_FIT");
                // 尝试RENDER_MODE_FIT渲染模式
                localCanvas = new VideoCanvas(textureView, 2, 0);
                result = rtcEngine.setupLocalVideo(localCanvas);
                if (result == 0) {
                    Logger.info("PKV2-I: [PlayerManager] " + "✅ 使用RENDER_MODE_FIT模式设置成功！");
                } else {
                    Logger.error("PKV2-E: [PlayerManager] " + "❌ RENDER_MODE_FIT也失败，错误码: " + result);
                    return;
                }
            }

            Logger.info("PKV2-I: [PlayerManager] " + "\uD83C\uDFAC 本地视频设置成功，立即触发首帧通知");
            // First-frame state is raised right after a successful setup, without waiting for a
            // rendered frame. The slot then shows, and the event reaches listeners with the
            // current mode as a string.
            mainSlot.onFirstFrameReceived2();
            Logger.info("PKV2-I: [PlayerManager] " + "✅ 本地预览首帧通知已发送");
            EventManager eventManager = EventManager.getInstance();
            if (eventManager != null) {
                eventManager.notifyFirstFrame("local_preview", 0, String.valueOf(playMode));
                Logger.info("PKV2-I: [PlayerManager] " + "✅ 本地首帧事件已分发到Flutter");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] Exception setting up local video for preview", e);
        }
    }

    /**
     * 清理副频道资源，保持主频道不变
     */
    public final void cleanupSideChannel() {
        Logger.info("🧹 仅清理副频道，保持主频道不变");

        // isSideChannelActive answers by the current mode. In modes 4 and 5 a playing rtmpPlayer2
        // also leads to leaveSecondaryChannel, and outside modes 3 to 6 the leave is skipped.
        ChannelManager channelManager = ChannelManager.getInstance();

        // 离开副频道（如果已加入）
        if (isSideChannelActive()) {
            Logger.info("🧹 离开副频道");
            channelManager.leaveSecondaryChannel();
        }

        // 停止RTMP副播放器（如果存在）
        if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
            // Only an RtmpPlayer is stopped here; a SellyPlayer held in secondaryPlayer is not
            // touched by this method.
            Logger.info("🧹 停止RTMP副播放器");
            ((RtmpPlayer) rtmpPlayer2).stop();
        }

        // 主频道保持不变，不进行任何主频道相关的清理操作

        Logger.info("🧹 副频道清理完成");
    }

    /**
     * Modes with at least one RTMP stream: 2 single RTMP, 4 RTC+RTMP, 5 RTMP+RTMP, 6 RTMP+RTC.
     * When enabled is set, startPlay routes these to startPlay(int, Map).
     */
    public final boolean hasRtmpOutput(int playMode) {
        return playMode == 2 ||
                playMode == 4 ||
                playMode == 5 ||
                playMode == 6;
    }

    /**
     * Setup mixed RTC output on the main TextureView
     */
    public final void setupMixedRtcOutput() {
        // Requires a bound videoView, which setupRtcVideoOutput checks before calling. The main
        // TextureView receives the RTC stream of mainUid, the RTC half of mode 4.
        if (videoView.getMainTextureView() != null && channelManager != null) {
            getChannelManager().bindRemoteVideo(videoView.getMainTextureView(), true, this.mainUid);
            Logger.debug("Mixed mode RTC video output configured after channel join with target UID: " + this.mainUid);
        } else {
            Logger.warn("Cannot setup mixed RTC: textureView=" + (videoView.getMainTextureView() != null) +
                    ", channelManager=" + (channelManager != null));
        }
    }

    /**
     * 🎯 清理PK布局缓存
     */
    public void clearPkLayoutCache() {
        // After clearing, updateVideoLayout falls back to the computed default geometry until
        // cachePkLayout runs again.
        Logger.info("PKV2-I: [PlayerManager] " + "🧹 清理 PK 布局缓存");
        cachedTop = null;
        cachedHeight = null;
        cachedWidth = null;
    }

    /**
     * 检查播放器是否处于活跃状态
     *
     * @param channelType 频道类型：
     *                    - 1：主频道
     *                    - 2：副频道
     * @return true 表示播放器处于活跃状态，false 表示未播放或不存在
     */
    public boolean isRtmpPlayerActive(int channelType) {
        try {
            // 启用新播放器时检查新播放器实例
            if (enabled) {
                // With enabled set, the answer comes only from the SellyPlayer session, and
                // playerStates and the RtmpPlayer fields are not read. Any channelType other than
                // 1 selects secondaryPlayer.
                SellyPlayer player = (channelType == 1) ? primaryPlayer : secondaryPlayer;
                return player != null && player.hasActiveSession();
            }

            // 检查 RTMP 播放器
            String channelKey = "rtmp_player_" + channelType;

            // A field that holds something other than an RtmpPlayer throws ClassCastException
            // here, and the catch turns it into false. A channelType other than 1 or 2 leaves the
            // player null and also returns false.
            RtmpPlayer rtmpPlayer = null;
            if (channelType == 1) {
                rtmpPlayer = (RtmpPlayer) rtmpPlayer1;
            } else if (channelType == 2) {
                rtmpPlayer = (RtmpPlayer) rtmpPlayer2;
            }

            if (rtmpPlayer == null) {
                Logger.warn("PKV2-W: [PlayerManager] RTMP播放器" + channelType + "为null");
                return false;
            }

            // 获取播放器状态
            PlayState state = playerStates.get(channelKey);
            if (state == null) {
                Logger.warn("PKV2-W: [PlayerManager] RTMP播放器" + channelType + "状态为null");
                return false;
            }

            // 播放中或连接中视为活跃
            PlayState.LifecycleState lifecycleState = state.getState();
            // CONNECTING counts as active, so a stream that startRtmpPlay has just launched reads
            // as active before its first frame arrives.
            boolean isActive = (lifecycleState == PlayState.LifecycleState.PLAYING ||
                    lifecycleState == PlayState.LifecycleState.CONNECTING);

            Logger.debug("PKV2-D: [PlayerManager] RTMP播放器" + channelType + "状态检查: " + lifecycleState + ", 活跃=" + isActive);

            return isActive;

        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] 检查RTMP播放器" + channelType + "状态失败", e);
            return false;
        }
    }

    /**
     * 重新绑定私聊模式的视频Canvas
     * 用于网络恢复后重新设置私聊视频渲染
     */
    public final void rebindPrivateChatCanvas() {
        Logger.info("🔄 [网络恢复] 私聊模式 - 重新绑定视频Canvas");

        PrivateChatController privateChatManager = PrivateChatController.getInstance();
        if (privateChatManager == null) {
            Logger.warn("PKV2-W: [网络恢复] PrivateChatManager为null，无法重建视频");
            return;
        }

        // 检查私聊是否已激活
        if (!privateChatManager.getActive()) {
            Logger.warn("PKV2-W: [网络恢复] 私聊未激活，跳过视频重建");
            return;
        }

        // 确保副槽位可见且 alpha 正确
        VideoViewManager viewManager = VideoViewManager.getOrCreate(context);
        // The sub slot is forced into the first-frame, visible and opaque state before the canvas
        // is rebound, so the rebound video is not left in a hidden or transparent slot.
        if (viewManager != null) {
            VideoViewSlot subSlot = viewManager.getSubSlotChecked();
            if (subSlot != null) {
                Logger.info("PKV2-I: [网络恢复] 🔧 强制设置副槽位可见，确保alpha可以被恢复");
                subSlot.onFirstFrameReceived2();
                subSlot.setVisible2(true);
                subSlot.getContainer().setAlpha(1.0f);
                Logger.info("PKV2-I: [网络恢复] ✅ 副槽位首帧状态已强制设置，可见性和alpha已恢复");
            } else {
                Logger.warn("PKV2-W: [网络恢复] 副槽位为null，可能影响画面显示");
            }
        }

        // 重新绑定视频Canvas
        Logger.info("PKV2-I: [网络恢复] 调用 onResumeFromBackground 重新绑定视频Canvas");
        // resumeFromBackground on the controller does the actual canvas rebinding. This method
        // only prepares the slot and checks that private chat is active.
        privateChatManager.resumeFromBackground();

        Logger.info("✅ [网络恢复] 私聊模式视频Canvas重建完成");
    }

    /**
     * Ends PK protection and zeroes lastActionTime. Zeroing also disables the 300 ms guard in
     * setPlayMode2 that ignores a quick reset to mode 0. setPlayModeAndClear calls this before
     * setting a mode.
     */
    public void clearCooldownProtection(String reason) {
        Logger.warn("PKV2-FIX: [PlayerManager] " + "🔓 清除冷却期保护 - 原因: " + reason);
        synchronized (lock) {
            endProtection();
            lastActionTime = 0; // 重置时间，允许立即操作
            Logger.info("PKV2-FIX: [PlayerManager] " + "🔓 保护状态已清除");
        }
    }

    /**
     * 检查副频道是否处于活跃状态
     *
     * PK 模式（3、6）检查 ChannelManager 的副频道，RTMP 模式（4、5）检查副频道 RTMP 播放器。
     *
     * @return true = 副频道活跃, false = 副频道未激活
     */
    public boolean isSideChannelActive() {
        try {
            switch (playMode) {
                case 3:
                case 6:
                    return channelManager != null && channelManager.isSecondaryJoined();

                case 4:
                case 5:
                    // Only rtmpPlayer2 is consulted, never secondaryPlayer, so when enabled is set
                    // these modes read inactive unless an RtmpPlayer is also held. The cast throws
                    // for any other type, and the catch returns false.
                    boolean isActive = rtmpPlayer2 != null && ((RtmpPlayer) rtmpPlayer2).isPlaying();
                    Logger.debug("PKV2-D: [Native] RTMP副频道状态检查 - " +
                            "rtmpPlayer2存在: " + (rtmpPlayer2 != null) + ", 播放中: " + isActive);
                    return isActive;

                default:
                    return false;
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Native] 检查副频道状态异常", e);
            return false;
        }
    }

    public void setupRtcVideoOutput() {
        if (videoView == null) {
            Logger.warn("No video view bound, cannot setup RTC video output");
            return;
        }

        Logger.info("Setting up RTC video output after channel join, mode: " + playMode);

        // 同步房间ID与槽位映射
        VideoViewManager viewManager = VideoViewManager.getOrCreate(context);
        // The view's tag is the room id and the key of the room-to-slot map. An entry that is
        // missing or points elsewhere is rewritten to the main slot index, so later lookups
        // resolve to the slot now on screen.
        if (viewManager != null && videoView != null) {
            // 确保房间ID与槽位映射一致
            String currentRoomId = videoView.getTag();
            if (currentRoomId != null && !currentRoomId.isEmpty()) {
                Logger.info("🔄 当前房间ID: " + currentRoomId);
                Integer mappedSlot = viewManager.getRoomSlotMap().get(currentRoomId);

                // 验证映射一致性
                if (mappedSlot == null || mappedSlot != viewManager.getMainSlotIndex()) {
                    Logger.info("🔄 修复房间ID到槽位映射 - 房间: " + currentRoomId +
                            ", 映射槽位: " + mappedSlot + ", 当前槽位: " + viewManager.getMainSlotIndex());
                    // 确保我们使用主槽位
                    viewManager.getRoomSlotMap().put(currentRoomId, viewManager.getMainSlotIndex());
                    Logger.info("🔄 已更新房间ID到槽位映射: " + currentRoomId + " -> " + viewManager.getMainSlotIndex());
                }

                // PK 模式下确保副槽位可见
                if (isPkMode(playMode)) {
                    // PK modes need the sub slot visible and in the right-half layout before the
                    // bind below; otherwise the second stream would render into a hidden slot.
                    VideoViewSlot subSlot = viewManager.getSubSlotChecked();
                    if (subSlot != null) {
                        subSlot.setVisible2(true);
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
                        Logger.info("🔄 已确保副槽位可见并设置布局模式");
                    }
                }
            } else {
                Logger.warn("🔄 当前VideoView的房间ID为空，跳过槽位同步");
            }
        }

        // Only modes with an RTC canvas bind here. Modes 0, 2 and 5 reach the warning because they
        // have no RTC canvas to set up, and mode 8 is skipped because it uses the local preview
        // canvas.
        switch (playMode) {
            case 1:
                configureSingleRtcOutput();
                break;
            case 3:
                bindRtcViews();
                break;
            case 4:
                setupMixedRtcOutput();
                break;
            case 6:
                // RTMP+RTC模式，主频道需要RTC渲染
                setupRtmpRtcOutput();
                break;
            case 7:
                // 主播私聊模式，需要重新绑定视频Canvas
                rebindPrivateChatCanvas();
                break;
            case 8:
                // 本地预览模式不需要RTC渲染
                Logger.debug("PKV2-I: [PlayerManager] LOCAL_PREVIEW模式跳过RTC输出设置");
                break;
            default:
                Logger.warn("Unsupported play mode for RTC setup: " + playMode);
                break;
        }
    }

    /**
     * 房间切换时清空副频道目标 UID 与待决状态
     *
     * @param oldRoomId 旧房间号
     * @param newRoomId 新房间号
     */
    public synchronized void onRoomSwitch(int oldRoomId, int newRoomId) {
        // Synchronized on the instance, not on lock. This is the same monitor used by
        // getDstTargetRemoteUid2 and by the dstTargetRemoteUid writes in
        // updateRtcSecondaryChannel. updateCurrentRoomId calls it only when the room id actually
        // changes.
        Logger.info("PKV2-ROOM: [PlayerManager] " + "🧹 [房间切换] 清空副频道目标UID: " + this.dstTargetRemoteUid
                + "（pending: " + this.playState + "），房间 " + oldRoomId + " → " + newRoomId);
        dstTargetRemoteUid = 0;
        playState = 0;
    }

    public final boolean isSingleChannelMode(int playMode) {
        // Single-stream live modes are 1 and 2. Modes 7 and 8 do not count, so isPkToNormal and
        // isBothSingleChannel ignore them.
        return playMode == 1 ||
                playMode == 2;
    }

    /**
     * RTMP+RTC模式下配置RTC视频输出到右侧TextureView1 (mode 6)
     */
    public final void setupRtmpRtcOutput() {
        // Binds the RTC video of mainUid to the main TextureView for mode 6. A null view or a null
        // manager returns early without scheduling a retry.
        Logger.info("🔥 设置RTMP+RTC模式的RTC视频输出");
        if (videoView == null) {
            Logger.warn("🔥 VideoView为null，无法设置RTC视频输出");
            return;
        }

        if (channelManager == null) {
            Logger.warn("🔥 ChannelManager为null，无法设置RTC视频输出");
            return;
        }

        // 在RTMP+RTC模式下，主频道RTC内容显示在右侧TextureView1
        if (videoView.getMainTextureView() != null) {
            Logger.info("🔥 绑定RTC视频到右侧TextureView1，目标UID: " + mainUid);
            getChannelManager().bindRemoteVideo(videoView.getMainTextureView(), true, mainUid);
            Logger.info("✅ RTMP+RTC模式RTC视频输出配置完成 - UID: " + mainUid);
        } else {
            Logger.warn("❌ RTMP+RTC模式RTC视频输出配置失败 - TextureView1为null");
        }
    }

    /**
     * 清除所有目标 UID
     */
    public void clearTargetUids() {
        // Clears both target UIDs and playState, but not remoteVideoSet or bindState;
        // resetRemoteVideoState handles those two.
        Logger.info("PKV2-I: [PlayerManager] " + "🧹 清除所有目标 UID");
        mainUid = 0;
        dstTargetRemoteUid = 0;
        playState = 0;
    }

    /**
     * 新旧模式是否都是单频道模式
     */
    public final boolean isBothSingleChannel(int oldMode, int newMode) {
        // True for 1 to 1, 1 to 2, 2 to 1 and 2 to 2. switchMode treats these as needing no
        // cleanup.
        return isSingleChannelMode(oldMode) && isSingleChannelMode(newMode);
    }

    /**
     * 重连后仅重绑副频道画布（PK），不触碰主频道
     */
    public final void rebindSideChannel() {
        // Used after a reconnect when the main canvas is unchanged. An unavailable sub surface is
        // skipped; no retry and no pending UID are recorded.
        if (null != channelManager && null != videoView) {
            TextureView subView = videoView.getSubTextureView();
            // 仅在 TextureView 可用时绑定
            if (subView != null && subView.isAvailable()) {
                getChannelManager().bindRemoteVideo(subView, false, this.dstTargetRemoteUid);
                Logger.info("PKV2-I: [PlayerManager] 🔄 重连后仅重绑副频道 uid=" + this.dstTargetRemoteUid);
            } else {
                Logger.warn("PKV2-W: [PlayerManager] 🔄 副频道TextureView不可用，跳过重绑");
            }
        }
    }

    /**
     * 配置 ChannelManager 播放模式；PK 保护期（3 秒）内拒绝切到非 PK 模式，playMode=0 时强制解除保护
     */
    public final void configureChannelPlayMode(int playMode) {
        synchronized (lock) {
            // Mode 0 ends protection unconditionally, so a full reset cannot be blocked by the PK
            // window.
            if (playMode == 0 && pkProtecting) {
                // playMode=0 时强制清理PK保护机制
                Logger.info("PKV2-PROTECT: [PlayerManager] " + "configureChannelManager playMode=0重置，强制清理PK保护机制 - 会话ID: " + sessionId);
                endProtection();

            } else {
                // 检查PK保护状态，防止在保护期内切到非PK模式
                if (pkProtecting && !isPkMode(playMode)) {
                    // Requests for another PK mode pass freely; only non-PK modes are measured
                    // against the window. A start time later than now, for example after a
                    // wall-clock change, ends protection instead of blocking.
                    long now = System.currentTimeMillis();

                    // 检测时间戳异常
                    if (protectStartTime > now) {
                        Logger.error("PKV2-PROTECT: [PlayerManager] 检测到时间戳异常！"
                                + "开始时间 " + protectStartTime + " > 当前时间 " + now
                                + ", 强制重置保护状态");
                        endProtection();
                        // 继续执行配置，不再拒绝
                    } else {
                        long elapsed = now - protectStartTime;

                        // Example: protection began at t=10000 and mode 1 is requested at t=11500.
                        // Elapsed is 1500, under 3000, so the call returns without touching
                        // ChannelManager and logs 1500 ms remaining. At t=13200 the window has
                        // passed, protection ends and the mode is applied.
                        if (elapsed < 3000L) {
                            // PK升级保护期内，限制对频道关系的修改
                            if (isPkMode(this.playMode) && (playMode == 1 || playMode == 2)) {
                                Logger.warn("PKV2-PROTECT: [PlayerManager] ⛔ PK升级保护期内，拒绝配置PK降级操作（" + this.playMode + " -> " + playMode + "），可能是旧事件导致 - 剩余保护时间: " + (3000L - elapsed) + "ms" + ", 会话ID: " + sessionId);
                            } else {
                                Logger.warn("PKV2-PROTECT: [PlayerManager] " + "PK升级保护期内，拒绝配置非PK模式 - 保护模式: " + this.pkProtectMode + ", 拒绝模式: " + playMode + ", 剩余保护时间: " + (3000L - elapsed) + "ms" + ", 会话ID: " + sessionId);
                            }
                            return;
                        }
                        // 保护期结束，自动解除，允许模式切换
                        Logger.info("PKV2-PROTECT: [PlayerManager] " + "PK升级保护期超时，自动解除保护 - 会话ID: " + sessionId);
                        endProtection();
                    }
                }
            }
        }
        // Runs outside the lock. getChannelManager may also store the singleton in the field.
        ChannelManager channelManager = getChannelManager();
        if (channelManager != null) {
            // 设置ChannelManager的播放模式
            Logger.info("🔧 配置ChannelManager播放模式: " + playMode);
            channelManager.setPlaybackMode(playMode);
        } else {
            Logger.warn("⚠️ ChannelManager不可用，无法配置播放模式");
        }


    }

    public final void sendViewBindEvent(PlayerVideoView pv) {
        Map<String, Object> info = new HashMap<>();
        // Size and position are included only when the wrapped view exists; otherwise the event
        // carries an empty info map.
        if (pv != null) {
            View view = pv.getView();
            if (view != null) {
                info.put("width", view.getWidth());
                info.put("height", view.getHeight());
                info.put("x", view.getX());
                info.put("y", view.getY());
            }
        }

        // 根据播放模式确定视图类型
        String viewType;
        // viewType is main for the single-view modes 1, 2 and 8, both for PK modes 3 to 6, and
        // unknown for modes 0 and 7.
        switch (playMode) {
            case 1:
            case 2:
            case 8:
                viewType = "main";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                viewType = "both";
                break;
            default:
                viewType = "unknown";
                break;
        }

        Logger.info("PKV2-I: [PlayerManager] " + "🎯 发送视图绑定完成事件 - playMode: " + playMode + ", viewType: " + viewType);

        EventManager eventManager = EventManager.getInstance();
        if (eventManager != null) {
            eventManager.notifyViewBindingComplete(playMode, viewType, info);
        }
    }

    public volatile int extraState = 0;

    // 播放器注册表
    public final Map players = new ConcurrentHashMap<>();

    /**
     * PK升级保护开始
     * 注册升级会话并设置保护状态
     *
     * @param mode 升级后的播放模式
     */
    public void beginPkProtection(int mode) {
        // Any earlier window is ended before the new one starts, so overlapping upgrades restart
        // the 3-second clock. Example: mode 4 at time 5000 produces sessionId PK_4_5000.
        synchronized (lock) {
            // 检查是否已经有升级在进行
            if (pkProtecting) {
                long timeSinceStart = System.currentTimeMillis() - protectStartTime;
                Logger.warn("PKV2-PROTECT: [PlayerManager] 检测到重叠的PK升级保护，先结束旧保护");
                Logger.warn("PKV2-PROTECT: [PlayerManager] 旧保护 - 模式: " + pkProtectMode +
                        ", 持续时长: " + timeSinceStart + "ms, 会话ID: " + sessionId);
                endProtection();
            }

            // 生成新的保护会话
            long currentTime = System.currentTimeMillis();
            sessionId = "PK_" + mode + "_" + currentTime;

            // 设置保护状态
            pkProtecting = true;
            pkProtectMode = mode;
            protectStartTime = currentTime;

            Logger.info("PKV2-PROTECT: [PlayerManager] 开始PK升级保护 - 保护模式: " + mode +
                    ", 保护期: 3000ms, 会话ID: " + sessionId +
                    ", 开始时间: " + protectStartTime);
        }
    }

    /**
     * 从RTMP URL中提取房间ID
     * URL格式: rtmp://domain/live/roomId 或 rtmp://domain/live/roomId?params
     * @param url RTMP流URL
     * @return 房间ID，提取失败返回0
     */
    public final int extractRoomIdFromUrl(String url) {
        try {
            if (url != null && !url.isEmpty() && url.contains("/live/")) {
                // 获取"/live/"之后的部分
                String[] parts = url.split("/live/");
                if (parts.length > 1) {
                    // 获取"?"之前的部分作为房间ID
                    String[] roomParts = parts[1].split("\\?");
                    if (roomParts.length > 0) {
                        return Integer.parseInt(roomParts[0]);
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("PKV2-W: [PlayerManager] Failed to extract room ID from URL: " +
                     Logger.mask(url) + " - " + e.getMessage());
        }
        return 0; // 提取失败返回0
    }

    /**
     * 强制TextureView重新布局
     */
    public final void forceRelayout(TextureView rtcTextureView) {
        // requestLayout asks for a new layout pass. 50 ms later, joinChannelWhenReady checks the
        // surface again and performs the join saved in channelInfo if the surface is now
        // available.
        Logger.info("🔥 主动触发TextureView重新布局");
        // 强制TextureView重新布局
        rtcTextureView.requestLayout();
        rtcTextureView.postDelayed(() -> joinChannelWhenReady(rtcTextureView), 50L);
    }

    /**
     * 主要播放接口 - 核心播放控制方法
     */
    public int startPlay(Map params) {
        // Return codes: 3 not initialized, 0 started or deferred, 2 invalid mode, 1 failure. Mode
        // 0 also ends at 1 after logging.
        if (!isInitialized()) {
            Logger.error("PlayerManager not initialized");
            return 3;
        }

        // 确保使用最新的playMode（从params中获取或使用当前的playMode）
        int actualPlayMode = this.playMode;

        // The params playMode is used only when it is an Integer; a Long or String value is
        // ignored and the stored mode applies.
        if (params != null && params.containsKey("playMode")) {
            Object paramsPlayModeObj = params.get("playMode");
            if (paramsPlayModeObj instanceof Integer) {
                int paramsPlayMode = (Integer) paramsPlayModeObj;
                int currentPlayMode = this.playMode;
                if (paramsPlayMode != currentPlayMode) {
                    // 当前为PK模式而参数要求单播模式：检查主频道是否已在播放
                    if (isPkMode(currentPlayMode) && (paramsPlayMode == 1 || paramsPlayMode == 2)) {
                        // A single-stream request while in PK is treated as a late event if the
                        // main stream already runs. Modes 3 and 4 check the RTC main channel, and
                        // modes 5 and 6 check the main RTMP player; if it plays, 0 is returned and
                        // nothing restarts. Otherwise the requested single mode replaces the PK
                        // mode.
                        int mode = this.playMode;
                        boolean mainPlaying;
                        if (mode != 5 && mode != 6) {
                            if (mode == 3 || mode == 4) {
                                ChannelManager rtcPlayer = getChannelManager();
                                if (rtcPlayer != null && rtcPlayer.isMainChannelActive()) {
                                    mainPlaying = true;
                                } else {
                                    mainPlaying = false;
                                }
                                Logger.info("🔍 主频道RTC播放器检查 - 频道已加入: " + mainPlaying);
                            } else {
                                mainPlaying = false;
                            }
                        } else {
                            Object rtmpPlayer = this.rtmpPlayer1;
                            if (rtmpPlayer instanceof RtmpPlayer || enabled && primaryPlayer != null) {
                                mainPlaying = isMainRtmpPlaying();
                                Logger.info("🔍 主频道RTMP播放器检查 - 存在: true, 正在播放: " + mainPlaying);
                            } else {
                                Logger.info("🔍 主频道RTMP播放器检查 - 存在: false");
                                mainPlaying = false;
                            }
                        }
                        if (mainPlaying) {
                            Logger.warn("🔥 拒绝PlayMode降级！currentPlayMode=" + this.playMode +
                                    " (PK模式), paramsPlayMode=" + paramsPlayMode + " (单播模式) - 这是延迟事件，保持PK模式");
                            Logger.info("🔥 智能升级场景检测：主频道已在播放，直接返回成功，不重新启动播放器");
                            return 0;
                        }
                        Logger.warn("🔥 检测到PK模式但主频道播放器未播放，这是首次启动，允许启动主频道播放器");
                        Logger.info("🔥 当前PlayMode=" + this.playMode + ", 参数PlayMode=" + paramsPlayMode +
                                ", 使用参数PlayMode启动主频道播放器");
                        this.playMode = paramsPlayMode;
                        actualPlayMode = paramsPlayMode;
                    } else if (this.playMode != 0 && paramsPlayMode == 0) {
                        // A request for mode 0 while a mode is set counts as stale. The stored
                        // mode is used and is not overwritten.
                        Logger.warn("🔥 检测到PlayMode不一致！currentPlayMode=" + this.playMode +
                                ", paramsPlayMode=" + paramsPlayMode +
                                "，paramsPlayMode=NONE可能是过时请求，使用currentPlayMode");
                        actualPlayMode = this.playMode;
                    } else {
                        // Any other mismatch adopts the requested mode, overwriting playMode
                        // before the dispatch below.
                        Logger.warn("🔥 检测到PlayMode不一致！currentPlayMode=" + this.playMode +
                                ", paramsPlayMode=" + paramsPlayMode + "，使用params中的值");
                        this.playMode = paramsPlayMode;
                        actualPlayMode = paramsPlayMode;
                    }
                }
            }
        }

        Logger.info("Starting play with mode: " + actualPlayMode + " (current: " + this.playMode + ")");

        // First-frame tracking restarts for each start, so the first frame of the new stream is
        // reported again.
        EventManager manager = eventManager;
        if (manager != null && manager.getFirstFrameManager() != null) {
            eventManager.getFirstFrameManager().reset();
        }

        // 确保房间ID已初始化
        setRoomFromMap(params);

        // When enabled and the mode has RTMP output, startPlay(int, Map) handles the start and the
        // switch below is skipped.
        if (enabled && hasRtmpOutput(actualPlayMode)) {
            return startPlay(actualPlayMode, params);
        }

        try {
            // 处理不同的播放模式
            switch (actualPlayMode) {
                // Mode 0 breaks out of the switch and returns 1, because no setPlayMode2 call has
                // chosen a mode yet.
                case 0:
                    Logger.error("PKV2-E: [PlayerManager] ❌ startPlay失败：playMode=NONE，需要先调用setPlayMode设置正确的播放模式");
                    Logger.error("PKV2-E: [PlayerManager] ❌ 这通常是由于房间切换时序问题导致的，Flutter端应该重试initializeBasicPlayback");
                    break;
                case 1:
                    return startSingleRtcPlay(params);
                case 2:
                    return startRtmpPlay(params);
                case 3:
                    return joinRtcChannels(params);
                case 4:
                    return startRtmpPlayer(params);
                case 5:
                    return startDualRtmpPlay(params);
                case 6:
                    return startRtmpRtcMixedPlayback(params);
                case 7:
                    return startPrivateChatPlay(params);
                case 8:
                    // 本地预览模式不需要startPlay，直接返回成功
                    Logger.info("PKV2-I: [PlayerManager] LOCAL_PREVIEW模式不需要startPlay");
                    return 0;
                default:
                    Logger.error("Invalid play mode: " + this.playMode);
                    return 2;
            }

            return 1;
        } catch (Exception e) {
            Logger.exception("Exception starting play", e);
            return 1;
        }
    }

    // UID管理
    public volatile long requestTime = 0L;
    /**
     * Target mode recorded by setPlayMode2 before cleanup or a smart switch; -1 means none.
     * finishCleanup applies it instead of leaving mode 0, and updateRtcSecondaryChannel accepts a
     * secondary RTC join when it is 3 or 6.
     */
    public int pendingMode = -1;         // 待设置的模式，-1 表示无
    /**
     * Room id set by updateCurrentRoomId. targetRoomId holds the previous room when a switch
     * starts, and verifyRoomId compares the two before finishCleanup resets anything.
     */
    public volatile int activeRoomId = 0;
    public volatile int targetRoomId = 0;
    public volatile boolean remoteVideoSet = false;
    public int lastFdCount = 0;

    /**
     * 标记主频道远程视频已设置
     */
    public void markMainRemoteVideoReady(int uid) {
        // Sets the same flags as a successful bind in onMainUserJoined, so a later
        // onMainUserJoined with this uid returns early.
        Logger.info("PKV2-I: [Native] ✅ 标记主频道远程视频已设置 - uid: " + uid);
        remoteVideoSet = true;
        bindState = uid;
    }

    /**
     * 结束清理
     * 区分"正常房间切换"和"setPlayMode触发的清理"：
     * - 正常房间切换：重置playMode到0，清零远程UID
     * - setPlayMode触发：应用待设置模式，保留远程UID
     */
    public final void finishCleanup() {
        // 房间ID验证，确保清理目标房间与当前房间一致
        if (!verifyRoomId(targetRoomId, "finishCleanup")) {
            // On a mismatch only roomSwitching is reset. A cleanup for a room other than the
            // active one therefore cannot wipe the mode of the current room.
            Logger.warn("🧹 [CLEANUP] 🛡️ 房间ID不匹配，跳过playMode重置");
            Logger.warn("🧹 [CLEANUP]   - 清理目标房间: " + targetRoomId);
            Logger.warn("🧹 [CLEANUP]   - 当前房间: " + activeRoomId);
            roomSwitching = false;
            return; // 保持当前状态，不重置任何东西
        }

        Logger.info("🧹 开始最终清理 - 当前模式: " + playMode + ", 待设置模式: " + pendingMode);
        Logger.info("🧹 [CLEANUP] 🏠 房间ID匹配检查通过：清理目标=" + targetRoomId + "，当前=" + activeRoomId);

        // 保护1：待设置模式为PK相关模式
        boolean hasPendingPKMode = false;
        // Three checks detect a move into or within PK: a pending PK mode; a PK current mode with
        // any pending mode; or an active side channel with a pending mode. Each later check runs
        // only when the earlier ones failed.
        if (pendingMode != -1) {
            if (pendingMode == 6 || pendingMode == 4 || pendingMode == 3 || pendingMode == 5) {
                hasPendingPKMode = true;
                Logger.info("🛡️ PK升级保护1: 检测到待设置PK模式 " + pendingMode);
            }
        }

        // 保护2：当前已处于PK相关模式且有待设置模式
        boolean isAlreadyInPKMode = false;
        if (!hasPendingPKMode && playMode > 0) {
            if (playMode == 6 || playMode == 4 || playMode == 3 || playMode == 5) {
                if (pendingMode != -1) {
                    isAlreadyInPKMode = true;
                    Logger.info("🛡️ PK升级保护2: 当前已处于PK模式且有待设置模式 " + playMode);
                }
            }
        }

        // 保护3：副频道活跃且有待设置模式
        boolean isPKRelatedConnection = false;
        if (!hasPendingPKMode && !isAlreadyInPKMode && pendingMode != -1 && isSideChannelActive()) {
            isPKRelatedConnection = true;
            Logger.info("🛡️ PK升级保护3: 检测到活跃副频道连接且有待设置模式，疑似PK升级");
        }

        int oldMode = playMode;

        // 检测到PK升级：应用pendingMode后跳过所有清理逻辑
        if (hasPendingPKMode || isAlreadyInPKMode || isPKRelatedConnection) {
            // The light path applies pendingMode (a pending 4 sets playMode and retryCount to 4
            // and pendingMode to -1), clears first-frame data and returns. It skips the event, the
            // view reset and the channel cleanup below.
            if (pendingMode != -1) {
                Logger.info("🛡️ PK升级保护：应用待设置模式 " + playMode + " -> " + pendingMode);
                playMode = retryCount = pendingMode;
                pendingMode = -1;
            } else {
                Logger.info("🛡️ PK升级保护：保持当前模式 " + playMode);
            }

            // 轻量清理：只清理首帧状态
            FirstFrameManager frameManager = FirstFrameManager.getInstance();
            if (frameManager != null) {
                frameManager.clearFramesOnly();
                Logger.info("🛡️ PK升级保护：已重置FirstFrameManager（clearFramesOnly，保留playMode）");
            }

            // 同时重置VideoViewManager的首帧状态
            if (videoViewManager != null) {
                Logger.info("🛡️ PK升级保护：也重置VideoViewSlot首帧状态（防止主频道卡封面）");
                videoViewManager.resetAllFirstFrameStates();
            }

            Logger.info("🛡️ PK升级保护：跳过事件发送和视图重置，直接返回");
            return;
        }

        // Normal path: the mode drops to 0 before the event and the view reset, so listeners and
        // the view see full-screen state. A pending mode is applied again at the end of this
        // method.
        Logger.info("🧹 正常房间切换，重置播放模式: " + oldMode + " -> 0");
        // 房间切换时重置播放模式为0（全屏状态）
        playMode = retryCount = 0;

        // 重置远程视频状态
        resetRemoteVideoState();

        // 通过 VideoViewManager 重置所有视频槽位的首帧状态
        if (videoViewManager != null) {
            Logger.info("🧹 重置所有视频槽位的首帧状态");
            videoViewManager.resetAllFirstFrameStates();
        }

        Logger.info("🧹 房间切换清理完成，保持切换标识供后续setPlayMode检测");
        // 发送统一事件
        if (oldMode != 0) { // 仅在模式实际改变时发送事件
            // The event is built here rather than through notifyPlayModeChanged, and it goes
            // through the EventManager singleton instead of the eventManager field.
            Map<String, Object> data = new HashMap<>();
            data.put("oldMode", oldMode);
            data.put("newMode", 0);
            data.put("timestamp", System.currentTimeMillis());
            Logger.info("EVENT: SEND_TO_FLUTTER data=" + data);
            EventManager.getInstance().dispatchEvent("onPlayModeChanged", data);
        }

        // 通知VideoView重置到全屏模式
        if (videoView != null) {
            Logger.info("🧹 通知VideoView重置到全屏模式");
            // setPlayMode(0) on the view and updateLayoutForFullScreen on its container together
            // remove any half-screen layout left over from PK.
            videoView.setPlayMode(0);

            // 强制重置PlayerLayoutContainer到全屏布局
            PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
            if (layoutContainer != null) {
                Logger.info("🧹 🔥 强制重置视图容器为全屏布局，清除PK布局残留");
                try {
                    layoutContainer.updateLayoutForFullScreen();
                    Logger.info("🧹 ✅ 视图容器布局已强制重置为全屏");
                } catch (Exception e) {
                    Logger.error("🧹 ❌ 强制重置视图容器布局失败", e);
                }
            } else {
                Logger.warn("🧹 ⚠️ PlayerLayoutContainer为null，无法强制重置布局");
            }
        }

        // 模式7/8切换中、副频道活跃或有待设置模式时保留远程UID
        boolean shouldClearTargetUid = true;
        // Target UIDs are kept when private chat or preview is pending, when a side channel is
        // active, or when any mode is pending, so they are still available when that mode is
        // applied. Only a plain switch clears them.
        if (pendingMode == 7 || pendingMode == 8) {
            shouldClearTargetUid = false;
            Logger.info("🛡️ 私聊模式切换中，保持targetUid - targetRemoteUid: " + mainUid + ", dstTargetRemoteUid: " + dstTargetRemoteUid + ", pendingMode: " + pendingMode);
        } else if (isSideChannelActive() || pendingMode != -1) {
            shouldClearTargetUid = false;
            Logger.info("🛡️ PK模式或升级中，保持targetUid - targetRemoteUid: " + mainUid + ", dstTargetRemoteUid: " + dstTargetRemoteUid);
        }

        if (shouldClearTargetUid) {
            Logger.info("🔥 正常房间切换，清零targetUid");
            mainUid = 0;
            dstTargetRemoteUid = 0;
        }

        // 房间切换时保留播放器实例
        Logger.info("🔥 保持播放器实例 - rtmpPlayer1: " + (rtmpPlayer1 != null ? "存在" : "null"));
        Logger.info("🔥 保持播放器实例 - rtmpPlayer2: " + (rtmpPlayer2 != null ? "存在" : "null"));

        // 清理FirstFrameManager
        FirstFrameManager frameMgr = FirstFrameManager.getInstance();
        // FirstFrameManager is fully reset here, unlike the light path above, which only clears
        // frames.
        if (frameMgr != null) {
            frameMgr.reset();
            frameMgr.setAnimating(false);
            Logger.info("PKV2-I: [PlayerManager] 重置FirstFrameManager动画状态为false");
        }

        // 清理动态播放器状态
        playerStates.clear();

        // 清理频道管理器状态
        ChannelManager channelManager = ChannelManager.getInstance();
        // playerStates was just emptied. updatePlayerState now ignores every id until
        // initRtcPlayer, initRtmpPlayer or startRtmpPlayer adds entries again. After that,
        // ChannelManager.clearOnChannelSwitch runs.
        if (channelManager != null) {
            channelManager.clearOnChannelSwitch();
        }

        // 清理EffectManager，100ms后重新连接
        EffectManager effectManager = EffectManager.getInstance();
        if (effectManager != null) {
            Logger.info("🧹 PlayerManager: 执行EffectManager清理，防止VAP视图父容器冲突");

            // 停止所有效果并清理状态
            effectManager.stopAllEffects();

            // Effects are stopped now and reattached 100 ms later through reconnectEffectManager,
            // which retries after 200 ms if the manager is not ready.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("🧹 PlayerManager: 房间切换后重新连接EffectManager");
                    reconnectEffectManager();
                }
            }, 100L);
        }

        // 布局重置由 Flutter 层统一管理
        Logger.info("PKV2-I: [ROOM_SWITCH] 🔥 房间切换清理，布局重置将由Flutter层统一管理");

        // 第二轮保护：检查待设置模式
        boolean shouldSkipCleanup = false;
        if (pendingMode != -1) {
            // 检查是否是PK相关模式
            boolean isPkRelated = (pendingMode == 6 || pendingMode == 4 || pendingMode == 3 || pendingMode == 5);

            if (isPkRelated) {
                Logger.info("🛡️ PK升级保护1: 检测到待设置PK模式 " + pendingMode);
                shouldSkipCleanup = true;
            }
            // 从模式1/2升级到PK相关模式
            if (playMode == 2 || playMode == 1) {
                if (isPkRelated) {
                    Logger.info("🛡️ PK升级保护2: 检测到单模式到PK升级 " + playMode + " -> " + pendingMode);
                    shouldSkipCleanup = true;
                }
            }
        }

        // 检查当前播放模式是否为PK相关模式
        if (!shouldSkipCleanup && playMode > 0) {
            if (playMode == 6 || playMode == 4 || playMode == 3 || playMode == 5) {
                Logger.info("🛡️ PK升级保护3: 当前已处于PK模式 " + playMode);
                shouldSkipCleanup = true;
            }
        }

        // 检测副频道连接状态
        if (!shouldSkipCleanup && isSideChannelActive()) {
            Logger.info("🛡️ PK升级保护4: 检测到活跃副频道连接，疑似PK升级");
            shouldSkipCleanup = true;
        }

        if (shouldSkipCleanup) {
            if (pendingMode != -1) {
                Logger.info("🛡️ PK升级保护：应用待设置模式 " + playMode + " -> " + pendingMode);
                playMode = retryCount = pendingMode;
                pendingMode = -1;
            } else {
                Logger.info("🛡️ PK升级保护：保持当前模式 " + playMode);
            }
            Logger.info("🛡️ PK升级保护：跳过ChannelManager清理和布局重置，直接返回");
            return;
        }

        // 无待设置模式时重置playMode，否则应用待设置模式
        int finalModeAtEnd = playMode;
        // With no pending mode the result is mode 0; otherwise the pending mode is applied and
        // cleared. Example: setPlayMode2(7) from mode 2 stores pendingMode 7, the reset above sets
        // 0, and this step restores 7.
        if (pendingMode == -1) {
            Logger.info("🧹 真正的房间切换清理，重置播放模式: " + finalModeAtEnd + " -> 0");
            retryCount = playMode = 0;
            Logger.info("PKV2-I: [ROOM_SWITCH] Cleanup completed - PlayMode reset to " + playMode);
        } else {
            Logger.info("🧹 setPlayMode触发的清理，保持目标模式: " + finalModeAtEnd + " -> " + pendingMode);
            retryCount = playMode = pendingMode;
            pendingMode = -1;
            Logger.info("PKV2-I: [ROOM_SWITCH] Cleanup completed - PlayMode preserved as " + playMode);
        }

        Logger.info("🧹 房间切换清理完成，播放模式已处理");
    }

    /**
     * 开始播放 - 按模式分发
     */
    public final int startPlay(int playMode, Map<String, Object> parameters) {

        // SellyBootstrap.init is called on every start with the stored vhost, app name and
        // statusText, which holds sellyProxyAddress from initialize. A false result returns 3
        // before any player is touched.
        if (!SellyBootstrap.init(context, sellyVHost, sellyAppName, statusText)) {
            return 3; // 启动参数提交失败
        }

        try {
            return switch (playMode) {
                // Mode 2 starts only the main RTMP stream.
                case 2 -> startRtmpPlayer(parameters, true);
                // Mode 6 starts the main RTMP stream first. The RTC secondary is joined now only
                // if dstChannelId and dstToken are both present; otherwise 0 is returned and
                // updateRtcSecondaryChannel can add it later. The uid argument is the local UID
                // for that join.
                case 6 -> {
                    int rtmpResult = startRtmpPlayer(parameters, true);
                    if (rtmpResult != 0) {
                        yield rtmpResult;
                    }

                    String dstChannelId = getString(parameters, "dstChannelId");
                    String dstToken = getString(parameters, "dstToken");
                    if (!dstChannelId.isEmpty() && !dstToken.isEmpty()) {
                        yield updateRtcSecondaryChannel(
                                dstChannelId,
                                dstToken,
                                getInt(parameters, "dstTargetUid"),
                                getInt(parameters, "uid"));
                    } else {
                        Logger.info("PKV2-I: [Selly] RTMP_RTC 等待副频道 RTC 参数");
                        yield 0;
                    }
                }
                // Mode 5 plays the secondary RTMP stream only when dstRtmpUrl or rtmpUrl2 is
                // present. A missing secondary URL still returns 0 once the main stream has
                // started.
                case 5 -> {
                    int rtmpResult = startRtmpPlayer(parameters, true);
                    if (rtmpResult != 0) {
                        yield rtmpResult;
                    }
                    String dstRtmpUrl = getSecondaryPlayUrl(parameters);
                    if (dstRtmpUrl.isEmpty()) {
                        yield 0;
                    } else {
                        yield startRtmpPlayer(parameters, false);
                    }
                }
                // Mode 4 joins the main RTC channel through startSingleRtcPlay, then starts the
                // secondary RTMP stream if a URL is given. A deferred RTC join (surface not ready)
                // also returns 0, so the RTMP half still starts.
                case 4 -> {
                    int rtcResult = startSingleRtcPlay(parameters);
                    if (rtcResult != 0) {
                        yield rtcResult;
                    }
                    String dstRtmpUrl = getSecondaryPlayUrl(parameters);
                    if (dstRtmpUrl.isEmpty()) {
                        yield 0;
                    } else {
                        yield startRtmpPlayer(parameters, false);
                    }
                }
                // startPlay(Map) sends only modes 2, 4, 5 and 6 here; a direct call with another
                // mode gets 2.
                default -> 2; // 参数无效
            };
        } catch (Exception e) {
            Logger.error("PKV2-E: [Selly] startPlay异常", e);
            return 1; // 未知错误
        }
    }

    /**
     * 强制清理所有资源，并在100ms后记录FD清理结果
     */
    public final void forceCleanupAllResources() {
        // Called by monitorFileDescriptors above 25000 descriptors. It stops playback, forces both
        // channels closed and destroys them, releases the view manager, requests garbage
        // collection and finalization, then logs the descriptor difference 100 ms later on
        // mainHandler.
        Logger.info("PKV2-FD: === 开始强制清理所有资源 ===");
        int fdCountBefore = getOpenFdCount();
        Logger.info("PKV2-FD: 清理前FD数量: " + fdCountBefore);
        try {
            Logger.info("PKV2-FD: 1. 停止所有播放...");
            stopPlay();
            Logger.info("PKV2-FD: 2. 清理频道连接...");
            ChannelManager manager = getChannelManager();
            if (manager != null) {
                try {
                    manager.forceLeaveAllChannels();
                    manager.destroyAll();
                } catch (Exception e) {
                    Logger.warn("PKV2-FD: 清理频道连接异常: " + e.getMessage());
                }
            }
            Logger.info("PKV2-FD: 3. 清理视图管理器...");
            VideoViewManager viewManager = videoViewManager;
            if (viewManager != null) {
                try {
                    viewManager.release();
                } catch (Exception e) {
                    Logger.warn("PKV2-FD: 清理视图管理器异常: " + e.getMessage());
                }
            }
            Logger.info("PKV2-FD: 4. 触发GC...");
            System.gc();
            System.runFinalization();
            mainHandler.postDelayed(() -> logFdCleanupResult(fdCountBefore), 100L);
        } catch (Exception e) {
            Logger.error("PKV2-FD: 强制清理异常: " + e.getMessage());
        }
    }

    /**
     * 开始私聊模式播放
     */
    public final int startPrivateChatPlay(Map<String, Object> parameters) {
        // Delegates to PrivateChatController.startPrivateChat and returns its code; 3 means the
        // controller singleton was unavailable.
        Logger.info("🔥 开始私聊播放");

        PrivateChatController privateChatController = PrivateChatController.getInstance();
        if (privateChatController == null) {
            Logger.error("❌ PrivateChatManager未初始化");
            return 3; // 启动参数提交失败
        }

        return privateChatController.startPrivateChat(parameters);
    }

    /**
     * 强制停止所有 RTMP 播放器
     */
    public void forceStopAllRtmpPlayers() {
        // Ends SellyPlayer sessions and stops RtmpPlayer instances without releasing them and
        // without changing playMode or playerStates.
        Logger.warn("PKV2-FIX: [PlayerManager] 🔥 强制停止所有 RTMP 播放器");
        try {
            SellyPlayer primary = primaryPlayer;
            if (primary != null) {
                primary.stopSession();
            }
            SellyPlayer secondary = secondaryPlayer;
            if (secondary != null) {
                secondary.stopSession();
            }
            Object player1 = rtmpPlayer1;
            if (player1 instanceof RtmpPlayer) {
                ((RtmpPlayer) player1).stop();
                Logger.info("PKV2-FIX: [PlayerManager] 已停止主 RTMP 播放器");
            }
            Object player2 = rtmpPlayer2;
            if (player2 instanceof RtmpPlayer) {
                ((RtmpPlayer) player2).stop();
                Logger.info("PKV2-FIX: [PlayerManager] 已停止副 RTMP 播放器");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] 强制停止 RTMP 播放器异常: " + e.getMessage());
        }
    }

    /**
     * 静音或取消静音所有播放器（RTC 频道及 RTMP 播放器）
     */
    public final void muteAllPlayers(boolean muted) {
        // Unlike setAllRtmpPlayersMuted, this also mutes every remote audio stream on the RTC
        // engine. cleanupForRoomSwitch uses it in PK modes instead of stopping players.
        Logger.info("PKV2-FIX: [PlayerManager] 静音所有播放器: muted=" + muted);
        ChannelManager manager = ChannelManager.getInstance();
        if (manager != null) {
            Logger.info("PKV2-FIX: [PlayerManager] 静音RTC频道");
            if (manager.getEngine() != null) {
                manager.getEngine().muteAllRemoteAudioStreams(muted);
            }
        }
        SellyPlayer primary = primaryPlayer;
        if (primary != null) {
            primary.setMuted(muted);
        }
        SellyPlayer secondary = secondaryPlayer;
        if (secondary != null) {
            secondary.setMuted(muted);
        }
        if (rtmpPlayer1 instanceof RtmpPlayer) {
            Logger.info("PKV2-FIX: [PlayerManager] 静音RTMP播放器1");
            ((RtmpPlayer) rtmpPlayer1).setMuted(muted);
        }
        if (rtmpPlayer2 instanceof RtmpPlayer) {
            Logger.info("PKV2-FIX: [PlayerManager] 静音RTMP播放器2");
            ((RtmpPlayer) rtmpPlayer2).setMuted(muted);
        }
        Logger.info("PKV2-FIX: [PlayerManager] 所有播放器已" + (muted ? "静音" : "取消静音"));
    }

    /**
     * Set when updateRtcSecondaryChannel begins a join, and left true after a successful join. It
     * is cleared on failure, on -17, on exceptions, by resetJoiningSecondaryFlag and by
     * forceStopSecondaryChannel.
     */
    public volatile boolean isJoiningSecondaryChannel = false;
    public volatile int counter = 0;

    public final int joinRtcChannels(Map<String, Object> args) {
        // Values are cast directly, so a uid sent as a Long, or a non-String token, throws
        // ClassCastException, which startPlay(Map) reports as 1. targetUid and dstTargetUid
        // default to 0 when absent.
        String channelId = (String) args.get("channelId");
        String token = (String) args.get("token");
        Integer uid = (Integer) args.get("uid");
        Integer targetUid = (Integer) args.get("targetUid");
        String role = (String) args.get("role");

        // 双频道参数
        String dstChannelId = (String) args.get("dstChannelId");
        String dstToken = (String) args.get("dstToken");
        Integer dstTargetUid = (Integer) args.get("dstTargetUid");
        String dstRole = (String) args.get("dstRole");

        if (channelId == null || token == null || uid == null) {
            Logger.error("Missing main channel parameters");
            return 2;
        }

        this.mainUid = targetUid != null ? targetUid : 0;  // 主频道远端主播UID
        this.dstTargetRemoteUid = dstTargetUid != null ? dstTargetUid : 0;  // 副频道远端主播UID

        Logger.info("🔥 RTC+RTC模式参数解析：");
        Logger.info("🔥 主频道 - channelId: " + channelId + ", targetUid: " + this.mainUid);
        Logger.info("🔥 副频道 - channelId: " + dstChannelId + ", targetUid: " + this.dstTargetRemoteUid);

        ClientRole mainRole = parseRole(role, "audience");
        Logger.info("🎭 Main channel role: " + mainRole);

        ChannelManager cm = channelManager;
        if (cm == null) {
            cm = ChannelManager.getInstance();
        }

        if (cm == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }

        // The main join comes first. A secondary failure is only logged, so the call can return 0
        // with only the main channel joined.
        int mainResult = cm.joinMainChannel(channelId, token, uid, mainRole);

        // A result of -17 is handled like success and the flow continues to the secondary channel.
        // Any other non-zero code is returned at once.
        if (mainResult == 0) {
            Logger.info("✅ 主频道加入成功");
        } else if (mainResult == -17) {
            // 错误-17：主频道可能已经连接，继续流程
            Logger.warn("⚠️ 主频道加入被拒绝(-17)，可能已经连接，尝试继续流程");
            Logger.warn("⚠️ 这通常发生在1->3升级时Agora SDK状态与Java对象状态不同步");
        } else {
            Logger.error("❌ Failed to join main channel: " + mainResult);
            return mainResult;
        }

        // 有副频道参数时加入副频道
        if (dstChannelId != null && dstToken != null) {
            Logger.info("🔥 副频道 - channelId: " + dstChannelId + ", targetUid: " + (dstTargetUid != null ? dstTargetUid : 0));

            // 副频道已加入同一房间时跳过重复加入
            if (cm.isSecondaryJoined() && dstChannelId.equals(cm.getSecondaryChannelId())) {
                // A repeat request for the secondary channel already joined is skipped. A
                // different channel id goes through joinSecondaryChannel again.
                Logger.info("🚫 副频道已加入相同房间 " + dstChannelId + "，跳过重复加入");
                Logger.info("✅ 双RTC频道已连接，主频道: " + channelId + "，副频道: " + dstChannelId);
            } else {
                ClientRole dstRoleParsed = parseRole(dstRole, "audience");
                Logger.info("🎭 Secondary channel role: " + dstRoleParsed);
                // The secondary join reuses the local uid of the main join, and its role defaults
                // to audience when dstRole is null.
                int dstResult = cm.joinSecondaryChannel(dstChannelId, dstToken, uid, dstRoleParsed);

                if (dstResult == 0) {
                    Logger.info("✅ 双RTC频道加入成功，主频道: " + channelId + "，副频道: " + dstChannelId);
                } else {
                    // 降级处理：不阻塞主流程
                    Logger.warn("⚠️ Failed to join secondary channel: " + dstResult);
                }
            }
        } else {
            Logger.warn("⚠️ 缺少副频道参数，将只使用主频道");
        }

        // Marked PLAYING once the join calls are accepted, before any remote frame arrives. The
        // update is ignored if initRtcPlayer has not registered rtc_player.
        updatePlayerState("rtc_player", LifecycleState.PLAYING);
        return 0;
    }

    /**
     * Mutes SellyPlayer and RtmpPlayer outputs only; RTC audio is left as it is.
     */
    public void setAllRtmpPlayersMuted(boolean muted) {
        Logger.info("PKV2-I: [PlayerManager] " + (muted ? "🔇 静音" : "🔊 取消静音") + " 所有 RTMP 播放器");

        try {
            if (primaryPlayer != null) {
                primaryPlayer.setMuted(muted);
            }
            if (secondaryPlayer != null) {
                secondaryPlayer.setMuted(muted);
            }

            if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
                ((RtmpPlayer) rtmpPlayer1).setMuted(muted);
            }
            if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
                ((RtmpPlayer) rtmpPlayer2).setMuted(muted);
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] 静音 RTMP 播放器异常: " + e.getMessage());
        }
    }

    /**
     * 强制停止副频道，不受保护期限制
     *
     * @return 0成功, 1失败
     */
    public int forceStopSecondaryChannel() {
        // Ignores PK protection and leaves playMode unchanged. A later setPlayMode2 call is
        // expected to lower the mode, as the final log notes.
        Logger.info("🔥 [PK快速结束修复] 强制停止副频道（不受保护期限制）");
        Logger.info("🔥 [PK快速结束修复] 当前playMode: " + playMode);
        
        try {
            // 1. 强制离开副频道RTC
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                // isSideChannelActive answers by the current mode. In modes 4 and 5 a playing
                // rtmpPlayer2 also triggers leaveSecondaryChannel, and outside modes 3 to 6 the
                // leave is skipped.
                boolean wasJoined = isSideChannelActive();
                Logger.info("🔥 [PK快速结束修复] 副频道RTC连接状态: " + (wasJoined ? "已连接" : "未连接"));
                
                if (wasJoined) {
                    Logger.info("🔥 [PK快速结束修复] 强制离开副频道RTC");
                    cm.leaveSecondaryChannel();
                } else {
                    Logger.info("🔥 [PK快速结束修复] 副频道RTC未连接，跳过离开操作");
                }
            } else {
                Logger.warn("🔥 [PK快速结束修复] ChannelManager为null，无法离开副频道");
            }
            
            // 2. 强制停止Selly RTMP副播放器
            if (secondaryPlayer != null) {
                Logger.info("🔥 [PK快速结束修复] 强制停止Selly RTMP副播放器");
                // The SellyPlayer is stopped and dropped, so the next secondary start in
                // startRtmpPlayer creates a fresh instance.
                secondaryPlayer.stopPlayer();
                secondaryPlayer = null;
                playerStates.remove("rtmp_player_2");
            }
            
            // 3. 强制停止RTMP副播放器
            if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
                Logger.info("🔥 [PK快速结束修复] 强制停止RTMP副播放器");
                ((RtmpPlayer) rtmpPlayer2).stop(true);
                rtmpPlayer2 = null;
                players.remove("rtmp_player_2");
                playerStates.remove("rtmp_player_2");
                Logger.info("🔥 [PK快速结束修复] RTMP副播放器已停止并清空(含players/playerStates)");
            } else {
                Logger.info("🔥 [PK快速结束修复] RTMP副播放器不存在或已清理");
            }
            
            // 4. 隐藏并清理副频道视图
            if (videoViewManager != null) {
                Logger.info("🔥 [PK快速结束修复] 清理副频道视图");
                VideoViewSlot subSlot = videoViewManager.getSubSlot();
                if (subSlot != null) {
                    Logger.info("🔥 [PK快速结束修复] 找到副频道槽位: " + subSlot.getSlotId());
                    // 先隐藏，再释放资源
                    subSlot.setVisible2(false);
                    subSlot.cleanup();
                    Logger.info("🔥 [PK快速结束修复] 副频道视图已清理（隐藏+资源释放）");
                } else {
                    Logger.warn("🔥 [PK快速结束修复] 未找到副频道槽位（可能非PK模式）");
                }
            } else {
                Logger.warn("🔥 [PK快速结束修复] VideoViewManager为null，无法清理视图");
            }
            
            // 5. 重置成员变量状态
            dstTargetRemoteUid = 0;
            // Clearing the join flag, the timestamp and the channel id lets the next
            // updateRtcSecondaryChannel call pass the duplicate check, even for the same channel.
            isJoiningSecondaryChannel = false;
            lastEventTime = 0L;
            currentRoomId = null;
            Logger.info("🔥 [PK快速结束修复] 副频道状态已重置");
            
            Logger.info("🔥 [PK快速结束修复] ✅ 副频道强制清理完成");
            Logger.info("🔥 [PK快速结束修复] 注意：playMode仍为 " + playMode + "，需要后续调用setPlayMode降级");
            return 0;  // SUCCESS
        } catch (Exception e) {
            Logger.errorWithCause("🔥 [PK快速结束修复] ❌ 强制停止副频道异常", e);
            return 1;  // FAILED
        }
    }

    /**
     * Mode 4 path when enabled is false: RTC main join first, then rtmpPlayer1 plays rtmpUrl or
     * url. The result is 0 when there is no URL, no rtmpPlayer1, or the RTMP start throws; only a
     * failed RTC join returns its own code.
     */
    public final int startRtmpPlayer(Map<String, Object> args) {
        int result = startSingleRtcPlay(args);
        if (result != 0) return result;

        String url = (String) args.get("rtmpUrl");
        if (url == null || url.isEmpty()) {
            url = (String) args.get("url");
            if (url != null && !url.isEmpty()) {
                Logger.info("🔥 [参数兼容] 从'url'参数获取RTMP URL");
            }
        }

        if (url == null) {
            return 0;
        }

        if (rtmpPlayer1 != null) {
            try {
                RtmpPlayer player = (RtmpPlayer) rtmpPlayer1;

                if (videoView != null && videoView.getMainFrame() != null) {
                    player.bindVideoView(videoView.getMainFrame());
                    Logger.info("✅ RTC+RTMP模式：RTMP视频输出绑定成功");
                } else {
                    Logger.warn("⚠️ RTC+RTMP模式：RTMP视频输出绑定失败");
                }

                player.play(url);

                updatePlayerState("rtmp_player_1", LifecycleState.PLAYING);
                Logger.info("✅ RTC+RTMP模式：RTMP播放启动成功");
            } catch (Exception e) {
                Logger.errorWithCause("❌ RTC+RTMP模式：RTMP播放启动失败", e);
                updatePlayerState("rtmp_player_1", LifecycleState.ERROR);
            }
        }

        return 0;
    }

    /**
     * Calls updateVideoLayout with forceUpdate true, which skips the mode checks and rebuilds the
     * slot layout. Its return code is discarded.
     */
    public void forceUpdateLayout(boolean isPKMode) {
        Logger.info("PKV2-I: [PlayerManager] 🔧 强制更新布局: usePKLayout=" + isPKMode);
        updateVideoLayout(isPKMode, true);
    }

    /**
     * Passes isPK as the muted flag to muteRtmpStream with uid 0. In RTMP_RTMP mode, uid 0 allows
     * only unmuting, so refreshLayout(false) unmutes both players and refreshLayout(true) changes
     * nothing there.
     */
    public void refreshLayout(boolean isPK) {
        muteRtmpStream(isPK, 0);
    }

    /**
     * Mode 6 path when enabled is false. rtmpPlayer1 is reset and unbound first. The RTMP stream
     * and the secondary RTC join are then attempted independently, and 0 is returned if either one
     * starts.
     */
    public final int startRtmpRtcMixedPlayback(Map<String, Object> args) {
        Logger.info("🔥 开始RTMP+RTC混合播放");

        if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
            Logger.info("🔥 清理主RTMP播放器之前的状态");
            ((RtmpPlayer) rtmpPlayer1).reset();
            ((RtmpPlayer) rtmpPlayer1).bindVideoView(null);
        }

        String rtmpUrl = (String) args.get("rtmpUrl");

        if (rtmpUrl == null || rtmpUrl.isEmpty()) {
            rtmpUrl = (String) args.get("url");
            if (rtmpUrl != null && !rtmpUrl.isEmpty()) {
                Logger.info("🔥 [参数兼容] 从'url'参数获取RTMP URL");
            }
        } else {
            Logger.info("🔥 从'rtmpUrl'参数获取RTMP URL");
        }

        String dstChannelId = (String) args.get("dstChannelId");
        String dstToken = (String) args.get("dstToken");
        Integer uid = (Integer) args.get("uid");
        Integer dstTargetUid = (Integer) args.get("dstTargetUid");
        String dstRole = (String) args.get("dstRole");

        Logger.info("🔥 RTMP+RTC参数解析：");
        Logger.info("🔥 RTMP URL: " + Logger.formatUrl(rtmpUrl));
        Logger.info("🔥 RTC频道ID: " + dstChannelId + ", Token: " + (dstToken != null ? "存在" : "null") + 
                 ", UID: " + uid + ", 目标UID: " + dstTargetUid);

        boolean rtmpSuccess = false;
        boolean rtcSuccess = false;

        if (rtmpUrl != null && rtmpPlayer1 != null) {
            try {
                RtmpPlayer player = (RtmpPlayer) rtmpPlayer1;

                PlayerVideoView currentVideoView = videoView;
                FrameLayout mainSlotView = null;

                if (currentVideoView != null) {
                    mainSlotView = currentVideoView.getMainFrame();
                    if (mainSlotView != null) {
                        Logger.info("🔥 视图绑定：从currentVideoView获取成功");
                    }
                }

                // The frame is looked up first from the bound view, then from the main slot's
                // cloud view, then once more from the view after a 50 ms Thread.sleep that blocks
                // the calling thread. An interrupt restores the interrupt flag and skips that last
                // lookup.
                if (mainSlotView == null) {
                    Logger.warn("🔥 视图绑定：currentVideoView.getRtmpCloudView()为null，尝试从VideoViewManager获取");
                    VideoViewManager manager = VideoViewManager.getOrCreate(context);
                    if (manager != null) {
                        VideoViewSlot mainSlot = manager.getMainSlot();
                        if (mainSlot != null) {
                            mainSlotView = mainSlot.getCloudVideoView();
                            if (mainSlotView != null) {
                                Logger.info("🔥 视图绑定：从VideoViewManager主槽位获取成功");
                            }
                        }
                    }
                }

                if (mainSlotView == null) {
                    Logger.warn("🔥 视图绑定：主槽位也为null，等待50ms后重试...");
                    try {
                        Thread.sleep(50);
                        currentVideoView = videoView;
                        if (currentVideoView != null) {
                            mainSlotView = currentVideoView.getMainFrame();
                            if (mainSlotView != null) {
                                Logger.info("🔥 视图绑定：延迟后从currentVideoView获取成功");
                            }
                        }
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }

                if (mainSlotView != null) {
                    player.bindVideoView(mainSlotView);
                    Logger.info("🔥 RTMP播放器视频输出绑定成功");
                } else {
                    Logger.error("🔥 RTMP播放器视频输出绑定失败 - 所有尝试均失败！");
                    Logger.error("🔥 这将导致画面无法显示，需要检查视图初始化时序");
                }

                // Playback starts even when no frame was found; the player then runs without a
                // bound view.
                player.play(rtmpUrl);

                updatePlayerState("rtmp_player_1", LifecycleState.PLAYING);
                rtmpSuccess = true;
                Logger.info("🔥 RTMP播放器启动成功");
            } catch (Exception e) {
                Logger.errorWithCause("🔥 RTMP播放器启动失败", e);
                updatePlayerState("rtmp_player_1", LifecycleState.ERROR);
            }
        } else {
            Logger.warn("🔥 RTMP播放器跳过 - URL: " + (rtmpUrl != null) + ", Player: " + (rtmpPlayer1 != null));
        }

        if (dstChannelId != null && dstToken != null && uid != null) {
            try {
                // dstTargetRemoteUid is set before the join, so a later secondary bind targets
                // this user. channelManager is read from the field here; a null field throws
                // inside the try and marks rtc_player ERROR.
                dstTargetRemoteUid = dstTargetUid != null ? dstTargetUid : 0;

                ClientRole dstRoleParsed = parseRole(dstRole, "audience");
                Logger.info("🎭 RTC副频道角色: " + dstRoleParsed);

                int rtcResult = channelManager.joinSecondaryChannel(dstChannelId, dstToken, uid, dstRoleParsed);
                if (rtcResult == 0) {
                    updatePlayerState("rtc_player", LifecycleState.PLAYING);
                    rtcSuccess = true;
                    Logger.info("🔥 RTC副频道加入成功");
                } else if (rtcResult == -17) {
                    // 错误-17：副频道可能已经连接，按已连接处理
                    Logger.warn("⚠️ RTMP_RTC模式RTC副频道加入被拒绝(-17)，可能已经连接");
                    updatePlayerState("rtc_player", LifecycleState.PLAYING);
                    rtcSuccess = true;
                    Logger.info("🔥 -17错误但视为RTC副频道已连接");
                } else {
                    Logger.error("🔥 RTC副频道加入失败: " + rtcResult);
                    updatePlayerState("rtc_player", LifecycleState.ERROR);
                }
            } catch (Exception e) {
                Logger.errorWithCause("🔥 RTC副频道加入异常", e);
                updatePlayerState("rtc_player", LifecycleState.ERROR);
            }
        } else {
            Logger.warn("🔥 RTC频道跳过 - 参数不完整");
            Logger.warn("🔥 参数详情: channelId=" + dstChannelId + ", token=" + (dstToken != null ? "存在" : "null") + ", uid=" + uid);
            Logger.warn("🔥 原因分析: Flutter层副频道参数可能还没传递到Native层");
            Logger.warn("🔥 解决方案: 后续updateSecondaryChannel调用将补充副频道参数");
            if (playMode == 6) {
                Logger.info("🔥 已标记为RTMP+RTC模式，等待副频道参数通过updateSecondaryChannel补充");
            }
        }

        // Returns 1 only when both halves failed. Missing secondary parameters count as a failed
        // RTC half.
        if (!rtmpSuccess && !rtcSuccess) {
            Logger.error("🔥 RTMP+RTC混合播放全部失败");
            return 1;
        }

        Logger.info("🔥 RTMP+RTC混合播放启动完成 - RTMP: " + rtmpSuccess + ", RTC: " + rtcSuccess);
        return 0;
    }

    public int localUid = 0;

    /** Surface就绪后要执行的副频道 setupRemoteVideo UID（0=无pending） */
    public volatile int pendingSecondarySetupUid = 0;

    public volatile long lastSurfaceEventTime = 0L;

    public String currentChannelName = "";

    /**
     * 槽位索引
     */
    public volatile int slotIndex = 0;

    public volatile boolean inGame = false;

    /**
     * 房间切换时由上层代码调用，进行槽位轮转
     *
     * @param roomId 新房间ID
     * @param isNext 是否是下一房间（true=向下滑，false=向上滑）
     */
    public void onRoomSwitch(String roomId, boolean isNext) {
        // Called on a swipe to another room. The view manager is flagged and reset, the container
        // is forced to full screen before the slots rotate, and switchNextRoom or switchPrevRoom
        // then assigns roomId to a slot. playMode and the players are not touched here.
        Logger.info("PKV2-I: [PlayerManager] 🔄 通知房间切换: roomId=" + roomId + ", isNext=" + isNext);

        // 获取VideoViewManager
        VideoViewManager videoViewManager = getEffectRenderer();
        // getEffectRenderer returns the videoViewManager field, so nothing happens before
        // initialize has created it.
        if (videoViewManager != null) {
            // 设置房间切换标志
            videoViewManager.setRoomSwitching(true);

            // 重置VideoViewManager的状态
            videoViewManager.resetForRoomSwitch();

            // 先重置容器布局模式为SINGLE，再进行槽位轮转，避免新房间封面使用旧PK布局
            PlayerVideoView videoView = this.videoView;
            if (videoView != null) {
                PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
                if (layoutContainer != null) {
                    Logger.info("PKV2-FIX: [PlayerManager] 🔥 房间切换-立即重置容器布局模式为SINGLE");
                    Logger.info("PKV2-FIX: [PlayerManager]   - 修复前mCurrentMode: " + layoutContainer.getCurrentMode());

                    try {
                        // 立即重置容器布局
                        layoutContainer.updateLayoutForFullScreen();

                        Logger.info("PKV2-FIX: [PlayerManager] ✅ 容器布局已重置为全屏，避免新房间封面使用旧PK布局");
                        Logger.info("PKV2-FIX: [PlayerManager]   - 修复后mCurrentMode: " + layoutContainer.getCurrentMode());
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [PlayerManager] 重置容器布局失败: " + e.getMessage());
                    }
                } else {
                    Logger.warn("PKV2-W: [PlayerManager] ⚠️ PlayerLayoutContainer为null，无法重置布局");
                }
            } else {
                Logger.warn("PKV2-W: [PlayerManager] ⚠️ currentVideoView为null，无法重置容器布局");
            }

            if (isNext) {
                // 切换到下一个房间（向下滑）
                videoViewManager.switchNextRoom(roomId);
                Logger.info("PKV2-I: [PlayerManager] ✅ 槽位轮转(下一房间) - roomId=" + roomId);
            } else {
                // 切换到上一个房间（向上滑）
                videoViewManager.switchPrevRoom(roomId);
                Logger.info("PKV2-I: [PlayerManager] ✅ 槽位轮转(上一房间) - roomId=" + roomId);
            }
        } else {
            Logger.warn("PKV2-W: [PlayerManager] ⚠️ VideoViewManager为空，无法执行槽位轮转");
        }

        Logger.info("PKV2-I: [PlayerManager] ✅ 房间切换通知完成");
    }

    /**
     * 启动单流RTMP播放
     *
     * @param params 播放参数，包含url等
     * @return 错误码，0表示成功，1表示启动失败，2表示缺少url，3表示播放器初始化失败
     */
    public final int startRtmpPlay(Map params) {
        // 获取RTMP URL参数
        String url = (String) params.get("url");
        // Only the url key is read, unlike getPlayUrl, which also tries rtmpUrl and rtmpUrl1. A
        // null params map throws NullPointerException, which startPlay(Map) catches and reports as
        // 1.
        if (url == null) {
            Logger.error("Missing RTMP URL (url parameter)");
            Logger.error("Received params: " + Logger.describe(params));
            return 2;
        }

        // 检查RTMP播放器
        RtmpPlayer rtmpPlayer = (RtmpPlayer) rtmpPlayer1;
        // A missing player is created through initRtmpPlayer(1). With enabled true that call
        // creates nothing, so this path ends with code 3.
        if (rtmpPlayer == null) {
            Logger.warn("RTMP player not initialized, attempting to re-initialize...");
            // 尝试重新初始化
            initRtmpPlayer(1);

            rtmpPlayer = (RtmpPlayer) rtmpPlayer1;
            if (rtmpPlayer == null) {
                Logger.error("RTMP player re-initialization failed");
                return 3;
            } else {
                Logger.info("🔥 RTMP player re-initialization successful");
            }
        }

        Logger.info("🔥 单RTMP播放开始 - URL: " + Logger.maskUrl(url));

        // 检查视图是否可用
        if (videoView != null && videoView.getMainFrame() != null) {
            // The main frame becomes the output; without one the method returns 1 before playing.
            rtmpPlayer.setView(videoView.getMainFrame());
            Logger.info("✅ 使用 RTMP 视图进行播放");
        } else {
            Logger.error("❌ RTMP 视图不可用，无法设置视频输出");
            Logger.error("❌ currentVideoView: " + (videoView != null));
            return 1;
        }

        // 启动播放
        try {
            // State is set to CONNECTING rather than PLAYING, because play only sends the command.
            // isRtmpPlayerActive still counts it as active.
            rtmpPlayer.play(url);

            // 手动设置状态为连接中
            updatePlayerState("rtmp_player_1", PlayState.LifecycleState.CONNECTING);

            Logger.info("🔥 单RTMP播放命令发送成功");
            return 0;
        } catch (Exception e) {
            Logger.error("🔥 单RTMP播放启动失败", e);
            updatePlayerState("rtmp_player_1", PlayState.LifecycleState.ERROR);
            return 1;
        }
    }

    /**
     * 获取当前打开的文件描述符（FD）数量
     * 用于检测FD泄漏
     *
     * @return FD数量，-1表示获取失败
     */
    public int getOpenFdCount() {
        // Counts the entries of /proc/self/fd, one per descriptor open in this process. Returns -1
        // when the directory cannot be listed.
        try {
            File fdDir = new File("/proc/self/fd");
            File[] files = fdDir.listFiles();
            return files != null ? files.length : -1;
        } catch (Exception e) {
            Logger.warn("PKV2-FD: 获取FD数量失败: " + e.getMessage());
            return -1;
        }
    }

    /**
     * RTC重连成功回调
     * 同步当前房间与槽位的映射，PK模式下确保副槽位可见，然后在主线程恢复视频
     *
     * @param uid 用户ID
     */
    public void onChannelReconnected(int uid) {
        // Repairs the room-to-slot map and the PK sub-slot visibility synchronously, then posts
        // rebuildVideoAfterReconnect to the main looper so the canvases are rebuilt on the UI
        // thread. The uid argument is only logged.
        Logger.info("🔄 === 频道重连成功，强制重建视频画布 ===");
        Logger.info("🔄 UID: " + uid + ", PlayMode: " + playMode);

        VideoViewManager manager = VideoViewManager.getOrCreate(context);
        if (manager != null) {
            PlayerVideoView videoView = this.videoView;
            if (videoView != null) {
                // 检查当前VideoView的房间ID与槽位映射是否一致
                String currentRoomId = videoView.getTag();
                if (currentRoomId != null && !currentRoomId.isEmpty()) {
                    Logger.info("🔄 当前房间ID: ".concat(currentRoomId));

                    // A room id missing from the map, or mapped to another slot, is rewritten to
                    // the current main slot index.
                    Integer mappedSlot = (Integer) manager.getRoomSlotMap().get(currentRoomId);
                    if (mappedSlot == null || mappedSlot.intValue() != manager.getMainSlotIndex()) {
                        Logger.info("🔄 检测到房间ID和槽位映射不一致，重新同步 - 房间: " + currentRoomId + ", 映射槽位: " + mappedSlot
                                + ", 当前槽位: " + manager.getMainSlotIndex());
                        // 更新映射关系
                        manager.getRoomSlotMap().put(currentRoomId, manager.getMainSlotIndex());
                        Logger.info(
                                "🔄 已更新房间ID到槽位映射: " + currentRoomId + " -> " + manager.getMainSlotIndex());
                    }

                    // PK模式：恢复副画布
                    if (isPkMode(playMode)) {
                        VideoViewSlot subSlot = manager.getSubSlotChecked();
                        if (subSlot != null) {
                            // 确保副槽位可见
                            subSlot.setVisible2(true);
                            subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
                            Logger.info("🔄 已确保副槽位可见并设置布局模式");
                        }
                    }
                } else {
                    Logger.warn("🔄 当前VideoView的房间ID为空，跳过槽位同步");
                }
            }
        }

        // 在主线程恢复视频
        new Handler(Looper.getMainLooper()).post(() -> rebuildVideoAfterReconnect());
    }

    /**
     * 停止所有播放器
     */
    public final void stopPlayers() {
        // Stop outside a room switch: leaves both channels, ends SellyPlayer sessions and calls
        // stop(false) on each RtmpPlayer.
        stopAllPlayers(false); // 默认非房间切换
    }

    /**
     * 当前播放模式
     */
    public int getCurrentPlayMode() {
        return this.playMode;
    }

    /**
     * 主频道用户加入回调
     *
     * 当Native层检测到主频道目标用户加入时调用，设置主频道远程视频
     *
     * @param uid 用户ID
     */
    public void onMainUserJoined(int uid) {
        // The joined uid becomes mainUid, so later rebinds after a reconnect or a view change
        // target this user.
        Logger.info("PKV2-I: [Native] 主频道目标用户已加入，设置远程视频 - uid: " + uid);
        // 更新当前目标UID
        if (mainUid != uid) {
            Logger.info("PKV2-I: [Native] 更新targetRemoteUid: " + mainUid + " -> " + uid);
            mainUid = uid;
        }
        // 防抖：避免重复设置同一UID的远程视频画布
        if (remoteVideoSet && bindState == uid) {
            Logger.info("PKV2-I: [Native] ⏭️ 主频道远程视频已设置(uid=" + uid + ")，跳过重复调用");
            return;
        }
        // When the main TextureView is missing, the call returns silently. When it exists but has
        // no surface yet, retrySetRemoteVideo makes up to five tries 300 ms apart. A bind made by
        // those retries does not set remoteVideoSet, so a later call for the same uid binds again.
        PlayerVideoView playerView = videoView;
        if (playerView == null || playerView.getMainTextureView() == null) {
            return;
        }
        // 检查主频道TextureView是否就绪，未就绪则启动多次重试
        if (!videoView.getMainTextureView().isAvailable()) {
            Logger.warn("PKV2-W: [Native] 主频道TextureView仍未准备好，启动多次重试");
            retrySetRemoteVideo(uid, 0);
            return;
        }
        try {
            ChannelManager channel = getChannelManager();
            // Binding needs an active main channel. Without one, nothing is bound and no retry is
            // scheduled.
            if (channel != null && channel.isMainChannelActive()) {
                Logger.info("PKV2-I: [Native] 设置主频道远程视频 - targetUid: " + uid);
                channel.bindRemoteVideo(
                        videoView.getMainTextureView(), true, uid);
                Logger.info("PKV2-I: [Native] ✅ 主频道远程视频设置成功");
                // 标记已设置
                remoteVideoSet = true;
                bindState = uid;
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Native] 设置主频道远程视频失败", e);
        }
    }

    /**
     * 离开RTC频道并停止所有播放器
     *
     * @param isRoomSwitch 是否为房间切换
     */
    public final void stopAllPlayers(boolean isRoomSwitch) {
        // Order: secondary channel, main channel, SellyPlayer sessions, then RtmpPlayer stops.
        // isRoomSwitch reaches only RtmpPlayer.stop; the channels are left the same way in both
        // cases.
        ChannelManager channel = ChannelManager.getInstance();
        if (channel != null) {
            Logger.info("🛑 开始离开RTC频道");
            channel.leaveSecondaryChannel();
            channel.leaveMainChannel();
        } else {
            Logger.warn("🛑 ChannelManager 实例为空，跳过离开频道操作");
        }

        SellyPlayer mainPlayer = primaryPlayer;
        if (mainPlayer != null) {
            mainPlayer.stopSession();
        }
        SellyPlayer secondaryPlayer = this.secondaryPlayer;
        if (secondaryPlayer != null) {
            secondaryPlayer.stopSession();
        }

        Object player1 = this.rtmpPlayer1;
        if (player1 != null && player1 instanceof RtmpPlayer) {
            Logger.info("🛑 停止RTMP播放器1 (isRoomSwitch: " + isRoomSwitch + ")");
            ((RtmpPlayer) this.rtmpPlayer1).stop(isRoomSwitch);
        }
        Object player2 = this.rtmpPlayer2;
        if (player2 != null && player2 instanceof RtmpPlayer) {
            Logger.info("🛑 停止RTMP播放器2 (isRoomSwitch: " + isRoomSwitch + ")");
            ((RtmpPlayer) this.rtmpPlayer2).stop(isRoomSwitch);
        }
        Logger.debug("All players stopped (isRoomSwitch: " + isRoomSwitch + ")");
    }

    /**
     * 获取槽位索引
     */
    public int getSlotIndex() {
        return slotIndex;
    }

    /**
     * 是否游戏中（ChannelManager 据此拒绝远端音频恢复）；树中没有写入它的调用
     */
    public boolean isInGame() {
        return inGame;
    }

    /**
     * 副频道用户加入回调
     *
     * 当Native层检测到副频道目标用户加入时调用，设置副频道远程视频
     *
     * @param uid 用户ID
     */
    public void onSecondaryUserJoined(int uid) {
        Logger.info("PKV2-I: [Native] === 副频道用户加入回调 ===");
        Logger.info("PKV2-I: [Native] 用户UID: " + uid);
        Logger.info("PKV2-I: [Native] 期望UID: " + getDstTargetRemoteUid2());

        VideoViewManager manager = VideoViewManager.getOrCreate(context);
        Logger.info("PKV2-I: [Native] VideoViewManager: " + (manager != null ? "✅存在" : "❌为空"));

        if (manager != null) {
            VideoViewSlot subSlot = manager.getSubSlotChecked();
            Logger.info("PKV2-I: [Native] SubSlot: "
                    + (subSlot != null ? "✅" + subSlot.getSlotId() : "❌为空"));

            if (subSlot != null) {
                TextureView textureView = subSlot.getTextureView();
                Logger.info("PKV2-I: [Native] TextureView: " + (textureView != null ? "✅存在" : "❌为空"));

                if (textureView != null) {
                    Logger.info("PKV2-I: [Native] TextureView hashCode: " + Integer.toHexString(textureView.hashCode()));
                    Logger.info("PKV2-I: [Native] TextureView.isAvailable(): " + textureView.isAvailable());
                    Logger.info("PKV2-I: [Native] TextureView Size: " + textureView.getWidth() + "x" + textureView.getHeight());

                    // 检查副频道TextureView是否就绪
                    if (!textureView.isAvailable()) {
                        // Without a surface, the uid is parked in pendingSecondarySetupUid, and
                        // onSurfaceReady(false, ...) binds it once the sub surface is available. A
                        // later call overwrites the parked uid.
                        Logger.warn("PKV2-W: [Native] 副频道TextureView未准备好，保存pending UID等待Surface就绪");
                        pendingSecondarySetupUid = uid;
                        Logger.info("PKV2-I: [Native] 📌 pendingSecondarySetupUid=" + uid + "，等待onSurfaceReady事件");
                        return;
                    }

                    try {
                        ChannelManager channel = getChannelManager();
                        // The bind requires isSideChannelActive, which answers by mode. The uid
                        // argument is bound even if it differs from dstTargetRemoteUid.
                        if (isSideChannelActive()) {
                            Logger.info("PKV2-I: [Native] 🔥 设置副频道远程视频 - targetUid: " + uid
                                    + ", slotId: " + subSlot.getSlotId());
                            channel.bindRemoteVideo(textureView, false, uid);
                            pendingSecondarySetupUid = 0; // 成功后清除pending
                            Logger.info("PKV2-I: [Native] ✅ 副频道远程视频设置成功");
                        } else {
                            Logger.warn("PKV2-W: [Native] 副频道未连接，无法设置远程视频");
                        }
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [Native] 设置副频道远程视频失败", e);
                    }
                } else {
                    Logger.warn("PKV2-W: [Native] TextureView为空，无法设置远程视频");
                }
            } else {
                Logger.warn("PKV2-W: [Native] 无法获取副频道槽位");
            }
        } else {
            Logger.warn("PKV2-W: [Native] VideoViewManager未初始化");
        }
    }

    /**
     * 停止播放：私聊模式下先停止私聊，然后停止所有播放器并重置播放模式
     *
     * @return 0表示成功，1表示失败
     */
    public int stopPlay() {
        // Stops private chat first when in mode 7, then stops all players, marks each registered
        // player STOPPED and sets playMode to 0 directly. No onPlayModeChanged event is sent, the
        // view layout is unchanged, and pendingMode and PK protection are untouched.
        Logger.info("Stopping play");
        int startFdCount = getOpenFdCount();
        // Descriptor counts are compared only when the first count succeeded, which shows how many
        // descriptors the stop released.
        if (startFdCount > 0) {
            Logger.info("PKV2-FD: [stopPlay] 开始时FD数量: " + startFdCount);
        }
        try {
            if (playMode == 7) {
                Logger.info("🔥 检测到私聊模式，停止私聊");
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.stopPrivateChat();
                }
            }
            stopPlayers();
            // Every registered player moves to STOPPED, and each change sends an
            // onPlayerStateChanged event.
            for (String playerId : (Set<String>) playerStates.keySet()) {
                updatePlayerState(playerId, PlayState.LifecycleState.STOPPED);
            }
            Logger.info("PKV2-FIX: [stopPlay] 重置currentPlayMode: " + playMode + " -> 0");
            playMode = 0;
            if (startFdCount > 0) {
                int endFdCount = getOpenFdCount();
                Logger.info("PKV2-FD: [stopPlay] 结束时FD数量: " + endFdCount + " (变化: " + (endFdCount - startFdCount)
                        + ")");
            }
            return 0;
        } catch (Exception e) {
            Logger.error("Exception stopping play", e);
            return 1;
        }
    }

    /**
     * 获取当前视频视图
     */
    public PlayerVideoView getCurrentVideoView() {
        return videoView;
    }

    /**
     * Surface准备就绪回调
     */
    public void onSurfaceReady(boolean isMain, String slotId) {
        Logger.info("PKV2-I: [Native] Surface准备就绪 - " + (isMain ? "主频道" : "副频道") + ", slotId: " + slotId);

        // 执行Surface就绪后需要延迟的频道加入逻辑
        if (isMain && channelInfo != null) {
            // The saved join is taken and channelInfo is cleared before joining, so a second
            // surface callback or joinChannelWhenReady cannot join twice.
            Logger.info("🔥 Surface准备就绪，执行延迟的频道加入");
            ChannelInfo joinInfo = channelInfo;
            channelInfo = null; // 清空，防止重复加入

            ChannelManager channel = getChannelManager();
            if (channel != null) {
                int joinResult = channel.joinMainChannel(joinInfo.channelId,
                        joinInfo.token,
                        joinInfo.uid,
                        joinInfo.role);
                // Success and -17 both mark rtc_player PLAYING. Other codes are only logged, and
                // the cleared channelInfo is not restored.
                if (joinResult == 0) {
                    // 频道加入成功，更新状态
                    updatePlayerState("rtc_player", PlayState.LifecycleState.PLAYING);
                    Logger.info("🔥 延迟加入频道成功: " + joinInfo.channelId);
                } else if (joinResult == -17) {
                    // -17 可能表示频道已经连接，视为成功
                    Logger.warn("⚠️ 延迟频道加入被拒绝(-17)，可能已经连接");
                    updatePlayerState("rtc_player", PlayState.LifecycleState.PLAYING);
                    Logger.info("🔥 -17错误但视为延迟加入成功");
                } else {
                    Logger.error("🔥 延迟加入频道失败: " + joinResult);
                }
            }
        }

        // 副频道：处理pendingSecondarySetupUid
        // 当onSecondaryUserJoined被调用时Surface未就绪，保存UID等待Surface就绪后执行setupRemoteVideo
        if (!isMain && pendingSecondarySetupUid > 0) {
            // The pending uid is cleared before the bind, so a failed attempt is not retried by a
            // later surface event.
            int pendingUid = pendingSecondarySetupUid;
            pendingSecondarySetupUid = 0; // 先清除防重复
            Logger.info("PKV2-I: [Native] 📌 副频道Surface就绪，执行pending setupRemoteVideo - UID="
                    + pendingUid);
            try {
                VideoViewManager vvm = VideoViewManager.getOrCreate(context);
                if (vvm == null) {
                    Logger.warn("PKV2-W: [Native] Surface-ready恢复: VideoViewManager为空");
                    return;
                }
                VideoViewSlot subSlot = vvm.getSubSlotChecked();
                if (subSlot == null) {
                    Logger.warn("PKV2-W: [Native] Surface-ready恢复: subSlot为空");
                    return;
                }
                TextureView textureView = subSlot.getTextureView();
                if (textureView != null && textureView.isAvailable()) {
                    ChannelManager channel = getChannelManager();
                    if (channel != null && isSideChannelActive()) {
                        Logger.info("PKV2-I: [Native] ✅ 事件驱动恢复: setupRemoteVideo UID="
                                + pendingUid);
                        channel.bindRemoteVideo(textureView, false, pendingUid);
                    } else {
                        Logger.warn("PKV2-W: [Native] Surface-ready恢复: 副频道未连接");
                    }
                } else {
                    Logger.warn("PKV2-W: [Native] Surface-ready恢复: TextureView不可用");
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [Native] Surface-ready恢复失败", e);
            }
        }
    }

    /**
     * 离开房间
     */
    public final void leaveChannel(boolean isRoomSwitch) {
        // The flag is passed as stopAll to stopRtmpPlayers. So leaveChannel(false), which
        // switchMode uses, stops only rtmpPlayer2 and keeps the main RTMP player. RTC channels are
        // not left here.
        stopRtmpPlayers(isRoomSwitch, false);
    }

    /**
     * 获取默认超时时间
     *
     * @return 580.0 秒
     */
    public final double getDefaultTimeout() {
        // updateVideoLayout uses this value as the fallback PK layout height.
        return 580.0;
    }

    /**
     * 解析用户角色字符串
     *
     * @param roleString 角色字符串，如"broadcaster"或"audience"
     * @param dstRole    roleString为空时使用的角色
     * @return 角色类型
     */
    public final ClientRole parseRole(String roleString, String dstRole) {
        // 参数优先级：role > dstRole > 默认audience
        String actualRole = (roleString != null) ? roleString : dstRole;
        // A null roleString falls back to dstRole. Anything except broadcaster (case-insensitive),
        // including null, yields AUDIENCE; for example, parseRole(null, "Broadcaster") returns
        // BROADCASTER.
        Logger.debug("🎭 Parsing role: '" + roleString + "' -> using: '" + actualRole + "'");

        if ("broadcaster".equalsIgnoreCase(actualRole)) {
            Logger.debug("🎭 Role parsed as BROADCASTER");
            return ClientRole.BROADCASTER;
        }

        Logger.debug("🎭 Role parsed as AUDIENCE (default)");
        return ClientRole.AUDIENCE;
    }

    public volatile long lastFdCleanupTime = 0L;

    /**
     * 暂停所有播放器 - 静音所有音频，不停止播放
     */
    public int pauseAllPlayers() {
        // Mutes audio only; decoding and RTC connections continue. resumeAllPlayers reverses each
        // step.
        Logger.info("PKV2-I: [PlayerManager] pauseAllPlayers调用开始 - 静音所有音频, playMode: " + playMode);

        try {
            // 处理VideoViewManager播放器
            if (primaryPlayer != null) {
                primaryPlayer.setMuted(true);
            }

            if (secondaryPlayer != null) {
                secondaryPlayer.setMuted(true);
            }
            
            // 处理第一个RTMP播放器
            if (rtmpPlayer1 instanceof RtmpPlayer) {
                Logger.info("PKV2-I: [PlayerManager] 静音主RTMP播放器");
                ((RtmpPlayer) rtmpPlayer1).setMuted(true);
            }
            
            // 处理第二个RTMP播放器
            if (rtmpPlayer2 instanceof RtmpPlayer) {
                Logger.info("PKV2-I: [PlayerManager] 静音副RTMP播放器");
                ((RtmpPlayer) rtmpPlayer2).setMuted(true);
            }

            // 静音RTC远程音频流
            if (channelManager != null) {
                Logger.info("PKV2-I: [PlayerManager] 静音RTC远程音频流");
                channelManager.muteAllRemoteAudio(true);
            }
            
            Logger.info("PKV2-I: [PlayerManager] pauseAllPlayers完成 - 所有音频已静音，结果: 0");
            return 0;
            
        } catch (Exception e) {
            Logger.exception("PKV2-E: [PlayerManager] pauseAllPlayers异常: " + e.getMessage(), e);
            return 1;
        }
    }
    
    /**
     * 网络断开时暂停 RTMP 播放器
     *
     * 与 pauseAllPlayers 不同，这里会真正暂停播放器，而不只是静音。
     * @return 被暂停的播放器数量
     */
    public int pauseOnNetworkLoss() {
        // Each player counts once when it was actually paused; an RtmpPlayer that is not playing
        // is left alone and not counted. An exception ends the checks early but still returns the
        // count so far.
        Logger.warn("PKV2-NET: [PlayerManager] 🌐 网络断开，暂停 RTMP 播放器");
        int count = 0;
        try {
            // 处理 VideoViewManager 播放器
            if (primaryPlayer != null) {
                if (primaryPlayer.pauseForNetwork()) {
                    count++;
                }
            }
            if (secondaryPlayer != null) {
                if (secondaryPlayer.pauseForNetwork()) {
                    count++;
                }
            }

            if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
                RtmpPlayer player = (RtmpPlayer) rtmpPlayer1;
                if (player.isPlaying()) {
                    player.pause();
                    count++;
                    Logger.info("PKV2-NET: [PlayerManager] 已暂停主 RTMP 播放器");
                }
            }

            if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
                RtmpPlayer player = (RtmpPlayer) rtmpPlayer2;
                if (player.isPlaying()) {
                    player.pause();
                    count++;
                    Logger.info("PKV2-NET: [PlayerManager] 已暂停副 RTMP 播放器");
                }
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] 暂停 RTMP 播放器异常: " + e.getMessage());
        }
        return count;
    }

    /**
     * 暂停房间视频解码
     */
    public int suspendRoomVideo() {
        // Pauses SellyPlayer decoding and mutes remote RTC video; RtmpPlayer instances are not
        // paused. resumeRoomVideo is the counterpart.
        Logger.info("PKV2-I: [PlayerManager] suspendRoomVideo - 暂停房间视频解码");
        try {
            // 暂停视频解码
            if (primaryPlayer != null) {
                primaryPlayer.pauseForMediaViewer();
            }

            if (secondaryPlayer != null) {
                secondaryPlayer.pauseForMediaViewer();
            }

            // 通知 RTC 频道暂停
            if (channelManager != null) {
                channelManager.muteAllRemoteVideo(true);
            }
            
            return 0;
        } catch (Exception e) {
            Logger.exception("PKV2-E: [PlayerManager] suspendRoomVideo异常: " + e.getMessage(), e);
            return 1;
        }
    }

    /**
     * 返回当前的目标远端 UID
     */
    public synchronized int getDstTargetRemoteUid2() {
        // Reads under the instance monitor, the same one that guards the writes in
        // updateRtcSecondaryChannel and onRoomSwitch(int, int).
        Logger.debug("🔍 getDstTargetRemoteUid() 返回: " + dstTargetRemoteUid);
        return dstTargetRemoteUid;
    }
    
    /**
     * 统计 pauseForBackground() 返回 true 的播放器数量
     */
    public int countReadyPlayers() {
        // Calls pauseForBackground on each SellyPlayer, so counting also pauses them. The result
        // is how many returned true.
        int count = 0;
        // 处理VideoViewManager播放器
        if (primaryPlayer != null) {
            if (primaryPlayer.pauseForBackground()) {
                count++;
            }
        }
        if (secondaryPlayer != null) {
            if (secondaryPlayer.pauseForBackground()) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * 获取会话状态，无法获取时返回 0
     */
    public int getSessionState() {
        // Returns the code of the view manager's own playMode field, which is separate from this
        // class's playMode int.
        if (videoViewManager == null) {
            return 0;
        }
        PlayMode playMode = videoViewManager.playMode;
        return playMode != null ? playMode.getCode() : 0;
    }

    /**
     * 触发 RTMP 播放器重新绑定 View
     * 通过 RtmpPlayer.rebindVideoOutput() 重新设置 video output。
     */
    public void triggerRtmpRebindView(boolean isMainChannel) {
        // With enabled set and a SellyPlayer present, the player is handed the current main or sub
        // frame. Otherwise, the matching RtmpPlayer is asked to rebind its existing output.
        Logger.warn("🔧 [宽度471修复] triggerRtmpRebindView 被调用 - isMainChannel: " + isMainChannel);

        if (isMainChannel) {
            if (enabled && primaryPlayer != null && videoView != null) {
                FrameLayout container = videoView.getMainFrame();
                primaryPlayer.setContainer(container);
                return;
            }
            // 主频道使用 rtmpPlayer1
            if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
                Logger.warn("🔧 [宽度471修复] 触发主频道RTMP播放器重新绑定");
                ((RtmpPlayer) rtmpPlayer1).rebindVideoOutput();
            } else {
                Logger.warn("🔧 [宽度471修复] 主频道RTMP播放器不存在，跳过");
            }
        } else {
            if (enabled && secondaryPlayer != null && videoView != null) {
                FrameLayout container = videoView.getSubFrame();
                secondaryPlayer.setContainer(container);
                return;
            }
            // 副频道使用 rtmpPlayer2
            if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
                Logger.warn("🔧 [宽度471修复] 触发副频道RTMP播放器重新绑定");
                ((RtmpPlayer) rtmpPlayer2).rebindVideoOutput();
            } else {
                Logger.warn("🔧 [宽度471修复] 副频道RTMP播放器不存在，跳过");
            }
        }
    }

    public EffectManager getPlayerConfig() {
        return effectManager;
    }
    
    /**
     * 初始化VideoViewManager
     */
    public final void initVideoViewManager(Context context) {
        Logger.info("PKV2-I: [PlayerManager] 使用VideoViewManager管理视图，无需手动预创建");
    }
    
    /**
     * 解绑视频视图
     */
    public void unbindVideoView(PlayerVideoView videoView) {
        // Only the currently bound view is cleared. Unbinding any other view keeps the current one
        // and sends no event. The event carries the view id with state unbound.
        Logger.info("Unbinding video view");
        
        // 清空当前绑定引用
        if (this.videoView == videoView) {
            Logger.info("Clearing currentVideoView reference as it matches the one being unbound");
            this.videoView = null;
            
            // 发送视图解绑完成事件到Flutter端
            EventManager eventManager = EventManager.getInstance();
            if (eventManager != null) {
                Map<String, Object> event = new HashMap<>();
                event.put("viewId", videoView.getViewId());
                event.put("state", "unbound");
                event.put("event", "unbindComplete");
                
                eventManager.dispatchEvent("onViewBindingStateChanged", event);
                Logger.info("PKV2-I: [PlayerManager] 发送视图解绑完成事件 - viewId: " + videoView.getViewId());
            } else {
                Logger.error("PKV2-E: [PlayerManager] EventManager未初始化，无法发送解绑事件");
            }
        } else {
            Logger.warn("VideoView being unbound is not the current one, keeping currentVideoView");
        }
    }
    
    /**
     * 预加载房间列表
     */
    public void preloadRooms(List<Map<String, Object>> roomList) {
        if (roomList == null || roomList.isEmpty()) {
            return;
        }
        
        Logger.info("PKV2-I: [Preload] 预加载房间: " + roomList);
        Logger.info("PKV2-I: [Preload] 使用VideoViewManager管理视图");
    }
    
    /**
     * 更新当前房间ID
     */
    public void updateCurrentRoomId(int newRoomId) {
        // Example: moving from room 101 to 102 sets targetRoomId to 101, clears the secondary
        // target UID via onRoomSwitch, then stores activeRoomId 102. A finishCleanup that runs
        // after this compares 101 with 102 in verifyRoomId and skips its reset.
        int oldRoomId = activeRoomId;
        
        if (oldRoomId != 0 && oldRoomId != newRoomId) {
            // 只记录目标房间ID，让 VideoViewManager 精准清理本地资源
            targetRoomId = oldRoomId;
            Logger.info("PKV2-ROOM: [PlayerManager] 🎯 记录清理目标房间ID: " + targetRoomId + "（即将切换到: " + newRoomId + "）");
        }
        
        // 通知房间ID变更
        if (oldRoomId != newRoomId) {
            onRoomSwitch(oldRoomId, newRoomId);
        }
        
        activeRoomId = newRoomId;
        lastFdCleanupTime = System.currentTimeMillis();
        
        Logger.info("PKV2-ROOM: [PlayerManager] 🏠 房间ID更新: " + oldRoomId + " → " + newRoomId);
        
        // 同步房间ID到 ChannelManager
        ChannelManager channelManager = ChannelManager.getInstance();
        // Room ids above 0 are passed to ChannelManager as strings, and 0 clears it. A negative id
        // updates activeRoomId but leaves ChannelManager untouched.
        if (channelManager != null && newRoomId > 0) {
            channelManager.setRoomId(String.valueOf(newRoomId));
            Logger.info("PKV2-SYNC: [PlayerManager] 🔄 同步房间ID到ChannelManager: " + newRoomId);
        } else if (channelManager != null && newRoomId == 0) {
            // 房间ID为0时清空
            channelManager.setRoomId("");
            Logger.info("PKV2-SYNC: [PlayerManager] 🔄 清零ChannelManager房间ID");
        }
        
        // 房间切换时，立即重置容器布局为全屏模式
        if (oldRoomId != 0 && oldRoomId != newRoomId && videoView != null) {
            // Only a real switch between two non-zero rooms resets the container, and it uses
            // resetLayout rather than updateLayoutForFullScreen.
            PlayerLayoutContainer cloudContainer = videoView.getLayoutContainer();
            if (cloudContainer != null) {
                Logger.info("PKV2-FIX: [PlayerManager] 🔥🔥 updateCurrentRoomId-立即重置容器布局为全屏");
                Logger.info("PKV2-FIX: [PlayerManager]   - 旧房间: " + oldRoomId + ", 新房间: " + newRoomId);
                Logger.info("PKV2-FIX: [PlayerManager]   - 修复前mCurrentMode: " + cloudContainer.getCurrentMode());
                
                try {
                    cloudContainer.resetLayout();
                    Logger.info("PKV2-FIX: [PlayerManager] ✅ 容器布局已重置，新VideoView将使用全屏参数");
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PlayerManager] 重置容器布局异常: " + e.getMessage());
                }
            }
        }
        
        // 房间切换标记
        if (oldRoomId != 0 && oldRoomId != newRoomId && roomSwitching) {
            // 房间切换进行中，这里只记录日志
            Logger.warn("PKV2-ROOM: [PlayerManager] ⚠️ 房间切换进行中，清理目标: " + targetRoomId + "，新房间: " + newRoomId);
        }
    }

    /**
     * 更新指定播放器的状态，并通知状态变化
     */
    public final void updatePlayerState(String playerId, LifecycleState newState) {
        // Ids missing from playerStates are ignored, so updates made before initRtcPlayer or
        // initRtmpPlayer, or after finishCleanup or resetPlaybackState empty the map, send
        // nothing. A known id gets its state set and an onPlayerStateChanged event, even when the
        // state is unchanged.
        PlayState playerInfo = playerStates.get(playerId);
        if (playerInfo != null) {
            LifecycleState oldState = playerInfo.getState();
            playerInfo.setState(newState);
            Logger.debug("Player " + playerId + " state changed: " + oldState + " -> " + newState);
            notifyPlayerStateChanged(playerId, oldState, newState);
        }
    }

    public PlayState getPlayerInfo(String playerId) {
        return playerStates.get(playerId);
    }

    /**
     * 重新绑定主频道 RTMP 播放器到新的 CloudVideoView
     */
    public void rebindPrimaryRtmpPlayerView(FrameLayout videoContainer) {
        // With enabled set, a SellyPlayer takes the container and the method returns. Otherwise
        // rtmpPlayer1 must be an RtmpPlayer; the container is made visible and setVideoOutput
        // rebinds it. Exceptions are logged, not thrown.
        try {
            Logger.info("PKV2-I: [Native] 🔥 === rebindPrimaryRtmpPlayerView 开始 ===");
            Logger.info("PKV2-I: [Native] 🔥 CloudVideoView: " + (videoContainer != null ? "存在" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 rtmpPlayer1: " + (rtmpPlayer1 != null ? "存在" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 当前播放模式: " + playMode);

            if (videoContainer == null) {
                Logger.warn("PKV2-W: [Native] ⚠️ CloudVideoView为null，无法重新绑定主频道");
                return;
            }

            if (enabled && primaryPlayer != null) {
                primaryPlayer.setContainer(videoContainer);
                return;
            }

            if (rtmpPlayer1 == null) {
                Logger.warn("PKV2-W: [Native] ⚠️ rtmpPlayer1为null，无法重新绑定主频道");
                return;
            }

            if (!(rtmpPlayer1 instanceof RtmpPlayer)) {
            Logger.warn("PKV2-W: [Native] ⚠️ rtmpPlayer1类型错误，无法重新绑定主频道");
            return;
        }

            RtmpPlayer rtmpPlayer = (RtmpPlayer) rtmpPlayer1;
            Logger.info("PKV2-I: [Native] 🔥 主频道RTMP播放器状态 - 播放中: " + rtmpPlayer.isPlaying());

            // 确保 CloudVideoView 可见
            if (videoContainer.getVisibility() != View.VISIBLE) {
                Logger.warn("PKV2-W: [Native] ⚠️ CloudVideoView不可见，设置为VISIBLE");
                videoContainer.setVisibility(View.VISIBLE);
            }

            // 重新绑定 CloudVideoView
            Logger.info("PKV2-I: [Native] 🔥 调用setVideoOutput重新绑定主频道视图");
            rtmpPlayer.setVideoOutput(videoContainer);

            Logger.info("PKV2-I: [Native] ✅ rebindPrimaryRtmpPlayerView 完成");

        } catch (Exception e) {
            Logger.exception("PKV2-E: [Native] rebindPrimaryRtmpPlayerView 异常", e);
        }
    }

    /**
     * 重新绑定副频道 RTMP 播放器到新的 CloudVideoView
     */
    public void rebindSecondaryRtmpPlayerView(FrameLayout videoContainer) {
        // Same sequence as rebindPrimaryRtmpPlayerView, using secondaryPlayer and rtmpPlayer2.
        try {
            Logger.info("PKV2-I: [Native] 🔥 === rebindSecondaryRtmpPlayerView 开始 ===");
            Logger.info("PKV2-I: [Native] 🔥 CloudVideoView: " + (videoContainer != null ? "存在" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 rtmpPlayer2: " + (rtmpPlayer2 != null ? "存在" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 当前播放模式: " + playMode);

            if (videoContainer == null) {
                Logger.warn("PKV2-W: [Native] ⚠️ CloudVideoView为null，无法重新绑定");
                return;
            }

            if (enabled && secondaryPlayer != null) {
                secondaryPlayer.setContainer(videoContainer);
                return;
            }

            if (rtmpPlayer2 == null) {
                Logger.warn("PKV2-W: [Native] ⚠️ rtmpPlayer2为null，无法重新绑定");
                return;
            }

            if (!(rtmpPlayer2 instanceof RtmpPlayer)) {
            Logger.warn("PKV2-W: [Native] ⚠️ rtmpPlayer2类型错误，无法重新绑定");
            return;
        }

            RtmpPlayer rtmpPlayer = (RtmpPlayer) rtmpPlayer2;
            Logger.info("PKV2-I: [Native] 🔥 副频道RTMP播放器状态 - 播放中: " + rtmpPlayer.isPlaying());

            // 确保 CloudVideoView 可见
                        if (videoContainer.getVisibility() != View.VISIBLE) {
                Logger.warn("PKV2-W: [Native] ⚠️ CloudVideoView不可见，设置为VISIBLE");
                videoContainer.setVisibility(View.VISIBLE);
            }

            // 重新绑定 CloudVideoView
            Logger.info("PKV2-I: [Native] 🔥 调用setVideoOutput重新绑定视图");
            rtmpPlayer.setVideoOutput(videoContainer);

            Logger.info("PKV2-I: [Native] ✅ rebindSecondaryRtmpPlayerView 完成");

        } catch (Exception e) {
            Logger.exception("PKV2-E: [Native] rebindSecondaryRtmpPlayerView 异常", e);
        }
    }

    /**
     * 更新RTMP播放器的视图引用
     */
    public final void updateRtmpPlayersWithNewView(PlayerVideoView videoView) {
        // SellyPlayer containers are updated only when the frame exists; a null frame leaves the
        // old container in place.
        if (videoView == null) return;
        
        Logger.info("PKV2-I: [PlayerManager] 🔥 updateRtmpPlayersWithNewView - 开始更新RTMP播放器视图");

        if (primaryPlayer != null && videoView.getMainFrame() != null) {
            primaryPlayer.setContainer(videoView.getMainFrame());
        }
        if (secondaryPlayer != null && videoView.getSubFrame() != null) {
            secondaryPlayer.setContainer(videoView.getSubFrame());
        }

        // 更新第一个RTMP播放器（主频道）
        if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
            FrameLayout videoContainer = videoView.getMainFrame();
            if (videoContainer != null) {
                Logger.info("PKV2-I: [PlayerManager] 🔥 更新主频道RTMP播放器视图");
                ((RtmpPlayer) rtmpPlayer1).updateVideoView(videoContainer);
            } else {
                Logger.warn("PKV2-W: [PlayerManager] ⚠️ 主频道CloudVideoView为null");
            }
        }
        
        // 更新第二个RTMP播放器（副频道）
        if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
            FrameLayout videoContainer = videoView.getSubFrame();
            if (videoContainer != null) {
                Logger.info("PKV2-I: [PlayerManager] 🔥 更新副频道RTMP播放器视图");
                ((RtmpPlayer) rtmpPlayer2).updateVideoView(videoContainer);
            } else {
                Logger.warn("PKV2-W: [PlayerManager] ⚠️ 副频道CloudVideoView为null");
            }
        }

        Logger.info("PKV2-I: [PlayerManager] ✅ updateRtmpPlayersWithNewView - 完成");
    }
    
    /**
     * 获取平台回退高度值
     * 回退逻辑：窗口高度 = 状态栏高度 + 143
     */
    public final double getFallbackHeight() {
        // Example: a 24 dp status bar gives 24 + 143 = 167. getStatusBarHeight handles its own
        // errors, so 187 comes back only if something else throws.
        try {
            // 状态栏高度 + 143
            double statusHeight = getStatusBarHeight();
            double councilHeight = 143.0;
            return statusHeight + councilHeight;
        } catch (Exception e) {
            return 187.0;
        }
    }
    
    /**
     * 获取安全的回退高度值
     */
    public final double getSafeFallbackHeight() {
        // Returns calculatePkWidth, half the logical screen width, which updateVideoLayout uses as
        // the fallback PK width.
        try {
            return calculatePkWidth();

        } catch (Exception e) {
            return 207.0;
        }
    }
    
    /**
     * 获取状态栏高度（逻辑像素）
     */
    public final double getStatusBarHeight() {
        // Example: a 63 px status bar at density 2.625 is 24 dp. A null context, or a missing
        // resource id, gives 24.0.
        if (context == null) {
            return 24.0; // 默认状态栏高度（dp）
        }
        try {
            // Android状态栏高度（像素）转换为dp
            int statusBarId = context.getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            if (statusBarId > 0) {
                int heightPx = context.getResources().getDimensionPixelSize(statusBarId);
                // 转换为dp（逻辑像素）
                double heightDp = heightPx / context.getResources().getDisplayMetrics().density;
                Logger.debug("PKV2-D: [PlayerManager] 状态栏高度 - px: " + heightPx + ", logical: " + heightDp);
                return heightDp;
            } else {
                Logger.warn("PKV2-W: [PlayerManager] 无法获取状态栏高度资源");
                return 24.0; // 默认值
            }
        } catch (Exception e) {
            Logger.exception("PKV2-E: [PlayerManager] 获取状态栏高度异常", e);
            return 24.0; // 默认值
        }
    }
    
    /**
     * 停止RTMP播放器
     * @param stopAll 是否同时停止主播放器（副播放器总会停止）
     * @param silentMode 是否使用智能模式停止
     */
    public final void stopRtmpPlayers(boolean stopAll, boolean silentMode) {
        // The secondary RtmpPlayer is stopped on every call; the main one only when stopAll is
        // true. silentMode chooses stopSmart over stop. SellyPlayer instances are not touched.
        try {
            if (stopAll) {
                if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
                    Logger.info("🛑 停止RTMP主播放器" + (silentMode ? "（智能模式）" : ""));
                    if (silentMode) {
                        ((RtmpPlayer) rtmpPlayer1).stopSmart(); // 智能模式停止
                    } else {
                        ((RtmpPlayer) rtmpPlayer1).stop();
                    }
                }
            }
            if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
                Logger.info("🛑 停止RTMP副播放器" + (silentMode ? "（智能模式）" : ""));
                if (silentMode) {
                    ((RtmpPlayer) rtmpPlayer2).stopSmart(); // 智能模式停止
                } else {
                    ((RtmpPlayer) rtmpPlayer2).stop();
                }
            }
        } catch (Exception e) {
            Logger.exception("Error stopping RTMP players", e);
        }
    }

    public int reconnectCount = 0;
    public boolean autoPlayEnabled = true;
    public final Map channelStates = new ConcurrentHashMap<>();

    /**
     * Called by setPlayMode2 after playMode already holds toMode. Known pairs keep what both modes
     * share, such as the main stream, and remove only the other half. Unknown pairs fall through
     * to generic checks and finally to a full asynchronous cleanupForRoomSwitch.
     */
    public final void switchMode(int fromMode, int toMode) {
        if (fromMode == toMode) {
            Logger.info("PKV2-I: [PlayerManager] 相同模式切换 " + fromMode + "->" + toMode + "，无需任何操作");
            return;
        } else if (fromMode == 7 && toMode != 7) {
            // Leaving private chat stops all players and clears channel state synchronously,
            // without the asynchronous cleanup.
            Logger.error("PKV2-E: [PlayerManager] ❌ 从PRIVATE_CHAT切换到其他模式不应该走智能升级路径！");
            Logger.error("PKV2-E: [PlayerManager] ❌ 这表明shouldResetChannels逻辑有问题，请检查！");

            // 私聊模式异常转换时强制清理并重置
            stopPlayers();

            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.clearOnChannelSwitch();
            }

            return;
        } else if (fromMode == 0 && isPkMode(toMode)) {
            // Starting from 0 into PK needs no cleanup. Unlike the single-mode branch below, this
            // leaves pendingMode at the value setPlayMode2 stored, and finishCleanup later reads
            // that value as a PK upgrade.
            Logger.info("🎯 智能升级 0->PK: 初始化到PK模式，直接设置模式和布局");
            return;
        } else if (fromMode == 0 && isSingleChannelMode(toMode)) {
            Logger.info("🎯 智能升级 0->单播: 初始化到单播模式，直接设置模式和布局，无需清理");
            pendingMode = -1; // 智能升级完成，清除保护标记
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        } else if (fromMode == 2 && toMode == 6) {
            // Mode 2 to 6 keeps the main RTMP player. The RTC secondary comes later through
            // updateRtcSecondaryChannel, which accepts it because playMode is 6.
            Logger.info("🎯 智能升级 2->6: 保留RTMP播放器，等待RTC副频道参数");
            pendingMode = -1; // 智能升级完成，清除保护标记
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        } else if (fromMode == 2 && toMode == 5) {
            Logger.info("PKV2-SMART: [PlayerManager] 🎯 智能升级 2->5: SINGLE_RTMP → RTMP+RTMP");

            // 检查主频道是否正在播放
            boolean hasMainPlayer = (rtmpPlayer1 != null);
            // Only an RtmpPlayer is checked. When rtmpPlayer1 is null or another type,
            // isMainPlaying stays false and nothing is initialized here.
            boolean isMainPlaying = false;

            if (hasMainPlayer && rtmpPlayer1 instanceof RtmpPlayer) {
                isMainPlaying = ((RtmpPlayer) rtmpPlayer1).isPlaying();
            }

            Logger.info("PKV2-SMART: [PlayerManager] 主频道RTMP状态 - 存在: " + hasMainPlayer + ", 正在播放: " + isMainPlaying);

            if (isMainPlaying) {
                Logger.info("PKV2-SMART: [PlayerManager] ✅ 主频道正在播放，保留主播放器");

                // 只初始化副频道的RTMP播放器（rtmpPlayer2）
                if (rtmpPlayer2 == null) {
                    Logger.info("PKV2-SMART: [PlayerManager] 🔥 初始化副频道RTMP播放器 rtmpPlayer2");
                    // initRtmpPlayer(2) returns without creating anything when enabled is true.
                    initRtmpPlayer(2);
                } else {
                    Logger.info("PKV2-SMART: [PlayerManager] ✅ rtmpPlayer2已存在，无需重新初始化");
                }
            } else {
                Logger.warn("PKV2-SMART: [PlayerManager] ⚠️ 主频道未播放！不跳过初始化，让后续startPlay正常启动");
            }

            pendingMode = -1; // 智能升级完成，清除保护标记
            return;
        } else if (fromMode == 6 && toMode == 2) {
            Logger.info("🎯 智能降级 6->2: 保留RTMP播放器，移除RTC副频道");
            // 只移除副频道，保留主RTMP播放器
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        } else if (fromMode == 1 && toMode == 3) {
            Logger.info("🎯 智能升级 1->3: 主频道保持连接，等待副频道参数");
            pendingMode = -1; // 智能升级完成，清除保护标记
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        } else if (fromMode == 1 && toMode == 4) {
            Logger.info("🎯 智能升级 1->4: 主RTC保持连接，等待RTMP副频道参数");

            // 智能升级时重新绑定主频道视图
            Logger.info("PKV2-FIX: [PlayerManager] 智能升级1->4，准备重新绑定主频道视图到left");

            // 延迟执行，等布局切换完成后再重新绑定
            final PlayerVideoView currentView = videoView;
            // The main view is captured now and rebound 150 ms later, after the layout has moved
            // it to the left half. Each failed check (no view, no surface, uid not above 0, no
            // ChannelManager) returns without a retry.
            if (currentView != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.info("PKV2-FIX: [PlayerManager] 执行智能升级视图重新绑定");

                            TextureView renderView = currentView.getMainTextureView();
                            if (renderView == null) {
                                Logger.warn("PKV2-FIX: left视图为null，布局可能未完成");
                                return;
                            }

                            if (!renderView.isAvailable()) {
                                Logger.warn("PKV2-FIX: left视图Surface未准备好，等待Surface回调触发绑定");
                                return;
                            }

                            // getSessionMode returns mainUid, the remote user of the main channel.
                            int targetUid = getSessionMode();
                            if (targetUid <= 0) {
                                Logger.warn("PKV2-FIX: targetUid无效: " + targetUid);
                                return;
                            }

                            ChannelManager channelManager = ChannelManager.getInstance();
                            if (channelManager == null) {
                                Logger.warn("PKV2-FIX: ChannelManager为null");
                                return;
                            }

                            Logger.info("PKV2-FIX: 重新绑定主频道RTC流到left视图");
                            Logger.info("PKV2-FIX:   - targetUid: " + targetUid);
                            Logger.info("PKV2-FIX:   - TextureView hash: " + Integer.toHexString(renderView.hashCode()));

                            channelManager.bindRemoteVideo(renderView, true, targetUid);
                            Logger.info("PKV2-FIX: ✅ 智能升级-主频道视图重新绑定完成");

                        } catch (Exception e) {
                            Logger.error("PKV2-FIX: 智能升级视图重新绑定失败", e);
                        }
                    }
                }, 150L); // 延迟150ms
            } else {
                Logger.warn("PKV2-FIX: currentVideoView为null，无法重新绑定");
            }

            pendingMode = -1; // 智能升级完成，清除保护标记
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        } else if (fromMode == 3 && toMode == 1) {
            Logger.info("🎯 智能降级 3->1: 只离开副频道");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        } else if (fromMode == 3 && toMode == 4) {
            Logger.info("🎯 智能切换 3->4: 保留主RTC，副频道RTC->RTMP");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        } else if (fromMode == 4 && toMode == 3) {
            Logger.info("🎯 智能切换 4->3: 保留主RTC，副频道RTMP->RTC");
            // leaveChannel(false) stops only rtmpPlayer2, the RTMP secondary of mode 4. The RTC
            // secondary for mode 3 is joined by a later call.
            leaveChannel(false); // 只移除副频道，保留主频道
            return;
        } else if (fromMode == 4 && toMode == 5) {
            Logger.info("🎯 智能升级 4->5: 保留主RTMP播放器，副频道RTC->RTMP");
            Logger.info("PKV2-SMART: [PlayerManager] 主频道RTMP播放器继续运行，完全不受影响！");

            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }

            Logger.info("PKV2-SMART: [PlayerManager] 副频道RTMP播放器将在updateSecondaryChannel时单独启动");

            pendingMode = -1; // 智能升级完成，清除保护标记
            Logger.info("PKV2-SMART: [PlayerManager] 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        } else if (fromMode == 6 && toMode == 5) {
            Logger.info("🎯 智能切换 6->5: 保留主RTMP，副频道RTC->RTMP");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        } else if (fromMode == 5 && toMode == 6) {
            Logger.info("🎯 智能切换 5->6: 保留主RTMP，副频道RTMP->RTC");
            leaveChannel(false); // 只移除副频道，保留主频道
            return;
        } else if (fromMode == 5 && toMode == 2) {
            Logger.info("🎯 智能降级 5->2: 保留主RTMP播放器，移除副频道RTMP");
            // 停止并清理副频道RTMP播放器，但保留主播放器
            stopRtmpPlayers(false, true);

            // 主播放器已停止时，用保存的URL重新启动
            Object primaryPlayer = rtmpPlayer1;
            // After the secondary stops, a main RtmpPlayer that is no longer playing is restarted
            // with its saved URL. An empty URL leaves it stopped.
            if (primaryPlayer != null && primaryPlayer instanceof RtmpPlayer) {
                RtmpPlayer rtmpPlayer = (RtmpPlayer) primaryPlayer;
                boolean isPlaying = rtmpPlayer.isPlaying();

                if (!isPlaying) {
                    Logger.info("🔥 [智能降级] 检测到主播放器已停止（可能因网络错误），立即重新启动");

                    String url = rtmpPlayer.getUrl();
                    if (url != null && !url.isEmpty()) {
                        Logger.info("🔥 [智能降级] 使用保存的URL重新启动主播放器: " + Logger.maskUrl(url));
                        rtmpPlayer.restart(url);
                    } else {
                        Logger.warn("🔥 [智能降级] 主播放器URL为空，无法重启，等待Flutter层调用");
                    }
                } else {
                    Logger.info("🎯 [智能降级] 主播放器正常运行中，无需重启 - 实现无缝切换");
                }
            }
            return;
        } else if (fromMode == 4 && toMode == 1) {
            Logger.info("🎯 智能降级 4->1: 保留主RTC，移除RTMP副频道");
            leaveChannel(false); // 只移除副频道，保留主频道
            return;
        }

        // 通用切换逻辑
        if (isBothSingleChannel(fromMode, toMode)) {
            // 单播模式之间切换，无需清理
            Logger.info("🎯 单播模式切换: " + fromMode + " -> " + toMode + "，无需清理");
            return;
        } else if (canTransitionPk(fromMode, toMode)) {
            // PK模式升级，无需清理
            Logger.info("🎯 PK模式升级: " + fromMode + " -> " + toMode + "，无需清理");
            // Example: 2 to 3 matches no listed pair and reaches canTransitionPk, which returns
            // without cleanup.
            return;
        } else if (isPkToNormal(fromMode, toMode)) {
            // PK模式降级，只清理副频道
            Logger.info("🎯 PK模式降级: " + fromMode + " -> " + toMode + "，仅清理副频道");
            // Example: 6 to 1 matches no listed pair, so isPkToNormal(6, 1) selects
            // cleanupSideChannel and leaves the main channel as it is.
            cleanupSideChannel();
            return;
        } else if (fromMode == 0 && toMode == 7) {
            Logger.info("🎯 初始化到私聊模式 0->7，无需清理，直接启动");
            return;
        } else if (fromMode == 0 && toMode == 8) {
            Logger.info("🎯 初始化到本地预览模式 0->8，无需清理，直接启动");
            return;
        } else if (fromMode == 8 && toMode == 7) {
            Logger.info("🎯 预览模式升级到私聊 8->7，无需清理，保持本地视频设置");
            return;
        } else if (fromMode == 8 && toMode == 1) {
            Logger.info("🎯 预览模式升级到单RTC 8->1，无需清理，保持本地视频设置");
            return;
        } else if (fromMode == 7 && toMode == 8) {
            // 私聊降级到预览属于异常流程
            Logger.warn("⚠️ 异常流程：私聊降级到预览 7->8，这表明初始化状态不正确");
            Logger.info("🎯 处理异常7->8转换：离开RTC频道但保持本地视频设置");

            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveMainChannel();
                Logger.info("🎯 已离开RTC频道，本地预览继续");
            }

            return;
        } else {
            // 其他情况需要完整清理后再启动
            Logger.info("🎯 执行完整异步清理: " + fromMode + " -> " + toMode);
            // The full path clears pendingMode first, so finishCleanup treats the switch as a real
            // room switch and ends at mode 0 unless its protection checks apply. Example: 1 to 8
            // matches nothing above and lands here.
            pendingMode = -1;
            Logger.info("🔥 真正的房间切换清理，允许重置为0");

            cleanupForRoomSwitch(new Callback() {
                @Override
                public void onComplete() {
                    Logger.info("🎯 完整异步清理完成");
                }
            });
        }
    }

    // 重置所有RTMP播放器的首帧状态
    public final void resetRtmpFirstFrame() {
        // Only RtmpPlayer instances are reset. setPlayMode2 calls this when shouldClearFirstFrame
        // reports that the type of the main stream changes.
        Logger.info("🔄 [PlayerManager] resetAllRtmpFirstFrameState - 重置所有RTMP播放器首帧状态");

        if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
            ((RtmpPlayer) rtmpPlayer1).resetFirstFrame();
        }

        if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
            ((RtmpPlayer) rtmpPlayer2).resetFirstFrame();
        }

        Logger.info("🔄 [PlayerManager] resetAllRtmpFirstFrameState - 完成");
    }

    /**
     * State listener handed to each SellyPlayer. It writes the state directly, without the
     * onPlayerStateChanged event that updatePlayerState sends, and ignores ids missing from
     * playerStates.
     */
    public final void attachListener(String playerId, PlayState.LifecycleState state) {
        PlayState playerState = playerStates.get(playerId);
        if (playerState != null) {
            playerState.setState(state);
        }
    }

    /**
     * 模式3、6检查ChannelManager的副频道状态，模式4、5检查副频道RTMP播放器是否存在。
     *
     * @return true - 副频道已加入
     */
    public boolean hasSecondaryChannel() {
        // Unlike isSideChannelActive, modes 4 and 5 here test only that rtmpPlayer2 exists, not
        // that it is playing.
        int mode = playMode;
        if (mode == 3 || mode == 6) {
            ChannelManager manager = channelManager;
            return (manager != null && manager.isSecondaryJoined());
        } else if (mode == 4 || mode == 5) {
            return (rtmpPlayer2 != null);
        }
        return false;
    }

    public void resetJoiningSecondaryFlag() {
        // Lets the next updateRtcSecondaryChannel call proceed without the duplicate-join check.
        isJoiningSecondaryChannel = false;
        lastEventTime = 0L;
        currentRoomId = null;
        Logger.info("🔓 resetJoiningSecondaryChannelFlag: isJoiningSecondaryChannel = false (含时间戳)");
    }

    /**
     * Selly settings read in initialize. They are passed to SellyBootstrap.init together with
     * statusText, which holds sellyProxyAddress.
     */
    public String sellyVHost = "";
    public String sellyAppName = "";

    /**
     * Update video layout based on platform layout state
     *
     * @param usePKLayout Whether to use split-screen layout for PK mode
     * @param forceUpdate Whether to force update (skips the PlayMode check)
     * @return Result code (0=success or skipped, 1=failed)
     */
    public int updateVideoLayout(boolean usePKLayout, boolean forceUpdate) {
        try {
            Logger.info("PKV2-I: [PlayerManager] 更新视频布局 - usePKLayout: " + usePKLayout + ", forceUpdate: " + forceUpdate);
            Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.updateVideoLayout] usePKLayout=" + usePKLayout + 
                ", forceUpdate=" + forceUpdate + 
                ", currentPlayMode=" + playMode + 
                ", isPKMode=" + isPkMode(playMode) + 
                ", isRoomSwitch=" + roomSwitching);

            int currentMode = getCurrentPlayMode();
            boolean isPKMode = isPkMode(currentMode);
            
            // 强制更新或房间切换状态下，允许布局更新
            if (forceUpdate) {
                // forceUpdate skips both conflict checks. During a room switch, only a full-screen
                // request in a PK mode is refused. Otherwise a full-screen request in PK, or a PK
                // request in a non-zero single mode, is refused with 0.
                Logger.info("PKV2-FORCE: [PlayerManager] 🚀 强制布局更新模式，跳过PlayMode检查");
                Logger.info("PKV2-FORCE: [PlayerManager]   - 当前PlayMode: " + currentMode + " (PK模式: " + isPKMode + ")");
                Logger.info("PKV2-FORCE: [PlayerManager]   - 目标布局: " + (usePKLayout ? "PK双屏" : "全屏"));
                Logger.info("PKV2-FORCE: [PlayerManager]   - 使用场景: PK快速结束布局恢复");
            } else if (roomSwitching) {
                Logger.warn("PKV2-FORCE: [PlayerManager] 🔥 房间切换中，强制允许布局更新 - usePKLayout: " + 
                    usePKLayout + ", currentMode: " + currentMode + ", 距离切换: " + (System.currentTimeMillis() - roomSwitchTime) + "ms");
                
                // 在房间切换中，但仍需检查致命的模式冲突
                if (isPKMode && !usePKLayout) {
                    Logger.warn("PKV2-W: [PlayerManager] ⛔ 房间切换中但当前已是PK模式，拒绝全屏布局更新 - currentMode=" + currentMode);
                    return 0; // 返回成功，但不执行操作
                }
            } else {
                // 防止模式冲突
                if (isPKMode && !usePKLayout) {
                    Logger.warn("PKV2-W: [PlayerManager] ⛔ 拒绝全屏布局更新 - 当前PlayMode=" + currentMode + " (PK模式)");
                    return 0;
                }
                
                // Mode 0 accepts either layout, so a PK layout can be applied before the first
                // mode is set.
                if (!isPKMode && usePKLayout && currentMode != 0) { // PlayMode.NONE = 0
                    Logger.warn("PKV2-W: [PlayerManager] ⛔ 拒绝PK布局更新 - 当前PlayMode=" + currentMode + " (单播模式)");
                    Logger.warn("PKV2-W: [PlayerManager] 💡 提示：请确保在调用updateVideoLayout前，PlayMode已正确升级到PK模式");
                    Logger.warn("PKV2-W: [PlayerManager] 💡 可能原因：PK中断后重新发起PK时，PlayMode未正确升级");
                    return 0;
                }
            }

            PlayerVideoView videoView = this.videoView;
            if (videoView == null) {
                Logger.warn("PKV2-W: [PlayerManager] 当前没有视频视图，无法更新布局");
                return 0;
            }

            // 通过PlayerVideoView获取PlayerLayoutContainer
            PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
            if (layoutContainer != null) {
                if (usePKLayout) {
                    // 使用缓存的PK布局参数，缓存不完整时使用默认值
                    Double top = cachedTop;
                    Double height = cachedHeight;
                    Double width = cachedWidth;

                    // Defaults replace all three values when top or height is missing. Example: a
                    // 24 dp status bar and a 411 dp screen give top 167, height 580 and width
                    // 205.5. With top and height cached, width is used as cached, even when null.
                    if (top != null && height != null) {
                        Logger.info("PKV2-I: [PlayerManager] 使用缓存PK布局参数 - top: " + top + ", height: " + height + ", width: " + width);
                    } else {
                        top = getFallbackHeight();
                        height = getDefaultTimeout();
                        width = getSafeFallbackHeight();
                        Logger.warn("PKV2-W: [PlayerManager] 使用默认PK布局参数 - top: " + top + ", height: " + height + ", width: " + width);
                    }
                    
                    layoutContainer.applyPkLayout(top, height, width);
                    
                    // 强制布局更新时重建VideoViewSlot
                    if (forceUpdate && videoViewManager != null) {
                        // A forced PK layout also rebuilds the slots. A mode for which
                        // PlayMode.isRtcMode is false, or that has no PlayMode, is replaced by
                        // RTC_RTC.
                        PlayMode targetMode = PlayMode.fromCode(currentMode);
                        if (targetMode == null || !targetMode.isRtcMode()) {
                            targetMode = PlayMode.RTC_RTC; // 默认RTC+RTC
                        }
                        
                        Logger.info("PKV2-FIX: [PlayerManager] 强制重建PK视频槽位布局 - targetMode: " + targetMode);
                        videoViewManager.forceLayoutControl(targetMode, targetMode, "pk_game_exit_force_layout", true);
                    }
                    
                } else {
                    Logger.info("PKV2-I: [PlayerManager] 恢复全屏布局");
                    
                    // 记录全屏更新前的状态
                    if (layoutContainer.getLeftVideoContainer() != null) {
                        View leftContainer = layoutContainer.getLeftVideoContainer();
                        Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.updateVideoLayout] 恢复全屏前leftContainer: size=" + 
                            leftContainer.getWidth() + "x" + leftContainer.getHeight() + ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY());
                    }
                    
                    layoutContainer.updateLayoutForFullScreen();
                    
                    // 恢复全屏布局时也强制重建VideoViewSlot
                    if (forceUpdate && videoViewManager != null) {
                        PlayMode targetMode;
                        // Target single layout: modes 2, 5 and 4 map to SINGLE_RTMP, modes 1, 3
                        // and 6 to SINGLE_RTC, and anything else to SINGLE_RTMP. The source layout
                        // is the current mode when in PK and SINGLE_RTMP otherwise.
                        if (currentMode == 2 || currentMode == 5 || currentMode == 4) {
                            targetMode = PlayMode.SINGLE_RTMP;
                        } else if (currentMode == 1 || currentMode == 3 || currentMode == 6) {
                            targetMode = PlayMode.SINGLE_RTC;
                        } else {
                            targetMode = PlayMode.SINGLE_RTMP;
                        }
                        
                        Logger.info("PKV2-FIX: [PlayerManager] 🔥 强制更新VideoViewSlot布局 - 当前模式: " + currentMode + " -> 目标单播模式: " + targetMode);
                        videoViewManager.forceLayoutControl(
                            isPKMode ? PlayMode.fromCode(currentMode) : PlayMode.SINGLE_RTMP, 
                            targetMode, 
                            "pk_end_force_single_layout", 
                            true // 强制执行，忽略模式匹配检查
                        );
                        Logger.info("PKV2-FIX: [PlayerManager] ✅ VideoViewSlot布局已强制更新为单播模式（forceExecute=true）");
                    }
                }
                return 0;
            } else {
                Logger.warn("PKV2-W: [PlayerManager] 无法获取PlayerLayoutContainer");
                // Returns 1 only when the container is missing or an exception occurs; refused or
                // skipped updates return 0.
                return 1;
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] 更新视频布局异常", e);
            return 1;
        }
    }

    /**
     * 重置远端视频设置状态（主频道）
     */
    public void resetRemoteVideoState() {
        // Clears the flags that make onMainUserJoined skip a repeat bind, so the next join binds
        // again.
        Logger.info("PKV2-I: [Native] 🔄 重置主频道远程视频设置状态");
        remoteVideoSet = false;
        bindState = 0;  // 重置绑定状态
    }

    /**
     * Return codes: 4 when tryInitialize returns false, the ChannelManager code when its
     * initialize fails, 2 for a missing appId or a failed SellyBootstrap.init, 1 on exception, and
     * 0 on success.
     */
    public int initialize(Context context, Map<String, Object> args) {
        if (!tryInitialize()) {
            return 4;
        }
        this.context = context;

        // 初始化VideoViewManager
        if (videoViewManager == null) {
            videoViewManager = VideoViewManager.getOrCreate(context);
            Logger.info("PKV2-I: [PlayerManager] VideoViewManager初始化完成");
        }

        try {
            // Initialize RTC channel manager
            String appId = (String) args.get("appId");
            if (appId != null && !appId.isEmpty()) {
                channelManager = ChannelManager.getInstance();
                int result = channelManager.initialize(context, appId);
                if (result != 0) {
                    Logger.error("Failed to initialize ChannelManager: " + result);
                    return result;
                }
                
                // 初始化特效管理器
                Logger.info("VAP-DEBUG: 开始初始化EffectManager");
                effectManager = EffectManager.getInstance();
                Logger.info("VAP-DEBUG: EffectManager实例获取成功: " + (effectManager != null));
                
                // An EffectManager failure is logged but does not stop initialization.
                result = effectManager.initialize(context);
                Logger.info("VAP-DEBUG: EffectManager初始化结果: " + result);
                if (result != 0) {
                    Logger.warn("VAP-DEBUG: Failed to initialize EffectManager: " + result);
                    // 不影响其他功能，仅记录错误
                } else {
                    Logger.info("VAP-DEBUG: EffectManager初始化成功");
                }
                
                // 初始化事件管理器（使用单例）
                eventManager = EventManager.getInstance();
                
                initVideoViewManager(context);
                
                // No default play mode, wait for explicit mode setting
                playMode = 0;
                Logger.info("PlayerManager initialized without default play mode, waiting for explicit mode setting");

                // Selly backend config.
                enabled = true;
                // enabled is forced true, so startPlay routes RTMP modes to SellyPlayer. The three
                // strings are kept for SellyBootstrap.init, which startPlay(int, Map) calls again
                // before each start.
                sellyVHost = getString(args, "sellyVHost");
                sellyAppName = getString(args, "sellyAppName");
                statusText = getString(args, "sellyProxyAddress");
                if (enabled && !SellyBootstrap.init(context, sellyVHost, sellyAppName, statusText)) {
                    Logger.error("PKV2-E: [PlayerManager] Selly 初始化失败，检查初始化参数");
                    return 2;
                }
                // Reconnect count and interval pass through as nullable values, so absent keys
                // reach setBudget as null.
                SellyBootstrap.setBudget(getInteger(args, "sellyReconnectCount"), getDouble(args, "sellyReconnectIntervalSeconds"));
                Logger.info("PKV2-I: [PlayerManager] RTMP backend=Selly");

                return 0;
            }
            Logger.error("Missing RTC appId");
            return 2;
        } catch (Exception e) {
            Logger.error("Exception initializing PlayerManager", e);
            return 1;
        }
    }
    
    /**
     * Registers the player entries a mode needs. RTC modes add rtc_player, and RTMP modes call
     * initRtmpPlayer, which creates nothing when enabled is true. Existing entries are kept.
     * Returns 0, 2 for unknown modes, or 1 on exception.
     */
    public final int initPlayersForMode(int playMode) {
        try {
            switch (playMode) {
                case 0: // NONE
                    Logger.debug("Setting play mode to NONE, no player initialization needed");
                    break;
                case 1: // single RTC
                    Logger.debug("Initializing single RTC mode");
                    initRtcPlayer();
                    break;
                case 2: // single RTMP
                    Logger.debug("Initializing single RTMP mode");
                    initRtmpPlayer(1);
                    break;
                case 3: // RTC + RTC
                    Logger.debug("Initializing RTC + RTC mode");
                    initRtcPlayer();
                    break;
                case 4: // RTC + RTMP
                    Logger.debug("Initializing RTC + RTMP mode");
                    initRtcPlayer();
                    initRtmpPlayer(1);
                    break;
                case 5: // RTMP + RTMP
                    Logger.debug("Initializing RTMP + RTMP mode");
                    initRtmpPlayer(1);
                    initRtmpPlayer(2);
                    break;
                case 6: // RTMP + RTC
                    Logger.debug("Initializing RTMP + RTC mode");
                    initRtmpPlayer(1);
                    initRtcPlayer();
                    break;
                case 7: // Private Chat
                    Logger.debug("Initializing Private Chat mode");
                    initPrivateChatMode();
                    break;
                case 8: // 本地预览模式
                    Logger.debug("PKV2-I: [PlayerManager] 初始化本地预览模式 - 仅准备UI容器");
                    // 本地预览模式不需要初始化任何播放器
                    break;
                default:
                    Logger.error("Invalid play mode: " + playMode);
                    return 2;
            }
            return 0;
        } catch (Exception e) {
            Logger.error("Exception initializing players for mode: " + playMode, e);
            return 1;
        }
    }
    
    /**
     * Clears all player states and sets mode 0 directly, then sends a player_event of type
     * playback_reset. Players are not stopped and no onPlayModeChanged event is sent.
     */
    public void resetPlaybackState() {
        Logger.info("Resetting playback state");
        
        // 清理播放器状态
        playerStates.clear();
        playMode = 0;
        
        // 重置first frame状态，只重置动画状态，不处理视频visibility
        if (eventManager != null) {
            eventManager.getFirstFrameManager().reset();
            eventManager.getFirstFrameManager().setAnimating(false);
            Logger.info("PKV2-I: [PlayerManager] 离开房间，重置FirstFrameManager动画状态为false");
        }
        
        // 发送播放重置事件
        Map<String, Object> event = new HashMap<>();
        event.put("type", "playback_reset");
        if (eventManager != null) {
            eventManager.dispatchEvent("player_event", event);
        }
        
        Logger.info("Playback state reset completed");
    }
    
    /**
     * Registers rtc_player and hands the channel and event managers to the private chat controller
     * before a chat starts.
     */
    public final void initPrivateChatMode() {
        Logger.debug("Initializing private chat mode");
        initRtcPlayer();
        
        // Configure PrivateChatManager
        PrivateChatController privateChatManager = PrivateChatController.getInstance();
        if (privateChatManager != null) {
            ChannelManager channelManager = this.getChannelManager();
            privateChatManager.bindChannelAndEvents(channelManager, this.eventManager);
            Logger.debug("PrivateChatManager dependencies set");
        } else {
            Logger.error("Failed to get PrivateChatManager instance");
        }
    }

    /**
     * 恢复副频道视图绑定状态
     * @param isVisible 副频道视图是否应该可见
     */
    public final void restoreSecondaryChannelView(boolean isVisible) {
        // Scheduled 100 ms after updateRtmpSecondaryChannel replaces rtmpPlayer2, to attach the
        // new player to the sub frame. The cast expects an RtmpPlayer; another type throws and is
        // logged.
        try {
            if (videoView == null || rtmpPlayer2 == null) {
                Logger.debug("PKV2-D: [Native] 跳过视图恢复 - 视图或播放器不存在");
                return;
            }

            FrameLayout secondaryContainer = videoView.getSubFrame();
            if (secondaryContainer != null) {
                // 重新绑定副频道视图
                ((RtmpPlayer) rtmpPlayer2).attachView(secondaryContainer);
                Logger.info("PKV2-I: [Native] ✅ 恢复副频道视图绑定成功");
                
                if (isVisible) {
                    Logger.info("PKV2-I: [Native] 📺 恢复副频道视图可见状态");
                    
                }
            } else {
                Logger.warn("PKV2-W: [Native] ⚠️ 副频道视图恢复失败，视图不存在");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Native] 恢复副频道视图绑定异常", e);
        }
    }
    
    /**
     * Runs once per rtc_player key. rtcPlayer takes the current channelManager field, which is
     * null if this runs before initialize.
     */
    public final void initRtcPlayer() {
        if (!players.containsKey("rtc_player")) {
            rtcPlayer = channelManager;
            players.put("rtc_player", rtcPlayer);
            
            PlayState rtcState = new PlayState("rtc_player", "rtc");
            rtcState.setState(PlayState.LifecycleState.INITIALIZED);
            playerStates.put("rtc_player", rtcState);
            Logger.debug("RTC player initialized");
        }
    }
    
    public final void initRtmpPlayer(int channel) {
        if (enabled) {
            Logger.info("PKV2-I: [PlayerManager] Selly RTMP按需创建 index=" + channel);
            return;
        }
        String key = "rtmp_player_" + channel;
        
        // 检查rtmpPlayer1/2是否真的存在，而不只是检查players
        boolean needRecreate = false;
        
        // A players entry whose field is null (for example after recoverPlayers drops rtmpPlayer2)
        // is removed and recreated, so the entry and the field agree again.
        if (!players.containsKey(key)) {
            needRecreate = true;
        } else {
            // players中有记录，但要验证rtmpPlayer1/2是否真的存在
            if (channel == 1 && rtmpPlayer1 == null) {
                Logger.warn("PKV2-FIX: [PlayerManager] rtmpPlayer1为null但players中有记录，清理并重建");
                players.remove(key);
                playerStates.remove(key);
                needRecreate = true;
            } else if (channel == 2 && rtmpPlayer2 == null) {
                Logger.warn("PKV2-FIX: [PlayerManager] rtmpPlayer2为null但players中有记录，清理并重建");
                players.remove(key);
                playerStates.remove(key);
                needRecreate = true;
            }
        }
        
        if (needRecreate) {
            // The new player starts as INITIALIZED in playerStates, replacing any old state object
            // under its key.
            RtmpPlayer player = new RtmpPlayer(context, key);
            if (channel == 1) {
                rtmpPlayer1 = player;
            } else {
                rtmpPlayer2 = player;
            }
            players.put(key, player);
            
            PlayState rtmpState = new PlayState(key, "rtmp");
            rtmpState.setState(PlayState.LifecycleState.INITIALIZED);
            playerStates.put(key, rtmpState);
            Logger.debug("RTMP player " + channel + " initialized");
        } else {
            Logger.debug("RTMP player " + channel + " already exists, skipping initialization");
        }
    }

    /**
     * 恢复房间视频
     * 
     * @return 操作结果代码（0表示成功）
     */
    public int resumeRoomVideo() {
        // Counterpart of suspendRoomVideo: resumes SellyPlayer decoding and unmutes remote RTC
        // video.
        Logger.info("PKV2-I: [PlayerManager] resumeRoomVideo - 恢复房间视频到当前直播点");
        
        try {
            // 恢复主播放器
            if (primaryPlayer != null) {
                primaryPlayer.resumeFromMediaViewer();
            }
            // 恢复副播放器
            if (secondaryPlayer != null) {
                secondaryPlayer.resumeFromMediaViewer();
            }
            if (channelManager != null) {
                channelManager.muteAllRemoteVideo(false);
            }
            
            return 0;
        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] resumeRoomVideo异常: " + e.getMessage(), e);
            return 1;
        }
    }

    /**
     * 恢复所有音频播放
     * 
     * @return 操作结果代码（0表示成功）
     */
    public int resumeAllPlayers() {
        // Reverses pauseAllPlayers. It unmutes SellyPlayer and RtmpPlayer audio and all remote RTC
        // audio, including players that muteRtmpStream had muted.
        Logger.info("PKV2-I: [PlayerManager] resumeAllPlayers调用开始 - 恢复所有音频, playMode: " + 
                playMode);
        
        try {
            // 1. 恢复本地播放器音频
            if (primaryPlayer != null) {
                primaryPlayer.setMuted(false);
            }
            if (secondaryPlayer != null) {
                secondaryPlayer.setMuted(false);
            }
            if (rtmpPlayer1 instanceof RtmpPlayer) {
                Logger.info("PKV2-I: [PlayerManager] 恢复主RTMP播放器音频");
                ((RtmpPlayer) rtmpPlayer1).setMuted(false);
            }
            if (rtmpPlayer2 instanceof RtmpPlayer) {
                Logger.info("PKV2-I: [PlayerManager] 恢复副RTMP播放器音频");
                ((RtmpPlayer) rtmpPlayer2).setMuted(false);
            }
            
            // 2. 恢复RTC远程音频流
            if (channelManager != null) {
                Logger.info("PKV2-I: [PlayerManager] 恢复RTC远程音频流");
                channelManager.muteAllRemoteAudio(false);
            }
            
            Logger.info("PKV2-I: [PlayerManager] resumeAllPlayers完成 - 所有音频已恢复，结果: 0");
            
            return 0;
        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] resumeAllPlayers异常: " + e.getMessage(), e);
            return 1;
        }
    }

    /**
     * Main mode setter. It runs the guards (race guard, PK window, same mode), sets playMode
     * immediately, then chooses either a full asynchronous cleanup or a smart switch through
     * switchMode, before configuring channels, the view and the players.
     */
    public int setPlayMode2(int newMode) {
        Logger.info("Setting play mode: " + newMode);

        Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] " + playMode + " → " + newMode +
                 ", isRoomSwitch=" + roomSwitching + ", videoView=" + (videoView != null ? "bound" : "null"));
        if (videoView != null && videoView.getLayoutContainer() != null) {
            PlayerLayoutContainer container = videoView.getLayoutContainer();
            Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] containerMode=" + container.getCurrentMode());
            if (container.getLeftVideoContainer() != null) {
                View leftVC = container.getLeftVideoContainer();
                Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] leftContainer: " +
                         "size=" + leftVC.getWidth() + "x" + leftVC.getHeight() +
                         ", pos=(" + leftVC.getX() + "," + leftVC.getY() + ")");
            }
        }

        // 检查是否是房间切换中的setPlayMode（记录进入时的状态，后面还会用到）
        boolean wasRoomSwitching = roomSwitching;
        if (wasRoomSwitching) {
            Logger.info("PKV2-FIX: [PlayerManager] 🔄 检测到房间切换中的setPlayMode调用");
        }

        // 检测私聊转预览模式切换
        int oldMode = playMode;
        // A 7 to 8 change force-resets the private chat controller first, so no chat state carries
        // into the next chat.
        if (oldMode == 7 && newMode == 8) {
            Logger.warn("PKV2-FIX: [PlayerManager] ⚠️ 检测到从私聊模式切换到预览模式（可能是第二次接听）");
            Logger.warn("PKV2-FIX: [PlayerManager]   oldMode=7, newMode=8");
            Logger.warn("PKV2-FIX: [PlayerManager]   强制清理私聊状态，防止状态残留");

            // 强制清理私聊状态
            PrivateChatController privateChatMgr = PrivateChatController.getInstance();
            if (privateChatMgr != null) {
                privateChatMgr.forceReset();
                Logger.info("PKV2-FIX: [PlayerManager] ✅ 已调用PrivateChatManager.forceCleanupState()");
            } else {
                Logger.error("PKV2-E: [PlayerManager] ❌ PrivateChatManager为null，无法清理状态");
            }
        }

        // 智能首帧清理：只在必要时清理，避免影响主频道
        if (shouldClearFirstFrame(oldMode, newMode)) {
            // First-frame state is cleared only when the main stream type changes between RTC and
            // RTMP, or when moving to or from mode 0. A main stream that keeps playing keeps its
            // first frame.
            resetRtmpFirstFrame();
            Logger.info("PKV2-FIX: [PlayerManager] 🔄 首帧清理: " + oldMode + " → " + newMode +
                    "（主播放器类型变化）");
        } else {
            Logger.warn("PKV2-FIX: [PlayerManager] 🛡️ 跳过首帧清理: " + oldMode + " → " + newMode +
                    "（主频道继续播放）");
        }

        // 监控文件描述符数量
        monitorFileDescriptors();

        // 竞争防护：防止非NONE模式刚设置后被立即重置为NONE；房间切换中则放行
        if (newMode == 0 && playMode != 0) {
            // Race guard: a reset to 0 within 300 ms of the last non-zero mode set is ignored and
            // returns 0, unless a room switch is running. Example: mode 2 set at t=1000 and 0
            // requested at t=1200 gives 200 ms, so the reset is dropped.
            long currentTime = System.currentTimeMillis();
            long timeSinceLastAction = currentTime - lastActionTime;

            if (roomSwitching) {
                Logger.warn("PKV2-RACE: [PlayerManager] ✅ 房间切换中，强制允许 setPlayMode(0)（绕过竞争保护）");
            } else if (timeSinceLastAction < 300) { // 300ms内有动作时才产生竞争保护
                Logger.warn("PKV2-RACE: [PlayerManager] ⛔ 竞争保护：拒绝 setPlayMode(0)，因为 " +
                      timeSinceLastAction + "ms 前刚设置过非 NONE 模式 " + playMode);
                Logger.warn("PKV2-RACE: [PlayerManager] 这通常是房间切换时的清理和初始化竞争导致的，忽略这个 setPlayMode(0) 调用");
                return 0; // 返回成功但不执行重置
            }
        }

        // 记录本次重要操作的时间（排除NONE模式重置）
        if (newMode != 0) {
            // Only non-zero modes refresh lastActionTime, which both the 300 ms guard here and the
            // 5-second check in updateRtcSecondaryChannel read.
            lastActionTime = System.currentTimeMillis();
        }

        // 同步PK升级保护机制，防止PK升级过程中被意外重置
        synchronized (lock) {
            // Same PK window rules as configureChannelPlayMode: 0 ends protection, other PK modes
            // pass, and non-PK modes are refused with 0 during the first 3000 ms.
            if (newMode == 0 && pkProtecting) {
                Logger.info("PKV2-PROTECT: [PlayerManager] playMode=0重置操作，强制清理PK保护机制 - 会话ID: " + sessionId);
                endProtection();
                // 继续执行setPlayMode操作
            } else if (pkProtecting && !isPkMode(newMode)) {
                // PK保护：保护期内拒绝非PK模式设置
                long currentTime = System.currentTimeMillis();
                // 检测时间戳异常
                if (protectStartTime > currentTime) {
                    Logger.error("PKV2-PROTECT: [PlayerManager] 检测到时间戳异常！开始时间 " + protectStartTime +
                            " > 当前时间 " + currentTime + ", 强制重置保护状态");
                    endProtection();
                    // 继续执行
                } else {
                    long elapsed = currentTime - protectStartTime;
                    if (elapsed < 3000) { // 3秒保护期
                        // 从PK模式降级到1或2时单独记录，可能是旧事件导致的
                        if (isPkMode(playMode) && (newMode == 1 || newMode == 2)) {
                            Logger.warn("PKV2-PROTECT: [PlayerManager] ⛔ PK升级保护期内，拒绝PK降级操作（" + playMode + " -> " + newMode + "），可能是旧事件导致 - 剩余保护时间: " + (3000 - elapsed) + "ms" + ", 会话ID: " + sessionId);
                        } else {
                            Logger.warn("PKV2-PROTECT: [PlayerManager] PK升级保护期内，拒绝非PK模式设置 - 当前保护模式: " + pkProtectMode + ", 拒绝模式: " + newMode + ", 剩余保护时间: " + (3000 - elapsed) + "ms" + ", 会话ID: " + sessionId);
                        }
                        return 0; // 返回成功但不执行
                    } else {
                        // 超时，自动解除保护
                        Logger.info("PKV2-PROTECT: [PlayerManager] PK升级保护期超时，自动解除保护 - 会话ID: " + sessionId);
                        endProtection();
                        // 继续执行
                    }
                }
            }
        }

        // 当前播放模式和请求的模式相同
        if (playMode == newMode) {
            // A repeated mode outside a room switch does not rebuild players; a PK mode only
            // reapplies the forced PK layout and resends the event. The first repeat after
            // cleanupForRoomSwitch clears roomSwitching and continues as a full re-initialization.
            Logger.debug("Play mode already set to: " + newMode);

            // 🔥 阻止重复的PlayMode设置，避免不必要的清理
            if (!roomSwitching) {
                // 重复的PK模式只重绑当前布局，不重新创建播放器
                if (isPkMode(newMode)) {
                    Logger.info("PKV2-FIX: 相同PK PlayMode重新绑定当前房间几何: " + newMode);
                    PlayerVideoView currentVideoView = videoView;
                    if (currentVideoView == null || currentVideoView.getLayoutContainer() == null) {
                        Logger.error("PKV2-E: 相同PK PlayMode重绑失败，当前视频视图尚未就绪");
                        return 1;
                    }
                    int rebindResult = updateVideoLayout(true, true);
                    if (rebindResult != 0) {
                        Logger.error("PKV2-E: 相同PK PlayMode重绑布局失败: " + rebindResult);
                        return rebindResult;
                    }
                    notifyPlayModeChanged(oldMode, newMode);
                } else {
                    Logger.info("🔥 阻止重复的PlayMode设置: " + newMode + "，避免不必要的清理操作");
                }
                return 0;
            } else {
                Logger.info("🔥 检测到房间切换后的相同PlayMode设置 - PlayMode: " + newMode +
                        ", 距离切换: " + (System.currentTimeMillis() - roomSwitchTime) + "ms");

                roomSwitching = false;
                Logger.info("🔥 房间切换标识已清除，后续重复设置将被阻止");

                // 房间切换后的第一次调用继续执行重新初始化
                Logger.info("🔥 房间切换后重新初始化播放器，即使PlayMode相同");
            }
        }

        // 为 false 时视为智能升级，跳过清理
        boolean skipCleanup = shouldResetChannels(oldMode, newMode);

        // skipCleanup is true when shouldResetChannels asks for a full cleanup. False selects the
        // smart path, which keeps shared streams.
        Logger.error("🚨🚨🚨 SMART_UPGRADE_CHECK: oldMode=" + oldMode + ", newMode=" + newMode + ", isSmartUpgrade=" + !skipCleanup);
        if (!skipCleanup) {
            Logger.error("🚨🚨🚨 PKV2-SMART: [PlayerManager] ⚡ 检测到智能升级，跳过所有清理操作！");
        } else {
            Logger.error("🚨🚨🚨 将执行常规清理操作");
        }

        // 🔥🔥🔥 立即同步播放模式
        playMode = newMode;
        // playMode changes before any cleanup starts, so finishCleanup and other calls made during
        // the cleanup see the new mode. pendingMode keeps it in case finishCleanup resets to 0.
        Logger.info("PKV2-I: [Native] 播放模式立即更新: " + oldMode + " -> " + playMode);

        // 如果切换到PK模式，开始保护机制
        if (isPkMode(newMode)) {
            // Entering any PK mode starts a fresh 3-second window, during which non-PK requests
            // are refused.
            beginPkProtection(newMode);
        }

        // 通知 EventManager 播放模式变化
        EventManager currentEventManager = eventManager;
        if (currentEventManager != null) {
            currentEventManager.updateFirstFrameUid(newMode);
            Logger.info("PKV2-I: [Native] EventManager播放模式已同步: " + newMode);
        }

        // 需要清理时：先异步清理，清理完成后再初始化新模式
        if (skipCleanup && shouldResetChannels(oldMode, newMode)) {
            // Full-cleanup path: pendingMode holds the target so that finishCleanup restores it.
            // The new mode's players and view are set up only in the callback, after channels are
            // left. The method returns 0 before configureChannelPlayMode and initPlayersForMode
            // run.
            Logger.info("🧹 从模式 " + oldMode + " 切换到 " + newMode + "，执行异步清理");

            // 保存待设置的目标模式，确保在清理过程中不会被重置
            pendingMode = newMode;
            Logger.info("🔥 设置待设置目标模式: " + pendingMode + "，防止清理时错误重置");

            cleanupForRoomSwitch(new Callback() {
                @Override
                public void onComplete() {
                    Logger.info("🧹 异步清理完成，应用布局和视图更改: " + newMode);
                    Logger.info("PKV2-I: [Native] 🎯 清理完成，初始化新模式播放器: " + newMode);

                    // The callback initializes the mode captured at call time, even if another
                    // call changed playMode during the cleanup.
                    int initResult = initPlayersForMode(newMode);
                    if (initResult == 0) {
                        Logger.info("PKV2-I: [Native] ✅ 播放器初始化成功");
                    } else {
                        Logger.error("PKV2-E: [Native] ❌ 播放器初始化失败: " + initResult);
                    }

                    // 无论初始化结果如何，都通知VideoView恢复模式
                    if (videoView != null) {
                        Logger.info("PKV2-I: [Native] 🎯 关键修复：通知VideoView恢复模式 " + newMode + " 的视频槽位");
                        videoView.setPlayMode(newMode);
                        Logger.info("PKV2-I: [Native] ✅ VideoView模式恢复完成，视频槽位应该可见");
                    } else {
                        Logger.warn("PKV2-W: [Native] VideoView未绑定，无法恢复视频槽位");
                    }

                    // 当前模式已是目标模式时传 0，否则传当前模式
                    PlayerManager manager = PlayerManager.this;
                    // The first argument is 0 when playMode still equals newMode after cleanup.
                    // Otherwise it is whatever mode is current by then. For example, if another
                    // call moved playMode to 3 during cleanup, notifyPlayModeChanged gets (3, newMode).
                    manager.notifyPlayModeChanged(
                            manager.playMode == newMode ? 0 : PlayerManager.this.playMode,
                            newMode);
                }
            });

            return 0;
        }

        if (!skipCleanup) {
            Logger.info("PKV2-SMART: [PlayerManager] ⚡ 执行智能升级切换: " + oldMode + " -> " + newMode);
            // 只在房间切换场景重置首帧状态，智能降级时保持首帧状态
            boolean smartDowngrade = isPkToNormal(oldMode, newMode);
            // Sub-slot first-frame state is reset for upgrades right after a room switch or from
            // mode 0, keeping the main slot's state. PK-to-single downgrades reset nothing.
            if (!smartDowngrade && (wasRoomSwitching || oldMode == 0) && videoViewManager != null) {
                Logger.info("PKV2-FIX: [PlayerManager] 🧹 智能升级但检测到房间切换场景，重置首帧状态");
                Logger.info("PKV2-FIX: [PlayerManager]   - wasRoomSwitchInProgress=" + wasRoomSwitching);
                Logger.info("PKV2-FIX: [PlayerManager]   - oldPlayMode=" + oldMode + " (0=NONE表示刚房间切换)");
                Logger.info("PKV2-FIX: [PlayerManager]   - isSmartDowngrade=" + smartDowngrade);
                Logger.info("PKV2-FIX: [PlayerManager] 🔧 只重置副槽位首帧状态（保护主频道）");
                // 只重置副槽位状态，主频道保持独立
                videoViewManager.resetSubFirstFrameStates();
            } else if (smartDowngrade) {
                Logger.info("PKV2-FIX: [PlayerManager] 🛡️ 智能降级场景，跳过首帧状态重置（主播放器继续运行）");
                Logger.info("PKV2-FIX: [PlayerManager]   - oldPlayMode=" + oldMode + ", newPlayMode=" + newMode);
            }

            // 智能升级时立即设置 pendingMode
            pendingMode = newMode;
            // pendingMode is set before switchMode, so a cleanup running meanwhile treats the
            // change as an upgrade. The switchMode branches that complete an upgrade set it back
            // to -1.
            Logger.info("🔥 智能升级保护：设置pendingTargetPlayMode=" + newMode + "，防止升级期间被房间切换清理");

            switchMode(oldMode, newMode);
        } else {
            if (oldMode != 0) {
                Logger.info("🎯 常规模式切换: " + oldMode + " -> " + newMode + "，需要清理");
                switchMode(oldMode, newMode);
            } else {
                Logger.info("🚀 初始设置模式为 " + newMode + "，跳过清理");
            }
        }

        // retryCount mirrors the new mode, as it does in finishCleanup.
        retryCount = newMode;

        // 配置RTC频道
        configureChannelPlayMode(newMode);

        // Notify PlayerVideoView to update its layout
        if (videoView != null) {
            Logger.info("Notifying VideoView to update layout for mode: " + newMode);
            videoView.setPlayMode(newMode);
        } else {
            Logger.warn("VideoView not bound, layout will be set when VideoView is created");
        }

        // Players for the new mode are registered after the mode, the channel mode and the view
        // layout are set. The change event goes out only when this succeeds.
        int result = initPlayersForMode(newMode);

        // 通知状态变化
        if (result == 0) {
            notifyPlayModeChanged(oldMode, newMode);
        }

        return result;
    }

    /**
     * Convenience method to set room ids from a Map
     */
    public final void setRoomFromMap(Map args) {
        // A missing or non-positive roomId or roomSessionId keeps the previous default, because
        // setRoomIds ignores values not above 0.
        if (args == null) return;
        setRoomIds(getInt(args, "roomId"), getInt(args, "roomSessionId"));
    }

    /**
     * 检查是否可以进行PK模式转换
     * @param fromMode 当前模式
     * @param toMode 目标模式
     * @return true=可以进行转换，false=不应该转换
     */
    public final boolean canTransitionPk(int fromMode, int toMode) {
        // PK升级条件：从单频道模式切换到PK模式
        boolean isPkTransition = isSingleChannelMode(fromMode) && isPkMode(toMode);

        // Example: 1 to 3 or 2 to 6 is true; 3 to 4 is false because the start mode is already a
        // PK mode.
        return isPkTransition;
    }

    /**
     * 设置播放模式，可选先清除PK升级保护期
     */
    public int setPlayModeAndClear(int mode, boolean forceClearProtection) {
        // With forceClearProtection set, the PK window and lastActionTime are cleared first, so
        // neither the 3-second refusal nor the 300 ms guard applies to this call.
        if (forceClearProtection) {
            Logger.warn("PKV2-FIX: [PlayerManager] 🔓 forceClearProtection=true，清除 PK 升级保护期");
            clearCooldownProtection("setPlayMode_forceClear");
        }

        // 正常设置模式（包括清理）
        return setPlayMode2(mode);
    }

    /**
     * 检查首屏是否已绑定
     */
    public boolean isFirstFrameReady() {
        // 通过检查VideoViewManager中的绑定状态来判断
        VideoViewManager manager = videoViewManager;
        // Delegates to VideoViewManager.checkAllViewBindings; returns false when the manager is
        // not set.
        if (manager != null) {
            return manager.checkAllViewBindings();
        }
        return false;
    }

    /**
     * 检查是否正在进行房间切换清理
     * @return true=正在房间切换，false=正常状态
     */
    public boolean isRoomSwitching() {
        return roomSwitching;
    }

    /**
     * 设置远程UID
     */
    public void setRemoteUid(int remoteUid) {
        // Sets mainUid without touching remoteVideoSet. The new UID is bound on the next
        // setupRtcVideoOutput or onMainUserJoined.
        this.mainUid = remoteUid;
        Logger.info("Target remote UID updated to: " + remoteUid);
    }

    /**
     * 监控文件描述符数量
     * - 仅在FD数量显著变化或较高时输出
     * - 警告高FD数量
     * - FD严重过高时触发紧急清理
     */
    public final void monitorFileDescriptors() {
        // Example: with lastFdCount at 0, a count of 1200 differs by more than 1000, so it is
        // logged and stored; a later 1800 differs by 600 and is not logged. Above 15000 every
        // check logs, 15001 to 25000 also warns, and above 25000 forceCleanupAllResources runs.
        // setPlayMode2 calls this on each mode set.
        try {
            int currentFdCount = getOpenFdCount();
            if (currentFdCount < 0) return;

            // 仅在FD数量显著变化或达到关注度时输出日志
            if (Math.abs(currentFdCount - lastFdCount) > 1000 || currentFdCount > 15000) {
                Logger.info("PKV2-FD: [FD Monitor] 当前FD数量: " + currentFdCount);
                lastFdCount = currentFdCount;
            }

            // FD警告阈值
            if (currentFdCount > 15000 && currentFdCount <= 25000) {
                Logger.warn("PKV2-FD: ⚠️ [FD Monitor] FD数量较高: " + currentFdCount + "，建议关注资源释放");
            }

            // FD紧急清理阈值
            if (currentFdCount > 25000) {
                Logger.error("PKV2-FD: 🚨 [FD Monitor] FD数量严重过高: " + currentFdCount + "，触发紧急清理!");
                forceCleanupAllResources();
            }

        } catch (Exception e) {
            Logger.warn("PKV2-FD: FD检查异常: " + e.getMessage());
        }
    }

    /**
     * Modes with an RTC video canvas: 1, 3, 4, 6 and 7. bindVideoView rebinds RTC output only for
     * these.
     */
    public final boolean isVideoMode(int mode) {
        return mode == 1 || mode == 3 || mode == 4 || mode == 6 || mode == 7;
    }

    /**
     * 绑定RTC视图
     */
    public final void bindRtcViews() {
        // Needs a bound videoView, which setupRtcVideoOutput checks before calling. Each
        // unavailable surface is only recorded as false and logged; no retry is scheduled here.
        if (channelManager != null) {
            boolean firsOk = true;
            boolean secondOk = true;

            // 检查主频道Surface是否准备好
            if (videoView.getMainTextureView() != null) {
                if (videoView.getMainTextureView().isAvailable()) {
                    getChannelManager().bindRemoteVideo(videoView.getMainTextureView(), true, mainUid);
                    Logger.info("✅ 主频道绑定UID: " + mainUid);
                } else {
                    Logger.warn("⚠️ 主频道TextureView Surface未准备好，延迟重试");
                    firsOk = false;
                }
            } else {
                firsOk = false;
            }

            // 检查副频道Surface是否准备好
            if (videoView.getSubTextureView() != null) {
                if (videoView.getSubTextureView().isAvailable()) {
                    getChannelManager().bindRemoteVideo(videoView.getSubTextureView(), false, dstTargetRemoteUid);
                    Logger.info("✅ 副频道绑定UID: " + dstTargetRemoteUid);
                } else {
                    Logger.warn("⚠️ 副频道TextureView Surface未准备好，延迟重试");
                    secondOk = false;
                }
            } else {
                secondOk = false;
            }

            Logger.debug("Dual RTC video output configured after channel join - " +
                    "主频道UID: " + mainUid + ", 副频道UID: " + dstTargetRemoteUid +
                    ", view1=" + firsOk + ", view2=" + secondOk);
            return;
        }
        Logger.warn("Cannot setup dual RTC: channelManager is null");
    }

    /**
     * 重新连接EffectManager到当前VideoView
     */
    public final void reconnectEffectManager() {
        try {
            PlayerVideoView currentVideoView = getCurrentVideoView();
            if (currentVideoView == null) {
                Logger.warn("VAP-DEBUG: 当前VideoView为null，无法重新连接EffectManager");
                return;
            }

            EffectManager effectRenderer = getPlayerConfig();
            // Without an initialized renderer, reconnectEffectManager is retried once after 200 ms on the
            // main looper, and nothing is attached now.
            if (effectRenderer == null || !effectRenderer.isInitialized()) {
                Logger.warn("VAP-DEBUG: EffectManager未初始化，无法重新连接");
                // 延迟后再次尝试
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reconnectEffectManager();
                    }
                }, 200);
                return;
            }

            // 重新关联到新的VideoView
            Logger.info("VAP-DEBUG: 房间切换后重新连接EffectManager到VideoView");
            // 获取VideoView的实际容器View
            View videoViewView = currentVideoView.getView();
            // The container must be a ViewGroup for effect views to be added. Any other view type
            // leaves effects detached.
            if (videoViewView instanceof android.view.ViewGroup) {
                android.view.ViewGroup container = (android.view.ViewGroup) videoViewView;
                effectRenderer.attachContainer(container);
                Logger.info("VAP-DEBUG: EffectManager重新连接成功");
            } else {
                Logger.warn("VAP-DEBUG: VideoView根视图不是ViewGroup，无法连接EffectManager");
            }

        } catch (Exception e) {
            Logger.exception("VAP-DEBUG: 重新连接EffectManager失败", e);
        }
    }

    /**
     * Get SessionMode value
     *
     * @return SessionMode value (mainUid)
     */
    public int getSessionMode() {
        // Returns mainUid as it stands. switchMode uses it as the target UID for the 1 to 4
        // rebind.
        return mainUid;
    }

    /**
     * 刷新 RTC 远程视频订阅状态
     * 
     * @return 1 已执行刷新，0 未执行或异常
     */
    public int refreshRtcRemoteSubscription() {
        Logger.info("PKV2-NET: [PlayerManager] 🌐 刷新 RTC 远程视频订阅");
        try {
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                cm.refreshRemoteSubscriptions();
                return 1;
            }
            return 0;
        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] 刷新 RTC 远程视频异常: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Get VideoViewManager instance
     *
     * @return VideoViewManager instance, or null if not set
     */
    public VideoViewManager getEffectRenderer() {
        return videoViewManager;
    }

    /**
     * Route channel command to the appropriate ChannelManager call
     *
     * @param target "main" or "secondary"
     * @param token  Dynamic token for channel renewal
     * @return Error code or operation result
     */
    public int routeChannelCommand(String target, String token) {
        // Returns 3 before initialize or without a ChannelManager, and 2 for a target other than
        // main or secondary. Otherwise it returns the renew call's own code.
        if (!isInitialized()) {
            return 3;
        }

        ChannelManager cm = getChannelManager();
        if (cm == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }

        if ("main".equals(target)) {
            return cm.renewMainToken(token);
        } else if ("secondary".equals(target)) {
            return cm.renewSecondaryToken(token);
        } else {
            return 2;
        }
    }

    /**
     * 更新副频道 RTMP 流地址
     * <p>
     * 启用时交由 startRtmpPlayer 处理；否则创建新的 RtmpPlayer 实例替换旧实例。
     * <p>
     * URL相同且视图已绑定时直接返回成功，不重建播放器。
     *
     * @param dstRtmpUrl      RTMP 流地址
     * @param dstTargetUid    目标用户 UID
     * @return 0 成功，1 异常，2 当前模式不支持更新
     */
    public int updateRtmpSecondaryChannel(String dstRtmpUrl, int dstTargetUid) {
        Logger.info("PKV2-I: [Native] 🚀 iOS模式更新RTMP副频道 - url: " + Logger.mask(dstRtmpUrl));
        
        // With enabled set, a SellyPlayer already playing this URL in the default session only
        // receives the current sub frame. Anything else starts the secondary stream through
        // startRtmpPlayer, using the defaultRoomId and defaultSessionId put into the options here.
        if (enabled) {
            Map options = new HashMap<>();
            options.put("dstRtmpUrl", dstRtmpUrl);
            options.put("dstTargetUid", dstTargetUid);
            options.put("roomId", defaultRoomId);
            options.put("roomSessionId", defaultSessionId);
            options.put("playMode", playMode);
            if (secondaryPlayer != null && secondaryPlayer.isSameSession(dstRtmpUrl, defaultSessionId)) {
                FrameLayout rendererContainer = videoView != null ? videoView.getSubFrame() : null;
                if (rendererContainer != null) {
                    secondaryPlayer.setContainer(rendererContainer);
                }
                return 0;
            }
            return startRtmpPlayer(options, false);
        }
        
        // 🛡️🛡️🛡️ 绝对保护1：如果URL相同且视图已绑定，直接返回成功，不重建播放器 🛡️🛡️🛡️
        if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
            // RtmpPlayer path: the same URL with a bound view returns 0 without reconnecting.
            RtmpPlayer existingPlayer = (RtmpPlayer) rtmpPlayer2;
            String existingUrl = existingPlayer.getUrl();
            boolean existingBound = existingPlayer.isViewBound();
            
            if (existingUrl != null && existingUrl.equals(dstRtmpUrl) && existingBound) {
                Logger.info("PKV2-FIX: [updateSecondaryChannel] 🛡️ 绝对保护触发");
                Logger.info("PKV2-FIX:   - URL相同: " + Logger.mask(dstRtmpUrl));
                Logger.info("PKV2-FIX:   - 视图已绑定: " + existingBound);
                Logger.info("PKV2-FIX:   - 跳过重连，直接返回成功");
                return 0; // 直接返回成功，不重建播放器
            }
        }
        
        // 允许RTMP模式(1/2)更新，支持播放模式动态升级
        if (playMode != 4 && // 允许4: RTC_RTMP
            playMode != 5 && // 允许5: RTMP_RTMP
            playMode != 1 &&  // 允许1: RTMP_ONLY
            playMode != 2) {    // 允许2: SPLIT_CHANNEL
            
            // Modes 1, 2, 4 and 5 are accepted; any other mode returns 2 without changing
            // anything.
            Logger.warn("PKV2-W: [Native] 当前不是RTMP副频道模式，忽略更新 - currentMode: " + playMode);
            return 2;
        }
        
        // ✅ 增强：支持动态播放模式升级（1->4, 2->5）
        if (playMode == 1) {
            // Single modes are promoted, 1 to 4 and 2 to 5, and ChannelManager gets the new mode.
            // A promoted 1 then reaches the mode 4 branch below, which only logs.
            Logger.info("PKV2-I: [Native] 检测到1->4升级中，强制更新播放模式为RTC_RTMP(4)");
            playMode = 4; // 1->4（RTC+RTMP模式）
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                cm.setPlaybackMode(playMode);
            }
        }
        if (playMode == 2) {
            Logger.info("PKV2-I: [Native] 检测到2->5升级中，强制更新播放模式为RTMP_RTMP(5)");
            playMode = 5; // 2->5（RTMP+RTMP双流）
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                cm.setPlaybackMode(playMode);
            }
        } else if (playMode == 4) {
            Logger.info("PKV2-I: [Native] ⚠️ 检测到RTC_RTMP(4)模式下更新RTMP副频道");
            Logger.info("PKV2-I: [Native] ⚠️ 这是副频道从RTC切换到RTMP，保持当前playMode=4");
            Logger.info("PKV2-I: [Native] ⚠️ 等待Flutter层统一设置playMode=5");
        }
        
        Logger.info("PKV2-I: [Native] 📊 视图状态保护 - 当前模式: " + playMode);
        
        try {
            // 在更新前记录视图绑定状态
            boolean viewBoundBefore = false;
            if (videoView != null) {
                FrameLayout subView = videoView.getSubFrame();
                viewBoundBefore = (subView != null);
                Logger.info("PKV2-I: [Native] 📊 视图状态保护 - 绑定: " + viewBoundBefore);
            }
            
            final boolean finalViewBinding = viewBoundBefore;
            
            // 停止当前副频道
            if (rtmpPlayer2 != null) {
                Logger.info("PKV2-I: [Native] 停止当前RTMP副频道");
                ((RtmpPlayer) rtmpPlayer2).stop();
            }
            
            // 创建新的 RtmpPlayer 实例替换旧实例
            String playerId = "rtmp_player_2";
            // The old player is stopped and replaced, not released. The new one is registered
            // under rtmp_player_2 with an INITIALIZED state before updateUrl starts it.
            rtmpPlayer2 = new RtmpPlayer(context, playerId);
            
            // 注册到播放器池
            players.put(playerId, rtmpPlayer2);
            
            // 设置播放器状态
            PlayState state = new PlayState(playerId, "rtmp");
            state.setState(PlayState.LifecycleState.INITIALIZED);
            playerStates.put(playerId, state);

            // 更新流地址并启动播放
            ((RtmpPlayer) rtmpPlayer2).updateUrl(dstRtmpUrl);
            
            // 更新完成后，使用Handler异步恢复视图绑定
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreSecondaryChannelView(finalViewBinding);
                }
            }, 100);
            
            Logger.info("PKV2-I: [Native] ✅ RTMP副频道更新成功，已安排视图恢复");
            
            // 更新 targetUid
            dstTargetRemoteUid = dstTargetUid;
            return 0;
        } catch (Exception e) {
            Logger.exception("PKV2-E: [Native] 更新RTMP副频道异常", e);
            return 1;
        }
    }

    /**
     * 更新副频道 RTC 频道信息
     * <p>
     * 在 RTC 副频道模式（3 或 6）下加入第二个 RTC 频道，并订阅目标用户的远程视频。
     *
     * @param channelId    RTC 频道ID
     * @param token        第二RTC频道 token
     * @param targetUid    目标用户 UID（只订阅该用户视频）
     * @param localUid     加入副频道使用的本地用户 UID
     */
    public int updateRtcSecondaryChannel(String channelId, String token, int targetUid, int localUid) {
        Logger.info("PKV2-I: [Native] 更新RTC副频道 - channelId: " + channelId + ", targetUid: " + targetUid + ", uid: " + localUid);
        Logger.info("PKV2-I: [Native] 当前playMode: " + playMode + ", pendingTargetPlayMode: " + pendingMode);
        
        // 🔥 防抖：只在同一频道短时间内重复调用时才阻止，不同频道的切换不被阻止
        if (isJoiningSecondaryChannel) {
            // Duplicate check: while a join is marked in progress, a call for the same channel id
            // within 100 ms of the last call is ignored. Example: a join for channel A at t=0 and
            // a repeat at t=60 is skipped; a repeat at t=150, or any call for channel B, clears
            // the flag and proceeds.
            long currentTime = System.currentTimeMillis();
            boolean isSameChannel = channelId != null && channelId.equals(currentRoomId);
            boolean isRecentEvent = (currentTime - lastEventTime) < 100;
            
            // 只阻止同一频道的快速重复调用
            if (isSameChannel && isRecentEvent) {
                Logger.warn("⚠️⚠️⚠️ 副频道正在加入中，跳过重复调用");
                Logger.warn("⚠️ 同一频道(" + channelId + ")，间隔仅" + (currentTime - lastEventTime) + "ms");
                return 0;
            }
            
            // 如果是不同频道，或者已经过了100ms，都允许重新加入
            if (!isSameChannel) {
                Logger.info("🔄 副频道ID变化 (" + currentRoomId + " → " + channelId + ")，允许加入");
            } else {
                Logger.info("🔄 超过100ms间隔 (" + (currentTime - lastEventTime) + "ms)，允许重新加入");
            }
            
            // 无论如何都重置标志，确保不会被卡住
            isJoiningSecondaryChannel = false;
        }
        
        // 记录本次事件时间和频道ID
        lastEventTime = System.currentTimeMillis();
        // The time and the channel id are recorded before the mode checks, so even a call rejected
        // below starts a new 100 ms window.
        currentRoomId = channelId;
        
        // 检查当前播放模式（3或6为RTC副频道模式）
        boolean isRtcSecondaryMode = (playMode == 3 ||
                playMode == 6);
        boolean isPendingRtcSecondaryMode = (pendingMode == 3 ||
                pendingMode == 6);
        
        // 最近5秒内是否设置过playMode
        long currentTime = System.currentTimeMillis();
        boolean isRecentPlayModeSet = (currentTime - lastActionTime) < 5000;
        
        // Accepted when playMode or pendingMode is 3 or 6. Otherwise, with playMode 0, a non-null
        // channel id and token, or a non-zero mode set within the last 5 seconds, switch playMode
        // to 6. Everything else returns 2.
        if (!isRtcSecondaryMode && !isPendingRtcSecondaryMode) {
            // 当前playMode是NONE（0）但RTC参数完整时，直接设置playMode
            if (playMode == 0 && channelId != null && token != null) {
                Logger.warn("PKV2-W: [Native] 当前playMode=NONE但有完整RTC参数，强制允许更新（可能是时序问题）");
                Logger.info("PKV2-I: [Native] 尝试自动设置playMode为RTMP_RTC");
                playMode = 6; // RTMP_RTC
            } else if (isRecentPlayModeSet && playMode == 0) {
                // 5秒内设置过playMode，但当前是NONE，说明可能是竞争条件
                Logger.warn("PKV2-W: [Native] 近期设置过playMode但当前是NONE，可能是竞争条件，强制允许更新");
                playMode = 6; // RTMP_RTC
            } else {
            Logger.warn("PKV2-W: [Native] 当前不是RTC副频道模式，忽略更新");
            Logger.warn("PKV2-W: [Native] currentPlayMode=" + playMode + ", pendingTargetPlayMode=" + pendingMode + ", isRecentPlayModeSet=" + isRecentPlayModeSet);
                Logger.error("PKV2-DIAG: [updateSecondaryChannel] ❌ 返回2-路径A: currentPlayMode=" + playMode + 
                        ", pendingTargetPlayMode=" + pendingMode + 
                        ", isRtcSecondaryMode=" + isRtcSecondaryMode + 
                        ", isPendingRtcSecondaryMode=" + isPendingRtcSecondaryMode);
            return 2;
            }
        } else if (!isRtcSecondaryMode && isPendingRtcSecondaryMode) {
            // currentPlayMode还不是RTC模式，但pendingTargetPlayMode已经是，允许继续执行
            Logger.info("PKV2-I: [Native] currentPlayMode(" + playMode + ")不是RTC副频道模式，但pendingTargetPlayMode(" + pendingMode + ")是，允许更新");
            // playMode takes a pending 3 or 6 directly, without setPlayMode2, PK protection or an
            // event.
            playMode = pendingMode; // 同步playMode到pendingTargetPlayMode
            Logger.info("PKV2-I: [Native] 同步currentPlayMode到pendingTargetPlayMode: " + playMode);
        }


        ChannelManager cm = channelManager;
        if (cm == null) {
            Logger.error("PKV2-DIAG: [updateSecondaryChannel] ❌ 返回2-路径B: channelManager为null, currentPlayMode=" + playMode);
            return 2;
        }
        
        // 局部变量 cm 的二次检查（竞态防护）
        if (cm == null) {
            Logger.error("PKV2-DIAG: [updateSecondaryChannel] ❌ 返回2-路径B2: cm局部变量为null（竞态）, currentPlayMode=" + playMode);
            return 2;
        }
        
        // 🆕 关键检查：如果副频道已经连接，检查频道ID是否相同
        if (cm.isSecondaryJoined()) {
            String currentChannelId = cm.getSecondaryChannelId();
            Logger.info("🔍 副频道已连接检查 - 当前频道: " + currentChannelId + ", 目标频道: " + channelId);
            
            // A secondary already joined to the same channel only updates dstTargetRemoteUid and
            // returns 0. A different channel falls through to leave and rejoin.
            if (channelId.equals(currentChannelId)) {
                // 同一频道已连接，无需重新加入
                Logger.info("✅✅✅ 副频道已成功连接到目标频道 " + channelId + "，跳过重复调用");
                
                // 但需要更新targetUid（可能会变化）
                if (dstTargetRemoteUid != targetUid) {
                    Logger.warn("⚠️ targetUid不一致，更新: " + dstTargetRemoteUid + " -> " + targetUid);
                    synchronized (this) {
                        dstTargetRemoteUid = targetUid;
                    }
                }
                return 0; // 返回成功，不重复加入
            } else {
                // 不同频道需要切换
                Logger.warn("⚠️ 副频道已连接但频道不同，需要切换: " + currentChannelId + " -> " + channelId);
            }
        }
        
        // 主频道状态检查
        if (!channelManager.isMainChannelActive()) {
            // 可以独立加入，不需要等待主频道
            Logger.info("PKV2-I: [Native] 主频道尚未加入，但副频道可以独立加入");
        }
        
        // 立即设置标志，防止重复调用（只在真正开始加入流程时设置）
        isJoiningSecondaryChannel = true;
        Logger.info("🔒 设置 isJoiningSecondaryChannel = true");
        
        // 保存 targetUid，用于remote video设置
        synchronized (this) {
            // dstTargetRemoteUid is written before leaving, after leaving, before joining and
            // after joining, each time under the instance monitor. onRoomSwitch(int, int) and
            // clearTargetUids can zero it from other calls, and each write restores targetUid.
            dstTargetRemoteUid = targetUid;
            Logger.info("🔒🔒🔒 [第1次] 立即锁定设置 dstTargetRemoteUid = " + targetUid);
        }


        try {
            // 如果副频道已存在，先离开
            if (isSideChannelActive()) {
                Logger.info("PKV2-I: [Native] 副频道已存在，先离开当前副频道");
                
                // 🔍 诊断日志：追踪dstTargetRemoteUid在清理过程中的值
                Logger.info("🔍 离开前 dstTargetRemoteUid = " + dstTargetRemoteUid);
                
                cm.leaveSecondaryChannel();
                
                // 离开后立即恢复
                synchronized (this) {
                    dstTargetRemoteUid = targetUid;
                    Logger.info("🔒🔒🔒 [第2次] 离开副频道后立即恢复 dstTargetRemoteUid = " + targetUid);
                }
            }

            synchronized (this) {
                dstTargetRemoteUid = targetUid;
                Logger.info("🔒🔒🔒 [第3次] 加入副频道前再次确认 dstTargetRemoteUid = " + targetUid);
            }
            
            // 加入副频道
            int result = cm.joinSecondaryChannel(channelId, token, localUid, ClientRole.AUDIENCE);
            // The secondary joins as audience with the given local uid. On success the join flag
            // stays true, so a same-channel repeat within 100 ms is ignored; -17 is handled as
            // already joined and clears the flag.
            if (result == 0) {
                Logger.info("PKV2-I: [Native] ✅ 副频道加入命令发送成功");
                
                // 最终确认
                synchronized (this) {
                    dstTargetRemoteUid = targetUid;
                    Logger.info("🔒🔒🔒 [第4次] 加入成功后最终确认 dstTargetRemoteUid = " + targetUid);
                }
                
                // 发送副频道参数准备完成事件
                if (eventManager != null) {
                    Map eventData = new HashMap<>();
                    eventData.put("channelId", channelId);
                    eventData.put("targetUid", targetUid);
                    eventData.put("uid", localUid);
                    eventData.put("playMode", playMode);
                    eventData.put("timestamp", System.currentTimeMillis());
                    Logger.info("PKV2-EVENT: [PlayerManager] 🔥 发送副频道参数准备完成事件 - targetUid=" + targetUid);
                    eventManager.dispatchEvent("secondaryChannelReady", eventData);
                }
                
                // 设置副频道远程视频（使用已保存的 dstTargetRemoteUid）
                if (videoView != null && videoView.getSubTextureView() != null) {
                    // TextureView 可用时立即设置
                    if (videoView.getSubTextureView().isAvailable()) {
                        // A ready sub surface is bound now. Otherwise binding waits for
                        // onSecondaryUserJoined, which parks the uid until onSurfaceReady if the
                        // surface is still missing.
                        Logger.info("PKV2-I: [Native] 立即设置副频道远程视频 - targetUid: " + dstTargetRemoteUid);
                        cm.bindRemoteVideo(videoView.getSubTextureView(), false, dstTargetRemoteUid);
                    } else {
                        Logger.info("PKV2-I: [Native] 副频道TextureView未准备好，等待onUserJoined回调");
                    }
                }
                
                return 0;
            } else if (result == -17) {
                // 返回-17表示已经加入，视为成功
                Logger.warn("PKV2-W: [Native] 副频道加入返回-17（已连接），视为成功");
                
                // -17时也要确保 targetUid 正确
                synchronized (this) {
                    dstTargetRemoteUid = targetUid;
                    Logger.info("🔒🔒🔒 [第4次-17] -17时保持 dstTargetRemoteUid = " + targetUid);
                }
                
                // 发送副频道参数准备完成事件（-17情况）
                if (eventManager != null) {
                    Map eventData = new HashMap<>();
                    eventData.put("channelId", channelId);
                    eventData.put("targetUid", targetUid);
                    eventData.put("uid", localUid);
                    eventData.put("playMode", playMode);
                    eventData.put("alreadyJoined", true);
                    eventData.put("timestamp", System.currentTimeMillis());
                    Logger.info("PKV2-EVENT: [PlayerManager] 🔥 发送副频道参数准备完成事件（-17已连接） - targetUid=" + targetUid);
                    eventManager.dispatchEvent("secondaryChannelReady", eventData);
                }
                
                // 关键：-17时重置 join 标志
                isJoiningSecondaryChannel = false;
                Logger.info("🔓 -17错误（已连接），立即重置 isJoiningSecondaryChannel = false");
                
                return 0; // 返回成功
            }

            Logger.error("PKV2-E: [Native] 副频道加入失败，错误码: " + result);
            
            // 关键：失败时也要重置 join 标志，避免卡住
            isJoiningSecondaryChannel = false;
            Logger.info("🔓 失败，立即重置 isJoiningSecondaryChannel = false");
            
            // Any other code is returned to the caller after the flag is cleared.
            return result;
        } catch (Exception e) {
            Logger.exception("PKV2-E: [Native] 更新副频道异常", e);
            
            // 异常时恢复 targetUid
            synchronized (this) {
                dstTargetRemoteUid = targetUid;
                Logger.info("🔒 异常恢复 dstTargetRemoteUid = " + targetUid);
            }
            
            // 异常时也要重置 join 标志，避免卡住
            isJoiningSecondaryChannel = false;
            Logger.info("🔓 异常，重置 isJoiningSecondaryChannel = false");
            
            return 1;
        }
    }
    
    /**
     * 设置房间 ID 和会话 ID
     * <p>
     * 这些值会在更新 RTMP 副频道时使用。
     *
     * @param roomId 房间 ID（>0 时更新）
     * @param roomSessionId 会话 ID（>0 时更新）
     */
    public void setRoomIds(int roomId, int roomSessionId) {
        if (roomId > 0) {
            this.defaultRoomId = roomId;
        }
        if (roomSessionId > 0) {
            this.defaultSessionId = roomSessionId;
        }
    }

    /**
     * 配置单个RTC视频输出到main TextureView
     */
    public final void configureSingleRtcOutput() {
        // Needs a non-null videoView; each caller in this class checks it first.
        boolean hasTexture = videoView.getMainTextureView() != null;
        boolean hasChannelManager = channelManager != null;

        if (hasTexture && hasChannelManager) {
            getChannelManager().bindRemoteVideo(videoView.getMainTextureView(), true, mainUid);
            Logger.debug("Single RTC video output configured after channel join with target UID: " + mainUid);
        } else {
            Logger.warn("Cannot setup single RTC: textureView=" + (videoView.getMainTextureView() != null) + ", channelManager=" + hasChannelManager);
        }
    }

    /**
     * Teardown order: the PK window, pending tasks (the cleanup task is kept), animation state,
     * then videoView is cleared before stopPlay. Next come channel destruction, effect disposal
     * and SellyPlayer stops, and then every player reference and both maps are emptied. The
     * initialized flag is reset last.
     */
    public void releasePlayer() {
        Logger.info("PKV2-I: [PlayerManager] 开始释放资源");

        synchronized (lock) {
            if (pkProtecting) {
                Logger.info("PKV2-PROTECT: [PlayerManager] dispose时强制结束PK升级保护 - 会话ID: " + sessionId);
                endProtection();
            }
        }

        cancelAllPendingRunnables();

        // 重置FirstFrameManager动画状态
        FirstFrameManager firstFrameManager = FirstFrameManager.getInstance();
        if (firstFrameManager != null) {
            firstFrameManager.setAnimating(false);
            Logger.info("PKV2-I: [PlayerManager] dispose时重置FirstFrameManager动画状态为false");
        }

        try {
            videoView = null;

            stopPlay();

            if (channelManager != null) {
                channelManager.destroyAll();
            }

            if (effectManager != null) {
                effectManager.dispose();
            }

            if (primaryPlayer != null) {
                primaryPlayer.stopPlayer();
            }

            if (secondaryPlayer != null) {
                secondaryPlayer.stopPlayer();
            }

            rtcPlayer = null;
            rtmpPlayer1 = null;
            rtmpPlayer2 = null;
            primaryPlayer = null;
            secondaryPlayer = null;

            players.clear();
            playerStates.clear();

            Logger.info("PKV2-I: [PlayerManager] 资源释放完成");

        } catch (Exception e) {
            Logger.exception("Exception disposing PlayerManager", e);
        }

        initialized.set(false);
        Logger.info("PKV2-I: [PlayerManager] initialized 标志已重置");
    }

    /**
     * 记录清理结果（纯日志）
     */
    public final void logFdCleanupResult(int beforeCount) {
        // Example: 900 before and 700 after logs a reduction of 200. A failed count of -1 is
        // logged as it is.
        int afterCount = getOpenFdCount();
        Logger.info("PKV2-FD: === 强制清理完成 ===");
        Logger.info("PKV2-FD: 清理后FD数量: " + afterCount + " (减少: " + (beforeCount - afterCount) + ")");
    }

    /**
     * 首帧清理判断：仅当主频道类型变化时清理
     */
    public final boolean shouldClearFirstFrame(int oldMode, int newMode) {
        // 模式相同，不需要切换
        if (oldMode == newMode) {
            return false;
        }

        // 从无直播到有直播，必须清理首帧
        if (oldMode == 0) {
            return true;
        }

        // 从有直播到无直播，必须清理首帧
        if (newMode == 0) {
            return true;
        }

        // 检查主频道类型是否变化
        boolean oldIsRTC = isPkMode2(oldMode);

        // 主频道类型相同，不清理首帧
        if (oldIsRTC == isPkMode2(newMode)) {
            // isPkMode2 is true for 1, 3 and 4, the modes whose main stream is RTC. Example: 2 to
            // 6 compares false with false and keeps the first frame; 1 to 2 compares true with
            // false and clears it.
            Logger.debug("PKV2-FIX: [PlayerManager] 主频道类型相同(" + (oldIsRTC ? "RTC" : "RTMP") + ")，不清理首帧");
            return false;
        }

        // 主频道类型变化，需要清理首帧
        Logger.debug("PKV2-FIX: [PlayerManager] 主频道类型变化(" + (oldIsRTC ? "RTC→RTMP" : "RTMP→RTC") + ")，需要清理首帧");
        return true;
    }

    public final void rebuildVideoAfterReconnect() {
        try {
            Logger.info("🔄 执行重连后的视频重建...");

            PlayerVideoView currentView = videoView;
            TextureView textureView = currentView != null ? currentView.getMainTextureView() : null;
            // 主频道画布未变时只重新订阅，不重建
            boolean canvasUnchanged = channelManager != null && getChannelManager().isVideoReady(textureView, mainUid);
            // When ChannelManager reports the main TextureView still bound to mainUid, only the
            // subscription is renewed; modes 1 and 4 then skip the rebuild, and mode 3 rebinds
            // just the side channel. Modes 6 and 7 rebuild in every case, and 2, 5 and 8 are
            // skipped.
            if (canvasUnchanged) {
                Logger.info("PKV2-I: [PlayerManager] 🔄 重连后主频道画布未变，跳过重建仅重新订阅 uid=" + mainUid + ", mode=" + playMode);
                getChannelManager().resubscribeMainAfterRejoin(mainUid);
            }

            // 根据当前播放模式重新创建视频画布
            switch (playMode) {
                case 1: // 单路RTC
                    if (!canvasUnchanged) {
                        Logger.info("🔄 单路RTC模式 - 重建视频画布");
                        setupRtcVideoOutput();
                    }
                    break;

                case 3: // 双路RTC
                    if (canvasUnchanged) {
                        rebindSideChannel();
                    } else {
                        Logger.info("🔄 双路RTC模式 - 重建视频画布");
                        setupRtcVideoOutput();
                    }
                    break;

                case 4: // 混合模式
                    if (!canvasUnchanged) {
                        Logger.info("🔄 混合模式 - 重建RTC视频画布");
                        setupRtcVideoOutput();
                    }
                    break;

                case 6: // 混合模式
                    Logger.info("🔄 混合模式 - 重建RTC视频画布");
                    setupRtcVideoOutput();
                    break;

                case 7: // 私聊模式
                    Logger.info("🔄 私聊模式 - 重建视频画布");
                    setupRtcVideoOutput();
                    break;

                default:
                    Logger.warn("🔄 不支持的播放模式，跳过重建: " + playMode);
                    break;
            }

            Logger.info("🔄 ✅ 重连后视频重建完成");

        } catch (Exception e) {
            Logger.exception("🔄 ❌ 重连后视频重建失败", e);
        }
    }

    /**
     * 验证roomId是否匹配
     * @param targetRoomId 要验证的房间ID
     * @param tag 日志标签
     * @return true: 允许执行, false: 跳过执行
     */
    public final boolean verifyRoomId(int targetRoomId, String tag) {
        // 如果要清理的roomId为0，视为旧代码兼容，允许执行
        if (targetRoomId == 0) {
            // A target id of 0 or an active id of 0 passes. Otherwise the two must match: target
            // 101 with active 101 passes, and target 101 with active 102 fails.
            Logger.warn("PKV2-ROOM: [PlayerManager] ⚠️ " + tag + " - cleanupRoomId为0（旧代码兼容），继续执行");
            return true;
        }

        // 如果当前roomId为0，说明还在初始化阶段，允许执行
        if (activeRoomId == 0) {
            Logger.info("PKV2-ROOM: [PlayerManager] " + tag + " - 当前房间ID为0（初始化阶段），继续执行");
            return true;
        }

        // 正常的roomId匹配验证
        if (targetRoomId != activeRoomId) {
            Logger.warn("PKV2-ROOM: [PlayerManager] 🛡️ " + tag + " - 房间ID不匹配，跳过执行");
            Logger.warn("PKV2-ROOM: [PlayerManager]   - 清理目标房间: " + targetRoomId);
            Logger.warn("PKV2-ROOM: [PlayerManager]   - 当前房间: " + activeRoomId);
            return false;
        }

        Logger.info("PKV2-ROOM: [PlayerManager] ✅ " + tag + " - 房间ID匹配(" + targetRoomId + ")，继续执行");
        return true;
    }

    /**
     * Not synchronized itself; each caller in this class holds lock. Calling it with no active
     * window only logs and resets the same fields.
     */
    public final void endProtection() {
        if (pkProtecting) {
            long endTime = System.currentTimeMillis();
            long duration = endTime - protectStartTime;
            Logger.info("PKV2-PROTECT: [PlayerManager] 结束PK升级保护" +
                " - 保护模式: " + pkProtectMode +
                ", 保护时长: " + duration + "ms" +
                ", 会话ID: " + sessionId +
                ", 结束时间: " + endTime);
        } else {
            Logger.debug("PKV2-PROTECT: [PlayerManager] 尝试结束保护，但当前没有活跃的保护");
        }

        pkProtecting = false;
        pkProtectMode = -1;
        protectStartTime = 0L;
        sessionId = null;
    }

    /**
     * 延迟启动播放器2
     * 参数：
     *   url - 播放器2的播放URL
     *   result[0] - 输出参数，标记是否成功启动
     */
    public final void startDelayedPlayer(String url, final boolean[] result) {

        // Runs on the main looper 100 ms after startDualRtmpPlay. It returns early if rtmpPlayer2
        // was cleared in the meantime, and writes true into result[0] only after startPlay was
        // sent.
        try {
            // 检查资源是否已释放
            if (rtmpPlayer2 == null) {
                Logger.warn("🔥 延迟启动时播放器2已被释放，跳过");
                return;
            }
            // 重新绑定播放器2的视频输出
            if (videoView != null && videoView.getSubFrame() != null) {
                ((RtmpPlayer) rtmpPlayer2).setVideoOutput(videoView.getSubFrame());
                Logger.info("🔥 播放器2视频输出绑定成功（延迟启动）");
            } else {
                Logger.warn("🔥 播放器2视频输出绑定失败（延迟启动） - VideoView: " + (videoView != null) +
                      ", CloudView2: " + (videoView != null && videoView.getSubFrame() != null));
            }
            // 启动播放
            ((RtmpPlayer) rtmpPlayer2).startPlay(url);
            updatePlayerState("rtmp_player_2", PlayState.LifecycleState.PLAYING);

            result[0] = true; // 标记成功启动
            Logger.info("🔥 播放器2启动成功（延迟100ms启动）");

        } catch (Exception e) {
            Logger.exception("🔥 播放器2启动失败（延迟启动）", e);
            updatePlayerState("rtmp_player_2", PlayState.LifecycleState.ERROR);
        }
    }

    /**
     * 判断是否应该清理现有频道和Views（彻底切换）
     */
    public final boolean shouldResetChannels(int oldMode, int newMode) {
        // 切换到NONE模式 -> 彻底清理
        if (newMode == 0) {
            // true means a full asynchronous cleanup, and false keeps existing channels. Listed
            // pairs, 0 to most modes, and same-mode calls keep them. Switching out of 7, or into 7
            // from anything except 0 and 8, requires cleanup, as does any switch to 0. Unlisted
            // pairs fall to false.
            Logger.info("PKV2-I: [PlayerManager] " + oldMode + "->" + newMode + " newMode=NONE，需要清理而非智能升级");
            return true;
        }

        // 初始化到PK模式，智能升级
        if (oldMode == 0 && isPkMode(newMode)) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 0->PK智能升级：初始化到PK模式，不需要清理");
            return false;
        }

        if (oldMode == 2 && newMode == 6) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 2->6智能升级：强制保持RTMP主频道，只新增RTC副频道");
            return false;
        }

        if (oldMode == 2 && newMode == 5) {
            Logger.info("PKV2-SMART: [PlayerManager] 🎯 2->5智能升级：保持主频道RTMP，添加副频道RTMP");
            Logger.info("PKV2-SMART: [PlayerManager] shouldResetChannels返回false，禁用清理");
            return false;
        }

        if (oldMode == 6 && newMode == 2) {
            Logger.info("PKV2-I: [PlayerManager] 6->2智能降级：保持RTMP播放器，移除RTC副频道");
            return false;
        }

        if (oldMode == 5 && newMode == 2) {
            Logger.info("PKV2-I: [PlayerManager] 5->2智能降级：保持主频道RTMP，移除副频道RTMP");
            return false;
        }

        if (oldMode == 1 && newMode == 3) {
            Logger.info("PKV2-I: [PlayerManager] 1->3智能升级：主频道保持连接，只添加副频道");
            return false;
        }

        if (oldMode == 1 && newMode == 4) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 1->4智能升级：保持主频道RTC连接，等待副频道RTMP参数");
            return false;
        }

        if (oldMode == 3 && newMode == 1) {
            Logger.info("PKV2-I: [PlayerManager] 3->1智能降级：保持主频道，移除副频道");
            return false;
        }

        if (oldMode == 3 && newMode == 4) {
            Logger.info("PKV2-I: [PlayerManager] 3->4智能切换：保持主RTC，副频道RTC->RTMP");
            return false;
        }

        if (oldMode == 4 && newMode == 3) {
            Logger.info("PKV2-I: [PlayerManager] 4->3智能切换：保持主RTC，副频道RTMP->RTC");
            return false;
        }

        if (oldMode == 4 && newMode == 5) {
            Logger.info("PKV2-I: [PlayerManager] 4->5智能升级：保持主RTMP，副频道RTC->RTMP");
            return false;
        }

        // 异常切换检测
        if (oldMode == 6 && newMode == 5) {
            Logger.warn("PKV2-W: [PlayerManager] ⚠️ 异常切换 6->5：理论上不应该直接切换，但保持主RTMP播放器");
            return false;
        }

        if (oldMode == 5 && newMode == 6) {
            Logger.warn("PKV2-W: [PlayerManager] ⚠️ 异常切换 5->6：理论上不应该直接切换，但保持主RTMP播放器");
            return false;
        }

        if (oldMode == 4 && newMode == 1) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 4->1智能降级：保持主频道RTC连接，停止副频道RTMP");
            return false;
        }

        // 从私聊切换到直播
        if (oldMode == 7 && newMode != 7) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 " + oldMode + "->" + newMode + " 从私聊切换到直播，必须完全清理和重置");
            return true;
        }

        // 预览模式升级到私聊模式
        if (oldMode == 8 && newMode == 7) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 8->7 预览模式升级到私聊模式，无需清理（保持RTC连接）");
            return false;
        }

        // 私聊模式初始化
        if (oldMode == 0 && newMode == 7) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 0->7 初始化到私聊模式，无需清理（直接初始化）");
            return false;
        }

        // 从直播切换到私聊
        if (oldMode != 7 && newMode == 7) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 " + oldMode + "->" + newMode + " 从直播切换到私聊，必须完全清理和重置");
            return true;
        }

        // 初始化场景不需要清理
        if (oldMode == 0) {
            Logger.info("PKV2-I: [PlayerManager] " + oldMode + "->" + newMode + " 初始化场景，不需要清理");
            return false;
        }

        if (newMode == 0) {
            Logger.info("PKV2-I: [PlayerManager] " + oldMode + "->" + newMode + " 停止播放，需要完整清理");
            return true;
        }

        if (oldMode == newMode) {
            Logger.info("PKV2-I: [PlayerManager] " + oldMode + "->" + newMode + " 相同模式，不需要清理");
            return false;
        }

        // 兜底：未预期的模式切换，采用智能升级策略（不清理）
        Logger.warn("PKV2-W: [PlayerManager] " + oldMode + "->" + newMode + " 未预期的模式切换，采用智能升级策略");
        return false;
    }

    /**
     * Only calls ensureViewBindings on the view manager, when it exists.
     */
    public void stopReporter() {
        VideoViewManager manager = videoViewManager;
        if (manager != null) {
            manager.ensureViewBindings();
        }
    }

    /**
     * Surface可用时执行挂起的频道加入
     */
    public final void joinChannelWhenReady(final TextureView textureView) {
        // Consumes channelInfo only when the surface is available. If it is not, channelInfo stays
        // set for onSurfaceReady(true, ...). With no pending join, nothing happens.
        if (textureView.isAvailable() && channelInfo != null) {
            Logger.info("🔥 Surface已准备好，执行延迟的频道加入");

            // 取出并清空挂起的参数
            ChannelInfo config = channelInfo;
            channelInfo = null;

            ChannelManager cm = getChannelManager();
            if (cm != null) {
                int result = cm.joinMainChannel(
                    config.channelId, config.token, config.uid, config.role
                );

                if (result == 0) {
                    updatePlayerState("rtc_player", PlayState.LifecycleState.PLAYING);
                    Logger.info("🔥 Surface准备后频道加入成功: " + config.channelId);
                } else if (result == -17) {
                    // -17 视为可能已连接
                    Logger.warn("⚠️ Surface准备后频道加入被拒绝(-17)，可能已连接");
                    updatePlayerState("rtc_player", PlayState.LifecycleState.PLAYING);
                } else {
                    Logger.error("🔥 Surface准备后频道加入失败: " + result);
                }
            }
        } else if (!textureView.isAvailable()) {
            Logger.warn("🔥 Surface仍未准备好，等待自然回调");
        }
    }
    
    /**
     * Accessors for the cached PK geometry: getPitch returns the width, getGain the height, and
     * getCachedTop the top.
     */
    public Double getPitch() {
        return cachedWidth;
    }

    public Double getGain() {
        return cachedHeight;
    }

    public Double getCachedTop() {
        return cachedTop;
    }

    public void muteRtmpStream(boolean muted, int uid) {
        Logger.info("PKV2-I: [PlayerManager] Mute RTMP stream, muted: " + muted + ", uid: " + uid + ", PlayMode: " + playMode);
        
        // 根据播放模式判断应该静音哪个频道的RTMP
        // 支持 RTMP_RTMP、RTC_RTMP、SINGLE_RTMP
        PlayMode mode = PlayMode.fromCode(playMode);
        
        // RTMP_RTC is never muted here, RTC_RTMP mutes the secondary, SINGLE_RTMP mutes the main
        // player, and RTMP_RTMP chooses by uid. Only RtmpPlayer instances are affected, not
        // SellyPlayer.
        switch (mode) {
            case RTMP_RTC:
                // RTMP_RTC模式：主频道是RTMP（房间主人），不应该静音主频道RTMP
                Logger.warn("PKV2-W: [PlayerManager] RTMP_RTC\u6a21\u5f0f - \u4e0d\u5e94\u8be5\u8c03\u7528muteRtmpStream\uff01\u4e3b\u9891\u9053RTMP\u662f\u623f\u95f4\u4e3b\u4eba\uff0c\u4e0d\u5e94\u88ab\u9759\u97f3");
                Logger.warn("PKV2-W: [PlayerManager] \u8df3\u8fc7\u9759\u97f3\u64cd\u4f5c\uff0c\u4fdd\u62a4\u623f\u95f4\u4e3b\u4eba\u97f3\u9891");
                // 不执行任何操作，直接返回
                break;
                
            case RTC_RTMP:
                // RTC_RTMP模式：副频道是RTMP（对手），静音副频道RTMP
                if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
                    ((RtmpPlayer)rtmpPlayer2).setMuted(muted);
                    Logger.info("PKV2-I: [PlayerManager] RTC_RTMP\u6a21\u5f0f - \u9759\u97f3\u526f\u9891\u9053RTMP(\u5bf9\u624b)\uff0cUID: " + uid);
                }
                break;
                
            case RTMP_RTMP:
                // RTMP_RTMP模式：两个频道都是RTMP，需要根据UID判断
                if (uid != 0) {
                    // 指定UID：只静音房间号与UID一致的频道的RTMP
                    Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u6839\u636eUID(" + uid + ")\u5224\u65ad\u9759\u97f3");
                    
                    // 检查主频道是否是目标房间
                    if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
                        // uid is matched against the room id parsed from each player's URL.
                        // Example: uid 12345 with main .../live/12345 and secondary .../live/678
                        // mutes only the main player. The secondary check returns from the method
                        // whether or not it matches.
                        String rtmpUrl1 = ((RtmpPlayer)rtmpPlayer1).getUrl();
                        int room1Id = extractRoomIdFromUrl(rtmpUrl1);
                        Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u4e3b\u9891\u9053\u623f\u95f4ID: " + room1Id + ", \u76ee\u6807UID: " + uid);
                        if (room1Id == uid) {
                            ((RtmpPlayer)rtmpPlayer1).setMuted(muted);
                            Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u2705 \u9759\u97f3\u4e3b\u9891\u9053RTMP (roomId: " + room1Id + ", UID: " + uid + ", muted: " + muted + ")");
                        } else {
                            Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u23ed\ufe0f \u4e3b\u9891\u9053\u623f\u95f4ID(" + room1Id + ")\u4e0d\u5339\u914d\u76ee\u6807UID(" + uid + ")\uff0c\u8df3\u8fc7");
                        }
                        // 不要在这里提前返回，需要继续检查副频道
                    }
                    
                    // 检查副频道是否是目标房间
                    if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
                        String rtmpUrl2 = ((RtmpPlayer)rtmpPlayer2).getUrl();
                        int room2Id = extractRoomIdFromUrl(rtmpUrl2);
                        Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u526f\u9891\u9053\u623f\u95f4ID: " + room2Id + ", \u76ee\u6807UID: " + uid);
                        if (room2Id == uid) {
                            ((RtmpPlayer)rtmpPlayer2).setMuted(muted);
                            Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u2705 \u9759\u97f3\u526f\u9891\u9053RTMP (roomId: " + room2Id + ", UID: " + uid + ", muted: " + muted + ")");
                            return;
                        } else {
                            Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u23ed\ufe0f \u526f\u9891\u9053\u623f\u95f4ID(" + room2Id + ")\u4e0d\u5339\u914d\u76ee\u6807UID(" + uid + ")\uff0c\u8df3\u8fc7");
                            return;
                        }
                    }
                } else {
                    // 无UID：只允许取消静音（muted=false），静音请求被拒绝
                    if (!muted) {
                        // Without a uid only unmuting is done, on both players. A mute request is
                        // refused, so the wrong stream is not silenced.
                        Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u6ca1\u6709UID\u53c2\u6570\uff0c\u53d6\u6d88\u6240\u6709\u64ad\u653e\u5668\u7684\u9759\u97f3");
                        if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
                            ((RtmpPlayer)rtmpPlayer1).setMuted(false);
                        }
                        if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
                            ((RtmpPlayer)rtmpPlayer2).setMuted(false);
                        }
                    } else {
                        Logger.warn("PKV2-W: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u6ca1\u6709UID\u53c2\u6570\uff0c\u8df3\u8fc7\u9759\u97f3\u64cd\u4f5c\uff08\u907f\u514d\u9519\u8bef\u9759\u97f3\uff09");
                    }
                }
                break;
                
            case SINGLE_RTMP:
                // SINGLE_RTMP模式：只有主频道RTMP，静音主频道
                if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
                    ((RtmpPlayer)rtmpPlayer1).setMuted(muted);
                    Logger.info("PKV2-I: [PlayerManager] SINGLE_RTMP\u6a21\u5f0f - \u9759\u97f3RTMP");
                }
                break;
                
            default:
                Logger.warn("PKV2-W: [PlayerManager] \u5f53\u524d\u64ad\u653e\u6a21\u5f0f\u4e0d\u5305\u542bRTMP: " + mode);
                break;
        }
    }
    
    /**
     * 启动双RTMP播放
     */
    public final int startDualRtmpPlay(Map<String, Object> args) {
        // Mode 5 path when enabled is false; the URLs come only from rtmpUrl1 and rtmpUrl2. Both
        // players are stopped and unbound first, the main stream starts immediately, and the
        // secondary starts 100 ms later on the main looper.
        String rtmpUrl1 = (String) args.get("rtmpUrl1");
        String rtmpUrl2 = (String) args.get("rtmpUrl2");
        
        Logger.info("🔥 双RTMP播放开始 - URL1: " + Logger.nullToText(rtmpUrl1) + ", URL2: " + Logger.nullToText(rtmpUrl2));
        
        // 确保CloudView2存在
        Logger.info("PKV2-I: [PlayerManager] \ud83d\udd0d \u68c0\u67e5\u526f\u69fd\u4f4dCloudVideoView\u72b6\u6001...");
        if (videoView != null) {
            // A missing sub frame is created by switching the sub slot to SINGLE_RTMP and making
            // it visible. This uses VideoViewManager.getInstance, not getOrCreate.
            if (videoView.getSubFrame() == null) {
                Logger.warn("PKV2-W: [PlayerManager] \u26a0\ufe0f CloudView2\u4e3anull\uff0c\u5c1d\u8bd5\u5f3a\u5236\u521d\u59cb\u5316\u526f\u69fd\u4f4d...");
                // 通过VideoViewManager强制初始化副槽位的CloudVideoView
                VideoViewManager manager = VideoViewManager.getInstance();
                if (manager != null) {
                    VideoViewSlot subSlot = manager.getSubSlotChecked();
                    if (subSlot != null) {
                        Logger.info("PKV2-I: [PlayerManager] \ud83d\udd27 \u5f3a\u5236\u5207\u6362\u526f\u69fd\u4f4d\u5230RTMP\u6a21\u5f0f...");
                        subSlot.switchToMode(PlayMode.SINGLE_RTMP);
                        subSlot.setVisible2(true);
                        // 再次检查
                        Logger.info("PKV2-I: [PlayerManager] \ud83d\udd0d \u5f3a\u5236\u521d\u59cb\u5316\u540eCloudView2: " + 
                            (videoView.getSubFrame() != null ? "\u5b58\u5728" : "\u4ecd\u4e3anull"));
                    } else {
                        Logger.error("PKV2-E: [PlayerManager] \u274c \u65e0\u6cd5\u83b7\u53d6\u526f\u69fd\u4f4d\uff01");
                    }
                }
            } else {
                Logger.info("PKV2-I: [PlayerManager] \u2705 CloudView2\u5df2\u5b58\u5728");
            }
        }
        
        // 停止现有播放器并解绑视图
        if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
            Logger.info("🔥 清理主RTMP播放器之前的状态");
            ((RtmpPlayer) rtmpPlayer1).stop();
            ((RtmpPlayer) rtmpPlayer1).setView(null);
        }
        if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
            Logger.info("🔥 清理副RTMP播放器之前的状态");
            ((RtmpPlayer) rtmpPlayer2).stop();
            ((RtmpPlayer) rtmpPlayer2).setView(null);
        }
        
        boolean player1Started = false;
        boolean player2Started = false;
       
        // CloudView1显示主播流
        if (rtmpUrl1 != null && rtmpPlayer1 != null) {
            try {
                RtmpPlayer player1 = (RtmpPlayer) rtmpPlayer1;
                if (videoView != null && videoView.getMainFrame() != null) {
                    player1.setView(videoView.getMainFrame());
                    Logger.info("🔥 播放器1视频输出绑定成功");
                } else {
                    Logger.warn("🔥 播放器1视频输出绑定失败 - VideoView: " + (videoView != null) + ", CloudView1: " + (videoView != null && videoView.getMainFrame() != null));
                }
                player1.play(rtmpUrl1);
                updatePlayerState("rtmp_player_1", LifecycleState.PLAYING);
                player1Started = true;
                Logger.info("🔥 播放器1启动成功");
            } catch (Exception e) {
                Logger.error("🔥 播放器1启动失败", e);
                updatePlayerState("rtmp_player_1", LifecycleState.ERROR);
            }
        } else {
            Logger.warn("🔥 播放器1跳过 - URL: " + (rtmpUrl1 != null) + ", Player: " + (rtmpPlayer1 != null));
        }
        
        // 延迟100ms启动副频道，优先保证主频道首帧
        boolean[] player2Started_el = {false};
        if (rtmpUrl2 != null && rtmpPlayer2 != null) {
            Logger.info("🔥 副频道RTMP播放器将延迟100ms启动（优化主频道首帧优先）");

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                startDelayedPlayer(rtmpUrl2, player2Started_el);
            }, 100L); // 延迟100ms
            
            // player2Started means scheduled. The method can return 0 even if the delayed start
            // fails later.
            player2Started = true;  // 标记为已启动(异步)
        } else {
            Logger.warn("🔥 播放器2跳过 - URL: " + (rtmpUrl2 != null) + ", Player: " + (rtmpPlayer2 != null));
        }

        if (!player1Started && !player2Started) {
            Logger.error("🔥 双RTMP播放全部失败");
            return 1;
        }

        Logger.info("🔥 双RTMP播放启动完成 - 成功: " + (player1Started ? "Player1 " : "") + (player2Started ? "Player2" : ""));
        return 0;
    }

    /**
     * Needs eventManager from initialize; without it only a warning is logged.
     */
    public final void notifyPlayModeChanged(int oldMode, int newMode) {
        if (eventManager == null) {
            Logger.warn("EventManager is null, cannot notify Flutter");
            return;
        }

        try {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("oldMode", oldMode);
            eventData.put("newMode", newMode);
            eventData.put("timestamp", System.currentTimeMillis());
            
            Logger.send("SEND_TO_FLUTTER", eventData);
            
            eventManager.dispatchEvent("onPlayModeChanged", eventData);
        } catch (Exception e) {
            Logger.error("Exception notifying play mode change", e);
        }
    }
    
    /**
     * 通知播放器状态变化
     */
    public final void notifyPlayerStateChanged(String playerId, LifecycleState oldState, LifecycleState newState) {
        // States are sent as their toString values, together with the player id and a timestamp.
        if (eventManager == null) {
            Logger.warn("EventManager is null, cannot notify Flutter");
            return;
        }
        
        try {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("playerId", playerId);
            eventData.put("oldState", oldState.toString());
            eventData.put("newState", newState.toString());
            eventData.put("timestamp", System.currentTimeMillis());
            
            Logger.send("SEND_TO_FLUTTER", eventData);
            
            eventManager.dispatchEvent("onPlayerStateChanged", eventData);
        } catch (Exception e) {
            Logger.error("Exception notifying player state change", e);
        }
    }
    
    /**
     * 启动单RTC播放
     */
    public final int startSingleRtcPlay(Map<String, Object> args) {
        // 调试：打印所有参数（token 不输出原值）
        Logger.info("PKV2-I: [Native] startSingleRtcPlay 参数详情:");
        // Every argument is logged, except that the token value is replaced by ***.
        for (Map.Entry<String, Object> entry : args.entrySet()) {
            Logger.info("PKV2-I: [Native]   " + entry.getKey() + ": " + ("token".equals(entry.getKey()) ? "***" : entry.getValue()) + 
                       " (类型: " + (entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null") + ")");
        }
        
        String channelId = (String) args.get("channelId");
        String token = (String) args.get("token");
        Integer uid = (Integer) args.get("uid");
        Integer targetUid = (Integer) args.get("targetUid");
        String role = (String) args.get("role");
        
        Logger.info("PKV2-I: [Native] 解析后的值:");
        Logger.info("PKV2-I: [Native]   channelId: " + channelId);
        Logger.info("PKV2-I: [Native]   uid: " + uid);
        Logger.info("PKV2-I: [Native]   targetUid: " + targetUid);
        
        if (channelId == null || token == null || uid == null) {
            Logger.error("Missing RTC parameters");
            return 2;
        }
        
        // 保存目标远端UID用于视频输出
        mainUid = targetUid != null ? targetUid : 0;
        // mainUid is set before joining, so later binds target this remote user. A missing
        // targetUid stores 0, which skips the output setup in the branches below.
        Logger.info("PKV2-I: [Native] 保存的 targetRemoteUid = " + mainUid);
        
        ClientRole clientRole = parseRole(role, "audience");
        Logger.info("🎭 Single RTC play role: " + clientRole);
        
        ChannelManager channelManager = getChannelManager();
        if (channelManager == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }
        
        // 先检查频道是否已经加入
        boolean channelAlreadyJoined = channelManager.isMainChannelActive();
        // Same channel already joined: marks PLAYING, rebinds the output when a target is known,
        // and returns 0 without rejoining. A different channel id goes on to joinMainChannel.
        if (channelAlreadyJoined && channelId.equals(channelManager.getMainChannelId())) {
            Logger.warn("🔥 Already in the same channel: " + channelId + ", skipping join");
            // 即使已加入，也要标记状态为PLAYING
            updatePlayerState("rtc_player", LifecycleState.PLAYING);
            
            // 重新设置视频输出
            if (videoView != null && mainUid != 0) {
                Logger.info("🔥 Setting up video output for existing channel");
                configureSingleRtcOutput();
            }
            
            return 0; // 已加入即为成功
        }
        
        // 在加入频道前，确保TextureView已经准备好
        if (videoView != null && videoView.getMainTextureView() != null) {
            TextureView textureView = videoView.getMainTextureView();
            
            // 检查TextureView的Surface是否可用
            if (!textureView.isAvailable()) {
                // No surface yet: the join is parked in channelInfo and 0 is returned.
                // forceRelayout checks again 50 ms after a layout pass, and onSurfaceReady(true,
                // ...) can also perform the join, whichever comes first.
                Logger.warn("🔥 TextureView Surface未准备好，尝试主动准备");
                
                textureView.post(() -> {
                    forceRelayout(textureView);
                });
                
                // 暂存参数，等待Surface准备后再加入频道
                channelInfo = new ChannelInfo(channelId, token, uid, clientRole);
                return 0; // 返回成功，异步处理
            }
        }
        
        // 加入主频道
        int result = channelManager.joinMainChannel(channelId, token, uid, clientRole);
        
        // channelAlreadyJoined can be true here only when a different channel was active, so the
        // output is set up right after the new join. A fresh join leaves binding to other paths
        // such as onMainUserJoined.
        if (result == 0) {
            updatePlayerState("rtc_player", LifecycleState.PLAYING);
            
            // 如果频道已经加入，立即配置视频输出
            if (channelAlreadyJoined && videoView != null && mainUid != 0) {
                Logger.info("🔥 Channel already joined, setting up video output immediately");
                configureSingleRtcOutput();
            }
        } else if (result == -17) {
            // -17：频道可能已经加入
            Logger.warn("⚠️ 单RTC频道加入被拒绝(-17)，可能已经连接");
            updatePlayerState("rtc_player", LifecycleState.PLAYING);
            
            // 尝试直接设置视频输出
            if (videoView != null && mainUid != 0) {
                Logger.info("🔥 -17错误但继续设置视频输出");
                configureSingleRtcOutput();
            }
        }
        
        // Returns the raw join result, so -17 is returned as it is even though the state was set
        // to PLAYING.
        return result;
    }
    
    /**
     * 启动RTMP播放
     * @param isMainChannel true 主频道，false 副频道
     * @return 0 成功, 1 失败 (视频未就绪), 2 失败 (参数错误)
     */
    public final int startRtmpPlayer(Map<String, Object> args, boolean isMainChannel) {
        // Returns 2 when the URL is empty, 1 when no frame can be found, and otherwise 0 once
        // startPlayback is called. The playback outcome arrives later through attachListener.
        String url = isMainChannel ? getPlayUrl(args) : getSecondaryPlayUrl(args);
        if (url.isEmpty()) {
            Logger.error("PKV2-E: [Selly] \u7f3a\u5c11" + (isMainChannel ? "\u4e3b" : "\u526f") + "\u8defRTMP URL");
            return 2;
        }

        // 确保 CloudVideoView 就绪，必要时通过 VideoViewManager 强制切换到 RTMP 模式
        FrameLayout frame = null;
        if (videoView != null) {
            frame = isMainChannel ? videoView.getMainFrame() : videoView.getSubFrame();
        }

        // When the bound view has no frame, the matching slot is switched to SINGLE_RTMP and made
        // visible to create its cloud view.
        if (frame == null && videoViewManager != null) {
            VideoViewSlot slot = isMainChannel ? videoViewManager.getMainSlot() : videoViewManager.getSubSlotChecked();
            if (slot != null) {
                slot.switchToMode(PlayMode.SINGLE_RTMP);
                slot.setVisible2(true);
                frame = slot.getCloudVideoView();
            }
        }
        if (frame == null) {
            Logger.error("PKV2-E: [Selly] RTMP\u6e32\u67d3\u89c6\u56fe\u672a\u5c31\u7eea main=" + isMainChannel);
            return 1;
        }

        String key = isMainChannel ? "rtmp_player_1" : "rtmp_player_2";

        // 释放该路旧的 RtmpPlayer
        if (isMainChannel && rtmpPlayer1 instanceof RtmpPlayer) {
            ((RtmpPlayer) rtmpPlayer1).release(true);
            // Any RtmpPlayer on this side is released and unregistered, so only the SellyPlayer
            // feeds this frame.
            rtmpPlayer1 = null;
            players.remove("rtmp_player_1");
        } else if (!isMainChannel && rtmpPlayer2 instanceof RtmpPlayer) {
            ((RtmpPlayer) rtmpPlayer2).release(true);
            rtmpPlayer2 = null;
            players.remove("rtmp_player_2");
        }

        // One SellyPlayer is created per side and then reused. Its state listener writes into the
        // playerStates entry keyed rtmp_player_1 or rtmp_player_2.
        SellyPlayer selly = isMainChannel ? primaryPlayer : secondaryPlayer;
        if (selly == null) {
            selly = new SellyPlayer(context, key, isMainChannel);
            selly.setStateListener(this::attachListener);
            if (isMainChannel) {
                primaryPlayer = selly;
            } else {
                secondaryPlayer = selly;
            }
        }

        // Example: args without roomSessionId and with roomId 0, after setRoomIds(88, 9), pass
        // room id 88 and session id 9 to startPlayback. The local names roomId and targetRoomId
        // hold the session id and the room id respectively.
        int roomId = getInt(args, "roomSessionId");
        if (roomId <= 0) roomId = defaultSessionId;

        int targetRoomId = getInt(args, "roomId");
        if (targetRoomId <= 0) targetRoomId = defaultRoomId;

        // The remote uid comes from targetUid for the main side and from dstTargetUid for the
        // secondary; a missing value gives 0.
        int dstId = getInt(args, isMainChannel ? "targetUid" : "dstTargetUid");
        
        // 创建播放状态
        PlayState state = playerStates.get(key);
        // A state entry is created if missing, so attachListener has something to update; an
        // existing entry is reused.
        if (state == null) {
            state = new PlayState(key, "rtmp");
            playerStates.put(key, state);
        }
        
        selly.startPlayback(url, frame, targetRoomId, roomId, dstId, playMode);
        return 0;
    }

    /**
     * Lazily caches the ChannelManager singleton into the field. Returns null only when the
     * singleton is unavailable as well.
     */
    public final ChannelManager getChannelManager() {
        ChannelManager current = channelManager;
        if (current != null) {
            return current;
        }
        ChannelManager manager = ChannelManager.getInstance();
        if (manager != null) {
            channelManager = manager;
        }
        return manager;
    }

    public void cleanupForRoomSwitch(Callback callback) {
        Logger.info("🧹 [CLEANUP] ========== cleanupForRoomSwitch 方法入口 ==========");
        Logger.info("🧹 [CLEANUP] 🏠 清理目标房间ID: " + targetRoomId + "，当前房间ID: " + activeRoomId);
        Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
        Logger.info("🧹 [CLEANUP] 当前线程: " + Thread.currentThread().getName());
        Logger.info("🧹 [CLEANUP] isRoomSwitchInProgress: " + roomSwitching);
        Logger.info("🧹 [CLEANUP] currentCleanupRunnable是否为null: " + (cleanupRunnable == null));
        Logger.info("PKV2-I: [ROOM_SWITCH] Start cleanup - CurrentMode: " + playMode);
        Logger.info("PKV2-I: [ROOM_SWITCH] RtmpPlayer1 state: " + (rtmpPlayer1 != null ? "exists" : "null"));
        Logger.info("PKV2-I: [ROOM_SWITCH] RtmpPlayer2 state: " + (rtmpPlayer2 != null ? "exists" : "null"));

        // 如果正在清理中，合并新的 callback，避免覆盖旧的
        if (roomSwitching && (cleanupRunnable != null || cleanupRequested)) {
            // A cleanup already waiting on its delayed task or on channel-leave callbacks gets the
            // new callback chained after the stored listener, and this call returns. An exception
            // in either callback is logged, so the other one still runs.
            Logger.warn("🧹 [CLEANUP] ⚠️ 检测到 cleanup 正在进行中，合并 callback");

            final Callback previousCallback = this.listener;

            // 创建新的 callback，先调用旧的，再调用新的
            this.listener = new Callback() {
                @Override
                public void onComplete() {
                    Logger.info("🧹 [CLEANUP] 合并的callback执行 - 先调用旧callback");
                    if (previousCallback != null) {
                        try {
                            previousCallback.onComplete();
                        } catch (Exception e) {
                            Logger.exception("🧹 [CLEANUP] 旧callback异常: " + e.getMessage(), e);
                        }
                    }
                    Logger.info("🧹 [CLEANUP] 合并的callback执行 - 再调用新callback");
                    if (callback != null) {
                        try {
                            callback.onComplete();
                        } catch (Exception e) {
                            Logger.exception("🧹 [CLEANUP] 新callback异常: " + e.getMessage(), e);
                        }
                    }
                }
            };

            Logger.info("🧹 [CLEANUP] ✅ callback已合并，等待当前cleanup完成");
            return;
        }
        // From here roomSwitching stays set until the delayed RTMP task or another method clears
        // it. bindVideoView, updateVideoLayout and setPlayMode2 read it in the meantime.
        roomSwitching = true;
        roomSwitchTime = System.currentTimeMillis();
        // 保存回调到变量，供异步回调使用
        this.listener = callback;
        // CurrentMode保持不变，不重置
        Logger.info("🧹 [CLEANUP] 执行房间切换清理（异步模式）");
        ChannelManager channelManager = ChannelManager.getInstance();

        if (channelManager != null) {
            // 记录房间切换时的频道序列号
            channelManager.logCleanupTarget();
            Logger.info("🧹 [CLEANUP] ✅ 已记录清理目标序列号");
        } else {
            Logger.error("🧹 [CLEANUP] ❌ ChannelManager为null，无法记录序列号！");
        }

        // Pending delayed tasks are cancelled, except an earlier cleanup task, and the parked main
        // join and playState are dropped.
        cancelAllPendingRunnables();

        // 根据当前模式停止相应的播放器
        channelInfo = null;
        playState = 0;

        // PK modes keep their players and views and are only muted. Other modes stop everything
        // with the room-switch flag, which also leaves both RTC channels through stopAllPlayers.
        if (isPkMode(playMode)) {
            Logger.warn("PKV2-FIX: [ROOM_SWITCH] 🛡️ 当前是PK模式(" + playMode + ")，跳过停止播放器，避免副频道画面消失");
            Logger.info("PKV2-FIX: [ROOM_SWITCH] 只静音，不停止播放器，保持视图绑定");
            muteAllPlayers(true);
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                cm.clearForbiddenUids();
            }
        } else {
            Logger.info("🧹 停止所有播放器（房间切换场景，立即清理）");
            stopAllPlayers(true);
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                cm.clearForbiddenUids();
            }
        }

        if (channelManager != null) {
            // 计数器变量，用于追踪需要离开的频道数量
            final int[] pendingLeaveCount = {0};

            // A one-element array lets the anonymous listener decrement the count. It counts the
            // channels still active after the stop above; with none, the way the cleanup completes
            // depends on the mode.
            if (channelManager.isMainChannelActive()) {
                pendingLeaveCount[0]++;
            }
            if (isSideChannelActive()) {
                pendingLeaveCount[0]++;
            }

            if (pendingLeaveCount[0] == 0) {
                Logger.info("🧹 没有RTC频道需要离开，检查RTMP播放器状态");

                boolean needCleanup = false;

                // 根据playMode判断需要清理哪些播放器
                if (playMode == 2 ||
                    playMode == 5 ||
                    playMode == 4 ||
                    playMode == 6) {
                    needCleanup = true;
                }

                // 如果需要RTMP清理，使用异步回调
                if (needCleanup) {
                    // RTMP modes 2, 4, 5 and 6 complete through a task posted 100 ms later and
                    // kept in cleanupRunnable, so cancelAllPendingRunnables spares it. The task
                    // clears the references, runs finishCleanup, then the stored callback, and
                    // finally clears roomSwitching.
                    Logger.info("🧹 [CLEANUP] 有RTMP播放器，模拟异步清理回调");
                    Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
                    Logger.info("🧹 [CLEANUP] mainHandler是否为null: " + (mainHandler == null));

                    final Runnable cleanupRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("🧹 [CLEANUP] ========== RTMP清理Runnable执行 ==========");
                            Logger.info("🧹 [CLEANUP] Runnable线程: " + Thread.currentThread().getName());
                            Logger.info("🧹 [CLEANUP] RTMP清理完成（模拟回调）");
                            // RTMP 清理完成后，清除 currentCleanupRunnable 引用
                            PlayerManager.this.cleanupRunnable = null;
                            Logger.info("🧹 [CLEANUP] 已清除 currentCleanupRunnable 引用");
                            // 获取当前保存的 callback
                            Callback currentCallback = PlayerManager.this.listener;
                            PlayerManager.this.listener = null;

                            Logger.info("🧹 [CLEANUP] 获取保存的callback: " +
                                (currentCallback != null ? "不为null" : "null"));

                            // 从 pending 列表中移除
                            if (pendingRunnables != null) {
                                pendingRunnables.remove(this);
                                Logger.info("🧹 [CLEANUP] 从pendingRunnables移除Runnable");
                            }
                            Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                            finishCleanup();
                            Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");

                            // 调用回调
                            if (currentCallback != null) {
                                Logger.info("🧹 [CLEANUP] callback不为null，调用onCleanupCompleted");
                                try {
                                    currentCallback.onComplete();
                                    Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功");
                                } catch (Exception e) {
                                    Logger.exception("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常: " + e.getMessage(), e);
                                }
                            } else {
                                Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted");
                            }
                            roomSwitching = false;
                            Logger.info("🧹 [CLEANUP] 已重置 isRoomSwitchInProgress = false");
                            Logger.info("🧹 [CLEANUP] ========== RTMP清理Runnable执行完成 ==========");
                        }
                    };
                    PlayerManager.this.cleanupRunnable = cleanupRunnable;
                    Logger.info("🧹 [CLEANUP] 保存 cleanupRunnable 到 currentCleanupRunnable");
                    Logger.info("🧹 [CLEANUP] 保存 callback 到 currentCleanupCallback: " +
                            (callback != null ? "不为null" : "null"));

                    // 将 Runnable 添加到待执行列表
                    if (pendingRunnables != null) {
                        pendingRunnables.add(cleanupRunnable);
                        Logger.info("🧹 [CLEANUP] 将Runnable加入pendingRunnables");
                    }

                    // 使用 mainHandler 延迟执行，模拟异步回调
                    if (mainHandler != null) {
                        Logger.info("🧹 [CLEANUP] 使用mainHandler.postDelayed，延迟100ms");
                        mainHandler.postDelayed(cleanupRunnable, 100);
                    } else {
                        // 降级方案：使用新的 Handler
                        Logger.info("🧹 [CLEANUP] mainHandler为null，创建新Handler.postDelayed，延迟100ms");
                        new Handler(Looper.getMainLooper()).postDelayed(cleanupRunnable, 100);
                    }

                    Logger.info("🧹 [CLEANUP] 已提交延迟Runnable，等待100ms后执行");
                } else {
                    // No channel to leave and no RTMP mode: finishCleanup and the callback run
                    // synchronously inside this call, and roomSwitching stays set.
                    Logger.info("🧹 [CLEANUP] 没有任何播放器需要清理，直接完成");
                    Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
                    Logger.info("🧹 [CLEANUP] 当前线程: " + Thread.currentThread().getName());

                    Callback currentCallback = PlayerManager.this.listener;
                    PlayerManager.this.listener = null;
                    PlayerManager.this.cleanupRunnable = null;

                    Logger.info("🧹 [CLEANUP] 获取保存的callback: " +
                            (currentCallback != null ? "不为null" : "null"));

                    Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                    finishCleanup();
                    Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");

                    // 调用回调
                    if (currentCallback != null) {
                        Logger.info("🧹 [CLEANUP] callback不为null，直接调用onCleanupCompleted");
                        try {
                            currentCallback.onComplete();
                            Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功（直接调用）");
                        } catch (Exception e) {
                            Logger.exception("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常（直接调用）: " + e.getMessage(), e);
                        }
                    } else {
                        Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted（直接调用）");
                    }
                }
            } else {
                // 设置回调
                Logger.info("🧹 [CLEANUP] 设置离开频道回调，pendingLeaveCount: " + pendingLeaveCount[0]);
                // cleanupRequested marks the wait for leave callbacks. Each onChannelLeft
                // decrements the count, and the last one removes the listener, runs finishCleanup,
                // then reads and runs the stored listener. roomSwitching is not cleared on this
                // path.
                cleanupRequested = true;
                channelManager.setCallback(new ChannelManager.ChannelLeaveListener() {
                    @Override
                    public void onChannelLeft(String channelType) {
                        Logger.info("🧹 [CLEANUP] ========== 收到离开频道完成回调 ==========");
                        Logger.info("🧹 [CLEANUP] 频道类型: " + channelType);
                        Logger.info("🧹 [CLEANUP] 回调线程: " + Thread.currentThread().getName());

                        Logger.info("🧹 [CLEANUP] 收到离开频道完成回调: " + channelType);
                        Logger.info("🧹 [CLEANUP] pendingLeaveCount之前: " + pendingLeaveCount[0]);

                        pendingLeaveCount[0]--;
                        Logger.info("🧹 [CLEANUP] pendingLeaveCount之后: " + pendingLeaveCount[0]);

                        if (pendingLeaveCount[0] <= 0) {
                            Logger.info("🧹 [CLEANUP] ✅ 所有频道已离开，执行最终清理");
                            Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));

                            channelManager.setCallback(null);
                            Logger.info("🧹 [CLEANUP] 已清除leaveChannelCallback");

                            Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                            finishCleanup();
                            Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");

                            // 获取当前保存的 callback
                            Callback currentCallback = PlayerManager.this.listener;
                            PlayerManager.this.listener = null;
                            PlayerManager.this.cleanupRunnable = null;
                            PlayerManager.this.cleanupRequested = false;

                            Logger.info("🧹 [CLEANUP] 已清除 currentCleanupRunnable 引用（频道离开完成）");

                            Logger.info("🧹 [CLEANUP] 获取保存的callback: " +
                                    (currentCallback != null ? "不为null" : "null"));

                            // 调用回调
                            if (currentCallback != null) {
                                Logger.info("🧹 [CLEANUP] callback不为null，调用onCleanupCompleted");
                                try {
                                    currentCallback.onComplete();
                                    Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功（频道离开完成）");
                                } catch (Exception e) {
                                    Logger.exception("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常（频道离开完成）: " + e.getMessage(), e);
                                }
                            } else {
                                Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted（频道离开完成）");
                            }
                        } else {
                            Logger.info("🧹 [CLEANUP] 还有 " + pendingLeaveCount[0] + " 个频道待离开，继续等待");
                        }
                        Logger.info("🧹 [CLEANUP] ========== 离开频道完成回调处理结束 ==========");
                    }
                });

                // 并发离开所有频道
                if (channelManager.isMainChannelActive()) {
                    // Both leaves start after the listener is installed, so a leave that completes
                    // immediately still finds it.
                    Logger.info("🧹 离开主频道");
                    channelManager.leaveMainChannel();
                }
                if (isSideChannelActive()) {
                    Logger.info("🧹 离开副频道");
                    channelManager.leaveSecondaryChannel();
                }
            }
        } else {
            // ChannelManager 为 null，直接完成
            Logger.info("🧹 [CLEANUP] ChannelManager为null，直接完成清理");
            Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
            Logger.info("🧹 [CLEANUP] 当前线程: " + Thread.currentThread().getName());

            // Without a ChannelManager the cleanup completes synchronously, as in the no-channel
            // case.
            Callback currentCallback = PlayerManager.this.listener;
            PlayerManager.this.listener = null;
            PlayerManager.this.cleanupRunnable = null;

            Logger.info("🧹 [CLEANUP] 获取保存的callback: " +
                    (currentCallback != null ? "不为null" : "null"));

            Logger.info("🧹 [CLEANUP] 调用finishCleanup");
            finishCleanup();
            Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");

            if (currentCallback != null) {
                Logger.info("🧹 [CLEANUP] callback不为null，直接调用onCleanupCompleted");
                try {
                    currentCallback.onComplete();
                    Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功（ChannelManager为null）");
                } catch (Exception e) {
                    Logger.exception("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常（ChannelManager为null）: " + e.getMessage(), e);
                }
            } else {
                Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted（ChannelManager为null）");
            }
        }
    }

    /**
     * Modes whose main stream is RTC (1, 3, 4); used by shouldClearFirstFrame.
     */
    public final boolean isPkMode2(int mode) {
        return mode == 1
            || mode == 3
            || mode == 4;
    }

    public boolean destroyed = false;

    /**
     * 网络恢复时调用：智能恢复播放器（检测状态不一致并修复）
     * @return 恢复的播放器数量
     */
    public int recoverPlayers() {
        // Resumes each player and counts those that report success, then checks the main slot
        // against the mode: single modes must not be LEFT_HALF, and PK modes must not be
        // FULL_SCREEN. A mismatch is repaired. The returned count can drop when a stray secondary
        // is removed.
        Logger.d("🌐 [网络恢复] ========== 开始 ==========");
        int recoveredCount = 0;

        try {
            // ✅ 第一步：恢复RTMP播放器（不依赖VideoViewManager）
            Logger.d("🌐 [网络恢复] 步骤1：恢复RTMP播放器");

            // 恢复主播放器
            if (primaryPlayer != null) {
                boolean ok = primaryPlayer.resumeFromNetwork();
                if (ok) recoveredCount++;

            }

            // 恢复副播放器
            if (secondaryPlayer != null) {
                boolean ok = secondaryPlayer.resumeFromNetwork();
                if (ok) recoveredCount++;
            }

            if (rtmpPlayer1 != null) {
                if ( rtmpPlayer1 instanceof RtmpPlayer)
                {
                    boolean ok = ((RtmpPlayer) rtmpPlayer1).resume();
                    if (ok) {
                        recoveredCount++;
                        Logger.d("🌐 [网络恢复]   ✅ 主播放器(rtmp_player_1)已恢复");
                    }
                }

            }

            if (rtmpPlayer2 != null) {
                if ( rtmpPlayer2 instanceof RtmpPlayer)
                {
                    boolean ok = ((RtmpPlayer) rtmpPlayer2).resume();
                    if (ok) {
                        recoveredCount++;
                        Logger.d("🌐 [网络恢复]   ✅ 副播放器(rtmp_player_2)已恢复（待验证是否应保留）");
                    }
                }

            }

            // ✅ 第二步：检测并修复布局状态不一致
            Logger.d("🌐 [网络恢复] 步骤2：检查布局状态同步");

            int currentPlayMode = getCurrentPlayMode();
            boolean isPK = isPkMode(currentPlayMode);

            Logger.d("🌐 [网络恢复]   - 当前PlayMode: " + currentPlayMode +
                    " (" + (isPK ? "PK模式" : "单播模式") + ")");
            Logger.d("🌐 [网络恢复]   - 恢复的播放器数量: " + recoveredCount);

            VideoViewManager vvm = VideoViewManager.getOrCreate(context);
            if (vvm == null) {
                Logger.w("🌐 [网络恢复] ⚠️ VideoViewManager为null，跳过布局检查");
                Logger.d("🌐 [网络恢复] ========== 结束（无法检查布局） ==========");
                return recoveredCount;
            }

            VideoViewSlot mainSlot = vvm.getMainSlot();
            VideoViewSlot subSlot = vvm.getSubSlotChecked();
            if (mainSlot == null) {
                Logger.w("🌐 [网络恢复] ⚠️ mainSlot为null，跳过布局检查");
                Logger.d("🌐 [网络恢复] ========== 结束（无主槽位） ==========");
                return recoveredCount;
            }

            VideoViewSlot.LayoutMode mainLayout = mainSlot.getLayoutMode();
            VideoViewSlot.LayoutMode subLayout = subSlot != null ? subSlot.getLayoutMode() : null;

            Logger.d("🌐 [网络恢复]   - mainSlot布局: " + mainLayout);
            if (subSlot != null) {
                Logger.d("🌐 [网络恢复]   - subSlot布局: " + subLayout);
            }

            // ✅ 第三步：检查并修复不一致
            boolean mainSlotMismatch = false;
            String mismatchReason = "";

            if (!isPK) {
                // 期望：单播模式，mainSlot应为FULL_SCREEN
                if (mainLayout == VideoViewSlot.LayoutMode.LEFT_HALF) {
                    mainSlotMismatch = true;
                    mismatchReason = "单播模式但mainSlot是LEFT_HALF，应为FULL_SCREEN";

                    Logger.w("🌐 [网络恢复] ⚠️⚠️⚠️ 检测到严重的布局不一致！");
                    Logger.w("🌐 [网络恢复]   - PlayMode: " + currentPlayMode + " (单播)");
                    Logger.w("🌐 [网络恢复]   - mainSlot: " + mainLayout + " (PK半屏)");
                    Logger.w("🌐 [网络恢复]   - 诊断：断网期间PK结束，布局未同步");

                    // 停止副频道
                    if (rtmpPlayer2 != null) {
                        // A leftover secondary in a single mode is stopped and dropped, and the
                        // count goes down by one. Example: two players resumed and a stray
                        // rtmpPlayer2 removed returns 1. players keeps its rtmp_player_2 entry,
                        // which initRtmpPlayer later detects and rebuilds.
                        Logger.w("🌐 [网络恢复] 🧹 单播模式不应有副频道，强制停止");
                        try {
                            if (rtmpPlayer2 instanceof RtmpPlayer) {
                                ((RtmpPlayer) rtmpPlayer2).stop();
                                Logger.d("🌐 [网络恢复]   ✅ 副频道已停止");
                            }
                            rtmpPlayer2 = null;
                            recoveredCount--;
                        } catch (Exception e) {
                            Logger.e("🌐 [网络恢复] ❌ 停止副频道失败: " + e.getMessage());
                        }
                    }

                    // 隐藏副槽位
                    if (subSlot != null) {
                        Logger.d("🌐 [网络恢复] 🧹 强制隐藏副槽位");
                        subSlot.setVisible2(false);
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                    }
                }
            } else {
                // 期望：PK模式，mainSlot应为LEFT_HALF
                if (mainLayout == VideoViewSlot.LayoutMode.FULL_SCREEN) {
                    mainSlotMismatch = true;
                    mismatchReason = "PK模式但mainSlot是FULL_SCREEN，应为LEFT_HALF";

                    Logger.w("🌐 [网络恢复] ⚠️ 检测到布局不一致：PK模式但mainSlot是FULL_SCREEN，应为LEFT_HALF");
                }
            }

            // ✅ 第四步：如果检测到不一致，立即修复
            if (mainSlotMismatch) {
                Logger.d("🌐 [网络恢复] 🔧🔧🔧 开始修复布局不一致");
                Logger.d("🌐 [网络恢复]   - 修复原因: " + mismatchReason);

                if (!isPK) {
                    // 修复为：单播模式，FULL_SCREEN
                    Logger.d("🌐 [网络恢复] 🔧 步骤4.1：直接更新VideoViewSlot为FULL_SCREEN");
                    mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                    mainSlot.setVisible2(true);

                    Logger.d("🌐 [网络恢复] 🔧 步骤4.2：更新PlayerLayoutContainer为全屏");
                    if (videoView != null) {
                        PlayerLayoutContainer container = videoView.getLayoutContainer();
                        if (container != null) {
                            container.updateLayoutForFullScreen();
                            Logger.d("🌐 [网络恢复]   ✅ PlayerLayoutContainer已恢复全屏");
                        } else {
                            Logger.w("🌐 [网络恢复]   ⚠️ PlayerLayoutContainer为null");
                        }
                    } else {
                        Logger.w("🌐 [网络恢复]   ⚠️ currentVideoView为null，无法更新容器");
                    }

                    Logger.d("🌐 [网络恢复] ✅✅✅ 全屏布局修复完成");

                } else {
                    // 修复为：PK模式，LEFT_HALF + RIGHT_HALF
                    Logger.d("🌐 [网络恢复] 🔧 恢复PK布局");

                    // 更新VideoViewSlot
                    mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
                    if (subSlot != null) {
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
                        subSlot.setVisible2(true);
                    }

                    // 使用缓存的布局参数更新PlayerLayoutContainer
                    if (videoView != null) {
                        PlayerLayoutContainer container = videoView.getLayoutContainer();
                        // The PK layout is reapplied only when top and height are cached; without
                        // a cache only the slot layout modes change.
                        if (container != null && cachedTop != null && cachedHeight != null) {
                            // 使用缓存参数重新应用PK布局
                            container.applyPkLayout(cachedTop, cachedHeight, cachedWidth);
                            Logger.d("🌐 [网络恢复]   ✅ PlayerLayoutContainer已恢复PK布局");
                        }
                    }

                    Logger.d("🌐 [网络恢复] ✅ PK布局修复完成");
                }
            } else {
                Logger.d("🌐 [网络恢复] ✅ 布局状态一致，无需调整");
                Logger.d("🌐 [网络恢复]   - PlayMode: " + currentPlayMode + " (isPK=" + isPK + ")");
                Logger.d("🌐 [网络恢复]   - mainSlot: " + mainLayout + " (正确)");
                Logger.d("🌐 [网络恢复] ========== 结束（状态正常） ==========");
                return recoveredCount;
            }

            Logger.d("🌐 [网络恢复] ========== 结束 ==========");
            Logger.d("🌐 [网络恢复]   - 最终恢复播放器数: " + recoveredCount);
            Logger.d("🌐 [网络恢复]   - 布局已同步: " + "是（已修复）");

        } catch (Exception e) {
            Logger.e("🌐 [网络恢复] ❌ 网络恢复处理异常: " + e.getMessage(), e);
        }

        return recoveredCount;
    }

    /**
     * 对两个统一播放器调用 resumeFromBackground，返回成功的数量
     */
    public int countActivePlayers() {
        // Calls resumeFromBackground on each SellyPlayer, so counting also resumes them; the
        // counterpart of countReadyPlayers.
        int count = 0;
        if (primaryPlayer != null && primaryPlayer.resumeFromBackground()) {
            count++;
        }
        if (secondaryPlayer != null && secondaryPlayer.resumeFromBackground()) {
            count++;
        }
        return count;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** 重试设置远程视频（TextureView 未就绪时） */
    public final void retrySetRemoteVideo(int uid, int attempt) {
        // Attempts 0 to 4 each run 300 ms after being scheduled, so a call with attempt 0 gives up
        // after five tries, about 1.5 s. A successful bind here does not set remoteVideoSet or
        // bindState.
        if (attempt >= 5) {
            Logger.e("❌ 重试次数已达上限(5)，放弃设置远程视频");
            return;
        }

        Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // 再次检查 TextureView 是否就绪
                    if (videoView != null
                            && videoView.getMainTextureView() != null
                            && videoView.getMainTextureView().isAvailable()) {
                        ChannelManager rtcSession = getChannelManager();
                        if (rtcSession != null && rtcSession.isMainChannelActive()) {
                            Logger.d("🔄 重试(" + (attempt + 1) + "/5)：设置主频道远程视频 - uid: " + uid);
                            rtcSession.bindRemoteVideo(videoView.getMainTextureView(), true, uid);
                            Logger.d("✅ 主频道远程视频重试设置成功");
                            // The task removes itself from pendingRunnables here and again in
                            // finally. A failed try schedules the next attempt before its own
                            // removal.
                            pendingRunnables.remove(this);
                            return;
                        }
                    }
                    Logger.w("⚠️ 重试(" + (attempt + 1) + "/5)失败，TextureView 仍未就绪");
                    retrySetRemoteVideo(uid, attempt + 1);  // 继续重试
                } catch (Exception e) {
                    Logger.e("❌ 重试(" + (attempt + 1) + "/5)异常", e);
                    retrySetRemoteVideo(uid, attempt + 1);
                } finally {
                    pendingRunnables.remove(this);
                }
            }
        };

        // Tracked in pendingRunnables so that cancelAllPendingRunnables, which runs at the start
        // of a room-switch cleanup, stops outstanding retries.
        pendingRunnables.add(retryTask);
        mainHandler.postDelayed(retryTask, 300);  // 延迟 300ms 重试
    }
}
