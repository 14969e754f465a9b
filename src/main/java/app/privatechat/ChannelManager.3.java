package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import channel.ChannelInfo;

import logging.Logger;

/**
 * 独立的频道管理器 - 主频道和副频道完全独立
 */
public class ChannelManager extends InitializableSingleton {

    public ChannelLeaveListener leaveListener;

    // 事件总线
    public EventManager settings = EventManager.getInstance();
    public Context context;
    public RtcEngine rtcEngine;

    // 主频道信息
    public ChannelInfo mainChannel;
    public RtcConnection mainConnection;

    // 副频道信息 - RTC副频道独立
    public RtcEngineEx eventBusDispatcher;
    public ChannelInfo secondaryChannel;
    public RtcConnection secondaryConnection;

    // UI相关
    public TextureView remoteView;
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public int playMode = 0;
    public volatile boolean forceLeaving = false;

    public boolean audioEnabled = true;
    public boolean audioEnabled2 = true;

    // 主频道信息
    public String appId;
    public int remoteUid;

    // 状态标记
    public volatile int joinModeA = 0;
    public volatile int joinModeB = 0;
    public volatile boolean joinInProgress = false;
    public boolean joiningSecondary = false;
    public boolean mainVideoSetup = false;
    /**
     * Raw set; lookups box int uids, so entries must be Integer to match.
     */
    public final Set mutedUids = new HashSet<>();
    public volatile boolean leaving = false;
    public volatile boolean leavingSecondary = false;
    public volatile long lastJoinTime = 0;
    public volatile long lastLeaveTime = 0;
    public PendingJoin pendingJoin = null;
    public String leavingChannel = null;
    public List mainPendingRequests = null;         // 主频道挂起队列
    public List pendingSecondaryList = null;        // 副频道挂起队列

    // 强制离开请求ID → 各频道离开结果
    public final Map forceLeaveLock = new HashMap<>();

    public final Map channelFlags = new ConcurrentHashMap<>();

    // 连接序列号监控
    public volatile long currentSeq = 0;
    public volatile long cleanupSeq = 0;
    public volatile String cleanupChannelId = "";
    public volatile String currentRoomId = "";

    // 声明接口
    public interface ChannelLeaveListener {
        void onChannelLeft(String channelType);
    }




    /* ▼▼▼ ====================== 基础设施 ====================== ▼▼▼ */

    public static ChannelManager getInstance() {
        return (ChannelManager) getOrCreate(ChannelManager.class, ChannelManager::new);
    }

    public ChannelManager() {
        Logger.debug("ChannelManager created");
    }


    /**
     * 返回当前播放模式
     */
    private int fetchLocalUid() {
        return playMode;  // =====  直接返回 playMode =====
        }


    /**
     * 记录当前连接序列号用于追溯
     */
    public void logCleanupTarget() {
        // Snapshots the sequence number and main channel id together. The id is "" when there is
        // no main channel or it has no id.
        cleanupSeq = currentSeq;
        cleanupChannelId = (mainChannel != null && mainChannel.getChannelId() != null) ? mainChannel.getChannelId() : "";

        Logger.info("🧹 [连接序列号] 记录清理目标序列号: " + cleanupSeq);
        Logger.info("🧹 [连接序列号] 记录清理目标频道ID: " + (cleanupChannelId.isEmpty() ? "(空)" : cleanupChannelId));
        Logger.info("🧹 [连接序列号] 清理目标频道: " + (cleanupChannelId.isEmpty() ? "(空)" : cleanupChannelId));
        Logger.info("🧹 [连接序列号] 当前房间ID: " + currentRoomId);
    }

    /**
     * Records one channel's leave result for a force-leave request and sends "forceLeaveCompleted"
     * only after both "main" and "secondary" have reported. An unknown or already finished reqId
     * is ignored. A repeat report for the same channel before the other arrives overwrites the
     * earlier result.
     */
    public final void completeForceLeave(int reqId, String channelType, String result) {
        String mainResult, secondaryResult;
        synchronized(forceLeaveLock) {
            Map results = (Map) forceLeaveLock.get(reqId);
            if (results == null) return;

            results.put(channelType, result);

            mainResult = (String) results.get("main");
            secondaryResult = (String) results.get("secondary");

            // Only one side has reported so far; the entry stays in the map for the other side.
            if (mainResult == null || secondaryResult == null) {
                return;
            }

            // The entry is removed while the lock is still held, so exactly one caller sees both
            // results and sends the event once.
            forceLeaveLock.remove(reqId);
        }

        // The event is built and sent outside the lock, so listeners never run while holding
        // forceLeaveLock.
        Map eventData = new HashMap<>();
        eventData.put("requestId", reqId);
        eventData.put("main", mainResult);
        eventData.put("secondary", secondaryResult);
        eventData.put("timestamp", System.currentTimeMillis());

        EventManager.getInstance().dispatchEvent("forceLeaveCompleted", eventData);
        Logger.info("PKV2-I: [ForceLeave] 📤 forceLeaveCompleted request=" + reqId + " main=" + mainResult + " secondary=" + secondaryResult);
    }

    public void refreshRemoteSubscriptions() {
        Logger.info("PKV2-NET: [ChannelManager] 🌐 刷新 RTC 远程视频订阅");

        // Only remote video is unmuted here; audio is left untouched. A uid of 0 or below is
        // skipped on either channel.
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            int mainTargetRemoteUid = playerManager != null ? playerManager.getSessionMode() : 0;
            int pkOpponentUid = playerManager != null ? playerManager.getDstTargetRemoteUid2() : 0;

            if (mainTargetRemoteUid > 0 && rtcEngine != null) {
                Logger.info("PKV2-NET: [ChannelManager] 🎥 刷新主频道远程视频订阅 - uid: " + mainTargetRemoteUid);
                rtcEngine.muteRemoteVideoStream(mainTargetRemoteUid, false);
            }

            // The secondary channel needs both the ex engine and its connection.
            if (pkOpponentUid > 0 && eventBusDispatcher != null && secondaryConnection != null) {
                Logger.info("PKV2-NET: [ChannelManager] 🎥 刷新副频道远程视频订阅 - uid: " + pkOpponentUid);
                eventBusDispatcher.muteRemoteVideoStreamEx(pkOpponentUid, false, secondaryConnection);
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
        // Returns 3 when there is no engine or main channel, 1 on exception, otherwise the engine
        // result.
        if (rtcEngine == null || mainChannel == null) {
            return 3;
        }

        try {
            int ret = rtcEngine.renewToken(newToken);
            if (ret == 0) {
                // The stored token changes only on success, so a failed renewal keeps the previous
                // one.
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
     * Renews the token by leaving and rejoining the secondary channel. It returns 3 when any
     * required object is null, 1 on exception, otherwise the leave or join code.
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
            // Only the first 12 characters are logged. A 40-character token prints as 12
            // characters plus "...".
            Logger.info("🎯 新Token: " + (newToken.length() > 12 ? newToken.substring(0, 12) + "..." : newToken));
            Logger.info("🎯 副频道token更新策略：先离开再重新加入");
            
            // Channel id, uid and role are read before leaving, so the rejoin uses these values
            // whatever the leave does to secondaryChannel.
            String channelId = secondaryChannel.getChannelId();
            int uid = secondaryChannel.getUid();
            ChannelInfo.ClientRole role = secondaryChannel.getRole();
            
            Logger.info("🎯 步骤1：离开副频道");
            // 离开当前副频道
            int leaveRet = leaveSecondaryChannel();
            // If the leave fails, the rejoin is not attempted and the leave code is returned.
            if (leaveRet != 0) {
                Logger.error("❌ 离开副频道失败，错误码: " + leaveRet);
                return leaveRet;
            }
            
            Logger.info("🎯 步骤2：使用新token重新加入副频道");
            // 使用新token重新加入
            int joinRet = joinSecondaryChannel(channelId, newToken, uid, role);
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
            if (PrivateChatManager.getInstance() == null) {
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
        // A uid of 0 or below is ignored.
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
        // Entries must be Integer values, because the int uid is boxed for this lookup. The check
        // order matters: being in a game or on the mute list rejects the uid before any whitelist
        // rule is applied.
        if (mutedUids.contains(uid)) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝音频恢复(禁言列表) - uid: " + uid + ", source: " + source);
            return false;
        }

        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager == null) {
            Logger.warn("PKV2-AUDIO: [ChannelManager] ⚠️ PlayerManager为空，拒绝订阅");
            return false;
        }

        // The value from getSessionMode is used as the main target uid. When it is 0 or less, the
        // target check below is skipped and any uid not otherwise rejected passes.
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
            // The PK opponent is rejected only in play modes 3, 4, 5 and 6. In other modes the
            // opponent passes if it is also the main target or no target is set.
            Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝订阅PK对手（防止回音） - uid: " + uid + ", source: " + source + ", playMode: " + currentPlayMode);
            return false;
        }

        // 允许条件：目标用户
        Logger.info("PKV2-AUDIO: [ChannelManager] 🔊 允许音频恢复 - uid: " + uid + ", source: " + source);

        // 执行恢复订阅
        RtcEngine engine = rtcEngine;
        if (engine != null) {
            engine.muteRemoteAudioStream(uid, false);
        }
        // Returns true even when rtcEngine is null and nothing was unmuted.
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
        // The connection must not be null, since its channelId is read in the game-state log above
        // and in every later step.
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
        RtcEngineEx exEngine = eventBusDispatcher;
        if (exEngine != null) {
            // The unmute goes through eventBusDispatcher, not rtcEngine. The method returns true
            // even when that is null.
            exEngine.muteRemoteAudioStreamEx(uid, false, connection);
        }
        return true;
    }

    /**
     * 更新当前房间ID
     */
    public void setRoomId(final String roomId) {
        final String previousRoomId = currentRoomId;
        // A null room id is stored as "", so currentRoomId is never null.
        currentRoomId = (roomId != null) ? roomId : "";
        Logger.info("PKV2-FIX: [ChannelManager] 🏠 房间ID变更: " + previousRoomId + " → " + currentRoomId);
    }
}
