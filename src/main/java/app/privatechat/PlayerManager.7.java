package app.privatechat;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.model.PlayerInfo;
import app.player.RoomVideoPlayer;
import app.player.RtmpPlayer;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import logging.Logger;

/**
 * 播放器管理器
 * 负责管理播放器生命周期、视图绑定、状态转换
 */
public class PlayerManager extends InitializableSingleton {

    public RoomVideoPlayer primaryPlayer;
    public RoomVideoPlayer secondaryPlayer;
    public PlayerVideoView videoView;
    public VideoViewManager videoViewManager;

    // 管理器实例引用
    public ChannelManager channelManager;
    public EffectManager effectManager;
    public Context context;

    public int dstTargetRemoteUid = 0;

    // 状态变量
    public boolean enabled = true;
    /**
     * These are volatile so that writes from one thread are seen by others. A value of 0 means no
     * room.
     */
    public volatile int currentRoomId = 0;
    /**
     * This holds the room to clean up, which is the previous room after a switch, not the
     * destination.
     */
    public volatile int targetRoomId = 0;
    public volatile boolean roomSwitching = false;
    public volatile boolean pkProtecting = false; // PK状态保护标志
    public volatile long lastFdCleanupTime = 0L;
    public int playMode = 0;
    public String roomId = "";

    // RTMP 播放器
    public Object rtmpPlayer1;
    public Object rtmpPlayer2;

    // 播放器ID -> 播放器信息
    public final Map<String, PlayerInfo> playerInfoMap = new ConcurrentHashMap<>();

    /**
     * 暂停所有播放器 - 静音所有音频，不停止播放
     */
    public int pauseAllPlayers() {
        Logger.info("PKV2-I: [PlayerManager] pauseAllPlayers调用开始 - 静音所有音频, playMode: " + playMode);

        // The steps run in order inside one try. If one throws, the players after it stay unmuted
        // and 1 is returned. On success it returns 0. Playback keeps going because only audio is
        // muted.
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
                channelManager.muteRemoteAudio(true);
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
        Logger.warn("PKV2-NET: [PlayerManager] 🌐 网络断开，暂停 RTMP 播放器");
        int count = 0;
        // If a call throws, the players after it are not paused. The count so far is still
        // returned, so it can be lower than the number of players that were playing.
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

            // Only players reported as playing are paused and counted, so a second call normally
            // returns 0 for the RTMP players.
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
                channelManager.suspendVideo(true);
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
        Logger.debug("🔍 getDstTargetRemoteUid() 返回: " + dstTargetRemoteUid);
        return dstTargetRemoteUid;
    }
    
    /**
     * 统计 pauseForBackground() 返回 true 的播放器数量
     */
    public int countReadyPlayers() {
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
        if (videoViewManager == null) {
            return 0;
        }
        // This returns 0 when there is no manager and when it has no play mode.
        PlayMode playMode = videoViewManager.getPlayMode();
        return playMode != null ? playMode.getCode() : 0;
    }

    /**
     * 触发 RTMP 播放器重新绑定 View
     * 通过 RtmpPlayer.rebindVideoOutput() 重新设置 video output。
     */
    public void triggerRtmpRebindView(boolean isMainChannel) {
        Logger.warn("🔧 [宽度471修复] triggerRtmpRebindView 被调用 - isMainChannel: " + isMainChannel);

        // When enabled and the VideoViewManager player and view exist, only the container is moved
        // and the RTMP player is skipped. The container passed may be null.
        if (isMainChannel) {
            if (enabled && primaryPlayer != null && videoView != null) {
                FrameLayout container = videoView.getPrimaryContainer();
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
                FrameLayout container = videoView.getSecondaryContainer();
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
        // This does nothing beyond logging. The context argument is ignored.
        Logger.info("PKV2-I: [PlayerManager] 使用VideoViewManager管理视图，无需手动预创建");
    }
    
    /**
     * 解绑视频视图
     */
    public void unbindVideoView(PlayerVideoView videoView) {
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
        // A null or empty list returns without logging. Otherwise the rooms are only logged and
        // nothing is created.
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
        int oldRoomId = currentRoomId;
        
        if (oldRoomId != 0 && oldRoomId != newRoomId) {
            // 只记录目标房间ID，让 VideoViewManager 精准清理本地资源
            targetRoomId = oldRoomId;
            Logger.info("PKV2-ROOM: [PlayerManager] 🎯 记录清理目标房间ID: " + targetRoomId + "（即将切换到: " + newRoomId + "）");
        }
        
        // 通知房间ID变更
        if (oldRoomId != newRoomId) {
            onRoomSwitch(oldRoomId, newRoomId);
        }
        
        // onRoomSwitch runs before this assignment, so anything it reads from currentRoomId still
        // sees the old room.
        currentRoomId = newRoomId;
        lastFdCleanupTime = System.currentTimeMillis();
        
        Logger.info("PKV2-ROOM: [PlayerManager] 🏠 房间ID更新: " + oldRoomId + " → " + newRoomId);
        
        // 同步房间ID到 ChannelManager
        ChannelManager channelManager = ChannelManager.getInstance();
        // Only positive ids are pushed and only 0 clears. A negative id leaves the ChannelManager
        // room id as it was.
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
            PlayerLayoutContainer cloudContainer = videoView.getLayoutContainer();
            if (cloudContainer != null) {
                Logger.info("PKV2-FIX: [PlayerManager] 🔥🔥 updateCurrentRoomId-立即重置容器布局为全屏");
                Logger.info("PKV2-FIX: [PlayerManager]   - 旧房间: " + oldRoomId + ", 新房间: " + newRoomId);
                Logger.info("PKV2-FIX: [PlayerManager]   - 修复前mCurrentMode: " + cloudContainer.getCurrentMode());
                
                try {
                    cloudContainer.resetToFullScreen();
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
    public final void updatePlayerState(String playerId, PlayerInfo.PlayState newState) {
        // An unknown playerId is ignored and no notification is sent. A known one is notified even
        // when the old and new states are equal.
        PlayerInfo playerInfo = playerInfoMap.get(playerId);
        if (playerInfo != null) {
            PlayerInfo.PlayState oldState = playerInfo.getState();
            playerInfo.setState(newState);
            Logger.debug("Player " + playerId + " state changed: " + oldState + " -> " + newState);
            notifyPlayerStateChanged(playerId, oldState, newState);
        }
    }

    public PlayerInfo getPlayerInfo(String playerId) {
        return playerInfoMap.get(playerId);
    }

    /**
     * 重新绑定主频道 RTMP 播放器到新的 CloudVideoView
     */
    public void rebindPrimaryRtmpPlayerView(FrameLayout videoContainer) {
        try {
            Logger.info("PKV2-I: [Native] 🔥 === rebindPrimaryRtmpPlayerView 开始 ===");
            Logger.info("PKV2-I: [Native] 🔥 CloudVideoView: " + (videoContainer != null ? "存在" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 rtmpPlayer1: " + (rtmpPlayer1 != null ? "存在" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 当前播放模式: " + playMode);

            if (videoContainer == null) {
                Logger.warn("PKV2-W: [Native] ⚠️ CloudVideoView为null，无法重新绑定主频道");
                return;
            }

            // The null-container check runs first, so primaryPlayer never receives a null
            // container here. When this branch is taken, rtmpPlayer1 is not touched.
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
        try {
            Logger.info("PKV2-I: [Native] 🔥 === rebindSecondaryRtmpPlayerView 开始 ===");
            Logger.info("PKV2-I: [Native] 🔥 CloudVideoView: " + (videoContainer != null ? "存在" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 rtmpPlayer2: " + (rtmpPlayer2 != null ? "存在" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 当前播放模式: " + playMode);

            if (videoContainer == null) {
                Logger.warn("PKV2-W: [Native] ⚠️ CloudVideoView为null，无法重新绑定");
                return;
            }

            // Same order as the primary path. A null container returns early, and the enabled
            // secondaryPlayer path skips rtmpPlayer2.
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
        if (videoView == null) return;
        
        Logger.info("PKV2-I: [PlayerManager] 🔥 updateRtmpPlayersWithNewView - 开始更新RTMP播放器视图");

        // Unlike the rebind methods, this updates both the VideoViewManager players and the RTMP
        // players, and it does not check enabled.
        if (primaryPlayer != null && videoView.getPrimaryContainer() != null) {
            primaryPlayer.setContainer(videoView.getPrimaryContainer());
        }
        if (secondaryPlayer != null && videoView.getSecondaryContainer() != null) {
            secondaryPlayer.setContainer(videoView.getSecondaryContainer());
        }

        // 更新第一个RTMP播放器（主频道）
        if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
            FrameLayout videoContainer = videoView.getPrimaryContainer();
            if (videoContainer != null) {
                Logger.info("PKV2-I: [PlayerManager] 🔥 更新主频道RTMP播放器视图");
                ((RtmpPlayer) rtmpPlayer1).updateVideoView(videoContainer);
            } else {
                Logger.warn("PKV2-W: [PlayerManager] ⚠️ 主频道CloudVideoView为null");
            }
        }
        
        // 更新第二个RTMP播放器（副频道）
        if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
            FrameLayout videoContainer = videoView.getSecondaryContainer();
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
        try {
            // 207.0 is returned only if calculatePkWidth throws.
            return calculatePkWidth();

        } catch (Exception e) {
            return 207.0;
        }
    }
    
    /**
     * 获取状态栏高度（逻辑像素）
     */
    public final double getStatusBarHeight() {
        if (context == null) {
            // 24.0 is used when there is no context, when the resource is missing, and when an
            // exception is thrown.
            return 24.0; // 默认状态栏高度（dp）
        }
        try {
            // Android状态栏高度（像素）转换为dp
            int statusBarId = context.getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            if (statusBarId > 0) {
                // The status bar height is a pixel dimension converted to dp. For example, 72 px
                // at density 3.0 gives 24.0.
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
        try {
            // The secondary player is stopped whether or not stopAll is set. If stopping the
            // primary throws, the secondary is not stopped.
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

    
}
