package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;

import app.lifecycle.PlayerPlugin;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import channel.ChannelInfo;

import logging.Logger;

public class ChannelManager extends InitializableSingleton {
    public RtcEngine rtcEngine;

    public RtcEngineEx engineEx;
    public RtcConnection mainConnection;
    public RtcConnection secondaryConnection;
    // 强制离开标志
    public volatile boolean forceLeaving = false;
    public ChannelInfo mainChannel;
    public ChannelInfo secondaryChannel;
    public Context context;

    public String appId;
    public boolean audioEnabled = true;  // 默认启用音频
    public boolean audioEnabled2 = true;  // 默认启用视频
    public TextureView remoteView;
    public int remoteUid;
    public volatile int joinModeA = 0;
    public volatile int joinModeB = 0;
    public volatile boolean joinInProgress = false;

    // 标记主视频是否已设置完成
    public boolean mainVideoSetup = false;

    public volatile boolean leaving = false;              // 主频道离开标志
    public volatile boolean leavingSecondary = false;     // 副频道离开标志
    public volatile long lastJoinTime = 0;

    public PendingJoin pendingJoin = null;

    public String leavingChannel = null;

    public volatile String currentRoomId = "";  // 当前房间ID（主频道）
    public volatile long currentSeq = 0;  // 主频道连接序列号
    public final Map<String, ChannelInfo> channelFlags = new ConcurrentHashMap<>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 日志用状态描述 */
    public final String describeState(int state) {
        // Only 0 to 4 have names. Any other value is logged as UNKNOWN(n).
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
        // Returns 4 when tryInitialize refuses, 1 when engine setup throws, and 0 on success.
        if (!tryInitialize()) {
            return 4;
        }

        this.context = ctx;
        this.appId = appId;

        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = ctx;
            config.mAppId = appId;
            config.mEventHandler = eventHandler;

            // SDK日志配置
            RtcEngineConfig.LogConfig logConfig = new RtcEngineConfig.LogConfig();
            logConfig.level = 4;
            config.mLogConfig = logConfig;

            rtcEngine = RtcEngine.create(config);

            // 获取Ex扩展引擎
            if (rtcEngine instanceof RtcEngineEx) {
                // engineEx stays null if the engine is not an RtcEngineEx, and secondary cleanup
                // then skips leaveChannelEx.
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
        return mainChannel != null && mainChannel.isJoined();
    }

    /**
     * 主视频是否已设置，且 View 与 uid 一致、View 可用
     */
    public boolean isVideoReady(TextureView view, int uid) {
        // Matches the view by reference. A uid of 0 or less is never ready, and the view's surface
        // must be available.
        return mainVideoSetup
                && view != null
                && remoteView == view
                && remoteUid == uid
                && uid > 0
                && view.isAvailable();
    }

    /** 视频是否启用 */
    public boolean getVideoEnabled() {
        // The video flag is held in audioEnabled2.
        return audioEnabled2;
    }

    /** 音频是否启用 */
    public boolean getAudioEnabled() {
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
            // joinInProgress is set only by joinMainChannelWithMode, so a direct call always
            // clears joinModeA/joinModeB to 0, while a call through the wrapper keeps its
            // seqA/seqB.
            joinModeA = 0;
            joinModeB = 0;
        }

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

            // The reset runs only when the new main ID equals the current secondary ID and the
            // secondary is joined or still leaving. Otherwise the secondary channel is left
            // untouched.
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
                    // A null token removes every pending callback and message on this main-looper
                    // handler, not only secondary-channel tasks.
                    mainHandler.removeCallbacksAndMessages(null);
                }
                pendingJoin = null;

                // 如果 secondaryConnection 存在，先同步清理
                if (secondaryConnection != null && engineEx != null) {
                    Logger.info("PKV2-FIX: [ChannelManager] 🔥 同步调用leaveChannelEx清理副频道");
                    try {
                        // Exceptions here are only logged. The secondary state below is cleared
                        // whether or not the leave succeeded.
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
            // This method blocks the calling thread with sleeps: up to 300ms here, 500ms after a
            // private chat, 300ms polling, about 210ms after leaving another channel and 100ms on
            // retry, roughly 1.4s in the worst case.
            long timeSinceLastJoin = currentTime - lastJoinTime;
            // lastJoinTime is only read here and 0 skips the wait. Example: if lastJoinTime is
            // 120ms ago, needWait is 300 - 120 = 180ms.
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
                // currentTime was taken before the first sleep, so time already spent waiting
                // above is not subtracted. A chat that ended 100ms earlier always adds 400ms.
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
            // Per the inline note, state 1 is DISCONNECTED. Polling runs every 30ms for at most 10
            // checks, and a timeout or interrupt still continues to join.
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
                // Cleared unconditionally after the waits, so a leave still in progress no longer
                // marks the main channel as leaving.
                Logger.warn("🔥🔥🔥 isLeavingMainChannel标志仍为true，强制重置");
                leaving = false;
            }

            // 已加入目标频道时直接返回，不创建新的 ChannelInfo 对象
            if (mainChannel != null && mainChannel.isJoined()) {
                // Rejoining the same joined channel returns 0 early. Token, role, mainConnection,
                // currentSeq and the video state below stay as they were.
                String currentChannelId = mainChannel.getChannelId();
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
                    // Waits at most 7 checks of 30ms (210ms) and then joins regardless of
                    // connection state.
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
            // Cleared before the new join so isVideoReady returns false until video is set up
            // again for this channel.
            remoteView = null;
            remoteUid = 0;
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] mainVideoSetupSuccess = false（joinMainChannel开始）");
            Logger.warn("🚨   - channelId: " + channelId);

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
            // A null role is stored as AUDIENCE, and the options below also treat any
            // non-BROADCASTER role as audience.
            mainConnection.channelId = channelId;
            mainConnection.localUid = uid;
            Logger.info("🔥 创建mainConnection对象 - channelId: " + channelId + ", uid: " + uid);

            Logger.info("🎭 Setting main channel role: " + mainChannel.getRole());

            // 私聊模式（7、8）启用自动订阅，其他模式禁用
            PlayerManager playerManager = PlayerManager.getInstance();
            // With no PlayerManager the mode is 0, so auto-subscribe stays off. Only modes 7 and 8
            // subscribe automatically.
            int currentMode = playerManager != null ? playerManager.getCurrentPlayMode() : 0;
            boolean isPrivateChatMode = (currentMode == 7 ||
                                        currentMode == 8);

            ChannelMediaOptions options = new ChannelMediaOptions();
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

            // A broadcaster in the background publishes the microphone only. Audience never
            // publishes either track.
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
                options.clientRoleType = Constants.CLIENT_ROLE_AUDIENCE;
                options.audienceLatencyLevel = Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
                options.publishCameraTrack = false;
                options.publishMicrophoneTrack = false;
                Logger.info("🎭 Joining as AUDIENCE - 极速直播(LOW_LATENCY)");
            }

            Logger.info("🎬 ChannelMediaOptions configured - autoSubscribeVideo: " + options.autoSubscribeVideo);
            // === 保存房间信息 ===
            currentRoomId = channelId;
            // currentRoomId, forceLeaving and the sequence increment are applied before
            // joinChannel, so they change even if the join fails.
            forceLeaving = false;  // 每次加入新房间重置强制离开标志
            Logger.info("🏠 [房间ID] 设置 currentRoomId: " + channelId + ", isForceLeaving=false");

            // === 递增主频道连接序列号 ===
            currentSeq++;
            Logger.info("🎯 [连接序列号] 递增主频道序列号: " + currentSeq + "，频道: " + channelId);

            // === 加入频道 ===
            int result = rtcEngine.joinChannel(token, channelId, uid, options);

            // === 加入被拒绝(-17)时，等待100ms后重试一次 ===
            if (result == -17) {  // ERR_JOIN_CHANNEL_REJECTED
                // Only one retry is made. A second -17 falls through to the failure branch below.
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

            // "main" is added to channelFlags only on a successful join.
            if (result == 0) {
                channelFlags.put("main", mainChannel);
                Logger.info("Joining main channel: " + channelId + " as " + mainChannel.getRole());
            } else if (result == -17) {
                Logger.error("⚠️ 频道加入被拒绝(-17)：ERR_JOIN_CHANNEL_REJECTED（重试后仍失败）");
                Logger.error("⚠️ 原因可能：旧连接未完全断开、token过期、或频道参数错误");
                Logger.error("⚠️ 当前连接状态: " + rtcEngine.getConnectionState());
                // On any non-zero result mainChannel is cleared, but mainConnection keeps the
                // values set above.
                mainChannel = null;
            } else if (result != 0) {
                Logger.error("Failed to join main channel, error: " + result);
                mainChannel = null;
            }

            return result;
        } catch (Exception e) {
            // Any exception returns 1, the same code initialize uses for engine creation failure.
            Logger.error("Exception joining main channel", e);
            mainChannel = null;
            return 1;
        }
    }

    public int joinMainChannelWithMode(String channelId, String token, int uid, ChannelInfo.ClientRole role, int seqA, int seqB) {
        // seqA and seqB land in joinModeA/joinModeB and survive joinMainChannel's reset because
        // joinInProgress is true.
        this.joinModeA = seqA;
        this.joinModeB = seqB;
        joinInProgress = true;
        try {
            return joinMainChannel(channelId, token, uid, role);
        } finally {
            // Cleared in finally so a throwing join does not leave later direct calls keeping
            // stale mode values.
            joinInProgress = false;
        }
    }

}
