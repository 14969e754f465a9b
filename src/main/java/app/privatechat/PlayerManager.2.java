package app.privatechat;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.player.RtmpPlayer;
import app.player.StreamPlayer;

import logging.Logger;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import app.state.PlayState;

/**
 * 播放管理器 - 负责播放器控制
 */
public class PlayerManager extends InitializableSingleton {

    /** true 时使用新播放器实例，false 时使用 RTMP 播放器 */
    public boolean enabled = true;

    public Context context;
    /** 主频道目标远端 UID */
    public int mainUid = 0;
    /** 副频道目标远端 UID */
    public int dstTargetRemoteUid = 0;
    public volatile int playState = 0;
    public PlayerVideoView videoView;
    public VideoViewManager videoViewManager;

    public EffectManager effectConfig;

    /**
     * null means no PK layout has been cached; clearPkLayoutCache resets all three together.
     */
    public Double cachedTop = null;
    public Double cachedHeight = null;
    public Double cachedWidth = null;

    /** 冷却期保护的时间戳 */
    public long lastActionTime = 0L;

    public ChannelManager channelManager;
    public int playMode = 0;

    // ========================================================================
    // 原生播放器
    // ========================================================================

    /** 主频道 RTMP 播放器 */
    public Object rtmpPlayer1;

    /** 副频道 RTMP 播放器 */
    public Object rtmpPlayer2;

    /** 原生播放器状态，键为 "rtmp_player_" + 频道类型 */
    public final Map<String, PlayState> playerStates = new ConcurrentHashMap<>();

    /** 新播放器实例 */
    public StreamPlayer primaryPlayer;
    public StreamPlayer secondaryPlayer;

    /** PK 保护机制 */
    public volatile boolean pkProtecting = false;
    public volatile int pkProtectMode = -1;
    public volatile long protectStartTime = 0L;
    public volatile String sessionId = null;
    /**
     * Guards pkProtecting, protectStartTime, sessionId and lastActionTime across protection
     * checks.
     */
    public final Object lock = new Object();

    public volatile boolean roomSwitching = false;

    public void startLocalPreview(RtcEngine rtcEngine) {
        try {
            Logger.info("PKV2-I: [PlayerManager] " + "\uD83C\uDFAC === 开始设置本地视频预览 ===");

            // 私聊模式下跳过预览，避免覆盖私聊视频画布
            PrivateChatController privateChatManager = PrivateChatController.getInstance();
            // Local preview would replace the canvas that private chat is rendering to, so it is
            // skipped while private chat is active.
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
            // Uid 0 targets the local camera. Mode 1 is RENDER_MODE_HIDDEN (crop to fill); mode 2
            // below is RENDER_MODE_FIT.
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
            // The first-frame notice is sent as soon as setupLocalVideo returns 0, not when a
            // frame is actually rendered. If both render modes fail, the return above means no
            // first-frame notice or event is sent.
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

        ChannelManager channelManager = ChannelManager.getInstance();

        // 离开副频道（如果已加入）
        if (isSideChannelActive()) {
            Logger.info("🧹 离开副频道");
            channelManager.leaveSecondaryChannel();
        }

        // 停止RTMP副播放器（如果存在）
        if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
            Logger.info("🧹 停止RTMP副播放器");
            ((RtmpPlayer) rtmpPlayer2).stop();
        }

        // 主频道保持不变，不进行任何主频道相关的清理操作

        Logger.info("🧹 副频道清理完成");
    }

    /**
     * Modes 2, 4, 5 and 6 have an RTMP output; 1, 3, 7 and 8 do not.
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
                // With the new player enabled, every channelType other than 1 maps to
                // secondaryPlayer, and the RTMP state map is not consulted.
                StreamPlayer player = (channelType == 1) ? primaryPlayer : secondaryPlayer;
                return player != null && player.hasActiveSession();
            }

            // 检查 RTMP 播放器
            String channelKey = "rtmp_player_" + channelType;

            RtmpPlayer rtmpPlayer = null;
            if (channelType == 1) {
                // The field is typed Object; if it holds something other than RtmpPlayer the cast
                // throws, and the catch below turns that into false.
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
            PlayState.LifecycleState lifecycleState = state.getLifecycleState();
            // Only PLAYING and CONNECTING count as active; every other lifecycle state reads as
            // inactive.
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
        if (viewManager != null) {
            VideoViewSlot subSlot = viewManager.getSubSlotChecked();
            if (subSlot != null) {
                Logger.info("PKV2-I: [网络恢复] 🔧 强制设置副槽位可见，确保alpha可以被恢复");
                // Order matters: first-frame state, then visibility, then alpha 1.0, so the slot
                // is not left transparent after the canvas is rebound.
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
        // This still runs when the sub slot is missing; only the visibility restore is skipped.
        privateChatManager.resumeFromBackground();

        Logger.info("✅ [网络恢复] 私聊模式视频Canvas重建完成");
    }

    public void clearCooldownProtection(String reason) {
        Logger.warn("PKV2-FIX: [PlayerManager] " + "🔓 清除冷却期保护 - 原因: " + reason);
        // endProtection and the lastActionTime reset share the lock with configureChannelPlayMode,
        // so a concurrent mode request sees either the old protection or none. A zero timestamp
        // lets the next action skip the cooldown.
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
            // Modes 3 and 6 track the RTC secondary channel, 4 and 5 the RTMP side player; all
            // other modes have no side channel and report false.
            switch (playMode) {
                case 3:
                case 6:
                    return channelManager != null && channelManager.isSecondaryJoined();

                case 4:
                case 5:
                    // A non-RtmpPlayer in rtmpPlayer2 throws here and ends up as false through the
                    // catch.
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

        // Modes 2 and 5 have no case here and end up in the default warning.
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
        Logger.info("PKV2-ROOM: [PlayerManager] " + "🧹 [房间切换] 清空副频道目标UID: " + this.dstTargetRemoteUid
                + "（pending: " + this.playState + "），房间 " + oldRoomId + " → " + newRoomId);
        dstTargetRemoteUid = 0;
        playState = 0;
    }

    /**
     * Only modes 1 and 2 use a single channel.
     */
    public final boolean isSingleChannelMode(int playMode) {
        return playMode == 1 ||
                playMode == 2;
    }


    /**
     * RTMP+RTC模式下配置RTC视频输出到右侧TextureView1 (mode 6)
     */
    public final void setupRtmpRtcOutput() {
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
        // Unlike onRoomSwitch, this also clears the main target UID.
        Logger.info("PKV2-I: [PlayerManager] " + "🧹 清除所有目标 UID");
        mainUid = 0;
        dstTargetRemoteUid = 0;
        playState = 0;
    }

    /**
     * 新旧模式是否都是单频道模式
     */
    public final boolean isBothSingleChannel(int oldMode, int newMode) {
        return isSingleChannelMode(oldMode) && isSingleChannelMode(newMode);
    }

    /**
     * 重连后仅重绑副频道画布（PK），不触碰主频道
     */
    public final void rebindSideChannel() {
        if (null != channelManager && null != videoView) {
            TextureView subView = videoView.getSubTextureView();
            // 仅在 TextureView 可用时绑定
            if (subView != null && subView.isAvailable()) {
                // false selects the side channel; dstTargetRemoteUid may be 0 after a room switch
                // or clearTargetUids.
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
        // Only the protection check runs under lock; setPlaybackMode below runs outside it, and
        // the return inside the block skips it entirely, so a rejected mode never reaches
        // ChannelManager.
        synchronized (lock) {
            // Mode 0 lifts protection unconditionally. When nothing is protected, mode 0 falls
            // into the else branch, where pkProtecting is false, so it passes straight through.
            if (playMode == 0 && pkProtecting) {
                // playMode=0 时强制清理PK保护机制
                Logger.info("PKV2-PROTECT: [PlayerManager] " + "configureChannelManager playMode=0重置，强制清理PK保护机制 - 会话ID: " + sessionId);
                endProtection();

            } else {
                // 检查PK保护状态，防止在保护期内切到非PK模式
                if (pkProtecting && !isPkMode(playMode)) {
                    long now = System.currentTimeMillis();

                    // 检测时间戳异常
                    if (protectStartTime > now) {
                        // A start time in the future means the wall clock moved backwards, so
                        // elapsed would be negative and protection would never end; it is dropped
                        // and the request goes through.
                        Logger.error("PKV2-PROTECT: [PlayerManager] 检测到时间戳异常！"
                                + "开始时间 " + protectStartTime + " > 当前时间 " + now
                                + ", 强制重置保护状态");
                        endProtection();
                        // 继续执行配置，不再拒绝
                    } else {
                        long elapsed = now - protectStartTime;

                        // The PK protection window is 3000 ms from protectStartTime. If protection
                        // started at 10000 and now is 11200, elapsed is 1200 and the request is
                        // rejected with 1800 ms remaining; at 13000 or later protection is lifted
                        // and the mode is applied.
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
        // The event is sent even when pv or its view is null; info is then an empty map.
        Map<String, Object> info = new HashMap<>();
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
        // Mode 7 (private chat) and any unlisted mode report "unknown".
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
}
