package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

import app.lifecycle.PlayerPlugin;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.channel.ChannelInfo;

import logging.Logger;

/**
 * 频道管理管理器
 * <p>
 * 职责：
 * 1. 频道加入离开管理
 * 2. 频道状态维护
 */
public class ChannelManager extends InitializableSingleton {

    // 使用EventManager进行事件分发
    public EventManager settings = EventManager.getInstance();
    /**
     * Bound to the main looper, so delayed tasks posted here always run on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 待处理的频道加入请求
     */
    public static class JoinRequest {
        public String channelId;
        public String token;
        public int uid;
        public ChannelInfo.ClientRole role;

        public JoinRequest(String channelId, String token, int uid, ChannelInfo.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    @FunctionalInterface
    public interface ChannelLeaveListener {
        /**
         * Receives the channel type that finished leaving; the main handler passes "main".
         */
        void onChannelLeft(String channelType);
    }

    // 频道离开监听器
    public ChannelLeaveListener listener;
    public RtcEngine rtcEngine;
    public RtcEngineEx rtcEngineEx;
    public RtcConnection mainConnection;
    public RtcConnection secondaryConnection;
    public Context context;
    public String appId;
    public ChannelInfo mainChannel;  // 主频道
    public ChannelInfo secondaryChannel;
    public TextureView localVideoView;
    public int localUid;
    public int joinState = 0;
    public volatile boolean joinInProgress = false;
    public boolean audioEnabled = true;
    public boolean videoEnabled = true;
    public volatile int joinModeA = 0;
    public volatile int joinModeB = 0;
    public volatile boolean mainVideoReady = false;
    public boolean secondaryVideoReady = false;
    public boolean switching = false;
    public final Set mutedUids = new HashSet<>();
    public volatile boolean leavingMain = false;
    public volatile boolean leavingSecondary = false;
    public volatile long lastJoinTime = 0L;
    public volatile long lastLeaveTime = 0L;
    public JoinRequest pendingJoin = null;
    public String pendingChannelId = null;
    public volatile String currentRoomId = "";
    public volatile long roomIdUpdateTime = 0L;
    public volatile long switchStartTime = 0L;
    public volatile String lastRoomId = "";

    /**
     * IRtcEngineEventHandler 实现
     */
    public final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {

        /**
         * 分发副频道首帧事件到Flutter
         */
        public final void dispatchFirstFrame(int uid, String roomId) {
            // Failures are caught and logged here because this runs from a delayed main-thread
            // runnable, where an uncaught exception would not return to the SDK.
            try {
                getEventManager(ChannelManager.this).notifyFirstFrame("rtc_secondary", uid, roomId);
                Logger.info("🎬 ✅ 副频道首帧事件已通过视频状态变化分发到Flutter（延迟300ms对齐上屏）");
            } catch (Exception e) {
                Logger.error("🎬 ❌ 副频道首帧事件分发失败", e);
            }
        }

        /**
         * 错误回调
         */
        @Override
        public void onError(int err) {
            Logger.error("❌ Main channel error: " + err);
        }

        /**
         * 首帧解码回调
         */
        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            Logger.debug("🚨🚨🚨 [RTC-FIRSTFRAME] onFirstRemoteVideoDecoded 被调用（DECODED阶段）");
            Logger.debug("🚨   - uid: " + uid);
            Logger.debug("🚨   - size: " + width + "x" + height);
            Logger.debug("🚨   - elapsed: " + elapsed + "ms");
            Logger.debug("🚨   - mainVideoSetupSuccess: " + isMainVideoSetupSuccess(ChannelManager.this));
            Logger.debug("🚨   - currentRoomId: " + getRoomId(ChannelManager.this));
            // 首帧事件等到渲染完成后再触发
            Logger.info("🎬 ⏳ 主频道首帧已解码，等待渲染完成后再触发首帧事件（将在 onFirstRemoteVideoFrame 中触发）");
        }

        /**
         * 首帧渲染成功回调
         */
        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            Logger.debug("🚨🚨🚨 [RTC-FIRSTFRAME] onFirstRemoteVideoFrame 被调用（渲染完成）");
            Logger.debug("🚨   - uid: " + uid);
            Logger.debug("🚨   - size: " + width + "x" + height);
            Logger.debug("🚨   - currentRoomId: " + getRoomId(ChannelManager.this));

            Logger.  info("🎬 === MAIN CHANNEL FIRST FRAME RENDERED ===");
            Logger.info("🎬 UID: " + uid + ", Size: " + width + "x" + height + ", Elapsed: " + elapsed + "ms");
            Logger.info("🎬 PlayMode: " + readLocalUid(ChannelManager.this) +
                    ", MainChannel: " + (getMainChannel(ChannelManager.this) != null ? getMainChannel(ChannelManager.this).getChannelId() : "null"));

            // 通过EventManager分发首帧事件到Flutter
            // 判断是主频道还是副频道（rtc_main / rtc_secondary）
            PlayerManager playerManager;
            // A secondary-channel user can reach this main handler. It is told apart only by the
            // secondary channel being joined and the uid equal to getDstTargetRemoteUid2().
            // Everything else is reported as the main channel.
            if (getSecondaryChannel(ChannelManager.this) != null && getSecondaryChannel(ChannelManager.this).isJoined() &&
                    (playerManager = PlayerManager.getInstance()) != null && playerManager.getDstTargetRemoteUid2() == uid) {
                Logger.info("🎬 🔥 [RTC+RTC修复] 检测到副频道首帧渲染通过主handler到达 - UID: " + uid);

                try {
                    // The room id sent with the first-frame event is the local uid as a string,
                    // not a channel name. The main branch below does the same.
                    getEventManager(ChannelManager.this).notifyFirstFrame("rtc_secondary", uid, String.valueOf(readLocalUid(ChannelManager.this)));
                    Logger.info("🎬 ✅ 副频道首帧事件已分发到Flutter（通过 onFirstRemoteVideoFrame）");
                } catch (Exception e) {
                    Logger.error("🎬 ❌ Exception dispatching first frame event", e);
                }
            } else {
                // 主频道首帧：等待渲染完成后触发
                try {
                    getEventManager(ChannelManager.this).notifyFirstFrame("rtc_main", uid, String.valueOf(readLocalUid(ChannelManager.this)));
                    Logger.info("🎬 === FIRST FRAME EVENT DISPATCHED TO FLUTTER (渲染完成) ===");
                } catch (Exception e) {
                    Logger.error("🎬 ❌ Exception dispatching first frame event", e);
                }
            }
        }

        /**
         * 主频道加入成功回调
         */
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Logger.info("🎯 === MAIN CHANNEL JOIN SUCCESS ===");
            Logger.  info("🎯 Channel: " + channel + ", UID: " + uid + ", Elapsed: " + elapsed + "ms");

            // 验证回调频道是否仍是当前房间
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                // 私聊/本地预览模式不做校验，避免在私聊进入阶段误清理
                int playMode = playerManager.getCurrentPlayMode();
                // Modes 7 and 8 (private chat and local preview, per the log at 527) skip the
                // stale-room check. During private-chat entry the room id may not be set yet, and
                // the check would otherwise tear down a join that is still wanted.
                if (playMode != 7 && playMode != 8) {
                    String currentRoomChannel = getRoomId(ChannelManager.this);
                    // A null, empty or "0" room id all count as "no current room". The channel
                    // name is compared only when a room id is present, so a join landing after the
                    // user left is handled the same as one from an older room.
                    boolean isCurrentRoomEmpty = (currentRoomChannel == null || currentRoomChannel.isEmpty() || currentRoomChannel.equals("0"));
                    boolean channelMismatch = !isCurrentRoomEmpty && !channel.equals(currentRoomChannel);

                    if (isCurrentRoomEmpty || channelMismatch) {
                        if (channelMismatch) {
                            Logger.debug("PKV2-FIX: [ChannelManager] 🚫 onJoinChannelSuccess回调来自旧房间 - 回调频道: " + channel + ", 当前房间: " + currentRoomChannel);
                            Logger.debug("PKV2-FIX: [ChannelManager] 🚫 用户已切换到其他房间，立即静音并离开旧频道");
                        } else {
                            Logger.debug("PKV2-FIX: [ChannelManager] 🚫 onJoinChannelSuccess回调到达时用户已离开房间 - channel: " + channel);
                        }
                        Logger.  debug("PKV2-FIX: [ChannelManager] 🔇 立即静音并离开频道，防止听到旧房间声音");

                        // 1. 立即静音所有远端音频
                        if (getRtcEngine(ChannelManager.this) != null) {
                            getRtcEngine(ChannelManager.this).muteAllRemoteAudioStreams(true);
                        }

                        // 2. 离开频道（释放RTC资源）
                        if (getRtcEngine(ChannelManager.this) != null) {
                            getRtcEngine(ChannelManager.this).leaveChannel();
                        }

                        // 3. 重置主频道状态（防止后续误操作）
                        if (getMainChannel(ChannelManager.this) != null) {
                            getMainChannel(ChannelManager.this).setJoined(false);
                        }
                        // Clearing mainChannel, mainConnection and the "main" map entry makes
                        // later callbacks treat the main channel as absent. The return below also
                        // skips the join notification, the state report and the video setup.
                        setMainChannel(ChannelManager.this, null);
                        setMainConnection(ChannelManager.this, null);
                        getChannelMap(ChannelManager.this).remove("main");

                        Logger.info("PKV2-FIX: [ChannelManager] ✅ 旧房间频道已清理完成");
                        return;
                    }
                }
            }

            // 更新主频道状态（仅在用户未离开房间时执行）
            if (getMainChannel(ChannelManager.this) == null) {
                Logger.info("🔥 mainChannel为null，根据回调信息重新创建");
                setMainChannel(ChannelManager.this, new ChannelInfo(channel, null, uid, "main"));
                getMainChannel(ChannelManager.this).setRole(ChannelInfo.ClientRole.BROADCASTER);
            }

            getMainChannel(ChannelManager.this).setJoined(true);
            getEventManager(ChannelManager.this).notifyJoinChannelSuccess("main", channel, uid,
                    getMainTargetUid(ChannelManager.this), getPeerUid(ChannelManager.this));
            Logger.info("🎯 Main channel state updated to JOINED");

            // 上报频道加入状态
            PlayerPlugin.reportChannelState(
                    true,
                    isSecondaryJoined());

            // 频道加入成功后立即设置RTC视频输出
            PlayerManager playerManager2 = PlayerManager.getInstance();
            if (playerManager2 != null) {
                Logger.info("🎯 Setting up RTC video output immediately after channel join");

                int targetRemoteUid = playerManager2.getSessionMode();
                int currentPlayMode = playerManager2.getCurrentPlayMode();

                boolean isPrivateChat = (currentPlayMode == 7) ||
                        (currentPlayMode == 8);

                // Outside private chat, a zero target uid is replaced by the channel name parsed
                // as an int. For example, channel "12345" gives target 12345, while a non-numeric
                // channel keeps 0.
                if (targetRemoteUid == 0 && !isPrivateChat) {
                    // 目标UID未设置且非私聊时，使用频道ID作为目标UID
                    try {
                        int parseInt = Integer.parseInt(channel);
                        playerManager2.setTargetRemoteUid(parseInt);
                        Logger.info("🎯 Using channel ID as target UID: " + parseInt
                                + " (same as old component behavior)");
                    } catch (NumberFormatException e) {
                        Logger.debug("🎯 Channel ID is not numeric: " + channel + ", keeping targetUid as 0");
                    }
                } else if (targetRemoteUid == 0 && isPrivateChat) {
                    // 私聊模式不使用频道ID替代目标UID
                    Logger.  debug("⚠️ 私聊模式targetRemoteUid为0，可能是时序问题，等待后续设置");
                    Logger.debug("⚠️ 不使用频道ID替代，避免与真实用户UID不匹配导致黑屏");
                }

                // 🔥 私聊模式特殊处理：频道加入成功后，需要设置推流并确保小窗口可见
                if (playerManager2.getCurrentPlayMode() == 7) {
                    Logger.info("PKV2-I: [ChannelManager] 🔥 频道加入成功，私聊模式 - 通过回调机制确保小窗口可见");

                    // 应用在前台且视频开启时才确保推流
                    boolean isBackground4Private = PlayerPlugin.isInBackground();
                    boolean isVideoClosed4Private = !getAudioEnabled();
                    if (!isBackground4Private && !isVideoClosed4Private) {
                        Logger.info("PKV2-I: [ChannelManager] 🔥 私聊模式频道加入成功，应用在前台且视频开启，确保推流设置");
                        int result1 = getRtcEngine(ChannelManager.this).enableLocalVideo(true);
                        Logger.info("PKV2-I: [ChannelManager] 📹 Step1: 确保视频采集已启用 - enableLocalVideo(true)结果: " + result1);

                        // 开启本地预览
                        int result2 = getRtcEngine(ChannelManager.this).startPreview();
                        Logger.  info("PKV2-I: [ChannelManager] 🎥 Step2: 确保预览已启动 - startPreview()结果: " + result2);

                        // 更新频道选项，确保发布摄像头流和麦克风流
                        ChannelMediaOptions options = new ChannelMediaOptions();
                        options.publishCameraTrack = true;
                        options.publishMicrophoneTrack = true;
                        int result = getRtcEngine(ChannelManager.this).updateChannelMediaOptions(options);
                        Logger.  info("PKV2-I: [ChannelManager] 📡 Step3: 更新频道选项 - updateChannelMediaOptions(publishCameraTrack=true, publishMicrophoneTrack=true)结果: " + result);

                        // 确保视频流未静音
                        int result3 = getRtcEngine(ChannelManager.this).muteLocalVideoStream(false);
                        Logger.  info("PKV2-I: [ChannelManager] 📡 Step4: 取消静音视频流 - muteLocalVideoStream(false)结果: " + result3);
                    } else {
                        Logger.  info("PKV2-I: [ChannelManager] 私聊模式 - 应用在后台(" + isBackground4Private + ")或视频关闭(" + isVideoClosed4Private + ")，跳过推流设置");
                    }

                    if (playerManager2.getCurrentVideoView() != null) {
                        Logger.info("PKV2-I: [ChannelManager] VideoView已绑定，立即确保小窗口可见");
                        // 立即触发UI确保可见
                        PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
                        if (privateChatManager != null && privateChatManager.getActive()) {
                            privateChatManager.ensureVisibleOnUi();
                        }
                    } else {
                        Logger.info("PKV2-I: [ChannelManager] VideoView未绑定，将在bindVideoView回调中处理");
                    }
                }

                // Video output is set up in every mode, after any target uid substitution above,
                // so it sees the updated target.
                playerManager2.setupRtcVideoOutput();
            } else {
                Logger.debug("🎯 PlayerManager is null, cannot setup video output");
            }
        }

        /**
         * 主频道离开回调
         */
        @Override
        public void onLeaveChannel(RtcStats stats) {
            Logger.info("🎯 Main channel left - Users: " + stats.users + ", Total time: " + stats.totalDuration + "s");

            // 更新主频道状态
            if (getMainChannel(ChannelManager.this) != null) {
                getMainChannel(ChannelManager.this).setJoined(false);
            }

            // 清除RoomId
            updateRoomId(ChannelManager.this, "main");

            // 派发leaveChannelSuccess事件到Flutter
            try {
                // mainChannel is not reset on leave, so its channel id is still readable here. It
                // is empty only when mainChannel was already null.
                String leftChannelId = (getMainChannel(ChannelManager.this) != null) ? getMainChannel(ChannelManager.this).getChannelId() : "";
                // 手动创建可变Map
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("channelType", "main");
                eventData.put("channelId", leftChannelId);
                // The stats are copied into a plain map so the event holds values, not the
                // RtcStats object.
                eventData.put("stats", new HashMap<String, Object>() {{
                    put("users", stats.users);
                    put("totalDuration", stats.totalDuration);
                    put("txBytes", stats.txBytes);
                    put("rxBytes", stats.rxBytes);
                }});
                eventData.put("timestamp", System.currentTimeMillis());

                Logger.info("PKV2-I: 派发leaveChannelSuccess事件到Flutter - channelType: main");
                EventManager.getInstance().dispatchEvent("leaveChannelSuccess", eventData);
            } catch (Exception e) {
                Logger.error("PKV2-E: 派发leaveChannelSuccess事件失败", e);
            }

            // 注意：此处不重置主频道信息
            // 触发频道离开完成回调
            if (getLeaveListener(ChannelManager.this) != null) {
                Logger.info("🔥 触发主频道离开完成回调");
                getLeaveListener(ChannelManager.this).onChannelLeft("main");
            }
        }

        /**
         * 网络质量回调
         */
        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            Logger.trace("🌐 Network Quality - UID: " + uid + ", TX: " + txQuality + ", RX: " + rxQuality);
        }

        /**
         * 断网重连成功回调
         */
        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            Logger.info("🔄 === MAIN CHANNEL REJOIN SUCCESS (断网重连) ===");
            Logger.  info("🔄 Channel: " + channel + ", UID: " + uid + ", Elapsed: " + elapsed + "ms");

            // 1. 更新频道状态为已加入
            if (getMainChannel(ChannelManager.this) != null) {
                getMainChannel(ChannelManager.this).setJoined(true);
            }

            // 2. 通知 PlayerManager 重连成功，触发视频画布重建
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                Logger.info("🔄 通知 PlayerManager 重连成功，重建视频画布");
                playerManager.onChannelReconnected(uid);
            }

            // 3. 通知 Flutter 层
            getEventManager(ChannelManager.this).notifyRejoinChannelSuccess("main", channel, uid);
        }

        /**
         * 远程音频状态变化回调
         */
        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            Logger.info("🎵 === MAIN CHANNEL AUDIO STATE CHANGED ===");
            Logger.  info("🎵 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("🎵 State meaning: " + describeSecondaryError(ChannelManager.this, state)
                    + ", Reason: " + describeMainError(ChannelManager.this, reason));

            // 转发到PrivateChatManager
            try {
                PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.onRemoteAudioStateChanged(uid, state, reason);
                }
            } catch (Exception e) {
                Logger.error("🎵 ❌ 通知PrivateChatManager失败: " + e.getMessage());
            }
        }

        /**
         * 远程视频状态变化回调
         */
        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            Logger.info("📺 === MAIN CHANNEL VIDEO STATE CHANGED ===");
            Logger.  info("📺 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("📺 State meaning: " + describeSwitchError(ChannelManager.this, state)
                    + ", Reason: " + describeRejoinError(ChannelManager.this, reason));

            boolean isSecondaryChannelVideoChanged = false;
            PlayerManager playerManager;

            if (getSecondaryChannel(ChannelManager.this) != null && getSecondaryChannel(ChannelManager.this).isJoined() &&
                    (playerManager = PlayerManager.getInstance()) != null && playerManager.getDstTargetRemoteUid2() == uid) {
                // 副频道用户的视频状态变化通过主频道handler到达
                isSecondaryChannelVideoChanged = true;
                Logger.info("📺 🔥 [RTC+RTC修复] 检测到副频道视频状态变化通过主handler到达 - UID: " + uid);
            }

            if (state == 2) {
                Logger.info("📺 ✅ Remote video is decoding first frame for UID: " + uid);
            }

            // Only a secondary-channel video change with state 1 or 2 and reason 6 can raise the
            // secondary first-frame event. onUserMuteVideo uses the same state 2, reason 6 pair
            // for an unmute.
            if (isSecondaryChannelVideoChanged && (state == 1 || state == 2) && reason == 6) {
                // 确保setupRemoteVideoEx已成功调用，有画面可渲染
                if (isSwitching(ChannelManager.this)) {
                    Logger.info("🎬 🔥 【正常流程修复】副频道视频状态变化触发首帧事件 - UID: " + uid + ", State: " + state);
                    Logger.info("🎬 ✅ 副频道视频设置已成功，允许触发首帧事件");

                    // 延迟300ms分发副频道首帧事件
                    try {
                        final int targetUid = uid;
                        // 使用本地用户UID作为播放器事件的roomId
                        final String localPlayerRoomId = String.valueOf(readLocalUid(ChannelManager.this));

                        // The event fires 300 ms later on the main looper. Nothing cancels it, so
                        // it still fires if the channel is left within that window.
                        getMainHandler(ChannelManager.this).postDelayed(() -> {
                            dispatchFirstFrame(targetUid, localPlayerRoomId);
                        }, 300L);
                    } catch (Exception e) {
                        Logger.  error("🎬 ❌ 副频道首帧事件延迟调度失败", e);
                    }
                } else {
                    Logger.debug("🎬 ⚠️ 副频道视频状态变化但setupRemoteVideoEx未成功，不触发首帧事件 - UID: " + uid);
                    Logger.debug("🎬 ⚠️ 避免在没有画面时隐藏封面");
                }
            }

            // 通知PrivateChatManager处理视频状态变化（主频道视频状态）
            try {
                PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.onRemoteVideoStateChanged(uid, state, reason);
                }
            } catch (Exception e) {
                Logger.error("📺 ❌ 通知PrivateChatManager失败: " + e.getMessage());
            }

        }

        /**
         * 远程视频统计回调
         */
        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            Logger.info("📊 === MAIN CHANNEL VIDEO STATS ===");
            Logger.info("📊 UID: " + stats.uid + ", Received: " + stats.receivedBitrate + "bps");
            Logger.info("📊 Resolution: " + stats.width + "x" + stats.height);
            Logger.info("📊 Frame Rate: " + stats.rendererOutputFrameRate + "fps, Decoder: "
                    + stats.decoderOutputFrameRate + "fps");
            Logger.info("📊 Packet Loss: " + stats.packetLossRate + "%, Delay: " + stats.delay + "ms");
        }

        /**
         * 主频道统计回调
         */
        @Override
        public void onRtcStats(RtcStats stats) {
            Logger.info("📈 === MAIN CHANNEL RTC STATS ===");
            Logger.info("📈 Users: " + stats.users + ", CPU: " + stats.cpuAppUsage + "%");
            Logger.info("📈 TX Bytes: " + stats.txBytes + ", RX Bytes: " + stats.rxBytes);
            Logger.info("📈 Total Duration: " + stats.totalDuration + "s");
        }

        /**
         * Token即将过期回调
         */
        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            Logger.debug("⚠️ Main channel token will expire");
            // 触发Token即将过期事件
            getEventManager(ChannelManager.this).notifyTokenWillExpire("main",
                    getMainChannel(ChannelManager.this) != null ? getMainChannel(ChannelManager.this).getChannelId() : "");
        }

        /**
         * 远端用户加入回调
         */
        @Override
        public void onUserJoined(int uid, int elapsed) {
            Logger.logWithTag("PKV2-FIX", "👤👤👤 onUserJoined 回调触发: uid=" + uid + ", elapsed=" + elapsed + "ms");
            Logger.info("👤 User joined main channel: " + uid + ", elapsed: " + elapsed + "ms");

            // 触发加入事件
            getEventManager(ChannelManager.this).notifyUserJoined(uid,
                    getMainChannel(ChannelManager.this) != null ? getMainChannel(ChannelManager.this).getChannelId() : "");

            // 检查是否是PK模式或私聊模式的目标用户加入
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                int currentPlayMode = playerManager.getCurrentPlayMode();
                int pendingTargetPlayMode = playerManager.getSessionState();

                // 🔥 【PKV2-FIX调试】详细调试日志
                Logger.logWithTag("PKV2-FIX", "📊 onUserJoined检查: uid=" + uid + ", currentPlayMode=" + currentPlayMode
                        + ", pendingTargetPlayMode=" + pendingTargetPlayMode + ", PRIVATE_CHAT=7, LOCAL_PREVIEW=8");

                // 🔥 【PKV2-FIX】检查PrivateChatManager是否处于活跃状态
                PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
                boolean isPrivateChatActive = privateChatManager != null && privateChatManager.getActive();
                Logger.logWithTag("PKV2-FIX", "📊 isPrivateChatActive检查: " + isPrivateChatActive + " (privateChatManager=" + (privateChatManager != null ? "存在" : "null") + ")");

                // 检查是否是私聊相关模式
                boolean shouldNotifyPrivateChat = (currentPlayMode == 7 ||
                        currentPlayMode == 8 ||
                        pendingTargetPlayMode == 7 ||
                        isPrivateChatActive);

                Logger.logWithTag("PKV2-FIX", "📊 最终判断: shouldNotifyPrivateChat=" + shouldNotifyPrivateChat + " (currentPlayMode=" + currentPlayMode + ", pendingTargetPlayMode=" + pendingTargetPlayMode + ", isPrivateChatActive=" + isPrivateChatActive + ")");

                if (shouldNotifyPrivateChat) {
                    Logger.logWithTag("PKV2-FIX", "✅ 检测到私聊相关模式，通知PrivateChatManager");
                    Logger.info("PKV2-FIX: [ChannelManager] 检测到可能的私聊用户加入，通知PrivateChatManager");
                    Logger.  info("PKV2-FIX: [ChannelManager]   currentPlayMode: " + currentPlayMode);
                    Logger.  info("PKV2-FIX: [ChannelManager]   pendingTargetPlayMode: " + pendingTargetPlayMode);
                    Logger.  info("PKV2-FIX: [ChannelManager]   isPrivateChatActive: " + isPrivateChatActive);
                    Logger.  info("PKV2-FIX: [ChannelManager]   uid: " + uid);

                    if (privateChatManager != null) {
                        privateChatManager.onRemoteUserJoined(uid);
                    } else {
                        Logger.logWithTag("PKV2-FIX", "❌ PrivateChatManager为null");
                    }
                } else {
                    Logger.logWithTag("PKV2-FIX", "❌ 非私聊相关模式(mode=" + currentPlayMode + ", pendingTargetPlayMode=" + pendingTargetPlayMode + ", isPrivateChatActive=" + isPrivateChatActive + ")，不通知PrivateChatManager");
                }

                // Errors in target matching or muting are caught so they do not escape the SDK
                // callback. The join event above has already been sent.
                try {
                    // 检查主频道用户是否为目标用户
                    int targetRemoteUid = playerManager.getSessionMode();

                    String mainChannelId = getMainChannel(ChannelManager.this) != null ? getMainChannel(ChannelManager.this).getChannelId() : "";

                    // 🔥 优先检查1: 直接匹配 - 用户UID等于目标远程UID
                    boolean isTargetUser = (uid == targetRemoteUid);

                    // 🔥 优先检查2: 用户UID等于频道名称
                    boolean isChannelOwner = false;
                    if (!mainChannelId.isEmpty()) {
                        try {
                            // For example, channel "1001" and uid 1001 mark the owner. A
                            // non-numeric channel can never match, so the flag stays false.
                            isChannelOwner = uid == Integer.parseInt(mainChannelId);
                        } catch (NumberFormatException ignored) {
                            // 频道名称不是数字时不可能等于UID
                        }
                    }

                    if (isTargetUser) {
                        Logger.info("🎯 主频道目标用户加入(UID匹配)，触发远程视频设置: " + uid);
                        playerManager.onMainUserJoined(uid);
                    } else if (isChannelOwner) {
                        Logger.  info("🎯 主频道房主加入(UID==ChannelID)，触发远程视频设置: " + uid + " (channelId=" + mainChannelId + ")");
                        playerManager.onMainUserJoined(uid);
                    } else {
                        // 主频道非目标用户，静音其音频（PK模式下不需要听主频道用户音频）
                        Logger.debug("👤 主频道非目标用户加入，静音其音频 - uid: " + uid + ", 期望: " + targetRemoteUid);

                        // 仅在PK模式下执行静音逻辑
                        int currentPlayMode2 = playerManager.getCurrentPlayMode();

                        // Other users' audio is muted only in modes 3, 4 and 6, which the log
                        // calls PK mode. In other modes they stay audible.
                        if (currentPlayMode2 == 3 ||
                                currentPlayMode2 == 4 ||
                                currentPlayMode2 == 6
                        ) {
                            RtcEngine engine = getRtcEngine(ChannelManager.this);
                            if (engine != null) {
                                int result = getRtcEngine(ChannelManager.this).muteRemoteAudioStream(uid, true);
                                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 主频道非目标用户已静音 - uid: " + uid + ", result: " + result + ", 原因: PK模式下只订阅房间主人的音频");
                            } else if (getRtcEngine(ChannelManager.this) != null) {
                                int result = getRtcEngine(ChannelManager.this).muteRemoteAudioStream(uid, true);
                                Logger.  info("PKV2-AUDIO: [ChannelManager] 🔇 主频道非目标用户已静音(fallback) - uid: " + uid + ", result: " + result);
                            }
                        } else {
                            Logger.trace("👤 非PK模式，跳过非目标用户静音 - uid: " + uid);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("处理主频道用户加入失败", e);
                }
            } else {
                Logger.logWithTag("PKV2-FIX", "❌ PlayerManager为null");
            }
        }

        /**
         * 远端用户视频静音回调，转换为视频状态变化通知PrivateChatManager
         */
        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            Logger.info("PKV2-I: [ChannelManager] 📺 === USER MUTE VIDEO ===");
            Logger.info("PKV2-I: [ChannelManager] 📺 UID: " + uid + ", Muted: " + muted);

            // A mute becomes state 0 with reason 5, and an unmute becomes state 2 with reason 6.
            // Only the private chat manager receives this, not the first-frame logic.
            int state = muted ? 0 : 2;
            int reason = muted ? 5 : 6;
            Logger.info("PKV2-I: [ChannelManager] 🔄 转换为RemoteVideoStateChanged - State: " + state
                    + ", Reason: " + reason);

            try {
                PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.onRemoteVideoStateChanged(uid, state, reason);
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [ChannelManager] ❌ 通知PrivateChatManager失败: " + e.getMessage());
            }
        }

        /**
         * 远端用户离开回调
         */
        @Override
        public void onUserOffline(int uid, int reason) {
            Logger.info("👤 User offline main channel: " + uid + ", reason: " + reason);

            if (PlayerManager.getInstance().getCurrentPlayMode() == 7) {
                Logger.info("🔥 私聊模式检测到用户离线，uid: " + uid + "，直接通知Flutter层");
            }

            // The offline event is sent in every mode. In mode 7 the extra log line is the only
            // difference.
            getEventManager(ChannelManager.this).notifyUserOffline(uid,
                    getMainChannel(ChannelManager.this) != null ? getMainChannel(ChannelManager.this).getChannelId() : "", reason);
        }
    };
}
