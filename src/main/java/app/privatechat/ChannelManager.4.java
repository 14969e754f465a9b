package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import app.channel.ChannelInfo;
import app.lifecycle.PlayerPlugin;
import app.video.VideoViewManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

/**
 * Singleton that holds the RTC engine, the main channel and one optional secondary channel.
 * destroyAll releases it and clears the initialized flag so it can be initialized again.
 */
public class ChannelManager extends InitializableSingleton {
    public ChannelLeaveListener leaveListener;
    public RtcEngine rtcEngine;
    public RtcEngineEx engineEx;
    public RtcConnection secondaryConnection;
    
    public ChannelInfo mainChannel;
    public ChannelInfo secondaryChannel;
    
    public TextureView remoteView;
    public int remoteUid;
    public int playMode = 0;
    public boolean previewVideoEnabled = true;  // 预览视频状态
    public boolean audioEnabled2 = true;        // 预览音频状态（本地麦克风）
    public boolean mainVideoSetup = false;
    public boolean joiningSecondary = false;
    
    public final Set mutedUids = new HashSet<>();
    
    public volatile boolean leaving = false;
    public volatile boolean leavingSecondary = false;
    public PendingJoin pendingJoin = null;
    public volatile long currentSeq = 0L;
    public volatile long cleanupSeq = 0L;
    public volatile String cleanupChannelId = "";
    
    public List mainPendingRequests = null;
    public List pendingSecondaryList = null;
    
    /**
     * Used only as the monitor guarding mainPendingRequests and pendingSecondaryList.
     */
    public final Map forceLeaveLock = new HashMap<>();
    
    public final Map channelFlags = new ConcurrentHashMap<>();
    
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 回调接口定义
    public interface ChannelLeaveListener {
        void onChannelLeft(String channelId);
    }
    
    /**
     * 清理所有远程视频流的绑定
     */
    public final void cleanupRemoteVideos() {
        if (rtcEngine == null) {
            Logger.warn("🧹 RTC engine未初始化，跳过清理远程视频流");
            return;
        }
        
        try {
            PlayerManager pm = PlayerManager.getInstance();
            boolean isPrivateChat;
            if (pm != null) {
                int currentPlayMode = pm.getPlayMode();
                // Play modes 7 and 8 count as private chat. There the peer is addressed by its
                // real user UID, because the channel ID is not a user UID, so the method returns
                // early without parsing any channel ID.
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
                    int targetUid = pm.getTargetRemoteUid();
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
                    // In live mode the channel ID is taken as the anchor UID. A non-numeric ID is
                    // logged and skipped, and cleanup of the other streams continues.
                    int uid = Integer.parseInt(main.getChannelId());
                    Logger.info("🧹 清理直播主频道远程视频流 - UID(主播ID): " + uid);
                    int result = rtcEngine.setupRemoteVideo(new VideoCanvas(null, 1, uid));
                    Logger.info("🧹 主频道远程视频流清理结果: " + result + (result == 0 ? " ✅成功" : " ⚠️失败"));
                } catch (NumberFormatException e) {
                    Logger.warn("🧹 主频道ID不是数字，跳过清理: " + mainChannel.getChannelId());
                }
            }
            
            ChannelInfo secondary = secondaryChannel;
            // The secondary stream is bound to its own connection, so unbinding it needs both
            // engineEx and secondaryConnection. If either is null, that step is skipped.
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
            
            // This also unbinds the UID PlayerManager recorded. It may repeat the main-channel
            // UID, and unbinding one UID twice just sends a second null canvas.
            if (pm != null) {
                int targetUid = pm.getTargetRemoteUid();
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
    
    public void setCallback(ChannelLeaveListener listener) {
        this.leaveListener = listener;
    }
    
    // 切换房间时清理
    public void clearOnChannelSwitch() {
        Logger.info("🧹 ChannelManager: 执行房间切换清理");
        
        logCleanupTarget();
        
        // 取消所有延迟任务
        if (mainHandler != null) {
            // Passing null removes every callback and message posted through this handler, so
            // delayed tasks from the previous room never run.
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
        // This must run before secondaryConnection is cleared below, because the secondary unbind
        // needs that connection.
        cleanupRemoteVideos();
        
        // 离开频道
        leaveSecondaryChannel();
        leaveMainChannel();
        
        // 清空频道状态
        channelFlags.clear();
        secondaryConnection = null;
        
        // 清理回调引用
        if (leaveListener != null) {
            // After a switch, onChannelLeft no longer reaches the previous owner, so setCallback
            // has to be called again.
            leaveListener = null;
        }
        
        // This resets only this manager's own playMode. The private-chat checks above read
        // PlayerManager's mode instead.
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
        if (pm != null) {
            int currentState = pm.getState();
            int currentPlayMode = pm.getPlayMode();
            
            // 私聊状态或私聊模式下跳过清理，保留targetRemoteUid
            boolean isPrivateChat = (currentState == 7 || currentState == 8) || 
                                   (currentPlayMode == 7 || currentPlayMode == 8);
            
            if (!isPrivateChat) {
                pm.clearTargetUids();
                Logger.info("🧹 [房间切换] 已清理PlayerManager的目标UID");
            } else {
                Logger.info("🛡️ [房间切换] 私聊模式，跳过clearTargetUids保护targetRemoteUid=" + pm.getTargetRemoteUid());
            }
        }
        
        // 清空副频道的槽位
        try {
            // A failure here is only logged, so the rest of the switch still counts as done.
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
    
    public void setPlaybackMode(int mode) {
        playMode = mode;
        Logger.info("🔧 ChannelManager设置播放模式: " + mode);
        checkChannelStatus();
    }
    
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
        this.audioEnabled2 = enabled;
        Logger.info("🔥 预览音频状态已更新: " + enabled);
    }
    
    /**
     * 处理强制离开：取出等待方并逐个完成
     * @param channelName 频道名
     */
    public final void processForceLeave(String channelName) {
        List list = null;
        // The pending list is taken and detached under the lock, and completions run outside it.
        // Each list is handled once, so a repeated call finds null and does nothing. Any name
        // other than "main" selects the secondary list.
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
                // Every entry must be an Integer UID. Any other type, or null, throws here.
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
        previewVideoEnabled = enabled;
        Logger.info("🔥 预览视频状态已更新: " + enabled);
    }
    
    /**
     * 完全销毁ChannelManager，释放所有资源
     */
    public void destroyAll() {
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
            cleanupSeq = 0;
            cleanupChannelId = "";
            
            // 5. 销毁RtcEngine
            Logger.info("PKV2-FD: [ChannelManager] 3. 销毁RtcEngine...");
            if (rtcEngine != null) {
                // The engine is destroyed through the static call before both references are
                // dropped, because rtcEngine and engineEx can refer to the same engine.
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
            // This is only a hint to the VM and does not guarantee a collection.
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
            
            playerManager.setupLocalVideoForPreview(rtcEngine);
            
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
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot control preview audio");
            // Returns 3 while the engine is missing. Exceptions map to 1 below, and other values
            // come straight from the engine.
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
                
                // The state is broadcast only after the engine accepts the change.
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
}
