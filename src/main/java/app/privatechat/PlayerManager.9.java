package app.privatechat;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.player.RtmpPlayer;
import app.player.SellyPlayer;
import app.state.PlayState;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import logging.Logger;

/**
 * Owns the players for each play mode, the layout switch between PK split screen and full screen,
 * and setup of the channel, effect, event and Selly back ends. Public methods report status as int
 * codes where 0 means success or a deliberate skip.
 */
public class PlayerManager extends InitializableSingleton {
    public SellyPlayer primaryPlayer;
    public SellyPlayer secondaryPlayer;
    public Context context;
    public PlayerVideoView videoView;
    public VideoViewManager videoViewManager;
    public Object rtcPlayer;
    public Object rtmpPlayer1;
    public Object rtmpPlayer2;
    public boolean enabled = true;
    public String sellyVHost = "";
    public String sellyAppName = "";
    public String statusText = "";
    public ChannelManager channelManager;
    public EffectManager effectManager;
    public EventManager eventManager;
    
    /**
     * Read by updateVideoLayout to relax its mode-conflict checks while a room switch is in
     * progress.
     */
    public volatile boolean roomSwitching = false; // 房间切换标志
    public volatile long roomSwitchTime = 0; // 房间切换时间戳
    public volatile boolean remoteVideoSet = false; // 标记是否已设置远端视频

    public volatile int bindState = 0;

    // 强制设置PK布局参数的缓存
    public Double cachedTop = null; // 缓存的top参数
    public Double cachedHeight = null; // 缓存的height参数  
    public Double cachedWidth = null; // 缓存的width参数

    /**
     * Keys are "rtc_player", "rtmp_player_1" and "rtmp_player_2". playerStates uses the same keys.
     * ConcurrentHashMap rejects null keys and values.
     */
    public final Map<String, Object> players = new ConcurrentHashMap<>();
    public final Map<String, PlayState> playerStates = new ConcurrentHashMap<>();
    public final Object lock = new Object();
    /**
     * Codes 0 to 8 follow the cases in initPlayersForMode.
     */
    public int playMode = 0; // Default: NONE

    public ChannelLeaveListener listener = null;



    /**
     * Update video layout based on platform layout state
     *
     * @param usePKLayout Whether to use split-screen layout for PK mode
     * @param forceUpdate Whether to force update (skips the PlayMode check)
     * @return Result code (0=success or skipped, 1=failed)
     */
    public int updateVideoLayout(boolean usePKLayout, boolean forceUpdate) {
        // A refused layout change returns 0, not 1. Only a missing layout container or an
        // exception returns 1.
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
                
                // Mode 0 has no play mode yet, so it may take the PK layout. Any other non-PK mode
                // refuses it.
                if (!isPKMode && usePKLayout && currentMode != 0) { // PlayMode.NONE = 0
                    Logger.warn("PKV2-W: [PlayerManager] ⛔ 拒绝PK布局更新 - 当前PlayMode=" + currentMode + " (单播模式)");
                    Logger.warn("PKV2-W: [PlayerManager] 💡 提示：请确保在调用updateVideoLayout前，PlayMode已正确升级到PK模式");
                    Logger.warn("PKV2-W: [PlayerManager] 💡 可能原因：PK中断后重新发起PK时，PlayMode未正确升级");
                    return 0;
                }
            }

            // Read the field once so the null check and the later use see the same view.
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

                    // The cache counts only when top and height are both set. Otherwise all three
                    // values are replaced together, including a cached width.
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
                        // fromCode may give null or a non-RTC mode, for example an RTMP-based PK
                        // mode. Both fall back to RTC_RTC.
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
                    
                    layoutContainer.applyFullScreenLayout();
                    
                    // 恢复全屏布局时也强制重建VideoViewSlot
                    if (forceUpdate && videoViewManager != null) {
                        PlayMode targetMode;
                        // 2, 4 and 5 map to SINGLE_RTMP, and 1, 3 and 6 map to SINGLE_RTC. Every
                        // other code, such as 0, 7 or 8, also maps to SINGLE_RTMP.
                        if (currentMode == 2 || currentMode == 5 || currentMode == 4) {
                            targetMode = PlayMode.SINGLE_RTMP;
                        } else if (currentMode == 1 || currentMode == 3 || currentMode == 6) {
                            targetMode = PlayMode.SINGLE_RTC;
                        } else {
                            targetMode = PlayMode.SINGLE_RTMP;
                        }
                        
                        Logger.info("PKV2-FIX: [PlayerManager] 🔥 强制更新VideoViewSlot布局 - 当前模式: " + currentMode + " -> 目标单播模式: " + targetMode);
                        // The source mode is the current mode only in PK. Otherwise SINGLE_RTMP is
                        // passed as the source.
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
        Logger.info("PKV2-I: [Native] 🔄 重置主频道远程视频设置状态");
        remoteVideoSet = false;
        bindState = 0;  // 重置绑定状态
    }

    public int initialize(Context context, Map<String, Object> args) {
        // When tryInitialize refuses, return 4 before any field is touched.
        if (!tryInitialize()) {
            return 4;
        }
        this.context = context;

        // 初始化VideoViewManager
        if (videoViewManager == null) {
            // This runs outside the try and before the appId check, so the manager exists even
            // when initialization later returns 2.
            videoViewManager = VideoViewManager.getOrCreate(context);
            Logger.info("PKV2-I: [PlayerManager] VideoViewManager初始化完成");
        }

        try {
            // Initialize RTC channel manager
            String appId = (String) args.get("appId");
            if (appId != null && !appId.isEmpty()) {
                channelManager = ChannelManager.getInstance();
                // A nonzero ChannelManager result is passed through unchanged, and the effect,
                // event and Selly setup is skipped.
                int result = channelManager.initialize(context, appId);
                if (result != 0) {
                    Logger.error("Failed to initialize ChannelManager: " + result);
                    return result;
                }
                
                // 初始化特效管理器
                Logger.info("VAP-DEBUG: 开始初始化EffectManager");
                effectManager = EffectManager.getInstance();
                Logger.info("VAP-DEBUG: EffectManager实例获取成功: " + (effectManager != null));
                
                result = effectManager.initialize(context);
                Logger.info("VAP-DEBUG: EffectManager初始化结果: " + result);
                // An effect failure is only logged. Initialization still continues and can return
                // 0.
                if (result != 0) {
                    Logger.warn("VAP-DEBUG: Failed to initialize EffectManager: " + result);
                    // 不影响其他功能，仅记录错误
                } else {
                    Logger.info("VAP-DEBUG: EffectManager初始化成功");
                }
                
                // 初始化事件管理器（使用单例）
                eventManager = EventManager.getInstance();
                
                // Runs after eventManager is assigned.
                initVideoViewManager(context);
                
                // No default play mode, wait for explicit mode setting
                playMode = 0;
                Logger.info("PlayerManager initialized without default play mode, waiting for explicit mode setting");

                // Selly backend config.
                enabled = true;
                sellyVHost = getString(args, "sellyVHost");
                sellyAppName = getString(args, "sellyAppName");
                // statusText carries the sellyProxyAddress argument, which is passed as the third
                // parameter of SellyBootstrap.init.
                statusText = getString(args, "sellyProxyAddress");
                // enabled was set to true just above, so SellyBootstrap.init always runs here. A
                // failure returns 2, and setBudget is then not called.
                if (enabled && !SellyBootstrap.init(context, sellyVHost, sellyAppName, statusText)) {
                    Logger.error("PKV2-E: [PlayerManager] Selly 初始化失败，检查初始化参数");
                    return 2;
                }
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
     * The parameter shadows the playMode field. This method builds players only and never changes
     * the field.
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
                    // The RTC player is the shared channelManager, so RTC + RTC needs only the one
                    // "rtc_player" entry.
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
                // An unknown code returns 2. A player setup that throws returns 1.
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
        try {
            // Both the view and the second RTMP player are needed. A missing one returns without
            // any change.
            if (videoView == null || rtmpPlayer2 == null) {
                Logger.debug("PKV2-D: [Native] 跳过视图恢复 - 视图或播放器不存在");
                return;
            }

            FrameLayout secondaryContainer = videoView.getSubFrame();
            if (secondaryContainer != null) {
                // 重新绑定副频道视图
                ((RtmpPlayer) rtmpPlayer2).attachView(secondaryContainer);
                Logger.info("PKV2-I: [Native] ✅ 恢复副频道视图绑定成功");
                
                // isVisible affects only this log line. Visibility itself is not changed.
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
    
    public final void initRtcPlayer() {
        if (!players.containsKey("rtc_player")) {
            // Needs channelManager to be set first. If it is null, the put throws, because
            // ConcurrentHashMap rejects null values.
            rtcPlayer = channelManager;
            players.put("rtc_player", rtcPlayer);
            
            PlayState rtcState = new PlayState("rtc_player", "rtc");
            rtcState.setState(PlayState.LifecycleState.INITIALIZED);
            playerStates.put("rtc_player", rtcState);
            Logger.debug("RTC player initialized");
        }
    }
    
    public final void initRtmpPlayer(int channel) {
        // initialize always sets enabled to true, so after it runs this returns at once and Selly
        // creates RTMP players on demand. The code below runs only while enabled is false.
        if (enabled) {
            Logger.info("PKV2-I: [PlayerManager] Selly RTMP按需创建 index=" + channel);
            return;
        }
        String key = "rtmp_player_" + channel;
        
        // 检查rtmpPlayer1/2是否真的存在，而不只是检查players
        boolean needRecreate = false;
        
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
                // Unmutes remote RTC video as well. If an earlier step throws, the steps already
                // done stay applied and 1 is returned.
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
            // The instanceof check also skips null, so an absent RTMP player is simply left out.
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
                // Unmuting audio here leaves the remote video mute state unchanged. That is
                // handled by resumeRoomVideo.
                channelManager.muteAllRemoteAudio(false);
            }
            
            Logger.info("PKV2-I: [PlayerManager] resumeAllPlayers完成 - 所有音频已恢复，结果: 0");
            
            return 0;
        } catch (Exception e) {
            Logger.error("PKV2-E: [PlayerManager] resumeAllPlayers异常: " + e.getMessage(), e);
            return 1;
        }
    }

}
