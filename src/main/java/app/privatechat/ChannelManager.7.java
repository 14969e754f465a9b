package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import model.ChannelInfo;

import logging.Logger;

/**
 * 声网频道管理器
 * 负责主频道、副频道（PK）的加入、离开和状态管理
 */
public class ChannelManager extends BasePlayer {
    
    public RtcEngine rtcEngine;
    public RtcEngineEx engineEx; // 扩展接口（用于加入副频道）
    public ChannelInfo mainChannel;
    public ChannelInfo secondaryChannel;
    public RtcConnection mainConnection;
    public RtcConnection secondaryConnection;
    public Context context;
    public ChannelLeaveListener leaveListener; // 频道离开监听器
    
    public int remoteUid;
    
    public volatile boolean forceLeaving = false;
    public boolean audioEnabled = true;
    public volatile boolean joinInProgress = false;
    public boolean joiningSecondary = false; // 标记是否正在加入副频道
    public final Set mutedUids = new HashSet<>();
    public volatile boolean leaving = false; // 标记是否正在离开主频道
    public volatile boolean leavingSecondary = false; // 标记是否正在离开副频道，用于阻塞加入直到离开完成
    public volatile long lastJoinTime = 0; // 上次离开主频道的时间，用于重复保护
    public PendingJoin pendingJoin = null; // 等待加入的副频道信息（用于队列化加入）
    
    // 正在离开的频道ID
    public String leavingChannel = null;
    
    // 当前房间ID，用于判断延迟任务执行时房间是否已切换
    public volatile String currentRoomId = "";
    
    // 序列号保护：清理时捕获序列号，离开时对比
    // 目标：区分"真正的用户离开"和"新频道连接"，避免误判
    public volatile long currentSeq = 0; // 当前序列号
    /**
     * At 0 there is no cleanup target and leaveMainChannel skips the sequence check.
     */
    public volatile long cleanupSeq = 0; // 清理目标序列号
    public volatile String cleanupChannelId = ""; // 清理目标频道ID
    
    // 按键（main/secondary）登记的频道信息
    public final Map channelFlags = new ConcurrentHashMap<>();
    
    public EventManager settings = EventManager.getInstance();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * 待加入的副频道信息（队列化加入机制）
     */
    public static class PendingJoin {
        public String channelId;
        public String token;
        public int agoraUid;
        public ChannelInfo.ClientRole role;
        
        public PendingJoin(String channelId, String token, int agoraUid, ChannelInfo.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.agoraUid = agoraUid;
            this.role = role;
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
        
        // Return codes here are 3 for an engine that is not ready, 2 for a bad channel ID or
        // token, 7 for a missing Ex interface and 1 for an exception. Any other value comes from
        // joinChannelEx.
        if (!isInitialized() || rtcEngine == null) {
            Logger.error("ChannelManager not initialized");
            return 3;
        }
        
        if (channelId == null || channelId.isEmpty()) {
            Logger.error("❌ Secondary channel ID is null or empty");
            return 2;
        }
        
        // A token made only of spaces is rejected as well, so it never reaches the SDK.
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
                
                // Only one pending join is kept, so a second call during the same leave replaces
                // the first request.
                pendingJoin = new PendingJoin(channelId, token, agoraUid, role);
                
                // 超时保护：如果1000ms内仍未离开完成，强制重置状态
                // 房间ID已切换时取消超时任务
                final String previousRoomId = currentRoomId; // 保存设置超时任务时的房间ID
                if (mainHandler != null) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The room ID is captured when the timer is posted, so a timer from a
                            // previous room does nothing after a room switch.
                            if (!previousRoomId.equals(currentRoomId)) {
                                Logger.warn("PKV2-FIX: [ChannelManager] 🚫 超时任务被取消（房间已切换: " + previousRoomId + " → " + currentRoomId + "）");
                                return;
                            }
                            // The timeout only resets state. It never calls joinChannelEx itself.
                            if (leavingSecondary) {
                                Logger.warn("PKV2-FIX: [ChannelManager] ⚠️ 等待离开超时(1s)，强制重置状态");
                                leavingSecondary = false;
                                leavingChannel = null;
                                resetState();
                            }
                        }
                    }, 1000L);
                }
                // This returns 0 although nothing has joined yet, so callers cannot tell a queued
                // join from a sent one by the return value.
                return 0; // 返回成功，等待回调
            } else {
                // 副频道资源已清空，说明pending回调被removeCallbacks清除了
                Logger.warn("PKV2-FIX: [ChannelManager] 🔧🔧🔧 检测到isLeavingSecondaryChannel=true但副频道资源已清空！");
                Logger.warn("PKV2-FIX: [ChannelManager] 🔧 这可能是因为pending回调被removeCallbacksAndMessages清除了");
                Logger.info("PKV2-FIX: [ChannelManager] ✅ 强制重置isLeavingSecondaryChannel=false并继续加入");
                // With both the channel and the connection already null there is no leave in
                // flight, so the flag is cleared and the join goes ahead at once.
                leavingSecondary = false;
                leavingChannel = null;
                // 继续执行加入逻辑（不return）
            }
        }
        
        // The same channel ID returns 0 without rebuilding anything. A new token, UID or role
        // passed for that channel is not applied, and the existing event handler stays bound.
        try {
            // 频道防重复 — 检查是否已在同一副频道
            if (secondaryChannel != null 
                    && channelId.equals(secondaryChannel.getChannelId())) {
                Logger.info("🔍🔍🔍 副频道重复加入检查:");
                Logger.info("  当前secondaryChannel: 存在");
                Logger.info("  channelId匹配: " + channelId);
                Logger.info("  secondaryChannel.isJoined(): " + secondaryChannel.isJoined());
                Logger.info("  secondaryConnection: " + (secondaryConnection != null ? "存在" : "null"));
                Logger.warn("🚫🚫🚫 跳过重复加入：副频道已在处理频道 " + channelId);
                Logger.warn("🚫 避免重复创建secondaryChannel和eventHandler");
                Logger.warn("🚫 避免EventHandler地址变化导致回调失效");
                
                return 0;
            } else if (secondaryChannel != null && !channelId.equals(secondaryChannel.getChannelId())) {
                // 副频道对象存在但ID不同 - 先离开
                Logger.warn("⚠️ 副频道已加入不同频道，先离开: " + secondaryChannel.getChannelId() + " -> " + channelId);
                // A different channel is left first so that only one secondary connection exists.
                // The new objects below then overwrite the old references.
                leaveSecondaryChannel();
                joiningSecondary = false;
            }
            
            // 重置joiningSecondary标志
            joiningSecondary = false;
            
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
            // The secondary channel never auto-subscribes, so its remote streams must be
            // subscribed explicitly.
            options.autoSubscribeAudio = false; // 副频道不自动订阅音频
            options.autoSubscribeVideo = false; // 副频道不自动订阅视频
            
            // 根据角色设置发布权限：副频道主播可以发布媒体流
            if (this.secondaryChannel.getRole() == ChannelInfo.ClientRole.BROADCASTER) {
                // 主播：可以发布媒体流
                options.clientRoleType = 1;
                // Only the broadcaster role publishes camera and microphone into the secondary
                // channel.
                options.publishCameraTrack = true;
                options.publishMicrophoneTrack = true;
                Logger.info("🎭 副频道加入角色: BROADCASTER");
            } else {
                // 观众：不发布媒体流，使用低延迟观众模式
                options.clientRoleType = 2;
                // The audience role publishes nothing and uses the low-latency level.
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
            // The channel was already registered under "secondary". Every failure path below
            // removes it again along with the channel and connection, so no half-built state
            // remains.
            if (engineEx == null) {
                Logger.error("❌ RtcEngineEx不可用，无法加入副频道");
                this.secondaryChannel = null;
                this.secondaryConnection = null;
                this.channelFlags.remove("secondary");
                return 7;
            }
            
            // A result of 0 only means the request was accepted. The join completes later through
            // the callbacks on eventHandler2.
            int joinResult = engineEx.joinChannelEx(token, this.secondaryConnection, options, this.eventHandler2);
            if (joinResult == 0) {
                Logger.info("✅ 副频道joinChannelEx命令发送成功");
                Logger.info("✅ 频道: " + channelId + ", 角色: " + this.secondaryChannel.getRole());
                Logger.info("✅ 使用单引擎joinChannelEx接口");
                Logger.info("✅ 等待onJoinChannelSuccess回调...");
                
                // 50ms后在主线程setupRemoteVideo，确保SDK状态稳定
                Logger.info("🔥 [方案E] 准备立即setupRemoteVideo（50ms后，确保SDK状态稳定）");
                // updateChannelUid runs on the main thread 50 ms after the request, so it can run
                // before the join callback has arrived.
                if (mainHandler != null) {
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            updateChannelUid(channelId, agoraUid);
                        }
                    }, 50);
                } else {
                    // 备用方案：如果mainHandler为null，直接使用Handler
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            updateChannelUid(channelId, agoraUid);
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
        Logger.info("🎯 === 尝试离开主频道 ===");
        
        long currentTime = System.currentTimeMillis();
        
        // 如果正在离开，直接返回成功（避免重复调用）
        if (leaving) {
            Logger.warn("🎯 ⚠️ 正在离开主频道中，忽略重复调用");
            return 0; // 返回成功，避免报错
        }
        
        // 获取是否为私聊场景（不受防重复影响）
        boolean isPrivateChat = false;
        // Play modes 7 and 8 skip the 500 ms window. Without a PlayerManager instance the window
        // always applies.
        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null) {
            int playMode = pm.getCurrentPlayMode();
            // 播放模式7、8为私聊场景
            isPrivateChat = (playMode == 7 || playMode == 8);
        }
        
        // 时间判断，避免重复调用；私聊场景豁免，允许立即清理
        if (!isPrivateChat && currentTime - lastJoinTime < 500L) { // 500ms时间窗口
            // Worked example: a leave at t=1000 ms followed by another call at t=1300 ms is
            // dropped (300 < 500) and still returns 0. A call at t=1600 ms goes ahead.
            Logger.warn("🎯 ⚠️ 距离上次离开主频道不足500ms，忽略重复调用");
            return 0; // 返回成功，避免报错
        }
        
        if (isPrivateChat) {
            Logger.info("🎯 私聊场景豁免防重复保护，允许立即清理");
        }
        
        // The flag and timestamp are set before the engine check and the sequence guard, so even a
        // call that ends without leaving starts a new 500 ms window.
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
        
        // A non-zero cleanupSeq means a cleanup target was captured. At 0 the guard is bypassed
        // and the leave proceeds.
        if (cleanupSeq > 0) {
            Logger.info("🔍 [副频道诊断] 序列号保护检查:");
            Logger.info("🔍   - 清理目标序列号: " + cleanupSeq);
            Logger.info("🔍   - 当前序列号: " + currentSeq);
            Logger.info("🔍   - 当前频道ID: " + targetChannelId);
            Logger.info("🔍   - 当前房间ID: " + currentRoomId);
            Logger.info("🔍   - 目标频道ID（来自mainChannel）: " + (mainChannel != null ? mainChannel.getChannelId() : "null"));
            
            // Worked example: with cleanupSeq=4, currentSeq=5 and cleanupChannelId "A", a main
            // channel "B" skips the leave, while a main channel "A" still leaves. With
            // currentSeq=4 the leave always goes ahead.
            if (currentSeq > cleanupSeq) {
                // 序列号增加且当前频道不是清理目标 = 新频道连接，跳过离开
                if (cleanupChannelId.isEmpty() || !targetChannelId.equals(cleanupChannelId)) {
                    Logger.warn("🎯 🛡️ [连接序列号] 检测到新的频道连接，跳过离开操作！");
                    Logger.warn("🎯 🛡️   - 清理目标频道ID: " + cleanupChannelId);
                    Logger.warn("🎯 🛡️   - 当前频道ID: " + targetChannelId);
                    Logger.warn("🎯 🛡️   - 清理目标序列号: " + cleanupSeq);
                    Logger.warn("🎯 🛡️   - 当前序列号: " + currentSeq);
                    Logger.warn("🎯 🛡️   - 原因：新房间已经加入成功（序列号更大），不能断开新连接");
                    // The cleanup target is used up here, so the next call runs without the guard.
                    leaving = false;
                    cleanupSeq = 0;  // 重置
                    cleanupChannelId = "";
                    // 仍然触发listener通知，让清理流程继续
                    if (leaveListener != null && mainHandler != null) {
                        Logger.warn("🎯 🛡️ [连接序列号] 跳过离开但仍触发回调，让清理流程继续");
                        // The listener still gets "main" even though the connection stays up, so
                        // the cleanup flow that waits for it can carry on.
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
            // Remote views are removed before leaving so no stale video keeps rendering.
            cleanupRemoteVideos();
            
            // 先静音主频道RTC音频，防止快速滑动时声音残留
            Logger.info("PKV2-FIX: 🔇 先静音主频道RTC音频（防止快速滑动时声音残留）");
            if (rtcEngine != null) {
                // Remote audio is muted before leaveChannel so sound from the old channel stops at
                // once during fast switching.
                rtcEngine.muteAllRemoteAudioStreams(true);
                Logger.info("PKV2-FIX: 🔇 主频道连接已静音");
            }
            
            Logger.info("🎯 调用rtcEngine.leaveChannel()");
            int result = rtcEngine.leaveChannel();
            
            if (result == 0) {
                Logger.info("🎯 ✅ 成功离开主频道");

                // 离开成功后手动触发离开完成回调，防止回调丢失
                if (wasJoined && leaveListener != null && mainHandler != null) {
                    // This fires only when the channel was joined before leaving, 100 ms later on
                    // the main thread.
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
                mainChannel.setActive(false);
                channelFlags.remove("main");
            }
            mainChannel = null;
            leaving = false; // 重置标志
            
            // 重置清理目标序列号
            cleanupSeq = 0;
            cleanupChannelId = "";
            
            return result;
            
        } catch (Exception e) {
            Logger.exception("Exception leaving main channel", e);
            // 即使异常也清理状态
            if (mainChannel != null) {
                // On an exception the main channel and the guard state are cleared the same way,
                // and 1 is returned.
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
    
}
