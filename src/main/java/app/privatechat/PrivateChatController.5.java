package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;
import java.util.Map;

import channel.ChannelInfo;

import logging.PKDebugLog;

import app.video.PlayerVideoView;
import video.VideoViewManager;

/**
 * 私聊控制器（单例）
 *
 * 负责私聊模式的状态管理、频道加入、视频绑定和头像信息处理
 */
public class PrivateChatController {

    public static PrivateChatController instance;

    public ChannelManager channelManager;
    public PlayerLayoutContainer layoutContainer;
    public boolean privateChatActive = false;
    public boolean localOnRight = false;
    public long lastActionTime = 0L;

    /**
     * 本地/远程渲染画布的设置状态
     */
    public enum CanvasState {
        NOT_SET,          // 初始状态
        SETTING,          // 设置进行中
        SET_LOCAL_ONLY,   // 仅本地画布已设置
        SET_REMOTE_ONLY,  // 仅远程画布已设置
        SET_COMPLETE      // 本地+远程均已设置
    }
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    // 上次更新时间
    public volatile long lastUpdateTime = 0L;
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";
    // 是否有待处理的头像信息
    public boolean hasPendingAvatarInfo = false;
    // 小窗口布局参数（用于PlayerLayoutContainer创建时应用）
    public int smallWidth = 0;
    public int smallHeight = 0;
    public int rightHeadHeight = 0;
    public int marginTop = 0;
    public int marginRight = 0;
    public String targetChannelId = "";
    public String token = "";
    public int selfUid = 0;
    public int targetUid = 0;
    public int frameRate = 15;
    /**
     * 标记是否有待加入的频道
     */
    public volatile boolean channelJoinPending = false;

    /**
     * 标记远程用户是否已加入频道
     */
    public volatile boolean remoteUserJoined = false;

    /**
     * 标记是否来自预览模式
     */
    public volatile boolean fromPreviewMode = false;

    /**
     * Canvas重绑（100ms延迟后重新绑定视频画布）
     */
    public final void rebindVideoCanvas() {
        // The rebind is skipped only when the call is not from preview mode and both canvases are
        // already set. Either condition alone forces a full clear and re-setup.
        if (fromPreviewMode || canvasState != CanvasState.SET_COMPLETE) {
            PKDebugLog.info("PKV2-I: [PrivateChat] 📺 100ms延迟后 - 执行重新绑定视频画布");

            try {
                VideoViewManager videoViewManager = VideoViewManager.getInstance();

                if (videoViewManager != null && channelManager != null && channelManager.getRtcEngine() != null) {
                    try {
                        // A canvas with a null view detaches local video from the main window. It
                        // must run before the local stream is moved to the small window, or the
                        // local stream could render in both places.
                        VideoCanvas mainCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                        channelManager.getRtcEngine().setupLocalVideo(mainCanvas);
                        PKDebugLog.info("PKV2-I: [PrivateChat] ✅ 主窗口本地视频Canvas已清空");
                    } catch (Exception e) {
                        PKDebugLog.error("PKV2-E: [PrivateChat] ❌ 清空主窗口本地视频Canvas失败: " + e.getMessage());
                    }

                    setLocalVideoToSmallWindow(videoViewManager, false);
                    // Resetting the preview flag lets a later call skip the rebind once the canvas
                    // state reaches SET_COMPLETE. The local window goes on the left, and the
                    // container is told the same, so the two stay in agreement.
                    fromPreviewMode = false;
                    localOnRight = false;
                    PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                    if (container != null) {
                        container.setVideoPositionRight(false);
                    }

                    // Remote video is routed to the main window only after local video has left
                    // it.
                    routeRemoteVideoToMain(videoViewManager, targetUid);
                }
                PKDebugLog.info("PKV2-I: [PrivateChat] ✅ 远程视频重新绑定完成");
            } catch (Exception e) {
                PKDebugLog.error("PKV2-E: [PrivateChat] ❌ 重新绑定远程视频失败: " + e.getMessage());
            }
        } else {
            PKDebugLog.info("PKV2-FIX: [PrivateChat] 🛡️ 100ms延迟回调：Canvas已设置完成(isFromPreviewMode=false, state=SET_COMPLETE)，跳过重复的clear+re-setup");
        }
    }

    /**
     * 设置PlayerLayoutContainer引用
     */
    public void setLayoutContainer(PlayerLayoutContainer container) {
        this.layoutContainer = container;
        PKDebugLog.info("🎭 设置PlayerLayoutContainer引用");

        // 先检查是否需要应用待处理信息
        if (hasPendingAvatarInfo) {
            PlayerManager pm = PlayerManager.getInstance();
            int currentPlayMode = pm != null ? pm.getCurrentPlayMode() : 0;

            // Pending avatar info is applied only in play mode 7 or 8, or while private chat is
            // active. Otherwise it is dropped.
            if (currentPlayMode == 7 || currentPlayMode == 8 || privateChatActive) {
                PKDebugLog.info("PKV2-I: [PrivateChat] PlayerLayoutContainer已创建，应用待处理的头像信息");
                updateAvatarDisplay();
            } else {
                PKDebugLog.warn("PKV2-W: [PrivateChat] ⚠️ 有待处理头像信息但不在私聊模式(mode=" + currentPlayMode + ")，清除信息避免污染直播房间");
            }
            // The flag is cleared on both branches, so pending info is acted on at most once.
            hasPendingAvatarInfo = false;
        }

        // 如果当前在私聊模式，立即设置头像信息
        if (privateChatActive) {
            PKDebugLog.info("PKV2-I: [PrivateChat] PlayerLayoutContainer已设置，立即设置头像信息");
            applyAvatarInfo();

            // 应用已保存的布局参数（如果之前获取过）
            if (smallWidth > 0 && smallHeight > 0 && container != null) {
                PKDebugLog.info("PKV2-I: [PrivateChat] 🎯 容器创建后，应用已保存的布局参数: " + smallWidth + "x" + smallHeight);
                container.setPrivateChatLayoutParams(smallWidth, smallHeight, marginTop, marginRight);
            }
        }
    }

    /**
     * 刷新远程视频状态
     */
    public final void refreshRemoteVideoState(boolean cameraOn, int callFrom) {
        try {
            // 如果对方摄像头关闭，确保头像UI已设置
            if (!cameraOn && PlayerLayoutContainer.getCurrentInstance() != null
                    && (targetName != null || targetAvatarUrl != null)) {
                PKDebugLog.info("[PrivateChat] 🔧 远程摄像头关闭，确保头像信息已设置 - 对方名字: " + targetName + ", 头像URL: " + targetAvatarUrl + " (主线程)");
                updateAvatarDisplay();
            }

            // 通知视频状态变化（用于UI更新）
            notifyVideoState(callFrom, cameraOn);

            // 刷新UI状态
            refreshUiState();

        } catch (Exception e) {
            PKDebugLog.exception("[PrivateChat] ❌ UI更新失败: " + e.getMessage(), e);
        }
    }

    /**
     * 设置视频参数
     */
    public void setVideoArgs(Map map) {
        PKDebugLog.info("PKV2-I: [PrivateChat] 🎬 一体化设置视频参数");
        PKDebugLog.info("PKV2-I: [PrivateChat] 参数详情: " + map.toString());

        try {
            // 解析所有参数
            double smallW = getDoubleOr(map, "smallW", 182.0);
            double smallH = getDoubleOr(map, "smallH", 308.0);
            double rightViewTop = getDoubleOr(map, "rightViewTop", 200.0);
            double rightViewPos = getDoubleOr(map, "rightViewPos", 20.0);
            String selfName = getStringOrDefault(map, "selfName", "");
            String selfAvatarUrl = getStringOrDefault(map, "selfAvatarUrl", "");
            String targetName = getStringOrDefault(map, "targetName", "");
            String targetAvatarUrl = getStringOrDefault(map, "targetAvatarUrl", "");
            // This value is used only for binding within this call. The targetUid field is not
            // updated here.
            int targetUid = getIntOrDefault(map, "targetUid", 0);

            PKDebugLog.info("PKV2-I: [PrivateChat] 布局参数 - 小窗口: " + smallW + "x" + smallH + ", 位置: (" + rightViewTop + "," + rightViewPos + ")");
            PKDebugLog.info("PKV2-I: [PrivateChat] 用户信息 - 自己: " + selfName + ", 对方: " + targetName + "(" + targetUid + ")");

            // 设置视频容器参数
            PlayerManager playerManager = PlayerManager.getInstance();
            PlayerVideoView videoView = playerManager != null
                    ? playerManager.getCurrentVideoView()
                    : null;
            if (videoView != null) {
                PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
                if (layoutContainer != null) {
                    PKDebugLog.info("PKV2-I: [PrivateChat] 找到布局容器，开始设置参数");

                    // 转换单位并设置参数
                    int smallWPx = dpToPx((int) smallW);
                    int smallHPx = dpToPx((int) smallH);
                    int rightViewTopPx = dpToPx((int) rightViewTop);
                    int rightViewPosPx = dpToPx((int) rightViewPos);

                    PKDebugLog.info("PKV2-I: [PrivateChat] 🔧 布局参数dp转换: smallW=" + smallW + "dp→" + smallWPx + "px, smallH=" + smallH + "dp→" + smallHPx + "px");

                    layoutContainer.setPrivateChatLayoutParams(smallWPx, smallHPx, rightViewTopPx, rightViewPosPx);

                    // 预设小窗口物理位置，防止跳动
                    View rightContainer = layoutContainer.getRightVideoContainer();
                    if (rightContainer != null) {
                        PKDebugLog.info("PKV2-I: [PrivateChat] 🎯 设置小窗口位置，避免跳动");

                        int containerWidth = layoutContainer.getWidth();
                        // Before the first layout pass the width is 0, so the screen width stands
                        // in.
                        if (containerWidth <= 0) {
                            // 获取屏幕宽度作为后备方案
                            containerWidth = layoutContainer.getContext().getResources().getDisplayMetrics().widthPixels;
                            PKDebugLog.info("PKV2-I: [PrivateChat] 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                        }

                        // The X position puts the small window's right edge at the right margin.
                        // For example, 1080 - 546 - 60 = 474px.
                        float rightPos = containerWidth - smallWPx - rightViewPosPx;
                        float topPos = rightViewTopPx;
                        // Setting the position before the mode switch keeps the window from
                        // jumping when the layout is applied.
                        rightContainer.setX(rightPos);
                        rightContainer.setY(topPos);
                        PKDebugLog.info("PKV2-I: [PrivateChat] ✅ 预设小窗口位置: X=" + rightPos + ", Y=" + topPos);
                    } else {
                        PKDebugLog.warn("PKV2-W: [PrivateChat] rightContainer为null，无法预设位置");
                    }

                    layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
                    PKDebugLog.info("PKV2-I: [PrivateChat] 布局参数设置完成");
                } else {
                    // 如果容器还未创建，保存参数等待后续使用
                    PKDebugLog.warn("PKV2-W: [PrivateChat] 布局容器为null，缓存参数等待后续使用");
                }
            } else {
                // 如果VideoView为null，保存参数等待后续使用
                PKDebugLog.warn("PKV2-W: [PrivateChat] VideoView为null，缓存参数等待后续使用");
            }

            // 无论videoView是否存在，都保存参数
            this.selfName = selfName;
            this.selfAvatarUrl = selfAvatarUrl;
            this.targetName = targetName;
            this.targetAvatarUrl = targetAvatarUrl;

            // 转换dp到px并保存
            this.smallWidth = dpToPx((int) smallW);
            this.smallHeight = dpToPx((int) smallH);
            this.marginTop = dpToPx((int) rightViewTop);
            this.marginRight = dpToPx((int) rightViewPos);

            PKDebugLog.info("PKV2-I: [PrivateChat] 🔧 dp转换后参数: smallW=" + smallWidth + "px, smallH=" + smallHeight + "px, rightViewTop=" + marginTop + "px, rightViewPos=" + marginRight + "px");

            // 保存用户信息后更新头像显示
            updateAvatarDisplay();

            // 激活私聊状态
            if (!privateChatActive) {
                privateChatActive = true;
                lastActionTime = System.currentTimeMillis();
                PKDebugLog.info("PKV2-I: [PrivateChat] ✅ 通过setVideoArgs激活私聊状态，开始时间: " + lastActionTime);
            }

            // 如果有videoView和layoutContainer，立即应用布局并显示小窗口
            if (videoView != null) {
                PlayerLayoutContainer container = videoView.getLayoutContainer();
                if (container != null) {
                    if (smallWidth > 0 && smallHeight > 0) {
                        PKDebugLog.info("PKV2-I: [PrivateChat] 🎯 参数设置完成，触发显示小窗口");
                        // 在主线程中执行显示操作
                        new Handler(Looper.getMainLooper()).post(() -> {
                            container.applyPrivateChatLayout();
                            container.showSmallWindowWithBorder2();
                        });
                    }
                }
            }

            // ========================================
            // 视频流绑定逻辑
            // 如果远程用户已加入，立即绑定视频流
            // 否则延迟500ms保底绑定
            // ========================================
            if (targetUid != 0 && remoteUserJoined) {
                if (canvasState == CanvasState.SET_COMPLETE) {
                    PKDebugLog.info("PKV2-FIX: [PrivateChat] 🛡️ Canvas已设置完成(SET_COMPLETE)，跳过setVideoArgs中的重复绑定");
                } else {
                    PKDebugLog.info("PKV2-FIX: [PrivateChat] 🔥 检测到远程用户已加入，强制触发视频流绑定");
                    PKDebugLog.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                    PKDebugLog.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + this.remoteUserJoined);
                    PKDebugLog.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + this.canvasState);

                    VideoViewManager videoViewManager = VideoViewManager.getInstance();
                    if (videoViewManager != null) {
                        PKDebugLog.info("PKV2-FIX: [PrivateChat] 🎯 强制绑定远程视频→大窗");
                        routeRemoteVideoToMain(videoViewManager, targetUid);
                    } else {
                        PKDebugLog.error("PKV2-E: [PrivateChat] ❌ VideoViewManager为空，无法绑定");
                    }
                }
            } else if (targetUid != 0) {
                PKDebugLog.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户可能正在加入，启动延迟保底绑定（500ms）");
                PKDebugLog.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                PKDebugLog.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + this.remoteUserJoined);

                final int uid = targetUid;
                // The delayed callback binds the uid from this call, not whatever the fields hold
                // when the callback runs.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    applyDelayedBinding(uid);
                }, 500L);
            } else {
                PKDebugLog.warn("PKV2-W: [PrivateChat] ⚠️ targetUid无效，无法绑定视频流");
            }

            PKDebugLog.info("PKV2-I: [PrivateChat] 🎬 一体化视频参数设置完成");

            // 延迟300ms重新应用布局参数
            if (videoView != null) {
                PlayerLayoutContainer container = videoView.getLayoutContainer();
                // Visibility is reapplied only if the container is still in PRIVATE_CHAT mode,
                // which switchToMode set above when the container existed.
                if (container != null && container.getCurrentMode() == PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        reapplyVisibility(container);
                    }, 300L);
                }
            }

        } catch (Exception e) {
            PKDebugLog.error("PKV2-E: [PrivateChat] 设置视频参数异常: " + e.getMessage());
        }
    }

    /**
     * 延迟回调检查频道状态，必要时重新加入频道
     */
    public final void checkAndRejoinChannel() {
        try {
            // If channelManager is null, the exception is caught below and the pending flag is
            // still cleared.
            String currentChannelId = channelManager.getCurrentChannelId();
            boolean joined = channelManager.isJoined();
            PKDebugLog.info("PKV2-FIX: [PrivateChat] 🔄 延迟回调检查频道状态");
            PKDebugLog.info("PKV2-FIX: [PrivateChat]   - 当前频道ID: " + currentChannelId);
            PKDebugLog.info("PKV2-FIX: [PrivateChat]   - 目标频道ID: " + this.targetChannelId);
            PKDebugLog.info("PKV2-FIX: [PrivateChat]   - 已加入状态: " + joined);
            if (joined) {
                String channelId = this.targetChannelId;
                // Rejoining a channel that is already connected is avoided, because
                // joinMainChannel would replace the mainChannel object that already works.
                if (channelId != null && channelId.equals(currentChannelId)) {
                    PKDebugLog.info("PKV2-FIX: [PrivateChat] ✅ 延迟检查发现频道已连接，无需重新加入");
                    PKDebugLog.info("PKV2-FIX: [PrivateChat] 🛡️ 避免重复调用joinMainChannel，保护已成功的mainChannel对象");
                    channelJoinPending = false;
                    return;
                }
            }
            if (channelManager.isJoined() && this.targetChannelId.equals(channelManager.getCurrentChannelId())) {
                PKDebugLog.info("ℹ️ 频道仍然连接中，无需重新加入");
                return;
            }
            PKDebugLog.info("🎯 需要加入频道: " + this.targetChannelId);
            // The join is made as BROADCASTER with the stored token and selfUid. A result of 0
            // means success.
            int result = channelManager.joinMainChannel(this.targetChannelId, token, selfUid, ChannelInfo.ClientRole.BROADCASTER);
            if (result == 0) {
                PKDebugLog.info("✅ 重新加入频道成功");
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    PKDebugLog.info("🎯 重新加入后设置播放模式为私聊模式");
                    // Play mode 7 is set only after a successful join.
                    playerManager.setPlayMode(7);
                }
                channelJoinPending = false;
                return;
            }
            // A result of -17 is a rejected join, and no retry is attempted.
            if (result == -17) {
                PKDebugLog.error("❌ 频道加入被拒绝(-17)：ERR_JOIN_CHANNEL_REJECTED");
                PKDebugLog.error("❌ 原因可能：token过期、频道参数错误、或网络问题");
                PKDebugLog.error("❌ 私聊模式启动失败，请检查token和网络连接");
                channelJoinPending = false;
                return;
            }
            PKDebugLog.error("❌ 重新加入频道失败: " + result);
            // Every exit path, including the exception below, clears channelJoinPending, so the
            // flag never outlives this call.
            channelJoinPending = false;
        } catch (Exception e) {
            PKDebugLog.exception("❌ 重新加入频道异常", e);
            channelJoinPending = false;
            PKDebugLog.debug("🔄 异常情况清除频道加入状态标记");
        }
    }
}
