package app.privatechat;

import android.view.TextureView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

import app.lifecycle.PlayerPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.channel.ChannelInfo;

import logging.Logger;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

/**
 * 音视频频道管理器
 */
public class ChannelManager extends BasePlayer {
    public RtcEngine rtcEngine;
    public RtcEngineEx engineEx;
    public RtcConnection mainConnection;
    public RtcConnection secondaryConnection;
    public ChannelInfo mainChannel;
    public ChannelInfo secondaryChannel;
    public TextureView remoteView;
    public int remoteUid;

    /**
     * 强制离开标志
     */
    public volatile boolean isForceLeaving = false;

    public boolean audioEnabled = true;
    public boolean audioEnabled2 = true;
    public boolean isSubscribingSecondary = false;

    public boolean mainVideoSetupSuccess = false;
    public volatile boolean isLeavingChannel = false;
    public volatile boolean isLeavingSecondary = false;
    public PendingJoin pendingJoin = null;
    public volatile String currentRoomId = "";
    /**
     * null means no main-channel leave is pending. The first forceLeave creates the list and
     * issues the SDK leave, and later ones only append their request ids.
     */
    public List<Integer> mainPendingRequests = null;
    /**
     * Same rule as mainPendingRequests, but for the secondary channel and leaveChannelEx.
     */
    public List<Integer> pendingRemoveList = null;

    /**
     * 按请求ID记录的强制离开状态
     */
    public final Map<Integer, Map<String, Boolean>> leaveLatchMap = new HashMap<>();

    /**
     * 通道状态标记
     */
    public final Map<String, Boolean> channelFlags = new ConcurrentHashMap<>();

    /**
     * 启动本地摄像头预览（不加入频道）
     * <p>
     * 若当前playMode为PRIVATE_CHAT(7)，不启动预览，以免清空已绑定的本地视频；
     * 若此前处于后台，则恢复视频推流。
     *
     * @return 0 - 成功，3 - RtcEngine未初始化，1 - 异常，其他 - SDK错误码
     */
    public int startLocalPreview() {
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot start preview");
            return 3;
        }

        // 启动预览前重置画布清理标志
        PrivateChatManager.resetCanvasFlag();

        // 在切换前台状态之前保存后台状态
        boolean wasInBackground = PlayerPlugin.isInBackground();
        Logger.info("PKV2-FIX: [Preview] \uD83D\uDCCA \u4FDD\u5B58\u540E\u53F0\u72B6\u6001: wasInBackground=" + wasInBackground);

        // forceForeground changes what isInBackground reports. The background state therefore has
        // to be read before this call, as wasInBackground above is.
        PlayerPlugin.forceForeground();

        try {
            Logger.info("PKV2-I: [Preview] Starting local camera preview without joining channel");

            // 校验playMode：预期为LOCAL_PREVIEW(8)，PRIVATE_CHAT(7)时拒绝启动预览
            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                // With no PlayerManager instance, the mode check is skipped entirely and the
                // preview starts.
                if (playerManager != null) {
                    int currentMode = playerManager.getCurrentPlayMode();

                    if (currentMode != 8) {
                        Logger.warn("PKV2-FIX: [Preview] \u26A0\uFE0F \u542F\u52A8\u9884\u89C8\u65F6playMode=" + currentMode + "\uFF0C\u671F\u671BLOCAL_PREVIEW(8)");

                        // In PRIVATE_CHAT the method returns 0 without starting a preview, so the
                        // return value does not show whether a new preview ran. Any playMode other
                        // than 7 or 8 goes on to start the preview.
                        if (currentMode == 7) {
                            Logger.warn("PKV2-FIX: [Preview] \u26A0\uFE0F \u68C0\u6D4B\u5230\u79C1\u804A\u6A21\u5F0F(PRIVATE_CHAT=7)\uFF0C\u62D2\u7EDD\u542F\u52A8\u9884\u89C8\uFF0C\u907F\u514D\u6E05\u7A7A\u672C\u5730\u89C6\u9891");
                            // 此前在后台时恢复视频推流
                            if (wasInBackground) {
                                Logger.info("PKV2-FIX: [Preview] \uD83D\uDD04 \u68C0\u6D4B\u5230\u4E4B\u524D\u5728\u540E\u53F0(wasInBackground=true)\uFF0C\u6062\u590D\u89C6\u9891\u63A8\u6D41\uFF08\u9996\u6B21\u6743\u9650\u6388\u4E88\u573A\u666F\uFF09");
                                try {
                                    rtcEngine.muteLocalVideoStream(false);
                                    ChannelMediaOptions options = new ChannelMediaOptions();
                                    options.publishMicrophoneTrack = true;
                                    options.publishCameraTrack = true;
                                    rtcEngine.updateChannelMediaOptions(options);
                                    Logger.info("PKV2-FIX: [Preview] \u2705 \u89C6\u9891\u63A8\u6D41\u5DF2\u6062\u590D\uFF08muteLocalVideoStream=false, publishCameraTrack=true\uFF09");
                                } catch (Exception e) {
                                    Logger.warn("PKV2-W: [Preview] 恢复推流时异常: " + e.getMessage());
                                }
                            } else {
                                Logger.info("PKV2-FIX: [Preview] ℹ️ 之前在前台(wasInBackground=false)，无需恢复推流");
                            }

                            Logger.info("PKV2-FIX: [Preview] \u2705 \u4FDD\u62A4\u751F\u6548\uFF1A\u672C\u5730\u89C6\u9891\u4FDD\u6301\u7ED1\u5B9A\uFF0C\u5C0F\u7A97\u6B63\u5E38\u663E\u793A");
                            // 直接返回成功，但不启动新预览（保护现有的预览流）
                            return 0;
                        } else {
                            Logger.warn("PKV2-W: [Preview] \u26A0\uFE0F playMode\u5F02\u5E38\u4F46\u4E0D\u662F\u79C1\u804A\u6A21\u5F0F\uFF0C\u7EE7\u7EED\u6267\u884C\uFF08\u53EF\u80FD\u6709\u5176\u4ED6\u95EE\u9898\uFF09");
                        }
                    } else {
                        Logger.info("PKV2-I: [Preview] \u2705 playMode\u9A8C\u8BC1\u901A\u8FC7: LOCAL_PREVIEW(8)");
                    }
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [Preview] 验证playMode时异常（可忽略）: " + e.getMessage());
            }

            // 启动预览前清理旧的视频画布，清理失败不影响后续流程
            try {
                Logger.info("PKV2-I: [Preview] \uD83D\uDD04 启动预览前清理之前的视频画布，确保状态重置");
                // The old canvas is unbound before enableVideo. This means it is unbound even when
                // enabling video or starting the preview then fails, and setupLocalPreview binds
                // into a cleared state.
                rtcEngine.setupLocalVideo(null);
                Logger.info("PKV2-I: [Preview] ✅ 视频画布已清理");
            } catch (Exception e) {
                Logger.warn("PKV2-W: [Preview] 清理视频画布时异常（可忽略）: " + e.getMessage());
            }

            // 1. 启用视频模块
            int enableVideo = rtcEngine.enableVideo();
            if (enableVideo != 0) {
                Logger.error("PKV2-E: [Preview] Failed to enable video: " + enableVideo);
                // Agora calls report failure as negative codes, so SDK errors returned here do not
                // collide with 1 and 3.
                return enableVideo;
            }

            // 2. 启动本地预览
            int startPreview = rtcEngine.startPreview();
            if (startPreview != 0) {
                Logger.error("PKV2-E: [Preview] Failed to start preview: " + startPreview);
                return startPreview;
            }

            // 3. 设置本地视频渲染（显示预览画面）
            setupLocalPreview();

            Logger.info("PKV2-I: [Preview] Local camera preview started successfully");
            return 0;

        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] Exception starting local preview", e);
            return 1;
        }
    }

    /**
     * 强制离开所有频道，不检查当前频道状态
     * <p>
     * 清空pending的副频道加入请求，无条件调用 leaveChannel 和 leaveChannelEx，
     * 然后重置频道状态。
     */
    public void forceLeaveAllChannels() {
        isForceLeaving = true;
        Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDD25 \u5F3A\u5236\u79BB\u5F00\u6240\u6709\u9891\u9053\uFF08\u4E0D\u68C0\u67E5\u72B6\u6001\uFF09" + "isForceLeaving=true");

        // 清空pending的副频道加入请求
        if (pendingJoin != null) {
            Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDEAB 清空pending的副频道加入请求: "
                    + pendingJoin.channelId);
            pendingJoin = null;
        }

        // 清理远端视频资源
        cleanupRemoteVideos();

        // 无条件离开主频道
        if (rtcEngine != null) {
            Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDD25 调用 rtcEngine.leaveChannel()\uFF08\u65E0\u6761\u4EF6\uFF09");
            rtcEngine.leaveChannel();
        }

        // 无条件离开副频道
        if (engineEx != null && secondaryConnection != null) {
            Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDD25 调用 rtcEngineEx.leaveChannelEx()\uFF08\u65E0\u6761\u4EF6\uFF09");
            engineEx.leaveChannelEx(secondaryConnection);
        }

        // 重置所有频道状态
        resetChannelState();
        Logger.info("PKV2-FIX: [ChannelManager] \u2705 强制离开完成");
    }

    /**
     * 停止本地摄像头预览
     * <p>
     * 若当前playMode为LOCAL_PREVIEW(8)，同时重置TextureView状态、推流状态，并将playMode重置为NONE(0)。
     *
     * @return 0 - 成功，3 - RtcEngine未初始化，1 - 异常，其他 - SDK错误码
     */
    public int stopLocalPreview() {
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot stop preview");
            return 3;
        }

        try {
            Logger.info("PKV2-I: [Preview] Stopping local camera preview");

            resetCameraToFront();

            // 清理本地视频画布；若已被PrivateChatManager清理过，则跳过并重置标志
            try {
                // startLocalPreview resets this flag, so a true value here means
                // PrivateChatManager cleared the canvas after the preview started. The flag is
                // reset again so it does not carry over into the next stop.
                if (PrivateChatManager.isCanvasCleared()) {
                    Logger.info("PKV2-FIX: [Preview] \u23ED\uFE0F \u89C6\u9891\u753B\u5E03\u5DF2\u88ABPrivateChatManager\u6E05\u7406\uFF0C\u8DF3\u8FC7\u91CD\u590D\u6E05\u7406");
                    PrivateChatManager.resetCanvasFlag();
                } else {
                    Logger.info("PKV2-I: [Preview] \uD83D\uDD04 \u6E05\u7406\u672C\u5730\u89C6\u9891\u753B\u5E03\uFF0C\u907F\u514D\u72B6\u6001\u6B8B\u7559");
                    rtcEngine.setupLocalVideo(null);
                    Logger.info("PKV2-I: [Preview] \u2705 \u672C\u5730\u89C6\u9891\u753B\u5E03\u5DF2\u6E05\u7406");
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [Preview] 清理视频画布时异常（可忽略）: " + e.getMessage());
            }

            // 停止本地预览
            int stopPreview = rtcEngine.stopPreview();
            // A failed stopPreview returns early. That skips the playMode reset and the clearing
            // of PrivateChatManager's pending window state.
            if (stopPreview != 0) {
                Logger.error("PKV2-E: [Preview] Failed to stop preview: " + stopPreview);
                return stopPreview;
            }

            // playMode为LOCAL_PREVIEW时重置相关状态
            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    int currentMode = playerManager.getCurrentPlayMode();
                    // Only LOCAL_PREVIEW is reset to NONE. Each reset step below catches its own
                    // exceptions, so setPlayMode(0) still runs if the view or stream reset throws.
                    if (currentMode == 8) {
                        Logger.info("PKV2-I: [Preview] 🔄 检测到当前playMode=LOCAL_PREVIEW，重置为NONE");

                        // 重置TextureView的alpha和visibility，确保下次能正常显示
                        try {
                            VideoViewManager videoViewManager = VideoViewManager.getInstance();
                            if (videoViewManager != null) {
                                VideoViewSlot mainSlot = videoViewManager.getMainSlot();
                                if (mainSlot != null) {
                                    android.view.View textureView = mainSlot.getTextureView();
                                    if (textureView != null) {
                                        float currentAlpha = textureView.getAlpha();
                                        // Only an alpha below 1.0 is rewritten. An already opaque,
                                        // visible view is left unchanged.
                                        if (currentAlpha < 1.0f) {
                                            Logger.info("PKV2-I: [Preview] 🔄 检测到TextureView alpha=" + currentAlpha + "，重置为1.0");
                                            textureView.setAlpha(1.0f);
                                        }

                                        if (textureView.getVisibility() != android.view.View.VISIBLE) {
                                            Logger.info("PKV2-I: [Preview] 🔄 检测到TextureView不可见，设置为VISIBLE");
                                            textureView.setVisibility(android.view.View.VISIBLE);
                                        }

                                        Logger.info("PKV2-I: [Preview] ✅ TextureView状态已重置");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.warn("PKV2-W: [Preview] 重置TextureView状态时异常（可忽略）: " + e.getMessage());
                        }

                        // 重置SDK推流状态
                        try {
                            Logger.info("PKV2-I: [Preview] \uD83D\uDD04 重置推流相关状态，确保状态完全清理");

                            // The mute resets run whether or not a channel is joined. Only the
                            // media option update below depends on an active main channel.
                            rtcEngine.muteLocalVideoStream(false);
                            Logger.info("PKV2-I: [Preview] ✅ 已重置视频静音状态为false");

                            rtcEngine.muteLocalAudioStream(false);
                            Logger.info("PKV2-I: [Preview] ✅ 已重置音频静音状态为false");

                            // 只有已加入频道时才更新频道媒体选项
                            if (isMainChannelActive()) {
                                try {
                                    Logger.info("PKV2-I: [Preview] 🔄 检测到已加入频道，更新publishCameraTrack状态");
                                    ChannelMediaOptions channelOptions = new ChannelMediaOptions();
                                    channelOptions.publishMicrophoneTrack = true;
                                    channelOptions.publishCameraTrack = true;
                                    int result = rtcEngine.updateChannelMediaOptions(channelOptions);
                                    Logger.info("PKV2-I: [Preview] ✅ 已更新频道媒体选项 - publishCameraTrack=true，结果: " + result);
                                } catch (Exception e) {
                                    Logger.warn("PKV2-W: [Preview] 更新频道媒体选项时异常（可忽略）: " + e.getMessage());
                                }
                            } else {
                                Logger.info("PKV2-I: [Preview] 未加入频道，跳过publishCameraTrack更新");
                            }

                            // 重置预览视频状态标志
                            audioEnabled = true;
                            Logger.info("PKV2-I: [Preview] ✅ 已重置预览视频状态标志为true");

                            // 重置预览音频状态标志
                            audioEnabled2 = true;
                            Logger.info("PKV2-I: [Preview] ✅ 已重置预览音频状态标志为true");

                            Logger.info("PKV2-I: [Preview] ✅ 推流相关状态已完全重置");
                        } catch (Exception e) {
                            Logger.warn("PKV2-W: [Preview] 重置推流状态时异常（可忽略）: " + e.getMessage());
                        }

                        // 重置playMode为NONE
                        playerManager.setPlayMode(0);
                        Logger.info("PKV2-I: [Preview] ✅ playMode已重置为NONE");
                    } else {
                        Logger.info("PKV2-I: [Preview] 当前playMode=$currentMode，无需重置");
                    }
                }

            } catch (Exception e) {
                Logger.warn("PKV2-W: [Preview] 重置playMode时异常（可忽略）: " + e.getMessage());
            }

            // 清理PrivateChatManager的待处理状态
            try {
                PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.clearPendingWindowState();
                    Logger.info("PKV2-I: [Preview] ✅ 已清理PrivateChatManager待处理状态");
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [Preview] 清理PrivateChatManager状态时异常（可忽略）: " + e.getMessage());
            }

            Logger.info("PKV2-I: [Preview] Local camera preview stopped successfully");
            return 0;

        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] Exception stopping local preview", e);
            return 1;
        }
    }

    /**
     * 强制离开主/副频道
     * <p>
     * requestId 为 0 时离开所有频道；否则需要离开的频道由首个请求触发 SDK 离开，
     * 其后的请求排队等待，无需离开的频道直接完成该请求。
     *
     * @param requestId 请求ID
     */
    public void forceLeave(int requestId) {
        if (requestId == 0) {
            forceLeaveAllChannels();
            return;
        }

        // 判断哪个频道需要退出：当前在频道中，或已有排队的离开请求
        boolean needLeaveMain = isMainChannelActive() || mainChannel != null || (mainPendingRequests != null);
        // && binds tighter than ||. A non-null pendingRemoveList therefore marks the secondary
        // channel as needing a leave on its own, even when there is no connection.
        boolean needLeaveSecondary = pendingRemoveList != null || secondaryConnection != null && (isSecondaryJoined() || secondaryChannel != null);

        // leaveLatchMap is a plain HashMap, so every access must synchronize on the map itself.
        // Each request starts with an empty entry of its own.
        synchronized (leaveLatchMap) {
            leaveLatchMap.put(requestId, new HashMap<>());
        }

        Logger.warn("PKV2-FIX: [ForceLeave] request=" + requestId + " main\u9700\u8981\u9000\u51fa=" + needLeaveMain + " secondary\u9700\u8981\u9000\u51fa=" + needLeaveSecondary);

        // 设置强制离开标志
        isForceLeaving = true;

        // 清空pending的副频道加入请求
        if (pendingJoin != null) {
            pendingJoin = null;
        }

        // 清理远端视频资源
        cleanupRemoteVideos();

        // 主频道离开逻辑
        if (needLeaveMain) {
            // A non-null list means an SDK leave for the main channel is already in flight. Later
            // request ids only join the queue, so leaveChannel is issued once per batch of
            // requests.
            if (mainPendingRequests != null) {
                mainPendingRequests.add(requestId);
            } else {
                mainPendingRequests = new ArrayList<>();
                mainPendingRequests.add(requestId);
                // 调用SDK离开
                if (rtcEngine != null) {
                    rtcEngine.leaveChannel();
                }
            }
        } else {
            // Even when nothing needs leaving, leaveChannel is still called before the request is
            // reported complete with "none".
            if (rtcEngine != null) {
                rtcEngine.leaveChannel();
            }
            completeForceLeave(requestId, "main", "none");
        }

        // 副频道离开逻辑
        if (needLeaveSecondary && engineEx != null && secondaryConnection != null) {
            if (pendingRemoveList != null) {
                pendingRemoveList.add(requestId);
            } else {
                pendingRemoveList = new ArrayList<>();
                pendingRemoveList.add(requestId);
                // 调用SDK离开
                engineEx.leaveChannelEx(secondaryConnection);
            }
        } else {
            if (engineEx != null && secondaryConnection != null) {
                engineEx.leaveChannelEx(secondaryConnection);
            }
            completeForceLeave(requestId, "secondary", "none");
        }

        // 重置频道状态
        resetChannelState();
    }

    /**
     * 解绑副频道远程视频
     * <p>
     * uid 无效或未加入副频道时直接返回；解绑异常只记录日志。
     */
    public void unbindSecondaryRemoteVideo(int uid) {
        Logger.info("\uD83D\uDD25 === 解绑副频道远程视频 ===");
        Logger.info("\uD83D\uDD25 TargetUid: " + uid);

        // Zero and negative uids are rejected before the joined check, so they are never passed to
        // bindRemoteVideo.
        if (uid <= 0) {
            Logger.warn("\u26A0\uFE0F targetUid无效: " + uid);
            return;
        }

        // 未在副频道，直接返回
        if (!isSecondaryJoined()) {
            Logger.warn("\u26A0\uFE0F \u526F\u9891\u9053\u672A\u52A0\u5165\uFF0C\u65E0\u9700\u89E3\u7ED1");
            return;
        }

        try {
            Logger.info("\uD83D\uDD25 \u8C03\u7528setupRemoteVideo\u89E3\u7ED1 - UID: " + uid);
            bindRemoteVideo(null, false, uid);
            Logger.info("\u2705 \u526F\u9891\u9053\u8FDC\u7A0B\u89C6\u9891\u89E3\u7ED1\u6210\u529F");
            // The subscription flag is cleared only when the unbind succeeds. After an exception
            // it keeps its previous value.
            isSubscribingSecondary = false;
        } catch (Exception e) {
            Logger.error("\u274C \u89E3\u7ED1\u526F\u9891\u9053\u8FDC\u7A0B\u89C6\u9891\u5931\u8D25", e);
        }
    }

    /**
     * 重置频道状态
     */
    public void resetChannelState() {
        // This reset does not cover the pending leave lists, leaveLatchMap, isForceLeaving,
        // currentRoomId, the engines or the audio flags.
        Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDD27 \u5F3A\u5236\u91CD\u7F6E\u9891\u9053\u72B6\u6001");
        mainChannel = null;
        mainConnection = null;
        secondaryChannel = null;
        secondaryConnection = null;
        isSubscribingSecondary = false;
        mainVideoSetupSuccess = false;
        remoteView = null;
        remoteUid = 0;
        Logger.warn("\uD83D\uDEA8\uD83D\uDEA8\uD83D\uDEA8 [RTC-FIRSTFRAME] mainVideoSetupSuccess = false\uFF08reset/cleanupForRoomSwitch\uFF09");
        isLeavingChannel = false;
        isLeavingSecondary = false;
        // channelFlags is a ConcurrentHashMap, so clearing it here needs no extra lock.
        channelFlags.clear(); // 清空通道状态标记
        pendingJoin = null;
        Logger.info("PKV2-FIX: [ChannelManager] \u2705 \u9891\u9053\u72B6\u6001\u5DF2\u91CD\u7F6E");
    }

    // ========== 工具方法 ==========

    /**
     * 获取原因码描述
     */
    public final String describeChannelReason(int reason) {
        // Codes outside 0..7 are returned as UNKNOWN(n), keeping the raw value.
        switch (reason) {
            case 0:
                return "INTERNAL(0)";
            case 1:
                return "NETWORK_CONGESTION(1)";
            case 2:
                return "NETWORK_RECOVERY(2)";
            case 3:
                return "LOCAL_MUTED(3)";
            case 4:
                return "LOCAL_UNMUTED(4)";
            case 5:
                return "REMOTE_MUTED(5)";
            case 6:
                return "REMOTE_UNMUTED(6)";
            case 7:
                return "REMOTE_OFFLINE(7)";
            default:
                return "UNKNOWN(" + reason + ")";
        }
    }

    /**
     * 获取视频状态描述
     */
    public final String describeVideoState(int state) {
        switch (state) {
            case 0:
                return "STOPPED(0)";
            case 1:
                return "STARTING(1)";
            case 2:
                return "DECODING(2)";
            case 3:
                return "FROZEN(3)";
            case 4:
                return "FAILED(4)";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * 将 currentRoomId 解析为整数，为空或无法解析时返回 0
     */
    public int parseUid() {
        try {
            // "123" gives 123. "", "abc" and values beyond int range such as "3000000000" all give
            // 0, so a result of 0 also covers an unparsable id.
            return currentRoomId != null && !currentRoomId.isEmpty()
                    ? Integer.parseInt(currentRoomId) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 获取RTC错误码描述
     */
    public final String describeErrorCode(int errorCode) {
        // Unlisted codes map to UNKNOWN_ERROR without the raw value, so callers that need the
        // number must log it separately.
        switch (errorCode) {
            case -2:
                return "INVALID_ARGUMENT";
            case -3:
                return "NOT_READY";
            case -4:
                return "NOT_SUPPORTED";
            case -5:
                return "REFUSED";
            case -6:
                return "BUFFER_TOO_SMALL";
            case -7:
                return "NOT_INITIALIZED";
            case -101:
                return "INVALID_APP_ID";
            case -102:
                return "INVALID_CHANNEL_NAME";
            case -109:
                return "TOKEN_EXPIRED";
            case -110:
                return "INVALID_TOKEN";
            case -111:
                return "CONNECTION_INTERRUPTED";
            case -112:
                return "CONNECTION_LOST";
            case -113:
                return "NOT_IN_CHANNEL";
            case -114:
                return "SIZE_TOO_LARGE";
            case -115:
                return "BITRATE_LIMIT";
            case -116:
                return "TOO_MANY_DATA_STREAMS";
            case -17:
                return "JOIN_CHANNEL_REJECTED (token/permission issue)";
            default:
                return "UNKNOWN_ERROR";
        }
    }

    /**
     * 获取当前主频道
     */
    public ChannelInfo getMainChannel() {
        return mainChannel;
    }

    /**
     * 获取主频道 ID
     */
    public String getMainChannelId() {
        // Returns null when no main channel is set.
        return mainChannel != null ? mainChannel.getChannelId() : null;
    }

    public RtcEngine getEngine() {
        return rtcEngine;
    }

    /**
     * 获取副频道 ID
     *
     * @return 副频道ID
     */
    public String getSecondaryChannelId() {
        // Returns null when no secondary channel is set, including after resetChannelState.
        return secondaryChannel != null ? secondaryChannel.getChannelId() : null;
    }

    /**
     * 获取音频回退相关的原因码描述
     */
    public final String describeAudioFallbackReason(int reason) {
        // Uses the same mapping as describeChannelReason for 0..7, plus 8 and 9.
        switch (reason) {
            case 0:
                return "INTERNAL(0)";
            case 1:
                return "NETWORK_CONGESTION(1)";
            case 2:
                return "NETWORK_RECOVERY(2)";
            case 3:
                return "LOCAL_MUTED(3)";
            case 4:
                return "LOCAL_UNMUTED(4)";
            case 5:
                return "REMOTE_MUTED(5)";
            case 6:
                return "REMOTE_UNMUTED(6)";
            case 7:
                return "REMOTE_OFFLINE(7)";
            case 8:
                return "AUDIO_FALLBACK(8)";
            case 9:
                return "AUDIO_FALLBACK_RECOVERY(9)";
            default:
                return "UNKNOWN(" + reason + ")";
        }
    }
}
