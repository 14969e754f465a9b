package player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.player.SellyPlayer;
import rtmp.RtmpPlayer;

import logging.Logger;

import video.VideoViewManager;
import app.video.VideoViewSlot;
import app.video.PlayerVideoView;

import model.PlayState;
import model.PlayState.LifecycleState;
import model.RtcOptions.ClientRole;

/**
 * 播放器管理器
 * 负责管理多路RTMP/RTC播放器
 */
public class PlayerManager extends BasePlayer {
    
    public Context context;
    public EventManager eventManager;
    public ChannelManager channelManager;
    public VideoViewManager videoViewManager;
    
    /**
     * Both maps are concurrent, so they reject null keys and values.
     */
    public final Map<String, Object> players = new ConcurrentHashMap<>();
    public final Map<String, PlayState> playerStates = new ConcurrentHashMap<>();
    
    public int playMode = 0;
    public int mainUid = 0;
    public int dstTargetRemoteUid = 0; 
    /**
     * These two fields are volatile so writes from other threads are seen without locking.
     */
    public volatile long lastEventTime = 0L;
    public boolean enabled = true;
    public String statusText = "";
    public int defaultRoomId = 0;
    public int defaultSessionId = 0;
    public volatile int activeRoomId = 0;
    public int lastFdCount = 0;
    public long lastActionTime = 0L;
    public int retryCount = 0;
    public int pendingMode = -1;
    
    public Double cachedTop = null;
    public Double cachedHeight = null;
    public Double cachedWidth = null;
    public SellyPlayer primaryPlayer;
    public SellyPlayer secondaryPlayer;
    
    public Object rtmpPlayer1;
    public Object rtmpPlayer2;
    // 等待TextureView就绪后再加入的频道参数
    public ChannelInfo effectConfig;
    
    public PlayerVideoView videoView;

    /**
     * Holds the join parameters captured while the TextureView surface is not yet available. All
     * fields are final.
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
        
        // RTC_RTMP ignores the uid and always targets the second player.
        switch (mode) {
            // In this mode the main RTMP channel is deliberately left alone, so the call does
            // nothing.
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
                        String rtmpUrl1 = ((RtmpPlayer)rtmpPlayer1).getUrl();
                        int room1Id = resolveRoomId(rtmpUrl1);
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
                        int room2Id = resolveRoomId(rtmpUrl2);
                        Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u526f\u9891\u9053\u623f\u95f4ID: " + room2Id + ", \u76ee\u6807UID: " + uid);
                        if (room2Id == uid) {
                            ((RtmpPlayer)rtmpPlayer2).setMuted(muted);
                            Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u2705 \u9759\u97f3\u526f\u9891\u9053RTMP (roomId: " + room2Id + ", UID: " + uid + ", muted: " + muted + ")");
                            // Once the second player has been checked, the method returns whether
                            // or not it matched. When both rooms equal the uid, both players are
                            // muted.
                            return;
                        } else {
                            Logger.info("PKV2-I: [PlayerManager] RTMP_RTMP\u6a21\u5f0f - \u23ed\ufe0f \u526f\u9891\u9053\u623f\u95f4ID(" + room2Id + ")\u4e0d\u5339\u914d\u76ee\u6807UID(" + uid + ")\uff0c\u8df3\u8fc7");
                            return;
                        }
                    }
                } else {
                    // 无UID：只允许取消静音（muted=false），静音请求被拒绝
                    if (!muted) {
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
                
            // Modes without an RTMP channel do nothing apart from logging.
            default:
                Logger.warn("PKV2-W: [PlayerManager] \u5f53\u524d\u64ad\u653e\u6a21\u5f0f\u4e0d\u5305\u542bRTMP: " + mode);
                break;
        }
    }
    
    /**
     * 启动双RTMP播放
     */
    public final int startDualRtmpPlay(Map<String, Object> args) {
        String rtmpUrl1 = (String) args.get("rtmpUrl1");
        String rtmpUrl2 = (String) args.get("rtmpUrl2");
        
        Logger.info("🔥 双RTMP播放开始 - URL1: " + Logger.nullToText(rtmpUrl1) + ", URL2: " + Logger.nullToText(rtmpUrl2));
        
        // 确保CloudView2存在
        Logger.info("PKV2-I: [PlayerManager] \ud83d\udd0d \u68c0\u67e5\u526f\u69fd\u4f4dCloudVideoView\u72b6\u6001...");
        // Switching the sub slot to SINGLE_RTMP and showing it is what creates the sub frame. The
        // recheck only logs and does not stop the method.
        if (videoView != null) {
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
            // An rtmpPlayer1 that is not an RtmpPlayer throws on the cast. The catch then marks
            // the player ERROR instead of letting the exception escape.
            try {
                RtmpPlayer player1 = (RtmpPlayer) rtmpPlayer1;
                if (videoView != null && videoView.getMainFrame() != null) {
                    player1.setView(videoView.getMainFrame());
                    Logger.info("🔥 播放器1视频输出绑定成功");
                } else {
                    Logger.warn("🔥 播放器1视频输出绑定失败 - VideoView: " + (videoView != null) + ", CloudView1: " + (videoView != null && videoView.getMainFrame() != null));
                }
                // Playback starts even when no main frame could be bound.
                player1.play(rtmpUrl1);
                setLifecycleState("rtmp_player_1", LifecycleState.PLAYING);
                player1Started = true;
                Logger.info("🔥 播放器1启动成功");
            } catch (Exception e) {
                Logger.error("🔥 播放器1启动失败", e);
                setLifecycleState("rtmp_player_1", LifecycleState.ERROR);
            }
        } else {
            Logger.warn("🔥 播放器1跳过 - URL: " + (rtmpUrl1 != null) + ", Player: " + (rtmpPlayer1 != null));
        }
        
        // 延迟100ms启动副频道，优先保证主频道首帧
        boolean[] player2Started_el = {false};
        if (rtmpUrl2 != null && rtmpPlayer2 != null) {
            Logger.info("🔥 副频道RTMP播放器将延迟100ms启动（优化主频道首帧优先）");

            // The second player starts 100 ms later on the main looper so the main channel can get
            // its first frame first. The one-element array lets the lambda record the result, but
            // this method returns before it is set.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                startDelayedPlayer(rtmpUrl2, player2Started_el);
            }, 100L); // 延迟100ms
            
            // The second channel counts as started as soon as it is scheduled, so the return value
            // never reflects a failure inside the delayed start.
            player2Started = true;  // 标记为已启动(异步)
        } else {
            Logger.warn("🔥 播放器2跳过 - URL: " + (rtmpUrl2 != null) + ", Player: " + (rtmpPlayer2 != null));
        }

        // 1 is returned only when neither channel was started or scheduled.
        if (!player1Started && !player2Started) {
            Logger.error("🔥 双RTMP播放全部失败");
            return 1;
        }

        Logger.info("🔥 双RTMP播放启动完成 - 成功: " + (player1Started ? "Player1 " : "") + (player2Started ? "Player2" : ""));
        return 0;
    }

    public final void notifyPlayModeChanged(int oldMode, int newMode) {
        if (eventManager == null) {
            Logger.warn("EventManager is null, cannot notify Flutter");
            return;
        }

        try {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("oldMode", oldMode);
            eventData.put("newMode", newMode);
            // The timestamp is wall-clock milliseconds taken when the event is built.
            eventData.put("timestamp", System.currentTimeMillis());
            
            // Each event is logged before dispatch. A failure in either is caught so callers never
            // see it.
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
        if (eventManager == null) {
            Logger.warn("EventManager is null, cannot notify Flutter");
            return;
        }
        
        try {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("playerId", playerId);
            // A null state throws here. The catch logs it and no event is dispatched.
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
        
        // targetUid and role may be absent. Only channelId, token and uid are required, and a
        // missing one returns 2.
        if (channelId == null || token == null || uid == null) {
            Logger.error("Missing RTC parameters");
            return 2;
        }
        
        // 保存目标远端UID用于视频输出
        dstTargetRemoteUid = targetUid != null ? targetUid : 0;
        Logger.info("PKV2-I: [Native] 保存的 targetRemoteUid = " + dstTargetRemoteUid);
        
        // A missing or unrecognised role is parsed against the audience default.
        ClientRole clientRole = parseRole(role, "audience");
        Logger.info("🎭 Single RTC play role: " + clientRole);
        
        ChannelManager channelManager = getChannelManager();
        if (channelManager == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }
        
        // 先检查频道是否已经加入
        boolean channelAlreadyJoined = channelManager.isMainChannelActive();
        // A repeat call for the main channel already joined skips joinMainChannel but still marks
        // PLAYING and reapplies video output.
        if (channelAlreadyJoined && channelId.equals(channelManager.getMainChannelId())) {
            Logger.warn("🔥 Already in the same channel: " + channelId + ", skipping join");
            // 即使已加入，也要标记状态为PLAYING
            setLifecycleState("rtc_player", LifecycleState.PLAYING);
            
            // 重新设置视频输出
            if (videoView != null && dstTargetRemoteUid != 0) {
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
                Logger.warn("🔥 TextureView Surface未准备好，尝试主动准备");
                
                textureView.post(() -> {
                    forceRelayout(textureView);
                });
                
                // 暂存参数，等待Surface准备后再加入频道
                effectConfig = new ChannelInfo(channelId, token, uid, clientRole);
                return 0; // 返回成功，异步处理
            }
        }
        
        // 加入主频道
        int result = channelManager.joinMainChannel(channelId, token, uid, clientRole);
        
        if (result == 0) {
            setLifecycleState("rtc_player", LifecycleState.PLAYING);
            
            // 如果频道已经加入，立即配置视频输出
            if (channelAlreadyJoined && videoView != null && dstTargetRemoteUid != 0) {
                Logger.info("🔥 Channel already joined, setting up video output immediately");
                configureSingleRtcOutput();
            }
        } else if (result == -17) {
            // -17：频道可能已经加入
            Logger.warn("⚠️ 单RTC频道加入被拒绝(-17)，可能已经连接");
            setLifecycleState("rtc_player", LifecycleState.PLAYING);
            
            // 尝试直接设置视频输出
            if (videoView != null && dstTargetRemoteUid != 0) {
                Logger.info("🔥 -17错误但继续设置视频输出");
                configureSingleRtcOutput();
            }
        }
        
        return result;
    }
    
    
    /**
     * 启动RTMP播放
     * @param isMainChannel true 主频道，false 副频道
     * @return 0 成功, 1 失败 (视频未就绪), 2 失败 (参数错误)
     */
    public final int startRtmpPlayer(Map<String, Object> args, boolean isMainChannel) {
        String url = isMainChannel ? getPlayUrl(args) : getDestRtmpUrl(args);
        // Returns 2 for an empty URL and 1 when no frame can be obtained, before any existing
        // player is released.
        if (url.isEmpty()) {
            Logger.error("PKV2-E: [Selly] \u7f3a\u5c11" + (isMainChannel ? "\u4e3b" : "\u526f") + "\u8defRTMP URL");
            return 2;
        }

        // 确保 CloudVideoView 就绪，必要时通过 VideoViewManager 强制切换到 RTMP 模式
        FrameLayout frame = null;
        if (videoView != null) {
            frame = isMainChannel ? videoView.getMainFrame() : videoView.getSubFrame();
        }

        // When videoView has no frame for this channel, the slot is forced into RTMP mode and made
        // visible so a frame can be fetched.
        if (frame == null && videoViewManager != null) {
            VideoViewSlot slot = isMainChannel ? videoViewManager.getMainSlot() : videoViewManager.getSubSlotChecked();
            if (slot != null) {
                slot.switchToMode(PlayMode.SINGLE_RTMP);
                slot.setVisible2(true);
                frame = slot.fetchCloudVideoView();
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
            rtmpPlayer1 = null;
            players.remove("rtmp_player_1");
        } else if (!isMainChannel && rtmpPlayer2 instanceof RtmpPlayer) {
            ((RtmpPlayer) rtmpPlayer2).release(true);
            rtmpPlayer2 = null;
            players.remove("rtmp_player_2");
        }

        // SellyPlayer instances are created once per channel and reused on later calls. The state
        // listener is attached only at creation.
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

        // Values of zero or below fall back to the defaults. For example, roomId 0 with
        // defaultRoomId 1200 plays with 1200.
        int roomId = getInt(args, "roomSessionId");
        if (roomId <= 0) roomId = defaultSessionId;

        int targetRoomId = getInt(args, "roomId");
        if (targetRoomId <= 0) targetRoomId = defaultRoomId;

        // The main channel reads targetUid and the sub channel reads dstTargetUid. No fallback
        // applies to either.
        int dstId = getInt(args, isMainChannel ? "targetUid" : "dstTargetUid");
        
        // 创建播放状态
        PlayState state = playerStates.get(key);
        if (state == null) {
            state = new PlayState(key, "rtmp");
            playerStates.put(key, state);
        }
        
        selly.startPlayback(url, frame, targetRoomId, roomId, dstId, playMode);
        return 0;
    }

    public final ChannelManager getChannelManager() {
        ChannelManager current = channelManager;
        if (current != null) {
            return current;
        }
        // The singleton is cached only when non-null. A null result is returned and looked up
        // again on the next call.
        ChannelManager manager = ChannelManager.getInstance();
        if (manager != null) {
            channelManager = manager;
        }
        return manager;
    }
}
