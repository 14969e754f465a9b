package app.privatechat;

import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;

import app.lifecycle.PlayerPlugin;
import java.util.Map;

import logging.Logger;

import app.video.VideoViewManager;

/**
 * 私聊控制器
 * 负责私聊/通话的核心业务逻辑
 */
public class PrivateChatController {
    public EventManager eventBus;
    public ChannelManager channelManager;

    // 私聊参数
    public int targetUid = 0;
    public String selfAvatarUrl = "";
    public String selfName = "";
    // 对方头像和名字
    public String targetAvatarUrl = "";
    public String targetName = "";
    public String callType = "";

    // 小窗尺寸
    public int smallWidth = 0;
    public int smallHeight = 0;

    public boolean privateChatActive = false;
    public boolean localOnRight = false;
    public long lastActionTime = 0;

    // 远程用户是否已加入
    public volatile boolean remoteUserJoined = false;
    // 停止状态锁，防止重复调用停止流程
    public volatile boolean stopping = false;
    // 是否从预览模式切换到私聊
    public volatile boolean fromPreviewMode = false;
    // 当前通话标识
    public volatile int callId = 0;
    /**
     * Paired with callId to identify one attempt of a call. stopCall needs both to match.
     */
    public volatile int attemptSeq = 0;

    /**
     * 保底机制：小窗仍不可见时强制应用布局并显示小窗
     */
    public final void ensureSmallWindowShown(View smallWindowView, PlayerLayoutContainer container) {
        if (smallWindowView.getVisibility() != View.VISIBLE) {
            Logger.w("PKV2-W: [PrivateChat] ⚠️ 1秒超时，布局监听器可能未触发，强制显示小窗");
            if (smallWidth > 0 && smallHeight > 0) {
                Logger.i("PKV2-I: [PrivateChat] 🔧 保底机制：确保私聊布局已应用（小窗尺寸: "
                        + smallWidth + "x" + smallHeight + "）");
                applyPrivateChatLayout();
                Logger.i("PKV2-I: [PrivateChat] 🔧 保底机制：确保视频画布已正确设置");
                setupVideoCanvas();
                // targetUid 0 means no remote user, so the main window's remote canvas is cleared
                // instead of keeping old frames.
                if (targetUid == 0) {
                    Logger.i("PKV2-I: [PrivateChat] 🔧 保底机制：远程用户未加入，清空大窗Canvas");
                    try {
                        VideoViewManager videoViewManager = VideoViewManager.getInstance();
                        if (videoViewManager != null && videoViewManager.getMainTextureView() != null) {
                            ChannelManager cm = channelManager;
                            if (cm != null && cm.getEngine() != null) {
                                // 空视图、uid 0：清空大窗的远程画布
                                VideoCanvas canvas = new VideoCanvas(null, 1, 0);
                                channelManager.getEngine().setupRemoteVideo(canvas);
                                Logger.i("PKV2-I: [PrivateChat] ✅ 保底机制：大窗Canvas已清空");
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("PKV2-E: [PrivateChat] 保底机制：清空大窗Canvas失败: " + e.getMessage());
                    }
                }
                Logger.i("PKV2-I: [PrivateChat] 🔧 保底机制：显示小窗");
                container.showSmallWindowWithBorder();
                // Returns here so the missing-size warning below is logged only when nothing was
                // shown.
                return;
            }
            Logger.w("PKV2-W: [PrivateChat] ⚠️ 保底机制：小窗尺寸未设置（"
                    + smallWidth + "x" + smallHeight
                    + "），跳过显示，等待参数设置完成");
        }
    }

    /**
     * Returns 0 on success, 3 when the dependency managers cannot be obtained, and 1 on an
     * unexpected exception. A nonzero join result is returned unchanged.
     */
    public int startPrivateChat(Map<String, Object> params) {
        Logger.i("🔥 开始私聊: " + Logger.mapToString(params));

        // 开始新通话前重置canvas标志，确保本地视频能正确设置
        resetCanvasFlag();

        // 立即提取targetUid并设置到成员变量，避免后续setPlayMode清理时丢失
        Object targetUidObj = params.get("targetUid");
        // If the value is missing or unparsable, the previous targetUid is kept.
        if (targetUidObj != null) {
            try {
                this.targetUid = Integer.parseInt(targetUidObj.toString());
                Logger.i("PKV2-FIX: [PrivateChat] ✅ 提前设置 targetUid: " + this.targetUid + "（防止被setPlayMode清理）");
            } catch (Exception e) {
                Logger.e("PKV2-E: [PrivateChat] 解析 targetUid 失败", e);
            }
        }

        // 重置远程用户加入状态，新的私聊会话重新等待远程用户加入
        remoteUserJoined = false;
        Logger.i("PKV2-FIX: [PrivateChat] 🔄 已重置远程用户加入状态");

        // 强制设置为前台状态，确保推流设置正确
        PlayerPlugin.forceForeground();
        Logger.i("PKV2-I: [PrivateChat] ✅ 已强制设置为前台状态，确保推流设置正确");

        try {
            // 检查是否从预览模式（8）切换，只记录标志
            PlayerManager playerManager = PlayerManager.getInstance();
            boolean isFromPreviewMode = playerManager != null && 
                    playerManager.getCurrentPlayMode() == 8;
            if (isFromPreviewMode) {
                Logger.i("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，设置标志，等待远程用户加入后迁移本地视频");
                fromPreviewMode = true;
            } else {
                fromPreviewMode = false;
            }

            // 从参数中提取并存储targetName等信息
            applyJoinParams(params);

            // 确保依赖管理器已初始化
            if (channelManager == null || eventBus == null) {
                Logger.i("🔧 依赖管理器未初始化，尝试获取实例");
                
                if (channelManager == null) {
                    channelManager = ChannelManager.getInstance();
                }
                if (eventBus == null) {
                    eventBus = EventManager.getInstance();
                }
                
                // 验证获取结果
                if (channelManager == null || eventBus == null) {
                    Logger.e("❌ 无法获取依赖管理器实例 - ChannelManager: " + (channelManager != null) + ", EventManager: " + (eventBus != null));
                    return 3;  // 依赖管理器不可用
                }
                
                Logger.i("✅ 成功获取所有依赖管理器实例");
            }

            // 根据CallType设置音频路由
            if (channelManager != null && channelManager.getEngine() != null) {
                // Only the exact string "CALL_TYPE_VIDEO" selects the speakerphone. Any other
                // callType, including the empty default, selects the earpiece.
                boolean isVideoCall = "CALL_TYPE_VIDEO".equals(callType);
                channelManager.getEngine().setDefaultAudioRoutetoSpeakerphone(isVideoCall);
                Logger.i("🔊 设置音频路由: " + (isVideoCall ? "扬声器模式（视频通话）" : "听筒模式（语音通话）")
                        + " - callType: " + callType);
            }

            // 加入私聊频道
            int result = joinChannel();
            // On join failure the method returns before privateChatActive is set, so the chat
            // stays marked inactive.
            if (result != 0) {
                Logger.e("❌ 加入私聊频道失败: " + result);
                reportError("join_failed", result, "join");
                return result;
            }

            // 配置视频引擎
            configureVideo();

            // 标记私聊激活
            privateChatActive = true;
            // Start time of the session, recorded only after the join and video configuration
            // succeed.
            lastActionTime = System.currentTimeMillis();
            Logger.i("✅ 私聊开始成功，记录开始时间: " + lastActionTime);
            
            // 重置isSmallWindowShown标志，保留isSmallWindowAllowedToShow标志
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                container.resetSmallWindowShownFlag();
                Logger.i("PKV2-FIX: [PrivateChat] ✅ 已重置isSmallWindowShown（保留isSmallWindowAllowedToShow）");
                
                // 在resetSmallWindowShownFlag之后再设置localOnRight
                container.setVideoPositionRight(localOnRight);
            } else {
                Logger.w("PKV2-FIX: [PrivateChat] ⚠️ PlayerLayoutContainer为null，无法重置状态");
            }

            notifyPrivateChatState();

            return 0;

        } catch (Exception e) {
            Logger.e("❌ 开始私聊失败", e);
            return 1;
        }
    }

    /**
     * 应用头像信息到布局容器
     * 只在PlayerLayoutContainer实例存在时才设置
     */
    public void applyAvatarInfo() {
        try {
            // 检查是否有头像信息需要设置
            if (selfName == null && selfAvatarUrl == null && targetName == null && targetAvatarUrl == null) {
                Logger.d("PKV2-D: [PrivateChat] 无头像信息需要设置");
                return;
            }

            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                Logger.d("PKV2-D: [PrivateChat] PlayerLayoutContainer未创建，稍后在VideoView创建时设置头像");
                return; // VideoView未创建时不设置，等待VideoView创建时再设置
            }

            Logger.i("PKV2-I: [PrivateChat] ✅ 立即设置头像信息到布局容器");
            updateAvatarDisplay();

        } catch (Exception e) {
            Logger.e("PKV2-E: [PrivateChat] 确保头像信息设置失败: " + e.getMessage());
        }
    }

    /**
     * 为当前对方用户配置远程视频
     */
    public final void configureRemoteVideoForTarget(VideoViewManager videoViewManager) {
        configureRemoteVideoView(videoViewManager, targetUid);
    }

    /**
     * 结束私聊，带停止状态锁防止重复调用
     */
    public int stopPrivateChat2() {
        Logger.i("🛑 结束私聊");
        
        if (stopping) {
            Logger.w("PKV2-W: [PrivateChat] ⚠️ stopPrivateChat正在进行中，跳过重复调用");
            return 0;
        }
        
        stopping = true;
        Logger.i("PKV2-FIX: [PrivateChat] 🔒 已设置停止状态锁，开始清理流程");
        try {
           return stopPrivateChat();
        } finally {
            // 无论是否异常都释放停止状态锁
            stopping = false;
            Logger.i("PKV2-FIX: [PrivateChat] 🔓 已释放停止状态锁");
        }

    }

    /**
     * 确保TextureView可见性
     * 根据视频位置处理大窗口和小窗口
     */
    public final void ensureTextureVisible(VideoViewManager videoViewManager) {
        try {
            // 检查本地视频开启状态
            ChannelManager cm = channelManager != null ? channelManager : ChannelManager.getInstance();
            // With no ChannelManager available, the view is treated as enabled and made visible.
            boolean isVideoEnabled = cm == null || cm.getAudioEnabled();

            if (!isVideoEnabled) {
                Logger.i("PKV2-I: [PrivateChat] 🚫 本地摄像头关闭，跳过TextureView可见性设置");
                return;
            }

            // 获取正确的TextureView（根据localOnRight判断）
            TextureView targetTextureView = null;
            if (localOnRight) {
                // 本地视频在大窗口位置
                targetTextureView = videoViewManager.getMainTextureView();
                Logger.i("PKV2-I: [PrivateChat] 🔍 确保大窗口TextureView可见（本地视频）");
            } else {
                // 本地视频在小窗口位置
                targetTextureView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                Logger.i("PKV2-I: [PrivateChat] 🔍 确保小窗口TextureView可见（本地视频）");
            }

            if (targetTextureView != null) {
                // 确保TextureView可见
                targetTextureView.setVisibility(View.VISIBLE);
                targetTextureView.setAlpha(1.0f);
                // Raises the view above its siblings so the local video is not drawn underneath
                // another view.
                targetTextureView.setZ(10.0f);

                // 确保父容器可见
                ViewParent parent = targetTextureView.getParent();
                if (parent instanceof View) {
                    View parentView = (View) parent;
                    parentView.setVisibility(View.VISIBLE);
                    parentView.setAlpha(1.0f);
                }

                // 刷新TextureView
                TextureView textureView = targetTextureView;
                // Posted so layout and redraw run on the view's thread after the visibility and
                // alpha changes have taken effect.
                targetTextureView.post(() -> {
                    textureView.requestLayout();
                    textureView.invalidate();
                    Logger.i("PKV2-I: [PrivateChat] ✅ TextureView刷新完成");
                });

                Logger.i("PKV2-I: [PrivateChat] ✅ 本地视频TextureView可见性已确保");
            } else {
                Logger.w("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView为空");
            }

        } catch (Exception e) {
            Logger.e("PKV2-E: [PrivateChat] 确保TextureView可见性异常: " + e.getMessage());
        }
    }

    /**
     * 刷新VideoView显示
     */
    public final void refreshVideoView(VideoViewManager videoViewManager) {
        setLocalVideoToSmallWindow(videoViewManager, false);
    }

    /**
     * Rejects stale stop requests: while a chat is active, a nonzero expectedCallId must match
     * both callId and attemptSeq, or the call returns 0 and nothing stops. An expectedCallId of 0
     * always stops the current chat.
     */
    public int stopCall(int expectedCallId, int expectedAttemptSeq) {
        // Captured once, before stopPrivateChat2 runs, so both checks below use the active state
        // from before the stop.
        boolean wasPrivateChatActive = privateChatActive;

        if (expectedCallId != 0 && wasPrivateChatActive) {
            boolean sameCall = expectedCallId == callId && expectedAttemptSeq == attemptSeq;
            if (!sameCall) {
                Logger.w("PKV2-W: [PrivateChat] 🚫 过期的停止请求 call=" + expectedCallId + "#" + expectedAttemptSeq
                        + "，当前 call=" + callId + "#" + attemptSeq + "，不作用于当前通话");
                return 0;
            }
        }

        // True only when the request names the current attempt but the chat is already inactive.
        // In that case the connection is released after the normal stop.
        boolean privateCallAlreadyExited = expectedCallId != 0 && !wasPrivateChatActive
                && expectedCallId == callId && expectedAttemptSeq == attemptSeq;
        int result = stopPrivateChat2();
        if (privateCallAlreadyExited) {
            releaseUnownedConnection(expectedCallId, expectedAttemptSeq);
        }
        return result;
    }

    public enum CanvasState {
        // 未设置
        NOT_SET,
        // 设置中
        SETTING,
        // 仅设置了本地视频
        SET_LOCAL_ONLY,
        // 仅设置了远程视频
        SET_REMOTE_ONLY,
        // 双视频都设置完成
        SET_COMPLETE
    }
}
