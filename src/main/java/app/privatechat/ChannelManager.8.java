package app.privatechat;

import android.view.TextureView;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import logging.Logger;
import model.ChannelInfo;

/**
 * 频道管理器 - 负责主频道和副频道的RTC操作
 */
public class ChannelManager extends BasePlayer {

    // 主频道RTC引擎
    public RtcEngine rtcEngine;

    // === 频道模式管理 ===
    public int playMode = 0; // 0=未设置

    // === 副频道连接管理 ===
    public RtcEngineEx engineEx;
    /**
     * Every secondary-channel RTC call in this class requires both this connection and engineEx to
     * be non-null.
     */
    public RtcConnection secondaryConnection;

    // === 音频静音状态管理 ===
    public final Set<Integer> mutedUids = new HashSet<>(); // 记录已静音的UID

    // 是否正在离开副频道
    public volatile boolean leavingSecondary = false;
    public String leavingChannel = null;

    // 事件派发
    public EventDispatcher settings = EventDispatcher.getInstance();

    // 频道离开监听器
    public interface ChannelLeaveListener {
        /**
         * Called with the ID of the channel that was left.
         */
        void onChannelLeft(String channelId);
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
        // Returns before any mode handling, so the mute set is not touched when the engine is
        // missing.
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [ChannelManager] RtcEngine not initialized, cannot mute remote audio");
            return 3;
        }

        try {
            Logger.info("PKV2-I: [ChannelManager] 静音远程用户音频 - UID: " + uid + ", Muted: " + muted + ", PlayMode: " + playMode);

            // 游戏中拒绝取消静音
            if (!muted && PlayerManager.getInstance().getSessionState()) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🎮🔇 拒绝取消静音请求(游戏中) - UID: " + uid + ", 来源: muteRemoteAudioStream(Flutter调用)");
                // Returns 0 before the mute set is updated, so a refused unmute leaves the UID
                // recorded as muted and the caller still sees success.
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

                    // The value from getSessionMode is compared directly against the UID. Unlike
                    // the two mixed modes, a zero target is not excluded here: with a null manager
                    // both targets are 0, so uid 0 goes to the main channel.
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
                            // For an unmatched UID both channels receive the same request. If the
                            // secondary connection is missing, rtcResult becomes 0 before the
                            // main-channel attempt.
                            rtcResult = engineEx.muteRemoteAudioStreamEx(uid, muted, secondaryConnection);
                        } else {
                            rtcResult = 0;
                        }

                        // 同时尝试主频道（如果rtcEngine可用）
                        if (rtcEngine != null) {
                            // Only the secondary-channel result is returned for an unmatched UID.
                            // The main-channel result is only logged, so a failure there does not
                            // change the return value.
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

                    // A zero target never counts as the main anchor. With a target of 0, every
                    // UID, including 0, takes the RTMP branch.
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

                    // Same zero guard as RTC_RTMP. A target of 0 sends every UID to the RTC side.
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
                    // There is no null check on the manager here. If it were null, the exception
                    // would be caught below and 1 returned.
                    playerManagerRtmp.muteRtmpStream(muted, uid);
                    rtcResult = 0; // RTMP模式下RTC结果为0（不适用）
                    break;

                case SINGLE_RTMP:
                    // RTMP模式：需要通过playerManager处理
                    Logger.info("PKV2-I: [ChannelManager] SINGLE_RTMP模式 - 由播放器层处理");
                    // RTMP静音操作通过Player层处理
                    PlayerManager.getInstance().refreshLayout(muted);
                    rtcResult = 0; // RTMP模式下RTC结果为0（不适用）
                    break;

                case PRIVATE_CHAT:
                    // 私密聊天模式：使用主RTC接口
                    rtcResult = rtcEngine.muteRemoteAudioStream(uid, muted);
                    break;

                default:
                    Logger.warn("PKV2-W: [ChannelManager] 未知播放模式: " + currentMode);
                    rtcResult = 1;
                    break;
            }

            // 记录静音状态（无论RTC和RTMP的结果如何）
            if (muted) {
                // The set records the requested state, not the applied one. A failed RTC call
                // still adds or removes the UID. The early returns for a missing engine or a
                // refused unmute, and any exception, skip this step.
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
                // Any non-zero result, including 3 from the initial value or 1 from an unknown
                // mode, is passed through unchanged.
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
            // When no dispatcher is set, nothing is sent and nothing is logged.
            if (settings != null) {
                // A new map is built on each call. The event payload carries isEnabled, mode fixed
                // to "preview", and the send time in epoch milliseconds.
                Map<String, Object> data = new HashMap<>();
                data.put("isEnabled", enabled);
                data.put("mode", "preview");
                data.put("timestamp", System.currentTimeMillis());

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
                // Same payload shape as the audio event. Only the event name differs.
                Map<String, Object> data = new HashMap<>();
                data.put("isEnabled", enabled);
                data.put("mode", "preview");
                data.put("timestamp", System.currentTimeMillis());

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
        // The flags are cleared before the joining flag is reset and before
        // afterSecondaryChannelLeft runs, so code reached from there already sees the channel as
        // not being left. leavingSecondary is volatile so other threads see the cleared value.
        leavingSecondary = false;
        leavingChannel = null;

        // 同时清除自动加入状态标志，确保可以立即重新加入
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null) {
            playerManager.resetJoiningSecondaryFlag();
            Logger.info("🔓 副频道离开完成，同时重置isJoiningSecondaryChannel标志");
        }

        // Runs even when PlayerManager.getInstance returns null.
        afterSecondaryChannelLeft();
    }

    /**
     * 检查频道状态
     */
    public final void checkChannelStatus() {
        // 0 means the mode is unset. The method only logs and never changes channel state.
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

        // isAvailable is false until the view's SurfaceTexture exists, so binding is skipped
        // rather than attempted on a view with no surface.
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
            // Exceptions are logged and not rethrown. The success log is reached only when this
            // call returns normally.
            bindRemoteVideo(textureView, false, targetUid);
            Logger.info("✅ 副频道远程视频重新绑定成功");
        } catch (Exception e) {
            Logger.exception("❌ 重新绑定副频道远程视频失败", e);
        }
    }

    // 待加入的频道信息
    public static class PendingJoin {
        public String channelId;
        public String token;
        public int uid;
        public ChannelInfo.QualityMode qualityMode;

        /**
         * Stores the values exactly as given, with no null or range checks. The fields stay public
         * and mutable after construction.
         */
        public PendingJoin(String channelId, String token, int uid, ChannelInfo.QualityMode qualityMode) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.qualityMode = qualityMode;
        }
    }

}
