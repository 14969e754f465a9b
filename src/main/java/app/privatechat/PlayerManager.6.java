package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.model.ChannelInfo;
import app.model.PlayState;

import app.player.RtmpPlayer;
import app.player.StreamPlayer;

import logging.Logger;

import app.video.PlayerVideoView;
import app.video.SubSlot;
import app.video.VideoViewManager;

/**
 * 播放器管理器
 *
 * 统一管理单流RTMP和双流RTC播放器，实现播放模式切换和资源管理
 */
public class PlayerManager extends InitializableSingleton {

    // 双路拉流相关字段
    public StreamPlayer mainStreamPlayer;
    public StreamPlayer secondaryStreamPlayer;

    // 当前视频视图
    public PlayerVideoView currentVideoView;

    // 视频视图管理器
    public VideoViewManager videoViewManager;

    /** Surface就绪后才执行的主频道加入信息 */
    public PendingJoin pendingJoin;

    public Context context;

    /**
     * RTMP播放器1
     */
    public Object rtmpPlayer1;

    /**
     * RTMP播放器2
     */
    public Object rtmpPlayer2;

    public int localUid = 0;

    /** 主频道目标用户UID */
    public int targetRemoteUid = 0;

    /** Surface就绪后要执行的副频道 setupRemoteVideo UID（0=无pending） */
    public volatile int pendingSecondarySetupUid = 0;

    public volatile long lastSurfaceEventTime = 0L;

    public String currentRoomId = "";

    public String currentChannelName = "";

    public int retryCount = 0;

    /**
     * 槽位索引
     */
    public volatile int slotIndex = 0;

    // ===== 防抖机制相关字段 =====
    /**
     * 主频道是否已设置远程视频（标志位）
     */
    public volatile boolean mainRemoteVideoSet = false;

    /**
     * 已设置远程视频的主频道用户UID
     */
    public volatile int mainRemoteVideoUid = 0;

    public Double pkValue = null;

    /**
     * 各播放器ID，停止播放时逐个通知STOPPED状态
     */
    public final Map playerStates = new ConcurrentHashMap<>();

    /**
     * 当前播放模式
     */
    public int currentPlayMode = 0;

    /**
     * 延迟加入主频道信息
     */
    public static class PendingJoin {
        public final String channelId;
        public final String token;
        public final int uid;
        public final ChannelInfo.ClientRole role;

        /**
         * Immutable snapshot of the join arguments, consumed once by onSurfaceReady.
         */
        public PendingJoin(String channelId, String token, int uid, ChannelInfo.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    /**
     * 房间切换时由上层代码调用，进行槽位轮转
     *
     * @param roomId 新房间ID
     * @param isNext 是否是下一房间（true=向下滑，false=向上滑）
     */
    public void onRoomSwitch(String roomId, boolean isNext) {
        Logger.info("PKV2-I: [PlayerManager] 🔄 通知房间切换: roomId=" + roomId + ", isNext=" + isNext);

        // 获取VideoViewManager
        VideoViewManager videoViewManager = getEffectRenderer();
        if (videoViewManager != null) {
            // 设置房间切换标志
            videoViewManager.setRoomSwitching(true);

            // 重置VideoViewManager的状态
            videoViewManager.resetForRoomSwitch();

            // 先重置容器布局模式为SINGLE，再进行槽位轮转，避免新房间封面使用旧PK布局
            PlayerVideoView videoView = currentVideoView;
            if (videoView != null) {
                PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
                if (layoutContainer != null) {
                    Logger.info("PKV2-FIX: [PlayerManager] 🔥 房间切换-立即重置容器布局模式为SINGLE");
                    Logger.info("PKV2-FIX: [PlayerManager]   - 修复前mCurrentMode: " + layoutContainer.getCurrentMode());

                    try {
                        // 立即重置容器布局
                        layoutContainer.applyFullScreenLayout();

                        Logger.info("PKV2-FIX: [PlayerManager] ✅ 容器布局已重置为全屏，避免新房间封面使用旧PK布局");
                        Logger.info("PKV2-FIX: [PlayerManager]   - 修复后mCurrentMode: " + layoutContainer.getCurrentMode());
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [PlayerManager] 重置容器布局失败: " + e.getMessage());
                    }
                } else {
                    Logger.warn("PKV2-W: [PlayerManager] ⚠️ PlayerLayoutContainer为null，无法重置布局");
                }
            } else {
                Logger.warn("PKV2-W: [PlayerManager] ⚠️ currentVideoView为null，无法重置容器布局");
            }

            // true rotates slots toward the next room, false toward the previous one.
            if (isNext) {
                // 切换到下一个房间（向下滑）
                videoViewManager.switchNextRoom(roomId);
                Logger.info("PKV2-I: [PlayerManager] ✅ 槽位轮转(下一房间) - roomId=" + roomId);
            } else {
                // 切换到上一个房间（向上滑）
                videoViewManager.switchPrevRoom(roomId);
                Logger.info("PKV2-I: [PlayerManager] ✅ 槽位轮转(上一房间) - roomId=" + roomId);
            }
        } else {
            Logger.warn("PKV2-W: [PlayerManager] ⚠️ VideoViewManager为空，无法执行槽位轮转");
        }

        Logger.info("PKV2-I: [PlayerManager] ✅ 房间切换通知完成");
    }

    /**
     * 启动单流RTMP播放
     *
     * @param params 播放参数，包含url等
     * @return 错误码，0表示成功，1表示启动失败，2表示缺少url，3表示播放器初始化失败
     */
    public final int startRtmpPlay(Map params) {
        // 获取RTMP URL参数
        String url = (String) params.get("url");
        // Only null is rejected here; an empty string is passed on to play(). A non-String value
        // makes the cast above throw out of this method.
        if (url == null) {
            Logger.error("Missing RTMP URL (url parameter)");
            Logger.error("Received params: " + Logger.describe(params));
            return 2;
        }

        // 检查RTMP播放器
        RtmpPlayer rtmpPlayer = (RtmpPlayer) rtmpPlayer1;
        if (rtmpPlayer == null) {
            Logger.warn("RTMP player not initialized, attempting to re-initialize...");
            // 尝试重新初始化
            initRtmpPlayer(1);

            // Re-read because initRtmpPlayer(1) is expected to populate rtmpPlayer1; still null
            // means initialization failed, code 3.
            rtmpPlayer = (RtmpPlayer) rtmpPlayer1;
            if (rtmpPlayer == null) {
                Logger.error("RTMP player re-initialization failed");
                return 3;
            } else {
                Logger.info("🔥 RTMP player re-initialization successful");
            }
        }

        Logger.info("🔥 单RTMP播放开始 - URL: " + Logger.maskUrl(url));

        // 检查视图是否可用
        if (currentVideoView != null && currentVideoView.getMainFrame() != null) {
            rtmpPlayer.setView(currentVideoView.getMainFrame());
            Logger.info("✅ 使用 RTMP 视图进行播放");
        } else {
            Logger.error("❌ RTMP 视图不可用，无法设置视频输出");
            Logger.error("❌ currentVideoView: " + (currentVideoView != null));
            return 1;
        }

        // 启动播放
        try {
            rtmpPlayer.play(url);

            // 手动设置状态为连接中
            onPlayerStateChanged("rtmp_player_1", PlayState.LifecycleState.CONNECTING);

            Logger.info("🔥 单RTMP播放命令发送成功");
            return 0;
        } catch (Exception e) {
            Logger.error("🔥 单RTMP播放启动失败", e);
            onPlayerStateChanged("rtmp_player_1", PlayState.LifecycleState.ERROR);
            return 1;
        }
    }

    /**
     * 获取当前打开的文件描述符（FD）数量
     * 用于检测FD泄漏
     *
     * @return FD数量，-1表示获取失败
     */
    public int getOpenFdCount() {
        try {
            // Each entry under /proc/self/fd is one open descriptor of this process; the count may
            // include the one used to read the directory.
            File fdDir = new File("/proc/self/fd");
            File[] files = fdDir.listFiles();
            // listFiles returns null when the directory cannot be read, which is reported as -1.
            return files != null ? files.length : -1;
        } catch (Exception e) {
            Logger.warn("PKV2-FD: 获取FD数量失败: " + e.getMessage());
            return -1;
        }
    }

    /**
     * RTC重连成功回调
     * 同步当前房间与槽位的映射，PK模式下确保副槽位可见，然后在主线程恢复视频
     *
     * @param uid 用户ID
     */
    public void onChannelReconnected(int uid) {
        Logger.info("🔄 === 频道重连成功，强制重建视频画布 ===");
        Logger.info("🔄 UID: " + uid + ", PlayMode: " + currentPlayMode);

        VideoViewManager manager = VideoViewManager.getOrCreate(context);
        if (manager != null) {
            PlayerVideoView videoView = currentVideoView;
            if (videoView != null) {
                // 检查当前VideoView的房间ID与槽位映射是否一致
                String currentRoomId = videoView.getTag();
                // An empty or null tag skips both the slot resync and the PK sub-slot restore.
                if (currentRoomId != null && !currentRoomId.isEmpty()) {
                    Logger.info("🔄 当前房间ID: ".concat(currentRoomId));

                    Integer mappedSlot = (Integer) manager.getRoomSlotMap().get(currentRoomId);
                    // A missing mapping or one pointing at another slot is rewritten to the
                    // current main slot index.
                    if (mappedSlot == null || mappedSlot.intValue() != manager.getMainSlotIndex()) {
                        Logger.info("🔄 检测到房间ID和槽位映射不一致，重新同步 - 房间: " + currentRoomId + ", 映射槽位: " + mappedSlot
                                + ", 当前槽位: " + manager.getMainSlotIndex());
                        // 更新映射关系
                        manager.getRoomSlotMap().put(currentRoomId, manager.getMainSlotIndex());
                        Logger.info(
                                "🔄 已更新房间ID到槽位映射: " + currentRoomId + " -> " + manager.getMainSlotIndex());
                    }

                    // PK模式：恢复副画布
                    if (isPkMode(currentPlayMode)) {
                        SubSlot subSlot = manager.getSubSlotChecked();
                        if (subSlot != null) {
                            // 确保副槽位可见
                            subSlot.setVisible2(true);
                            subSlot.setLayoutMode(SubSlot.LayoutMode.RIGHT_HALF);
                            Logger.info("🔄 已确保副槽位可见并设置布局模式");
                        }
                    }
                } else {
                    Logger.warn("🔄 当前VideoView的房间ID为空，跳过槽位同步");
                }
            }
        }

        // 在主线程恢复视频
        new Handler(Looper.getMainLooper()).post(() -> restoreVideoAfterReconnect());
    }

    /**
     * 停止所有播放器
     */
    public final void stopPlayers() {
        // This path never treats the stop as a room switch.
        stopAllPlayers(false); // 默认非房间切换
    }

    /**
     * 当前播放模式
     */
    public int getCurrentPlayMode() {
        return this.currentPlayMode;
    }

    /**
     * 主频道用户加入回调
     *
     * 当Native层检测到主频道目标用户加入时调用，设置主频道远程视频
     *
     * @param uid 用户ID
     */
    public void onMainUserJoined(int uid) {
        Logger.info("PKV2-I: [Native] 主频道目标用户已加入，设置远程视频 - uid: " + uid);
        // 更新当前目标UID
        if (targetRemoteUid != uid) {
            Logger.info("PKV2-I: [Native] 更新targetRemoteUid: " + targetRemoteUid + " -> " + uid);
            targetRemoteUid = uid;
        }
        // 防抖：避免重复设置同一UID的远程视频画布
        if (mainRemoteVideoSet && mainRemoteVideoUid == uid) {
            Logger.info("PKV2-I: [Native] ⏭️ 主频道远程视频已设置(uid=" + uid + ")，跳过重复调用");
            return;
        }
        PlayerVideoView playerView = currentVideoView;
        if (playerView == null || playerView.getMainTextureView() == null) {
            return;
        }
        // 检查主频道TextureView是否就绪，未就绪则启动多次重试
        if (!currentVideoView.getMainTextureView().isAvailable()) {
            Logger.warn("PKV2-W: [Native] 主频道TextureView仍未准备好，启动多次重试");
            // Retries begin at attempt 0.
            retrySetRemoteVideo(uid, 0);
            return;
        }
        try {
            Channel channel = getChannelManager();
            // When the channel is missing or the main channel inactive, the flag stays unset so
            // the next join callback tries again.
            if (channel != null && channel.isMainChannelActive()) {
                Logger.info("PKV2-I: [Native] 设置主频道远程视频 - targetUid: " + uid);
                channel.bindRemoteVideo(
                        currentVideoView.getMainTextureView(), true, uid);
                Logger.info("PKV2-I: [Native] ✅ 主频道远程视频设置成功");
                // 标记已设置
                mainRemoteVideoSet = true;
                mainRemoteVideoUid = uid;
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Native] 设置主频道远程视频失败", e);
        }
    }

    /**
     * 离开RTC频道并停止所有播放器
     *
     * @param isRoomSwitch 是否为房间切换
     */
    public final void stopAllPlayers(boolean isRoomSwitch) {
        Channel channel = Channel.getInstance();
        if (channel != null) {
            Logger.info("🛑 开始离开RTC频道");
            // The side channel is left before the main channel.
            channel.leaveSideChannel();
            channel.leaveMainChannel();
        } else {
            Logger.warn("🛑 ChannelManager 实例为空，跳过离开频道操作");
        }

        StreamPlayer mainPlayer = mainStreamPlayer;
        if (mainPlayer != null) {
            mainPlayer.stop();
        }
        StreamPlayer secondaryPlayer = secondaryStreamPlayer;
        if (secondaryPlayer != null) {
            secondaryPlayer.stop();
        }

        Object player1 = this.rtmpPlayer1;
        if (player1 != null && player1 instanceof RtmpPlayer) {
            Logger.info("🛑 停止RTMP播放器1 (isRoomSwitch: " + isRoomSwitch + ")");
            ((RtmpPlayer) this.rtmpPlayer1).stop(isRoomSwitch);
        }
        Object player2 = this.rtmpPlayer2;
        if (player2 != null && player2 instanceof RtmpPlayer) {
            Logger.info("🛑 停止RTMP播放器2 (isRoomSwitch: " + isRoomSwitch + ")");
            ((RtmpPlayer) this.rtmpPlayer2).stop(isRoomSwitch);
        }
        Logger.debug("All players stopped (isRoomSwitch: " + isRoomSwitch + ")");
    }

    /**
     * 获取槽位索引
     */
    public int getSlotIndex() {
        return slotIndex;
    }

    /**
     * 副频道用户加入回调
     *
     * 当Native层检测到副频道目标用户加入时调用，设置副频道远程视频
     *
     * @param uid 用户ID
     */
    public void onSecondaryUserJoined(int uid) {
        Logger.info("PKV2-I: [Native] === 副频道用户加入回调 ===");
        Logger.info("PKV2-I: [Native] 用户UID: " + uid);
        Logger.info("PKV2-I: [Native] 期望UID: " + getDstTargetRemoteUid2());

        VideoViewManager manager = VideoViewManager.getOrCreate(context);
        Logger.info("PKV2-I: [Native] VideoViewManager: " + (manager != null ? "✅存在" : "❌为空"));

        if (manager != null) {
            SubSlot subSlot = manager.getSubSlotChecked();
            Logger.info("PKV2-I: [Native] SubSlot: "
                    + (subSlot != null ? "✅" + subSlot.getSlotId() : "❌为空"));

            if (subSlot != null) {
                TextureView textureView = subSlot.getTextureView();
                Logger.info("PKV2-I: [Native] TextureView: " + (textureView != null ? "✅存在" : "❌为空"));

                if (textureView != null) {
                    Logger.info("PKV2-I: [Native] TextureView hashCode: " + Integer.toHexString(textureView.hashCode()));
                    Logger.info("PKV2-I: [Native] TextureView.isAvailable(): " + textureView.isAvailable());
                    Logger.info("PKV2-I: [Native] TextureView Size: " + textureView.getWidth() + "x" + textureView.getHeight());

                    // 检查副频道TextureView是否就绪
                    if (!textureView.isAvailable()) {
                        Logger.warn("PKV2-W: [Native] 副频道TextureView未准备好，保存pending UID等待Surface就绪");
                        // Overwrites any earlier pending UID; only the most recent joiner is bound
                        // once the surface is ready.
                        pendingSecondarySetupUid = uid;
                        Logger.info("PKV2-I: [Native] 📌 pendingSecondarySetupUid=" + uid + "，等待onSurfaceReady事件");
                        return;
                    }

                    try {
                        Channel channel = getChannelManager();
                        if (isSideChannelActive()) {
                            Logger.info("PKV2-I: [Native] 🔥 设置副频道远程视频 - targetUid: " + uid
                                    + ", slotId: " + subSlot.getSlotId());
                            channel.bindRemoteVideo(textureView, false, uid);
                            // The pending UID is cleared only after a successful bind; when the
                            // side channel is not active it is left as it was.
                            pendingSecondarySetupUid = 0; // 成功后清除pending
                            Logger.info("PKV2-I: [Native] ✅ 副频道远程视频设置成功");
                        } else {
                            Logger.warn("PKV2-W: [Native] 副频道未连接，无法设置远程视频");
                        }
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [Native] 设置副频道远程视频失败", e);
                    }
                } else {
                    Logger.warn("PKV2-W: [Native] TextureView为空，无法设置远程视频");
                }
            } else {
                Logger.warn("PKV2-W: [Native] 无法获取副频道槽位");
            }
        } else {
            Logger.warn("PKV2-W: [Native] VideoViewManager未初始化");
        }
    }

    /**
     * 停止播放：私聊模式下先停止私聊，然后停止所有播放器并重置播放模式
     *
     * @return 0表示成功，1表示失败
     */
    public int stopPlay() {
        Logger.info("Stopping play");
        int startFdCount = getOpenFdCount();
        // FD counts are logged only when the first read succeeded; -1 or 0 skips both the start
        // and end logs.
        if (startFdCount > 0) {
            Logger.info("PKV2-FD: [stopPlay] 开始时FD数量: " + startFdCount);
        }
        try {
            // Private chat (mode 7 here) is stopped before the channels and players are torn down.
            if (currentPlayMode == 7) {
                Logger.info("🔥 检测到私聊模式，停止私聊");
                PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.stopPrivateChat();
                }
            }
            stopPlayers();
            // The map is a ConcurrentHashMap, so its key iteration does not throw if entries
            // change during the loop.
            for (String playerId : (Set<String>) playerStates.keySet()) {
                onPlayerStateChanged(playerId, PlayState.LifecycleState.STOPPED);
            }
            Logger.info("PKV2-FIX: [stopPlay] 重置currentPlayMode: " + currentPlayMode + " -> 0");
            // Reached only when every stop step above returned normally; on an exception the mode
            // keeps its old value and 1 is returned.
            currentPlayMode = 0;
            if (startFdCount > 0) {
                int endFdCount = getOpenFdCount();
                Logger.info("PKV2-FD: [stopPlay] 结束时FD数量: " + endFdCount + " (变化: " + (endFdCount - startFdCount)
                        + ")");
            }
            return 0;
        } catch (Exception e) {
            Logger.error("Exception stopping play", e);
            return 1;
        }
    }

    /**
     * 获取当前视频视图
     */
    public PlayerVideoView getCurrentVideoView() {
        return currentVideoView;
    }

    /**
     * Surface准备就绪回调
     */
    public void onSurfaceReady(boolean isMain, String slotId) {
        Logger.info("PKV2-I: [Native] Surface准备就绪 - " + (isMain ? "主频道" : "副频道") + ", slotId: " + slotId);

        // 执行Surface就绪后需要延迟的频道加入逻辑
        if (isMain && pendingJoin != null) {
            Logger.info("🔥 Surface准备就绪，执行延迟的频道加入");
            PendingJoin joinInfo = pendingJoin;
            // Cleared before joining so a second main-surface event cannot join twice; a failed
            // join is not kept for retry either.
            pendingJoin = null; // 清空，防止重复加入

            Channel channel = getChannelManager();
            if (channel != null) {
                int joinResult = channel.joinMainChannel(joinInfo.channelId,
                        joinInfo.token,
                        joinInfo.uid,
                        joinInfo.role);
                if (joinResult == 0) {
                    // 频道加入成功，更新状态
                    onPlayerStateChanged("rtc_player", PlayState.LifecycleState.PLAYING);
                    Logger.info("🔥 延迟加入频道成功: " + joinInfo.channelId);
                } else if (joinResult == -17) {
                    // -17 可能表示频道已经连接，视为成功
                    Logger.warn("⚠️ 延迟频道加入被拒绝(-17)，可能已经连接");
                    onPlayerStateChanged("rtc_player", PlayState.LifecycleState.PLAYING);
                    Logger.info("🔥 -17错误但视为延迟加入成功");
                } else {
                    Logger.error("🔥 延迟加入频道失败: " + joinResult);
                }
            }
        }

        // 副频道：处理pendingSecondarySetupUid
        // 当onSecondaryUserJoined被调用时Surface未就绪，保存UID等待Surface就绪后执行setupRemoteVideo
        if (!isMain && pendingSecondarySetupUid > 0) {
            int pendingUid = pendingSecondarySetupUid;
            // Cleared before any check runs, so if the sub slot, its TextureView or the side
            // channel is not ready here, this UID is dropped and a later surface event will not
            // retry it; only a new onSecondaryUserJoined call stores one again.
            pendingSecondarySetupUid = 0; // 先清除防重复
            Logger.info("PKV2-I: [Native] 📌 副频道Surface就绪，执行pending setupRemoteVideo - UID="
                    + pendingUid);
            try {
                VideoViewManager vvm = VideoViewManager.getOrCreate(context);
                if (vvm == null) {
                    Logger.warn("PKV2-W: [Native] Surface-ready恢复: VideoViewManager为空");
                    return;
                }
                SubSlot subSlot = vvm.getSubSlotChecked();
                if (subSlot == null) {
                    Logger.warn("PKV2-W: [Native] Surface-ready恢复: subSlot为空");
                    return;
                }
                TextureView textureView = subSlot.getTextureView();
                if (textureView != null && textureView.isAvailable()) {
                    Channel channel = getChannelManager();
                    if (channel != null && isSideChannelActive()) {
                        Logger.info("PKV2-I: [Native] ✅ 事件驱动恢复: setupRemoteVideo UID="
                                + pendingUid);
                        channel.bindRemoteVideo(textureView, false, pendingUid);
                    } else {
                        Logger.warn("PKV2-W: [Native] Surface-ready恢复: 副频道未连接");
                    }
                } else {
                    Logger.warn("PKV2-W: [Native] Surface-ready恢复: TextureView不可用");
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [Native] Surface-ready恢复失败", e);
            }
        }
    }

    /**
     * 离开房间
     */
    public final void leaveChannel(boolean isRoomSwitch) {
        stopRtmpPlayers(isRoomSwitch, false);
    }

    /**
     * 获取默认超时时间
     *
     * @return 580.0 秒
     */
    public final double getDefaultTimeout() {
        return 580.0;
    }

    /**
     * 解析用户角色字符串
     *
     * @param roleString 角色字符串，如"broadcaster"或"audience"
     * @param dstRole    roleString为空时使用的角色
     * @return 角色类型
     */
    public final ChannelInfo.ClientRole parseRole(String roleString, String dstRole) {
        // 参数优先级：role > dstRole > 默认audience
        String actualRole = (roleString != null) ? roleString : dstRole;
        Logger.debug("🎭 Parsing role: '" + roleString + "' -> using: '" + actualRole + "'");

        // Case-insensitive: "Broadcaster" gives BROADCASTER, while "host", "" or null all give
        // AUDIENCE.
        if ("broadcaster".equalsIgnoreCase(actualRole)) {
            Logger.debug("🎭 Role parsed as BROADCASTER");
            return ChannelInfo.ClientRole.BROADCASTER;
        }

        Logger.debug("🎭 Role parsed as AUDIENCE (default)");
        return ChannelInfo.ClientRole.AUDIENCE;
    }
}
