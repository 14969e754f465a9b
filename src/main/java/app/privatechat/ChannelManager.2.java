package app.privatechat;

import android.content.Context;
import android.view.TextureView;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;

import app.lifecycle.PlayerPlugin;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import logging.Logger;

import app.channel.ChannelInfo;

/**
 * Holds the RTC engine state for the main connection and a secondary channel. eventHandler2 serves
 * only the secondary channel joined through the Ex interface, and it reports to Flutter through
 * the event bus.
 */
public class ChannelManager extends InitializableSingleton

{

    public RtcEngine rtcEngine;

    public RtcConnection mainConnection;

    public Context context;

    public String appId;

    public ChannelInfo mainChannel;

    public TextureView textureView;

    public int viewUid;

    public int playMode = 0;

    public volatile boolean joinInProgress = false;

    public boolean audioEnabled = true;
    public boolean audioEnabled2 = true;

    public volatile boolean forceLeaving = false;

    public boolean joiningSecondary = false;

    public boolean mainVideoSetup = false;

    public final Set mutedUids = new HashSet<>();

    public volatile boolean leavingSecondary = false;
    public volatile long leaveSequence = 0L;
    public volatile long currentSeq = 0L;
    public String leavingChannel = null;

    public volatile String currentRoomId = "";

    public volatile long lastLeaveTime = 0L;
    public volatile long lastJoinTime = 0L;

    public final Map channelFlags = new ConcurrentHashMap<>();

    public EventManager eventBus = EventManager.getInstance();
    // ==================== RtcEngineEventHandler 实现 ====================

    // 副频道RtcEngineEventHandler（独立管理）
    public final IRtcEngineEventHandler eventHandler2 = new IRtcEngineEventHandler() {

        // This runs on the main handler 300 ms after a qualifying video state change. A failure is
        // only logged and never reaches the engine callback.
        private void dispatchFirstFrame(int remoteUid, String localUid) {
            try {
                ChannelManager.getEventBus(ChannelManager.this).notifyFirstFrame("rtc_secondary", remoteUid, localUid);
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
            Logger.warn("🚨   - secondaryVideoSetupSuccess: " + ChannelManager.isSwitching(ChannelManager.this));
            Logger.warn("🚨   - playMode: " + ChannelManager.readLocalUid(ChannelManager.this));
            // No first-frame event is sent at decode time. Only onFirstRemoteVideoFrame or the
            // delayed state-change path below send one.
            Logger.info("🎬 ⏳ 副频道首帧已解码，等待渲染完成后再触发首帧事件（将在 onFirstRemoteVideoFrame 中触发）");
        }

        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            Logger.info("🎬 === 副频道首帧渲染完成（Ex接口）===");
            Logger.info("🎬 副频道远程用户: " + uid);
            Logger.info("🎬 视频尺寸: " + width + "x" + height);
            Logger.info("🎬 首帧耗时: " + elapsed + "ms");
            Logger.info("🎬 PK模式播放模式: " + ChannelManager.readLocalUid(ChannelManager.this));


            // 立即派发首帧事件到Flutter
            try {
                // Both this path and the state-change fallback can notify for the same uid.
                // Nothing here deduplicates them, so receivers can see two first-frame events.
                ChannelManager.getEventBus(ChannelManager.this).notifyFirstFrame("rtc_secondary", uid, String.valueOf(ChannelManager.readLocalUid(ChannelManager.this)));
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
            Logger.info("🎯 secondaryChannel: " + (ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? "✅存在" : "❌null"));
            

            // 从PlayerManager获取目标UID
            final PlayerManager playerManager = PlayerManager.getInstance();
            // The target falls back to the local uid when PlayerManager is missing or its target
            // is 0 or less. For example, target 0 and local uid 1234 sends 1234 in the join event.
            final int finalTargetUid = (playerManager != null && playerManager.getDstTargetRemoteUid2() > 0) 
                    ? playerManager.getDstTargetRemoteUid2() 
                    : uid;  // 降级方案：使用本地UID

            // PKV2 DEBUG: 副频道加入成功回调
            Logger.info("PKV2-FIX: [ChannelManager] 🔥 副频道加入成功 - channelId: " + channelId + ", targetUid: " + finalTargetUid + ", localUid: " + uid);

            // 🔍 关键检查：如果正在强制离开或已离开，立即离开旧频道
            boolean shouldLeave = false;
            String leaveReason = "";

            // The stale-callback checks run in a fixed order and the first match wins:
            // isConnected, then getLocalUid() == 0, then the room id. Only that first reason is
            // logged.
            if (ChannelManager.isConnected(ChannelManager.this)) {
                shouldLeave = true;
                leaveReason = "isForceLeaving=true(正在强制离开)";
            } else if (ChannelManager.getLocalUid(ChannelManager.this) == 0) {
                shouldLeave = true;
                leaveReason = "playMode=0(无活跃播放)";
            } else {
                String roomId = ChannelManager.getRoomId(ChannelManager.this);
                // A room id of null, "" or "0" counts as having left the room. A positive
                // PlayerManager.getSlotIndex() overrides this and keeps the join.
                if (roomId == null || roomId.isEmpty() || roomId.equals("0")) {

                    // currentRoomId 为空时 fallback 到 PlayerManager 的房间号进行验证
                    if (playerManager != null) {
                        int playerRoomId = playerManager.getSlotIndex();
                        if (playerRoomId > 0) {
                            Logger.info("PKV2-FIX: [joinChannelSuccess副频道] ChannelManager.currentRoomId为空，但PlayerManager.currentRoomId=" + playerRoomId + "，允许副频道加入");
                            Logger.info("PKV2-FIX:   - 场景：RTMP+RTC模式下主频道是RTMP，ChannelManager.currentRoomId未被设置");
                            Logger.info("PKV2-FIX:   - 解决：fallback到PlayerManager.currentRoomId验证用户是否在房间中");

                            // 不离开，继续处理
                        } else {
                            // PlayerManager的房间号也无效，双重确认后离开
                            shouldLeave = true;
                            leaveReason = "currentRoomId=" + ChannelManager.getRoomId(ChannelManager.this) + "(已离开房间-双重确认)";
                        }
                    } else {
                        shouldLeave = true;
                        leaveReason = "currentRoomId=" + roomId + "(已离开房间)";
                    }
                }
            }

            // 🔥 关键逻辑：检查channelId是否匹配期望加入的副频道
            // 如果不匹配，说明是旧副频道的回调
            if (!shouldLeave && ChannelManager.getSecondaryChannel(ChannelManager.this) != null) {
                String expectedSecondaryChannelId = ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId();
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
                Logger.warn("PKV2-FIX: [ChannelManager]   当前playMode: " + ChannelManager.getLocalUid(ChannelManager.this) + ", roomId: " + ChannelManager.getRoomId(ChannelManager.this));

                // The connection is built from the callback's own channelId and uid, so it targets
                // the connection that just joined, not the stored secondaryChannel. With no engine
                // nothing is left, but the method still returns.
                if (ChannelManager.getEngineEx(ChannelManager.this) != null) {
                    try {
                        // 使用leaveChannelEx离开刚加入的副频道
                        RtcConnection rtcConnection = new RtcConnection(channelId, uid);
                        ChannelManager.getEngineEx(ChannelManager.this).leaveChannelEx(rtcConnection);
                        Logger.info("PKV2-FIX: [ChannelManager] ✅ 已发送leaveChannelEx清理残留副频道");
                    } catch (Exception e) {
                        Logger.error("PKV2-FIX: [ChannelManager] ❌ leaveChannelEx异常: " + e.getMessage());
                    }
                }
                // Returning here skips everything below: the joined flag, the join event,
                // resetting the joining flag, the view binding and the state report.
                return;
            }

            // 更新副频道加入状态（正常逻辑）
            if (ChannelManager.getSecondaryChannel(ChannelManager.this) != null) {
                Logger.info("🎯 secondaryChannel.channelId: " + ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId());
                Logger.info("🎯 回调channel: " + channelId);

                ChannelManager.getSecondaryChannel(ChannelManager.this).setJoined(true); // 设置副频道已加入
                ChannelManager.getEventBus(ChannelManager.this).notifyJoinChannel("secondary", channelId, finalTargetUid);
                Logger.info("🎯 ✅ 副频道状态更新为已加入");
            } else {
                // With no secondaryChannel, one is rebuilt from the callback's channel id and uid.
                // It is given the current secondary connection and stored in channelMap under
                // "secondary" so later lookups find it.
                Logger.warn("⚠️ secondaryChannel为null，尝试恢复（playMode=" + 
                    ChannelManager.getLocalUid(ChannelManager.this) + ", roomId=" + ChannelManager.getRoomId(ChannelManager.this) + "）");

                // secondaryChannel 为 null 时重新创建 ChannelInfo
                ChannelManager.setSecondaryChannel(ChannelManager.this, new ChannelInfo(channelId, null, uid, "secondary"));
                ChannelManager.getSecondaryChannel(ChannelManager.this).setJoined(true);
                ChannelManager.getSecondaryChannel(ChannelManager.this).setConnection(ChannelManager.getSecondaryConnection(ChannelManager.this));
                // 更新 channelMap
                ChannelManager.getChannelMap(ChannelManager.this).put("secondary", ChannelManager.getSecondaryChannel(ChannelManager.this));
                ChannelManager.getEventBus(ChannelManager.this).notifyJoinChannel("secondary", channelId, finalTargetUid);
                Logger.info("🎯 ✅ 副频道状态恢复并更新为已加入");
            }
            
            // 重置加入中标志
            final PlayerManager currentPlayerManager = PlayerManager.getInstance();
            // The joining flag is cleared only after the joined state is recorded and the join
            // event is sent.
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
                
                if (targetUid > 0) {
                    Logger.info("🎯 副频道加入成功，立即设置远程视频 - targetUid: " + targetUid);
                    // The room id captured here is compared again when the runnable runs, and any
                    // change in between cancels the binding. If the main handler is null, nothing
                    // is scheduled.
                    final String roomIdAtJoin = ChannelManager.getRoomId(ChannelManager.this);
                    if (ChannelManager.getMainHandler(ChannelManager.this) != null) {
                        ChannelManager.getMainHandler(ChannelManager.this).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 房间校验：副频道视频设置前确认房间未切换
                                    if (!roomIdAtJoin.equals(ChannelManager.getRoomId(ChannelManager.this))) {
                                        Logger.warn("PKV2-FIX: [ChannelManager] 🚫 副频道视频设置被取消（房间已切换: " + roomIdAtJoin + " → " + ChannelManager.getRoomId(ChannelManager.this) + "）");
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
                    final String retryRoomId = ChannelManager.getRoomId(ChannelManager.this);
                    if (ChannelManager.getMainHandler(ChannelManager.this) != null) {
                        ChannelManager.getMainHandler(ChannelManager.this).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 房间校验：重新绑定前确认房间未切换
                                    if (!retryRoomId.equals(ChannelManager.getRoomId(ChannelManager.this))) {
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
                
                // This runs only when PlayerManager exists. It runs as soon as both bindings are
                // scheduled, not after they complete.
                PlayerPlugin.reportChannelState(ChannelManager.this.isMainChannelActive(), true);
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            Logger.info("🎯 === 副频道离开成功（Ex接口）===");
            Logger.info("🎯 PK通话时长: " + stats.totalDuration + "s");
            Logger.info("🎯 PK用户数: " + stats.users);
            
            // This call comes first, before the joined flag is cleared and before the leave event
            // is built.
            ChannelManager.updateRoomId(ChannelManager.this, "secondary");
            if (ChannelManager.getSecondaryChannel(ChannelManager.this) != null) {
                ChannelManager.getSecondaryChannel(ChannelManager.this).setJoined(false); // 清除已加入标志
                Logger.info("🎯 副频道状态更新为已离开");
            }

            // 派发leaveChannelSuccess事件到Flutter
            try {
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("channelType", "secondary");
                // The channel id is "" when no secondaryChannel exists, so the event always
                // carries the key.
                eventData.put("channelId", ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? 
                             ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId() : "");

                // The event carries these four counters taken at leave time, plus a millisecond
                // timestamp.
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
            if (ChannelManager.getListener(ChannelManager.this) != null) {
                Logger.info("🔥 触发副频道离开完成回调");
                ChannelManager.getListener(ChannelManager.this).onChannelLeft("secondary");
            }
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // 副频道视频状态变化回调
            Logger.info("📺 === SECONDARY CHANNEL VIDEO STATE CHANGED ===");
            Logger.info("📺 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("📺 State meaning: " + ChannelManager.describeSwitchError(ChannelManager.this, state) + ", Reason: " + ChannelManager.describeRejoinError(ChannelManager.this, reason));
            
            // 备选方案：副频道视频状态变化检测
            // 检测：state 为 1 或 2，且 reason == 6，且副频道视频已设置成功
            if ((state == 1 || state == 2) && reason == 6) {
                if (ChannelManager.isSwitching(ChannelManager.this)) {
                    Logger.info("🎬 🔥 【备选触发】副频道视频状态变化触发首帧事件 - UID: " + uid + ", State: " + state);
                    Logger.info("🎬 ✅ 副频道视频设置已成功，允许触发首帧事件");
                
                    // 使用备选方案：在视频状态变化时触发首帧事件
                    try {
                        final int finalUid = uid;
                        // The local uid is read now, not when the delayed dispatch runs.
                        final String finalLocalUid = String.valueOf(ChannelManager.readLocalUid(ChannelManager.this));
                        // A null main handler throws here and ends in the catch below, so no event
                        // is sent.
                        ChannelManager.getMainHandler(ChannelManager.this).postDelayed(() -> {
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
            Logger.warn("⚠️ 副频道token即将过期");

            // 派发TokenPrivilegeWillExpire事件到Flutter
            ChannelManager.getEventBus(ChannelManager.this).notifyTokenWillExpire("secondary", ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? 
                         ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId() : "");
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            Logger.info("👤 副频道用户加入: " + uid + ", 耗时: " + elapsed + "ms");

            // 派发用户加入事件到Flutter
            ChannelManager.getEventBus(ChannelManager.this).notifyUserJoined(uid, ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? 
                         ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId() : "");

            // 只有副频道的目标用户加入时才设置视频画布
            // 从PlayerManager获取目标UID
            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    int targetUid = playerManager.getDstTargetRemoteUid2();
                    // Only a uid equal to getDstTargetRemoteUid2() starts video setup. A target of
                    // 0 therefore matches only uid 0.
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
            ChannelManager.getEventBus(ChannelManager.this).notifyUserOffline(uid, ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? 
                         ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId() : "", reason);
        }
    };
}
