package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.player.RtmpPlayer;
import app.player.SellyPlayer;

import app.rtc.RtcChannelConfig;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;

import logging.Logger;

/**
 * 播放器管理类 - 负责播放协调、状态管理、视频视图管理
 */
public class PlayerManager extends BasePlayer {

    public Context context;

    // RTC 频道信息类
    public static class ChannelInfo {
        public final String channelId;
        public final String token;
        public final int uid;
        public final RtcChannelConfig.ClientRole role;

        public ChannelInfo(String channelId, String token, int uid, RtcChannelConfig.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    public Object rtcPlayer;

    // 分层播放器管理
    public Object rtmpPlayer1;
    public Object rtmpPlayer2;

    // UID管理
    public int targetRemoteUid = 0;     // 主频道远程UID
    public int dstTargetRemoteUid = 0;  // 副频道远程UID
    public volatile long requestTime = 0L;

    // 播放模式管理
    public int retryCount = 0;
    /**
     * -1 means no pending mode. finishCleanup and the PK protections treat any other value as a
     * requested mode.
     */
    public int pendingMode = -1;         // 待设置的模式，-1 表示无

    public ChannelManager channelManager;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public Runnable cleanupRunnable = null;
    public PlayerListener listener = null;

    // 参数管理
    public String channelId = "";
    public String roomId = "";
    public String statusText = "";

    public volatile int pkProtectMode = -1;

    // 房间切换管理
    public volatile boolean roomSwitching = false;
    public volatile int activeRoomId = 0;
    public volatile int targetRoomId = 0;

    // 双播放器实现
    public SellyPlayer primaryPlayer;
    public SellyPlayer secondaryPlayer;

    public PlayerVideoView videoView;
    public VideoViewManager videoViewManager;

    public volatile long lastEventTime = 0L;
    public volatile boolean remoteVideoSet = false;
    public volatile int bindState = 0;        // 0=未绑定, uid=已绑定

    public boolean cleanupRequested = false;
    public int lastFdCount = 0;

    public Double cachedHeight = null;
    public Double cachedWidth = null;

    // 动态播放器状态管理 Map
    public final Map<Integer, Object> playerStates = new ConcurrentHashMap<>();

    public int playMode = 0;

    /**
     * 标记主频道远程视频已设置
     */
    public void markMainRemoteVideoReady(int uid) {
        Logger.info("PKV2-I: [Native] ✅ 标记主频道远程视频已设置 - uid: " + uid);
        // bindState holds the bound uid, and 0 means unbound. A call with uid 0 therefore sets
        // remoteVideoSet but leaves the state looking unbound.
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
            if (pendingMode != -1) {
                Logger.info("🛡️ PK升级保护：应用待设置模式 " + playMode + " -> " + pendingMode);
                // The chained assignment keeps retryCount equal to playMode. Every place that sets
                // the mode here does the same.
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
                videoViewManager.resetFirstFrames();
            }

            Logger.info("🛡️ PK升级保护：跳过事件发送和视图重置，直接返回");
            return;
        }

        Logger.info("🧹 正常房间切换，重置播放模式: " + oldMode + " -> 0");
        // 房间切换时重置播放模式为0（全屏状态）
        playMode = retryCount = 0;

        // 重置远程视频状态
        resetRemoteVideoState();

        // 通过 VideoViewManager 重置所有视频槽位的首帧状态
        if (videoViewManager != null) {
            Logger.info("🧹 重置所有视频槽位的首帧状态");
            videoViewManager.resetFirstFrames();
        }

        Logger.info("🧹 房间切换清理完成，保持切换标识供后续setPlayMode检测");
        // 发送统一事件
        if (oldMode != 0) { // 仅在模式实际改变时发送事件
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
            videoView.setPlayMode(0);

            // 强制重置PlayerLayoutContainer到全屏布局
            PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
            if (layoutContainer != null) {
                Logger.info("🧹 🔥 强制重置视图容器为全屏布局，清除PK布局残留");
                try {
                    layoutContainer.applyFullScreenLayout();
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
        if (pendingMode == 7 || pendingMode == 8) {
            shouldClearTargetUid = false;
            Logger.info("🛡️ 私聊模式切换中，保持targetUid - targetRemoteUid: " + targetRemoteUid + ", dstTargetRemoteUid: " + dstTargetRemoteUid + ", pendingMode: " + pendingMode);
        } else if (isSideChannelActive() || pendingMode != -1) {
            shouldClearTargetUid = false;
            Logger.info("🛡️ PK模式或升级中，保持targetUid - targetRemoteUid: " + targetRemoteUid + ", dstTargetRemoteUid: " + dstTargetRemoteUid);
        }

        if (shouldClearTargetUid) {
            Logger.info("🔥 正常房间切换，清零targetUid");
            targetRemoteUid = 0;
            dstTargetRemoteUid = 0;
        }

        // 房间切换时保留播放器实例
        Logger.info("🔥 保持播放器实例 - rtmpPlayer1: " + (rtmpPlayer1 != null ? "存在" : "null"));
        Logger.info("🔥 保持播放器实例 - rtmpPlayer2: " + (rtmpPlayer2 != null ? "存在" : "null"));

        // 清理FirstFrameManager
        FirstFrameManager frameMgr = FirstFrameManager.getInstance();
        if (frameMgr != null) {
            frameMgr.reset();
            frameMgr.setAnimating(false);
            Logger.info("PKV2-I: [PlayerManager] 重置FirstFrameManager动画状态为false");
        }

        // 清理动态播放器状态
        playerStates.clear();

        // 清理频道管理器状态
        ChannelManager channelManager = ChannelManager.getInstance();
        if (channelManager != null) {
            channelManager.clearOnChannelSwitch();
        }

        // 清理EffectManager，100ms后重新连接
        EffectManager effectManager = EffectManager.getInstance();
        if (effectManager != null) {
            Logger.info("🧹 PlayerManager: 执行EffectManager清理，防止VAP视图父容器冲突");

            // 停止所有效果并清理状态
            effectManager.stopAllEffects();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("🧹 PlayerManager: 房间切换后重新连接EffectManager");
                    refreshState(PlayerManager.this);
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

        if (!SellyBootstrap.init(context, channelId, roomId, statusText)) {
            return 3; // 启动参数提交失败
        }

        try {
            // Only modes 2, 4, 5 and 6 start playback. Any other value, 7 and 8 included, returns
            // 2 without touching a player.
            return switch (playMode) {
                case 2 -> startRtmpPlayer(parameters, true);
                case 6 -> {
                    // In each combined mode the primary stream must start first. A non-zero result
                    // is returned as is, and the second stream is not attempted.
                    int rtmpResult = startRtmpPlayer(parameters, true);
                    if (rtmpResult != 0) {
                        yield rtmpResult;
                    }

                    String dstChannelId = getString(parameters, "dstChannelId");
                    String dstToken = getString(parameters, "dstToken");
                    // The side RTC channel joins only when both the channel ID and the token are
                    // non-empty. Otherwise the call still returns 0 and the side channel is left
                    // for a later update.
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
                case 5 -> {
                    int rtmpResult = startRtmpPlayer(parameters, true);
                    if (rtmpResult != 0) {
                        yield rtmpResult;
                    }
                    String dstRtmpUrl = getDestRtmpUrl(parameters);
                    // An empty destination URL is success with a single stream. No second player
                    // is started.
                    if (dstRtmpUrl.isEmpty()) {
                        yield 0;
                    } else {
                        yield startRtmpPlayer(parameters, false);
                    }
                }
                case 4 -> {
                    int rtcResult = startSingleRtcPlay(parameters);
                    if (rtcResult != 0) {
                        yield rtcResult;
                    }
                    String dstRtmpUrl = getDestRtmpUrl(parameters);
                    if (dstRtmpUrl.isEmpty()) {
                        yield 0;
                    } else {
                        yield startRtmpPlayer(parameters, false);
                    }
                }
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
        Logger.info("PKV2-FD: === 开始强制清理所有资源 ===");
        // This count is taken before any release, so the delayed log compares it with the count
        // 100ms later on the main thread.
        int fdCountBefore = getOpenFdCount();
        Logger.info("PKV2-FD: 清理前FD数量: " + fdCountBefore);
        try {
            Logger.info("PKV2-FD: 1. 停止所有播放...");
            stopPlay();
            Logger.info("PKV2-FD: 2. 清理频道连接...");
            ChannelManager manager = getChannelManager();
            // Channel and view-manager failures are caught one by one, so a failure in one step
            // still lets the later steps and the FD log run.
            if (manager != null) {
                try {
                    manager.leaveAllChannels();
                    manager.releaseChannels();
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
            // These calls only ask the VM to collect and finalize. The 100ms delay gives that a
            // chance before the FD count is read again.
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
        Logger.info("🔥 开始私聊播放");

        PrivateChatController privateChatController = PrivateChatController.getInstance();
        // A missing controller is reported with the same code 3 that startPlay uses for a failed
        // bootstrap.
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
        Logger.warn("PKV2-FIX: [PlayerManager] 🔥 强制停止所有 RTMP 播放器");
        // All four stops share one try block, so an exception from one player skips the players
        // after it.
        try {
            SellyPlayer primary = primaryPlayer;
            if (primary != null) {
                primary.stop();
            }
            SellyPlayer secondary = secondaryPlayer;
            if (secondary != null) {
                secondary.stop();
            }
            Object player1 = rtmpPlayer1;
            // The RTMP fields are typed Object, so only RtmpPlayer instances are stopped. Null or
            // other types are ignored.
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
        Logger.info("PKV2-FIX: [PlayerManager] 静音所有播放器: muted=" + muted);
        // This method has no try block, so an exception from any player propagates and leaves the
        // later players in their old mute state.
        ChannelManager manager = ChannelManager.getInstance();
        if (manager != null) {
            Logger.info("PKV2-FIX: [PlayerManager] 静音RTC频道");
            if (manager.getRtcEngine() != null) {
                manager.getRtcEngine().muteAllRemoteAudioStreams(muted);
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
}
