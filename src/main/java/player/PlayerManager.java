package player;

import android.view.TextureView;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;
import model.ChannelOptions;
import model.PlayState;
import playback.RtmpPlayer;
import app.player.SellyPlayer;
import app.video.PlayerVideoView;
import videoview.VideoViewManager;

/**
 * 播放器管理器
 */
public class PlayerManager extends BasePlayer {

    public SellyPlayer primaryPlayer;
    public SellyPlayer secondaryPlayer;
    public PlayerVideoView videoView;  // 视频显示容器
    public VideoViewManager videoViewManager;
    public ChannelInfo effectConfig;
    public ChannelManager channelManager;
    public EffectManager effectManager;
    public Object rtcPlayer;
    public Object rtmpPlayer1;
    public Object rtmpPlayer2;
    public int mainUid = 0;
    public String statusText = "";
    public volatile boolean pkProtecting = false;
    public volatile int pkProtectMode = -1;
    public volatile long protectStartTime = 0L;
    public volatile String sessionId = null;
    /**
     * This guards ending PK protection in releasePlayer. The volatile protection fields are also
     * read and written outside it.
     */
    public final Object lock = new Object();
    public volatile boolean roomSwitching = false;
    public volatile long roomSwitchTime = 0L;
    public volatile int roomId = 0;
    public Double cachedWidth = null;
    public final Map players = new ConcurrentHashMap<>();
    public final Map playerStates = new ConcurrentHashMap<>();
    public int playMode = 0;

    /**
     * 频道信息内部类
     */
    public static class ChannelInfo {
        /**
         * This holds the parameters of a join deferred until the surface is ready, and
         * joinChannelWhenReady consumes it once.
         */
        public final String channelId;
        public final String token;
        public final int uid;
        public final ChannelOptions.ClientRole role;

        public ChannelInfo(String channelId, String token, int uid, ChannelOptions.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    /**
     * 配置单个RTC视频输出到main TextureView
     */
    public final void configureSingleRtcOutput() {
        // videoView must be non-null here. The bind targets mainUid, which stays 0 until set.
        boolean hasTexture = videoView.getMainTextureView() != null;
        boolean hasChannelManager = channelManager != null;

        if (hasTexture && hasChannelManager) {
            getChannelManager().bindRemoteVideo(videoView.getMainTextureView(), true, mainUid);
            Logger.debug("Single RTC video output configured after channel join with target UID: " + mainUid);
        } else {
            Logger.warn("Cannot setup single RTC: textureView=" + (videoView.getMainTextureView() != null) + ", channelManager=" + hasChannelManager);
        }
    }

    public void releasePlayer() {
        Logger.info("PKV2-I: [PlayerManager] 开始释放资源");

        // The lock only covers ending PK protection. The teardown below runs unlocked.
        synchronized (lock) {
            if (pkProtecting) {
                Logger.info("PKV2-PROTECT: [PlayerManager] dispose时强制结束PK升级保护 - 会话ID: " + sessionId);
                endProtection();
            }
        }

        cancelPendingRunnables();

        // 重置FirstFrameManager动画状态
        FirstFrameManager firstFrameManager = FirstFrameManager.getInstance();
        if (firstFrameManager != null) {
            firstFrameManager.setAnimating(false);
            Logger.info("PKV2-I: [PlayerManager] dispose时重置FirstFrameManager动画状态为false");
        }

        try {
            // This is cleared first so work that checks videoView, such as the delayed player
            // start, stops binding into the view being torn down.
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

        // This sits outside the try so the flag resets even when a step throws. A thrown step
        // still skips the rest of the try, including the null-outs and map clears.
        initialized.set(false);
        Logger.info("PKV2-I: [PlayerManager] initialized 标志已重置");
    }

    /**
     * 记录清理结果（纯日志）
     */
    public final void logFdCleanupResult(int beforeCount) {
        int afterCount = getOpenFdCount();
        Logger.info("PKV2-FD: === 强制清理完成 ===");
        // The reduction is negative when the FD count grew, e.g. 120 before and 125 after logs -5.
        Logger.info("PKV2-FD: 清理后FD数量: " + afterCount + " (减少: " + (beforeCount - afterCount) + ")");
    }

    /**
     * 首帧清理判断：仅当主频道类型变化时清理
     */
    public final boolean shouldClearFirstFrame(int oldMode, int newMode) {
        // 模式相同，不需要切换
        if (oldMode == newMode) {
            // Mode 0 means no live stream, and both transitions to or from 0 always clear. Between
            // live modes only a change of main channel type clears the first frame.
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
        boolean oldIsRTC = isRtcMainChannel(oldMode);

        // 主频道类型相同，不清理首帧
        if (oldIsRTC == isRtcMainChannel(newMode)) {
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
            boolean canvasUnchanged = channelManager != null && getChannelManager().isMainCanvasUnchanged(textureView, mainUid);
            // With an unchanged canvas the main stream is resubscribed first. Modes 1 and 4 then
            // skip rebuilding and mode 3 only refreshes, while 6 and 7 rebuild anyway.
            if (canvasUnchanged) {
                Logger.info("PKV2-I: [PlayerManager] 🔄 重连后主频道画布未变，跳过重建仅重新订阅 uid=" + mainUid + ", mode=" + playMode);
                getChannelManager().resubscribeRemoteVideo(mainUid);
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
                        refreshDualRtcChannels();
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
                    // Modes other than 1, 3, 4, 6 and 7 are not rebuilt, though the resubscribe
                    // above may already have run.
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
            // Zero on either side always permits, and only two differing nonzero IDs block. For
            // example, target 12 with current 0 runs, while target 12 with current 15 is skipped.
            Logger.warn("PKV2-ROOM: [PlayerManager] ⚠️ " + tag + " - cleanupRoomId为0（旧代码兼容），继续执行");
            return true;
        }

        // 如果当前roomId为0，说明还在初始化阶段，允许执行
        if (roomId == 0) {
            Logger.info("PKV2-ROOM: [PlayerManager] " + tag + " - 当前房间ID为0（初始化阶段），继续执行");
            return true;
        }

        // 正常的roomId匹配验证
        if (targetRoomId != roomId) {
            Logger.warn("PKV2-ROOM: [PlayerManager] 🛡️ " + tag + " - 房间ID不匹配，跳过执行");
            Logger.warn("PKV2-ROOM: [PlayerManager]   - 清理目标房间: " + targetRoomId);
            Logger.warn("PKV2-ROOM: [PlayerManager]   - 当前房间: " + roomId);
            return false;
        }

        Logger.info("PKV2-ROOM: [PlayerManager] ✅ " + tag + " - 房间ID匹配(" + targetRoomId + ")，继续执行");
        return true;
    }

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

        // The fields are reset even without active protection, so calling this twice does no harm.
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

        try {
            // 检查资源是否已释放
            if (rtmpPlayer2 == null) {
                Logger.warn("🔥 延迟启动时播放器2已被释放，跳过");
                // This returns without any state change once released, because releasePlayer nulls
                // rtmpPlayer2. A failed cast falls to the catch and reports ERROR.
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
            onPlayerStateChanged("rtmp_player_2", PlayState.LifecycleState.PLAYING);

            // Only success writes result[0]. The caller must start it at false, and the array
            // needs at least one element.
            result[0] = true; // 标记成功启动
            Logger.info("🔥 播放器2启动成功（延迟100ms启动）");

        } catch (Exception e) {
            Logger.exception("🔥 播放器2启动失败（延迟启动）", e);
            onPlayerStateChanged("rtmp_player_2", PlayState.LifecycleState.ERROR);
        }
    }

    /**
     * 判断是否应该清理现有频道和Views（彻底切换）
     */
    public final boolean shouldResetChannels(int oldMode, int newMode) {
        // 切换到NONE模式 -> 彻底清理
        if (newMode == 0) {
            // Checks run top to bottom and the first match wins, so their order is part of the
            // rules. A switch to NONE always clears, and each listed PK upgrade or downgrade keeps
            // the channels.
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
            // Leaving private chat clears for any target. 7->0 has already returned through the
            // NONE check above.
            Logger.info("PKV2-I: [PlayerManager] 🎯 " + oldMode + "->" + newMode + " 从私聊切换到直播，必须完全清理和重置");
            return true;
        }

        // 预览模式升级到私聊模式
        if (oldMode == 8 && newMode == 7) {
            // This must stay ahead of the generic switch into private chat below, which would
            // otherwise clear the RTC connection for 8->7.
            Logger.info("PKV2-I: [PlayerManager] 🎯 8->7 预览模式升级到私聊模式，无需清理（保持RTC连接）");
            return false;
        }

        // 私聊模式初始化
        if (oldMode == 0 && newMode == 7) {
            // The same ordering applies here: 0->7 returns false before the rule below returns
            // true for any other mode entering 7.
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
        // Unlisted transitions keep the channels rather than clearing them. A same-mode switch
        // such as 7->7 stops at the same-mode check above.
        return false;
    }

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
        // textureView must be non-null. An available surface with no pending config does nothing
        // and logs nothing.
        if (textureView.isAvailable() && effectConfig != null) {
            Logger.info("🔥 Surface已准备好，执行延迟的频道加入");

            // 取出并清空挂起的参数
            ChannelInfo config = effectConfig;
            // This is cleared before joining so a repeated surface callback cannot join twice. The
            // pending parameters are dropped even when the join fails.
            effectConfig = null;

            ChannelManager cm = getChannelManager();
            if (cm != null) {
                int result = cm.joinMainChannel(
                    config.channelId, config.token, config.uid, config.role
                );

                if (result == 0) {
                    onPlayerStateChanged("rtc_player", PlayState.LifecycleState.PLAYING);
                    Logger.info("🔥 Surface准备后频道加入成功: " + config.channelId);
                } else if (result == -17) {
                    // -17 视为可能已连接
                    Logger.warn("⚠️ Surface准备后频道加入被拒绝(-17)，可能已连接");
                    // -17 is treated as already joined, so the state moves to PLAYING just as on
                    // success.
                    onPlayerStateChanged("rtc_player", PlayState.LifecycleState.PLAYING);
                } else {
                    Logger.error("🔥 Surface准备后频道加入失败: " + result);
                }
            }
        } else if (!textureView.isAvailable()) {
            Logger.warn("🔥 Surface仍未准备好，等待自然回调");
        }
    }
}
