package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.player.RtmpPlayer;
import app.player.StreamPlayer;
import app.playstate.PlayState;
import app.video.PlayerVideoView;
import logging.Logger;

public class PlayerManager extends BasePlayer {

    public StreamPlayer secondaryPlayer;

    // 服务组件
    public PlayerVideoView videoView;
    public ChannelManager channelManager;
    public Context context;

    // 存储底层播放器实例的引用
    public Object rtmpPlayer1;  // 主频道RTMP播放器
    public Object rtmpPlayer2;  // 副频道RTMP播放器

    public long lastActionTime = 0L;
    public int retryCount = 0;
    /**
     * -1 means no pending target mode. Several upgrade paths in switchMode set it back to -1 when
     * they finish.
     */
    public int pendingTargetPlayMode = -1;
    public int reconnectCount = 0;
    /**
     * Volatile so that writes are visible across threads. This flag, lastEventTime and
     * currentRoomId are reset together in resetJoiningSecondaryFlag.
     */
    public volatile boolean isJoiningSecondaryChannel = false;
    public volatile long lastEventTime = 0L;
    public volatile String currentRoomId = null;
    public boolean autoPlayEnabled = true;
    public volatile int secondaryUid = -1;
    public Double cachedVolume = null;
    public final Map channelStates = new ConcurrentHashMap<>();

    // 播放状态缓存
    public final Map<String, PlayState> playerStates = new ConcurrentHashMap<>();

    public int playMode = 0;  // 当前播放模式（初始为空闲状态）

    public interface Callback {
        void onComplete();
    }

    /**
     * Switches between modes while keeping whatever channels and players can be reused. Equal
     * modes do nothing. Only pairs that match no branch fall through to the full room-switch
     * cleanup.
     */
    public final void switchMode(int fromMode, int toMode) {
        if (fromMode == toMode) {
            Logger.info("PKV2-I: [PlayerManager] 相同模式切换 " + fromMode + "->" + toMode + "，无需任何操作");
            return;
        } else if (fromMode == 7 && toMode != 7) {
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
            Logger.info("🎯 智能升级 0->PK: 初始化到PK模式，直接设置模式和布局");
            return;
        } else if (fromMode == 0 && isSingleChannelMode(toMode)) {
            Logger.info("🎯 智能升级 0->单播: 初始化到单播模式，直接设置模式和布局，无需清理");
            pendingTargetPlayMode = -1; // 智能升级完成，清除保护标记
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        } else if (fromMode == 2 && toMode == 6) {
            Logger.info("🎯 智能升级 2->6: 保留RTMP播放器，等待RTC副频道参数");
            pendingTargetPlayMode = -1; // 智能升级完成，清除保护标记
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        } else if (fromMode == 2 && toMode == 5) {
            Logger.info("PKV2-SMART: [PlayerManager] 🎯 智能升级 2->5: SINGLE_RTMP → RTMP+RTMP");

            // 检查主频道是否正在播放
            boolean hasMainPlayer = (rtmpPlayer1 != null);
            boolean isMainPlaying = false;

            if (hasMainPlayer && rtmpPlayer1 instanceof RtmpPlayer) {
                isMainPlaying = ((RtmpPlayer) rtmpPlayer1).isPlaying();
            }

            Logger.info("PKV2-SMART: [PlayerManager] 主频道RTMP状态 - 存在: " + hasMainPlayer + ", 正在播放: " + isMainPlaying);

            // rtmpPlayer2 is created only when the primary is confirmed to be playing. A primary
            // that is not an RtmpPlayer counts as not playing. In that case nothing is set up here
            // and starting is left to the later startPlay.
            if (isMainPlaying) {
                Logger.info("PKV2-SMART: [PlayerManager] ✅ 主频道正在播放，保留主播放器");

                // 只初始化副频道的RTMP播放器（rtmpPlayer2）
                if (rtmpPlayer2 == null) {
                    Logger.info("PKV2-SMART: [PlayerManager] 🔥 初始化副频道RTMP播放器 rtmpPlayer2");
                    initRtmpPlayer(2);
                } else {
                    Logger.info("PKV2-SMART: [PlayerManager] ✅ rtmpPlayer2已存在，无需重新初始化");
                }
            } else {
                Logger.warn("PKV2-SMART: [PlayerManager] ⚠️ 主频道未播放！不跳过初始化，让后续startPlay正常启动");
            }

            pendingTargetPlayMode = -1; // 智能升级完成，清除保护标记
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
            pendingTargetPlayMode = -1; // 智能升级完成，清除保护标记
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        } else if (fromMode == 1 && toMode == 4) {
            Logger.info("🎯 智能升级 1->4: 主RTC保持连接，等待RTMP副频道参数");

            // 智能升级时重新绑定主频道视图
            Logger.info("PKV2-FIX: [PlayerManager] 智能升级1->4，准备重新绑定主频道视图到left");

            // 延迟执行，等布局切换完成后再重新绑定
            final PlayerVideoView currentView = videoView;
            if (currentView != null) {
                // The rebind is posted to the main looper with a 150 ms delay so the layout switch
                // can finish first. It uses the view that was current when the switch happened,
                // even if videoView changes before the task runs.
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

                            // A view whose surface is not ready is skipped and not retried here;
                            // the log expects the surface callback to do the binding instead.
                            if (!renderView.isAvailable()) {
                                Logger.warn("PKV2-FIX: left视图Surface未准备好，等待Surface回调触发绑定");
                                return;
                            }

                            // getSessionMode() is used as the remote uid here. Zero or a negative
                            // value means there is no target to bind.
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

            pendingTargetPlayMode = -1; // 智能升级完成，清除保护标记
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

            pendingTargetPlayMode = -1; // 智能升级完成，清除保护标记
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
            if (primaryPlayer != null && primaryPlayer instanceof RtmpPlayer) {
                RtmpPlayer rtmpPlayer = (RtmpPlayer) primaryPlayer;
                boolean isPlaying = rtmpPlayer.isPlaying();

                // Only a stopped primary player is restarted, using the URL it already holds. A
                // running primary is left alone, so playback continues through the switch. A null
                // or empty URL leaves the restart to the caller.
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
            return;
        } else if (isPkModeReady(fromMode, toMode)) {
            // PK模式降级，只清理副频道
            Logger.info("🎯 PK模式降级: " + fromMode + " -> " + toMode + "，仅清理副频道");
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
            // Only this full-cleanup path clears pendingTargetPlayMode ahead of cleanup. Branches
            // that return early without clearing it, such as 6->2, 3->1 and 0->PK, leave any
            // pending target in place.
            pendingTargetPlayMode = -1;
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
        Logger.info("🔄 [PlayerManager] resetAllRtmpFirstFrameState - 重置所有RTMP播放器首帧状态");

        // Players that are null or are not RtmpPlayer instances are skipped.
        if (rtmpPlayer1 != null && rtmpPlayer1 instanceof RtmpPlayer) {
            ((RtmpPlayer) rtmpPlayer1).resetFirstFrame();
        }

        if (rtmpPlayer2 != null && rtmpPlayer2 instanceof RtmpPlayer) {
            ((RtmpPlayer) rtmpPlayer2).resetFirstFrame();
        }

        Logger.info("🔄 [PlayerManager] resetAllRtmpFirstFrameState - 完成");
    }

    public final void attachListener(String playerId, PlayState.LifecycleState state) {
        // An unknown playerId is ignored, and no state entry is created for it.
        PlayState playerState = playerStates.get(playerId);
        if (playerState != null) {
            playerState.setLifecycle(state);
        }
    }

    /**
     * 模式3、6检查ChannelManager的副频道状态，模式4、5检查副频道RTMP播放器是否存在。
     *
     * @return true - 副频道已加入
     */
    public boolean hasSecondaryChannel() {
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
        // Clears the timestamp and room id along with the flag, so all three return to their
        // initial values.
        isJoiningSecondaryChannel = false;
        lastEventTime = 0L;
        currentRoomId = null;
        Logger.info("🔓 resetJoiningSecondaryChannelFlag: isJoiningSecondaryChannel = false (含时间戳)");
    }

}
