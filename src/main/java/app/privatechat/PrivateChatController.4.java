package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

/**
 * 私聊控制器 - 管理私聊视频功能
 */
public class PrivateChatController {

    // === 管理器引用 ===
    public ChannelManager channelManager;
    public EventManager eventManager;
    public PlayerLayoutContainer layoutContainer;

    public boolean privateChatActive = false;
    /**
     * True puts the remote video in the small window; see applyRemoteCanvas.
     */
    public boolean localOnRight = false; // 本地用户是否在右侧（远程视频在小窗）

    // 画布设置状态
    public enum CanvasState {
        NOT_SET,           // 未设置
        SETTING,           // 设置中
        SET_LOCAL_ONLY,    // 仅设置了本地画布
        SET_REMOTE_ONLY,   // 仅设置了远程画布
        SET_COMPLETE       // 已完全设置
    }

    /**
     * Volatile because these flags are written and read from main-looper callbacks posted with a
     * delay.
     */
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long lastUpdateTime = 0L;

    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";
    public boolean avatarInfoPending = false;

    // 自定义头像尺寸参数 (单位：px)
    public int leftHeadWidth = 0;
    public int leftHeadHeight = 0;
    public int rightHeadWidth = 0;
    public int rightHeadHeight = 0;

    public String targetChannelId = "";
    public String token = "";

    // 防止重复加入频道的标志
    public volatile boolean channelJoinPending = false;

    // 标记正在等待小窗首帧
    public volatile boolean awaitingFirstFrame = false;

    // 延迟显示回调是否待执行
    public volatile boolean canvasSetupPending = false;

    // 延迟显示Runnable的引用
    public Handler delayedHandler = null;
    public Runnable delayedRunnable = null;

    // 摄像头状态与镜像设置
    public boolean frontCamera = true;
    public boolean localVideoEnabled = true;

    public final AtomicBoolean canvasReady = new AtomicBoolean(false);

    /**
     * 检查频道状态，必要时重新加入目标频道
     */
    public final void checkAndRejoinChannel() {
        try {
            // Only null is rejected here, so an empty token or channel id still goes on to the
            // rejoin path.
            if (channelManager != null && token != null && targetChannelId != null) {
                if (channelJoinPending) {
                    Logger.info("🚫 正在处理频道加入，跳过重复调用");
                    return;
                }
                Logger.info("🔄 检查频道状态并重新加入");
                String currentChannelId = channelManager.getCurrentChannelId();
                boolean joined = channelManager.isChannelJoined();
                Logger.info("🎯 当前频道状态 - ID: " + currentChannelId + ", 已加入: " + joined);
                Logger.info("🎯 目标频道ID: " + targetChannelId);
                if (joined && targetChannelId.equals(currentChannelId)) {
                    Logger.info("✅ 已在目标频道且连接正常，无需重新加入");
                    PlayerManager playerManager = PlayerManager.getInstance();
                    if (playerManager != null) {
                        Logger.info("🎯 频道已连接，确保播放模式为私聊模式");
                        // Mode 7 is the private-chat play mode. It is re-applied even when no
                        // rejoin is needed.
                        playerManager.setPlayMode(7);
                    }
                    return;
                }
                // Set before posting so a second call within the 100 ms delay, or while the join
                // is running, returns early. In this method it is cleared only when an exception
                // is thrown.
                channelJoinPending = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> joinTargetChannel(), 100L);
                return;
            }
            Logger.error("❌ 频道管理器或参数为空，无法重新加入频道");
        } catch (Exception e) {
            Logger.exception("❌ 重新加入频道异常", e);
            channelJoinPending = false;
        }
    }

    /**
     * 等待首帧超时：仍在等待且私聊进行中时直接显示小窗
     */
    public final void onFirstFrameTimeout() {
        if (awaitingFirstFrame && privateChatActive) {
            // 本地视频可能已经在播放了
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            // Cleared before showing, so a first-frame event or another timeout arriving later
            // finds the flag false and does nothing.
            awaitingFirstFrame = false;
            showSmallWindow();
        }
    }

    /**
     * 启动失败后，若主连接未被认领且仍未断开，则释放主连接
     */
    public final void releaseUnownedConnection(final int call, final int seq) {
        // Falls back to the shared instance, so this still works when no manager was bound to this
        // controller.
        ChannelManager cm = channelManager != null ? channelManager : ChannelManager.getInstance();
        if (cm == null || cm.getEngine() == null) {
            return;
        }

        // 获取当前播放模式
        PlayerManager playerManager = PlayerManager.getInstance();
        // With no PlayerManager the mode is taken as 0, which counts as unclaimed below.
        int currentMode = playerManager != null ? playerManager.getCurrentPlayMode() : 0;

        // 播放模式为 0/7/8 时视为无人认领
        boolean unclaimed = (currentMode == 0 || currentMode == 7 || currentMode == 8);

        // 连接状态 1 表示已断开
        int mainConnState = cm.getEngine().getConnectionState();
        // Any state other than 1, including connecting or failed states, is treated as still
        // connected and leads to a leave.
        boolean mainChannelStillBeingReleased = (mainConnState != 1);

        if (unclaimed && mainChannelStillBeingReleased) {
            Logger.warn(
                    "PKV2-W: [PrivateChat] 启动失败后主连接仍未断开，释放无人认领的连接 call=" + call + "#" + seq
                            + " mode=" + currentMode + " state=" + mainConnState);
            cm.leaveMainChannel();
        } else {
            Logger.info(
                    "PKV2-I: [PrivateChat] 启动失败后无需释放主连接 call=" + call + "#" + seq
                            + " mode=" + currentMode + " state=" + mainConnState);
        }
    }

    /**
     * 应用私聊布局参数，并等待小窗首帧（1秒超时）
     */
    public final void applyPrivateChatLayout(PlayerLayoutContainer layoutContainer) {
        layoutContainer.applyPrivateChatLayout();
        Logger.info("PKV2-I: [PrivateChat] ✅ 已确保私聊布局参数应用");

        // Set before the timeout is posted so the timeout sees it. The posted timeout is never
        // cancelled; a timeout from an earlier call can fire during a later wait and show the
        // small window early.
        awaitingFirstFrame = true;
        Logger.info("PKV2-I: [PrivateChat] 🔒 设置等待小窗首帧事件标志，小窗将在首帧后显示");

        // 1秒内未收到首帧则直接显示小窗
        new Handler(Looper.getMainLooper()).postDelayed(() -> onFirstFrameTimeout(), 1000L);
    }

    /**
     * 重置摄像头为前置
     */
    public final void resetCameraToFront() {
        Logger.info("[PrivateChat] 🔄 重置摄像头为前置 (当前: " + (frontCamera ? "前置" : "后置") + ")");

        try {
            if (channelManager != null && channelManager.getEngine() != null) {
                // 如果当前是后置摄像头，切换到前置
                if (!frontCamera) {
                    Logger.info("[PrivateChat] 📷 当前是后置摄像头，切换到前置");
                    int ret = channelManager.getEngine().switchCamera();
                    // The front-camera flag changes only when the engine reports success (0).
                    // After a failure the flag still says rear.
                    if (ret == 0) {
                        frontCamera = true;
                        Logger.info("[PrivateChat] ✅ 摄像头已重置为前置");
                    } else {
                        Logger.error("[PrivateChat] ❌ 重置摄像头失败，错误码: " + ret);
                    }
                } else {
                    Logger.info("[PrivateChat] ✅ 摄像头已经是前置，无需切换");
                }
            } else {
                Logger.warn("[PrivateChat] ⚠️ 无法重置摄像头：ChannelManager或RtcEngine为空");
            }
        } catch (Exception e) {
            Logger.error("[PrivateChat] ❌ 重置摄像头失败: " + e.getMessage());
        }
    }

    /**
     * 等待小窗首帧超时：仍在等待且私聊进行中时直接显示小窗
     */
    public final void onSmallWindowFirstFrameTimeout() {
        if (awaitingFirstFrame && privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            awaitingFirstFrame = false;
            showSmallWindow();
        }
    }

    public final void onPendingUpdate() {
        performPendingUpdate();
    }

    /**
     * 在私聊模式(7)下，副槽位已就绪且视图可见时，将其 alpha 恢复为 1
     */
    public final void restoreSubSlotAlpha(VideoViewSlot slot, View view) {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null && playerManager.getCurrentPlayMode() == 7 && slot != null && slot.isAttached()
                    && view != null && view.getVisibility() == View.VISIBLE) {
                // Uses the alpha of the slot's view, while the visibility check is on the view
                // that was passed in.
                float alpha = slot.getView().getAlpha();
                // Only raises alpha. A slot already at 1.0 is not refreshed.
                if (alpha < 1.0F) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 恢复副槽位alpha: " + alpha
                            + " → 1.0 (严格遵守所有条件)");
                    slot.setAlpha(1.0F);
                    slot.refresh();
                }
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 恢复副槽位alpha异常: " + e.getMessage());
        }
    }

    public final void onCanvasSetupRetry() {
        if (privateChatActive) {
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟重试：确保Canvas设置执行");
            setupPrivateChatCanvas();
        }
    }

    /**
     * 在私聊模式(7)下立即恢复副槽位及右侧容器的 alpha
     */
    public final void restoreSubSlotAlphaImmediately() {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null && playerManager.getCurrentPlayMode() == 7) {
                VideoViewManager videoViewManager = VideoViewManager.getInstance();
                if (videoViewManager != null) {
                    VideoViewSlot slot = videoViewManager.getSubSlot();
                    if (slot != null && slot.isAttached()) {
                        float alpha = slot.getView().getAlpha();
                        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 restoreSubSlotAlphaImmediately - currentAlpha: "
                                + alpha);
                        if (alpha < 1.0F) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 立即恢复副槽位alpha: " + alpha + " → 1.0");
                            slot.setAlpha(1.0F);
                            slot.refresh();
                            PlayerLayoutContainer currentInstance = PlayerLayoutContainer.getCurrentInstance();
                            if (currentInstance != null) {
                                View rightVideoContainer = currentInstance.getRightVideoContainer();
                                if (rightVideoContainer != null) {
                                    float containerAlpha = rightVideoContainer.getAlpha();
                                    // The container is checked only after the slot itself was
                                    // below 1.0. A faded container behind a fully opaque slot is
                                    // left as is.
                                    if (containerAlpha < 1.0F) {
                                        rightVideoContainer.setAlpha(1.0F);
                                        Logger.info("PKV2-FIX: [PrivateChat] 🔧 同时恢复容器alpha: "
                                                + containerAlpha + " → 1.0");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 立即恢复副槽位alpha异常: " + e.getMessage());
        }
    }

    public final void onCanvasCheckRetry() {
        if (privateChatActive) {
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟重试：检查并确保Canvas设置执行");
            checkAndEnsureCanvasSetup();
        }
    }

    /**
     * 设置头像信息
     *
     * @param avatarInfo 可包含 selfName, selfAvatarUrl, targetName, targetAvatarUrl,
     *                   leftHeadWidth, leftHeadHeight, rightHeadWidth, rightHeadHeight（dp）
     */
    public void setAvatarInfo(Map avatarInfo) {
        Logger.info("👤 设置头像信息: " + avatarInfo);

        try {

            // A non-String value throws ClassCastException. The catch below logs it, and fields
            // assigned before the failing key keep their new values.
            if (avatarInfo.containsKey("selfName")) {
                selfName = (String) avatarInfo.get("selfName");
            }
            if (avatarInfo.containsKey("selfAvatarUrl")) {
                selfAvatarUrl = (String) avatarInfo.get("selfAvatarUrl");
            }
            if (avatarInfo.containsKey("targetName")) {
                targetName = (String) avatarInfo.get("targetName");
            }
            if (avatarInfo.containsKey("targetAvatarUrl")) {
                targetAvatarUrl = (String) avatarInfo.get("targetAvatarUrl");
            }

            // 处理头像尺寸参数 - 接收dp值，立即转换为px
            // 左侧头像尺寸 - 默认120dp
            if (avatarInfo.containsKey("leftHeadWidth")) {
                Object width = avatarInfo.get("leftHeadWidth");
                // Only Integer values are accepted. Long, Double or String sizes silently fall
                // back to the 120 dp default.
                int widthDp = (width instanceof Integer) ? (Integer) width : 120;
                leftHeadWidth = dpToPx(widthDp); // 立即转换为px
            } else {
                // A missing key resets the size to its default on every call, so a partial map
                // does not keep earlier sizes.
                leftHeadWidth = dpToPx(120); // 默认120dp
            }
            if (avatarInfo.containsKey("leftHeadHeight")) {
                Object height = avatarInfo.get("leftHeadHeight");
                int heightDp = (height instanceof Integer) ? (Integer) height : 120;
                leftHeadHeight = dpToPx(heightDp); // 立即转换为px
            } else {
                leftHeadHeight = dpToPx(120); // 默认120dp
            }

            // 右侧头像尺寸 - 默认60dp
            if (avatarInfo.containsKey("rightHeadWidth")) {
                Object width = avatarInfo.get("rightHeadWidth");
                int widthDp = (width instanceof Integer) ? (Integer) width : 60;
                rightHeadWidth = dpToPx(widthDp); // 立即转换为px
            } else {
                rightHeadWidth = dpToPx(60); // 默认60dp
            }
            if (avatarInfo.containsKey("rightHeadHeight")) {
                Object height = avatarInfo.get("rightHeadHeight");
                int heightDp = (height instanceof Integer) ? (Integer) height : 60;
                rightHeadHeight = dpToPx(heightDp); // 立即转换为px
            } else {
                rightHeadHeight = dpToPx(60); // 默认60dp
            }

            Logger.info(
                    "PKV2-I: 👤 头像尺寸设置 - 左侧: " + leftHeadWidth + "x" + leftHeadHeight +
                            "px, 右侧: " + rightHeadWidth + "x" + rightHeadHeight + "px");

            // 如果PlayerLayoutContainer已创建，立即更新头像
            if (layoutContainer == null) {
                Logger.info("PKV2-I: 👤 PlayerLayoutContainer未创建，保存头像信息，等待容器创建后应用");
                avatarInfoPending = true; // 标记有头像数据，容器创建后需应用
            } else {
                updateAvatarDisplay();
                avatarInfoPending = false; // 已应用，清除待应用标记
            }
        } catch (Exception e) {
            Logger.exception("❌ 设置头像信息失败", e);
        }
    }

    /**
     * 延迟回调：仍在私聊且等待小窗首帧时显示小窗
     */
    public final void onDelayedCallback() {
        // Handler references are dropped before the state check, so a new delayed display can be
        // scheduled even when this run does nothing.
        canvasSetupPending = false;
        delayedHandler = null;
        delayedRunnable = null;

        // Acts only if both flags still hold. A first frame or a timeout that already cleared the
        // wait makes this a logged no-op.
        if (privateChatActive && awaitingFirstFrame) {
            Logger.info("PKV2-I: [PrivateChat] 🎬 延迟后显示小窗（主频道首帧降级方案）");
            awaitingFirstFrame = false;
            showSmallWindow();
            return;
        }
        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 延迟回调执行时状态已改变 - isPrivateChatActive: "
                + privateChatActive + ", waitingForSmallWindowFirstFrame: " + awaitingFirstFrame);
    }

    /**
     * 绑定频道与事件管理器（供外部注入）
     * 注册首帧事件监听器
     */
    public void bindChannelAndEvents(ChannelManager channelManager, EventManager eventManager) {
        this.channelManager = channelManager;
        this.eventManager = eventManager;

        // 注册首帧事件监听器
        if (eventManager != null) {
            // Each call adds another listener, so binding twice delivers every first-frame event
            // twice.
            eventManager.addListener("firstFrame", (eventType, data) -> {
                onFirstFrame(eventType, data);
            });
            Logger.info("PKV2-I: [PrivateChat] ✅ 已注册首帧事件监听器");
        }
    }

    public final void onShowSmallWindowDelayed() {
        showSmallWindow();
    }

    /**
     * 设置初始视频可见性：本地视频继承预览状态，远程视频显示画面
     */
    public final void applyInitialVisibility() {
        try {
            // A null channel manager throws here and is only logged; no visibility is applied.
            boolean previewEnabled = channelManager.isPreviewEnabled();
            Logger.info("PKV2-I: [PrivateChat] 🎯 设置初始视频可见性 - 继承预览状态: " + previewEnabled);

            // The local side follows the preview state and the remote side is always shown as
            // video.
            applyVideoVisibility(previewEnabled, true);

            Logger.info("PKV2-I: [PrivateChat] ✅ 初始视频可见性设置完成 - 本地视频: " +
                    (previewEnabled ? "显示画面" : "显示头像") +
                    ", 远程视频: 显示画面");
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] ❌ 设置初始视频可见性失败: " + e.getMessage());
        }
    }

    /**
     * 应用远程视频画布到正确的容器
     * @param remoteUid 远程用户uid
     */
    public final void applyRemoteCanvas(int remoteUid) {
        try {
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager == null) {
                Logger.error("PKV2-E: [PrivateChat] ❌ VideoViewManager为空，无法设置远程视频");
                return;
            }

            // When the local user is on the right, the remote video goes to the small window.
            // Otherwise it goes to the main view.
            if (localOnRight) {
                Logger.info("PKV2-FIX: [PrivateChat] 📺 配置: 远程视频→小窗");
                setupRemoteVideoToSmallView(videoViewManager, remoteUid);
            } else {
                Logger.info("PKV2-FIX: [PrivateChat] 📺 配置: 远程视频→大窗");
                routeRemoteVideoToMain(videoViewManager, remoteUid);
            }

            // 更新画布状态标志
            if (canvasState == CanvasState.SET_LOCAL_ONLY) {
                canvasState = CanvasState.SET_COMPLETE;
                lastUpdateTime = System.currentTimeMillis();
                Logger.info("PKV2-FIX: [PrivateChat] ✅ Canvas状态更新: SET_LOCAL_ONLY → SET_COMPLETE");
            }
            Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程视频画布设置完成");
        } catch (Exception e) {
            Logger.exception("PKV2-E: [PrivateChat] ❌ 设置远程视频画布异常: " + e.getMessage(), e);
        }
    }

    /**
     * 设置镜像模式
     */
    public int setMirrorMode(boolean isMirror) {
        // The flag is inverted: true means mirroring is disabled.
        Logger.info("[PrivateChat] 设置镜像模式 - isMirror: " + isMirror + " (反转逻辑：实际" + (isMirror ? "DISABLED不镜像" : "ENABLED镜像") + ")");
        // The mirror flag is stored in localVideoEnabled, which is what applyMirrorSetting reads
        // when the chat starts.
        localVideoEnabled = isMirror;

        if (privateChatActive) {
            // 如果私聊正在进行，立即应用镜像设置
            Logger.info("[PrivateChat] 私聊正在进行，立即应用镜像设置");
            applyMirrorSetting("用户设置镜像");
        } else {
            // 如果私聊未开始，仅保存设置，等待私聊开始时应用
            Logger.info("[PrivateChat] 私聊未激活，设置已保存，将在下次私聊开始时应用");
        }
        // Always returns 0, even when applying the setting fails.
        return 0;
    }
}
