/*
 * Wraps one RtcEngine, created in initialize, to run a main channel joined with joinChannel and an
 * optional secondary channel joined with joinChannelEx on secondaryConnection, each reporting to
 * its own IRtcEngineEventHandler. Join and leave methods maintain the shared ChannelInfo objects,
 * connections, channelFlags and guard flags. The handlers mark joins, forward events to
 * EventManager, PlayerManager and PrivateChatController, and drop callbacks whose channel no
 * longer matches currentRoomId or the expected secondary channel. Delayed binds, leave
 * notifications and queued joins run on mainHandler and recheck the room id captured when they
 * were posted. forceLeave collects per-channel results for each request id and reports them once
 * both channels are settled.
 */
package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import app.lifecycle.PlayerPlugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.channel.ChannelInfo;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;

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
     * Every delayed task in this class is posted here, so removeCallbacksAndMessages(null) in
     * clearOnChannelSwitch and in joinMainChannel's channel-conflict branch drops all of them at
     * once: pending secondary binds, queued join replays, the one-second join timeout, the delayed
     * first-frame dispatches and the posted leave notifications.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the arguments of a joinSecondaryChannel call that arrived while leavingSecondary was
     * true. Only one is kept, so a later queued call replaces an earlier one; processPendingJoin
     * replays it after the leave completes, and clearOnChannelSwitch, forceLeave and
     * resetChannelState discard it.
     */
    public static class PendingJoin {
        public String channelId;
        public String token;
        public int uid;
        public ChannelInfo.ClientRole role;

        public PendingJoin(String channelId, String token, int uid, ChannelInfo.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    /**
     * Receives "main" or "secondary". Besides the SDK onLeaveChannel handlers, leaveMainChannel
     * and leaveSecondaryChannel post their own delayed calls, so one leave can notify the same
     * channel type more than once, and every posted call reads leaveListener at run time.
     */
    @FunctionalInterface
    public interface ChannelLeaveListener {
        void onChannelLeft(String channelType);
    }

    // 频道离开监听器
    public ChannelLeaveListener leaveListener;
    public RtcEngine rtcEngine;
    /**
     * Same object as rtcEngine, cast in initialize when the engine implements RtcEngineEx; it
     * stays null otherwise, and the secondary-channel paths check it before use and fail or skip
     * without it.
     */
    public RtcEngineEx engineEx;
    /**
     * Built in joinMainChannel even though the main channel joins through joinChannel; in this
     * class its channelId is only compared in allowAudioRecoveryEx to tell which channel a
     * connection belongs to.
     */
    public RtcConnection mainConnection;
    /**
     * Identifies the secondary channel for every Ex call; null means no secondary channel.
     * joinSecondaryChannel, leaveSecondaryChannel, resetChannelState, clearOnChannelSwitch and
     * destroyAll set or clear it together with secondaryChannel.
     */
    public RtcConnection secondaryConnection;
    public Context context;
    public String appId;
    public ChannelInfo mainChannel;  // 主频道
    public ChannelInfo secondaryChannel;
    /**
     * remoteView and remoteUid record the view and uid of the last successful main-channel
     * bindRemoteVideo; isVideoReady compares a caller's pair against them, and joinMainChannel,
     * resetChannelState and destroyAll clear them.
     */
    public TextureView remoteView;
    public int remoteUid;
    /**
     * Set through setPlaybackMode and reset to 0 by clearOnChannelSwitch. fetchLocalUid() returns
     * it, PlayMode.fromCode maps it in the mute methods, and a value of 0 makes the secondary
     * join-success handler leave the channel it has just joined.
     */
    public int playMode = 0;
    /**
     * True only while joinMainChannelWithMode runs, telling joinMainChannel to keep joinModeA and
     * joinModeB instead of zeroing them; the two values are forwarded with
     * notifyJoinChannelSuccess when the main join is confirmed.
     */
    public volatile boolean joinInProgress = false;
    /**
     * audioEnabled is written by setPreviewVideo and setPreviewEnabled and read by
     * getAudioEnabled, which the private-chat join path uses to decide whether to start
     * publishing. audioEnabled2 is written by setPreviewAudio and enablePreviewAudio and read by
     * getVideoEnabled. stopLocalPreview in mode 8 sets both back to true.
     */
    public boolean audioEnabled = true;
    public boolean audioEnabled2 = true;
    public volatile int joinModeA = 0;
    public volatile int joinModeB = 0;
    /**
     * Set true only by a successful main-channel setupRemoteVideo in bindRemoteVideo, and required
     * by isVideoReady; joins, resets and destroyAll set it back to false.
     */
    public volatile boolean mainVideoSetup = false;
    /**
     * True after setupRemoteVideoEx succeeded for the secondary channel, in bindRemoteVideo or
     * bindSecondaryVideoNow. Both handlers need it before turning a remote video state change into
     * a delayed secondary first-frame event; unbinding, leaving and resets clear it.
     */
    public boolean joiningSecondary = false;
    /**
     * UIDs muted through muteRemoteAudio, added even when the RTC call fails. allowAudioRecovery
     * and allowAudioRecoveryEx refuse to unmute any member, a main-channel bindRemoteVideo removes
     * its own target first, and clearOnChannelSwitch, clearForbiddenUids and destroyAll empty it.
     */
    public final Set<Integer> mutedUids = new HashSet<>();
    /**
     * Re-entry guard for leaveMainChannel: set before the SDK call and cleared on every exit path,
     * and joinMainChannel force-clears a value left behind so the next leave is not ignored.
     */
    public volatile boolean leaving = false;
    /**
     * Re-entry guard for leaveSecondaryChannel. While it is true and secondary resources still
     * exist, joinSecondaryChannel queues its request in pendingJoin instead of joining;
     * onSecondaryChannelLeft clears it.
     */
    public volatile boolean leavingSecondary = false;
    /**
     * Stamped by leaveMainChannel when it commits to a leave. leaveMainChannel ignores a
     * non-private call within 500 ms of it, and joinMainChannel sleeps until 300 ms have passed
     * since it.
     */
    public volatile long lastJoinTime = 0L;
    /**
     * Stamped by leaveSecondaryChannel whenever it gets past its guards, including when nothing
     * was joined; a further call within 500 ms returns 0 without leaving.
     */
    public volatile long lastLeaveTime = 0L;
    public PendingJoin pendingJoin = null;
    /**
     * Name of the secondary channel being left; cleared together with leavingSecondary in
     * onSecondaryChannelLeft, in the join timeout and in the conflict branch of joinMainChannel.
     */
    public String leavingChannel = null;
    /**
     * Set to the channel id by joinMainChannel and to any value by setRoomId. Join-success
     * handlers treat null, empty or "0" as having left the room, and most delayed tasks capture it
     * when posted and do nothing if it changed by run time.
     */
    public volatile String currentRoomId = "";
    public volatile long roomIdUpdateTime = 0L;
    public volatile long switchStartTime = 0L;
    public volatile String lastRoomId = "";
    // 强制离开标志
    public volatile boolean forceLeaving = false;
    public volatile long leaveSequence = 0L;
    // 序列号保护：清理时捕获序列号，离开时对比
    // 目标：区分"真正的用户离开"和"新频道连接"，避免误判
    public volatile long currentSeq = 0; // 当前序列号
    /**
     * Worked case: clearOnChannelSwitch records cleanupSeq 5 for channel "A". If that leave
     * returns early under a guard and a join to "B" raises currentSeq to 6, a later
     * leaveMainChannel sees 6 > 5 with channel "B" and keeps the new connection, whereas channel
     * "A" would still be left.
     */
    public volatile long cleanupSeq = 0; // 清理目标序列号
    public volatile String cleanupChannelId = ""; // 清理目标频道ID
    /**
     * Request ids waiting for the main or secondary SDK onLeaveChannel. A non-null list means a
     * leave for that channel was already issued, so forceLeave appends instead of leaving again;
     * processForceLeave takes the list under forceLeaveLock and completes each id with "sdk".
     */
    public List<Integer> mainPendingRequests = null;
    public List<Integer> pendingSecondaryList = null;

    // 强制离开请求ID → 各频道离开结果
    public final Map forceLeaveLock = new HashMap<>();
    /**
     * Maps "main" or "secondary" to the current ChannelInfo; filled when a join request is
     * accepted or a handler rebuilds a missing channel, and cleared on leave, reset, room switch
     * and destroy.
     */
    public final Map<String, ChannelInfo> channelFlags = new ConcurrentHashMap<>();

    /**
     * IRtcEngineEventHandler 实现
     */
    public final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {

        /**
         * 分发副频道首帧事件到Flutter
         */
        public final void dispatchFirstFrame(int uid, String roomId) {
            // Runs from a 300 ms delayed post in onRemoteVideoStateChanged. The room id argument
            // is the playMode value captured when the post was made, and a failure in the listener
            // is only logged so it does not escape the Handler task.
            try {
                settings.notifyFirstFrame("rtc_secondary", uid, roomId);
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
            // Only logged; main-channel errors change no state here.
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
            Logger.debug("🚨   - mainVideoSetupSuccess: " + mainVideoSetup);
            Logger.debug("🚨   - currentRoomId: " + currentRoomId);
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
            Logger.debug("🚨   - currentRoomId: " + currentRoomId);

            Logger.  info("🎬 === MAIN CHANNEL FIRST FRAME RENDERED ===");
            Logger.info("🎬 UID: " + uid + ", Size: " + width + "x" + height + ", Elapsed: " + elapsed + "ms");
            Logger.info("🎬 PlayMode: " + fetchLocalUid() +
                    ", MainChannel: " + (mainChannel != null ? mainChannel.getChannelId() : "null"));

            // 通过EventManager分发首帧事件到Flutter
            // 判断是主频道还是副频道（rtc_main / rtc_secondary）
            PlayerManager playerManager;
            // Frames of the PK opponent can reach this main handler, so the uid is compared with
            // PlayerManager's secondary target while the secondary channel is joined. A match is
            // reported as "rtc_secondary", anything else as "rtc_main"; in both cases the room id
            // argument is playMode as a string, for example "3" in mode 3.
            if (secondaryChannel != null && secondaryChannel.isJoined() &&
                    (playerManager = PlayerManager.getInstance()) != null && playerManager.getDstTargetRemoteUid2() == uid) {
                Logger.info("🎬 🔥 [RTC+RTC修复] 检测到副频道首帧渲染通过主handler到达 - UID: " + uid);

                try {
                    settings.notifyFirstFrame("rtc_secondary", uid, String.valueOf(fetchLocalUid()));
                    Logger.info("🎬 ✅ 副频道首帧事件已分发到Flutter（通过 onFirstRemoteVideoFrame）");
                } catch (Exception e) {
                    Logger.error("🎬 ❌ Exception dispatching first frame event", e);
                }
            } else {
                // 主频道首帧：等待渲染完成后触发
                try {
                    settings.notifyFirstFrame("rtc_main", uid, String.valueOf(fetchLocalUid()));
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
                if (playMode != 7 && playMode != 8) {
                    String currentRoomChannel = currentRoomId;
                    // Example: currentRoomId "1002" with callback channel "1001" is a mismatch,
                    // and currentRoomId "" or "0" means the room was already left. Either way the
                    // stale join is muted, left and its main-channel state dropped before
                    // returning, so no join event is sent for it.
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
                        if (rtcEngine != null) {
                            // Audio is muted before leaving so nothing of the stale room is heard
                            // while the connection is torn down.
                            rtcEngine.muteAllRemoteAudioStreams(true);
                        }

                        // 2. 离开频道（释放RTC资源）
                        if (rtcEngine != null) {
                            // leaveChannel takes no channel argument and acts on the engine's main
                            // channel; mainChannel and mainConnection are then nulled and "main"
                            // removed so later calls do not treat the stale channel as joined.
                            rtcEngine.leaveChannel();
                        }

                        // 3. 重置主频道状态（防止后续误操作）
                        if (mainChannel != null) {
                            mainChannel.setJoined(false);
                        }
                        mainChannel = null;
                        mainConnection = null;
                        channelFlags.remove("main");

                        Logger.info("PKV2-FIX: [ChannelManager] ✅ 旧房间频道已清理完成");
                        return;
                    }
                }
            }

            // 更新主频道状态（仅在用户未离开房间时执行）
            if (mainChannel == null) {
                // Recovery when mainChannel was cleared before this callback arrived: the rebuilt
                // ChannelInfo has no token and is marked BROADCASTER regardless of the role
                // originally requested.
                Logger.info("🔥 mainChannel为null，根据回调信息重新创建");
                mainChannel = new ChannelInfo(channel, null, uid, "main");
                mainChannel.setRole(ChannelInfo.ClientRole.BROADCASTER);
            }

            // From here the callback is accepted. The ChannelInfo is marked joined before
            // notifying, so listeners reacting to the event already see isMainChannelActive()
            // return true, and the state report below carries the current secondary state.
            mainChannel.setJoined(true);
            // Sends joinModeA and joinModeB as they are now: set by joinMainChannelWithMode, or
            // zeroed by a plain joinMainChannel call.
            settings.notifyJoinChannelSuccess("main", channel, uid,
                    joinModeA, joinModeB);
            Logger.info("🎯 Main channel state updated to JOINED");

            // 上报频道加入状态
            PlayerPlugin.reportChannelState(
                    true,
                    isSecondaryJoined());

            // 频道加入成功后立即设置RTC视频输出
            PlayerManager playerManager2 = PlayerManager.getInstance();
            if (playerManager2 != null) {
                Logger.info("🎯 Setting up RTC video output immediately after channel join");

                // The value from getSessionMode() is held as targetRemoteUid. When it is 0 outside
                // private chat, a numeric channel id becomes the remote uid: channel "12345" sets
                // 12345, while "room-a" fails parsing and leaves it at 0. Modes 7 and 8 never
                // substitute the channel id.
                int targetRemoteUid = playerManager2.getSessionMode();
                int currentPlayMode = playerManager2.getCurrentPlayMode();

                boolean isPrivateChat = (currentPlayMode == 7) ||
                        (currentPlayMode == 8);

                if (targetRemoteUid == 0 && !isPrivateChat) {
                    // 目标UID未设置且非私聊时，使用频道ID作为目标UID
                    try {
                        int parseInt = Integer.parseInt(channel);
                        playerManager2.setRemoteUid(parseInt);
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
                    // Publishing is restarted only when the app is in the foreground and
                    // getAudioEnabled() is true; that getter returns audioEnabled, the flag
                    // written by setPreviewVideo and setPreviewEnabled. Each SDK result is logged
                    // but not checked, so a failed step does not stop the next one.
                    if (!isBackground4Private && !isVideoClosed4Private) {
                        Logger.info("PKV2-I: [ChannelManager] 🔥 私聊模式频道加入成功，应用在前台且视频开启，确保推流设置");
                        int result1 = rtcEngine.enableLocalVideo(true);
                        Logger.info("PKV2-I: [ChannelManager] 📹 Step1: 确保视频采集已启用 - enableLocalVideo(true)结果: " + result1);

                        // 开启本地预览
                        int result2 = rtcEngine.startPreview();
                        Logger.  info("PKV2-I: [ChannelManager] 🎥 Step2: 确保预览已启动 - startPreview()结果: " + result2);

                        // 更新频道选项，确保发布摄像头流和麦克风流
                        ChannelMediaOptions options = new ChannelMediaOptions();
                        options.publishCameraTrack = true;
                        options.publishMicrophoneTrack = true;
                        int result = rtcEngine.updateChannelMediaOptions(options);
                        Logger.  info("PKV2-I: [ChannelManager] 📡 Step3: 更新频道选项 - updateChannelMediaOptions(publishCameraTrack=true, publishMicrophoneTrack=true)结果: " + result);

                        // 确保视频流未静音
                        int result3 = rtcEngine.muteLocalVideoStream(false);
                        Logger.  info("PKV2-I: [ChannelManager] 📡 Step4: 取消静音视频流 - muteLocalVideoStream(false)结果: " + result3);
                    } else {
                        Logger.  info("PKV2-I: [ChannelManager] 私聊模式 - 应用在后台(" + isBackground4Private + ")或视频关闭(" + isVideoClosed4Private + ")，跳过推流设置");
                    }

                    // The small window is made visible now only if a video view is already bound
                    // and the private chat controller reports active; otherwise nothing is done
                    // here.
                    if (playerManager2.getCurrentVideoView() != null) {
                        Logger.info("PKV2-I: [ChannelManager] VideoView已绑定，立即确保小窗口可见");
                        // 立即触发UI确保可见
                        PrivateChatController privateChatManager = PrivateChatController.getInstance();
                        if (privateChatManager != null && privateChatManager.getActive()) {
                            privateChatManager.ensureVisibleOnUi();
                        }
                    } else {
                        Logger.info("PKV2-I: [ChannelManager] VideoView未绑定，将在bindVideoView回调中处理");
                    }
                }

                // Runs for every mode once PlayerManager exists and after the target-uid
                // substitution above, so the video output setup sees the updated remote uid.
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
            // Order: mark mainChannel not joined, complete force-leave requests waiting on the
            // main channel, then send leaveChannelSuccess and call the listener. If mainChannel
            // was already cleared by leaveMainChannel, resetChannelState or forceLeave, the
            // event's channelId is an empty string.
            Logger.info("🎯 Main channel left - Users: " + stats.users + ", Total time: " + stats.totalDuration + "s");

            // 更新主频道状态
            if (mainChannel != null) {
                mainChannel.setJoined(false);
            }

            // 清除RoomId
            processForceLeave("main");

            // 派发leaveChannelSuccess事件到Flutter
            try {
                String leftChannelId = (mainChannel != null) ? mainChannel.getChannelId() : "";
                // 手动创建可变Map
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("channelType", "main");
                eventData.put("channelId", leftChannelId);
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
            if (leaveListener != null) {
                Logger.info("🔥 触发主频道离开完成回调");
                leaveListener.onChannelLeft("main");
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
            if (mainChannel != null) {
                // Only the joined flag is restored here; the canvas is rebuilt through
                // PlayerManager.onChannelReconnected, which receives the local uid from the
                // callback, and EventManager is told after that.
                mainChannel.setJoined(true);
            }

            // 2. 通知 PlayerManager 重连成功，触发视频画布重建
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                Logger.info("🔄 通知 PlayerManager 重连成功，重建视频画布");
                playerManager.onChannelReconnected(uid);
            }

            // 3. 通知 Flutter 层
            settings.notifyRejoinChannelSuccess("main", channel, uid);
        }

        /**
         * 远程音频状态变化回调
         */
        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            Logger.info("🎵 === MAIN CHANNEL AUDIO STATE CHANGED ===");
            Logger.  info("🎵 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("🎵 State meaning: " + describeState(state)
                    + ", Reason: " + describeChannelReason(reason));

            // 转发到PrivateChatManager
            try {
                // Every main-channel audio state change is forwarded; exceptions from the
                // controller are caught so they do not escape the SDK callback.
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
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
            Logger.info("📺 State meaning: " + describeVideoState(state)
                    + ", Reason: " + describeAudioFallbackReason(reason));

            boolean isSecondaryChannelVideoChanged = false;
            PlayerManager playerManager;

            // PK opponent video can reach this main handler, so a uid equal to PlayerManager's
            // secondary target while the secondary channel is joined is treated as a secondary
            // change.
            if (secondaryChannel != null && secondaryChannel.isJoined() &&
                    (playerManager = PlayerManager.getInstance()) != null && playerManager.getDstTargetRemoteUid2() == uid) {
                // 副频道用户的视频状态变化通过主频道handler到达
                isSecondaryChannelVideoChanged = true;
                Logger.info("📺 🔥 [RTC+RTC修复] 检测到副频道视频状态变化通过主handler到达 - UID: " + uid);
            }

            if (state == 2) {
                Logger.info("📺 ✅ Remote video is decoding first frame for UID: " + uid);
            }

            // The gate uses state 1 (STARTING) or 2 (DECODING) with reason 6 (REMOTE_UNMUTED), the
            // labels given by describeVideoState and describeAudioFallbackReason, and
            // joiningSecondary must already be true.
            if (isSecondaryChannelVideoChanged && (state == 1 || state == 2) && reason == 6) {
                // 确保setupRemoteVideoEx已成功调用，有画面可渲染
                if (joiningSecondary) {
                    Logger.info("🎬 🔥 【正常流程修复】副频道视频状态变化触发首帧事件 - UID: " + uid + ", State: " + state);
                    Logger.info("🎬 ✅ 副频道视频设置已成功，允许触发首帧事件");

                    // 延迟300ms分发副频道首帧事件
                    try {
                        // uid and playMode are captured now. The delayed task has no room check,
                        // so only removeCallbacksAndMessages on mainHandler cancels it.
                        final int targetUid = uid;
                        // 使用本地用户UID作为播放器事件的roomId
                        final String localPlayerRoomId = String.valueOf(fetchLocalUid());

                        mainHandler.postDelayed(() -> {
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
                // Every main-channel video state change reaches the controller, including ones
                // classified above as secondary.
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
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
            settings.notifyTokenWillExpire("main",
                    mainChannel != null ? mainChannel.getChannelId() : "");
        }

        /**
         * 远端用户加入回调
         */
        @Override
        public void onUserJoined(int uid, int elapsed) {
            Logger.logWithTag("PKV2-FIX", "👤👤👤 onUserJoined 回调触发: uid=" + uid + ", elapsed=" + elapsed + "ms");
            Logger.info("👤 User joined main channel: " + uid + ", elapsed: " + elapsed + "ms");

            // 触发加入事件
            settings.notifyUserJoined(uid,
                    mainChannel != null ? mainChannel.getChannelId() : "");

            // 检查是否是PK模式或私聊模式的目标用户加入
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                int currentPlayMode = playerManager.getCurrentPlayMode();
                int pendingTargetPlayMode = playerManager.getSessionState();

                // 🔥 【PKV2-FIX调试】详细调试日志
                Logger.logWithTag("PKV2-FIX", "📊 onUserJoined检查: uid=" + uid + ", currentPlayMode=" + currentPlayMode
                        + ", pendingTargetPlayMode=" + pendingTargetPlayMode + ", PRIVATE_CHAT=7, LOCAL_PREVIEW=8");

                // 🔥 【PKV2-FIX】检查PrivateChatManager是否处于活跃状态
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
                // The controller counts as active only if it exists and getActive() is true.
                boolean isPrivateChatActive = privateChatManager != null && privateChatManager.getActive();
                Logger.logWithTag("PKV2-FIX", "📊 isPrivateChatActive检查: " + isPrivateChatActive + " (privateChatManager=" + (privateChatManager != null ? "存在" : "null") + ")");

                // 检查是否是私聊相关模式
                boolean shouldNotifyPrivateChat = (currentPlayMode == 7 ||
                        currentPlayMode == 8 ||
                        pendingTargetPlayMode == 7 ||
                        isPrivateChatActive);

                Logger.logWithTag("PKV2-FIX", "📊 最终判断: shouldNotifyPrivateChat=" + shouldNotifyPrivateChat + " (currentPlayMode=" + currentPlayMode + ", pendingTargetPlayMode=" + pendingTargetPlayMode + ", isPrivateChatActive=" + isPrivateChatActive + ")");

                // The join goes to PrivateChatController.onRemoteUserJoined when the current mode
                // is 7 or 8, getSessionState() is 7, or the controller reports active. This runs
                // in addition to the target matching below, not instead of it.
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

                try {
                    // 检查主频道用户是否为目标用户
                    int targetRemoteUid = playerManager.getSessionMode();

                    // An empty id, when mainChannel is null, skips the owner check entirely.
                    String mainChannelId = mainChannel != null ? mainChannel.getChannelId() : "";

                    // 🔥 优先检查1: 直接匹配 - 用户UID等于目标远程UID
                    boolean isTargetUser = (uid == targetRemoteUid);

                    // 🔥 优先检查2: 用户UID等于频道名称
                    boolean isChannelOwner = false;
                    // A numeric channel id equal to the joining uid marks the channel owner: in
                    // channel "5001", uid 5001 triggers onMainUserJoined even when
                    // getSessionMode() is 0 or names another uid. A non-numeric id can never
                    // match.
                    if (!mainChannelId.isEmpty()) {
                        try {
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

                        // Non-target users are muted only in modes 3, 4 and 6; in other modes
                        // their audio is left untouched here.
                        if (currentPlayMode2 == 3 ||
                                currentPlayMode2 == 4 ||
                                currentPlayMode2 == 6
                        ) {
                            RtcEngine engine = rtcEngine;
                            if (engine != null) {
                                int result = rtcEngine.muteRemoteAudioStream(uid, true);
                                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 主频道非目标用户已静音 - uid: " + uid + ", result: " + result + ", 原因: PK模式下只订阅房间主人的音频");
                            } else if (rtcEngine != null) {
                                int result = rtcEngine.muteRemoteAudioStream(uid, true);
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

            // Converts the mute flag into the codes onRemoteVideoStateChanged would carry: muted
            // gives state 0 (STOPPED) with reason 5 (REMOTE_MUTED), unmuted gives state 2
            // (DECODING) with reason 6 (REMOTE_UNMUTED), so the controller handles both callbacks
            // through one method.
            int state = muted ? 0 : 2;
            int reason = muted ? 5 : 6;
            Logger.info("PKV2-I: [ChannelManager] 🔄 转换为RemoteVideoStateChanged - State: " + state
                    + ", Reason: " + reason);

            try {
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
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

            // Mode 7 only adds a log line; every mode sends the same notifyUserOffline with the
            // main channel id, or an empty string when there is none.
            if (PlayerManager.getInstance().getCurrentPlayMode() == 7) {
                Logger.info("🔥 私聊模式检测到用户离线，uid: " + uid + "，直接通知Flutter层");
            }

            settings.notifyUserOffline(uid,
                    mainChannel != null ? mainChannel.getChannelId() : "", reason);
        }
    };

    // ==================== RtcEngineEventHandler 实现 ====================

    // 副频道RtcEngineEventHandler（独立管理）
    public final IRtcEngineEventHandler eventHandler2 = new IRtcEngineEventHandler() {

        // Fallback dispatcher for secondary first frames, run 300 ms after a qualifying state
        // change on this handler; the second argument is playMode as a string.
        private void dispatchFirstFrame(int remoteUid, String localUid) {
            try {
                settings.notifyFirstFrame("rtc_secondary", remoteUid, localUid);
                Logger.info("🎬 ✅ 副频道首帧事件已通过备选方案分发到Flutter（延迟300ms对齐上屏）");
            } catch (Exception e) {
                Logger.error("🎬 ❌ 副频道首帧事件分发失败（备选方案-延迟）", e);
            }
        }

        @Override
        public void onError(int err) {
            Logger.error("❌ 副频道错误: " + err);
        }
        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] 副频道 onFirstRemoteVideoDecoded 被调用（DECODED阶段）");
            Logger.warn("🚨   - uid: " + uid);
            Logger.warn("🚨   - size: " + width + "x" + height);
            Logger.warn("🚨   - elapsed: " + elapsed + "ms");
            Logger.warn("🚨   - secondaryVideoSetupSuccess: " + joiningSecondary);
            Logger.warn("🚨   - playMode: " + fetchLocalUid());
            Logger.info("🎬 ⏳ 副频道首帧已解码，等待渲染完成后再触发首帧事件（将在 onFirstRemoteVideoFrame 中触发）");
        }

        // Rendered frames on the secondary connection are reported as "rtc_secondary" immediately,
        // without the joiningSecondary check the state-change path uses, so one stream can produce
        // both a state-change event and this event.
        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            Logger.info("🎬 === 副频道首帧渲染完成（Ex接口）===");
            Logger.info("🎬 副频道远程用户: " + uid);
            Logger.info("🎬 视频尺寸: " + width + "x" + height);
            Logger.info("🎬 首帧耗时: " + elapsed + "ms");
            Logger.info("🎬 PK模式播放模式: " + fetchLocalUid());


            // 立即派发首帧事件到Flutter
            try {
                settings.notifyFirstFrame("rtc_secondary", uid, String.valueOf(fetchLocalUid()));
                Logger.info("🎬 ✅ 副频道首帧事件已分发到Flutter（通过 onFirstRemoteVideoFrame）");
            } catch (Exception e) {
                Logger.error("🎬 ❌ 副频道首帧事件分发失败", e);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channelId, int uid, int elapsed) {
            Logger.info("🎯 === 副频道加入成功回调（Ex接口）===");
            Logger.info("🎯 副频道: " + channelId + ", UID: " + uid + ", 耗时: " + elapsed + "ms");
            Logger.info("🎯 使用joinChannelEx扩展接口加入");
            Logger.info("🎯 EventHandler hashCode: " + Integer.toHexString(this.hashCode()));
            Logger.info("🎯 secondaryChannel: " + (secondaryChannel != null ? "✅存在" : "❌null"));
            

            // 从PlayerManager获取目标UID
            final PlayerManager playerManager = PlayerManager.getInstance();
            // The uid reported with the join is PlayerManager's secondary target when positive,
            // otherwise the callback's local uid: with target 0 and local uid 777,
            // notifyJoinChannel receives 777.
            final int finalTargetUid = (playerManager != null && playerManager.getDstTargetRemoteUid2() > 0) 
                    ? playerManager.getDstTargetRemoteUid2() 
                    : uid;  // 降级方案：使用本地UID

            // PKV2 DEBUG: 副频道加入成功回调
            Logger.info("PKV2-FIX: [ChannelManager] 🔥 副频道加入成功 - channelId: " + channelId + ", targetUid: " + finalTargetUid + ", localUid: " + uid);

            // 🔍 关键检查：如果正在强制离开或已离开，立即离开旧频道
            boolean shouldLeave = false;
            String leaveReason = "";

            // Stale joins are detected before any state changes: a force leave in progress,
            // playMode 0, no room, or a channel id other than secondaryChannel's. Any of these
            // leaves the channel and returns.
            if (forceLeaving) {
                shouldLeave = true;
                leaveReason = "isForceLeaving=true(正在强制离开)";
            } else if (fetchLocalUid() == 0) {
                shouldLeave = true;
                leaveReason = "playMode=0(无活跃播放)";
            } else {
                String roomId = currentRoomId;
                if (roomId == null || roomId.isEmpty() || roomId.equals("0")) {

                    // currentRoomId 为空时 fallback 到 PlayerManager 的房间号进行验证
                    if (playerManager != null) {
                        // When currentRoomId is null, empty or "0", the join is kept only if
                        // PlayerManager.getSlotIndex() is positive; 0 or less, or no
                        // PlayerManager, marks it stale.
                        int playerRoomId = playerManager.getSlotIndex();
                        if (playerRoomId > 0) {
                            Logger.info("PKV2-FIX: [joinChannelSuccess副频道] ChannelManager.currentRoomId为空，但PlayerManager.currentRoomId=" + playerRoomId + "，允许副频道加入");
                            Logger.info("PKV2-FIX:   - 场景：RTMP+RTC模式下主频道是RTMP，ChannelManager.currentRoomId未被设置");
                            Logger.info("PKV2-FIX:   - 解决：fallback到PlayerManager.currentRoomId验证用户是否在房间中");

                            // 不离开，继续处理
                        } else {
                            // PlayerManager的房间号也无效，双重确认后离开
                            shouldLeave = true;
                            leaveReason = "currentRoomId=" + currentRoomId + "(已离开房间-双重确认)";
                        }
                    } else {
                        shouldLeave = true;
                        leaveReason = "currentRoomId=" + roomId + "(已离开房间)";
                    }
                }
            }

            // 🔥 关键逻辑：检查channelId是否匹配期望加入的副频道
            // 如果不匹配，说明是旧副频道的回调
            if (!shouldLeave && secondaryChannel != null) {
                String expectedSecondaryChannelId = secondaryChannel.getChannelId();
                // Runs only if the checks above passed and secondaryChannel exists; with
                // secondaryChannel null no comparison is possible and the join is accepted and
                // rebuilt below.
                if (!channelId.equals(expectedSecondaryChannelId)) {
                    shouldLeave = true;
                    leaveReason = "channelId不匹配(期望:" + expectedSecondaryChannelId + ",实际:" + channelId + ")";
                }
            }

            // 🚨 如果是旧副频道的回调，立即离开
            if (shouldLeave) {
                Logger.warn("PKV2-FIX: [ChannelManager] 🚫 检测到旧副频道回调，立即离开");
                Logger.warn("PKV2-FIX: [ChannelManager]   原因: " + leaveReason);
                Logger.warn("PKV2-FIX: [ChannelManager]   channelId: " + channelId + ", uid: " + uid);
                Logger.warn("PKV2-FIX: [ChannelManager]   当前playMode: " + fetchLocalUid() + ", roomId: " + currentRoomId);

                if (engineEx != null) {
                    try {
                        // 使用leaveChannelEx离开刚加入的副频道
                        RtcConnection rtcConnection = new RtcConnection(channelId, uid);
                        engineEx.leaveChannelEx(rtcConnection);
                        Logger.info("PKV2-FIX: [ChannelManager] ✅ 已发送leaveChannelEx清理残留副频道");
                    } catch (Exception e) {
                        Logger.error("PKV2-FIX: [ChannelManager] ❌ leaveChannelEx异常: " + e.getMessage());
                    }
                }
                // Returning here skips every state update, so secondaryChannel keeps describing
                // the channel this class currently expects.
                return;
            }

            // 更新副频道加入状态（正常逻辑）
            if (secondaryChannel != null) {
                Logger.info("🎯 secondaryChannel.channelId: " + secondaryChannel.getChannelId());
                Logger.info("🎯 回调channel: " + channelId);

                // notifyJoinChannel gets finalTargetUid, which is the local uid only when no
                // secondary target is set.
                secondaryChannel.setJoined(true); // 设置副频道已加入
                settings.notifyJoinChannel("secondary", channelId, finalTargetUid);
                Logger.info("🎯 ✅ 副频道状态更新为已加入");
            } else {
                Logger.warn("⚠️ secondaryChannel为null，尝试恢复（playMode=" + 
                    fetchLocalUid() + ", roomId=" + currentRoomId + "）");

                // secondaryChannel 为 null 时重新创建 ChannelInfo
                secondaryChannel = new ChannelInfo(channelId, null, uid, "secondary");
                // Recovery path: the rebuilt ChannelInfo has no token and takes the local uid; it
                // is attached to whatever secondaryConnection holds, which may be null, and
                // registered in channelFlags.
                secondaryChannel.setJoined(true);
                secondaryChannel.setConnection(secondaryConnection);
                // 更新 channelMap
                channelFlags.put("secondary", secondaryChannel);
                settings.notifyJoinChannel("secondary", channelId, finalTargetUid);
                Logger.info("🎯 ✅ 副频道状态恢复并更新为已加入");
            }
            
            // 重置加入中标志
            final PlayerManager currentPlayerManager = PlayerManager.getInstance();
            // PlayerManager's joining-secondary flag is cleared now that the SDK confirmed the
            // join, before any view binding is scheduled.
            if (currentPlayerManager != null) {
                currentPlayerManager.resetJoiningSecondaryFlag();
                Logger.info("🔓 副频道加入成功，重置isJoiningSecondaryChannel标志");
            }
            
            // 加入成功后设置远程视频（如果占位符已创建）
            if (currentPlayerManager != null) {
                Logger.info("🎯 === onJoinChannelSuccess副频道视频设置调试 ===");
                Logger.info("🎯 PlayerManager: ✅存在");
                final int targetUid = currentPlayerManager.getDstTargetRemoteUid2();
                Logger.info("🎯 getDstTargetRemoteUid(): " + targetUid);
                Logger.info("🎯 targetUid > 0: " + (targetUid > 0));
                
                // Two binds are scheduled, each comparing currentRoomId with the value captured
                // here and returning if it changed. At 300 ms bindRemoteVideo runs as soon as the
                // sub slot has a TextureView, even if its surface is not yet available; at 500 ms
                // a second bind runs only when the surface is available. Both use target uids read
                // now.
                if (targetUid > 0) {
                    Logger.info("🎯 副频道加入成功，立即设置远程视频 - targetUid: " + targetUid);
                    final String roomIdAtJoin = currentRoomId;
                    if (mainHandler != null) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 房间校验：副频道视频设置前确认房间未切换
                                    if (!roomIdAtJoin.equals(currentRoomId)) {
                                        Logger.warn("PKV2-FIX: [ChannelManager] 🚫 副频道视频设置被取消（房间已切换: " + roomIdAtJoin + " → " + currentRoomId + "）");
                                        return;
                                    }
                                    VideoViewManager viewManager = VideoViewManager.getInstance();
                                    Logger.info("🎯 ViewManager: " + (viewManager != null ? "✅存在" : "❌为空"));
                                    
                                    if (viewManager != null) {
                                        VideoViewSlot subSlot = viewManager.getSubSlot();
                                        Logger.info("🎯 SubSlot: " + (subSlot != null ? "✅" + subSlot.getSlotId() : "❌为空"));
                                        
                                        if (subSlot != null) {
                                            TextureView textureView = subSlot.getTextureView();
                                            Logger.info("🎯 TextureView: " + (textureView != null ? "✅存在" : "❌为空"));
                                            
                                            if (textureView != null) {
                                                Logger.info("🎯 TextureView hashCode: " + Integer.toHexString(textureView.hashCode()));
                                                Logger.info("🎯 TextureView.isAvailable(): " + textureView.isAvailable());
                                                
                                                // 直接设置远程视频
                                                ChannelManager.this.bindRemoteVideo(textureView, false, targetUid);
                                                Logger.info("🎯 ✅ 副频道加入成功后，远程视频设置已调用");
                                            } else {
                                                Logger.warn("🎯 ⚠️ 副频道TextureView为空，无法设置远程视频");
                                            }
                                        } else {
                                            Logger.warn("🎯 ⚠️ 副频道VideoViewSlot为空，无法设置远程视频");
                                        }
                                    } else {
                                        Logger.warn("🎯 ⚠️ VideoViewManager为空，无法设置远程视频");
                                    }
                                } catch (Exception e) {
                                    Logger.error("🎯 ❌ 副频道加入成功后设置远程视频失败", e);
                                }
                            }
                        }, 300); // 延迟300ms
                    }
                } else {
                    Logger.warn("🎯 ⚠️ 副频道targetUid为0或负数，无法设置远程视频 - targetUid: " + targetUid);
                }

                // 也尝试重新绑定（作为备用方案）
                final int retryTargetUid = currentPlayerManager.getDstTargetRemoteUid2();
                if (retryTargetUid > 0) {
                    final String retryRoomId = currentRoomId;
                    if (mainHandler != null) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 房间校验：重新绑定前确认房间未切换
                                    if (!retryRoomId.equals(currentRoomId)) {
                                        Logger.warn("PKV2-FIX: [ChannelManager] 🚫 副频道重新绑定被取消（房间已切换）");
                                        return;
                                    }
                                    VideoViewManager viewManager = VideoViewManager.getInstance();
                                    if (viewManager != null) {
                                        VideoViewSlot subSlot = viewManager.getSubSlot();
                                        if (subSlot != null) {
                                            TextureView textureView = subSlot.getTextureView();
                                            if (textureView != null && textureView.isAvailable()) {
                                                Logger.info("🔄 副频道加入成功后重新绑定视图 - UID: " + retryTargetUid);
                                                ChannelManager.this.bindRemoteVideo(textureView, false, retryTargetUid);
                                                Logger.info("✅ 副频道视图重新绑定完成");
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.error("❌ 副频道加入成功后重新绑定失败", e);
                                }
                            }
                        }, 500); // 延迟500ms
                    }
                }
                
                // Reported after scheduling the binds, with the secondary channel active and the
                // main state read from mainChannel.
                PlayerPlugin.reportChannelState(ChannelManager.this.isMainChannelActive(), true);
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            Logger.info("🎯 === 副频道离开成功（Ex接口）===");
            Logger.info("🎯 PK通话时长: " + stats.totalDuration + "s");
            Logger.info("🎯 PK用户数: " + stats.users);
            
            // Force-leave requests waiting on the secondary channel are completed first, so
            // forceLeaveCompleted can be sent before leaveChannelSuccess. If leaveSecondaryChannel
            // already cleared secondaryChannel, the event carries an empty channelId.
            processForceLeave("secondary");
            if (secondaryChannel != null) {
                secondaryChannel.setJoined(false); // 清除已加入标志
                Logger.info("🎯 副频道状态更新为已离开");
            }

            // 派发leaveChannelSuccess事件到Flutter
            try {
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("channelType", "secondary");
                eventData.put("channelId", secondaryChannel != null ? 
                             secondaryChannel.getChannelId() : "");

                Map<String, Object> statsMap = new HashMap<String, Object>() {{
                    put("users", stats.users);
                    put("totalDuration", stats.totalDuration);
                    put("txBytes", stats.txBytes);
                    put("rxBytes", stats.rxBytes);
                }};
                eventData.put("stats", statsMap);
                eventData.put("timestamp", System.currentTimeMillis());

                Logger.info("PKV2-I: 派发leaveChannelSuccess事件到Flutter - channelType: secondary");
                EventManager.getInstance().dispatchEvent("leaveChannelSuccess", eventData);
            } catch (Exception e) {
                Logger.error("PKV2-E: 派发leaveChannelSuccess事件失败", e);
            }

            // 触发副频道离开完成回调
            if (leaveListener != null) {
                Logger.info("🔥 触发副频道离开完成回调");
                leaveListener.onChannelLeft("secondary");
            }
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // 副频道视频状态变化回调
            Logger.info("📺 === SECONDARY CHANNEL VIDEO STATE CHANGED ===");
            Logger.info("📺 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("📺 State meaning: " + describeVideoState(state) + ", Reason: " + describeAudioFallbackReason(reason));
            
            // 备选方案：副频道视频状态变化检测
            // 检测：state 为 1 或 2，且 reason == 6，且副频道视频已设置成功
            if ((state == 1 || state == 2) && reason == 6) {
                // Events here skip the uid match the main handler needs, since everything on this
                // connection belongs to the secondary channel.
                if (joiningSecondary) {
                    Logger.info("🎬 🔥 【备选触发】副频道视频状态变化触发首帧事件 - UID: " + uid + ", State: " + state);
                    Logger.info("🎬 ✅ 副频道视频设置已成功，允许触发首帧事件");
                
                    // 使用备选方案：在视频状态变化时触发首帧事件
                    try {
                        // Captured values only; the delayed dispatch has no room check.
                        final int finalUid = uid;
                        final String finalLocalUid = String.valueOf(fetchLocalUid());
                        mainHandler.postDelayed(() -> {
                            dispatchFirstFrame(finalUid, finalLocalUid);
                        }, 300);
                    } catch (Exception e) {
                        Logger.error("🎬 ❌ 副频道首帧事件延迟调度失败（备选方案）", e);
                    }
                } else {
                    Logger.warn("🎬 ⚠️ 副频道视频状态变化但setupRemoteVideoEx未成功，不触发首帧事件 - UID: " + uid);
                    Logger.warn("🎬 ⚠️ 避免在没有画面时隐藏封面");
                }
            }
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            // Only reported to EventManager; the renewal itself is renewSecondaryToken, which
            // leaves and rejoins.
            Logger.warn("⚠️ 副频道token即将过期");

            // 派发TokenPrivilegeWillExpire事件到Flutter
            settings.notifyTokenWillExpire("secondary", secondaryChannel != null ? 
                         secondaryChannel.getChannelId() : "");
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            Logger.info("👤 副频道用户加入: " + uid + ", 耗时: " + elapsed + "ms");

            // 派发用户加入事件到Flutter
            settings.notifyUserJoined(uid, secondaryChannel != null ? 
                         secondaryChannel.getChannelId() : "");

            // 只有副频道的目标用户加入时才设置视频画布
            // 从PlayerManager获取目标UID
            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    int targetUid = playerManager.getDstTargetRemoteUid2();
                    // Only the PK target's join calls onSecondaryUserJoined; other users are
                    // reported to EventManager but get no canvas.
                    if (uid == targetUid) {
                        Logger.info("🎯 副频道目标用户加入，触发远程视频设置: " + uid);
                        playerManager.onSecondaryUserJoined(uid);
                    } else {
                        Logger.debug("👤 副频道非目标用户加入，忽略（不设置视频画布）- uid: " + uid + ", 期望: " + targetUid);
                    }
                }
            } catch (Exception e) {
                Logger.error("处理副频道用户加入失败", e);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            Logger.info("👤 副频道用户离线: " + uid + ", 原因: " + reason);

            // 派发用户离线事件到Flutter
            settings.notifyUserOffline(uid, secondaryChannel != null ? 
                         secondaryChannel.getChannelId() : "", reason);
        }
    };

    /* ▼▼▼ ====================== 基础设施 ====================== ▼▼▼ */

    public static ChannelManager getInstance() {
        // Returns the instance from getOrCreate, supplying the constructor for creation; the RTC
        // engine itself is created only by initialize().
        return (ChannelManager) getOrCreate(ChannelManager.class, ChannelManager::new);
    }

    public ChannelManager() {
        Logger.debug("ChannelManager created");
    }


    /**
     * 返回当前播放模式
     */
    private int fetchLocalUid() {
        // Returns playMode unchanged. Callers use it both as a mode check, where 0 means nothing
        // is playing, and as the room id string of secondary first-frame events.
        return playMode;  // =====  直接返回 playMode =====
        }


    /**
     * 记录当前连接序列号用于追溯
     */
    public void logCleanupTarget() {
        // Snapshot read by leaveMainChannel's sequence guard. It is taken at the start of
        // clearOnChannelSwitch, so the recorded channel is the one the switch is meant to leave; a
        // missing channel id is stored as empty, which the guard treats as a reason to skip the
        // leave once the sequence has moved on.
        cleanupSeq = currentSeq;
        cleanupChannelId = (mainChannel != null && mainChannel.getChannelId() != null) ? mainChannel.getChannelId() : "";

        Logger.info("🧹 [连接序列号] 记录清理目标序列号: " + cleanupSeq);
        Logger.info("🧹 [连接序列号] 记录清理目标频道ID: " + (cleanupChannelId.isEmpty() ? "(空)" : cleanupChannelId));
        Logger.info("🧹 [连接序列号] 清理目标频道: " + (cleanupChannelId.isEmpty() ? "(空)" : cleanupChannelId));
        Logger.info("🧹 [连接序列号] 当前房间ID: " + currentRoomId);
    }

    /**
     * Collects one result per channel for a request created by forceLeave; the event fires only
     * once both "main" and "secondary" are present. Example: request 42 with no secondary channel
     * gets "none" at once and "sdk" when the main onLeaveChannel arrives, then sends main=sdk,
     * secondary=none.
     */
    public final void completeForceLeave(int reqId, String channelType, String result) {
        String mainResult, secondaryResult;
        synchronized(forceLeaveLock) {
            Map results = (Map) forceLeaveLock.get(reqId);
            // An unknown id, or one already completed and removed, is ignored, so late duplicate
            // results send nothing.
            if (results == null) return;

            // A repeated result for the same channel overwrites the earlier one while the other
            // channel is still missing.
            results.put(channelType, result);

            mainResult = (String) results.get("main");
            secondaryResult = (String) results.get("secondary");

            if (mainResult == null || secondaryResult == null) {
                return;
            }

            // Removal happens under the lock, so only one caller can see both results and send the
            // event.
            forceLeaveLock.remove(reqId);
        }

        // The event is built and sent outside the lock so listeners run without holding
        // forceLeaveLock.
        Map eventData = new HashMap<>();
        eventData.put("requestId", reqId);
        eventData.put("main", mainResult);
        eventData.put("secondary", secondaryResult);
        eventData.put("timestamp", System.currentTimeMillis());

        EventManager.getInstance().dispatchEvent("forceLeaveCompleted", eventData);
        Logger.info("PKV2-I: [ForceLeave] 📤 forceLeaveCompleted request=" + reqId + " main=" + mainResult + " secondary=" + secondaryResult);
    }

    /**
     * Unmutes only the video of the main target and of the PK opponent, the latter on
     * secondaryConnection; audio is left to the whitelist methods. A uid of 0, or a missing engine
     * or connection, skips that channel.
     */
    public void refreshRemoteSubscriptions() {
        Logger.info("PKV2-NET: [ChannelManager] 🌐 刷新 RTC 远程视频订阅");

        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            int mainTargetRemoteUid = playerManager != null ? playerManager.getSessionMode() : 0;
            int pkOpponentUid = playerManager != null ? playerManager.getDstTargetRemoteUid2() : 0;

            if (mainTargetRemoteUid > 0 && rtcEngine != null) {
                Logger.info("PKV2-NET: [ChannelManager] 🎥 刷新主频道远程视频订阅 - uid: " + mainTargetRemoteUid);
                rtcEngine.muteRemoteVideoStream(mainTargetRemoteUid, false);
            }

            if (pkOpponentUid > 0 && engineEx != null && secondaryConnection != null) {
                Logger.info("PKV2-NET: [ChannelManager] 🎥 刷新副频道远程视频订阅 - uid: " + pkOpponentUid);
                engineEx.muteRemoteVideoStreamEx(pkOpponentUid, false, secondaryConnection);
            }

            Logger.info("PKV2-NET: [ChannelManager] ✅ 刷新远程视频订阅完成");
        } catch (Exception e) {
            Logger.error("PKV2-E: [ChannelManager] 刷新远程视频订阅异常: " + e.getMessage());
        }
    }

    /**
     * 续期主频道Token
     */
    public int renewMainToken(String newToken) {
        // Returns 3 when nothing is ready, otherwise the SDK code or 1 on exception; the stored
        // token is replaced only on 0, so a rejected token leaves the old one in mainChannel.
        if (rtcEngine == null || mainChannel == null) {
            return 3;
        }

        try {
            int ret = rtcEngine.renewToken(newToken);
            if (ret == 0) {
                mainChannel.setToken(newToken);
                Logger.info("Main channel token renewed");
            }
            return ret;
        } catch (Exception e) {
            Logger.exception("Exception renewing main token", e);
            return 1;
        }
    }

    /**
     * Unlike the main channel, this renews by leaving and rejoining with the new token; channel
     * id, uid and role are read first because leaveSecondaryChannel nulls secondaryChannel.
     */
    public int renewSecondaryToken(String newToken) {
        if (rtcEngine == null || secondaryChannel == null || secondaryConnection == null) {
            Logger.error("🎯 === 副频道token续期失败：对象为空 ===");
            Logger.error("🎯 rtcEngine: " + (rtcEngine != null ? "✅存在" : "❌空值"));
            Logger.error("🎯 secondaryChannel: " + (secondaryChannel != null ? "✅存在" : "❌空值"));
            Logger.error("🎯 secondaryConnection: " + (secondaryConnection != null ? "✅存在" : "❌空值"));
            return 3;
        }

        try {
            Logger.info("🎯 === 开始续期副频道token ===");
            Logger.info("🎯 频道: " + secondaryChannel.getChannelId());
            Logger.info("🎯 新Token: " + (newToken.length() > 12 ? newToken.substring(0, 12) + "..." : newToken));
            Logger.info("🎯 副频道token更新策略：先离开再重新加入");
            
            String channelId = secondaryChannel.getChannelId();
            int uid = secondaryChannel.getUid();
            ChannelInfo.ClientRole role = secondaryChannel.getRole();
            
            Logger.info("🎯 步骤1：离开副频道");
            // 离开当前副频道
            int leaveRet = leaveSecondaryChannel();
            // A successful leave runs onSecondaryChannelLeft before returning, so leavingSecondary
            // is already false and the rejoin below is not queued.
            if (leaveRet != 0) {
                Logger.error("❌ 离开副频道失败，错误码: " + leaveRet);
                return leaveRet;
            }
            
            Logger.info("🎯 步骤2：使用新token重新加入副频道");
            // 使用新token重新加入
            int joinRet = joinSecondaryChannel(channelId, newToken, uid, role);
            // Returns joinSecondaryChannel's code, where 0 means only that the join request was
            // accepted; the joined flag is set later in eventHandler2.onJoinChannelSuccess.
            if (joinRet == 0) {
                Logger.info("✅ 副频道token续期成功（重新加入方式）");
                Logger.info("✅ 频道: " + channelId);
                return joinRet;
            } else {
                Logger.error("❌ 副频道token续期失败（重新加入失败）");
                Logger.error("❌ 错误码: " + joinRet + " (" + describeErrorCode(joinRet) + ")");
                Logger.error("❌ 频道: " + channelId);
                return joinRet;
            }
        } catch (Exception e) {
            Logger.exception("❌ 副频道token续期异常", e);
            Logger.error("❌ 频道: " + secondaryChannel.getChannelId());
            return 1;
        }
    }

    /**
     * 重置摄像头状态
     */
    public final void resetCameraToFront() {
        Logger.info("PKV2-I: [Preview] 🔄 重置摄像头为前置（预览结束）");

        try {
            if (PrivateChatController.getInstance() == null) {
                return;
            }

            if (rtcEngine != null) {
                Logger.info("PKV2-I: [Preview] 📷 执行摄像头重置操作");
                Logger.info("PKV2-I: [Preview] 📷 摄像头状态重置完成");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 重置摄像头失败: " + e.getMessage());
        }
    }

    /**
     * 重连成功后恢复远端画布
     * <p>行为：
     * <ul>
     *   <li>画布未移除，不执行 remove 操作；</li>
     *   <li>仅通过 muteRemoteVideo(false) 重新订阅远端视频；</li>
     * </ul>
     */
    public void resubscribeMainAfterRejoin(int mainTargetUid) {
        // Skips when there is no engine or the uid is not positive. Video is unmuted directly, but
        // audio goes through allowAudioRecovery, so a uid in mutedUids or one that is not the main
        // target stays muted after reconnecting.
        if (rtcEngine == null || mainTargetUid <= 0) {
            return;
        }
        try {
            // 由于未移除画布，不需要再次绑定/更新，直接恢复远端视频订阅
            int resub = rtcEngine.muteRemoteVideoStream(mainTargetUid, false);
            // 同步走音频白名单控制，确保被禁言期间不会自动解除
            allowAudioRecovery(mainTargetUid, "rejoin-resubscribe-main");
            Logger.info("PKV2-I: [ChannelManager] 重连后画布未变，仅重新订阅主频道 uid=" + mainTargetUid + ", muteRemoteVideo(false)=" + resub);
        } catch (Exception e) {
            Logger.exception("PKV2-E: [ChannelManager] 重连后重新订阅主频道失败", e);
        }
    }

    /**
     * 统一音频恢复白名单入口：仅允许白名单 UID 恢复音频。
     * 白名单为主频道目标；PK 模式下拒绝 PK 对手。
     *
     * @param uid 目标用户 UID
     * @param source 触发来源（用于日志追踪）
     * @return true 表示允许恢复执行，false 表示拒绝
     */
    public boolean allowAudioRecovery(int uid, String source) {
        // 游戏中：任何恢复都拒绝
        if (PlayerManager.getInstance().isInGame()) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🎮🔇 拒绝音频恢复(游戏中) - uid: " + uid
                    + ", source: " + source);
            return false;
        }
        // Checks run in a fixed order and the first refusal wins: in a game, in mutedUids, no
        // PlayerManager, not the main target when one is set, then the PK opponent in modes 3 to
        // 6. Example: main target 100 refuses uid 200; with target 0 any uid passes the target
        // check.
        if (mutedUids.contains(uid)) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝音频恢复(禁言列表) - uid: " + uid + ", source: " + source);
            return false;
        }

        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager == null) {
            Logger.warn("PKV2-AUDIO: [ChannelManager] ⚠️ PlayerManager为空，拒绝订阅");
            return false;
        }

        // Both target uids and the mode are read fresh on every call, so the decision follows
        // PlayerManager's current values.
        int mainTargetRemoteUid = playerManager.getSessionMode();
        int pkOpponentUid = playerManager.getDstTargetRemoteUid2();
        int currentPlayMode = playerManager.getCurrentPlayMode();

        // 调试日志：输出白名单检查信息
        Logger.info("PKV2-AUDIO: [ChannelManager] 🔍 白名单检查 - uid: " + uid + ", 目标: " + mainTargetRemoteUid + ", PK对手: " + pkOpponentUid + ", playMode: " + currentPlayMode);

        // 白名单：主频道目标（必须先检查主目标）
        if (mainTargetRemoteUid > 0 && uid != mainTargetRemoteUid) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝订阅非目标用户 - uid: " + uid + ", 目标: " + mainTargetRemoteUid + ", source: " + source);
            return false;
        }

        // 在 PK 模式下：防止订阅对手造成回音
        if ((currentPlayMode == 3 ||
             currentPlayMode == 4 ||
             currentPlayMode == 6 ||
             currentPlayMode == 5) &&
            pkOpponentUid > 0 && uid == pkOpponentUid) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝订阅PK对手（防止回音） - uid: " + uid + ", source: " + source + ", playMode: " + currentPlayMode);
            return false;
        }

        // 允许条件：目标用户
        Logger.info("PKV2-AUDIO: [ChannelManager] 🔊 允许音频恢复 - uid: " + uid + ", source: " + source);

        // 执行恢复订阅
        RtcEngine engine = rtcEngine;
        // Returns true even when the engine is null, so true means the whitelist allowed it, not
        // that audio was actually unmuted.
        if (engine != null) {
            engine.muteRemoteAudioStream(uid, false);
        }
        return true;
    }

    /**
     * EX 版本白名单控制：用于副频道等需指定 RtcConnection 的订阅恢复
     */
    public boolean allowAudioRecoveryEx(int uid, RtcConnection connection, String source) {
        // 游戏中：任何恢复都拒绝
        if (PlayerManager.getInstance().isInGame()) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🎮🔇 拒绝音频恢复Ex(游戏中) - uid: " + uid
                    + ", channel: " + connection.channelId + ", source: " + source);
            return false;
        }
        if (mutedUids.contains(uid)) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝音频恢复Ex(禁言列表) - uid: " + uid + ", source: " + source);
            return false;
        }

        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager == null) {
            Logger.warn("PKV2-AUDIO: [ChannelManager] ⚠️ PlayerManager为空，拒绝订阅");
            return false;
        }

        int mainTargetRemoteUid = playerManager.getSessionMode();
        int pkOpponentUid = playerManager.getDstTargetRemoteUid2();
        int currentPlayMode = playerManager.getCurrentPlayMode();

        // 判断是主频道还是副频道连接
        boolean isMainChannel = mainConnection != null && connection.channelId != null &&
                connection.channelId.equals(mainConnection.channelId);
        // Which rules apply depends on matching the connection's channelId against mainConnection
        // and secondaryConnection; a connection matching neither skips both rule sets and is
        // unmuted. Example with main target 100 and opponent 300: on the secondary connection uid
        // 300 passes while 100 and 400 are refused.
        boolean isSecondaryChannel = secondaryConnection != null && connection.channelId != null &&
                connection.channelId.equals(secondaryConnection.channelId);

        // 调试日志：输出白名单检查信息
        Logger.info("PKV2-AUDIO: [ChannelManager] 🔍 白名单检查 - uid: " + uid + ", 主频道目标: " + mainTargetRemoteUid + ", 副频道目标: " + pkOpponentUid + ", playMode: " + currentPlayMode + ", 是主频道: " + isMainChannel + ", 是副频道: " + isSecondaryChannel);

        // 主频道白名单：主频道目标
        if (isMainChannel) {
            if (mainTargetRemoteUid > 0 && uid != mainTargetRemoteUid) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝主频道订阅非目标用户 - uid: " + uid + ", 目标: " + mainTargetRemoteUid + ", source: " + source);
                return false;
            }
            // 防止在主频道订阅PK对手（防止回音）
            if (pkOpponentUid > 0 && uid == pkOpponentUid) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝主频道订阅PK对手（防止回音） - uid: " + uid + ", source: " + source);
                return false;
            }
        }

        // 副频道白名单：PK对手
        if (isSecondaryChannel) {
            if (pkOpponentUid > 0 && uid != pkOpponentUid) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝副频道订阅非目标用户 - uid: " + uid + ", 目标: " + pkOpponentUid + ", source: " + source);
                return false;
            }
            // 副频道不应订阅房间主人（防止回音）
            if (mainTargetRemoteUid > 0 && uid == mainTargetRemoteUid) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝副频道订阅房间主人（防止回音） - uid: " + uid + ", source: " + source);
                return false;
            }
        }

        // 执行恢复订阅
        Logger.info("PKV2-AUDIO: [ChannelManager] 🔊 允许音频恢复Ex - uid: " + uid + ", channel: " + connection.channelId + ", source: " + source);
        // As in allowAudioRecovery, true is returned even without an engine.
        RtcEngineEx exEngine = engineEx;
        if (exEngine != null) {
            exEngine.muteRemoteAudioStreamEx(uid, false, connection);
        }
        return true;
    }

    /**
     * 更新当前房间ID
     */
    public void setRoomId(final String roomId) {
        final String previousRoomId = currentRoomId;
        // A null id is stored as empty, which the join-success handlers read as no room. Changing
        // the value makes every delayed task that captured the old one return without acting.
        currentRoomId = (roomId != null) ? roomId : "";
        Logger.info("PKV2-FIX: [ChannelManager] 🏠 房间ID变更: " + previousRoomId + " → " + currentRoomId);
    }

    /**
     * 清理所有远程视频流的绑定
     */
    public final void cleanupRemoteVideos() {
        // Unbinds by passing a VideoCanvas with a null view for each uid that may hold a binding.
        // Modes 7 and 8 clear only getSessionMode()'s uid, since their channel id is not a user
        // uid; other modes clear the uid parsed from the main channel id, the secondary channel id
        // through setupRemoteVideoEx, and getSessionMode()'s uid as well.
        if (rtcEngine == null) {
            Logger.warn("🧹 RTC engine未初始化，跳过清理远程视频流");
            return;
        }
        
        try {
            PlayerManager pm = PlayerManager.getInstance();
            boolean isPrivateChat;
            if (pm != null) {
                int currentPlayMode = pm.getCurrentPlayMode();
                isPrivateChat = currentPlayMode == 7 || currentPlayMode == 8;
                Logger.info("🧹 [cleanupAllRemoteVideos] 当前播放模式: " + currentPlayMode + ", 私聊模式: " + isPrivateChat);
            } else {
                isPrivateChat = false;
            }
            
            if (isPrivateChat) {
                Logger.info("🧹 检测到私聊场景");
                Logger.info("🧹   - 清理对方真实用户UID的视频绑定");
                Logger.info("🧹   - 不使用频道ID（频道ID不是用户UID）");
                if (pm != null) {
                    int targetUid = pm.getSessionMode();
                    if (targetUid > 0) {
                        Logger.info("🧹 清理私聊对方的视频流 - 对方用户UID: " + targetUid);
                        // 传入空view解除远程视频绑定
                        int result = rtcEngine.setupRemoteVideo(new VideoCanvas(null, 1, targetUid));
                        Logger.info("🧹 私聊场景清理结果: " + result + (result == 0 ? " ✅成功" : " ⚠️失败"));
                    } else {
                        Logger.info("🧹 私聊场景：targetRemoteUid=0，无需清理");
                    }
                }
                Logger.info("🧹 私聊场景清理完成");
                return;
            }
            
            Logger.info("🧹 检测到直播场景 - 使用频道ID清理（因为频道ID=主播UID）");
            
            ChannelInfo main = mainChannel;
            if (main != null) {
                try {
                    // A non-numeric id is skipped: channel "8888" unbinds uid 8888, while "abc"
                    // unbinds nothing here. The same uid may be unbound again by the session-mode
                    // step below.
                    int uid = Integer.parseInt(main.getChannelId());
                    Logger.info("🧹 清理直播主频道远程视频流 - UID(主播ID): " + uid);
                    int result = rtcEngine.setupRemoteVideo(new VideoCanvas(null, 1, uid));
                    Logger.info("🧹 主频道远程视频流清理结果: " + result + (result == 0 ? " ✅成功" : " ⚠️失败"));
                } catch (NumberFormatException e) {
                    Logger.warn("🧹 主频道ID不是数字，跳过清理: " + mainChannel.getChannelId());
                }
            }
            
            ChannelInfo secondary = secondaryChannel;
            // The secondary unbind needs engineEx and secondaryConnection and goes through
            // setupRemoteVideoEx on that connection.
            if (secondary != null && engineEx != null && secondaryConnection != null) {
                try {
                    int uid = Integer.parseInt(secondary.getChannelId());
                    Logger.info("🧹 清理PK副频道远程视频流 - UID(对方主播ID): " + uid);
                    int result = engineEx.setupRemoteVideoEx(new VideoCanvas(null, 1, uid), secondaryConnection);
                    Logger.info("🧹 副频道远程视频流清理结果: " + result + (result == 0 ? " ✅成功" : " ⚠️失败"));
                } catch (NumberFormatException e) {
                    Logger.warn("🧹 副频道ID不是数字，跳过清理: " + secondaryChannel.getChannelId());
                }
            }
            
            if (pm != null) {
                int targetUid = pm.getSessionMode();
                if (targetUid > 0) {
                    Logger.info("🧹 补充清理PlayerManager记录的远程视频流 - UID: " + targetUid);
                    int result = rtcEngine.setupRemoteVideo(new VideoCanvas(null, 1, targetUid));
                    Logger.info("🧹 补充清理结果: " + result + (result == 0 ? " ✅成功" : " ⚠️失败"));
                }
            }
            
            Logger.info("🧹 远程视频流清理完成");
        } catch (Exception e) {
            Logger.exception("🧹 清理远程视频流异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * Replaces the leave listener; clearOnChannelSwitch sets it back to null.
     */
    public void setCallback(ChannelLeaveListener listener) {
        this.leaveListener = listener;
    }
    
    // 切换房间时清理
    public void clearOnChannelSwitch() {
        Logger.info("🧹 ChannelManager: 执行房间切换清理");
        
        // Must run before leaveMainChannel below so cleanupSeq and cleanupChannelId describe the
        // channel this switch leaves.
        logCleanupTarget();
        
        // 取消所有延迟任务
        if (mainHandler != null) {
            // Cancelled before the leaves, so the notifications the leaves post afterwards are
            // still queued; they read leaveListener when they run, which is null by then, so no
            // onChannelLeft is delivered for this switch.
            mainHandler.removeCallbacksAndMessages(null);
            Logger.info("PKV2-FIX: [ChannelManager] 🚫 已取消所有pending的Handler任务");
        }
        
        // 清空pending的副频道加入请求
        if (pendingJoin != null) {
            Logger.warn("PKV2-FIX: [ChannelManager] 🚫 清空pending的副频道加入请求: " + pendingJoin.channelId);
            pendingJoin = null;
        }
        
        // 清理所有远程视频流，防止残留视频流渲染
        Logger.info("🧹 清理所有远程视频流，防止残留视频流渲染");
        cleanupRemoteVideos();
        
        // 离开频道
        leaveSecondaryChannel();
        // Secondary is left before main. Both go through their normal guards, so either can return
        // without leaving if a leave is running or happened within the last 500 ms.
        leaveMainChannel();
        
        // 清空频道状态
        channelFlags.clear();
        // channelFlags and secondaryConnection are cleared here even if a leave returned early,
        // whereas mainChannel and secondaryChannel are only cleared by the leave methods
        // themselves.
        secondaryConnection = null;
        
        // 清理回调引用
        if (leaveListener != null) {
            leaveListener = null;
        }
        
        // playMode 0 makes a late secondary join success leave its channel, and both leaving flags
        // are cleared so the next room can leave and join.
        playMode = 0;
        leaving = false;
        leavingSecondary = false;
        
        // 切换房间时清空禁言列表
        if (!mutedUids.isEmpty()) {
            Logger.info("🧹 [房间切换] 清空禁言列表: " + mutedUids);
            mutedUids.clear();
        }
        
        // 房间切换时清理PlayerManager的目标UID
        PlayerManager pm = PlayerManager.getInstance();
        // Target uids are kept when either getSessionState() or the play mode is 7 or 8.
        if (pm != null) {
            int currentState = pm.getSessionState();
            int currentPlayMode = pm.getCurrentPlayMode();
            
            // 私聊状态或私聊模式下跳过清理，保留targetRemoteUid
            boolean isPrivateChat = (currentState == 7 || currentState == 8) || 
                                   (currentPlayMode == 7 || currentPlayMode == 8);
            
            if (!isPrivateChat) {
                pm.clearTargetUids();
                Logger.info("🧹 [房间切换] 已清理PlayerManager的目标UID");
            } else {
                Logger.info("🛡️ [房间切换] 私聊模式，跳过clearTargetUids保护targetRemoteUid=" + pm.getSessionMode());
            }
        }
        
        // 清空副频道的槽位
        try {
            // Failures while clearing the sub-channel slots are only logged and do not stop the
            // switch.
            VideoViewManager vvm = VideoViewManager.getOrCreate(PlayerPlugin.getAppContext());
            if (vvm != null) {
                vvm.clearSubChannelSlots();
                Logger.info("🧹 [房间切换] 副频道槽位清理完成");
            }
        } catch (Exception e) {
            Logger.warn("🧹 [房间切换] 清理副频道槽位异常: " + e.getMessage());
        }
        
        Logger.info("🧹 ChannelManager: 房间切换清理完成");
    }
    
    /**
     * Stores the mode read by fetchLocalUid and the mute methods; checkChannelStatus only logs.
     */
    public void setPlaybackMode(int mode) {
        playMode = mode;
        Logger.info("🔧 ChannelManager设置播放模式: " + mode);
        checkChannelStatus();
    }
    
    /**
     * The same clear as inside clearOnChannelSwitch, callable on its own without leaving any
     * channel.
     */
    public void clearForbiddenUids() {
        if (!mutedUids.isEmpty()) {
            Logger.info("PKV2-FIX: [ChannelManager] 🧹 房间切换-清空禁言列表: " + mutedUids);
            mutedUids.clear();
        } else {
            Logger.info("PKV2-FIX: [ChannelManager] 🧹 房间切换-禁言列表已为空");
        }
    }    
    
    /**
     * 设置预览音频状态
     * @param enabled 音频状态
     */
    public void setPreviewAudio(boolean enabled) {
        // Writes audioEnabled2, the flag getVideoEnabled returns; no SDK call and no event.
        this.audioEnabled2 = enabled;
        Logger.info("🔥 预览音频状态已更新: " + enabled);
    }
    
    /**
     * 处理强制离开：取出等待方并逐个完成
     * @param channelName 频道名
     */
    public final void processForceLeave(String channelName) {
        // The list is taken and nulled under forceLeaveLock and completed outside it, so a request
        // arriving afterwards starts a new list and issues its own SDK leave.
        List list = null;
        synchronized (forceLeaveLock) {
            if ("main".equals(channelName)) {
                list = mainPendingRequests;
                mainPendingRequests = null;
            } else {
                list = pendingSecondaryList;
                pendingSecondaryList = null;
            }
        }
        if (list != null) {
            Logger.info("PKV2-I: [ForceLeave] " + channelName + " 频道 SDK 退出完成，等待方: " + list);
            for (Object p : list) {
                // Elements are request ids added by forceLeave, unboxed here and each completed
                // with "sdk" for this channel.
                int uid = (int) p;
                completeForceLeave(uid, channelName, "sdk");
            }
        }
    }
    
    /**
     * 设置预览视频状态
     * @param enabled 视频状态
     */
    public void setPreviewVideo(boolean enabled) {
        // Writes audioEnabled, the flag getAudioEnabled returns; no SDK call and no event.
        audioEnabled = enabled;
        Logger.info("🔥 预览视频状态已更新: " + enabled);
    }
    
    /**
     * 完全销毁ChannelManager，释放所有资源
     */
    public void destroyAll() {
        // Leaves both channels, clears channel and video state, destroys the engine and finally
        // resets initialized so a later initialize() can create a new engine. currentRoomId,
        // forceLeaving, playMode and the force-leave lists are not reset.
        Logger.info("PKV2-FD: [ChannelManager] === 开始完整资源清理 ===");
        
        try {
            // 1. 离开所有频道
            Logger.info("PKV2-FD: [ChannelManager] 1. 离开所有频道...");
            leaveSecondaryChannel();
            leaveMainChannel();
            
            // 2. 重置所有状态标志
            Logger.info("PKV2-FD: [ChannelManager] 2. 重置状态标志...");
            mainVideoSetup = false;
            joiningSecondary = false;
            remoteView = null;
            remoteUid = 0;  
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] mainVideoSetupSuccess = false（forceDestroyAll）");
            leaving = false;
            leavingSecondary = false;
            
            // 3. 清理频道信息
            mainChannel = null;
            secondaryChannel = null;
            secondaryConnection = null;
            
            // 4. 重置版本控制
            currentSeq = 0;
            // The sequence guard is disarmed so a new engine starts without an old cleanup
            // snapshot.
            cleanupSeq = 0;
            cleanupChannelId = "";
            
            // 5. 销毁RtcEngine
            Logger.info("PKV2-FD: [ChannelManager] 3. 销毁RtcEngine...");
            if (rtcEngine != null) {
                // RtcEngine.destroy() is the static SDK call that releases the engine; both
                // references are nulled so later calls take their not-initialized paths.
                io.agora.rtc2.RtcEngine.destroy();
                rtcEngine = null;
                engineEx = null;
                Logger.info("PKV2-FD: [ChannelManager] RtcEngine 已销毁");
            }
            
            // 6. 清理所有集合
            Logger.info("PKV2-FD: [ChannelManager] 4. 清理集合...");
            channelFlags.clear();
            
            Logger.info("PKV2-FD: [ChannelManager] 清空禁言用户列表: " + mutedUids);
            mutedUids.clear();
            
            // 7. 建议GC
            Logger.info("PKV2-FD: [ChannelManager] 5. 建议GC...");
            System.gc();
            
            Logger.info("PKV2-FD: [ChannelManager] === 资源清理完成 ===");
            
        } catch (Exception e) {
            Logger.exception("PKV2-FD: [ChannelManager] 清理异常: " + e.getMessage(), e);
        }
        
        // 设置initialized为false，允许重新初始化
        initialized.set(false);
        Logger.info("PKV2-FD: [ChannelManager] initialized 标志已重置");
    }
    
    /**
     * 设置本地视频预览
     */
    public final void setupLocalPreview() {
        try {
            Logger.info("PKV2-I: [Preview] 🎬 Setting up local video preview to UI");
            
            // 通过PlayerManager设置本地视频预览
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.error("PKV2-E: [Preview] PlayerManager not available for local preview setup");
                return;
            }
            
            Logger.info("PKV2-I: [Preview] 🎬 PlayerManager获取成功，调用setupLocalVideoForPreview");
            
            // Passes rtcEngine, possibly null, to PlayerManager, which does the local view
            // binding; exceptions are only logged.
            playerManager.startLocalPreview(rtcEngine);
            
            Logger.info("PKV2-I: [Preview] 🎬 Local video preview setup completed");
            
        } catch (Exception e) {
            Logger.exception("PKV2-E: [Preview] Exception setting up local video preview", e);
        }
    }
    
    /**
     * 设置预览音频开关
     * @param enable true为开启预览音频，false为关闭预览音频
     * @return 设置结果状态码，0表示成功，非0表示失败
     */
    public int enablePreviewAudio(boolean enable) {
        // audioEnabled2 is stored before the SDK call, so it holds the requested value even when
        // enableLocalAudio fails; the preview audio event is sent only on success. Returns 3
        // without an engine, 1 on exception, otherwise the SDK code.
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot control preview audio");
            return 3; // ERR_NOT_READY
        }
        
        try {
            Logger.info("PKV2-I: [Preview] 🎙️ 设置预览音频开关: " + (enable ? "开启" : "关闭"));
            
            // 保存预览音频状态
            this.audioEnabled2 = enable;
            Logger.info("PKV2-I: [Preview] 💾 预览音频状态已保存: " + this.audioEnabled2);
            
            // 设置本地音频开关
            int result = rtcEngine.enableLocalAudio(enable);
            
            Logger.info("PKV2-I: [Preview] 🎙️ 预览音频开关设置完成，结果: " + result + (result == 0 ? " (成功)" : " (失败)"));
            
            if (result == 0) {
                Logger.info("PKV2-I: [Preview] ✅ 预览音频开关设置成功: " + (enable ? "开启麦克风" : "关闭麦克风"));
                
                sendPreviewAudioState(enable);
            } else {
                Logger.error("PKV2-E: [Preview] ❌ 预览音频开关设置失败: " + result);
            }
            
            return result;
            
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 预览音频开关设置异常: " + e.getMessage());
            return 1; // ERR_FAILED
        }
    }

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
        PrivateChatController.resetCanvasFlag();

        // 在切换前台状态之前保存后台状态
        boolean wasInBackground = PlayerPlugin.isInBackground();
        // The background state is read before forceForeground() so the mode-7 branch below still
        // knows whether the app had been in the background.
        Logger.info("PKV2-FIX: [Preview] \uD83D\uDCCA \u4FDD\u5B58\u540E\u53F0\u72B6\u6001: wasInBackground=" + wasInBackground);

        PlayerPlugin.forceForeground();

        try {
            Logger.info("PKV2-I: [Preview] Starting local camera preview without joining channel");

            // 校验playMode：预期为LOCAL_PREVIEW(8)，PRIVATE_CHAT(7)时拒绝启动预览
            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    int currentMode = playerManager.getCurrentPlayMode();

                    // Mode 7 returns 0 at once without touching the canvas or the preview; any
                    // mode other than 7 and 8 continues with a warning, and an exception during
                    // this check is logged and ignored.
                    if (currentMode != 8) {
                        Logger.warn("PKV2-FIX: [Preview] \u26A0\uFE0F \u542F\u52A8\u9884\u89C8\u65F6playMode=" + currentMode + "\uFF0C\u671F\u671BLOCAL_PREVIEW(8)");

                        if (currentMode == 7) {
                            Logger.warn("PKV2-FIX: [Preview] \u26A0\uFE0F \u68C0\u6D4B\u5230\u79C1\u804A\u6A21\u5F0F(PRIVATE_CHAT=7)\uFF0C\u62D2\u7EDD\u542F\u52A8\u9884\u89C8\uFF0C\u907F\u514D\u6E05\u7A7A\u672C\u5730\u89C6\u9891");
                            // 此前在后台时恢复视频推流
                            if (wasInBackground) {
                                Logger.info("PKV2-FIX: [Preview] \uD83D\uDD04 \u68C0\u6D4B\u5230\u4E4B\u524D\u5728\u540E\u53F0(wasInBackground=true)\uFF0C\u6062\u590D\u89C6\u9891\u63A8\u6D41\uFF08\u9996\u6B21\u6743\u9650\u6388\u4E88\u573A\u666F\uFF09");
                                try {
                                    // Restores camera and microphone publishing without rebinding,
                                    // since starting a new preview in mode 7 would replace the
                                    // bound local view.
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
                // The old local canvas is removed before enabling video so the preview starts from
                // a clean binding; a failure here is ignored.
                rtcEngine.setupLocalVideo(null);
                Logger.info("PKV2-I: [Preview] ✅ 视频画布已清理");
            } catch (Exception e) {
                Logger.warn("PKV2-W: [Preview] 清理视频画布时异常（可忽略）: " + e.getMessage());
            }

            // 1. 启用视频模块
            int enableVideo = rtcEngine.enableVideo();
            // enableVideo and startPreview pass their non-zero SDK codes straight back to the
            // caller; setupLocalPreview only logs its own errors, so 0 is returned even if the
            // view binding failed.
            if (enableVideo != 0) {
                Logger.error("PKV2-E: [Preview] Failed to enable video: " + enableVideo);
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
        // Stays set until the next joinMainChannel, or joinSecondaryChannel in mode 6, so
        // secondary join successes arriving meanwhile are left. No forceLeaveCompleted event is
        // sent and waiting request lists are untouched.
        forceLeaving = true;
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
            // Both leaves are issued without checking joined state, then resetChannelState clears
            // local state at once instead of waiting for onLeaveChannel.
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
        // Returns 3 without an engine, the stopPreview code if that fails, skipping the mode-8
        // reset and the controller cleanup, and otherwise 0; the remaining steps only log their
        // exceptions.
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot stop preview");
            return 3;
        }

        try {
            Logger.info("PKV2-I: [Preview] Stopping local camera preview");

            resetCameraToFront();

            // 清理本地视频画布；若已被PrivateChatManager清理过，则跳过并重置标志
            try {
                // If PrivateChatController already cleared the canvas, the clear is skipped and
                // its flag reset so the next stop clears normally.
                if (PrivateChatController.isCanvasCleared()) {
                    Logger.info("PKV2-FIX: [Preview] \u23ED\uFE0F \u89C6\u9891\u753B\u5E03\u5DF2\u88ABPrivateChatManager\u6E05\u7406\uFF0C\u8DF3\u8FC7\u91CD\u590D\u6E05\u7406");
                    PrivateChatController.resetCanvasFlag();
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
            if (stopPreview != 0) {
                Logger.error("PKV2-E: [Preview] Failed to stop preview: " + stopPreview);
                return stopPreview;
            }

            // playMode为LOCAL_PREVIEW时重置相关状态
            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    int currentMode = playerManager.getCurrentPlayMode();
                    // Only for mode 8: the main slot view gets alpha 1 and VISIBLE, local streams
                    // are unmuted, publishing options are updated only if the main channel is
                    // joined, both preview flags go back to true and PlayerManager's mode becomes
                    // 0.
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
                        playerManager.setPlayMode2(0);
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
                // Runs in every mode once stopPreview succeeded.
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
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
        // Request id 0 takes the untracked path with no completion event. Other ids get a result
        // entry before any leave so completeForceLeave can record the results reported
        // synchronously below.
        if (requestId == 0) {
            forceLeaveAllChannels();
            return;
        }

        // 判断哪个频道需要退出：当前在频道中，或已有排队的离开请求
        boolean needLeaveMain = isMainChannelActive() || mainChannel != null || (mainPendingRequests != null);
        // needLeaveSecondary reads as pendingSecondaryList != null, or secondaryConnection != null
        // together with a joined or present secondaryChannel. Both flags are computed before
        // resetChannelState clears the channel objects.
        boolean needLeaveSecondary = pendingSecondaryList != null || secondaryConnection != null && (isSecondaryJoined() || secondaryChannel != null);

        synchronized (forceLeaveLock) {
            forceLeaveLock.put(requestId, new HashMap<>());
        }

        Logger.warn("PKV2-FIX: [ForceLeave] request=" + requestId + " main\u9700\u8981\u9000\u51fa=" + needLeaveMain + " secondary\u9700\u8981\u9000\u51fa=" + needLeaveSecondary);

        // 设置强制离开标志
        forceLeaving = true;

        // 清空pending的副频道加入请求
        if (pendingJoin != null) {
            pendingJoin = null;
        }

        // 清理远端视频资源
        cleanupRemoteVideos();

        // 主频道离开逻辑
        if (needLeaveMain) {
            // A request arriving while a main leave is already pending only joins the list; the
            // first request issues leaveChannel and every listed request waits for onLeaveChannel
            // to complete it with "sdk".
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
            // Even with nothing to leave, leaveChannel is still called and the request's main
            // result is "none" at once.
            if (rtcEngine != null) {
                rtcEngine.leaveChannel();
            }
            completeForceLeave(requestId, "main", "none");
        }

        // 副频道离开逻辑
        if (needLeaveSecondary && engineEx != null && secondaryConnection != null) {
            // The waiting path also needs engineEx and secondaryConnection; without them the
            // request's secondary result is "none" immediately even if needLeaveSecondary was
            // true.
            if (pendingSecondaryList != null) {
                pendingSecondaryList.add(requestId);
            } else {
                pendingSecondaryList = new ArrayList<>();
                pendingSecondaryList.add(requestId);
                // 调用SDK离开
                engineEx.leaveChannelEx(secondaryConnection);
            }
        } else {
            if (engineEx != null && secondaryConnection != null) {
                engineEx.leaveChannelEx(secondaryConnection);
            }
            // Example: request 7 with only the main channel joined gets secondary "none" here, and
            // its event waits for the main onLeaveChannel.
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

        // Exits without an SDK call for uid 0 or below, or when the secondary channel is not
        // joined. On success joiningSecondary becomes false, which stops the state-change
        // first-frame path for this channel.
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
            engineEx.setupRemoteVideoEx(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid), secondaryConnection);
            Logger.info("\u2705 \u526F\u9891\u9053\u8FDC\u7A0B\u89C6\u9891\u89E3\u7ED1\u6210\u529F");
            joiningSecondary = false;
        } catch (Exception e) {
            Logger.error("\u274C \u89E3\u7ED1\u526F\u9891\u9053\u8FDC\u7A0B\u89C6\u9891\u5931\u8D25", e);
        }
    }

    /**
     * 重置频道状态
     */
    public void resetChannelState() {
        // Local-only reset: no SDK leave is made, and currentRoomId, forceLeaving, mutedUids,
        // playMode and the force-leave lists keep their values.
        Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDD27 \u5F3A\u5236\u91CD\u7F6E\u9891\u9053\u72B6\u6001");
        mainChannel = null;
        mainConnection = null;
        secondaryChannel = null;
        secondaryConnection = null;
        joiningSecondary = false;
        mainVideoSetup = false;
        remoteView = null;
        remoteUid = 0;
        Logger.warn("\uD83D\uDEA8\uD83D\uDEA8\uD83D\uDEA8 [RTC-FIRSTFRAME] mainVideoSetupSuccess = false\uFF08reset/cleanupForRoomSwitch\uFF09");
        leaving = false;
        leavingSecondary = false;
        channelFlags.clear(); // 清空通道状态标记
        pendingJoin = null;
        Logger.info("PKV2-FIX: [ChannelManager] \u2705 \u9891\u9053\u72B6\u6001\u5DF2\u91CD\u7F6E");
    }

    // ========== 工具方法 ==========

    /**
     * 获取原因码描述
     */
    public final String describeChannelReason(int reason) {
        // Log label for audio state-change reasons in the main handler; unlisted codes print as
        // UNKNOWN with the number.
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
        // Log label for video states; onUserMuteVideo produces states 0 and 2 from this table.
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
        // Example: "123" gives 123; null, "" or "abc" give 0, and so does "99999999999", because
        // parseInt throws for a value beyond int range.
        try {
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
        // Only the listed negative SDK codes have names; the positive codes this class returns
        // itself, such as 1, 2, 3 or 7, all map to UNKNOWN_ERROR.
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
        // Returns null, not an empty string, when there is no main channel, unlike the event paths
        // that send "".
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
        // Likewise null when no secondary channel is set, including after a leave or reset.
        return secondaryChannel != null ? secondaryChannel.getChannelId() : null;
    }

    /**
     * 获取音频回退相关的原因码描述
     */
    public final String describeAudioFallbackReason(int reason) {
        // Same table as describeChannelReason plus codes 8 and 9; the handlers use it for video
        // state-change reasons.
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

    /** 日志用状态描述 */
    public final String describeState(int state) {
        // Same table as describeVideoState; the main handler uses it for audio states.
        switch (state) {
            case 0: return "STOPPED(0)";
            case 1: return "STARTING(1)";
            case 2: return "DECODING(2)";
            case 3: return "FROZEN(3)";
            case 4: return "FAILED(4)";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * 初始化
     */
    public int initialize(Context ctx, String appId) {
        // Returns 4 when tryInitialize() refuses, 1 if engine creation throws and 0 otherwise.
        // Context and appId are stored before creation is attempted.
        if (!tryInitialize()) {
            return 4;
        }

        this.context = ctx;
        this.appId = appId;

        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = ctx;
            config.mAppId = appId;
            // Main-channel callbacks arrive on eventHandler; eventHandler2 is passed only to
            // joinChannelEx for the secondary connection.
            config.mEventHandler = eventHandler;

            // SDK日志配置
            RtcEngineConfig.LogConfig logConfig = new RtcEngineConfig.LogConfig();
            logConfig.level = 4;
            config.mLogConfig = logConfig;

            rtcEngine = RtcEngine.create(config);

            // 获取Ex扩展引擎
            if (rtcEngine instanceof RtcEngineEx) {
                // Without RtcEngineEx, engineEx stays null and each secondary operation fails or
                // is skipped.
                engineEx = (RtcEngineEx) rtcEngine;
                Logger.info("🎯 成功获取RtcEngineEx扩展引擎");
            } else {
                Logger.warn("⚠️ 当前引擎不支持Ex扩展功能");
            }

            // 直播模式
            rtcEngine.setChannelProfile(
                io.agora.rtc2.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            Logger.info("📺 Channel profile set to LIVE_BROADCASTING");

            // 启用视频模块以接收远端视频
            rtcEngine.enableVideo();
            // Video and audio are enabled at the engine level so an audience member can receive
            // remote streams; what is published is decided per join through ChannelMediaOptions.
            Logger.info("🎬 Video module enabled for audience to receive remote video");

            // 启用音频接收
            rtcEngine.enableAudio();
            Logger.info("🎧 Audio module enabled for audience to receive remote audio");

            Logger.info("ChannelManager initialized with appId: " + appId);
            return 0;
        } catch (Exception e) {
            Logger.error("Failed to initialize RtcEngine", e);
            return 1;
        }
    }

    /**
     * 主频道是否已加入
     */
    public boolean isMainChannelActive() {
        // Needs both a ChannelInfo and its joined flag, which onJoinChannelSuccess and
        // onRejoinChannelSuccess set.
        return mainChannel != null && mainChannel.isJoined();
    }

    /**
     * 主视频是否已设置，且 View 与 uid 一致、View 可用
     */
    public boolean isVideoReady(TextureView view, int uid) {
        // Example: after binding uid 100 to view V, isVideoReady(V, 100) is true while V's surface
        // is available; isVideoReady(V, 200), another view or uid 0 all give false.
        return mainVideoSetup
                && view != null
                && remoteView == view
                && remoteUid == uid
                && uid > 0
                && view.isAvailable();
    }

    /** 视频是否启用 */
    public boolean getVideoEnabled() {
        // Returns audioEnabled2, set by setPreviewAudio and enablePreviewAudio.
        return audioEnabled2;
    }

    /** 音频是否启用 */
    public boolean getAudioEnabled() {
        // Returns audioEnabled, set by setPreviewVideo and setPreviewEnabled.
        return audioEnabled;
    }

    /**
     * 副频道是否已加入
     */
    public boolean isSecondaryJoined() {
        return secondaryChannel != null && secondaryChannel.isJoined();
    }

    /**
     * 加入主频道
     */
    public int joinMainChannel(
            String channelId,
            String token,
            int uid,
            ChannelInfo.ClientRole role
    ) {
        // 非 joinMainChannelWithMode 调用时重置模式参数
        if (!joinInProgress) {
            joinModeA = 0;
            joinModeB = 0;
        }

        // Returns 3 when not initialized and 2 for a null or empty channel id; the token is not
        // checked here.
        if (!isInitialized() || rtcEngine == null) {
            Logger.error("ChannelManager not initialized");
            return 3;
        }

        if (channelId == null || channelId.isEmpty()) {
            Logger.error("Invalid channel parameters");
            return 2;
        }

        try {
            // ========== 频道冲突检测与强制重置 ==========
            String existingSecondaryChannelId = getSecondaryChannelId();
            boolean secondaryJoined = isSecondaryJoined();

            // A new main channel equal to the current secondary channel, joined or still leaving,
            // forces a synchronous secondary teardown. All delayed tasks on mainHandler are
            // cancelled, including queued joins, pending binds and the join timeout, and
            // pendingJoin is dropped.
            if (existingSecondaryChannelId != null &&
                existingSecondaryChannelId.equals(channelId) &&
                (secondaryJoined || leavingSecondary)) {
                // 新主频道ID与当前副频道ID相同 → 强制立即重置副频道状态
                Logger.warn("PKV2-W: [ChannelManager] ⚠️ 检测到频道冲突！新主频道(" + channelId + ")与当前副频道相同");
                Logger.warn("PKV2-W: [ChannelManager]   - 副频道已加入: " + secondaryJoined);
                Logger.warn("PKV2-W: [ChannelManager]   - 副频道正在离开: " + leavingSecondary);
                Logger.info("PKV2-FIX: [ChannelManager] 🔄 频道冲突：立即强制重置副频道状态（不等待）");

                // 清除主线程 Handler 上的所有延迟任务
                if (mainHandler != null) {
                    mainHandler.removeCallbacksAndMessages(null);
                }
                pendingJoin = null;

                // 如果 secondaryConnection 存在，先同步清理
                if (secondaryConnection != null && engineEx != null) {
                    // leaveChannelEx is called without waiting for its callback, and the local
                    // secondary state is cleared right after.
                    Logger.info("PKV2-FIX: [ChannelManager] 🔥 同步调用leaveChannelEx清理副频道");
                    try {
                        engineEx.leaveChannelEx(secondaryConnection);
                    } catch (Exception e) {
                        Logger.warn("PKV2-FIX: [ChannelManager] leaveChannelEx异常: " + e.getMessage());
                    }
                }

                // 立即重置所有副频道相关状态
                secondaryConnection = null;
                if (secondaryChannel != null) {
                    secondaryChannel.leave(false);
                    secondaryChannel = null;
                }
                leavingSecondary = false;
                leavingChannel = null;
                channelFlags.remove("secondary");

                Logger.info("PKV2-FIX: [ChannelManager] ✅ 副频道状态已强制重置，继续加入主频道");
            }

            // 距上次离开主频道不足300ms时，先等待SDK完成清理
            long currentTime = System.currentTimeMillis();
            long timeSinceLastJoin = currentTime - lastJoinTime;
            // lastJoinTime is stamped by leaveMainChannel. Example: a leave 120 ms ago sleeps 180
            // ms; one 400 ms ago sleeps nothing.
            if (lastJoinTime > 0 && timeSinceLastJoin < 300) {
                long needWait = 300 - timeSinceLastJoin;
                Logger.warn("🔥🔥🔥 [2025-12-27修复] 距离上次leaveMainChannel仅" + timeSinceLastJoin + "ms，需等待" + needWait + "ms让SDK完成清理");
                try {
                    Thread.sleep(needWait);
                    Logger.info("🔥🔥🔥 等待完成，继续加入频道");
                } catch (InterruptedException e) {
                    Logger.warn("等待被中断: " + e.getMessage());
                }
            }

            // 私聊结束不足500ms时，额外等待
            long lastPrivateChatTime = PrivateChatController.getFrameTimestamp();
            if (lastPrivateChatTime > 0) {
                // currentTime was taken before the first sleep, so this wait is measured from the
                // same instant: a leave 120 ms ago and a private chat ending 200 ms ago sleep 180
                // ms and then 300 ms.
                long timeSinceChatEnd = currentTime - lastPrivateChatTime;
                if (timeSinceChatEnd < 500) {
                    long extraWait = 500 - timeSinceChatEnd;
                    Logger.warn("🔥🔥🔥 [2025-12-27修复] 私聊刚结束" + timeSinceChatEnd + "ms，需等待" + extraWait + "ms让SDK和UI完全清理");
                    try {
                        Thread.sleep(extraWait);
                        Logger.info("🔥🔥🔥 私聊清理等待完成，继续加入频道");
                    } catch (InterruptedException e) {
                        Logger.warn("等待被中断: " + e.getMessage());
                    }
                }
            }

            // 等待旧连接断开（最多300ms），直到连接状态为 DISCONNECTED(1)
            int currentConnState = rtcEngine.getConnectionState();
            // Polls every 30 ms for up to 300 ms until the connection state is 1 (DISCONNECTED),
            // then joins anyway. Every wait in this method uses Thread.sleep and blocks the
            // calling thread.
            if (currentConnState != 1) {
                Logger.warn("🔥🔥🔥 [2026-01-09修复] 检测到旧连接未完全断开，当前状态: " + currentConnState);
                Logger.warn("🔥🔥🔥 等待连接断开（最多300ms）...");
                int waitDuration = 0;
                int maxWaitDuration = 300;
                int checkInterval = 30;

                while (waitDuration < maxWaitDuration) {
                    currentConnState = rtcEngine.getConnectionState();
                    if (currentConnState == 1) {  // DISCONNECTED
                        Logger.info("🔥🔥🔥 ✅ 连接已断开，等待了 " + waitDuration + "ms");
                        break;
                    }
                    try {
                        Thread.sleep(checkInterval);
                        waitDuration += checkInterval;
                    } catch (InterruptedException e) {
                        Logger.warn("等待被中断: " + e.getMessage());
                        break;
                    }
                }

                if (currentConnState != 1) {
                    Logger.warn("🔥🔥🔥 ⚠️ 等待超时(300ms)，连接状态仍为: " + currentConnState + "，强制继续加入");
                }
            }

            // 离开标志残留时强制重置
            if (leaving) {
                // A flag left from an unfinished leave would otherwise make the next
                // leaveMainChannel return at once.
                Logger.warn("🔥🔥🔥 isLeavingMainChannel标志仍为true，强制重置");
                leaving = false;
            }

            // 已加入目标频道时直接返回，不创建新的 ChannelInfo 对象
            if (mainChannel != null && mainChannel.isJoined()) {
                String currentChannelId = mainChannel.getChannelId();
                // The same channel already joined returns 0 and keeps the existing ChannelInfo. A
                // different joined channel is left first and polled for about 200 ms, though
                // leaveMainChannel's guards may return without leaving.
                if (channelId.equals(currentChannelId)) {
                    Logger.info("PKV2-FIX: [ChannelManager] ✅ 已在目标频道，无需重新加入");
                    Logger.info("PKV2-FIX: [ChannelManager]   - 当前频道ID: " + currentChannelId);
                    Logger.info("PKV2-FIX: [ChannelManager]   - 目标频道ID: " + channelId);
                    Logger.info("PKV2-FIX: [ChannelManager]   - 已加入状态: true");
                    Logger.info("PKV2-FIX: [ChannelManager] 🛡️ 保护已成功的mainChannel对象，避免无条件创建新对象导致状态覆盖");
                    return 0;
                } else {
                    // 频道不同，先离开旧频道
                    Logger.warn("⚠️ 主频道已加入但频道ID不同（当前:" + currentChannelId + " 目标:" + channelId + "），先离开再加入");
                    leaveMainChannel();

                    // 最多等待约200ms，直到连接断开
                    int waited = 0;
                    while (waited < 200 && rtcEngine.getConnectionState() != 1) {
                        try {
                            Thread.sleep(30);
                            waited += 30;
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    Logger.info("🔥🔥🔥 leaveMainChannel后等待了 " + waited + "ms");
                }
            }

            // 重置主视频设置状态
            mainVideoSetup = false;
            // Video binding state is cleared before the new ChannelInfo is made, so isVideoReady
            // stays false until bindRemoteVideo succeeds for this channel.
            remoteView = null;
            remoteUid = 0;
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] mainVideoSetupSuccess = false（joinMainChannel开始）");
            Logger.warn("🚨   - channelId: " + channelId);

            // A null role becomes AUDIENCE. mainConnection records the channel and uid for
            // allowAudioRecoveryEx; the join itself goes through joinChannel without a connection.
            mainChannel = new ChannelInfo(
                channelId,
                token,
                uid,
                "main"
            );
            // 设置角色
            mainChannel.setRole(role != null ? role : ChannelInfo.ClientRole.AUDIENCE);

            // === 创建主频道连接对象 ===
            mainConnection = new RtcConnection();
            mainConnection.channelId = channelId;
            mainConnection.localUid = uid;
            Logger.info("🔥 创建mainConnection对象 - channelId: " + channelId + ", uid: " + uid);

            Logger.info("🎭 Setting main channel role: " + mainChannel.getRole());

            // 私聊模式（7、8）启用自动订阅，其他模式禁用
            PlayerManager playerManager = PlayerManager.getInstance();
            int currentMode = playerManager != null ? playerManager.getCurrentPlayMode() : 0;
            boolean isPrivateChatMode = (currentMode == 7 ||
                                        currentMode == 8);

            ChannelMediaOptions options = new ChannelMediaOptions();
            // Auto-subscribe is used only for modes 7 and 8; in other modes this class subscribes
            // explicitly through bindRemoteVideo, allowAudioRecovery and
            // refreshRemoteSubscriptions, which unmute specific uids.
            if (isPrivateChatMode) {
                // 私聊模式：启用自动订阅
                options.autoSubscribeAudio = true;
                options.autoSubscribeVideo = true;
                Logger.info("PKV2-FIX: [ChannelManager] 🎯 私聊模式，启用自动订阅");
            } else {
                // 直播/PK 模式：禁用自动订阅
                options.autoSubscribeAudio = false;
                options.autoSubscribeVideo = false;
                Logger.info("PKV2-FIX: [ChannelManager] 🎯 直播/PK模式，禁用自动订阅（性能优化）");
            }

            // 应用在后台时，主播不发布摄像头流，仅发布麦克风
            boolean appInBackground = PlayerPlugin.isInBackground();

            // A broadcaster joining while the app is in the background publishes only the
            // microphone; startLocalPreview's mode-7 branch and the private-chat join path later
            // turn camera publishing back on.
            if (role == ChannelInfo.ClientRole.BROADCASTER) {
                options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
                if (appInBackground) {
                    options.publishCameraTrack = false;
                    options.publishMicrophoneTrack = true;
                    Logger.info("🎭 Joining as BROADCASTER（私聊/打电话）🛡️ 应用在后台，不发布视频");
                } else {
                    options.publishCameraTrack = true;
                    options.publishMicrophoneTrack = true;
                    Logger.info("🎭 Joining as BROADCASTER（私聊/打电话）");
                }
            } else {
                // The audience path uses the SDK constants for role and low latency;
                // joinSecondaryChannel sets the same fields with numeric literals.
                options.clientRoleType = Constants.CLIENT_ROLE_AUDIENCE;
                options.audienceLatencyLevel = Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
                options.publishCameraTrack = false;
                options.publishMicrophoneTrack = false;
                Logger.info("🎭 Joining as AUDIENCE - 极速直播(LOW_LATENCY)");
            }

            Logger.info("🎬 ChannelMediaOptions configured - autoSubscribeVideo: " + options.autoSubscribeVideo);
            // === 保存房间信息 ===
            currentRoomId = channelId;
            // Saved before the join call so this channel's join-success callback matches
            // currentRoomId. Starting a join also ends any force-leave state and advances
            // currentSeq, the value leaveMainChannel's sequence guard compares.
            forceLeaving = false;  // 每次加入新房间重置强制离开标志
            Logger.info("🏠 [房间ID] 设置 currentRoomId: " + channelId + ", isForceLeaving=false");

            // === 递增主频道连接序列号 ===
            currentSeq++;
            Logger.info("🎯 [连接序列号] 递增主频道序列号: " + currentSeq + "，频道: " + channelId);

            // === 加入频道 ===
            int result = rtcEngine.joinChannel(token, channelId, uid, options);

            // === 加入被拒绝(-17)时，等待100ms后重试一次 ===
            if (result == -17) {  // ERR_JOIN_CHANNEL_REJECTED
                // Code -17 gets one retry after 100 ms with the same token and options; any other
                // non-zero code, or -17 again, drops mainChannel and is returned to the caller.
                Logger.warn("⚠️ 频道加入被拒绝(-17)，尝试重试...");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // 忽略中断
                }
                Logger.warn("⚠️ 重试前连接状态: " + rtcEngine.getConnectionState());
                result = rtcEngine.joinChannel(token, channelId, uid,  options);
                Logger.warn("⚠️ 重试结果: " + result);
            }

            // 0 means only that the request was accepted; mainChannel stays unjoined until
            // onJoinChannelSuccess. On failure currentRoomId and mainConnection keep the new
            // values.
            if (result == 0) {
                channelFlags.put("main", mainChannel);
                Logger.info("Joining main channel: " + channelId + " as " + mainChannel.getRole());
            } else if (result == -17) {
                Logger.error("⚠️ 频道加入被拒绝(-17)：ERR_JOIN_CHANNEL_REJECTED（重试后仍失败）");
                Logger.error("⚠️ 原因可能：旧连接未完全断开、token过期、或频道参数错误");
                Logger.error("⚠️ 当前连接状态: " + rtcEngine.getConnectionState());
                mainChannel = null;
            } else if (result != 0) {
                Logger.error("Failed to join main channel, error: " + result);
                mainChannel = null;
            }

            return result;
        } catch (Exception e) {
            Logger.error("Exception joining main channel", e);
            mainChannel = null;
            return 1;
        }
    }

    public int joinMainChannelWithMode(String channelId, String token, int uid, ChannelInfo.ClientRole role, int seqA, int seqB) {
        this.joinModeA = seqA;
        this.joinModeB = seqB;
        // The flag tells joinMainChannel to keep seqA and seqB; finally clears it even if the join
        // throws.
        joinInProgress = true;
        try {
            return joinMainChannel(channelId, token, uid, role);
        } finally {
            joinInProgress = false;
        }
    }


    /**
     * 加入副频道（PK模式）
     * 创建连接对象，通过joinChannelEx用同一个RtcEngine加入副频道
     * 
     * @param channelId 副频道ID
     * @param token 副频道token
     * @param agoraUid 副频道中使用的用户id
     * @param role 用户角色（为null时按观众处理）
     * @return 0表示成功，错误码表示失败
     */
    public int joinSecondaryChannel(String channelId, String token, int agoraUid, ChannelInfo.ClientRole role) {
        // 诊断日志，追踪PK频道加入问题
        Logger.log("PKV2-DIAG", "🔥🔥🔥 [DIAG-005] Native收到joinSecondaryChannel调用");
        Logger.log("PKV2-DIAG", "  - channelId: " + channelId);
        Logger.log("PKV2-DIAG", "  - uid: " + agoraUid);
        Logger.log("PKV2-DIAG", "  - isInitialized: " + isInitialized());
        Logger.log("PKV2-DIAG", "  - rtcEngine: " + (rtcEngine != null ? "存在" : "null"));
        
        // Returns 3 when not initialized and 2 for a missing channel id or a token that is null,
        // empty or whitespace only.
        if (!isInitialized() || rtcEngine == null) {
            Logger.error("ChannelManager not initialized");
            return 3;
        }
        
        if (channelId == null || channelId.isEmpty()) {
            Logger.error("❌ Secondary channel ID is null or empty");
            return 2;
        }
        
        if (token == null || token.trim().isEmpty()) {
            Logger.error("❌ Secondary channel token is null or empty");
            return 2;
        }
        
        Logger.info("🎯 === 开始加入副频道（PK模式，Ex接口）===");
        Logger.info("🎯 副频道ID: " + channelId);
        Logger.info("🎯 副用户ID: " + agoraUid);
        Logger.info("🎯 副Token: " + (token.length() > 12 ? token.substring(0, 12) + "..." : token));
        Logger.info("🎯 角色: " + (role != null ? role : "AUDIENCE"));
        Logger.info("🎯 isLeavingSecondaryChannel: " + leavingSecondary);
        
        // 如果正在离开副频道，设置等待标记，不要立即加入
        if (leavingSecondary) {
            // 检查副频道资源是否存在，如果不存在，说明已经被清理，直接重置状态继续
            if (secondaryChannel != null || secondaryConnection != null) {
                // 副频道资源还在，说明正在离开，设置等待标记
                Logger.warn("PKV2-FIX: [ChannelManager] ⏳ 副频道正在离开中，设置等待回调");
                Logger.warn("PKV2-FIX: [ChannelManager] ⏳ 等待离开完成后再加入频道: " + channelId);
                
                // Only one request is held, so a newer queued call replaces this one. Returns 0
                // without joining; the join runs later through processPendingJoin once the leave
                // completes or the one-second timeout forces it.
                pendingJoin = new PendingJoin(channelId, token, agoraUid, role);
                
                // 超时保护：如果1000ms内仍未离开完成，强制重置状态
                // 房间ID已切换时取消超时任务
                final String previousRoomId = currentRoomId; // 保存设置超时任务时的房间ID
                if (mainHandler != null) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The timeout does nothing if the room changed; otherwise, if still
                            // leaving, it clears the flags and calls onSecondaryChannelLeft, which
                            // replays the queued join.
                            if (!previousRoomId.equals(currentRoomId)) {
                                Logger.warn("PKV2-FIX: [ChannelManager] 🚫 超时任务被取消（房间已切换: " + previousRoomId + " → " + currentRoomId + "）");
                                return;
                            }
                            if (leavingSecondary) {
                                Logger.warn("PKV2-FIX: [ChannelManager] ⚠️ 等待离开超时(1s)，强制重置状态");
                                leavingSecondary = false;
                                leavingChannel = null;
                                onSecondaryChannelLeft();
                            }
                        }
                    }, 1000L);
                }
                return 0; // 返回成功，等待回调
            } else {
                // 副频道资源已清空，说明pending回调被removeCallbacks清除了
                Logger.warn("PKV2-FIX: [ChannelManager] 🔧🔧🔧 检测到isLeavingSecondaryChannel=true但副频道资源已清空！");
                Logger.warn("PKV2-FIX: [ChannelManager] 🔧 这可能是因为pending回调被removeCallbacksAndMessages清除了");
                Logger.info("PKV2-FIX: [ChannelManager] ✅ 强制重置isLeavingSecondaryChannel=false并继续加入");
                // leavingSecondary can stay true with no secondary resources, for example during
                // leaveSecondaryChannel's 300 ms reset window after a leave with nothing joined,
                // or when that reset was cancelled; the join then proceeds at once.
                leavingSecondary = false;
                leavingChannel = null;
                // 继续执行加入逻辑（不return）
            }
        }
        
        try {
            // 频道防重复 — 检查是否已在同一副频道
            if (secondaryChannel != null 
                    && channelId.equals(secondaryChannel.getChannelId())) {
                Logger.info("🔍🔍🔍 副频道重复加入检查:");
                Logger.info("  当前secondaryChannel: 存在");
                Logger.info("  channelId匹配: " + channelId);
                Logger.info("  secondaryChannel.isJoined(): " + secondaryChannel.isJoined());
                Logger.info("  secondaryConnection: " + (secondaryConnection != null ? "存在" : "null"));
                // The same channel id returns 0 whether or not the SDK has confirmed the join, so
                // repeating a request never creates a second connection; a different id leaves the
                // old secondary channel first.
                Logger.warn("🚫🚫🚫 跳过重复加入：副频道已在处理频道 " + channelId);
                Logger.warn("🚫 避免重复创建secondaryChannel和eventHandler");
                Logger.warn("🚫 避免EventHandler地址变化导致回调失效");
                
                return 0;
            } else if (secondaryChannel != null && !channelId.equals(secondaryChannel.getChannelId())) {
                // 副频道对象存在但ID不同 - 先离开
                Logger.warn("⚠️ 副频道已加入不同频道，先离开: " + secondaryChannel.getChannelId() + " -> " + channelId);
                // leaveSecondaryChannel may return without leaving under its guards; the secondary
                // fields are overwritten below either way.
                leaveSecondaryChannel();
                joiningSecondary = false;
            }
            
            // 重置joiningSecondary标志
            joiningSecondary = false;
            // RTMP_RTC(6)的主流是RTMP，不会经过joinMainChannel，加入副频道时在此重置强制离开标志
            if (playMode == 6) forceLeaving = false;
            
            // 创建连接对象（使用传入的UID）
            // 使用RtcConnection，配合Ex接口使用，实现同一个RtcEngine加入多个频道
            this.secondaryConnection = new RtcConnection();
            this.secondaryConnection.channelId = channelId;
            this.secondaryConnection.localUid = agoraUid;
            
            Logger.info("🎯 创建RtcConnection对象");
            Logger.info("🎯 Connection.channelId: " + this.secondaryConnection.channelId);
            Logger.info("🎯 Connection.localUid: " + this.secondaryConnection.localUid);
            
            this.secondaryChannel = new ChannelInfo(channelId, token, agoraUid, "secondary");
            
            // 根据role参数设置角色
            this.secondaryChannel.setRole(role != null ? role : ChannelInfo.ClientRole.AUDIENCE);
            
            // 关联connection对象到secondaryChannel
            this.secondaryChannel.setConnection(this.secondaryConnection);
            
            // 设置频道媒体选项（副频道不自动订阅）
            ChannelMediaOptions options = new ChannelMediaOptions();
            // Nothing is auto-subscribed; the opponent's video and audio are unmuted explicitly in
            // bindRemoteVideo through muteRemoteVideoStreamEx and allowAudioRecoveryEx.
            options.autoSubscribeAudio = false; // 副频道不自动订阅音频
            options.autoSubscribeVideo = false; // 副频道不自动订阅视频
            
            // 根据角色设置发布权限：副频道主播可以发布媒体流
            if (this.secondaryChannel.getRole() == ChannelInfo.ClientRole.BROADCASTER) {
                // 主播：可以发布媒体流
                options.clientRoleType = 1;
                options.publishCameraTrack = true;
                options.publishMicrophoneTrack = true;
                Logger.info("🎭 副频道加入角色: BROADCASTER");
            } else {
                // 观众：不发布媒体流，使用低延迟观众模式
                options.clientRoleType = 2;
                options.audienceLatencyLevel = 1; // LOW_LATENCY - 极速直播
                options.publishCameraTrack = false;
                options.publishMicrophoneTrack = false;
                Logger.info("🎭 副频道加入角色: AUDIENCE - 极速直播(LOW_LATENCY)");
            }
            
            Logger.info("🎯 使用joinChannelEx扩展接口");
            Logger.info("🎯 自动订阅音视频: true");
            
            // 将新创建的ChannelInfo注册到频道表
            this.channelFlags.put("secondary", this.secondaryChannel);
            
            // 副频道加入前先设为非活跃
            this.secondaryChannel.setActive(false);
            
            // 使用joinChannelEx加入副频道
            RtcEngineEx engineEx = this.engineEx;
            // Without engineEx the new objects are rolled back and 7 is returned; the same
            // rollback happens for a non-zero joinChannelEx code and for an exception, which
            // returns 1.
            if (engineEx == null) {
                Logger.error("❌ RtcEngineEx不可用，无法加入副频道");
                this.secondaryChannel = null;
                this.secondaryConnection = null;
                this.channelFlags.remove("secondary");
                return 7;
            }
            
            // eventHandler2 receives every callback for this connection.
            int joinResult = engineEx.joinChannelEx(token, this.secondaryConnection, options, this.eventHandler2);
            if (joinResult == 0) {
                Logger.info("✅ 副频道joinChannelEx命令发送成功");
                Logger.info("✅ 频道: " + channelId + ", 角色: " + this.secondaryChannel.getRole());
                Logger.info("✅ 使用单引擎joinChannelEx接口");
                Logger.info("✅ 等待onJoinChannelSuccess回调...");
                
                // 50ms后在主线程setupRemoteVideo，确保SDK状态稳定
                Logger.info("🔥 [方案E] 准备立即setupRemoteVideo（50ms后，确保SDK状态稳定）");
                // 50 ms after the request, bindSecondaryVideoNow binds the sub slot's view,
                // reading PlayerManager's secondary target at run time. This bind is scheduled
                // without waiting for onJoinChannelSuccess, which schedules its own binds, and
                // without a room-id check.
                if (mainHandler != null) {
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            bindSecondaryVideoNow(channelId, PlayerManager.getInstance().getDstTargetRemoteUid2());
                        }
                    }, 50);
                } else {
                    // 备用方案：如果mainHandler为null，直接使用Handler
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            bindSecondaryVideoNow(channelId, PlayerManager.getInstance().getDstTargetRemoteUid2());
                        }
                    }, 50);
                }
                
            } else {
                Logger.error("❌ 副频道joinChannelEx失败");
                Logger.error("❌ 错误码: " + joinResult + " (" + describeErrorCode(joinResult) + ")");
                Logger.error("❌ 频道: " + channelId);
                Logger.error("❌ 这通常表示token/权限问题");

                this.secondaryChannel = null;
                this.secondaryConnection = null;
                this.channelFlags.remove("secondary");
            }
            
            return joinResult;
            
        } catch (Exception e) {
            Logger.exception("❌ 使用joinChannelEx加入副频道异常", e);
            Logger.error("❌ 频道: " + channelId + ", UID: " + agoraUid);
            this.secondaryChannel = null;
            this.secondaryConnection = null;
            this.channelFlags.remove("secondary");
            return 1;
        }
    }
    
    
    /**
     * 离开主频道
     * 
     * 添加重复调用保护，避免频繁离开/加入；私聊场景不受500ms保护限制
     * 
     * @return 0表示成功，错误码表示失败
     */
    public int leaveMainChannel() {
        // Returns 0 without leaving when a leave is running or, outside modes 7 and 8, when the
        // last committed leave was under 500 ms ago. Example: calls at t=1000 and t=1300 in mode 3
        // leave once; in mode 7 both proceed.
        Logger.info("🎯 === 尝试离开主频道 ===");
        
        long currentTime = System.currentTimeMillis();
        
        // 如果正在离开，直接返回成功（避免重复调用）
        if (leaving) {
            Logger.warn("🎯 ⚠️ 正在离开主频道中，忽略重复调用");
            return 0; // 返回成功，避免报错
        }
        
        // 获取是否为私聊场景（不受防重复影响）
        boolean isPrivateChat = false;
        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null) {
            int playMode = pm.getCurrentPlayMode();
            // 播放模式7、8为私聊场景
            isPrivateChat = (playMode == 7 || playMode == 8);
        }
        
        // 时间判断，避免重复调用；私聊场景豁免，允许立即清理
        if (!isPrivateChat && currentTime - lastJoinTime < 500L) { // 500ms时间窗口
            Logger.warn("🎯 ⚠️ 距离上次离开主频道不足500ms，忽略重复调用");
            return 0; // 返回成功，避免报错
        }
        
        if (isPrivateChat) {
            Logger.info("🎯 私聊场景豁免防重复保护，允许立即清理");
        }
        
        // leaving and lastJoinTime are set before the engine check, so a call with no engine still
        // starts the 500 ms window for the next non-private call, and returns 0.
        leaving = true;
        lastJoinTime = currentTime; // 更新时间戳
        
        if (rtcEngine == null) {
            Logger.warn("🎯 主频道离开失败：RTC engine未初始化");
            leaving = false; // 移除防重复保护
            return 0; // 返回成功，避免报错
        }
        
        Logger.info("🎯 主频道状态: " + (mainChannel != null ? "存在" : "null") + 
                ", 已加入: " + (mainChannel != null && mainChannel.isJoined()));
        
        // 序列号保护：检查序列号，判断是否要跳过离开
        String targetChannelId = (mainChannel != null && mainChannel.getChannelId() != null) 
            ? mainChannel.getChannelId() : "";
        
        // cleanupSeq is non-zero only after logCleanupTarget. If a join has since advanced
        // currentSeq and this channel is not the recorded one, or none was recorded, the leave is
        // skipped to keep the newer connection, but the listener still gets "main" so the switch
        // flow continues.
        if (cleanupSeq > 0) {
            Logger.info("🔍 [副频道诊断] 序列号保护检查:");
            Logger.info("🔍   - 清理目标序列号: " + cleanupSeq);
            Logger.info("🔍   - 当前序列号: " + currentSeq);
            Logger.info("🔍   - 当前频道ID: " + targetChannelId);
            Logger.info("🔍   - 当前房间ID: " + currentRoomId);
            Logger.info("🔍   - 目标频道ID（来自mainChannel）: " + (mainChannel != null ? mainChannel.getChannelId() : "null"));
            
            if (currentSeq > cleanupSeq) {
                // 序列号增加且当前频道不是清理目标 = 新频道连接，跳过离开
                if (cleanupChannelId.isEmpty() || !targetChannelId.equals(cleanupChannelId)) {
                    Logger.warn("🎯 🛡️ [连接序列号] 检测到新的频道连接，跳过离开操作！");
                    Logger.warn("🎯 🛡️   - 清理目标频道ID: " + cleanupChannelId);
                    Logger.warn("🎯 🛡️   - 当前频道ID: " + targetChannelId);
                    Logger.warn("🎯 🛡️   - 清理目标序列号: " + cleanupSeq);
                    Logger.warn("🎯 🛡️   - 当前序列号: " + currentSeq);
                    Logger.warn("🎯 🛡️   - 原因：新房间已经加入成功（序列号更大），不能断开新连接");
                    // The skip path resets cleanupSeq so the next leave is not checked against the
                    // old snapshot; mainChannel is kept.
                    leaving = false;
                    cleanupSeq = 0;  // 重置
                    cleanupChannelId = "";
                    // 仍然触发listener通知，让清理流程继续
                    if (leaveListener != null && mainHandler != null) {
                        Logger.warn("🎯 🛡️ [连接序列号] 跳过离开但仍触发回调，让清理流程继续");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (leaveListener != null) {
                                    leaveListener.onChannelLeft("main");
                                    Logger.info("🎯 🛡️ ✅ 已触发主频道离开完成回调（跳过离开场景）");
                                }
                            }
                        });
                    }
                    return 0;
                }
                // The recorded channel is left despite the newer sequence.
                Logger.warn("🎯 🧹 [连接序列号] 当前频道是清理目标，必须离开（可能是PK导致序列号递增）");
                Logger.warn("🎯 🧹   - 清理目标频道ID: " + cleanupChannelId);
                Logger.warn("🎯 🧹   - 当前频道ID: " + targetChannelId);
                Logger.warn("🎯 🧹   - 清理目标序列号: " + cleanupSeq);
                Logger.warn("🎯 🧹   - 当前序列号: " + currentSeq);
                Logger.warn("🎯 🧹   - 原因：序列号虽然递增（可能是PK），但仍要离开目标频道");
                // 不return，继续执行正常离开操作
            } else {
                Logger.info("🎯 [连接序列号] 序列号匹配（目标=" + cleanupSeq + "，当前=" + currentSeq + "），继续执行离开操作");
            }
        } else {
            // cleanupSeq=0，说明不是来自cleanupForRoomSwitch的调用，继续离开操作
            Logger.info("🎯 [连接序列号] 清理目标序列号为0，非cleanupForRoomSwitch调用，继续执行离开操作");
        }
        
        // 记录离开前是否已加入
        boolean wasJoined = mainChannel != null && mainChannel.isJoined();
        
        try {
            Logger.info("🧹 清理主频道所有远程视频流，防止残留视频流渲染");
            // Remote views are unbound and all remote audio muted before leaveChannel so nothing
            // of the old room renders or plays during teardown.
            cleanupRemoteVideos();
            
            // 先静音主频道RTC音频，防止快速滑动时声音残留
            Logger.info("PKV2-FIX: 🔇 先静音主频道RTC音频（防止快速滑动时声音残留）");
            if (rtcEngine != null) {
                rtcEngine.muteAllRemoteAudioStreams(true);
                Logger.info("PKV2-FIX: 🔇 主频道连接已静音");
            }
            
            Logger.info("🎯 调用rtcEngine.leaveChannel()");
            int result = rtcEngine.leaveChannel();
            
            // The delayed "main" notification is posted only if the channel was joined and
            // leaveChannel returned 0; it comes in addition to the SDK's onLeaveChannel, so the
            // listener may receive "main" twice.
            if (result == 0) {
                Logger.info("🎯 ✅ 成功离开主频道");

                // 离开成功后手动触发离开完成回调，防止回调丢失
                if (wasJoined && leaveListener != null && mainHandler != null) {
                    Logger.info("🔥 手动触发主频道离开完成回调（防止回调丢失）");
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (leaveListener != null) {
                                leaveListener.onChannelLeft("main");
                            }
                        }
                    }, 100); // 延迟100ms
                }
            } else {
                Logger.warn("🎯 ❌ 离开主频道失败，错误码: " + result + "，但已清理频道信息");
            }
            
            // 无论成功失败都清理本地状态，确保能重新加入
            if (mainChannel != null) {
                // Local state is cleared whatever leaveChannel returned, so a failed leave does
                // not block a later join; the sequence snapshot is cleared with it.
                mainChannel.setActive(false);
                channelFlags.remove("main");
            }
            mainChannel = null;
            leaving = false; // 重置标志
            
            // 重置清理目标序列号
            cleanupSeq = 0;
            cleanupChannelId = "";
            
            // Returns the SDK code; the exception path returns 1 after the same cleanup.
            return result;
            
        } catch (Exception e) {
            Logger.exception("Exception leaving main channel", e);
            // 即使异常也清理状态
            if (mainChannel != null) {
                channelFlags.remove("main");
            }
            mainChannel = null;
            leaving = false; // 重置标志
            
            // 重置清理目标序列号
            cleanupSeq = 0;
            cleanupChannelId = "";
            
            return 1;
        }
    }
    

    /**
     * 远程音频静音
     * 根据操作类型和Channel模式选择RTC接口，同时支持RTMP静音
     *
     * @param uid 目标用户ID
     * @param muted 是否静音
     * @return int 3=RtcEngine未初始化, 1=未知模式或异常, 其余为RTC操作结果（RTMP操作视为0）
     */
    public int muteRemoteAudio(int uid, boolean muted) {
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [ChannelManager] RtcEngine not initialized, cannot mute remote audio");
            return 3;
        }

        // Returns 3 without an engine; an unmute during a game returns 0 without any change, not
        // even to mutedUids. Otherwise the route is chosen from playMode via PlayMode.fromCode.
        try {
            Logger.info("PKV2-I: [ChannelManager] 静音远程用户音频 - UID: " + uid + ", Muted: " + muted + ", PlayMode: " + playMode);

            // 游戏中拒绝取消静音
            if (!muted && PlayerManager.getInstance().isInGame()) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🎮🔇 拒绝取消静音请求(游戏中) - UID: " + uid + ", 来源: muteRemoteAudioStream(Flutter调用)");
                return 0; // 返回成功但不执行实际操作
            }

            // 根据操作类型和Channel模式选择RTC接口
            int rtcResult = 3;
            PlayMode currentMode = PlayMode.fromCode(playMode);

            switch (currentMode) {
                case SINGLE_RTC:
                    // 单RTC模式：直接使用main-rtc接口
                    rtcResult = rtcEngine.muteRemoteAudioStream(uid, muted);
                    break;

                case RTC_RTC:
                    // 双RTC模式：根据UID选择主频道或副频道
                    PlayerManager rtcRtcPlayerManager = PlayerManager.getInstance();
                    int currentSessionMode = (rtcRtcPlayerManager != null) ? rtcRtcPlayerManager.getSessionMode() : 0;
                    int dstTargetRemoteUid2 = (rtcRtcPlayerManager != null) ? rtcRtcPlayerManager.getDstTargetRemoteUid2() : 0;

                    Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式音频控制 - uid: " + uid +
                        ", 主频道目标: " + currentSessionMode + ", 副频道目标: " + dstTargetRemoteUid2);

                    // In RTC_RTC the main target goes to the main engine, the PK target to the
                    // secondary connection, and an unknown uid to both, returning the secondary
                    // result. If the PK target has no secondary connection, rtcResult stays 3.
                    if (uid == currentSessionMode) {
                        // 主频道主播：使用RTC接口
                        if (rtcEngine != null) {
                            rtcResult = rtcEngine.muteRemoteAudioStream(uid, muted);
                            Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式 - 主频道主播音频，UID: " + uid + ", muted: " + muted + ", 结果: " + rtcResult);
                        } else if (rtcEngine != null) {
                            rtcResult = rtcEngine.muteRemoteAudioStream(uid, muted);
                            Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式 - 主频道主播音频(fallback)，UID: " + uid + ", muted: " + muted + ", 结果: " + rtcResult);
                        } else {
                            rtcResult = 0;
                        }
                    } else if (uid == dstTargetRemoteUid2) {
                        // 副频道主播：使用RTC接口
                        if (secondaryConnection != null && engineEx != null) {
                            rtcResult = engineEx.muteRemoteAudioStreamEx(uid, muted, secondaryConnection);
                            Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式 - 副频道主播音频，UID: " + uid + ", muted: " + muted + ", 结果: " + rtcResult);
                        } else {
                            Logger.warn("PKV2-W: [ChannelManager] RTC_RTC模式 - 副频道连接未初始化，无法操作");
                        }
                    } else {
                        // 不匹配任何目标，可能都尝试一下
                        Logger.warn("PKV2-W: [ChannelManager] RTC_RTC模式 - UID " + uid + " 不匹配任何目标，在两个频道都操作");

                        // 尝试副频道
                        if (secondaryConnection != null && engineEx != null) {
                            rtcResult = engineEx.muteRemoteAudioStreamEx(uid, muted, secondaryConnection);
                        } else {
                            rtcResult = 0;
                        }

                        // 同时尝试主频道（如果rtcEngine可用）
                        if (rtcEngine != null) {
                            int resultSub = rtcEngine.muteRemoteAudioStream(uid, muted);
                            Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式 - 未知UID主频道操作，结果: " + resultSub);
                        }
                    }
                    break;

                case RTC_RTMP:
                    // RTC+RTMP模式：根据UID和playMode同时支持RTC和RTMP
                    PlayerManager playerManager = PlayerManager.getInstance();
                    int targetSessionMode = (playerManager != null) ? playerManager.getSessionMode() : 0;

                    Logger.info("PKV2-I: [ChannelManager] RTC_RTMP模式音频控制 - uid: " + uid + ", 主频道(RTC)目标: " + targetSessionMode + ", muted: " + muted);

                    // RTC_RTMP: only a non-zero main target matching uid uses the RTC engine;
                    // every other uid is treated as an RTMP stream through muteRtmpStream, with
                    // result 0.
                    if (uid == targetSessionMode && targetSessionMode != 0) {
                        // 主频道RTC主播：使用RTC接口
                        if (rtcEngine != null) {
                            rtcResult = rtcEngine.muteRemoteAudioStream(uid, muted);
                            Logger.info("PKV2-I: [ChannelManager] RTC_RTMP模式 - 主频道RTC主播音频，UID: " + uid + ", muted: " + muted + ", 结果: " + rtcResult);
                        } else {
                            rtcResult = 0;
                        }
                    } else {
                        // 副频道RTMP主播：使用RTMP静音接口
                        Logger.info("PKV2-I: [ChannelManager] RTC_RTMP模式 - 副频道RTMP主播音频，UID: " + uid + ", muted: " + muted);
                        if (playerManager != null) {
                            playerManager.muteRtmpStream(muted, uid);
                        }
                        rtcResult = 0; // RTMP模式下RTC结果为0（不适用）
                    }
                    break;

                case RTMP_RTC:
                    // RTMP+RTC模式：根据UID和playMode同时支持RTMP和RTC
                    PlayerManager rtmpRtcPlayerManager = PlayerManager.getInstance();
                    int mainRtmpMode = (rtmpRtcPlayerManager != null) ? rtmpRtcPlayerManager.getSessionMode() : 0;

                    Logger.info("PKV2-I: [ChannelManager] RTMP_RTC模式音频控制 - uid: " + uid + ", 主频道(RTMP)目标: " + mainRtmpMode + ", muted: " + muted);

                    // RTMP_RTC mirrors that: a matching main target is muted on the RTMP stream,
                    // others on the secondary connection, or on the main engine when no secondary
                    // connection exists.
                    if (uid == mainRtmpMode && mainRtmpMode != 0) {
                        // 主频道RTMP主播：使用RTMP静音
                        Logger.info("PKV2-I: [ChannelManager] RTMP_RTC模式 - 主频道RTMP主播音频，UID: " + uid + ", muted: " + muted);
                        if (rtmpRtcPlayerManager != null) {
                            rtmpRtcPlayerManager.muteRtmpStream(muted, uid);
                        }
                        rtcResult = 0; // RTMP模式下RTC结果为0（不适用）
                    } else {
                        // 副频道RTC主播：使用RTC接口
                        if (secondaryConnection != null && engineEx != null) {
                            rtcResult = engineEx.muteRemoteAudioStreamEx(uid, muted, secondaryConnection);
                            Logger.info("PKV2-I: [ChannelManager] RTMP_RTC模式 - 副频道RTC主播音频，UID: " + uid + ", muted: " + muted + ", 结果: " + rtcResult);
                        } else if (rtcEngine != null) {
                            // 如果副频道连接未初始化，使用普通接口
                            rtcResult = rtcEngine.muteRemoteAudioStream(uid, muted);
                            Logger.warn("PKV2-W: [ChannelManager] RTMP_RTC模式 - 副频道连接未初始化，使用普通接口");
                        } else {
                            rtcResult = 0;
                        }
                    }
                    break;

                case RTMP_RTMP:
                    // RTMP+RTMP模式：根据UID静音对应RTMP流
                    Logger.info("PKV2-I: [ChannelManager] RTMP_RTMP模式 - 根据UID静音对应RTMP，UID: " + uid);
                    PlayerManager playerManagerRtmp = PlayerManager.getInstance();
                    playerManagerRtmp.muteRtmpStream(muted, uid);
                    rtcResult = 0; // RTMP模式下RTC结果为0（不适用）
                    break;

                case SINGLE_RTMP:
                    // RTMP模式：需要通过playerManager处理
                    Logger.info("PKV2-I: [ChannelManager] SINGLE_RTMP模式 - 由播放器层处理");
                    // RTMP静音操作通过Player层处理
                    PlayerManager.getInstance().refreshLayout(muted);
                    // SINGLE_RTMP hands the flag to refreshLayout with no uid, and the result is
                    // 0.
                    rtcResult = 0; // RTMP模式下RTC结果为0（不适用）
                    break;

                case PRIVATE_CHAT:
                    // 私密聊天模式：使用主RTC接口
                    rtcResult = rtcEngine.muteRemoteAudioStream(uid, muted);
                    break;

                default:
                    Logger.warn("PKV2-W: [ChannelManager] 未知播放模式: " + currentMode);
                    // An unknown mode returns 1 but still records the uid below.
                    rtcResult = 1;
                    break;
            }

            // 记录静音状态（无论RTC和RTMP的结果如何）
            if (muted) {
                // mutedUids is updated whatever the route returned. Example: muting uid 200 in
                // RTC_RTC with no secondary connection returns 3, yet 200 is recorded, so
                // allowAudioRecovery refuses it until muteRemoteAudio(200, false), a main-channel
                // bindRemoteVideo for 200 or a room switch.
                mutedUids.add(uid);
                Logger.info("PKV2-I: [ChannelManager] 🔇 添加到禁言列表（无论RTC结果）- UID: " + uid + ", 当前禁言列表: " + mutedUids);
            } else {
                mutedUids.remove(uid);
                Logger.info("PKV2-I: [ChannelManager] 🔊 从禁言列表移除（无论RTC结果）- UID: " + uid + ", 当前禁言列表: " + mutedUids);
            }

            // 返回RTC结果
            if (rtcResult == 0) { // RTC成功
                Logger.info("PKV2-I: [ChannelManager] ✅ 音频静音RTC操作成功 - UID: " + uid + ", Muted: " + muted);
                return 0;
            } else { // RTC失败
                Logger.warn("PKV2-W: [ChannelManager] ⚠️ 音频静音RTC操作失败: " + rtcResult + ", 但禁言状态已记录");
                return rtcResult;
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [ChannelManager] 远程音频静音设置异常: " + e.getMessage());
            return 1;
        }
    }

    /**
     * 发送预览音频状态事件
     * @param enabled 音频是否启用
     */
    public final void sendPreviewAudioState(boolean enabled) {
        try {
            if (settings != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("isEnabled", enabled);
                data.put("mode", "preview");
                data.put("timestamp", System.currentTimeMillis());

                // Payload is isEnabled, mode "preview" and a timestamp; sent only when settings is
                // non-null, and errors are logged.
                settings.dispatchEvent("onPreviewAudioStateChanged", data);
                Logger.info("PKV2-I: [Preview] 📡 已派发预览音频状态变化事件: " + enabled);
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 派发预览音频状态事件失败: " + e.getMessage());
        }
    }

    /**
     * 发送预览视频状态事件
     * @param enabled 视频是否启用
     */
    public final void sendPreviewVideoState(boolean enabled) {
        try {
            if (settings != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("isEnabled", enabled);
                data.put("mode", "preview");
                data.put("timestamp", System.currentTimeMillis());

                // Same payload as the audio event, under the video event name; called by
                // setPreviewEnabled on success.
                settings.dispatchEvent("onPreviewVideoStateChanged", data);
                Logger.info("PKV2-I: [Preview] 📡 已派发预览视频状态变化事件: " + enabled);
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 派发预览视频状态事件失败: " + e.getMessage());
        }
    }

    /**
     * 副频道离开完成回调
     * 统一处理副频道离开完成后的所有必要操作
     */
    public final void onSecondaryChannelLeft() {
        // 清除离开状态标志
        Logger.info("PKV2-FIX: [ChannelManager] 🔓 副频道离开完成，清除isLeavingSecondaryChannel标志");
        // Reached from a completed leave, the leave exception path, the join timeout and the
        // delayed reset in leaveSecondaryChannel; clearing both flags here lets processPendingJoin
        // replay a queued join.
        leavingSecondary = false;
        leavingChannel = null;

        // 同时清除自动加入状态标志，确保可以立即重新加入
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null) {
            playerManager.resetJoiningSecondaryFlag();
            Logger.info("🔓 副频道离开完成，同时重置isJoiningSecondaryChannel标志");
        }

        processPendingJoin();
    }

    /**
     * 检查频道状态
     */
    public final void checkChannelStatus() {
        // Only logs the expected channel state for the mode and never joins or leaves anything:
        // modes 1 and 7 check main, 3 checks both, 4 and 6 check main, and 2, 5 and 8 check
        // nothing. Mode 0 is skipped.
        if (playMode == 0) {
            Logger.debug("播放模式未设置，跳过频道检查");
            return;
        }

        switch (playMode) {
            case 1: // SINGLE - 单频道模式
            case 7: // 其他单频道相关模式
                if (!isMainChannelActive()) {
                    Logger.warn("🔍 [Mode " + playMode + "] Main RTC channel not joined");
                } else {
                    Logger.debug("🔍 [Mode " + playMode + "] Single RTC channel status OK");
                }
                // RTC单频道模式不需要检查RTMP
                break;

            case 2: // RTMP_SINGLE - 纯RTMP模式
            case 5: // RTMP_RTMP - 双RTMP模式
                // RTMP模式不检查RTC频道
                Logger.debug("🔍 [Mode " + playMode + "] 纯RTMP模式，不检查RTC频道");
                break;

            case 3: // RTC_RTC - 双rtc频道
                if (!isMainChannelActive()) {
                    Logger.warn("🔍 [Mode 1] Main RTC channel not joined");
                }
                if (!isSecondaryJoined()) {
                    Logger.warn("🔍 [Mode 1] Secondary RTC channel not joined");
                }
                break;

            case 4: // RTC_RTMP - rtc+rtmp旁路模式
                if (!isMainChannelActive()) {
                    Logger.warn("🔍 [Mode 2] RTC main channel not joined");
                }
                // RTMP部分由RtmpPlayerWrapper管理
                Logger.debug("🔍 [Mode 2] RTMP部分由RtmpPlayerWrapper管理");
                break;

            case 6: // RTMP_RTC - rtmp+rtc旁路模式
                if (!isMainChannelActive()) {
                    Logger.warn("🔍 [Mode 6] RTMP+RTC主频道未加入");
                } else {
                    Logger.debug("🔍 [Mode 6] RTMP+RTC主频道状态正常");
                }
                // RTMP部分由RtmpPlayerWrapper管理
                Logger.debug("🔍 [Mode 6] RTMP部分由RtmpPlayerWrapper管理");
                break;

            case 8: // SINGLE_PREVIEW - 本地预览模式
                // 预览模式不需要检查频道状态
                Logger.debug("🔍 [Mode " + playMode + "] 本地预览模式，跳过频道检查");
                break;

            default:
                Logger.warn("🔍 未知播放模式: " + playMode + "，跳过频道检查");
                break;
        }
    }

    /**
     * 重新绑定副频道远程视频
     *
     * @param textureView 预分配的TextureView
     * @param targetUid 目标用户UID
     */
    public void rebindRemoteVideo(TextureView textureView, int targetUid) {
        Logger.info("🔥 === 重新绑定副频道远程视频 ===");
        Logger.info("🔥 TargetUid: " + targetUid);
        Logger.info("🔥 TextureView: " + (textureView != null ? Integer.toHexString(textureView.hashCode()) : "null"));

        // 验证TextureView状态
        if (textureView == null) {
            Logger.warn("⚠️ TextureView为空，无法重新绑定");
            return;
        }

        // Unlike bindRemoteVideo, this refuses a surface that is not yet available, and also
        // requires a joined secondary channel and a positive uid.
        if (!textureView.isAvailable()) {
            Logger.warn("⚠️ TextureView Surface未准备好，无法重新绑定");
            return;
        }

        // 验证副频道状态
        if (!isSecondaryJoined()) {
            Logger.warn("⚠️ 副频道未加入，无法重新绑定");
            return;
        }

        // 验证targetUid有效性
        if (targetUid <= 0) {
            Logger.warn("⚠️ targetUid无效: " + targetUid);
            return;
        }

        // 直接使用setupRemoteVideo重新绑定
        try {
            Logger.info("🔥 调用setupRemoteVideo重新绑定 - UID: " + targetUid);
            bindRemoteVideo(textureView, false, targetUid);
            Logger.info("✅ 副频道远程视频重新绑定成功");
        } catch (Exception e) {
            Logger.exception("❌ 重新绑定副频道远程视频失败", e);
        }
    }

    /**
     * Binds remote video to a TextureView for the specified channel and UID.
     * Handles both main channel and secondary channel (Ex) paths.
     * On the main channel, restores the parent alpha unless a PK room is initializing.
     *
     * @param textureView The TextureView to render remote video to
     * @param isMainChannel Whether this is the main channel or secondary channel
     * @param targetUid The UID of the remote user to display
     */
    public void bindRemoteVideo(TextureView textureView, boolean isMainChannel, int targetUid) {
        Logger.info("\ud83d\udcfa === SETUP REMOTE VIDEO START ===");
        Logger.info("\ud83d\udcfa Channel: " + (isMainChannel ? "MAIN" : "SECONDARY") + ", Target UID: " + targetUid);

        // Check texture view validity
        Logger.info("\ud83d\udcfa TextureView: " + (textureView != null ? "\u2705 NOT NULL" : "\u274c NULL"));

        // Detailed UID tracking for diagnosis
        if (isMainChannel) {
            Logger.info("\ud83d\udcfa \u2705 \u4e3b\u9891\u9053\u7ed1\u5b9aUID: " + targetUid + " (\u5e94\u8be5\u662f\u4e3b\u64adID)");
        } else {
            Logger.info("\ud83d\udcfa \u2705 \u526f\u9891\u9053\u7ed1\u5b9aUID: " + targetUid
                    + " (\u5e94\u8be5\u662f\u5bf9\u65b9\u4e3b\u64adID)");
        }

        // Validate input parameters
        if (textureView == null) {
            Logger.error("\u274c TextureView is null, cannot setup remote video");
            return;
        }

        // A null view returns early, but an unavailable surface only logs a warning and the canvas
        // is still set.
        boolean textureAvailable = textureView.isAvailable();
        Logger.info("\ud83d\udcfa TextureView.isAvailable(): " + (textureAvailable ? "\u2705 TRUE" : "\u274c FALSE"));
        Logger.info("\ud83d\udcfa TextureView.getSurfaceTexture(): " + (textureView.getSurfaceTexture() != null ? "\u2705 NOT NULL" : "\u274c NULL"));
        Logger.info("\ud83d\udcfa TextureView Size: " + textureView.getWidth() + "x" + textureView.getHeight());

        // If surface is not available, warn but continue
        if (!textureAvailable) {
            Logger.warn("\u26a0\ufe0f TextureView surface not available yet, but continuing setup");
        }

        try {
            VideoCanvas canvas = new VideoCanvas(textureView, VideoCanvas.RENDER_MODE_HIDDEN, targetUid);
            Logger.debug("\ud83d\udcfa VideoCanvas created with RENDER_MODE_HIDDEN for UID: " + targetUid);

            if (isMainChannel) {
                // Main channel uses setupRemoteVideo (non-Ex) without a connection parameter
                Logger.info("PKV2-FIX: [ChannelManager] \u2705 \u4e3b\u9891\u9053\u7edf\u4e00\u4f7f\u7528setupRemoteVideo()\uff08\u975eEx\u7248\u672c\uff09");
                Logger.info("PKV2-FIX:   - \u4e3b\u9891\u9053\u901a\u8fc7joinChannel()\u52a0\u5165\uff0c\u4e0d\u9700\u8981connection\u53c2\u6570");

                // The target is removed from mutedUids first, otherwise allowAudioRecovery below
                // would refuse it; video is unmuted directly and audio only if the whitelist
                // passes.
                Logger.info("PKV2-I: [ChannelManager] \ud83d\udd0a \u624b\u52a8\u8ba2\u9605\u4e3b\u9891\u9053\u76ee\u6807\u7528\u6237\u97f3\u89c6\u9891 - uid: " + targetUid);

                // Remove the target UID from the muted set
                if (mutedUids.remove(targetUid)) {
                    Logger.info("PKV2-FIX: [ChannelManager] \ud83e\uddf9 \u4ece\u7981\u8a00\u5217\u8868\u79fb\u9664\u4e3b\u9891\u9053\u76ee\u6807UID: " + targetUid);
                }

                // Main channel: unmute the remote video stream and bind the view
                rtcEngine.muteRemoteVideoStream(targetUid, false);
                allowAudioRecovery(targetUid, "setupVideoForTargetUser-main");
                int result = rtcEngine.setupRemoteVideo(canvas);

                Logger.info("\ud83d\udcfa Main channel setupRemoteVideo result: " + result + (result == 0 ? " \u2705SUCCESS" : " \u274cFAILED"));

                // Only a 0 result records mainVideoSetup, remoteView and remoteUid and tells
                // PlayerManager the video is ready; a failure leaves the previous values in place.
                if (result == 0) {
                    Logger.info("\u2705 Main channel remote video setup SUCCESS for UID: " + targetUid);

                    // Mark main channel video as setup
                    mainVideoSetup = true;
                    this.remoteView = textureView;
                    this.remoteUid = targetUid;

                    Logger.warn("\ud83d\udea8\ud83d\udea8\ud83d\udea8 [RTC-FIRSTFRAME] mainVideoSetupSuccess = true\uff08setupRemoteVideo\u6210\u529f\uff09");
                    Logger.warn("\ud83d\udea8   - targetUid: " + targetUid);
                    Logger.warn("\ud83d\udea8   - currentRoomId: " + currentRoomId);

                    PlayerManager playerManager = PlayerManager.getInstance();
                    if (playerManager != null) {
                        playerManager.markMainRemoteVideoReady(targetUid);
                    }

                    // Only fix alpha if NOT in the PK room initialization phase
                    PlayerManager pm = PlayerManager.getInstance();
                    int currentPlayMode = (pm != null) ? pm.getCurrentPlayMode() : 0;
                    int dstTargetUid = (pm != null) ? pm.getDstTargetRemoteUid2() : 0;

                    // PK mode (playMode 0-2) with dstTargetUid configured = initializing
                    boolean isPKInitializing = (dstTargetUid > 0) && (currentPlayMode >= 0 && currentPlayMode <= 2);

                    // Example: secondary target 300 in mode 1 leaves a parent alpha below 1
                    // unchanged; the same target in mode 3, or target 0 in any mode, raises parent
                    // and grandparent alpha to 1.
                    ViewGroup parent = (ViewGroup) textureView.getParent();
                    if (parent != null) {
                        Logger.info("\ud83d\udd0d TextureView parent: " + parent.getClass().getSimpleName() +
                                   ", parent visibility=" + parent.getVisibility() +
                                   ", parent alpha=" + parent.getAlpha() +
                                   ", parent size=" + parent.getWidth() + "x" + parent.getHeight());

                        // Fix alpha values affecting TextureView visibility
                        float currentParentAlpha = parent.getAlpha();
                        boolean needAlphaFix = currentParentAlpha < 1.0f;

                        Logger.info("\ud83d\udd27 [Alpha\u68c0\u67e5] parentAlpha=" + currentParentAlpha +
                                   ", needFix=" + needAlphaFix +
                                   ", isPKInitializing=" + isPKInitializing);

                        // Skip alpha fix during PK room initialization
                        if (needAlphaFix) {
                            if (isPKInitializing) {
                                Logger.warn("\ud83d\udd27 [PK\u521d\u59cb\u5316\u4fdd\u62a4] \u8df3\u8fc7alpha\u4fee\u590d - dstTargetUid=" + dstTargetUid +
                                           ", playMode=" + currentPlayMode);
                                Logger.warn("\ud83d\udd27   \u539f\u56e0\uff1aPK\u623f\u95f4\u521d\u59cb\u5316\u4e2d\uff0cFlutter\u5c01\u9762\u6b63\u5728\u4fdd\u62a4\u753b\u9762\uff0c\u4fee\u590dalpha\u4f1a\u5bfc\u81f4\u95ea\u5168\u5c4f");
                            } else {
                                // Normal scenario: restore alpha to 1.0f
                                parent.setAlpha(1.0f);
                                Logger.warn("\ud83d\udd27 \u4fee\u590dTextureView parent alpha: " + currentParentAlpha + " \u2192 1.0");
                            }
                        }

                        ViewGroup grandparent = (ViewGroup) parent.getParent();
                        if (grandparent != null) {
                            Logger.info("\ud83d\udd0d TextureView grandparent: " + grandparent.getClass().getSimpleName() +
                                       ", visibility=" + grandparent.getVisibility() +
                                       ", alpha=" + grandparent.getAlpha() +
                                       ", size=" + grandparent.getWidth() + "x" + grandparent.getHeight());

                            float grandparentAlpha = grandparent.getAlpha();
                            if (grandparentAlpha < 1.0f) {
                                if (isPKInitializing) {
                                    Logger.warn("\ud83d\udd27 [PK\u521d\u59cb\u5316\u4fdd\u62a4] \u8df3\u8fc7grandparent alpha\u4fee\u590d");
                                } else {
                                    grandparent.setAlpha(1.0f);
                                    Logger.warn("\ud83d\udd27 \u4fee\u590dTextureView grandparent alpha: " + grandparentAlpha + " \u2192 1.0");
                                }
                            }
                        }
                    }
                } else {
                    Logger.error("\u274c Main channel remote video setup FAILED for UID: " + targetUid + ", error: " + result);
                }
            } else {
                // Secondary channel: bind through setupRemoteVideoEx with the secondary connection
                if (secondaryChannel == null || secondaryConnection == null) {
                    // The secondary path needs secondaryChannel, secondaryConnection and engineEx;
                    // without any of them it returns before an SDK call and joiningSecondary is
                    // left unchanged.
                    Logger.error("\u274c \u526f\u9891\u9053\u6216\u8fde\u63a5\u5bf9\u8c61\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u526f\u9891\u9053\u8fdc\u7a0b\u89c6\u9891");
                    Logger.error("\u274c secondaryChannel: " + (secondaryChannel != null ? "\u5b58\u5728" : "\u7a7a\u503c"));
                    Logger.error("\u274c secondaryConnection: " + (secondaryConnection != null ? "\u5b58\u5728" : "\u7a7a\u503c"));
                    return;
                }

                Logger.info("\ud83d\udcfa === \u4f7f\u7528setupRemoteVideoEx\u6269\u5c55\u63a5\u53e3 ===");
                Logger.info("\ud83d\udcfa \u526f\u9891\u9053: " + secondaryChannel.getChannelName());
                Logger.info("\ud83d\udcfa Connection.channelId: " + secondaryConnection.channelId);
                Logger.info("\ud83d\udcfa Connection.localUid: " + secondaryConnection.localUid);
                Logger.info("\ud83d\udcfa \u76ee\u6807UID: " + targetUid);

                // Verify that RtcEngineEx is available
                if (engineEx == null) {
                    Logger.error("\u274c RtcEngineEx\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u526f\u9891\u9053\u8fdc\u7a0b\u89c6\u9891");
                    return;
                }

                Logger.info("PKV2-I: [ChannelManager] \ud83d\udd0a \u624b\u52a8\u8ba2\u9605\u526f\u9891\u9053\u76ee\u6807\u7528\u6237\u97f3\u89c6\u9891 - uid: " + targetUid);
                // Video is unmuted on the secondary connection, audio only through
                // allowAudioRecoveryEx, then the canvas is bound; joiningSecondary mirrors the
                // bind result.
                engineEx.muteRemoteVideoStreamEx(targetUid, false, secondaryConnection);
                allowAudioRecoveryEx(targetUid, secondaryConnection, "setupVideoForTargetUser-secondary");
                int result = engineEx.setupRemoteVideoEx(canvas, secondaryConnection);

                Logger.info("\ud83d\udcfa setupRemoteVideoEx\u7ed3\u679c: " + result + (result == 0 ? " \u2705\u6210\u529f" : " \u274c\u5931\u8d25"));

                if (result == 0) {
                    Logger.info("\u2705 \u526f\u9891\u9053\u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u6210\u529f\uff0cUID: " + targetUid);
                    Logger.info("\u2705 \u4f7f\u7528\u5355\u5f15\u64cesetupRemoteVideoEx\u6269\u5c55\u63a5\u53e3");
                    joiningSecondary = true;
                } else {
                    Logger.error("\u274c \u526f\u9891\u9053\u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u5931\u8d25\uff0cUID: " + targetUid + ", \u9519\u8bef: " + result);
                    joiningSecondary = false;
                }
            }

            Logger.info("\ud83d\udcfa === SETUP REMOTE VIDEO END ===");

        } catch (Exception e) {
            Logger.exception("\u274c Exception setting up remote video", e);
        }
    }

    /**
     * Control local preview video on/off.
     *
     * @param enabled true to enable preview, false to disable
     * @return 0 if success, error code otherwise
     */
    public int setPreviewEnabled(boolean enabled) {
        // Returns 3 without an engine. audioEnabled is stored before the SDK calls, so it holds
        // the request even on failure.
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot control preview video");
            return 3;
        }

        try
        {
            Logger.info("PKV2-I: [Preview] \ud83d\udcf9 \u8bbe\u7f6e\u9884\u89c8\u89c6\u9891\u5f00\u5173: " + (enabled ? "\u5f00\u542f" : "\u5173\u95ed"));
        
            // Save preview video status for later use
            audioEnabled = enabled;
            Logger.info("PKV2-I: [Preview] \ud83d\udcbe \u9884\u89c8\u89c6\u9891\u72b6\u6001\u5df2\u4fdd\u5b58: " + audioEnabled);
            
            // Control preview video using enableLocalVideo API
            int result;
            if (enabled) {
                // Unmute the local video stream before re-enabling preview; on failure, retry enabling once
                try {
                    Logger.info("PKV2-I: [Preview] \ud83d\udd04 \u542f\u7528\u89c6\u9891\u524d\u91cd\u7f6e\u63a8\u6d41\u72b6\u6001\uff0c\u786e\u4fdd\u63a8\u6d41\u6b63\u5e38");
                    // Enabling unmutes the local video stream, enables local video and starts the
                    // preview only if enabling returned 0; an exception retries without the
                    // unmute. Disabling calls only enableLocalVideo(false).
                    rtcEngine.muteLocalVideoStream(false);
                    Logger.info("PKV2-I: [Preview] \u2705 \u5df2\u786e\u4fdd\u89c6\u9891\u6d41\u672a\u88ab\u9759\u97f3");

                    // Enable local video and preview
                    result = rtcEngine.enableLocalVideo(true);
                    if (result == 0) {
                        result = rtcEngine.startPreview();
                        Logger.info("PKV2-I: [Preview] \ud83d\udcf9 \u91cd\u65b0\u5f00\u542f\u9884\u89c8\uff0c\u7ed3\u679c: " + result);
                    }
                } catch (Exception e) {
                    Logger.warn("PKV2-W: [Preview] \u91cd\u7f6e\u63a8\u6d41\u72b6\u6001\u65f6\u5f02\u5e38\uff08\u53ef\u5ffd\u7565\uff09: " + e.getMessage());
                    result = rtcEngine.enableLocalVideo(true);
                    if (result == 0) {
                        result = rtcEngine.startPreview();
                    }
                }
            } else {
                // Disable local video but keep preview window
                result = rtcEngine.enableLocalVideo(false);
                Logger.info("PKV2-I: [Preview] \ud83d\udcf9 \u7981\u7528\u672c\u5730\u89c6\u9891\uff0c\u4fdd\u6301\u9884\u89c8\u7a97\u53e3\uff0c\u7ed3\u679c: " + result);
            }
            
            Logger.info("PKV2-I: [Preview] \ud83d\udcf9 \u9884\u89c8\u89c6\u9891\u5f00\u5173\u8bbe\u7f6e\u5b8c\u6210\uff0c\u7ed3\u679c: " + result + (result == 0 ? " (\u6210\u529f)" : " (\u5931\u8d25)"));
            
            // The video state event goes out only on a 0 result.
            if (result == 0) {
                Logger.info("PKV2-I: [Preview] \u2705 \u9884\u89c8\u89c6\u9891\u5f00\u5173\u8bbe\u7f6e\u6210\u529f: " + (enabled ? "\u5f00\u542f\u6444\u50cf\u5934" : "\u5173\u95ed\u6444\u50cf\u5934"));
                sendPreviewVideoState(enabled);
            } else {
                Logger.error("PKV2-E: [Preview] \u274c \u9884\u89c8\u89c6\u9891\u5f00\u5173\u8bbe\u7f6e\u5931\u8d25: " + result);
            }
            
            return result;
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] \u9884\u89c8\u89c6\u9891\u5f00\u5173\u8bbe\u7f6e\u5f02\u5e38: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Binds the secondary slot's TextureView to the remote user on the given channel
     * right away, using setupRemoteVideoEx with a connection for that channel.
     */
    public final void bindSecondaryVideoNow(String channelName, int remoteUid) {
        // Binds through a fresh RtcConnection built from channelName and the local uid of
        // secondaryConnection, or 0 when that is null. A missing manager, slot or view returns
        // without binding; joiningSecondary becomes true only on a 0 result, and a failure does
        // not clear it.
        try {
            Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [\u65b9\u6848E] setupSecondaryRemoteVideoImmediately\u5f00\u59cb");
            Logger.info("  - channelId: " + channelName);
            Logger.info("  - targetUid: " + remoteUid);

            // Get the VideoViewManager and the secondary slot
            VideoViewManager mgr = VideoViewManager.getInstance();
            if (mgr == null) {
                Logger.warn("  - \u274c VideoViewManager\u4e3anull");
                return;
            }

            VideoViewSlot subSlot = mgr.getSubSlot();
            if (subSlot == null) {
                Logger.warn("  - \u274c \u526f\u69fd\u4f4d\u4e3anull");
                return;
            }

            Logger.info("  - \u2705 \u83b7\u53d6\u5230\u526f\u69fd\u4f4d: " + subSlot.getSlotId());

            // Get the TextureView
            TextureView tv = subSlot.getTextureView();
            if (tv == null) {
                Logger.warn("  - \u274c TextureView\u4e3anull");
                return;
            }

            Logger.info("  - \u2705 \u83b7\u53d6\u5230TextureView: " + Integer.toHexString(tv.hashCode()));
            Logger.info("  - Surface available: " + tv.isAvailable());

            // Create the VideoCanvas
            VideoCanvas canvas = new VideoCanvas(tv, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid);

            // Create the RtcConnection
            RtcConnection connection = new RtcConnection();
            connection.channelId = channelName;
            connection.localUid = (this.secondaryConnection != null) ? this.secondaryConnection.localUid : 0;

            Logger.info("  - \u8c03\u7528setupRemoteVideoEx");
            Logger.info("    - canvas.view: " + (canvas.view != null ? "\u5b58\u5728" : "null"));
            Logger.info("    - canvas.uid: " + canvas.uid);
            Logger.info("    - connection.channelId: " + connection.channelId);
            Logger.info("    - connection.localUid: " + connection.localUid);

            int result = this.engineEx.setupRemoteVideoEx(canvas, connection);

            if (result == 0) {
                Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [\u65b9\u6848E] \u2705 \u526f\u9891\u9053\u89c6\u56fe\u7acb\u5373\u7ed1\u5b9a\u6210\u529f");
                this.joiningSecondary = true;
            } else {
                Logger.warn("  - \u274c setupRemoteVideoEx\u5931\u8d25\uff0c\u9519\u8bef\u7801: " + result);
            }

        } catch (Exception e) {
            Logger.exception("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [\u65b9\u6848E] \u274c \u7acb\u5373\u7ed1\u5b9a\u5f02\u5e38: " + e.getMessage(), e);
        }
    }

    /**
     * Process pending secondary channel join if queued.
     * Executed with a 100ms delay on the main handler.
     */
    public final void processPendingJoin() {
        if (pendingJoin != null) {
            // pendingJoin is cleared before posting so a second call cannot replay the same
            // request. After 100 ms the join runs only if currentRoomId is unchanged, and it can
            // be queued again if a new leave started meanwhile.
            PendingJoin pj = pendingJoin;
            pendingJoin = null;

            Logger.info("PKV2-FIX: [ChannelManager] \u2705 \u53d1\u73b0\u7b49\u5f85\u7684\u52a0\u5165\u8bf7\u6c42\uff0c\u5ef6\u8fdf100ms\u540e\u6267\u884c");
            final String roomId = currentRoomId;

            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Safety check: room must not have switched
                        if (!roomId.equals(currentRoomId)) {
                            Logger.warn("PKV2-FIX: [ChannelManager] \ud83d\udeab \u526f\u9891\u9053\u52a0\u5165\u88ab\u53d6\u6d88\uff08\u623f\u95f4\u5df2\u5207\u6362: " +
                                       roomId + " \u2192 " + currentRoomId + "\uff09");
                            return;
                        }

                        Logger.info("PKV2-FIX: [ChannelManager] \ud83d\ude80 \u6267\u884c\u5ef6\u8fdf\u7684\u526f\u9891\u9053\u52a0\u5165: " + pj.channelId);
                        joinSecondaryChannel(pj.channelId, pj.token, pj.uid, pj.role);
                    }
                }, 100L);
            }
        }
    }

    /**
     * Returns 0 without leaving while a leave is running or within 500 ms of the last one.
     * lastLeaveTime is stamped before checking resources, so even a call with nothing joined opens
     * that window.
     */
    public int leaveSecondaryChannel() {
        long currentTime = System.currentTimeMillis();

        if (leavingSecondary) {
            Logger.warn("🎯 ⚠️ 正在离开副频道中，忽略重复调用");
            return 0;
        }

        if (currentTime - lastLeaveTime < 500L) {
            Logger.warn("🎯 ⚠️ 距离上次离开副频道不足500ms，忽略重复调用");
            return 0;
        }

        leavingSecondary = true;
        lastLeaveTime = currentTime;

        // 保存离开的频道名称
        String leavingChannelName = this.secondaryChannel != null ? this.secondaryChannel.getChannelName() : "";
        leavingChannel = leavingChannelName;
        Logger.info("PKV2-FIX: [ChannelManager] 🔒 设置isLeavingSecondaryChannel=true，频道:" + leavingChannelName);

        if (rtcEngine != null && secondaryChannel != null && secondaryConnection != null) {
            // The joined flag is read before the leave; only if it was set is a delayed
            // "secondary" notification posted, in addition to the SDK's onLeaveChannel on
            // eventHandler2.
            final boolean wasInMainChannelScene = secondaryChannel != null && secondaryChannel.isJoined();
            final String savedSecondaryChannelName = secondaryChannel.getChannelName();

            try {
                // 先静音副频道远端音频
                if (engineEx != null && secondaryConnection != null) {
                    Logger.info("🔇 先静音副频道RTC音频（防止声音残留）");
                    // Remote audio on the secondary connection is muted before leaving so the
                    // opponent is not heard during teardown.
                    engineEx.muteAllRemoteAudioStreamsEx(true, secondaryConnection);
                }

                Logger.info("🎯 === 开始离开副频道（Ex接口）===");
                Logger.info("🎯 频道: " + savedSecondaryChannelName);
                Logger.info("🎯 Connection.channelId: " + secondaryConnection.channelId);
                Logger.info("🎯 Connection.localUid: " + secondaryConnection.localUid);
                Logger.info("🎯 使用leaveChannelEx扩展接口");

                // 离开副频道（使用Ex接口）
                if (engineEx != null) {
                    final int leaveResult = engineEx.leaveChannelEx(secondaryConnection);

                    // 立即处理离开结果
                    if (leaveResult == 0) {
                        Logger.info("✅ 成功离开副频道（Ex接口）");

                        // 🔥 手动触发回调，防止回调丢失
                        if (wasInMainChannelScene && leaveListener != null && mainHandler != null) {
                            Logger.info("🔥 手动触发副频道离开完成回调（防止回调丢失）");
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (leaveListener != null) {
                                        leaveListener.onChannelLeft("secondary");
                                    }
                                }
                            }, 100L);
                        }
                    } else {
                        Logger.error("❌ 离开副频道失败（Ex接口），错误码: " + leaveResult);
                        Logger.error("❌ 但已清理频道信息，避免影响下次加入");
                    }

                    // 无论成功失败，都清理状态
                    if (this.secondaryChannel != null) {
                        // State is cleared whatever leaveChannelEx returned;
                        // onSecondaryChannelLeft then runs synchronously, clearing
                        // leavingSecondary and replaying any queued join before this method
                        // returns the SDK code.
                        this.secondaryChannel.setJoined(false);
                        channelFlags.remove("secondary");
                    }
                    this.secondaryChannel = null;
                    this.secondaryConnection = null;
                    joiningSecondary = false; // 清理未完成的加入状态

                    PlayerPlugin.reportChannelState(isMainChannelActive(), false);

                    onSecondaryChannelLeft();
                    return leaveResult;
                } else {
                    // Without engineEx, 7 is returned with leavingSecondary cleared but
                    // secondaryChannel and secondaryConnection still set.
                    Logger.error("❌ RtcEngineEx不可用，无法离开副频道");
                    leavingSecondary = false;
                    return 7;
                }
            } catch (Exception e) {
                Logger.exception("❌ 使用leaveChannelEx离开副频道异常", e);
                Logger.error("❌ 频道: " + (secondaryChannel != null ? secondaryChannel.getChannelName() : "null"));

                // On an exception the flags are reset through onSecondaryChannelLeft but the
                // channel objects are kept, and 1 is returned.
                onSecondaryChannelLeft();
                return 1;
            }
        } else {
            // 副频道未加入
            Logger.warn("🎯 === 副频道未加入，跳过离开操作 ===");
            Logger.warn("🎯 rtcEngine: " + (rtcEngine != null ? "✅存在" : "❌空值"));
            Logger.warn("🎯 secondaryChannel: " + (secondaryChannel != null ? "✅存在" : "❌空值"));
            Logger.warn("🎯 secondaryConnection: " + (secondaryConnection != null ? "✅存在" : "❌空值"));

            // 🔥 直接触发离开完成回调
            if (leaveListener != null && mainHandler != null) {
                // With nothing joined, the listener gets "secondary" after 50 ms and
                // leavingSecondary stays true until the 300 ms reset below; only this path reaches
                // that reset, since the others return earlier.
                Logger.info("🔥 副频道未加入，直接触发离开完成回调");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (leaveListener != null) {
                            leaveListener.onChannelLeft("secondary");
                        }
                    }
                }, 50L);
            }
        }
        // 延迟300ms在Looper线程重置离开状态
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSecondaryChannelLeft();
                }
            }, 300L);
        }

        return 0;
    }

    public void muteAllRemoteAudio(boolean mute) {
        Logger.info("PKV2-I: [ChannelManager] muteAllRemoteAudioStreams - muted: " + mute + ", playMode: " + playMode);

        try {
            // 根据当前播放模式选择合适的静音/恢复策略
            PlayMode currentPlayMode = PlayMode.fromCode(playMode);
            PlayerManager playerManager = PlayerManager.getInstance();

            // 获取目标UID
            int mainChannelUid = playerManager != null ? playerManager.getSessionMode() : 0;
            int secondaryChannelUid = playerManager != null ? playerManager.getDstTargetRemoteUid2() : 0;

            Logger.info("PKV2-I: [ChannelManager] 目标UID - 主频道: " + mainChannelUid + ", 副频道: " + secondaryChannelUid);

            // Per-uid mutes are used when the mode's RTC targets are known: RTC_RTC with both
            // uids, RTMP_RTC with a secondary uid, RTC_RTMP with a main uid; RTMP sides go through
            // refreshLayout. Otherwise everything is muted or unmuted on the main engine and the
            // secondary connection. mutedUids is neither read nor changed here.
            if ((currentPlayMode == PlayMode.RTC_RTC) && mainChannelUid > 0 && secondaryChannelUid > 0) {
                // RTC_RTC模式：主频道和副频道都是RTC流，使用精确静音/恢复
                Logger.info("PKV2-I: [ChannelManager] 🔥 RTC_RTC模式 - 使用精确的单用户静音/恢复");

                if (rtcEngine != null) {
                    int result1 = rtcEngine.muteRemoteAudioStream(mainChannelUid, mute);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 主频道主播" + (mute ? "已静音" : "已恢复") + " - UID: " + mainChannelUid + ", 结果: " + result1);
                } else if (rtcEngine != null) {
                    rtcEngine.muteRemoteAudioStream(mainChannelUid, mute);

                    Logger.info("PKV2-I: [ChannelManager] ✅ 主频道主播(fallback)" + (mute ? "已静音" : "已恢复") + " - UID: " + mainChannelUid);
                }

                if (secondaryConnection != null && engineEx != null) {
                    int result2 = engineEx.muteRemoteAudioStreamEx(secondaryChannelUid, mute, secondaryConnection);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 副频道主播" + (mute ? "已静音" : "已恢复") + " - UID: " + secondaryChannelUid + ", 结果: " + result2);
                }

            } else if (currentPlayMode == PlayMode.RTMP_RTC && secondaryChannelUid > 0) {
                // RTMP_RTC模式：主频道RTMP + 副频道RTC
                Logger.info("PKV2-I: [ChannelManager] 🔥 RTMP_RTC模式 - 副频道使用精确的单用户静音/恢复");

                // 主频道RTMP音频控制
                if (playerManager != null) {
                    playerManager.refreshLayout(mute);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 主频道RTMP音频" + (mute ? "已静音" : "已恢复"));
                }

                // 副频道RTC音频控制
                if (secondaryConnection != null && engineEx != null) {
                    int result = engineEx.muteRemoteAudioStreamEx(secondaryChannelUid, mute, secondaryConnection);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 副频道RTC主播" + (mute ? "已静音" : "已恢复") + " - UID: " + secondaryChannelUid + ", 结果: " + result);
                }

            } else if (currentPlayMode == PlayMode.RTC_RTMP && mainChannelUid > 0) {
                // RTC_RTMP模式：主频道RTC + 副频道RTMP
                Logger.info("PKV2-I: [ChannelManager] 🔥 RTC_RTMP模式 - 主频道使用精确的单用户静音/恢复");

                // 主频道RTC音频控制
                if (rtcEngine != null) {
                    int result = rtcEngine.muteRemoteAudioStream(mainChannelUid, mute);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 主频道RTC主播" + (mute ? "已静音" : "已恢复") + " - UID: " + mainChannelUid + ", 结果: " + result);
                }

                // 副频道RTMP音频控制
                if (playerManager != null) {
                    playerManager.refreshLayout(mute);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 副频道RTMP音频" + (mute ? "已静音" : "已恢复"));
                }

            } else {
                // 非PK模式或UID未知的情况：使用muteAllRemoteAudioStreams
                Logger.info("PKV2-I: [ChannelManager] 非PK模式或UID未知，使用muteAll");

                if (rtcEngine != null) {
                    rtcEngine.muteAllRemoteAudioStreams(mute);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 主频道RTC音频" + (mute ? "已静音" : "已恢复"));
                }

                if (engineEx != null && secondaryConnection != null) {
                    int result = engineEx.muteAllRemoteAudioStreamsEx(mute, secondaryConnection);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 副频道RTC音频" + (mute ? "已静音" : "已恢复") + ", 结果: " + result);
                }
            }

            Logger.info("PKV2-I: [ChannelManager] muteAllRemoteAudioStreams完成 - " + (mute ? "全部静音" : "全部恢复"));

        } catch (Exception e) {
            Logger.exception("PKV2-E: [ChannelManager] muteAllRemoteAudioStreams异常: " + e.getMessage(), e);
        }
    }

    /**
     * Applies only to the main engine; the secondary connection's video is not affected.
     */
    public void muteAllRemoteVideo(boolean mute) {
        try {
            if (rtcEngine != null) {
                int ret = rtcEngine.muteAllRemoteVideoStreams(mute);
                Logger.info("PKV2-I: [ChannelManager] muteAllRemoteVideoStreams(" + mute + ") result=" + ret);
            }
        } catch (Exception e) {
            Logger.exception("PKV2-E: [ChannelManager] muteAllRemoteVideoStreams异常: " + e.getMessage(), e);
        }
    }
}
