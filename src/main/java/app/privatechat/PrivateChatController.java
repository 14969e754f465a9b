package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.video.VideoViewManager;
import logging.Logger;

/**
 * Process-wide holder of private chat state; fields are public and read or written directly from
 * several places, so there is no single owner of each flag.
 */
public class PrivateChatController {

    // 单例实例
    public static PrivateChatController instance;

    // 频道管理器
    public ChannelManager channelManager;

    public EventManager eventBus;

    // 布局状态
    public boolean privateChatActive = false;
    public boolean localOnRight = false; // 是否为交换模式（本地→大窗，远程→小窗）
    public PlayerLayoutContainer layoutContainer; // 布局容器引用
    public long lastActionTime = 0;

    // 画布设置状态管理
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long lastUpdateTime = 0;
    public volatile int retryCount = 0;

    /**
     * 画布设置状态枚举
     */
    public enum CanvasState {
        NOT_SET,           // 未设置
        SETTING,           // 正在设置
        SET_LOCAL_ONLY,    // 仅设置了本地画布
        SET_REMOTE_ONLY,   // 仅设置了远程画布
        SET_COMPLETE       // 双方画布都已设置
    }

    // 用户信息
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";

    public boolean configured = false;
    public int smallWidth = 0;
    public int smallHeight = 0;
    public int leftHeadWidth = 0;
    public int leftHeadHeight = 0;
    public int rightHeadWidth = 0;
    public int rightHeadHeight = 0;
    public int marginTop = 0;
    public int marginRight = 0;
    public int largeVideoX = 0;
    public int largeVideoY = 0;
    public int localX = 0;
    public int localY = 0;
    public String targetChannelId = "";
    public String token = "";

    // 通话参数
    public int selfUid = 0;
    public int targetUid = 0;
    public int videoWidth = 1280;
    public int videoHeight = 720;
    public int frameRate = 15;
    public String callType = "";

    public volatile boolean channelJoinPending = false;

    // 首帧等待标志：等待首帧事件后才显示小窗
    public volatile boolean awaitingFirstFrame = false;

    public volatile boolean remoteUserJoined = false;

    public volatile boolean canvasSetupPending = false;

    public int delayedExecutionCount = 0;
    public int layoutRetryCount = 0;

    public Handler delayedHandler = null;
    public Runnable delayedRunnable = null;

    public volatile boolean layoutPending = false;

    public long lastShowTimeMillis = 0;

    public volatile boolean stopping = false;

    // 摄像头状态（默认前置）
    public boolean frontCamera = true;

    // 视频状态记录（默认都开启）
    public boolean localVideoEnabled = true;
    public boolean remoteCameraOn = true;

    // 音频状态记录（默认都开启）
    public boolean remoteAudioEnabled = true;
    public boolean localAudioEnabled = true;

    // 位置交换中标志
    public volatile boolean positionSwapping = false;

    public volatile boolean fromPreviewMode = false;

    public final AtomicBoolean canvasReady = new AtomicBoolean(false);

    public final AtomicBoolean busy = new AtomicBoolean(false);

    public volatile int callId = 0;

    public volatile int attemptSeq = 0;

    // ================= 静态变量 =====================
    // 首帧时间戳（毫秒）
    public static volatile long frameTimestamp = 0;
    
    // 画布清理标志
    public static volatile boolean canvasCleared = false;

    /**
     * 获取首帧时间戳
     */
    public static long getFrameTimestamp() {
        return frameTimestamp;
    }
    
    /**
     * 检查是否需要重建画布
     */
    public static boolean isCanvasCleared() {
        return canvasCleared;
    }
    
    /**
     * 重置画布清理标志
     */
    public static void resetCanvasFlag() {
        canvasCleared = false;
        Logger.debug("PKV2-FIX: [PrivateChat] 🔄 视频画布清理标志已重置");
    }

    // ================= 单例模式 =====================

    /**
     * 获取单例实例
     */
    public static synchronized PrivateChatController getInstance() {
        // Lazily created on first call; the method lock means two threads racing on the first call
        // still get the same instance.
        if (instance == null) {
            instance = new PrivateChatController();
        }
        return instance;
    }

    /**
     * 统一布局检测方法：确保私聊布局渲染
     */
    public final void applyPrivateChatLayout() {
        try {
            // 获取当前播放器实例
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-W: [PrivateChat] PlayerManager为null，跳过布局检查");
                return;
            }

            // 获取当前VideoView
            app.video.PlayerVideoView videoView = playerManager.getCurrentVideoView();
            if (videoView == null) {
                Logger.warn("PKV2-W: [PrivateChat] VideoView为null，跳过布局检查");
                return;
            }

            // 获取布局容器
            PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
            if (layoutContainer == null) {
                Logger.warn("PKV2-W: [PrivateChat] 布局容器为null，跳过布局检查");
                return;
            }

            // 检查容器尺寸有效性
            int containerWidth = layoutContainer.getWidth();
            int containerHeight = layoutContainer.getHeight();
            // A container not yet measured reports 0x0, so layout is retried from the container's
            // own message queue. This early return also skips updateAvatarDisplay.
            if (containerWidth <= 0 || containerHeight <= 0) {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 容器尺寸为0（" + containerWidth + "x" + containerHeight + "），等待容器尺寸准备好后再应用布局");
                // 容器尺寸为0时，在容器的消息队列中重试
                layoutContainer.post(() -> retryPrivateChatLayout(layoutContainer));
                return;
            }

            // 检查当前布局模式
            PlayerLayoutContainer.LayoutMode currentMode = layoutContainer.getCurrentMode();
            // Switching needs positive small-window dimensions; the parameters are set before
            // switchToMode so the new mode lays out with them.
            if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                Logger.warn("PKV2-W: [PrivateChat] 当前布局模式不是私聊模式: " + currentMode + "，强制切换到私聊模式");

                // 设置私聊布局参数
                if (smallWidth > 0 && smallHeight > 0) {
                    layoutContainer.setPrivateChatLayoutParams(smallWidth, smallHeight, marginTop, marginRight);

                    // 强制切换到私聊模式，不显示装饰
                    layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 已强制切换到私聊布局模式");

                    // 设置等待首帧事件标志，在小窗内容就绪后显示
                    awaitingFirstFrame = true;
                    Logger.info("PKV2-I: [PrivateChat] 🔒 设置等待小窗首帧事件标志，小窗将在首帧后显示");

                    // 1000ms后执行兜底检测
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showAfterLayoutSwitchTimeout(), 1000);
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] 私聊布局参数未设置（smallVideoWidth=" + smallWidth + ", smallVideoHeight=" + smallHeight + "），无法切换布局");
                }
            } else {
                Logger.info("PKV2-I: [PrivateChat] ✅ 布局已为私聊模式，无需切换");

                // 检查小窗容器是否已显示
                View rightContainer = layoutContainer.getRightVideoContainer();
                boolean isContainerReady = false;
                if (rightContainer != null) {
                    int width = rightContainer.getWidth();
                    int height = rightContainer.getHeight();
                    int visibility = rightContainer.getVisibility();
                    // Ready means laid out (both sizes positive) and VISIBLE; a measured but
                    // hidden container still counts as not ready.
                    isContainerReady = (width > 0 && height > 0 && visibility == View.VISIBLE);
                }

                // 容器未显示时，即使布局模式正确，也要应用参数
                if (!isContainerReady && smallWidth > 0 && smallHeight > 0) {
                    Logger.info("PKV2-I: [PrivateChat] 🔍 容器未显示，应用布局参数");
                    final PlayerLayoutContainer finalLayoutContainer = layoutContainer;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        applyPrivateChatLayoutParams(finalLayoutContainer);
                    });
                } else if (isContainerReady) {
                    Logger.info("PKV2-I: [PrivateChat] ✅ 容器已显示，跳过布局应用，避免隐藏小窗");

                    awaitingFirstFrame = true;
                    Logger.info("PKV2-I: [PrivateChat] 🔒 容器已显示，但仍设置等待小窗首帧事件标志");

                    // 1000ms后执行兜底检测
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showAfterContainerReadyTimeout(), 1000);
                }
            }

            // Reached on every path except the early returns above, including when the mode switch
            // was skipped for missing sizes.
            updateAvatarDisplay(layoutContainer);

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保私聊布局应用异常: " + e.getMessage());
        }
    }

    /**
     * 切换本地远端视图
     */
    public final void switchVideoMode(VideoViewManager videoViewManager) {
        try {
            // With localOnRight true the local view takes the large window; otherwise the remote
            // view does.
            if (localOnRight) {
                // 模式A：本地-大, 远端-小
                Logger.info("PKV2-I: [PrivateChat] Step 3a: 交换模式 - 本地→大窗，远程→小窗");

                // Step 3: 将本地视图设置到大窗口
                setLocalToLargeWindow(videoViewManager);

                // Step 3.5: 将远程视图设置到小窗口
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    setRemoteToSmallWindow(videoViewManager);
                }, 50);
            } else {
                // 模式B：远端-大, 本地-小（默认模式）
                Logger.info("PKV2-I: [PrivateChat] Step 3b: 默认模式 - 远程→大窗，本地→小窗");

                // Step 3: 将远程视图设置到大窗口
                setRemoteToLargeWindow(videoViewManager, targetUid);

                // Step 3.5: 将本地视图设置到小窗口
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    setLocalToSmallWindow(videoViewManager);
                }, 50);
            }

            // Logged before the delayed small-window step has run.
            Logger.info("PKV2-I: [PrivateChat] ✅ 已接通状态的视图切换完成");

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 视图切换失败: " + e.getMessage());
        }
    }


    /**
     * 切换头像和文字位置
     */
    public final void swapAvatarAndTextPosition() {
        try {
            Logger.info("🔄 切换头像和文字位置 - 当前模式: " + (localOnRight ? "右侧" : "左侧"));

            // Checks the cached field, not the container obtained from the current VideoView
            // elsewhere.
            if (layoutContainer == null) {
                Logger.warn("PlayerLayoutContainer为空，无法切换头像");
                return;
            }

            // 切换头像和文字位置
            swapAvatarViews();

            Logger.info("✅ 头像和文字切换完成");

        } catch (Exception e) {
            Logger.exception("❌ 切换头像和文字失败", e);
        }
    }

    /**
     * 确保小窗口可见：非UI线程时切换到UI线程执行
     */
    public void requestSmallWindowVisible() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ensureSmallWindowVisible();
            return;
        }
        Logger.info("PKV2-I: [PrivateChat] 🔥 检测到非UI线程，切换到UI线程执行");
        // Off the main thread a different method, ensureSmallWindowVisibleOnUiThread, is posted
        // instead of ensureSmallWindowVisible.
        new Handler(Looper.getMainLooper()).post(() -> ensureSmallWindowVisibleOnUiThread());
    }

    /**
     * 延迟切换视频位置
     * 注意：延迟时间已在调用处设置，此方法直接执行
     */
    public final void applyVideoPositionDelayed() {
        try {
            // Order matters: the swap starts, the avatars move, then the freeze step is scheduled
            // 500ms later.
            startPositionSwap();

            // 切换头像和文字位置
            swapAvatarAndTextPosition();

            // 延迟500ms后冻结画面和/或显示头像
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                freezeAndShowAvatarAfterSwap();
            }, 500);

            // 确保小窗口可见
            ensureSmallWindowShown();

            Logger.info("✅ 视频位置切换完成");
        } catch (Exception e) {
            Logger.exception("❌ 切换视频位置失败（延迟执行）", e);
        } finally {
            // 确保标志被重置（即使有异常）
            positionSwapping = false;
        }
    }

    /**
     * 切换摄像头
     * @return 0表示成功，其他表示失败（错误码）
     */
    public int switchCamera2() {
        Logger.info("[PrivateChat] 📷 切换摄像头请求 (当前: " + (frontCamera ? "前置" : "后置") + ")");

        // 确保ChannelManager已获取
        if (channelManager == null) {
            Logger.info("[PrivateChat] ChannelManager为空，尝试获取实例");
            // Fetched lazily and cached in the field for later calls.
            channelManager = ChannelManager.getInstance();
            if (channelManager == null) {
                Logger.error("[PrivateChat] 无法获取ChannelManager实例，摄像头切换失败");
                return 1; // 失败
            }
            Logger.info("[PrivateChat] 成功获取ChannelManager实例");
        }

        try {
            // 检查RTC引擎
            if (channelManager.getEngine() == null) {
                Logger.error("[PrivateChat] ❌ RTC引擎为空，无法切换摄像头");
                return 1; // 失败
            }

            // 调用RTC引擎的switchCamera方法
            Logger.info("[PrivateChat] 📷 调用switchCamera...");
            int result = channelManager.getEngine().switchCamera();
            Logger.info("[PrivateChat] 📷 switchCamera返回: " + result);

            if (result == 0) {
                // 切换成功
                frontCamera = !frontCamera;
                Logger.info("[PrivateChat] ✅ 摄像头切换成功 → " + (frontCamera ? "前置" : "后置"));

                onCameraSwitched();

                return 0; // 成功
            } else {
                // 切换失败
                Logger.error("[PrivateChat] ❌ 摄像头切换失败，错误码: " + result);
                Logger.error("[PrivateChat] ❌ 错误说明: " + getErrorMessage(result));
                return result; // 返回错误码
            }

        } catch (Exception e) {
            Logger.error("[PrivateChat] 摄像头切换异常: " + e.getMessage());
            Logger.error("[PrivateChat] 异常堆栈: " + android.util.Log.getStackTraceString(e));
            return 1; // 失败
        }
    }

    /**
     * 确保小窗口可见
     */
    public final void ensureSmallWindowVisible() {
        // 私聊未激活时不需要确保小窗口可见
        if (!privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] 私聊未激活，跳过确保小窗口可见");
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] 🔥 通过回调确保小窗口可见");

        try {
            // 先确保Canvas设置执行
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 房间内接通场景，强制确保Canvas设置执行");
            // Canvas setup runs here and again at the end; the second call is skipped by every
            // early return.
            ensureCanvasSetup();

            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null || playerManager.getCurrentVideoView() == null) {
                Logger.warn("PKV2-W: [PrivateChat] VideoView未创建，无法设置小窗口");
                return;
            }

            // 检查首帧事件标志
            if (awaitingFirstFrame) {
                Logger.info("PKV2-I: [PrivateChat] ⏳ 等待首帧事件标志已设置，只设置视频画布，不显示小窗");
                // 只设置视频画布，不显示小窗
                setupVideoCanvas();
                return;
            }

            // 方案1：小窗口容器布局完成后确保可见
            com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer containerCheck = com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.getCurrentInstance();
            if (containerCheck != null) {
                View rightContainer = containerCheck.getRightVideoContainer();
                if (rightContainer != null) {
                    // 检查容器是否已经完成布局
                    int width = rightContainer.getWidth();
                    int height = rightContainer.getHeight();
                    // A 0x0 size means layout has not run; visibility is left to the global layout
                    // listener, since forcing it now would show an unmeasured view.
                    if (width > 0 && height > 0) {
                        // 布局已完成，确保容器可见
                        rightContainer.setVisibility(View.VISIBLE);
                        rightContainer.setAlpha(1.0f);
                        Logger.info("PKV2-I: [PrivateChat] ✅ 小窗口容器布局已完成，确保完全可见");
                    } else {
                        Logger.debug("PKV2-D: [PrivateChat] 小窗口容器布局未完成，等待OnGlobalLayoutListener设置可见性");
                    }
                }
            }

            // 方案2：如果VideoView已创建，设置小窗TextureView可见
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                View textureView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                if (textureView != null) {
                    textureView.setVisibility(View.VISIBLE);
                    // Raised above layoutContainer so the small video is not drawn underneath it.
                    textureView.setZ(10.0f); // 确保在layoutContainer之上
                    Logger.info("PKV2-I: [PrivateChat] ✅ 小窗口TextureView已设置为可见");

                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 VideoView就绪，确保Canvas设置执行");
                    setupVideoCanvas();
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗口TextureView为空");
                    // 延迟重试Canvas设置
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 TextureView为空，延迟重试Canvas设置");
                    // Retried after 200ms, while the ensureCanvasSetup below still runs
                    // immediately.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        retryCanvasSetupWithoutTextureView();
                    }, 200);
                }
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ VideoViewManager为空");
                // 延迟重试Canvas设置
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 VideoViewManager为空，延迟重试Canvas设置");
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    retryCanvasSetupWithoutViewManager();
                }, 200);
            }

            ensureCanvasSetup();

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保小窗口可见时异常: " + e.getMessage());
        }
    }

    /**
     * The layoutContainer parameter shadows the field of the same name; only the parameter is used
     * here.
     */
    public final void handleCameraSwitchFlow(boolean bothCamerasOff, PlayerLayoutContainer layoutContainer) {
        try {
            // ========== 第一步：上屏流程 ==========
            startOnScreenFlow();

            // With both cameras off there is no video to swap, so the avatars move at once and the
            // video views are hidden, then finishNoFlickerSwitch runs 50ms later.
            if (bothCamerasOff) {
                // ========== 无闪烁切换（双方都关闭摄像头）==========
                Logger.info("PKV2-I: [PrivateChat] 🔥 双方都关闭摄像头，执行无闪烁切换流程");

                swapAvatarAndTextPosition();

                if (layoutContainer != null) {
                    layoutContainer.setVideoVisible(false, false);
                }

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    finishNoFlickerSwitch();
                }, 50);
            } else {
                // ========== 常规切换流程 ==========
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    applyVideoPositionDelayed();
                }, 100);
            }

        } catch (Exception e) {
            Logger.exception("❌ 切换视频位置失败", e);
            // Cleared here only when scheduling throws; the bothCamerasOff path does not clear it
            // in this method.
            positionSwapping = false;
        }
    }

}
