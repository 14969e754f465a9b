package privatechat;

import android.os.Handler;
import android.os.Looper;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

import app.lifecycle.PlayerPlugin;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

import model.ChannelInfo;

public class ChannelManager extends InitializableSingleton {
    public ChannelLeaveListener listener;

    public RtcEngine rtcEngine;
    public RtcEngineEx engineEx;

    public RtcConnection mainConnection;
    public RtcConnection secondaryConnection;

    public ChannelInfo secondaryChannel;

    public int playMode = 0;

    public volatile boolean joinInProgress = false;

    public boolean audioEnabled = true;

    public volatile boolean forceLeaving = false;

    public boolean joiningSecondary = false;

    public volatile boolean leavingSecondary = false;
    public volatile long lastLeaveTime = 0L;
    public String leavingChannel = null;
    public volatile String cleanupChannelId = "";

    public final Map channelFlags = new ConcurrentHashMap<>();

    public EventManager settings = EventManager.getInstance();
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns 0 when the call is dropped as a repeat, when no secondary channel is joined, or when
     * the leave succeeds. A nonzero leaveChannelEx result is passed back unchanged; 7 means
     * engineEx is missing and 1 means an exception was thrown.
     */
    public int leaveSecondaryChannel() {
        long currentTime = System.currentTimeMillis();

        if (leavingSecondary) {
            Logger.warn("🎯 ⚠️ 正在离开副频道中，忽略重复调用");
            return 0;
        }

        // Throttle window measured from the last accepted call. With calls at t=1000 and t=1400
        // the gap is 400 < 500, so the second is ignored. lastLeaveTime starts at 0, so the first
        // call always passes.
        if (currentTime - lastLeaveTime < 500L) {
            Logger.warn("🎯 ⚠️ 距离上次离开副频道不足500ms，忽略重复调用");
            return 0;
        }

        // Set before any engine call so re-entrant calls during the leave hit the guard above.
        leavingSecondary = true;
        lastLeaveTime = currentTime;

        // 保存离开的频道名称
        String leavingChannelName = this.secondaryChannel != null ? this.secondaryChannel.getChannelName() : "";
        // Holds "" when there is no secondary channel.
        leavingChannel = leavingChannelName;
        Logger.info("PKV2-FIX: [ChannelManager] 🔒 设置isLeavingSecondaryChannel=true，频道:" + leavingChannelName);

        if (rtcEngine != null && secondaryChannel != null && secondaryConnection != null) {
            // Read before setJoined(false) below, which would otherwise make it false. It decides
            // whether the manual callback is posted.
            final boolean wasInMainChannelScene = secondaryChannel != null && secondaryChannel.isJoined();
            final String savedSecondaryChannelName = secondaryChannel.getChannelName();

            try {
                // 先静音副频道远端音频
                if (engineEx != null && secondaryConnection != null) {
                    Logger.info("🔇 先静音副频道RTC音频（防止声音残留）");
                    // Runs before leaveChannelEx because it needs the connection, which is nulled
                    // afterwards.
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
                        if (wasInMainChannelScene && listener != null && mainHandler != null) {
                            Logger.info("🔥 手动触发副频道离开完成回调（防止回调丢失）");
                            // The listener is read again when the runnable runs, 100ms later on
                            // the main looper. A listener cleared in between gets no call.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (ChannelManager.getListener(ChannelManager.this) != null) {
                                        ChannelManager.getListener(ChannelManager.this).onChannelLeft("secondary");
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
                        this.secondaryChannel.setJoined(false);
                        channelFlags.remove("secondary");
                    }
                    this.secondaryChannel = null;
                    this.secondaryConnection = null;
                    joiningSecondary = false; // 清理未完成的加入状态

                    // Called after the fields are cleared, so the secondary side is reported
                    // inactive.
                    PlayerPlugin.reportChannelState(isMainChannelActive(), false);

                    onSecondaryChannelLeft();
                    return leaveResult;
                } else {
                    Logger.error("❌ RtcEngineEx不可用，无法离开副频道");
                    leavingSecondary = false;
                    // lastLeaveTime is already set, so a retry within 500ms is still dropped.
                    return 7;
                }
            } catch (Exception e) {
                Logger.exception("❌ 使用leaveChannelEx离开副频道异常", e);
                Logger.error("❌ 频道: " + (secondaryChannel != null ? secondaryChannel.getChannelName() : "null"));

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
            if (listener != null && mainHandler != null) {
                Logger.info("🔥 副频道未加入，直接触发离开完成回调");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ChannelManager.getListener(ChannelManager.this) != null) {
                            ChannelManager.getListener(ChannelManager.this).onChannelLeft("secondary");
                        }
                    }
                }, 50L);
            }
        }
        // 延迟300ms在Looper线程重置离开状态
        if (mainHandler != null) {
            // Only the not-joined path gets here; the other paths return before this reset is
            // scheduled.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChannelManager.resetSecondaryState(ChannelManager.this);
                }
            }, 300L);
        }

        return 0;
    }

    /**
     * Mutes only the known host UIDs when the play mode and UIDs allow it. Otherwise it mutes
     * every remote stream. The main channel goes through rtcEngine and the secondary through
     * engineEx with secondaryConnection.
     */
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

            // Both UIDs must be positive. A single unknown UID drops to muteAll on both channels.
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
                    // In this mode the RTMP side is controlled through playerManager, not the RTC
                    // engine.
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
                    // Covers only the main connection; the secondary connection needs the Ex call
                    // below.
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
            // Exceptions are logged and swallowed, so a failure partway can leave one channel
            // changed and the other not.
            Logger.exception("PKV2-E: [ChannelManager] muteAllRemoteAudioStreams异常: " + e.getMessage(), e);
        }
    }

    /**
     * Acts on rtcEngine only; secondary-channel video is not touched here.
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
