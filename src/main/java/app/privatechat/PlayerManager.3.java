package app.privatechat;

import android.view.TextureView;
import app.player.RtmpPlayer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import logging.Logger;

/**
 * 播放器管理器
 */
public class PlayerManager extends BasePlayer {

    // 事件管理器
    public EventManager eventManager;

    // RTMP播放器
    public Object rtmpPlayer1;

    public int retryCount = 0;
    public volatile int playState = 0;

    public boolean enabled = true;

    // 房间ID，0表示未设置
    public int defaultRoomId = 0;

    // PK升级保护标志
    public volatile boolean pkProtecting = false;
    public volatile int pkProtectMode = -1;
    public volatile long protectStartTime = 0L;
    public volatile String sessionId = null;  // 升级会话唯一标识

    // 线程同步锁
    public final Object lock = new Object();

    // 房间切换标志
    public volatile boolean roomSwitching = false;

    public volatile int extraState = 0;
    public Double cachedWidth = null;

    // 播放器注册表
    public final Map players = new ConcurrentHashMap<>();

    // 当前播放模式
    public int playMode = 0;

    /**
     * PK升级保护开始
     * 注册升级会话并设置保护状态
     *
     * @param mode 升级后的播放模式
     */
    public void beginPkProtection(int mode) {
        // The check, the end of any running protection and the new state are all set under one
        // lock, so two callers cannot both see no protection and overlap.
        synchronized (lock) {
            // 检查是否已经有升级在进行
            if (pkProtecting) {
                long timeSinceStart = System.currentTimeMillis() - protectStartTime;
                Logger.warn("PKV2-PROTECT: [PlayerManager] 检测到重叠的PK升级保护，先结束旧保护");
                Logger.warn("PKV2-PROTECT: [PlayerManager] 旧保护 - 模式: " + pkProtectMode +
                        ", 持续时长: " + timeSinceStart + "ms, 会话ID: " + sessionId);
                // An older protection is always ended before the new session starts, so only one
                // session is active at a time.
                endProtection();
            }

            // 生成新的保护会话
            long currentTime = System.currentTimeMillis();
            // The session id joins the mode and start time, so mode 5 started at 123456 ms gives
            // "PK_5_123456".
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
        // 0 also means "not set", so a failed extraction cannot be told apart from a missing room.
        return 0; // 提取失败返回0
    }

    /**
     * 强制TextureView重新布局
     */
    public final void forceRelayout(TextureView rtcTextureView) {
        Logger.info("🔥 主动触发TextureView重新布局");
        // 强制TextureView重新布局
        rtcTextureView.requestLayout();
        // The join is posted 50 ms later on the view's thread, so it runs after the layout
        // requested above rather than in the same pass.
        rtcTextureView.postDelayed(() -> joinChannelWhenReady(rtcTextureView), 50L);
    }

    /**
     * 主要播放接口 - 核心播放控制方法
     */
    public int startPlay(Map params) {
        if (!isInitialized()) {
            Logger.error("PlayerManager not initialized");
            return 3;
        }

        // 确保使用最新的playMode（从params中获取或使用当前的playMode）
        int actualPlayMode = this.playMode;

        if (params != null && params.containsKey("playMode")) {
            Object paramsPlayModeObj = params.get("playMode");
            if (paramsPlayModeObj instanceof Integer) {
                int paramsPlayMode = (Integer) paramsPlayModeObj;
                int currentPlayMode = this.playMode;
                if (paramsPlayMode != currentPlayMode) {
                    // 当前为PK模式而参数要求单播模式：检查主频道是否已在播放
                    if (isPkPlayMode(currentPlayMode) && (paramsPlayMode == 1 || paramsPlayMode == 2)) {
                        int mode = this.playMode;
                        boolean mainPlaying;
                        // Modes 5 and 6 are judged by the RTMP player and modes 3 and 4 by whether
                        // the main RTC channel is joined. Any other mode counts as not playing.
                        if (mode != 5 && mode != 6) {
                            if (mode == 3 || mode == 4) {
                                RtcChannelPlayer rtcPlayer = getMainRtcPlayer();
                                if (rtcPlayer != null && rtcPlayer.isChannelJoined()) {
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
                            if (rtmpPlayer != null && rtmpPlayer instanceof RtmpPlayer) {
                                mainPlaying = ((RtmpPlayer) rtmpPlayer).isPlaying();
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
                        Logger.warn("🔥 检测到PlayMode不一致！currentPlayMode=" + this.playMode +
                                ", paramsPlayMode=" + paramsPlayMode +
                                "，paramsPlayMode=NONE可能是过时请求，使用currentPlayMode");
                        actualPlayMode = this.playMode;
                    } else {
                        Logger.warn("🔥 检测到PlayMode不一致！currentPlayMode=" + this.playMode +
                                ", paramsPlayMode=" + paramsPlayMode + "，使用params中的值");
                        this.playMode = paramsPlayMode;
                        actualPlayMode = paramsPlayMode;
                    }
                }
            }
        }

        Logger.info("Starting play with mode: " + actualPlayMode + " (current: " + this.playMode + ")");

        EventManager manager = eventManager;
        if (manager != null && manager.getPlayer() != null) {
            eventManager.getPlayer().reset();
        }

        // 确保房间ID已初始化
        setRoomFromMap(params);

        // When enabled and the mode has RTMP output, startPlayWithMode handles the start and the
        // switch below is skipped.
        if (enabled && hasRtmpOutput(actualPlayMode)) {
            return startPlayWithMode(actualPlayMode, params);
        }

        try {
            // 处理不同的播放模式
            switch (actualPlayMode) {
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

            // Mode 0 breaks out of the switch and ends here as failure code 1. Codes are 0
            // success, 1 failure or exception, 2 unknown mode and 3 not initialized.
            return 1;
        } catch (Exception e) {
            Logger.exception("Exception starting play", e);
            return 1;
        }
    }

}
