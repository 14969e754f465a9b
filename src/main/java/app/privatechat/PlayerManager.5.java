package app.privatechat;

import android.content.Context;
import android.widget.FrameLayout;
import app.player.RtmpPlayer;
import app.player.SellyPlayer;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import logging.Logger;
import rtc.PlayerLifecycle.LifecycleState;
import rtc.RtcClient.ClientRole;

/**
 * Holds main and secondary RTC channel state plus the Selly and RTMP players. rtmpPlayer1 and
 * rtmpPlayer2 are typed Object, so every use casts them, either checked or inside a try.
 */
public class PlayerManager extends BasePlayer {
    public Context context;

    // 副频道状态
    public int dstTargetRemoteUid = 0;  // 副频道目标UID
    public volatile boolean isJoiningSecondaryChannel = false;
    public volatile long lastEventTime = 0L;
    public volatile String currentRoomId = null;

    public boolean enabled = true;

    public volatile boolean remoteVideoSet = false;
    public volatile int counter = 0;
    public final Map<String, Object> players = new ConcurrentHashMap<>();
    public final Map<String, LifecycleState> playerStates = new ConcurrentHashMap<>();

    public PlayerVideoView videoView;
    public VideoViewManager videoViewManager;

    public ChannelManager channelManager;

    public SellyPlayer primaryPlayer;
    public SellyPlayer secondaryPlayer;
    public int playMode = 0;
    public int mainUid = 0;
    public Object rtmpPlayer1;
    public Object rtmpPlayer2;

    /**
     * Returns 2 when channelId, token or uid is missing, 3 when no ChannelManager is found, and
     * the join code for any main-channel failure except -17. A failed secondary join still returns
     * 0.
     */
    public final int joinRtcChannels(Map<String, Object> args) {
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

        // targetUid and every secondary-channel field are optional; only these three block the
        // join.
        if (channelId == null || token == null || uid == null) {
            Logger.error("Missing main channel parameters");
            return 2;
        }

        // mainUid stores the remote anchor's targetUid, not our own uid. It becomes 0 when
        // targetUid is absent.
        this.mainUid = targetUid != null ? targetUid : 0;  // 主频道远端主播UID
        this.dstTargetRemoteUid = dstTargetUid != null ? dstTargetUid : 0;  // 副频道远端主播UID

        Logger.info("🔥 RTC+RTC模式参数解析：");
        Logger.info("🔥 主频道 - channelId: " + channelId + ", targetUid: " + this.mainUid);
        Logger.info("🔥 副频道 - channelId: " + dstChannelId + ", targetUid: " + this.dstTargetRemoteUid);

        ClientRole mainRole = parseRole(role, "audience");
        Logger.info("🎭 Main channel role: " + mainRole);

        // The injected channelManager wins; the singleton is only a fallback.
        ChannelManager cm = channelManager;
        if (cm == null) {
            cm = ChannelManager.getInstance();
        }

        if (cm == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }

        int mainResult = cm.joinMainChannel(channelId, token, uid, mainRole);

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
                Logger.info("🚫 副频道已加入相同房间 " + dstChannelId + "，跳过重复加入");
                Logger.info("✅ 双RTC频道已连接，主频道: " + channelId + "，副频道: " + dstChannelId);
            } else {
                ClientRole dstRoleParsed = parseRole(dstRole, "audience");
                Logger.info("🎭 Secondary channel role: " + dstRoleParsed);
                // The secondary channel joins with the same local uid as the main channel.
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

        // rtc_player is reported PLAYING whenever the main join returned 0 or -17, whatever
        // happened to the secondary channel.
        onPlayerStateChanged("rtc_player", LifecycleState.PLAYING);
        return 0;
    }

    /**
     * Everything runs inside one try, so an exception from an earlier player leaves the later
     * players at their old mute state.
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
        Logger.info("🔥 [PK快速结束修复] 强制停止副频道（不受保护期限制）");
        Logger.info("🔥 [PK快速结束修复] 当前playMode: " + playMode);
        
        try {
            // 1. 强制离开副频道RTC
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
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
                secondaryPlayer.stopPlayer();
                // Nulling the reference makes a repeat call skip this block.
                secondaryPlayer = null;
                // Only playerStates is cleared for the Selly player; players keeps its entry,
                // unlike the RTMP branch below.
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
            isJoiningSecondaryChannel = false;
            lastEventTime = 0L;
            currentRoomId = null;
            Logger.info("🔥 [PK快速结束修复] 副频道状态已重置");
            
            Logger.info("🔥 [PK快速结束修复] ✅ 副频道强制清理完成");
            Logger.info("🔥 [PK快速结束修复] 注意：playMode仍为 " + playMode + "，需要后续调用setPlayMode降级");
            // Returns 0 even when ChannelManager, VideoViewManager or the sub slot was missing. It
            // returns 1 only when a step throws, which leaves the later steps undone.
            return 0;  // SUCCESS
        } catch (Exception e) {
            Logger.errorWithCause("🔥 [PK快速结束修复] ❌ 强制停止副频道异常", e);
            return 1;  // FAILED
        }
    }

    public final int startRtmpPlayer(Map<String, Object> args) {
        // RTC is started first; any nonzero result comes back before RTMP is tried.
        int result = startSingleRtcPlay(args);
        if (result != 0) return result;

        String url = (String) args.get("rtmpUrl");
        // "url" is read only when "rtmpUrl" is absent or empty.
        if (url == null || url.isEmpty()) {
            url = (String) args.get("url");
            if (url != null && !url.isEmpty()) {
                Logger.info("🔥 [参数兼容] 从'url'参数获取RTMP URL");
            }
        }

        // Without a URL this is RTC-only playback and still succeeds.
        if (url == null) {
            return 0;
        }

        // With no rtmpPlayer1 the URL is ignored and 0 is returned.
        if (rtmpPlayer1 != null) {
            try {
                RtmpPlayer player = (RtmpPlayer) rtmpPlayer1;

                if (videoView != null && videoView.getMainFrame() != null) {
                    player.bindVideoView(videoView.getMainFrame());
                    Logger.info("✅ RTC+RTMP模式：RTMP视频输出绑定成功");
                } else {
                    Logger.warn("⚠️ RTC+RTMP模式：RTMP视频输出绑定失败");
                }

                // Playback starts even if no view was bound.
                player.play(url);

                onPlayerStateChanged("rtmp_player_1", LifecycleState.PLAYING);
                Logger.info("✅ RTC+RTMP模式：RTMP播放启动成功");
            } catch (Exception e) {
                Logger.errorWithCause("❌ RTC+RTMP模式：RTMP播放启动失败", e);
                onPlayerStateChanged("rtmp_player_1", LifecycleState.ERROR);
            }
        }

        // RTMP failures only set rtmp_player_1 to ERROR; the RTC result alone decides the return
        // value.
        return 0;
    }

    public void forceUpdateLayout(boolean isPKMode) {
        Logger.info("PKV2-I: [PlayerManager] 🔧 强制更新布局: usePKLayout=" + isPKMode);
        updateVideoLayout(isPKMode, true);
    }

    public void refreshLayout(boolean isPK) {
        muteRtmpStream(isPK, 0);
    }

    public final int startRtmpRtcMixedPlayback(Map<String, Object> args) {
        Logger.info("🔥 开始RTMP+RTC混合播放");

        // Resetting and unbinding first keeps the player from holding on to a view from an earlier
        // session.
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

        // The view lookup tries videoView's main frame, then VideoViewManager's main slot, then
        // the main frame again after a 50 ms sleep. The sleep blocks the calling thread.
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

                if (mainSlotView == null) {
                    Logger.warn("🔥 视图绑定：currentVideoView.getRtmpCloudView()为null，尝试从VideoViewManager获取");
                    VideoViewManager manager = VideoViewManager.getOrCreate(context);
                    if (manager != null) {
                        VideoViewSlot mainSlot = manager.getMainSlot();
                        if (mainSlot != null) {
                            mainSlotView = mainSlot.fetchCloudVideoView();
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
                        // The interrupt flag is restored and the method goes on without a view.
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

                // Playback starts even when every bind attempt failed.
                player.play(rtmpUrl);

                onPlayerStateChanged("rtmp_player_1", LifecycleState.PLAYING);
                rtmpSuccess = true;
                Logger.info("🔥 RTMP播放器启动成功");
            } catch (Exception e) {
                Logger.errorWithCause("🔥 RTMP播放器启动失败", e);
                onPlayerStateChanged("rtmp_player_1", LifecycleState.ERROR);
            }
        } else {
            Logger.warn("🔥 RTMP播放器跳过 - URL: " + (rtmpUrl != null) + ", Player: " + (rtmpPlayer1 != null));
        }

        // Unlike joinRtcChannels, uid must be present here for the secondary join.
        if (dstChannelId != null && dstToken != null && uid != null) {
            try {
                // dstTargetRemoteUid is set before the join and keeps its value even if the join
                // fails.
                dstTargetRemoteUid = dstTargetUid != null ? dstTargetUid : 0;

                ClientRole dstRoleParsed = parseRole(dstRole, "audience");
                Logger.info("🎭 RTC副频道角色: " + dstRoleParsed);

                // This uses the channelManager field with no singleton fallback. If the field is
                // null the exception is caught below and rtc_player is marked ERROR.
                int rtcResult = channelManager.joinSecondaryChannel(dstChannelId, dstToken, uid, dstRoleParsed);
                if (rtcResult == 0) {
                    onPlayerStateChanged("rtc_player", LifecycleState.PLAYING);
                    rtcSuccess = true;
                    Logger.info("🔥 RTC副频道加入成功");
                } else if (rtcResult == -17) {
                    // 错误-17：副频道可能已经连接，按已连接处理
                    Logger.warn("⚠️ RTMP_RTC模式RTC副频道加入被拒绝(-17)，可能已经连接");
                    onPlayerStateChanged("rtc_player", LifecycleState.PLAYING);
                    rtcSuccess = true;
                    Logger.info("🔥 -17错误但视为RTC副频道已连接");
                } else {
                    Logger.error("🔥 RTC副频道加入失败: " + rtcResult);
                    onPlayerStateChanged("rtc_player", LifecycleState.ERROR);
                }
            } catch (Exception e) {
                Logger.errorWithCause("🔥 RTC副频道加入异常", e);
                onPlayerStateChanged("rtc_player", LifecycleState.ERROR);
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

        // Returns 1 only when both parts failed or were skipped; one success is enough for 0. For
        // example, an RTMP failure with a -17 RTC result still returns 0.
        if (!rtmpSuccess && !rtcSuccess) {
            Logger.error("🔥 RTMP+RTC混合播放全部失败");
            return 1;
        }

        Logger.info("🔥 RTMP+RTC混合播放启动完成 - RTMP: " + rtmpSuccess + ", RTC: " + rtcSuccess);
        return 0;
    }


}
