package manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import player.RtmpPlayer;
import app.player.SellyPlayer;

import rtc.PlayState;
import rtc.RtcTypes.ClientRole;

import app.video.PlayerVideoView;
import video.VideoViewManager;

import logging.Logger;

/**
 * Player Manager - Manages all player types and their lifecycle
 */
public class PlayerManager extends BasePlayer {

    /**
     * Channel info container
     */
    public static class ChannelInfo {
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
            // Without an initialized renderer, refreshState is retried once after 200 ms on the
            // main looper, and nothing is attached now.
            if (effectRenderer == null || !effectRenderer.isInitialized()) {
                Logger.warn("VAP-DEBUG: EffectManager未初始化，无法重新连接");
                // 延迟后再次尝试
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshState(PlayerManager.this);
                    }
                }, 200);
                return;
            }

            // 重新关联到新的VideoView
            Logger.info("VAP-DEBUG: 房间切换后重新连接EffectManager到VideoView");
            // 获取VideoView的实际容器View
            View videoViewView = currentVideoView.getView();
            // attachContainer needs a ViewGroup; any other root view is only logged.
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

    public Context context;
    public PlayerVideoView videoView;
    public SellyPlayer secondaryPlayer;
    public VideoViewManager videoViewManager;
    public ChannelManager channelManager;
    public EventManager eventManager;
    
    public long lastActionTime = 0;
    public int retryCount = 0;
    public int pendingMode = -1;
    
    public Object rtmpPlayer1;
    public Object rtmpPlayer2;  // 副频道播放器
    public int mainUid = 0;
    public int dstTargetRemoteUid = 0;
    public volatile boolean isJoiningSecondaryChannel = false;  // 防重复加入标志
    public volatile long lastEventTime = 0;  // 防抖时间戳（100ms内同一频道不重复加入）
    public volatile String currentRoomId = null;  // 最近一次请求加入的副频道ID
    
    public boolean enabled = true;
    public int defaultRoomId = 0;  // 由setRoomIds设置
    public int defaultSessionId = 0;  // 由setRoomIds设置

    public Double cachedHeight = null;
    public Double cachedWidth = null;
    
    // Player pool and states
    public final Map players = new ConcurrentHashMap<>();
    public final Map playerStates = new ConcurrentHashMap<>();

    public int playMode = 0;

    /**
     * Get SessionMode value
     *
     * @return SessionMode value (mainUid)
     */
    public int getSessionMode() {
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
            // This uses the ChannelManager singleton, not the channelManager field used by
            // updateRtcSecondaryChannel.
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
        // Returns 3 when not initialized or when no ChannelManager is available, and 2 for any
        // other target, including null. Otherwise the renew call's own result is returned.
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
        
        // Enabled path: if the secondary player already matches this URL and the current
        // defaultSessionId, only its container is rebound and nothing restarts. Otherwise
        // startRtmpPlayer receives the URL, target uid, room ids and playMode. dstTargetRemoteUid
        // is not updated on this path.
        if (enabled) {
            Map options = new HashMap<>();
            options.put("dstRtmpUrl", dstRtmpUrl);
            options.put("dstTargetUid", dstTargetUid);
            options.put("roomId", defaultRoomId);
            options.put("roomSessionId", defaultSessionId);
            options.put("playMode", playMode);
            if (secondaryPlayer != null && secondaryPlayer.matchesSession(dstRtmpUrl, defaultSessionId)) {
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
            
            Logger.warn("PKV2-W: [Native] 当前不是RTMP副频道模式，忽略更新 - currentMode: " + playMode);
            return 2;
        }
        
        // ✅ 增强：支持动态播放模式升级（1->4, 2->5）
        if (playMode == 1) {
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
                // The old player is stopped before it is replaced. The new one reuses the id
                // "rtmp_player_2", so its pool entry and state overwrite the old ones.
                Logger.info("PKV2-I: [Native] 停止当前RTMP副频道");
                ((RtmpPlayer) rtmpPlayer2).stop();
            }
            
            // 创建新的 RtmpPlayer 实例替换旧实例
            String playerId = "rtmp_player_2";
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
                    applyFlag(PlayerManager.this, finalViewBinding);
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
        currentRoomId = channelId;
        
        // 检查当前播放模式（3或6为RTC副频道模式）
        boolean isRtcSecondaryMode = (playMode == 3 ||
                playMode == 6);
        boolean isPendingRtcSecondaryMode = (pendingMode == 3 ||
                pendingMode == 6);
        
        // 最近5秒内是否设置过playMode
        long currentTime = System.currentTimeMillis();
        boolean isRecentPlayModeSet = (currentTime - lastActionTime) < 5000;
        
        // Neither the current nor the pending mode is 3 or 6. Mode 0 with both channelId and token
        // present becomes 6. Mode 0 with either one missing becomes 6 only if lastActionTime is
        // under 5000 ms old. Every other case returns 2 without changing anything.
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
            // The pending mode wins over the current one and is copied into playMode, so the event
            // below reports the pending value.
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
            // The target uid is written again around the leave and the join, so the uid used for
            // binding below is this call's targetUid, whatever happens during
            // leaveSecondaryChannel.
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
            
            // Any other join code is passed back to the caller unchanged.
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
        // Values of zero or below are ignored, so the stored ids can't be reset here. For example,
        // setRoomIds(0, 7) keeps the old room id and sets the session id to 7.
        if (roomId > 0) {
            this.defaultRoomId = roomId;
        }
        if (roomSessionId > 0) {
            this.defaultSessionId = roomSessionId;
        }
    }
}
