/*
 * Runs a one-to-one video call on top of a shared RTC engine. It joins a channel as broadcaster,
 * configures the encoder, capture and publishing, and binds the local camera and the target user's
 * stream to a large main TextureView and a small secondary one. It also keeps the player's layout
 * container, avatars and visibility in step with the call. One shared instance holds all call
 * state in public fields, which RTC callbacks, event-bus listeners and main-thread Handler posts
 * all read and write. startPrivateChat runs applyJoinParams, joinChannel and configureVideo, then
 * marks the call active; stopPrivateChat tears this down and resets the fields for the next call.
 * The flag localOnRight decides which stream goes to the main view and which to the small one, and
 * every binding path branches on it.
 */
package app.privatechat;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.channel.ChannelInfo;
import app.lifecycle.PlayerPlugin;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import logging.Logger;
import logging.PKDebugLog;

public class PrivateChatController {

    // ===== 日志标识常量 =====
    private static final String LOG_TAG_INFO = "PKV2-I: [PrivateChat] ";
    /**
     * Log prefixes used by refreshUiAfterSwitch, verifySecondaryContainer, notifyAudioState,
     * notifyVideoState and handleFirstFrame. Most other methods write their prefix inline in the
     * message string, so changing these constants does not change every log line of the class.
     */
    private static final String LOG_TAG_WARN = "PKV2-W: [PrivateChat] ";
    private static final String LOG_TAG_ERROR = "PKV2-E: [PrivateChat] ";

    // 单例实例
    public static PrivateChatController instance;

    // 频道管理器
    public ChannelManager channelManager;

    /**
     * Event sink for call-state notices. It is set by bindChannelAndEvents, or lazily by
     * startPrivateChat when still null. notifyPrivateChatState, sendChatInactive and
     * sendPositionSwitched send nothing while it is null. reportError instead falls back to
     * EventManager.getInstance(), and notifyAudioState and notifyVideoState always use the global
     * instance rather than this field.
     */
    public EventManager eventBus;
    public PrivateChatSession session;

    // 布局状态
    public boolean privateChatActive = false;
    /**
     * Position flag read by every binding path. True puts the local camera in the main TextureView
     * and the remote stream in the small one; false is the reverse. swapVideoPosition toggles it.
     * rebindVideoCanvas, setupRemoteVideoToMainView (on migration) and stopPrivateChat force it
     * back to false. updateAvatarDisplay also uses it to decide which person's avatar goes left.
     */
    public boolean localOnRight = false; // 是否为交换模式（本地→大窗，远程→小窗）
    /**
     * Container stored by setLayoutContainer. updateAvatarDisplay falls back to it when
     * PlayerLayoutContainer.getCurrentInstance() returns null. swapAvatarAndTextPosition and
     * clearPrivateChatUi need it to be non-null. stopPrivateChat overwrites it with whatever
     * getCurrentInstance returns at that time, which may be null.
     */
    public PlayerLayoutContainer layoutContainer; // 布局容器引用
    /**
     * Millisecond time at which the call became active, set by startPrivateChat or by the first
     * activating setVideoArgs. stopPrivateChat uses it for a 2000 ms minimum-duration check, but
     * only when targetChannelId is empty, and then resets it to 0 so a later inactive stop is not
     * delayed.
     */
    public long lastActionTime = 0;

    // 画布设置状态管理
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    /**
     * Time of the last change of canvasState to SETTING or SET_COMPLETE. checkCanvasSetup treats a
     * SET_COMPLETE state as fresh only while it is under 5000 ms old. A value of 0 means never
     * set; the check then computes -1, which fails the freshness test.
     */
    public volatile long lastUpdateTime = 0;
    /**
     * Number of canvas setups launched by checkCanvasSetup since the canvas was last seen fresh
     * and complete. setupPrivateChatCanvas zeroes it on entry, so checkCanvasSetup saves the count
     * before that call and writes it back afterwards to keep the limit of five.
     */
    public volatile int retryCount = 0;

    /**
     * 画布设置状态枚举
     */
    public enum CanvasState {
        /**
         * Transitions: setupPrivateChatCanvas first writes SETTING, then SET_LOCAL_ONLY or
         * SET_COMPLETE depending on localOnRight, fromPreviewMode and remoteUserJoined, or NOT_SET
         * on failure. applyRemoteCanvas upgrades SET_LOCAL_ONLY to SET_COMPLETE once the target
         * joins. setupCanvas writes SET_COMPLETE on a successful local bind. stopPrivateChat and
         * forceReset return it to NOT_SET.
         */
        NOT_SET,           // 未设置
        SETTING,           // 正在设置
        SET_LOCAL_ONLY,    // 仅设置了本地画布
        SET_REMOTE_ONLY,   // 仅设置了远程画布
        SET_COMPLETE       // 双方画布都已设置
    }

    // 用户信息
    public String selfName = "";
    /**
     * Display names and avatar URLs for both sides. updateAvatarDisplay places them left or right
     * according to localOnRight. They start as empty strings, and the reset methods set them back
     * to empty strings rather than null. The null checks in applyAvatarInfo, refreshUiAfterSwitch
     * and refreshUiState therefore pass unless a caller stored an explicit null from a map.
     */
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";
    // 是否有待处理的头像信息
    public boolean hasPendingAvatarInfo = false;

    public boolean configured = false;
    /**
     * Small-window size, avatar sizes and margins, all stored in pixels after dpToPx. They are
     * written by parseLayoutParams, setAvatarInfo and setVideoArgs, and reset to 0 by the reset
     * methods. A zero smallWidth or smallHeight stops applyPrivateChatLayout, showSmallWindow and
     * ensureSmallWindowShown from switching or showing the small window.
     */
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
    /**
     * Channel id and token for the call, read by direct cast from the join arguments, so they
     * become null when the keys are missing. checkAndRejoinChannel checks both for null before
     * use. stopPrivateChat treats a non-empty channel id as a real call that may stop without the
     * 2000 ms minimum duration.
     */
    public String targetChannelId = "";
    public String token = "";

    // 通话参数
    public int selfUid = 0;
    /**
     * RTC uid of the other party. A value of 0 means there is no target: remote canvases are
     * neither cleared nor bound, and resumeFromBackground skips the rebind. onRemoteUserJoined,
     * onRemoteAudioStateChanged and onRemoteVideoStateChanged ignore every uid that does not equal
     * this field.
     */
    public int targetUid = 0;
    /**
     * Encoder parameters. configureVideo, setMirrorMode(String) and applyEncoderMirror all build a
     * fresh VideoEncoderConfiguration from these values, with frameRate mapped to an enum constant
     * by encoderFrameRate. applyJoinParams overwrites each one only when its key is present in the
     * arguments.
     */
    public int videoWidth = 1280;
    public int videoHeight = 720;
    public int frameRate = 15;
    /**
     * Only the exact string CALL_TYPE_VIDEO makes startPrivateChat route default audio to the
     * speakerphone. Any other value, including the empty default set when the key is missing,
     * passes false to setDefaultAudioRoutetoSpeakerphone.
     */
    public String callType = "";

    /**
     * Set by checkAndRejoinChannel just before it posts joinTargetChannel. Every exit of
     * joinTargetChannel clears it, so further checks during the 100 ms wait return early instead
     * of queueing a second join. stopPrivateChat also clears it.
     */
    public volatile boolean channelJoinPending = false;

    // 首帧等待标志：等待首帧事件后才显示小窗
    public volatile boolean awaitingFirstFrame = false;

    /**
     * Set only by onRemoteUserJoined for the target uid. Every canvas path binds the remote canvas
     * only while this is true and otherwise waits for that callback. startPrivateChat,
     * stopPrivateChat and forceReset clear it.
     */
    public volatile boolean remoteUserJoined = false;

    /**
     * Guards the 500 ms main-channel fallback in handleFirstFrame, so duplicate main-channel
     * frames schedule only one delayed show. onDelayedCallback and cancelDelayedShow clear it.
     */
    public volatile boolean canvasSetupPending = false;

    public int delayedExecutionCount = 0;
    public int layoutRetryCount = 0;

    /**
     * Handler and Runnable of the pending fallback show. They are kept so cancelDelayedShow can
     * remove exactly that callback, and both are nulled once it has run or been cancelled.
     */
    public Handler delayedHandler = null;
    public Runnable delayedRunnable = null;

    /**
     * Re-entry marker for showSmallWindow. It is true only while a call of that method is running,
     * because its finally block clears it on every exit. stopPrivateChat also resets it together
     * with lastShowTimeMillis.
     */
    public volatile boolean layoutPending = false;

    /**
     * Time of the last showSmallWindow call that passed its duplicate check. A call that starts
     * while another is still running, within 100 ms of this time, is skipped.
     */
    public long lastShowTimeMillis = 0;

    /**
     * Lock for stopPrivateChat2. A second call while it is set returns 0 without running cleanup,
     * and the finally block releases it even when the stop throws.
     */
    public volatile boolean stopping = false;

    // 摄像头状态（默认前置）
    public boolean frontCamera = true;

    // 视频状态记录（默认都开启）
    public boolean localVideoEnabled = true;
    /**
     * State of the target's camera. onRemoteVideoStateChanged sets it false on STOPPED and true on
     * DECODING, and leaves it unchanged on STARTING. Binding methods use it to choose between a
     * real canvas and an empty one. stopPrivateChat resets it to true.
     */
    public boolean remoteCameraOn = true;

    // 音频状态记录（默认都开启）
    public boolean remoteAudioEnabled = true;
    /**
     * remoteAudioEnabled follows onRemoteAudioStateChanged, starts true and is reset to true by
     * stopPrivateChat. localAudioEnabled is only returned by getLocalAudioEnabled in this class.
     */
    public boolean localAudioEnabled = true;

    // 位置交换中标志
    public volatile boolean positionSwapping = false;

    /**
     * Preview-mode marker. It is true when the call started while the player was in play mode 8,
     * which startPrivateChat treats as preview. The local preview then stays in the main view
     * until the remote user joins; setupRemoteVideoToMainView or rebindVideoCanvas then move it to
     * the small window and clear the flag.
     */
    public volatile boolean fromPreviewMode = false;

    /**
     * canvasReady and busy coordinate the wait in setupLocalVideoToMainView. canvasReady means a
     * surface wait is in progress, and busy means some path has claimed the bind. The surface
     * callback and checkSurfaceTimeout each try busy.compareAndSet(false, true), so only the first
     * of them calls setupLocalCanvas.
     */
    public final AtomicBoolean canvasReady = new AtomicBoolean(false);

    public final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * callId and attemptSeq identify the current call attempt. joinChannel passes them on with the
     * join, reportError includes them in the error payload, and stopCall compares them with a stop
     * request to ignore stops that belong to an older attempt.
     */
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
        // Returns the time recorded by stopPrivateChat when the last active call ended, or 0 if
        // none has ended since the class was loaded.
        return frameTimestamp;
    }
    
    /**
     * 检查是否需要重建画布
     */
    public static boolean isCanvasCleared() {
        // True from clearVideoCanvas2 until resetCanvasFlag, which startPrivateChat calls at the
        // start of every call.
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
        // The method is synchronized, so two threads cannot each create a controller. The public
        // static field can still be assigned directly from outside.
        if (instance == null) {
            instance = new PrivateChatController();
        }
        return instance;
    }

    /**
     * 统一布局检测方法：确保私聊布局渲染
     */
    public final void applyPrivateChatLayout() {
        // Checks that the current video view's container is in PRIVATE_CHAT mode. A zero-sized
        // container is retried later through onContainerLaidOut. A wrong mode is forced to
        // PRIVATE_CHAT only when the small-window sizes are known, and showing then waits for a
        // first frame with a 1 s fallback. A correct mode only re-applies parameters when the
        // right container is not yet laid out and visible, so a window already shown is not
        // hidden. Every path that passes the null checks and size check also refreshes avatars.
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
            // Width or height 0 means the container has not been measured yet. The retry is posted
            // to the container's own queue; onContainerLaidOut then re-runs this method once a
            // size exists, or keeps polling every 200 ms with no upper bound on attempts.
            if (containerWidth <= 0 || containerHeight <= 0) {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 容器尺寸为0（" + containerWidth + "x" + containerHeight + "），等待容器尺寸准备好后再应用布局");
                // 容器尺寸为0时，在容器的消息队列中重试
                layoutContainer.post(() -> onContainerLaidOut(layoutContainer));
                return;
            }

            // 检查当前布局模式
            PlayerLayoutContainer.LayoutMode currentMode = layoutContainer.getCurrentMode();
            if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                Logger.warn("PKV2-W: [PrivateChat] 当前布局模式不是私聊模式: " + currentMode + "，强制切换到私聊模式");

                // 设置私聊布局参数
                if (smallWidth > 0 && smallHeight > 0) {
                    // Pixel sizes are pushed before the mode switch so the switch lays out with
                    // them. After the switch awaitingFirstFrame is set, so the window appears only
                    // when handleFirstFrame sees a small-window frame, or when
                    // onSmallWindowFirstFrameTimeout fires 1000 ms later with the flag still set.
                    layoutContainer.setPrivateChatLayoutParams(smallWidth, smallHeight, marginTop, marginRight);

                    // 强制切换到私聊模式，不显示装饰
                    layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 已强制切换到私聊布局模式");

                    // 设置等待首帧事件标志，在小窗内容就绪后显示
                    awaitingFirstFrame = true;
                    Logger.info("PKV2-I: [PrivateChat] 🔒 设置等待小窗首帧事件标志，小窗将在首帧后显示");

                    // 1000ms后执行兜底检测
                    new Handler(Looper.getMainLooper()).postDelayed(() -> onSmallWindowFirstFrameTimeout(), 1000);
                } else {
                    // Without pixel sizes the container is left in its current mode and only a
                    // warning is logged. The avatar update below still runs.
                    Logger.warn("PKV2-W: [PrivateChat] 私聊布局参数未设置（smallVideoWidth=" + smallWidth + ", smallVideoHeight=" + smallHeight + "），无法切换布局");
                }
            } else {
                Logger.info("PKV2-I: [PrivateChat] ✅ 布局已为私聊模式，无需切换");

                // 检查小窗容器是否已显示
                View rightContainer = layoutContainer.getRightVideoContainer();
                // Ready means a positive width and height and VISIBLE. INVISIBLE and GONE both
                // count as not ready, as does a missing right container.
                boolean isContainerReady = false;
                if (rightContainer != null) {
                    int width = rightContainer.getWidth();
                    int height = rightContainer.getHeight();
                    int visibility = rightContainer.getVisibility();
                    isContainerReady = (width > 0 && height > 0 && visibility == View.VISIBLE);
                }

                // 容器未显示时，即使布局模式正确，也要应用参数
                if (!isContainerReady && smallWidth > 0 && smallHeight > 0) {
                    Logger.info("PKV2-I: [PrivateChat] 🔍 容器未显示，应用布局参数");
                    // The one-argument overload runs on the next turn of the main loop. It also
                    // sets awaitingFirstFrame and posts its own 1 s timeout. A container that is
                    // not ready while the sizes are still 0 falls through both branches and gets
                    // no layout work here.
                    final PlayerLayoutContainer finalLayoutContainer = layoutContainer;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        applyPrivateChatLayout(finalLayoutContainer);
                    });
                } else if (isContainerReady) {
                    Logger.info("PKV2-I: [PrivateChat] ✅ 容器已显示，跳过布局应用，避免隐藏小窗");

                    // Even with the window already visible, setting the flag lets the next
                    // qualifying first-frame event, or checkFirstFrameTimeout after 1000 ms, run
                    // showSmallWindow again.
                    awaitingFirstFrame = true;
                    Logger.info("PKV2-I: [PrivateChat] 🔒 容器已显示，但仍设置等待小窗首帧事件标志");

                    // 1000ms后执行兜底检测
                    new Handler(Looper.getMainLooper()).postDelayed(() -> checkFirstFrameTimeout(), 1000);
                }
            }

            updateAvatarDisplay();

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保私聊布局应用异常: " + e.getMessage());
        }
    }

    /**
     * 切换本地远端视图
     */
    public final void switchVideoMode(VideoViewManager videoViewManager) {
        // Re-binds both streams of an ongoing call after resetVideoCanvases has cleared them. The
        // large view is bound first and the small view 50 ms later, so the two canvas setups do
        // not run in the same main-loop turn. An exception is only logged; a delayed bind that was
        // already posted still runs.
        try {
            if (localOnRight) {
                // 模式A：本地-大, 远端-小
                Logger.info("PKV2-I: [PrivateChat] Step 3a: 交换模式 - 本地→大窗，远程→小窗");

                // Step 3: 将本地视图设置到大窗口
                setupLocalVideoToMainView(videoViewManager);

                // Step 3.5: 将远程视图设置到小窗口
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    configureRemoteVideoForTarget(videoViewManager);
                }, 50);
            } else {
                // 模式B：远端-大, 本地-小（默认模式）
                Logger.info("PKV2-I: [PrivateChat] Step 3b: 默认模式 - 远程→大窗，本地→小窗");

                // Step 3: 将远程视图设置到大窗口
                moveRemoteVideoToMainWindow(videoViewManager, targetUid);

                // Step 3.5: 将本地视图设置到小窗口
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    refreshVideoView(videoViewManager);
                }, 50);
            }

            Logger.info("PKV2-I: [PrivateChat] ✅ 已接通状态的视图切换完成");

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 视图切换失败: " + e.getMessage());
        }
    }


    /**
     * 切换头像和文字位置
     */
    public final void swapAvatarAndTextPosition() {
        // Only redraws avatars, and updateAvatarDisplay places them according to localOnRight, so
        // the flag must already be flipped before this runs. This method needs the layoutContainer
        // field to be set even though updateAvatarDisplay itself could fall back to the current
        // instance.
        try {
            Logger.info("🔄 切换头像和文字位置 - 当前模式: " + (localOnRight ? "右侧" : "左侧"));

            if (layoutContainer == null) {
                Logger.warn("PlayerLayoutContainer为空，无法切换头像");
                return;
            }

            // 切换头像和文字位置
            updateAvatarDisplay();

            Logger.info("✅ 头像和文字切换完成");

        } catch (Exception e) {
            Logger.exception("❌ 切换头像和文字失败", e);
        }
    }

    /**
     * 确保小窗口可见：非UI线程时切换到UI线程执行
     */
    public void ensureVisibleOnUi() {
        // Compares loopers so the view work in ensureSmallWindowVisible always runs on the main
        // thread. From any other thread the work is posted, and this method returns before it has
        // run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ensureSmallWindowVisible();
            return;
        }
        Logger.info("PKV2-I: [PrivateChat] 🔥 检测到非UI线程，切换到UI线程执行");
        new Handler(Looper.getMainLooper()).post(() -> ensureSmallWindowVisible());
    }

    /**
     * 延迟切换视频位置
     * 注意：延迟时间已在调用处设置，此方法直接执行
     */
    public final void applyVideoPositionDelayed() {
        // Second half of a normal swap, posted 100 ms after handleCameraSwitchFlow cleared the
        // canvases. It re-binds with surface waits, redraws avatars, schedules
        // refreshUiAfterSwitch after 500 ms and makes sure the small window is visible. The
        // finally block releases positionSwapping even when a step throws, so a later swap is not
        // blocked; the 500 ms task may still run after the flag is released.
        try {
            setupCanvasWithSurface();

            // 切换头像和文字位置
            swapAvatarAndTextPosition();

            // 延迟500ms后冻结画面和/或显示头像
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                updateVideoIfEnabled();
            }, 500);

            // 确保小窗口可见
            ensureSmallWindowVisible();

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
        // Returns 0 on success, 1 when no manager or engine is available or on an exception, and
        // otherwise the engine's own error code. frontCamera is flipped only on success, and the
        // encoder mirror is then rebuilt for the new camera side.
        Logger.info("[PrivateChat] 📷 切换摄像头请求 (当前: " + (frontCamera ? "前置" : "后置") + ")");

        // 确保ChannelManager已获取
        if (channelManager == null) {
            Logger.info("[PrivateChat] ChannelManager为空，尝试获取实例");
            // Lazily fetches the shared manager and keeps it in the field, so later calls to other
            // methods also see it.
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

            // Only a zero result changes frontCamera. A failed switch leaves the tracked side, and
            // the mirror built from it, as they were.
            if (result == 0) {
                // 切换成功
                frontCamera = !frontCamera;
                Logger.info("[PrivateChat] ✅ 摄像头切换成功 → " + (frontCamera ? "前置" : "后置"));

                applyEncoderMirror();

                return 0; // 成功
            } else {
                // 切换失败
                Logger.error("[PrivateChat] ❌ 摄像头切换失败，错误码: " + result);
                Logger.error("[PrivateChat] ❌ 错误说明: " + errorCodeToMessage(result));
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

        // Runs checkCanvasSetup first. While a first frame is awaited it only sets the canvases;
        // otherwise it makes the laid-out right container and the small TextureView visible and
        // sets the canvases, posting a 200 ms retry when the manager or TextureView is missing.
        // checkCanvasSetup runs again at the end. Its five-attempt budget and its 5 s freshness
        // check on SET_COMPLETE limit how often these nested calls repeat setupPrivateChatCanvas.
        try {
            // 先确保Canvas设置执行
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 房间内接通场景，强制确保Canvas设置执行");
            checkCanvasSetup();

            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null || playerManager.getCurrentVideoView() == null) {
                Logger.warn("PKV2-W: [PrivateChat] VideoView未创建，无法设置小窗口");
                return;
            }

            // 检查首帧事件标志
            if (awaitingFirstFrame) {
                // Returns before any visibility change. The window stays hidden until
                // handleFirstFrame or one of the 1 s timeouts calls showSmallWindow.
                Logger.info("PKV2-I: [PrivateChat] ⏳ 等待首帧事件标志已设置，只设置视频画布，不显示小窗");
                // 只设置视频画布，不显示小窗
                setupPrivateChatCanvas();
                return;
            }

            // 方案1：小窗口容器布局完成后确保可见
            com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer containerCheck = com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.getCurrentInstance();
            // Only a container with a positive size is forced VISIBLE and opaque. A zero-sized one
            // is left for the container's own layout listener to reveal.
            if (containerCheck != null) {
                View rightContainer = containerCheck.getRightVideoContainer();
                if (rightContainer != null) {
                    // 检查容器是否已经完成布局
                    int width = rightContainer.getWidth();
                    int height = rightContainer.getHeight();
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
                    // A Z of 10 draws the TextureView above sibling views with lower elevation
                    // inside the same parent.
                    textureView.setZ(10.0f); // 确保在layoutContainer之上
                    Logger.info("PKV2-I: [PrivateChat] ✅ 小窗口TextureView已设置为可见");

                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 VideoView就绪，确保Canvas设置执行");
                    setupPrivateChatCanvas();
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗口TextureView为空");
                    // 延迟重试Canvas设置
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 TextureView为空，延迟重试Canvas设置");
                    // Retry target onCanvasSetupRetry checks privateChatActive first, so a call
                    // that ended within the 200 ms does nothing.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        onCanvasSetupRetry();
                    }, 200);
                }
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ VideoViewManager为空");
                // 延迟重试Canvas设置
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 VideoViewManager为空，延迟重试Canvas设置");
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    onCanvasCheckRetry();
                }, 200);
            }

            checkCanvasSetup();

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保小窗口可见时异常: " + e.getMessage());
        }
    }

    /**
     * Second step of swapVideoPosition, run on the main thread after localOnRight has already
     * flipped. Both canvases are cleared and both TextureViews hidden first. With both cameras off
     * nothing needs rebinding, so only avatars and visibility change, and completeVideoSwap
     * reports the new side after 50 ms. Otherwise applyVideoPositionDelayed rebinds after 100 ms.
     * The parameter shadows the layoutContainer field.
     */
    public final void handleCameraSwitchFlow(boolean bothCamerasOff, PlayerLayoutContainer layoutContainer) {
        try {
            // ========== 第一步：上屏流程 ==========
            clearVideoCanvas();

            // Example: local camera off and remote off gives true and the no-rebind path. Either
            // camera on gives false, and the full rebind path runs.
            if (bothCamerasOff) {
                // ========== 无闪烁切换（双方都关闭摄像头）==========
                Logger.info("PKV2-I: [PrivateChat] 🔥 双方都关闭摄像头，执行无闪烁切换流程");

                swapAvatarAndTextPosition();

                if (layoutContainer != null) {
                    layoutContainer.setVideoVisible(false, false);
                }

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    completeVideoSwap();
                }, 50);
            } else {
                // ========== 常规切换流程 ==========
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    applyVideoPositionDelayed();
                }, 100);
            }

        } catch (Exception e) {
            Logger.exception("❌ 切换视频位置失败", e);
            // On an exception the delayed step may not have been posted, so the swap lock is
            // released here; otherwise the step that runs later releases it.
            positionSwapping = false;
        }
    }

    /**
     * 切换后刷新UI状态
     */
    public final void refreshUiAfterSwitch() {
        Logger.info(LOG_TAG_INFO + "🔄 切换后更新UI状态（保护本地视频可见性）");
        
        // Runs 500 ms after a swap. The local preview flag comes from
        // channelManager.getAudioEnabled(), or true when no manager exists, and is only logged.
        // Avatars are redrawn when any name or URL field is non-null. With the remote camera off,
        // the local TextureView's visibility is re-asserted through ensureTextureVisible.
        try {
            boolean audioEnabled;
            ChannelManager channelManager = this.channelManager;
            if (channelManager == null) {
                channelManager = ChannelManager.getInstance();
            }
            if (channelManager != null) {
                audioEnabled = channelManager.getAudioEnabled();
            } else {
                audioEnabled = true; // 默认开启
            }
            boolean shouldShowLocalPreview = audioEnabled;
            
            Logger.info(LOG_TAG_INFO + "当前预览视频状态: " + shouldShowLocalPreview);
            Logger.info(LOG_TAG_INFO + "当前视频位置: " + (localOnRight ? "右侧(大窗口)" : "左侧(小窗口)"));
            
            // 检查PlayerLayoutContainer实例是否存在
            if (PlayerLayoutContainer.getCurrentInstance() != null) {
                
                // 更新头像显示
                if (targetName != null || targetAvatarUrl != null || selfName != null || selfAvatarUrl != null) {
                    Logger.info(LOG_TAG_INFO + "🔧 切换后更新头像显示");
                    updateAvatarDisplay();
                }
                
                if (!remoteCameraOn) {
                    Logger.info(LOG_TAG_INFO + "🎨 远程摄像头关闭 → 只更新远程视频位置的UI");
                    VideoViewManager videoViewManager = VideoViewManager.getInstance();
                    if (videoViewManager != null) {
                        ensureTextureVisible(videoViewManager);
                    }
                }
                
                Logger.info(LOG_TAG_INFO + "✅ 切换后UI状态更新完成 - 本地: " + shouldShowLocalPreview + ", 远程: " + remoteCameraOn);
            } else {
                Logger.warn(LOG_TAG_INFO + "⚠️ PlayerLayoutContainer为空，无法更新视频可见性");
            }
            
        } catch (Exception e) {
            Logger.error(LOG_TAG_INFO + "❌ 切换后更新UI状态失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取int值，如果不存在返回默认值
     */
    public final int getIntOrDefault(Map<String, Object> map, String key, int defaultValue) {
        // Any Number is truncated by intValue, so 12.9 gives 12. A missing key, a null value or a
        // String such as "12" all return the default. The map itself must not be null.
        Object value = map.get(key);
        return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
    }
    
    /**
     * 所有Surface准备完成时的回调处理
     * 
     * @param hasTriggered 是否已触发标志（防止重复执行）
     * @param readyCount 已准备完成的Surface数量
     * @param videoViewManager 视频视图管理器
     */
    public final void onAllSurfacesReady(AtomicBoolean hasTriggered, AtomicInteger readyCount, 
                                     VideoViewManager videoViewManager) {
        // 使用compareAndSet防止并发情况下的重复执行
        if (hasTriggered.compareAndSet(false, true)) {
            // Only the first caller wins the compareAndSet, so the canvas setup runs once per
            // waitForSurfaces call even when both listeners and the polling check race each other.
            // readyCount is only logged. The setup is posted to the main looper, so it runs after
            // the current callback has returned.
            Logger.info("PKV2-DIAG: [PrivateChat] ✅ 所有Surface已准备好（回调触发），开始设置Canvas");
            Logger.info("PKV2-DIAG: [PrivateChat] 📊 准备完成数量: " + readyCount.get() + "/2");
            
            // 在主线程设置Canvas
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> scheduleCanvasSetup(videoViewManager));
        }
    }

    
    /**
     * 验证并确保副槽位容器在右侧容器中
     */
    public final void verifySecondaryContainer(PlayerLayoutContainer layoutContainer) {
        // Makes sure the sub slot's container is a child of the right video container. If it
        // already is, its alpha is restored. Otherwise it is detached from any ViewGroup parent
        // and added with MATCH_PARENT, and a posted task then refreshes the layout and restores
        // alpha. A missing manager, slot, slot container or right container ends the check with a
        // warning. The layoutContainer argument itself must not be null.
        try {
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager == null) {
                Logger.warn(LOG_TAG_WARN + "VideoViewManager为空，跳过副槽位验证");
                return;
            }
            
            VideoViewSlot subSlot = videoViewManager.getSubSlot();
            if (subSlot == null) {
                Logger.warn(LOG_TAG_WARN + "副槽位为空，跳过验证");
                return;
            }
            
            View subContainer = subSlot.getContainer();
            if (subContainer == null) {
                Logger.warn(LOG_TAG_WARN + "副槽位容器为空，跳过验证");
                return;
            }
            
            FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
            if (rightContainer == null) {
                Logger.warn(LOG_TAG_WARN + "右侧容器为空，跳过验证");
                return;
            }
            
            // 检查副槽位容器是否在右侧容器中
            ViewParent parent = subContainer.getParent();
            if (parent == rightContainer) {
                Logger.info(LOG_TAG_INFO + "✅ 验证通过：副槽位容器已在右侧容器中");
                restoreSubSlotAlpha(subSlot, rightContainer);
            } else {
                Logger.warn(LOG_TAG_WARN + "⚠️ 验证失败：副槽位容器不在右侧容器中，父容器: " + 
                        (parent != null ? parent.getClass().getSimpleName() : "null"));
                
                // 强制移动到右侧容器
                Logger.warn(LOG_TAG_WARN + "🔧 开始修复：将副槽位容器添加到右侧容器");
                
                // A view can have only one parent, so it is removed first; addView would otherwise
                // throw IllegalStateException for a view that still has a parent.
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(subContainer);
                    Logger.info(LOG_TAG_INFO + "🔧 从旧父容器移除副槽位");
                }
                rightContainer.addView(subContainer, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, 
                        FrameLayout.LayoutParams.MATCH_PARENT));
                
                Logger.info(LOG_TAG_INFO + "✅ 副槽位容器已添加到右侧容器（验证修复）");
                
                // 等待下一帧完成布局
                final View finalContainer = rightContainer;
                // Posting lets the layout pass requested by addView happen before alpha is
                // restored. restoreSubSlotAlpha then acts only in play mode 7 with a visible slot.
                rightContainer.post(() -> refreshContainerLayout(finalContainer, subSlot));
            }
            
        } catch (Exception e) {
            Logger.error(LOG_TAG_ERROR + "验证副槽位容器位置异常: " + e.getMessage());
        }
    }
    
    /**
     * 通知Flutter端音频状态
     */
    public final void notifyAudioState(int uid, boolean isAudioStart) {
        // Sends startAudio or stopAudio with the uid as payload through the global EventManager,
        // not through the eventBus field. Any failure, including a null manager, is caught and
        // logged.
        try {
            String eventName = isAudioStart ? "startAudio" : "stopAudio";
            Logger.info(LOG_TAG_INFO + "📱 通知Flutter音频状态: " + eventName + " UID=" + uid);
            
            // 通过EventManager发送事件
            EventManager eventManager = EventManager.getInstance();
            eventManager.dispatchEvent(eventName, uid);
            
        } catch (Exception e) {
            Logger.exception(LOG_TAG_ERROR + "通知Flutter音频状态失败", e);
        }
    }
    
    /**
     * 等待所有Surface准备完成，然后设置Canvas
     */
    public final void waitForSurfaces(VideoViewManager videoViewManager, TextureView mainTexture, TextureView subTexture) {
        // 使用 AtomicInteger 来确保并发安全
        AtomicInteger readyCount = new AtomicInteger(0);
        // Counts ready surfaces across the two TextureViews. One that is already available counts
        // at once; one that is missing gets a one-shot listener that increments the count and
        // triggers at 2. If both count at once the setup triggers immediately. Otherwise a check
        // runs at about 300, 600 and 900 ms, and the third one proceeds even with surfaces
        // missing. hasTriggered makes scheduleCanvasSetup run at most once per call.
        AtomicBoolean hasTriggered = new AtomicBoolean(false);
        
        // 触发条件的处理
        Runnable onAllReady = () -> {
            // Example: main available and small not gives readyCount 1. If the small surface
            // arrives at 400 ms, the listener makes the count 2 and triggers; the 600 ms check
            // then finds the flag already taken and stops polling.
            onAllSurfacesReady(hasTriggered, readyCount, videoViewManager);
        };
        
        // 使用 Listener 等待
        if (!mainTexture.isAvailable()) {
            // setSurfaceTextureListener replaces any listener already on the view, including one
            // registered by another setup path such as setupRemoteVideoToMainViewInternal.
            mainTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // 私聊结束后忽略延迟到达的Surface回调
                    if (!privateChatActive) {
                        // A late callback after the call ended removes itself without counting, so
                        // the count stays below 2 and the polling check then sees the call has
                        // ended.
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略主窗口Surface回调");
                        mainTexture.setSurfaceTextureListener(null);
                        return;
                    }
                    
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 主窗口Surface已准备好 (" + width + "x" + height + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 主窗口Surface回调触发，当前准备数: " + (readyCount.get() + 1) + "/2");
                    mainTexture.setSurfaceTextureListener(null);
                    // The increment and the read happen in one atomic step, so of two
                    // near-simultaneous increments only the one that reaches 2 triggers the setup.
                    int count = readyCount.incrementAndGet();
                    if (count >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 所有Surface已就绪，触发Canvas设置");
                        onAllReady.run();
                    }
                }
                
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
                
                // Returning true lets the TextureView release the SurfaceTexture itself when it is
                // destroyed.
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
                
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
        } else {
            // An available surface counts immediately and gets no listener, so a later destroy and
            // re-create of that surface is not observed here.
            readyCount.incrementAndGet();
        }
        
        if (!subTexture.isAvailable()) {
            subTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // 私聊结束后忽略延迟到达的Surface回调
                    if (!privateChatActive) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略小窗口Surface回调");
                        subTexture.setSurfaceTextureListener(null);
                        return;
                    }
                    
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 小窗口Surface已准备好 (" + width + "x" + height + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 小窗口Surface回调触发，当前准备数: " + (readyCount.get() + 1) + "/2");
                    subTexture.setSurfaceTextureListener(null);
                    int count = readyCount.incrementAndGet();
                    if (count >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 所有Surface已就绪，触发Canvas设置");
                        onAllReady.run();
                    }
                }
                
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
                
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
                
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
        } else {
            readyCount.incrementAndGet();
        }
        
        // 如果都已经准备好了，直接触发
        if (readyCount.get() >= 2) {
            // Both surfaces ready: this runs on the caller's thread, and onAllSurfacesReady still
            // posts the actual setup to the main looper.
            onAllReady.run();
            return;
        }
        
        // 设置超时机制：最多等待3次检查（900ms），然后强制继续
        AtomicInteger retryCount = new AtomicInteger(0);
        
        // A single-element array lets the anonymous Runnable re-post itself, because a captured
        // local must be effectively final and cannot refer to the object being built.
        Runnable[] checkSurfaceRef = new Runnable[1];
        checkSurfaceRef[0] = new Runnable() {
            @Override
            public void run() {
                // 私聊结束后取消等待
                if (!privateChatActive) {
                    // On the end of a call the flag is claimed only to stop any later trigger. The
                    // listeners are cleared only if this check claimed it, and no further poll is
                    // posted.
                    Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，取消Surface等待");
                    if (hasTriggered.compareAndSet(false, true)) {
                        mainTexture.setSurfaceTextureListener(null);
                        subTexture.setSurfaceTextureListener(null);
                    }
                    return;
                }
                
                // Runs 1 and 2 re-post after 300 ms when fewer than two surfaces are ready. Run 3
                // forces the setup. The total wait is about 900 ms after the first post.
                int currentRetry = retryCount.incrementAndGet();
                Logger.info("PKV2-FIX: [PrivateChat] 🔄 Surface等待检查 (" + currentRetry + "/3) - 准备数: " + readyCount.get() + "/2");
                
                if (readyCount.get() >= 2) {
                    // This path calls scheduleCanvasSetup directly on the main thread, since the
                    // poll already runs there.
                    if (hasTriggered.compareAndSet(false, true)) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface已准备好（第" + currentRetry + "次检查）");
                        // This path calls scheduleCanvasSetup directly instead of onAllSurfacesReady.
                        // The compareAndSet above already claimed hasTriggered, so a listener that
                        // reaches two afterwards fails its own compareAndSet and does nothing.
                        scheduleCanvasSetup(videoViewManager);
                    }
                } else if (currentRetry < 3) {
                    // 小于3次继续等待
                    Logger.info("PKV2-FIX: [PrivateChat] ⏳ Surface未准备好，300ms后重试");
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.postDelayed(checkSurfaceRef[0], 300);
                } else {
                    // 超过最大重试次数，强制继续
                    if (hasTriggered.compareAndSet(false, true)) {
                        // Forced path: the listeners are cleared so that a late surface cannot
                        // trigger a second setup. The binding methods that setupCanvasPositions
                        // calls register their own surface waits for views that are still
                        // unavailable.
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ Surface等待超时（900ms），强制设置Canvas");
                        Logger.warn("PKV2-FIX: [PrivateChat] 📊 最终准备数: " + readyCount.get() + "/2");
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 主Surface=" + (mainTexture.isAvailable() ? "可用" : "不可用") +
                                ", 小Surface=" + (subTexture.isAvailable() ? "可用" : "不可用"));
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 视频推流可能无法正常启动，对方可能看不到我方画面！");
                        
                        // 清除监听器，因为我们要强制继续
                        mainTexture.setSurfaceTextureListener(null);
                        subTexture.setSurfaceTextureListener(null);
                        
                        // 强制设置Canvas
                        scheduleCanvasSetup(videoViewManager);
                    }
                }
            }
        };
        
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(checkSurfaceRef[0], 300);
    }
    
    /**
     * 安全获取String值
     * @param map 数据映射
     * @param key 键
     * @param defaultValue 默认值
     * @return 字符串值
     */
    public final String getStringOrDefault(Map<String, Object> map, String key, String defaultValue) {
        // Only an actual String is returned. Other types, including numbers, and a null value give
        // the default.
        Object value = map.get(key);
        return (value instanceof String) ? (String) value : defaultValue;
    }
    
    /**
     * 通知Flutter视频状态
     */
    public final void notifyVideoState(int uid, boolean isVideoStart) {
        try {
            // Sends startTarVideo or stopTarVideo with the uid as payload through the global
            // EventManager. Any failure, including a null manager, is caught and logged.
            String eventName = isVideoStart ? "startTarVideo" : "stopTarVideo";
            Logger.info(LOG_TAG_INFO + "📱 通知Flutter视频状态: " + eventName + " UID=" + uid);
            
            // 通过EventManager发送事件
            EventManager eventManager = EventManager.getInstance();
            eventManager.dispatchEvent(eventName, uid);
            
        } catch (Exception e) {
            Logger.exception(LOG_TAG_ERROR + "通知Flutter视频状态失败", e);
        }
    }
    
    /**
     * 获取可见性常量的可读名称
     */
    public final String visibilityName(int visibility) {
        // Used only in log lines. The numbers in the labels are the values of the View visibility
        // constants.
        switch (visibility) {
            case View.VISIBLE:
                return "VISIBLE(0)";
            case View.INVISIBLE:
                return "INVISIBLE(4)";
            case View.GONE:
                return "GONE(8)";
            default:
                return "UNKNOWN(" + visibility + ")";
        }
    }
    
    /**
     * 通知Flutter端私聊已激活
     */
    public final void notifyPrivateChatState() {
        // Uses dispatchToChannel, while sendChatInactive uses dispatchEvent for the inactive
        // notice. The payload carries the active flag and both uids; nothing is sent while
        // eventBus is null.
        if (eventBus != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", Boolean.TRUE);
            data.put("selfUid", selfUid);
            data.put("targetUid", targetUid);
            
            eventBus.dispatchToChannel("onPrivateChatStateChanged", data);
        }
    }
    
    /**
     * 处理首帧事件
     * 只在等待小窗首帧时才响应，
     * 如果没有设置 waitingForSmallWindowFirstFrame，则忽略所有首帧事件
     */
    public final void handleFirstFrame(Object data) {
        // Decides whether a firstFrame event may reveal the small window. It acts only while the
        // call is active and awaitingFirstFrame is set. A secondary-channel frame, or a right or
        // bottom frame in play mode 7, counts as the small window's frame: the fallback is
        // cancelled, the flag cleared and showSmallWindow posted. A main-channel frame in play
        // mode 7 schedules onDelayedCallback after 500 ms, at most once. Anything else is ignored,
        // and the flag stays set for a later event or timeout.
        Logger.info(LOG_TAG_INFO + "🔍 handleFirstFrameEvent 被调用 - isPrivateChatActive: " + privateChatActive + 
                ", waitingForSmallWindowFirstFrame: " + awaitingFirstFrame);
        
        if (!privateChatActive) {
            Logger.warn(LOG_TAG_WARN + "⚠️ 私聊未激活，跳过首帧事件处理");
            return;
        }
        
        // 如果 waitingForSmallWindowFirstFrame 为 false，直接返回
        if (!awaitingFirstFrame) {
            Logger.warn(LOG_TAG_WARN + "⚠️ 未等待小窗首帧事件，跳过处理（可能已处理或未设置标志）");
            return;
        }
        
        // 解析参数（如果存在）
        try {
            if (data instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) data;
                // These casts throw ClassCastException when the value is not a String. The catch
                // at the end logs it and the event is dropped without changing any flag.
                String channelType = (String) dataMap.get("channelType");
                String position = (String) dataMap.get("position");
                Object playModeObj = dataMap.get("playMode");
                // Accepts any Number for playMode: an Integer directly, other numbers through
                // intValue, so 7.0 becomes 7. Anything else gives null, which fails every
                // play-mode check below.
                Integer playMode = (playModeObj instanceof Integer) ? (Integer) playModeObj : 
                                  (playModeObj instanceof Number) ? Integer.valueOf(((Number) playModeObj).intValue()) : null;
                
                Logger.info(LOG_TAG_INFO + "收到首帧事件 - channelType: " + channelType + ", position: " + position + ", playMode: " + playMode);
                
                boolean isSmallWindowFirstFrame = false;
                
                // 方式1：通过channelType判断，secondary为小窗
                if ("secondary".equals(channelType)) {
                    // A secondary channel counts regardless of position or play mode.
                    isSmallWindowFirstFrame = true;
                    Logger.info(LOG_TAG_INFO + "✅ 检测到副频道首帧（通过channelType），是小窗首帧");
                }
                // 方式2：通过position判断
                else if ("right".equals(position) || "bottom".equals(position)) {
                    // 需要验证playMode是否为7
                    if (playMode != null && playMode == 7) {
                        // A right or bottom position counts only in play mode 7. Without it,
                        // isSmallWindowFirstFrame stays false and the event is dropped below.
                        isSmallWindowFirstFrame = true;
                        Logger.info(LOG_TAG_INFO + "✅ 检测到右侧/底部首帧（通过position），是小窗首帧");
                    }
                }
                // 方式3：主频道首帧（远程视频），延迟显示小窗
                else if ((playMode != null && playMode == 7) && ("main".equals(channelType) || "main".equals(channelType))) {
                    // 防止重复调度：如果已经有待处理的canvas设置，忽略新的事件
                    if (canvasSetupPending) {
                        Logger.debug("PKV2-D: [PrivateChat] 延迟显示小窗已调度，跳过重复的首帧事件");
                        return;
                    }
                    
                    // Fallback when only the remote main-channel frame is seen. The handler and
                    // runnable are stored so that a later small-window frame, setCameraOn(false)
                    // or stopPrivateChat can cancel it through cancelDelayedShow.
                    Logger.info(LOG_TAG_INFO + "⚠️ 检测到主频道首帧（远程视频），延迟显示小窗（降级方案）");
                    canvasSetupPending = true;
                    delayedHandler = new Handler(Looper.getMainLooper());
                    delayedRunnable = () -> onDelayedCallback();
                    // 延迟500ms显示
                    delayedHandler.postDelayed(delayedRunnable, 500);
                    return;
                }
                
                // Every case not matched above ends here without clearing awaitingFirstFrame.
                if (!isSmallWindowFirstFrame) {
                    return;
                }
            } else {
                Logger.warn(LOG_TAG_WARN + "首帧事件数据格式错误: " + (data != null ? data.getClass().getName() : "null"));
                return;
            }
            
            // 确定是小窗首帧，执行显示
            Logger.info(LOG_TAG_INFO + "🎬 收到小窗首帧事件，现在显示小窗");
            // 取消待处理的延迟显示
            cancelDelayedShow();
            // Cleared before the post, so a second qualifying event that arrives before
            // showSmallWindow runs is ignored.
            awaitingFirstFrame = false;
            
            // 在主线程显示小窗
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> onShowSmallWindowDelayed());
            
        } catch (Exception e) {
            Logger.exception(LOG_TAG_ERROR + "处理首帧事件异常: " + e.getMessage(), e);
        }
    }

    public final void sendChatInactive() {
        // Sends isActive=false through dispatchEvent, and nothing while eventBus is null.
        // stopPrivateChat calls it after its cleanup.
        if (eventBus != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", false);
            eventBus.dispatchEvent("onPrivateChatStateChanged", data);
        }
    }

    public boolean getLocalAudioEnabled() {
        return localAudioEnabled;
    }

        /**
         * Reports localOnRight as it stands, so it must be called after the position field
         * is updated.
         */
        public final void sendPositionSwitched() {
            if (eventBus != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("isRight", localOnRight);
                eventBus.dispatchEvent("onPrivateChatPositionSwitched", data);
            }
        }

        public boolean getActive() {
            return privateChatActive;
        }

        public void onRemoteAudioStateChanged(int uid, int state, int reason) {
            // 只监控目标用户的音频状态
            if (uid != this.targetUid) {
                return;
            }

            // Events for any uid other than the target have already returned.
            Logger.info("PKV2-I: [PrivateChat] 🔄 远程用户音频状态变化 - UID: " + uid + ", State: " + state + ", Reason: " + reason);
            Logger.info("PKV2-I: [PrivateChat] 🔍 当前isRemoteAudioEnabled状态: " + remoteAudioEnabled);

            // state: 0=STOPPED(关闭), 1=STARTING(启动中), 2=DECODING(播放中)
            // 更新远程用户音频状态
            // 注意：
            // - state=0 (STOPPED) 表示麦克风关闭，应视为停用
            // - state=1 (STARTING) 和 state=2 (DECODING) 表示麦克风开启，视为启用
            boolean wasRemoteAudioEnabled = remoteAudioEnabled;

            // Codes other than 0, 1 and 2 leave remoteAudioEnabled unchanged, so no notice goes
            // out for them. Example: 2 then 1 keeps true and sends nothing; 2 then 0 flips to
            // false and sends stopAudio.
            if (state == 0) {
                // STOPPED状态：关闭麦克风
                remoteAudioEnabled = false;
                Logger.info("PKV2-I: [PrivateChat] 🚫 远程用户关闭了麦克风 (state=STOPPED, reason=" + reason + ")");
            } else if (state == 1) {
                // STARTING状态：正在启动麦克风
                remoteAudioEnabled = true;
                Logger.info("PKV2-I: [PrivateChat] 🎤 远程用户音频启动中 (state=STARTING, reason=" + reason + ")");
            } else if (state == 2) {
                // DECODING状态：正在播放音频
                remoteAudioEnabled = true;
                Logger.info("PKV2-I: [PrivateChat] 🔊 远程用户音频正在播放 (state=DECODING, reason=" + reason + ")");
            }

            Logger.info("PKV2-I: [PrivateChat] 🔍 新状态: " + remoteAudioEnabled + ", 旧状态: " + wasRemoteAudioEnabled + ", 是否变化: " + (remoteAudioEnabled != wasRemoteAudioEnabled));

            // 只有状态变化时才发送通知
            if (remoteAudioEnabled != wasRemoteAudioEnabled) {
                // Notifies only on a real change, through notifyAudioState on the calling thread.
                Logger.info("PKV2-I: [PrivateChat] ✅ 远程用户音频状态已更新: " + remoteAudioEnabled);
                notifyAudioState(uid, remoteAudioEnabled);
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 音频状态未变化，跳过通知 (当前状态: " + remoteAudioEnabled + ")");
            }
        }


        /**
         * 获取远程用户摄像头状态
         */
        public boolean getRemoteVideoEnabled() {
            return remoteCameraOn;
        }

        /**
         * Joins by users other than targetUid are logged and ignored. remoteUserJoined is set only
         * for the target.
         */
        public void onRemoteUserJoined(int uid) {
            Logger.info("PKV2-FIX: [PrivateChat] 🎉 远程用户加入回调: uid=" + uid + ", 目标用户: " + targetUid);

            // 只处理目标用户
            if (uid == targetUid) {
                Logger.info("PKV2-FIX: [PrivateChat] ✅ 目标用户已加入频道，开始设置远程视频画布");
                remoteUserJoined = true;

                // 手动订阅远程用户的视频流和音频流
                if (channelManager != null && channelManager.getEngine() != null) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔔 手动订阅目标用户的视频流");
                    try {
                        // Explicitly unmutes the subscription to the target's video and audio. The
                        // return codes are only logged, and a failure does not stop the canvas
                        // bind below.
                        int videoResult = channelManager.getEngine().muteRemoteVideoStream(uid, false);
                        Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteVideoStream(uid=" + uid + ", mute=false) → result: " + videoResult);

                        int audioResult = channelManager.getEngine().muteRemoteAudioStream(uid, false);
                        Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteAudioStream(uid=" + uid + ", mute=false) → result: " + audioResult);

                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 手动订阅完成，确保视频流可以渲染");
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [PrivateChat] ❌ 手动订阅失败: " + e.getMessage());
                    }
                }

                // 在主线程中设置远程视频画布
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Posted because binding touches views, so applyRemoteCanvas runs on the main
                    // thread after this callback returns.
                    applyRemoteCanvas(uid);
                });
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 非目标用户加入: uid=" + uid + ", 期望目标=" + targetUid);
            }
        }

        
        public void onRemoteVideoStateChanged(int uid, int state, int reason) {
            // 只监控目标用户的视频状态
            if (uid != targetUid) {
                return;
            }

            Logger.info("PKV2-DIAG: [PrivateChat] 🔄 远程用户视频状态变化 - UID: " + uid + ", State: " + state +
                    "(" + (state == 0 ? "STOPPED" : state == 1 ? "STARTING" : state == 2 ? "DECODING" : "UNKNOWN") + ")" +
                    ", Reason: " + reason + "(" + (reason == 3 ? "REMOTE_MUTED" : reason == 5 ? "REMOTE_UNMUTED" :
                    reason == 6 ? "LOCAL_MUTED" : String.valueOf(reason)) + ")");

            // 更新远程用户视频状态
            // state == 0 (STOPPED): 视频流已停止
            // state == 1 (STARTING): 视频正在启动
            // state == 2 (DECODING): 视频正在解码
            boolean wasRemoteVideoEnabled = remoteCameraOn;
            // STARTING returns early without notifying. STOPPED and DECODING update remoteCameraOn
            // and notify only on a change. Unknown states fall through without changing it.
            // Example: DECODING while already on re-binds the canvas but sends no event.
            if (state == 0) {
                // STOPPED状态：摄像头关闭
                remoteCameraOn = false;
                Logger.warn("PKV2-DIAG: [PrivateChat] 🚫 远程用户关闭了摄像头 (state=STOPPED, reason=" + reason + ")");

                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 这可能导致对方看不到我方画面而挂断！检查本地推流是否正常");
            } else if (state == 2) {
                // DECODING状态：视频正在解码（画面正常显示）
                remoteCameraOn = true;
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 远程用户视频正在播放 (state=DECODING, reason=" + reason + ")");
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 我方能看到对方的画面");

                // 检查是否从预览模式切换过来，需要重新绑定视频
                if (fromPreviewMode) {
                    // A pending preview migration is handled by rebindVideoCanvas 100 ms later; it
                    // moves local video to the small window and binds remote video into the main
                    // view.
                    Logger.info("PKV2-I: [PrivateChat] ⏱️ 检测到从预览模式切换，延迟100ms后重新绑定视频");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        rebindVideoCanvas();
                    }, 100L);
                } else {
                    // 非预览模式，直接更新远程视频Canvas
                    Logger.info("PKV2-I: [PrivateChat] 📺 远程视频恢复，只更新远程视频Canvas，不重新设置整个Canvas");
                    VideoViewManager viewManager = VideoViewManager.getInstance();
                    if (viewManager != null && channelManager != null && channelManager.getEngine() != null) {

                        // Re-binds only the remote canvas, into whichever view localOnRight
                        // assigns it, without touching the local canvas. This runs on the
                        // callback's thread; setupRemoteVideoToMainViewInternal re-posts itself to
                        // the main thread, but the small-view path does not.
                        if (localOnRight) {
                            setupRemoteVideoToSmallView(viewManager, targetUid);
                        } else {
                            setupRemoteVideoToMainView(viewManager, targetUid);
                        }
                    }
                }
            } else if (state == 1) {
                // STARTING状态：视频正在启动
                Logger.info("PKV2-I: [PrivateChat] 🎥 远程用户视频启动中 (state=STARTING, reason=" + reason + ") - 等待解码，不更新UI");
                // No notice and no UI change during STARTING; remoteCameraOn keeps its previous
                // value until DECODING or STOPPED.
                return; // STARTING阶段不更新UI，等待DECODING
            }

            // 只有状态真正变化时才发送通知
            if (remoteCameraOn != wasRemoteVideoEnabled) {
                Logger.info("PKV2-I: [PrivateChat] ✅ 远程用户视频状态已更新: " + remoteCameraOn);
                final boolean finalState = remoteCameraOn;
                // UI and event work is posted to the main thread with the state captured now, so a
                // later change cannot alter this notice.
                new Handler(Looper.getMainLooper()).post(() -> {
                    refreshRemoteVideoState(finalState, uid);
                });
            }
        }

        
        /**
         * 以主播身份加入私聊频道，返回错误码
         */
        public final int joinChannel() {
            // Returns 3 when no manager is set, 1 on an exception, and otherwise the manager's
            // result, which startPrivateChat treats as success only when it is 0. callId and
            // attemptSeq are passed so the join belongs to this attempt.
            if (channelManager == null) {
                Logger.error("❌ ChannelManager未初始化");
                return 3;
            }
            
            try {
                return channelManager.joinMainChannelWithMode(
                    targetChannelId, token, selfUid,
                    ChannelInfo.ClientRole.BROADCASTER,
                    callId, attemptSeq
                );
            } catch (Exception e) {
                Logger.logException("❌ 加入私聊频道异常", e);
                return 1;
            }
        }
        
        public void resumeFromBackground() {
            // After a return from background, rebinds both canvases through resetVideoCanvases,
            // but only when the target has joined and a target exists. If the main surface is not
            // yet available, a one-shot listener waits for it and adds 50 ms before the rebind.
            if (!privateChatActive) {
                Logger.info("PKV2-I: [PrivateChat] onResumeFromBackground - 私聊未激活，跳过");
                return;
            }

            Logger.info("PKV2-I: [PrivateChat] 🔄 从后台恢复 - 开始检查并恢复视频状态");
            Logger.info("PKV2-I: [PrivateChat] 📊 状态: isRemoteUserJoined=" + remoteUserJoined +
                    ", targetUid=" + targetUid + ", isRemoteVideoEnabled=" + remoteCameraOn + ", isVideoPositionRight=" + localOnRight + ", isFromPreviewMode=" + fromPreviewMode);

            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager == null) {
                Logger.warn("PKV2-W: [PrivateChat] viewManager为null，跳过Canvas刷新");
                return;
            }

            // A targetUid of 0 means no target is set, so there is nothing to rebind.
            if (remoteUserJoined && targetUid != 0) {
                TextureView mainTextureView = viewManager.getMainTextureView();
                if (mainTextureView != null) {
                    // Surface already available: the rebind starts at once, and resetVideoCanvases
                    // adds its own 100 ms before re-binding.
                    if (mainTextureView.isAvailable()) {
                        // Surface已准备就绪，立即执行已接通状态的视图切换
                        Logger.info("PKV2-I: [PrivateChat] 🔄 Surface已可用，立即执行已接通状态的视图切换");
                        resetVideoCanvases(viewManager);
                    } else {
                        // Surface未准备好，等待回调（不使用延迟）
                        Logger.info("PKV2-I: [PrivateChat] ⏳ Surface未准备好，等待 SurfaceTextureListener 回调");
                        // This listener replaces any other on the main view. runViewSwitch is a
                        // helper declared inside the anonymous class and only forwards to
                        // resetVideoCanvases.
                        mainTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            // Surface 就绪后执行已接通状态的视图切换
                            public final void runViewSwitch(VideoViewManager manager) {
                                resetVideoCanvases(manager);
                            }

                            @Override
                            public void onSurfaceTextureAvailable(
                                    android.graphics.SurfaceTexture surface,
                                    int width, int height) {
                                // A late callback after the call ended removes itself and does
                                // nothing.
                                if (!privateChatActive) {
                                    Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略已接通状态的Surface回调");
                                    mainTextureView.setSurfaceTextureListener(null);
                                    return;
                                }
                                // Surface准备好了，移除回调
                                Logger.info("PKV2-I: [PrivateChat] 🔥 Surface准备就绪，延迟50ms后执行视图切换");
                                mainTextureView.setSurfaceTextureListener(null);
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    runViewSwitch(viewManager);
                                }, 50L);
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(
                                    android.graphics.SurfaceTexture surface,
                                    int width, int height) {
                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(
                                    android.graphics.SurfaceTexture surface) {
                                // Returning false means the TextureView does not release the
                                // SurfaceTexture itself on destruction.
                                return false;
                            }

                            @Override
                            public void onSurfaceTextureUpdated(
                                    android.graphics.SurfaceTexture surface) {
                            }
                        });
                    }
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] mainTextureView为null，无法执行视图切换");
                }
            } else {
                Logger.info("PKV2-I: [PrivateChat] 远程用户未加入(isRemoteUserJoined=" + remoteUserJoined + ", targetUid=" + targetUid + ")，跳过视图重绑定（可能还在等待接通）");
            }
        }

    /**
     * Alias of applyPrivateChatLayout, used as the delayed retry target by onContainerLaidOut.
     */
    public final void refreshLayout() {
        applyPrivateChatLayout();
    }

    /**
     * 解析布局参数（dp 转为 px）
     */
    public final void parseLayoutParams(Map<String, Object> arguments) {
        // Reads dp values by key and stores pixels. A present key whose value is not a Number
        // throws ClassCastException, and a null value throws NullPointerException; neither is
        // caught here. Missing keys keep the previous pixel values.
        Logger.info("PKV2-I: [PrivateChat] 🔧 开始解析布局参数");

        if (arguments.containsKey("smallW")) {
            int smallW = ((Number) arguments.get("smallW")).intValue();
            smallWidth = dpToPx(smallW);
            Logger.info("PKV2-I: [PrivateChat] 小窗口宽度: " + smallW + "dp → " + smallWidth + "px");
        }
        if (arguments.containsKey("smallH")) {
            int smallH = ((Number) arguments.get("smallH")).intValue();
            smallHeight = dpToPx(smallH);
            Logger.info("PKV2-I: [PrivateChat] 小窗口高度: " + smallH + "dp → " + smallHeight + "px");
        }
        if (arguments.containsKey("leftHeadWidth")) {
            int leftHeadWidth = ((Number) arguments.get("leftHeadWidth")).intValue();
            this.leftHeadWidth = dpToPx(leftHeadWidth);
        }
        if (arguments.containsKey("leftHeadHeight")) {
            int leftHeadHeight = ((Number) arguments.get("leftHeadHeight")).intValue();
            this.leftHeadHeight = dpToPx(leftHeadHeight);
        }
        if (arguments.containsKey("rightHeadWidth")) {
            int rightHeadWidth = ((Number) arguments.get("rightHeadWidth")).intValue();
            // Right-side avatars are shrunk to 70% and truncated before conversion. Example: 60 dp
            // becomes 42.0 dp, then dpToPx(42), which is 126 px at density 3.0; 61 dp gives 42.7
            // and is truncated to 42 dp.
            double scaledWidth = rightHeadWidth * 0.7;
            this.rightHeadWidth = dpToPx((int) scaledWidth);
            Logger.info("PKV2-I: [PrivateChat] 🔧 右侧头像缩小: " + rightHeadWidth + "dp → " + scaledWidth + "dp → " + this.rightHeadWidth + "px");
        }
        if (arguments.containsKey("rightHeadHeight")) {
            int rightHeadHeight = ((Number) arguments.get("rightHeadHeight")).intValue();
            double scaledHeight = rightHeadHeight * 0.7;
            this.rightHeadHeight = dpToPx((int) scaledHeight);
            Logger.info("PKV2-I: [PrivateChat] 🔧 右侧头像缩小: " + rightHeadHeight + "dp → " + scaledHeight + "dp → " + this.rightHeadHeight + "px");
        }
        if (arguments.containsKey("rightViewTop")) {
            int rightViewTop = ((Number) arguments.get("rightViewTop")).intValue();
            marginTop = dpToPx(rightViewTop);
        }
        if (arguments.containsKey("rightViewPos")) {
            int rightViewPos = ((Number) arguments.get("rightViewPos")).intValue();
            marginRight = dpToPx(rightViewPos);
        }
    }

    /**
     * 容器有尺寸后应用布局，否则 200ms 后重试
     */
    public final void onContainerLaidOut(PlayerLayoutContainer container) {
        // Retry step for applyPrivateChatLayout. Once the container has a size the full check runs
        // again. Otherwise a new attempt is posted 200 ms later through refreshLayout, which
        // re-reads the current container rather than this one.
        int width = container.getWidth();
        int height = container.getHeight();

        if (width > 0 && height > 0) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 容器尺寸已准备好（" + width + "x" + height + "），重新应用布局");
            applyPrivateChatLayout();
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 容器尺寸仍为0，继续等待");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                refreshLayout();
            }, 200L);
        }
    }

    /**
     * 读取私聊参数，并应用布局和头像信息
     */
    public final void applyJoinParams(Map<String, Object> arguments) {
        // Copies the join arguments into fields. token and channelId are cast directly and become
        // null when missing. uid falls back to selfUid and then 0; targetUid, callId and
        // attemptSeq fall back to 0. Names and encoder values change only when their keys are
        // present. Then the layout parameters are converted, pushed to any existing container, and
        // the avatars applied.
        token = (String) arguments.get("token");
        targetChannelId = (String) arguments.get("channelId");

        Object uidObj = arguments.get("uid");
        // uid takes precedence over selfUid; for example, uid 5 with selfUid 9 gives selfUid 5.
        if (uidObj != null) {
            selfUid = ((Number) uidObj).intValue();
        } else {
            Object selfUidObj = arguments.get("selfUid");
            selfUid = selfUidObj != null ? ((Number) selfUidObj).intValue() : 0;
        }

        Object rtcUidObj = arguments.get("targetUid");
        targetUid = rtcUidObj != null ? ((Number) rtcUidObj).intValue() : 0;

        Object callIdObj = arguments.get("callId");
        // callId and attemptSeq accept any Number; a non-number gives 0, which stopCall treats as
        // "no match required".
        callId = callIdObj instanceof Number ? ((Number) callIdObj).intValue() : 0;

        Object attemptSeqObj = arguments.get("attemptSeq");
        attemptSeq = attemptSeqObj instanceof Number ? ((Number) attemptSeqObj).intValue() : 0;

        if (arguments.containsKey("selfName")) {
            selfName = (String) arguments.get("selfName");
        }
        if (arguments.containsKey("selfAvatarUrl")) {
            selfAvatarUrl = (String) arguments.get("selfAvatarUrl");
        }
        if (arguments.containsKey("targetName")) {
            targetName = (String) arguments.get("targetName");
        }
        if (arguments.containsKey("targetAvatarUrl")) {
            targetAvatarUrl = (String) arguments.get("targetAvatarUrl");
        }
        if (arguments.containsKey("width")) {
            videoWidth = ((Number) arguments.get("width")).intValue();
        }
        if (arguments.containsKey("height")) {
            videoHeight = ((Number) arguments.get("height")).intValue();
        }
        if (arguments.containsKey("fps")) {
            frameRate = ((Number) arguments.get("fps")).intValue();
        }
        // A missing callType is stored as the empty string, so startPrivateChat chooses the
        // earpiece route.
        if (arguments.containsKey("callType")) {
            callType = (String) arguments.get("callType");
            Logger.info("PKV2-I: [PrivateChat] 通话类型: " + callType + ", 是否为视频通话: " + ("CALL_TYPE_VIDEO".equals(callType)));
        } else {
            callType = "";
            Logger.warn("PKV2-W: [PrivateChat] 未传递callType参数，将使用默认音频路由");
        }

        // The order matters: parseLayoutParams fills the pixel fields that applyLayoutParams then
        // pushes to the container.
        parseLayoutParams(arguments);
        applyLayoutParams();
        applyAvatarInfo();
    }

    /**
     * 仍未收到首帧事件时直接显示小窗
     */
    public final void checkFirstFrameTimeout() {
        // Target of the 1 s post in applyPrivateChatLayout when the window was already visible. It
        // shows the small window only if no qualifying first frame has cleared the flag and the
        // call is still active.
        if (awaitingFirstFrame && privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            awaitingFirstFrame = false;
            showSmallWindow();
        }
    }


    /**
     * 检查频道状态，必要时重新加入目标频道
     */
    public final void checkAndRejoinChannel() {
        // Skips the join when the manager is already in the target channel, then only re-asserts
        // play mode 7. Otherwise it sets channelJoinPending and posts joinTargetChannel after 100
        // ms. With a null manager, token or channel id it only logs an error. An exception clears
        // the pending flag.
        try {
            if (channelManager != null && token != null && targetChannelId != null) {
                if (channelJoinPending) {
                    Logger.info("🚫 正在处理频道加入，跳过重复调用");
                    return;
                }
                Logger.info("🔄 检查频道状态并重新加入");
                String currentChannelId = channelManager.getMainChannelId();
                boolean joined = channelManager.isMainChannelActive();
                Logger.info("🎯 当前频道状态 - ID: " + currentChannelId + ", 已加入: " + joined);
                Logger.info("🎯 目标频道ID: " + targetChannelId);
                // Both conditions are needed: being connected to a different channel still leads
                // to a join of the target.
                if (joined && targetChannelId.equals(currentChannelId)) {
                    Logger.info("✅ 已在目标频道且连接正常，无需重新加入");
                    PlayerManager playerManager = PlayerManager.getInstance();
                    if (playerManager != null) {
                        Logger.info("🎯 频道已连接，确保播放模式为私聊模式");
                        playerManager.setPlayMode2(7);
                    }
                    return;
                }
                // Set before the post, so a second call within the 100 ms window returns at the
                // check above.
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
        // Target of the 1 s post in the one-argument applyPrivateChatLayout; same condition and
        // effect as checkFirstFrameTimeout.
        if (awaitingFirstFrame && privateChatActive) {
            // 本地视频可能已经在播放了
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            awaitingFirstFrame = false;
            showSmallWindow();
        }
    }

    /**
     * 启动失败后，若主连接未被认领且仍未断开，则释放主连接
     */
    public final void releaseUnownedConnection(final int call, final int seq) {
        // After a failed or already-exited attempt, leaves the main channel only when the player
        // is in mode 0, 7 or 8 and the engine is not yet disconnected. Example: mode 7 with any
        // connection state other than 1 leaves; any other mode keeps the connection; state 1 means
        // already disconnected, so nothing is done.
        ChannelManager cm = channelManager != null ? channelManager : ChannelManager.getInstance();
        if (cm == null || cm.getEngine() == null) {
            return;
        }

        // 获取当前播放模式
        PlayerManager playerManager = PlayerManager.getInstance();
        int currentMode = playerManager != null ? playerManager.getCurrentPlayMode() : 0;

        // 播放模式为 0/7/8 时视为无人认领
        boolean unclaimed = (currentMode == 0 || currentMode == 7 || currentMode == 8);

        // 连接状态 1 表示已断开
        int mainConnState = cm.getEngine().getConnectionState();
        // The code treats connection state 1 as disconnected, so every other state counts as still
        // connected.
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
        // Applies the container's stored private-chat parameters and arms the first-frame wait.
        // Each call posts a new 1 s timeout; earlier ones still fire but do nothing once the flag
        // has been cleared.
        layoutContainer.applyPrivateChatLayout();
        Logger.info("PKV2-I: [PrivateChat] ✅ 已确保私聊布局参数应用");

        awaitingFirstFrame = true;
        Logger.info("PKV2-I: [PrivateChat] 🔒 设置等待小窗首帧事件标志，小窗将在首帧后显示");

        // 1秒内未收到首帧则直接显示小窗
        new Handler(Looper.getMainLooper()).postDelayed(() -> onFirstFrameTimeout(), 1000L);
    }

    /**
     * 重置摄像头为前置
     */
    public final void resetCameraToFront() {
        // Switches only when the tracked side is rear. If the switch fails, frontCamera stays
        // false. The encoder mirror is not rebuilt here.
        Logger.info("[PrivateChat] 🔄 重置摄像头为前置 (当前: " + (frontCamera ? "前置" : "后置") + ")");

        try {
            if (channelManager != null && channelManager.getEngine() != null) {
                // 如果当前是后置摄像头，切换到前置
                if (!frontCamera) {
                    Logger.info("[PrivateChat] 📷 当前是后置摄像头，切换到前置");
                    int ret = channelManager.getEngine().switchCamera();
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
        // Target of the 1 s post after a forced mode switch in applyPrivateChatLayout; same
        // condition and effect as the other two timeouts.
        if (awaitingFirstFrame && privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            awaitingFirstFrame = false;
            showSmallWindow();
        }
    }

    public final void onPendingUpdate() {
        applyAvatarInfo();
    }

    /**
     * 在私聊模式(7)下，副槽位已就绪且视图可见时，将其 alpha 恢复为 1
     */
    public final void restoreSubSlotAlpha(VideoViewSlot slot, View view) {
        try {
            // Acts only in play mode 7, with a visible slot and a VISIBLE view. An alpha below 1
            // is raised to 1 and onFirstFrameReceived2 is called on the slot. A slot that is
            // already opaque is left alone, so repeated calls do nothing more.
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null && playerManager.getCurrentPlayMode() == 7 && slot != null && slot.isVisible()
                    && view != null && view.getVisibility() == View.VISIBLE) {
                float alpha = slot.getContainer().getAlpha();
                if (alpha < 1.0F) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 恢复副槽位alpha: " + alpha
                            + " → 1.0 (严格遵守所有条件)");
                    slot.setContainerAlpha(1.0F);
                    slot.onFirstFrameReceived2();
                }
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 恢复副槽位alpha异常: " + e.getMessage());
        }
    }

    /**
     * 200 ms retry target from ensureSmallWindowVisible when the small TextureView was missing; it
     * does nothing after the call has ended.
     */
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
        // Like restoreSubSlotAlpha, but it finds the sub slot itself, does not require a view to
        // be VISIBLE, and also raises the right container's alpha. setupCanvas calls it right
        // after a successful local bind.
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null && playerManager.getCurrentPlayMode() == 7) {
                VideoViewManager videoViewManager = VideoViewManager.getInstance();
                if (videoViewManager != null) {
                    VideoViewSlot slot = videoViewManager.getSubSlot();
                    if (slot != null && slot.isVisible()) {
                        float alpha = slot.getContainer().getAlpha();
                        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 restoreSubSlotAlphaImmediately - currentAlpha: "
                                + alpha);
                        if (alpha < 1.0F) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 立即恢复副槽位alpha: " + alpha + " → 1.0");
                            slot.setContainerAlpha(1.0F);
                            slot.onFirstFrameReceived2();
                            PlayerLayoutContainer currentInstance = PlayerLayoutContainer.getCurrentInstance();
                            if (currentInstance != null) {
                                View rightVideoContainer = currentInstance.getRightVideoContainer();
                                if (rightVideoContainer != null) {
                                    float containerAlpha = rightVideoContainer.getAlpha();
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

    /**
     * 200 ms retry target from ensureSmallWindowVisible when the VideoViewManager was missing.
     */
    public final void onCanvasCheckRetry() {
        if (privateChatActive) {
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟重试：检查并确保Canvas设置执行");
            checkCanvasSetup();
        }
    }

    /**
     * 设置头像信息
     *
     * @param avatarInfo 可包含 selfName, selfAvatarUrl, targetName, targetAvatarUrl,
     *                   leftHeadWidth, leftHeadHeight, rightHeadWidth, rightHeadHeight（dp）
     */
    public void setAvatarInfo(Map avatarInfo) {
        // Unlike parseLayoutParams, sizes here are not scaled by 0.7 and only Integer values are
        // used. Absent keys and other types, such as a Double 80.0, fall back to 120 dp on the
        // left and 60 dp on the right. Sizes are reset to these defaults when a key is missing,
        // while names keep their previous values.
        Logger.info("👤 设置头像信息: " + avatarInfo);

        try {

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
                // Example: an Integer 100 gives dpToPx(100); a Long 100 is not an Integer and
                // gives dpToPx(120).
                int widthDp = (width instanceof Integer) ? (Integer) width : 120;
                leftHeadWidth = dpToPx(widthDp); // 立即转换为px
            } else {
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
                // With no stored container the values are only marked pending; setLayoutContainer
                // applies them later if the player is then in a private or preview mode.
                Logger.info("PKV2-I: 👤 PlayerLayoutContainer未创建，保存头像信息，等待容器创建后应用");
                hasPendingAvatarInfo = true; // 标记有头像数据，容器创建后需应用
            } else {
                updateAvatarDisplay();
                hasPendingAvatarInfo = false; // 已应用，清除待应用标记
            }
        } catch (Exception e) {
            Logger.exception("❌ 设置头像信息失败", e);
        }
    }

    /**
     * 延迟回调：仍在私聊且等待小窗首帧时显示小窗
     */
    public final void onDelayedCallback() {
        // The fallback bookkeeping is cleared first, so handleFirstFrame may schedule again. The
        // window is shown only if the call is still active and still waiting for a first frame.
        canvasSetupPending = false;
        delayedHandler = null;
        delayedRunnable = null;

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
        // The manager and bus are stored before the listener is added. Every firstFrame event is
        // then routed through dispatch to handleFirstFrame.
        this.channelManager = channelManager;
        this.eventBus = eventManager;

        // 注册首帧事件监听器
        if (eventManager != null) {
            eventManager.addListener("firstFrame", (eventType, data) -> {
                dispatch(eventType, data);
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
            // Local visibility follows channelManager.getAudioEnabled(), and remote is always
            // shown. A null channelManager throws here, and the catch only logs it.
            boolean previewEnabled = channelManager.getAudioEnabled();
            Logger.info("PKV2-I: [PrivateChat] 🎯 设置初始视频可见性 - 继承预览状态: " + previewEnabled);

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
        // Completion step after the target joins: the remote canvas goes into the view that
        // localOnRight assigns to it. Only SET_LOCAL_ONLY is upgraded to SET_COMPLETE; SETTING and
        // NOT_SET stay, so checkCanvasSetup still runs a full setup later.
        try {
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager == null) {
                Logger.error("PKV2-E: [PrivateChat] ❌ VideoViewManager为空，无法设置远程视频");
                return;
            }

            if (localOnRight) {
                Logger.info("PKV2-FIX: [PrivateChat] 📺 配置: 远程视频→小窗");
                setupRemoteVideoToSmallView(videoViewManager, remoteUid);
            } else {
                Logger.info("PKV2-FIX: [PrivateChat] 📺 配置: 远程视频→大窗");
                setupRemoteVideoToMainView(videoViewManager, remoteUid);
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
        // Always returns 0. The encoder mirror itself depends on frontCamera, not on the stored
        // flag. During a call setMirrorMode(String) rebuilds it at once; otherwise only the flag
        // is stored.
        Logger.info("[PrivateChat] 设置镜像模式 - isMirror: " + isMirror + " (反转逻辑：实际" + (isMirror ? "DISABLED不镜像" : "ENABLED镜像") + ")");
        // The mirror flag is stored in localVideoEnabled.
        localVideoEnabled = isMirror;

        if (privateChatActive) {
            // 如果私聊正在进行，立即应用镜像设置
            Logger.info("[PrivateChat] 私聊正在进行，立即应用镜像设置");
            setMirrorMode("用户设置镜像");
        } else {
            // 如果私聊未开始，仅保存设置，等待私聊开始时应用
            Logger.info("[PrivateChat] 私聊未激活，设置已保存，将在下次私聊开始时应用");
        }
        return 0;
    }

    /**
     * Canvas重绑（100ms延迟后重新绑定视频画布）
     */
    public final void rebindVideoCanvas() {
        // Runs 100 ms after DECODING when fromPreviewMode was set. The check is repeated because
        // the flag may have been cleared meanwhile; the method also proceeds whenever canvasState
        // is not SET_COMPLETE. It clears the local canvas, moves local video into the small
        // window, resets the position to the left and binds remote video into the main view.
        if (fromPreviewMode || canvasState != CanvasState.SET_COMPLETE) {
            PKDebugLog.info("PKV2-I: [PrivateChat] 📺 100ms延迟后 - 执行重新绑定视频画布");

            try {
                VideoViewManager videoViewManager = VideoViewManager.getInstance();

                if (videoViewManager != null && channelManager != null && channelManager.getEngine() != null) {
                    try {
                        // A null view with uid 0 detaches the local preview from the main window
                        // before local video is bound to the small view.
                        VideoCanvas mainCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                        channelManager.getEngine().setupLocalVideo(mainCanvas);
                        PKDebugLog.info("PKV2-I: [PrivateChat] ✅ 主窗口本地视频Canvas已清空");
                    } catch (Exception e) {
                        PKDebugLog.error("PKV2-E: [PrivateChat] ❌ 清空主窗口本地视频Canvas失败: " + e.getMessage());
                    }

                    setLocalVideoToSmallWindow(videoViewManager, false);
                    fromPreviewMode = false;
                    localOnRight = false;
                    PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                    if (container != null) {
                        container.setVideoPositionRight(false);
                    }

                    setupRemoteVideoToMainView(videoViewManager, targetUid);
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
        // Pending avatars are applied only in play mode 7 or 8 or during an active call; otherwise
        // they are dropped so they do not appear in another mode. In both cases the pending flag
        // is cleared.
        this.layoutContainer = container;
        PKDebugLog.info("🎭 设置PlayerLayoutContainer引用");

        // 先检查是否需要应用待处理信息
        if (hasPendingAvatarInfo) {
            PlayerManager pm = PlayerManager.getInstance();
            int currentPlayMode = pm != null ? pm.getCurrentPlayMode() : 0;

            if (currentPlayMode == 7 || currentPlayMode == 8 || privateChatActive) {
                PKDebugLog.info("PKV2-I: [PrivateChat] PlayerLayoutContainer已创建，应用待处理的头像信息");
                updateAvatarDisplay();
            } else {
                PKDebugLog.warn("PKV2-W: [PrivateChat] ⚠️ 有待处理头像信息但不在私聊模式(mode=" + currentPlayMode + ")，清除信息避免污染直播房间");
            }
            hasPendingAvatarInfo = false;
        }

        // 如果当前在私聊模式，立即设置头像信息
        if (privateChatActive) {
            PKDebugLog.info("PKV2-I: [PrivateChat] PlayerLayoutContainer已设置，立即设置头像信息");
            applyAvatarInfo();

            // 应用已保存的布局参数（如果之前获取过）
            if (smallWidth > 0 && smallHeight > 0 && container != null) {
                // Re-pushes the cached pixel sizes to the new container, since they may have been
                // computed before it existed.
                PKDebugLog.info("PKV2-I: [PrivateChat] 🎯 容器创建后，应用已保存的布局参数: " + smallWidth + "x" + smallHeight);
                container.setPrivateChatLayoutParams(smallWidth, smallHeight, marginTop, marginRight);
            }
        }
    }

    /**
     * 刷新远程视频状态
     */
    public final void refreshRemoteVideoState(boolean cameraOn, int callFrom) {
        // Runs on the main thread after a real change of the remote camera state. It redraws
        // avatars when the camera went off, sends startTarVideo or stopTarVideo, and then
        // re-applies visibility through refreshUiState.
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
        // One-shot configuration. It reads dp layout values with defaults (182x308 window, top
        // 200, right 20), names and a target uid. An existing container is pre-positioned and
        // switched to PRIVATE_CHAT. Everything is then stored in pixels, the call is activated,
        // the small window is posted for showing, remote video is bound now or by a 500 ms
        // fallback, and visibility is re-applied after 300 ms.
        PKDebugLog.info("PKV2-I: [PrivateChat] 🎬 一体化设置视频参数");
        PKDebugLog.info("PKV2-I: [PrivateChat] 参数详情: " + map.toString());

        try {
            // 解析所有参数
            double smallW = getDoubleOr(map, "smallW", 182.0);
            // Doubles are truncated before conversion, so smallW 182.7 becomes 182 dp.
            double smallH = getDoubleOr(map, "smallH", 308.0);
            double rightViewTop = getDoubleOr(map, "rightViewTop", 200.0);
            double rightViewPos = getDoubleOr(map, "rightViewPos", 20.0);
            String selfName = getStringOrDefault(map, "selfName", "");
            String selfAvatarUrl = getStringOrDefault(map, "selfAvatarUrl", "");
            String targetName = getStringOrDefault(map, "targetName", "");
            String targetAvatarUrl = getStringOrDefault(map, "targetAvatarUrl", "");
            // This local targetUid shadows the field, and setVideoArgs never assigns the field.
            // The binding decisions further down use the value from the map.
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
                        if (containerWidth <= 0) {
                            // 获取屏幕宽度作为后备方案
                            containerWidth = layoutContainer.getContext().getResources().getDisplayMetrics().widthPixels;
                            PKDebugLog.info("PKV2-I: [PrivateChat] 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                        }

                        // Left edge of the small window. Example: container 1080 px, small width
                        // 546 px (182 dp at 3.0) and right margin 60 px give 1080 - 546 - 60 =
                        // 474.
                        float rightPos = containerWidth - smallWPx - rightViewPosPx;
                        float topPos = rightViewTopPx;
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
            // Stored even when no container exists, so that a later setLayoutContainer or
            // showSmallWindow can use them.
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
                // This only activates; lastActionTime is set on the first activation and not on
                // later calls.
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
                            // Posted, so the container applies the layout and shows the bordered
                            // window on the next turn of the main loop.
                            container.applyPrivateChatLayout();
                            container.showSmallWindowWithBorder();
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
                // SET_COMPLETE means both canvases are already bound, so no second remote bind is
                // made here.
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
                        setupRemoteVideoToMainView(videoViewManager, targetUid);
                    } else {
                        PKDebugLog.error("PKV2-E: [PrivateChat] ❌ VideoViewManager为空，无法绑定");
                    }
                }
            } else if (targetUid != 0) {
                // A target that has not joined yet gets one more chance after 500 ms through
                // executeDelayedFallback; onRemoteUserJoined also binds when the join arrives.
                PKDebugLog.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户可能正在加入，启动延迟保底绑定（500ms）");
                PKDebugLog.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                PKDebugLog.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + this.remoteUserJoined);

                final int uid = targetUid;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    executeDelayedFallback(uid);
                }, 500L);
            } else {
                PKDebugLog.warn("PKV2-W: [PrivateChat] ⚠️ targetUid无效，无法绑定视频流");
            }

            PKDebugLog.info("PKV2-I: [PrivateChat] 🎬 一体化视频参数设置完成");

            // 延迟300ms重新应用布局参数
            if (videoView != null) {
                PlayerLayoutContainer container = videoView.getLayoutContainer();
                // Only when the container already reports PRIVATE_CHAT. The 300 ms post runs after
                // the posted show task, and then re-applies the current camera states.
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
    public final void joinTargetChannel() {
        try {
            // Posted 100 ms after checkAndRejoinChannel. It checks the state again, because the
            // channel may have become active meanwhile. On success play mode 7 is set. Every exit,
            // including the -17 rejection, other failures and exceptions, clears
            // channelJoinPending. Unlike joinChannel it calls joinMainChannel without callId and
            // attemptSeq.
            String currentChannelId = channelManager.getMainChannelId();
            boolean joined = channelManager.isMainChannelActive();
            PKDebugLog.info("PKV2-FIX: [PrivateChat] 🔄 延迟回调检查频道状态");
            PKDebugLog.info("PKV2-FIX: [PrivateChat]   - 当前频道ID: " + currentChannelId);
            PKDebugLog.info("PKV2-FIX: [PrivateChat]   - 目标频道ID: " + this.targetChannelId);
            PKDebugLog.info("PKV2-FIX: [PrivateChat]   - 已加入状态: " + joined);
            if (joined) {
                String channelId = this.targetChannelId;
                if (channelId != null && channelId.equals(currentChannelId)) {
                    PKDebugLog.info("PKV2-FIX: [PrivateChat] ✅ 延迟检查发现频道已连接，无需重新加入");
                    PKDebugLog.info("PKV2-FIX: [PrivateChat] 🛡️ 避免重复调用joinMainChannel，保护已成功的mainChannel对象");
                    channelJoinPending = false;
                    return;
                }
            }
            if (channelManager.isMainChannelActive() && this.targetChannelId.equals(channelManager.getMainChannelId())) {
                channelJoinPending = false;
                PKDebugLog.info("ℹ️ 频道仍然连接中，无需重新加入");
                return;
            }
            PKDebugLog.info("🎯 需要加入频道: " + this.targetChannelId);
            int result = channelManager.joinMainChannel(this.targetChannelId, token, selfUid, ChannelInfo.ClientRole.BROADCASTER);
            // Only 0 counts as joined; -17 and all other codes only log and clear the pending
            // flag.
            if (result == 0) {
                PKDebugLog.info("✅ 重新加入频道成功");
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    PKDebugLog.info("🎯 重新加入后设置播放模式为私聊模式");
                    playerManager.setPlayMode2(7);
                }
                channelJoinPending = false;
                return;
            }
            if (result == -17) {
                PKDebugLog.error("❌ 频道加入被拒绝(-17)：ERR_JOIN_CHANNEL_REJECTED");
                PKDebugLog.error("❌ 原因可能：token过期、频道参数错误、或网络问题");
                PKDebugLog.error("❌ 私聊模式启动失败，请检查token和网络连接");
                channelJoinPending = false;
                return;
            }
            PKDebugLog.error("❌ 重新加入频道失败: " + result);
            channelJoinPending = false;
        } catch (Exception e) {
            PKDebugLog.exception("❌ 重新加入频道异常", e);
            channelJoinPending = false;
            PKDebugLog.debug("🔄 异常情况清除频道加入状态标记");
        }
    }

    /**
     * Apply layout parameters to container
     */
    public final void applyLayoutParams() {
        // Finds the container through the static current instance, falling back to the current
        // video view. Before applyPrivateChatLayout moves the small window, the window is placed
        // at its final X and Y, or pushed off-screen to the right when the container width is
        // unknown, so it does not appear at 0,0 first. Without a container the pixel fields remain
        // for later use.
        try {
            Logger.i("PKV2-I: [PrivateChat] 🎯 开始应用私聊布局参数到容器");
            Logger.i("PKV2-I: [PrivateChat] 参数详情: 小窗口=" + smallWidth + "x" + smallHeight + "px" +
                    ", 位置=top:" + marginTop + "px,right:" + marginRight + "px");
            
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer == null) {
                // 如果没有当前实例，尝试从PlayerManager获取VideoView（实例级）
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    PlayerVideoView videoView = playerManager.getCurrentVideoView();
                    if (videoView != null) {
                        layoutContainer = videoView.getLayoutContainer();
                    }
                }
            }
            
            if (layoutContainer != null) {
                Logger.i("PKV2-I: [PrivateChat] 找到布局容器，开始设置参数");
                // Set parameters to container
                layoutContainer.setPrivateChatLayoutParams(
                        smallWidth, smallHeight,
                        marginTop, marginRight);
                
                // 在调用applyPrivateChatLayout()之前，先预设小窗口位置到右侧
                // 避免小窗口在左上角闪现（从默认0,0移动到右侧的过程）
                View rightContainer = layoutContainer.getRightVideoContainer();
                if (rightContainer != null) {
                    // 检查容器当前模式，如果不在PRIVATE_CHAT模式，立即设置位置避免闪烁
                    PlayerLayoutContainer.LayoutMode currentMode = layoutContainer.getCurrentMode();
                    // Pre-positioning is done only while the container is not yet in PRIVATE_CHAT;
                    // once in that mode, the container's own layout places the window.
                    if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                        Logger.i("PKV2-I: [PrivateChat] 🎯 在applyLayoutParams前提前设置小窗口位置，避免闪烁");
                        
                        // 不隐藏容器，而是直接设置位置到右侧
                        int containerWidth = layoutContainer.getWidth();
                        if (containerWidth > 0) {
                            // 容器宽度已知，提前设置小窗口位置到右侧
                            float startX = containerWidth - smallWidth - marginRight;
                            // Example: container width 1080, small width 546 and right margin 60
                            // give X 474; Y is the top margin.
                            float startY = marginTop;
                            rightContainer.setX(startX);
                            rightContainer.setY(startY);
                            Logger.i("PKV2-I: [PrivateChat] ✅ 预设小窗口位置: X=" + startX + ", Y=" + startY);
                        } else {
                            // 容器宽度未知，设置到屏幕外（右侧）避免在左上角闪现
                            android.util.DisplayMetrics metrics = layoutContainer.getContext().getResources().getDisplayMetrics();
                            int screenWidth = metrics.widthPixels;
                            // X equal to the screen width puts the window just beyond the right
                            // edge until layout moves it in.
                            rightContainer.setX(screenWidth); // 移到屏幕外（右侧）
                            Logger.w("PKV2-W: [PrivateChat] 容器宽度为0，小窗口临时移到屏幕外: X=" + screenWidth + 
                                    "，避免在左上角闪现");
                        }
                    }
                }
                
                // Apply layout
                Logger.i("PKV2-I: [PrivateChat] 布局参数已设置，开始应用布局");
                layoutContainer.applyPrivateChatLayout();
                Logger.i("PKV2-I: [PrivateChat] ✅ 私聊布局参数应用成功");
            } else {
                Logger.w("🎯 无法获取布局容器（VideoView可能还未创建），参数已保存，稍后应用");
            }
        } catch (Exception e) {
            Logger.e("🎯 应用布局参数失败: " + e.getMessage());
        }
    }
    
    /**
     * 检查TextureView尺寸，如果为0则重试设置Canvas
     */
    public final void retryCanvasIfSizeZero(TextureView localTextureView) {
        // 500 ms fallback from setLocalVideoToSmallWindow. It binds only if either dimension is
        // still 0; setupTextureViewCanvas then waits for a layout of its own.
        if (localTextureView.getWidth() == 0 || localTextureView.getHeight() == 0) {
            Logger.w("PKV2-W: [PrivateChat] ⚠️ 500ms后TextureView尺寸仍为0，强制重试设置Canvas");
            setupTextureViewCanvas(localTextureView);
        }
    }
    
    
    /**
     * Set local video to small window.
     * forceSetCanvas为true时（恢复摄像头）跳过布局检查，直接设置Canvas
     */
    public final void setLocalVideoToSmallWindow(VideoViewManager videoViewManager, boolean forceSetCanvas) {
        // Binds the local camera into the small TextureView. Unless forceSetCanvas is set, the
        // layout is re-applied when the right container is missing or not yet laid out and
        // visible. The sub slot container and the TextureView's parent are moved into the right
        // container when needed. The canvas is then set at once when the TextureView has a size,
        // or after a layout change with a 500 ms fallback. The rest only logs state.
        try {
            Logger.i("PKV2-I: [PrivateChat] 🔍 开始设置本地视频到小窗口 (skipLayoutCheck=" + forceSetCanvas + ")");
            
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (!forceSetCanvas) {
                // 非恢复摄像头场景，需要检查布局状态
                if (layoutContainer == null) {
                    // With no current container, applyPrivateChatLayout itself logs and returns if
                    // the video view has none.
                    Logger.i("PKV2-I: [PrivateChat] 🔍 布局容器为空，需要应用布局");
                    applyPrivateChatLayout();
                } else {
                    View rightContainer = layoutContainer.getRightVideoContainer();
                    if (rightContainer != null) {
                        // 检查容器当前是否可见且尺寸正常（说明已经在PRIVATE_CHAT模式了）
                        int containerWidth = rightContainer.getWidth();
                        int containerHeight = rightContainer.getHeight();
                        int visibility = rightContainer.getVisibility();
                        
                        // A laid-out, visible window is left alone, because re-applying the layout
                        // here would hide it again.
                        if (containerWidth > 0 && containerHeight > 0 && visibility == View.VISIBLE) {
                            // 容器已经可见且尺寸正常，说明布局已经完成，不应该再调用applyPrivateChatLayout()
                            Logger.i("PKV2-I: [PrivateChat] 🔍 布局已应用，跳过布局应用，避免隐藏小窗");
                        } else {
                            // 容器不可见或尺寸为0，需要重新应用布局
                            Logger.i("PKV2-I: [PrivateChat] 🔍 布局未应用，需要应用布局");
                            applyPrivateChatLayout();
                        }
                    } else {
                        // 右侧容器为空，需要应用布局
                        Logger.i("PKV2-I: [PrivateChat] 🔍 右侧容器为空，需要应用布局");
                        applyPrivateChatLayout();
                    }
                }
            } else {
                // 恢复摄像头场景，直接跳过布局检查，避免影响小窗口状态
                Logger.i("PKV2-I: [PrivateChat] 🔍 跳过布局检查（恢复摄像头），直接设置Canvas");
            }
            
            // 检查并绑定副槽位容器到右侧容器
            if (layoutContainer != null) {
                try {
                    VideoViewSlot subSlot = videoViewManager.getSubSlotChecked();
                    if (subSlot != null) {
                        View slotContainer = subSlot.getContainer();
                        if (slotContainer != null) {
                            // 确保副槽位容器位于右侧容器中（PRIVATE_CHAT模式下，小窗口应该在右侧）
                            final FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
                            android.view.ViewParent currentParent = slotContainer.getParent();
                            boolean isInRightContainer = (currentParent == rightContainer);
                            
                            // isInRightContainer is also false when rightContainer is null, so
                            // both are checked before moving.
                            if (!isInRightContainer && rightContainer != null) {
                                Logger.w("PKV2-W: [PrivateChat] ⚠️ 副槽位容器不在右侧容器中，父容器: " + 
                                    (currentParent != null ? currentParent.getClass().getSimpleName() : "null"));
                                Logger.w("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                                
                                // 确保从旧父容器移除
                                if (currentParent != null && currentParent instanceof ViewGroup) {
                                    ((ViewGroup) currentParent).removeView(slotContainer);
                                    Logger.i("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                                }
                                
                                // 添加到右侧容器
                                rightContainer.addView(slotContainer, new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT
                                ));
                                Logger.i("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器");
                                
                                // 强制刷新右侧容器的整体布局
                                rightContainer.post(() -> {
                                    rightContainer.requestLayout();
                                    Logger.i("PKV2-I: [PrivateChat] ✅ 右侧容器布局已刷新");
                                });
                            } else if (isInRightContainer) {
                                Logger.i("PKV2-I: [PrivateChat] ✅ 副槽位容器已在右侧容器中");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e("PKV2-E: [PrivateChat] 检查副槽位容器位置异常: " + e.getMessage());
                }
            }
            
            // Get TextureView for sub slot (in small window)
            TextureView smallTextureView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
            if (smallTextureView != null) {
                Logger.i("PKV2-I: [PrivateChat] 📺 找到小窗口TextureView，开始设置本地视频");
                Logger.i("PKV2-I: [PrivateChat] 🔍 小窗口TextureView hashCode: " + smallTextureView.hashCode());
                Logger.i("PKV2-I: [PrivateChat] TextureView尺寸: " + smallTextureView.getWidth() + "x" + smallTextureView.getHeight());
                Logger.i("PKV2-I: [PrivateChat] TextureView可见性: " + visibilityName(smallTextureView.getVisibility()));
                
                // 检查TextureView的父容器
                android.view.ViewParent textureParent = smallTextureView.getParent();
                // Moves the TextureView's parent rather than the TextureView, so the view keeps
                // its wrapper and sits inside the right container with MATCH_PARENT.
                if (textureParent instanceof ViewGroup) {
                    ViewGroup textureParentGroup = (ViewGroup) textureParent;
                    Logger.i("PKV2-I: [PrivateChat] 🔍 TextureView父容器: " + textureParentGroup.getClass().getSimpleName() 
                            + " 可见性=" + visibilityName(textureParentGroup.getVisibility())
                            + " 尺寸=" + textureParentGroup.getWidth() + "x" + textureParentGroup.getHeight());
                    
                    // 确保TextureView的父容器在rightContainer中
                    android.view.ViewParent textureParentContainer = textureParentGroup.getParent();
                    if (layoutContainer != null) {
                        final FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
                        if (textureParentContainer != rightContainer && rightContainer != null) {
                            Logger.w("PKV2-W: [PrivateChat] ⚠️ TextureView的父容器不在右侧容器中，父容器: " +
                                (textureParentContainer != null ? textureParentContainer.getClass().getSimpleName() : "null"));
                            // 将TextureView的父容器移到rightContainer
                            if (textureParentContainer != null && textureParentContainer instanceof ViewGroup) {
                                ((ViewGroup) textureParentContainer).removeView(textureParentGroup);
                            }
                            rightContainer.addView(textureParentGroup, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            ));
                            Logger.i("PKV2-I: [PrivateChat] ✅ TextureView的父容器已添加到右侧容器");
                        }
                    }
                }
                
                // 可见性由 showSmallWindowWithBorder() 统一控制，这里只检查布局状态
                if (layoutContainer != null) {
                    // Logging only; visibility is left to showSmallWindowWithBorder.
                    View rightContainer = layoutContainer.getRightVideoContainer();
                    if (rightContainer != null) {
                        // 检查布局是否已完成
                        int containerWidth = rightContainer.getWidth();
                        int containerHeight = rightContainer.getHeight();
                        int containerVisibility = rightContainer.getVisibility();
                        
                        Logger.i("PKV2-I: [PrivateChat] 🔍 布局容器状态: 可见性=" + visibilityName(containerVisibility) + 
                                ", 尺寸=" + containerWidth + "x" + containerHeight);
                        
                        if (containerWidth > 0 && containerHeight > 0 && containerVisibility == View.VISIBLE) {
                            Logger.i("PKV2-I: [PrivateChat] ✅ 布局已完成，可见性将由 showSmallWindowWithBorder() 统一控制");
                        } else {
                            Logger.i("PKV2-I: [PrivateChat] ⏳ 布局未完成，不设置可见性，等待布局完成后再显示");
                        }
                    }
                }
                
                // TextureView尺寸为0时，先等待布局完成再设置Canvas
                if (smallTextureView.getWidth() == 0 || smallTextureView.getHeight() == 0) {
                    // Zero size: the canvas waits for the first layout with a positive size. The
                    // listener removes itself before binding, so it binds at most once.
                    Logger.w("PKV2-W: [PrivateChat] TextureView尺寸为0x0，添加布局监听器等待布局完成");
                    Logger.i("PKV2-I: [PrivateChat] ⏳ TextureView尺寸为0，等待布局完成，不设置可见性");
                    
                    // 使用布局监听器等待TextureView布局完成，保证设置视频画布时尺寸正确
                    final View.OnLayoutChangeListener[] layoutListenerHolder = new View.OnLayoutChangeListener[1];
                    layoutListenerHolder[0] = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int newWidth = right - left;
                            int newHeight = bottom - top;
                            Logger.i("PKV2-I: [PrivateChat] 布局变化检测 - 新尺寸: " + newWidth + "x" + newHeight);
                            if (newWidth > 0 && newHeight > 0) {
                                // 布局完成，移除监听器
                                Logger.i("PKV2-I: [PrivateChat] ✅ TextureView布局完成，尺寸: " + newWidth + "x" + newHeight);
                                smallTextureView.removeOnLayoutChangeListener(layoutListenerHolder[0]);
                                
                                // 布局完成后设置视频画布
                                Logger.i("PKV2-I: [PrivateChat] ✅ 布局完成，设置视频画布，可见性由 showSmallWindowWithBorder() 控制");
                                setupTextureViewCanvas(smallTextureView);
                            }
                        }
                    };
                    smallTextureView.addOnLayoutChangeListener(layoutListenerHolder[0]);
                    
                    // 如果500ms后尺寸仍为0，强制重试设置Canvas
                    PrivateChatController controller = this;
                    // This is a fallback in case no layout pass arrives. After 500 ms it sets the
                    // canvas only if either dimension is still zero. The listener is not removed
                    // here, so a later non-zero layout still calls setupTextureViewCanvas even after this
                    // retry has run.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> controller.retryCanvasIfSizeZero(smallTextureView), 500L);
                    // Returns before the alpha restore and the verification logs; setupCanvas
                    // restores alpha itself when it later succeeds.
                    return;
                } else {
                    // TextureView尺寸已有效，立即设置Canvas
                    // 小窗口只显示本地摄像头
                    setupTextureViewCanvas(smallTextureView);
                    
                    // 设置Canvas后，恢复副槽位容器alpha
                    try {
                        // Alpha restore after an immediate bind. It runs only in play mode 7 with
                        // a visible slot, and calls onFirstFrameReceived2 each time alpha is
                        // raised. The right container's alpha is raised along with it.
                        PlayerManager playerManager = PlayerManager.getInstance();
                        // 7 = 悬浮小窗模式
                        if (playerManager != null && playerManager.getCurrentPlayMode() == 7) {
                            VideoViewSlot subSlot = videoViewManager.getSubSlotChecked();
                            if (subSlot != null && subSlot.isVisible()) {
                                float currentAlpha = subSlot.getContainer().getAlpha();
                                if (currentAlpha < 1.0f) {
                                    Logger.i("PKV2-FIX: [PrivateChat] 🔧 设置Canvas后，立即恢复副槽位alpha: " + currentAlpha + " → 1.0");
                                    subSlot.setContainerAlpha(1.0f);
                                    subSlot.onFirstFrameReceived2();
                                    
                                    // 同时恢复rightVideoContainer的alpha
                                    if (layoutContainer != null) {
                                        View rightContainer = layoutContainer.getRightVideoContainer();
                                        if (rightContainer != null) {
                                            float containerAlpha = rightContainer.getAlpha();
                                            if (containerAlpha < 1.0f) {
                                                rightContainer.setAlpha(1.0f);
                                                Logger.i("PKV2-FIX: [PrivateChat] 🔧 同时恢复容器alpha: " + containerAlpha + " → 1.0");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("PKV2-E: [PrivateChat] 设置Canvas后恢复alpha异常: " + e.getMessage());
                    }
                }
            } else {
                Logger.e("PKV2-E: [PrivateChat] ❌ 小窗口TextureView为空，无法设置本地视频");
                Logger.e("PKV2-E: [PrivateChat] 检查VideoViewManager状态和布局容器是否正确初始化");
            }
            
            // 调试信息：验证本地视频Canvas绑定状态
            if (smallTextureView != null) {
                // Verification only; nothing below changes state.
                boolean surfaceAvailable = smallTextureView.isAvailable();
                int visibility = smallTextureView.getVisibility();
                float alpha = smallTextureView.getAlpha();
                
                Logger.i("PKV2-DEBUG: [PrivateChat] ========== 本地视频Canvas验证 ==========");
                Logger.i("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - Surface可用: " + surfaceAvailable +
                        ", 尺寸: " + smallTextureView.getWidth() + "x" + smallTextureView.getHeight() +
                        ", 可见性: " + visibilityName(visibility) +
                        ", Alpha: " + alpha);
                
                // 检查父容器状态
                android.view.ViewParent parent = smallTextureView.getParent();
                if (parent instanceof View) {
                    View parentView = (View) parent;
                    Logger.i("PKV2-DEBUG: [PrivateChat] 📊 父容器状态 - 可见性: " + visibilityName(parentView.getVisibility()) +
                            ", Alpha: " + parentView.getAlpha() +
                            ", 尺寸: " + parentView.getWidth() + "x" + parentView.getHeight());
                }
                
                if (!surfaceAvailable) {
                    Logger.w("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView的Surface未准备好，Canvas设置可能失败");
                }
                if (visibility != View.VISIBLE) {
                    Logger.w("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView不可见: " + visibilityName(visibility));
                }
                if (alpha < 1.0f) {
                    Logger.w("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView alpha < 1.0: " + alpha);
                }
                Logger.i("PKV2-DEBUG: [PrivateChat] ========== 本地视频Canvas验证完成 ==========");
            }
        } catch (Exception e) {
            Logger.e("PKV2-E: [PrivateChat] 设置本地视频到小窗口异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 取消延迟显示小窗的回调
     */
    public final void cancelDelayedShow() {
        // Removes only the stored runnable. With nothing stored it does nothing and leaves
        // canvasSetupPending unchanged.
        if (delayedHandler != null && delayedRunnable != null) {
            delayedHandler.removeCallbacks(delayedRunnable);
            delayedHandler = null;
            delayedRunnable = null;
            canvasSetupPending = false;
            Logger.i("PKV2-I: [PrivateChat] 🔄 已取消延迟显示小窗的回调");
        }
    }

    /**
     * 配置私聊视频设置
     */
    public final void configureVideo() {
        // Prepares the engine for the call: play mode 7, video enabled, an encoder with the mirror
        // taken from frontCamera and fixed portrait orientation, local capture from the preview
        // state, publishing when in the foreground, and local audio. It then requests the
        // canvases, sets the remote uid and checks the channel. Without an engine it only logs and
        // returns.
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.error("❌ RTC引擎未初始化，无法设置视频");
            return;
        }
        try {
            Logger.info("🎥 配置私聊视频设置");
            
            // 设置播放模式
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                Logger.info("🎯 设置播放模式为私聊模式");
                playerManager.setPlayMode2(7);
            }
            
            // 1. 启用RTC引擎的视频
            RtcEngine engine = channelManager.getEngine();
            engine.enableVideo();

            // 2. 准备镜像模式（统一镜像处理：在编码器级别处理）
            boolean isFrontCamera = frontCamera;
            // Front camera turns on encoder mirroring and rear camera turns it off.
            // applyEncoderMirror and setMirrorMode(String) use the same rule.
            VideoEncoderConfiguration.MIRROR_MODE_TYPE targetMirrorMode = isFrontCamera
                    ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED  // 编码器镜像 → 对方看到非镜像
                    : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;

            // 3. 配置编码器参数（包含统一的镜像模式）
            VideoEncoderConfiguration.VideoDimensions dims =
                    new VideoEncoderConfiguration.VideoDimensions(videoWidth, videoHeight);
            // Unsupported rates fall back to 15 fps inside encoderFrameRate, so this cannot fail
            // on an odd frameRate value.
            VideoEncoderConfiguration.FRAME_RATE fps = encoderFrameRate();
            VideoEncoderConfiguration encoderConfig =
                    new VideoEncoderConfiguration(
                            dims, fps, 0,
                            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                            targetMirrorMode
                    );
            int encoderResult = engine.setVideoEncoderConfiguration(encoderConfig);

            Logger.info("🎥 私聊初始化 - 摄像头=" + (isFrontCamera ? "前置" : "后置") +
                    ", 编码器=" + (targetMirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED ? "ENABLED" : "DISABLED") +
                    " (对方将看到非镜像), 结果: " + encoderResult);



            // 4. 继承预览模式的视频状态
            boolean currentVideoEnabled = channelManager.getAudioEnabled();
            // The capture flag is taken from channelManager.getAudioEnabled(), the same accessor
            // every method here uses for the local camera state.
            Logger.info("🔄 继承预览模式视频状态: " + currentVideoEnabled + " (true=开启, false=关闭)");

            // 检查应用后台状态
            boolean isInBackground = PlayerPlugin.isInBackground();
            Logger.info("PKV2-I: [PrivateChat] 🔍 检查应用后台状态: " + (isInBackground ? "后台" : "前台"));
            
            // 根据状态开启/关闭视频流
            // 注意：muteLocalVideoStream控制视频流发送
            if (isInBackground) {
                // 应用在后台，先mute视频流
                engine.muteLocalVideoStream(true);
                // In the background the stream is muted before capture is enabled, and muted again
                // after the preview starts. Nothing is published until a foreground path unmutes
                // it.
                Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，预先mute视频流");
            }
            
            int enableVideoResult = engine.enableLocalVideo(currentVideoEnabled);
            Logger.info("PKV2-DIAG: [PrivateChat] 📹 enableLocalVideo(" + currentVideoEnabled + ") 结果: " + enableVideoResult);
            
            // 5. 如果视频开启，启动预览推流
            if (currentVideoEnabled) {
                Logger.info("PKV2-DIAG: [PrivateChat] 🎥 视频开启状态，启动预览推流 - startPreview()结果: " + engine.startPreview());
                
                if (!isInBackground) {
                    // 前台：确保视频流发送到频道
                    try {
                        // Publishing options are pushed again so both the camera and microphone
                        // tracks are sent, and then the video stream is unmuted. Errors here are
                        // logged and the rest of the setup continues.
                        ChannelMediaOptions options = new ChannelMediaOptions();
                        options.publishMicrophoneTrack = true;
                        options.publishCameraTrack = true;     // Camera track打开
                        int updateOptionsResult = engine.updateChannelMediaOptions(options);
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 确保视频轨道发布 - updateChannelMediaOptions(publishCameraTrack=true)结果: " + updateOptionsResult);

                        int unmuteResult = engine.muteLocalVideoStream(false);
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 取消静音视频流 - muteLocalVideoStream(false)结果: " + unmuteResult);
                        Logger.info("PKV2-DIAG: [PrivateChat] ✅ 本地视频推流已启动，对方应该能看到我方画面");
                    } catch (Exception e2) {
                        Logger.warn("PKV2-W: [PrivateChat] 更新频道媒体选项时异常: " + e2.getMessage());
                    }
                } else {
                    // 后台：保持mute状态
                    engine.muteLocalVideoStream(true);
                    Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，再次确认mute视频流");
                }
            } else {
                Logger.info("🎥 视频关闭状态，不启动预览推流");
            }

            // 6. 继承预览模式的音频状态
            boolean currentAudioEnabled = channelManager.getVideoEnabled();
            Logger.info("🔄 继承预览模式音频状态: " + currentAudioEnabled + " (true=开启, false=关闭)");
            // Local audio follows channelManager.getVideoEnabled(), as read on the line above.
            engine.enableLocalAudio(currentAudioEnabled);

            // VideoView已创建则立即设置画布，否则延迟重试
            if (playerManager != null && playerManager.getCurrentVideoView() != null) {
                // With no video view yet, retryCanvasAfterDelay tries at 500 ms and
                // applyCanvasAfterDelay at 1000 ms, and then gives up with an error log.
                Logger.info("PKV2-I: [PrivateChat] VideoView已创建，立即设置视频画布");
                setupPrivateChatCanvas();
                applyInitialVisibility();
            } else {
                Logger.info("PKV2-I: [PrivateChat] VideoView未创建，延迟重试设置视频画布");
                new Handler(Looper.getMainLooper()).postDelayed(() -> retryCanvasAfterDelay(), 500L);
            }

            // 9. 设置远程目标UID
            setRemoteTargetUid();

            // If the target channel is already active this only re-asserts play mode 7; otherwise
            // a rejoin is posted.
            checkAndRejoinChannel();
            Logger.info("✅ 私聊视频配置完成");
        } catch (Exception e) {
            Logger.error("❌ 设置私聊视频配置失败", e);
        }
    }

    /** frameRate as the encoder's constant (15 gives FRAME_RATE_FPS_15); a rate without one falls back to 15fps. */
    private VideoEncoderConfiguration.FRAME_RATE encoderFrameRate() {
        // Example: -1 builds the name FRAME_RATE_FPS_-1, which no constant matches, so valueOf
        // throws and 15 fps is used.
        try {
            return VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate);
        } catch (IllegalArgumentException e) {
            Logger.warn("⚠️ 不支持的帧率: " + frameRate + "，使用默认15fps");
            return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
        }
    }


    /**
     * 检查Canvas是否设置成功
     * 用于验证TextureView和Canvas的当前状态，确保私聊正常工作
     */
    public void checkCanvasSetup() {
        // Watchdog over canvasState. It returns early when the call is inactive, when SET_COMPLETE
        // was reached within the last 5000 ms, or when the engine, video view, manager or either
        // TextureView is missing. Otherwise it re-runs setupPrivateChatCanvas, at most five times
        // until the canvas is next seen complete.
        Logger.info("PKV2-I: [PrivateChat] ========== 开始检查Canvas设置状态 ==========");
        long currentTime = System.currentTimeMillis();
        // -1 marks a canvas never set, which fails the 0 to 5000 ms freshness test.
        long timeSinceUpdate = lastUpdateTime > 0 ? (currentTime - lastUpdateTime) : -1;
        
        Logger.info("PKV2-I: [PrivateChat] 当前状态: " + canvasState + 
                ", 最后设置时间: " + lastUpdateTime + 
                " (" + timeSinceUpdate + "ms前)" +
                ", 重试次数: " + retryCount);

        // 检查私聊是否激活
        if (!privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ 私聊未激活，跳过Canvas设置检查");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（私聊未激活） ==========");
            return;
        }
        Logger.info("PKV2-I: [PrivateChat] ✅ 私聊已激活");

        // 检查Canvas设置完成状态
        if (canvasState == CanvasState.SET_COMPLETE) {
            // A complete state resets the budget even when it is stale. Example: SET_COMPLETE 6 s
            // ago resets the counter to 0, and a setup then runs as attempt 1.
            retryCount = 0;
            // 如果5秒内有过设置，认为是最近设置的
            if (timeSinceUpdate >= 0 && timeSinceUpdate < 5000) {
                Logger.info("PKV2-I: [PrivateChat] ✅ Canvas设置已完成（" + timeSinceUpdate + "ms前），跳过检查");
                Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（状态已完成） ==========");
                return;
            }
        }

        Logger.warn("PKV2-W: [PrivateChat] ⚠️ Canvas状态未完成或超过5秒: " + canvasState +
                ", 时间差: " + timeSinceUpdate + "ms");

        // 检查ChannelManager和RTC引擎
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ ChannelManager或RTC引擎未就绪，跳过Canvas设置");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（RTC引擎未就绪） ==========");
            return;
        }
        Logger.info("PKV2-I: [PrivateChat] ✅ ChannelManager和RTC引擎已就绪");

        // 检查VideoView是否已创建
        PlayerManager pm = PlayerManager.getInstance();
        if (pm == null || pm.getCurrentVideoView() == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ VideoView未创建，跳过Canvas设置");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（VideoView未创建） ==========");
            return;
        }
        Logger.info("PKV2-I: [PrivateChat] ✅ VideoView已创建");

        // 检查VideoViewManager和TextureView
        VideoViewManager videoViewManager = VideoViewManager.getInstance();
        if (videoViewManager == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ VideoViewManager未就绪，跳过Canvas设置");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（VideoViewManager未就绪） ==========");
            return;
        }
        Logger.info("PKV2-I: [PrivateChat] ✅ VideoViewManager已就绪");

        // 检查TextureView状态
        TextureView smallView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
        TextureView mainView = videoViewManager.getMainTextureView();

        if (smallView == null || mainView == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ TextureView未就绪 - 小窗: " + (smallView != null ? "存在" : "null") +
                    ", 主窗: " + (mainView != null ? "存在" : "null"));
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（TextureView未就绪） ==========");
            return;
        }

        // 检查TextureView的Surface是否可用
        boolean smallSurfaceAvailable = smallView.isAvailable();
        boolean mainSurfaceAvailable = mainView.isAvailable();
        Logger.info("PKV2-I: [PrivateChat] ✅ TextureView已就绪" +
                " - 小窗Surface: " + (smallSurfaceAvailable ? "可用" : "不可用") + 
                ", 主窗Surface: " + (mainSurfaceAvailable ? "可用" : "不可用"));
        
        // 记录TextureView尺寸和可见性
        int smallWidth = smallView.getWidth();
        int smallHeight = smallView.getHeight();
        int smallVisibility = smallView.getVisibility();
        int mainWidth = mainView.getWidth();
        int mainHeight = mainView.getHeight();
        int mainVisibility = mainView.getVisibility();
        Logger.info("PKV2-I: [PrivateChat] 📊 TextureView状态 - 小窗: " + smallWidth + "x" + smallHeight + 
                ", 可见性: " + visibilityName(smallVisibility) +
                ", 主窗: " + mainWidth + "x" + mainHeight + 
                ", 可见性: " + visibilityName(mainVisibility));

        // 所有检查通过，但Canvas未完成或已超过5秒，需要补设Canvas
        Logger.info("PKV2-FIX: [PrivateChat] 🔧 检测到Canvas设置未完成（状态=" + canvasState + "），立即补设");


        // 更新重试计数
        retryCount++;
        // With a limit of 5, at most five canvas setups run through this check until the canvas
        // is next seen complete. The sixth qualifying call and every later one return here.
        if (retryCount > 5) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ Canvas设置重试次数过多（" + retryCount + "），停止重试");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（重试次数过多） ==========");
            return;
        }

        // 执行Canvas设置
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始执行Canvas设置（重试次数: " + retryCount + "）");
        // setupPrivateChatCanvas zeroes retryCount, so the count is saved here and written back to
        // keep the budget across checks.
        int attempts = retryCount;
        setupPrivateChatCanvas();
        retryCount = attempts;
        Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（已执行设置） ==========");
    }



    /**
     * 延迟应用canvas设置（第二次重试）
     */
    public final void applyCanvasAfterDelay() {
        // 二次检查：确保VideoView已创建
        PlayerManager pm = PlayerManager.getInstance();
        // Second and last retry, 1000 ms after configureVideo. A video view that is still missing
        // is only logged.
        if (pm == null || pm.getCurrentVideoView() == null) {
            Logger.error("PKV2-E: [PrivateChat] ❌ 延迟重试失败：VideoView仍未创建，请检查VideoView初始化流程");
            return;
        }
        Logger.info("PKV2-I: [PrivateChat] ✅ 第二次延迟重试：VideoView已创建，现在设置视频画布");
        setupPrivateChatCanvas();
        applyInitialVisibility();
    }

    /**
     * 延迟应用canvas设置（第一次重试），VideoView仍未创建时再延迟重试一次
     */
    public final void retryCanvasAfterDelay() {
        // First retry, 500 ms after configureVideo; it schedules applyCanvasAfterDelay if the
        // video view is still missing.
        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null && pm.getCurrentVideoView() != null) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 延迟重试：VideoView已创建，现在设置视频画布");
            setupPrivateChatCanvas();
            applyInitialVisibility();
            return;
        }
        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 延迟重试：VideoView仍未创建，继续等待");
        new Handler(Looper.getMainLooper()).postDelayed(() -> applyCanvasAfterDelay(), 500L);
    }


    /**
     * 设置远程目标UID
     * 用于指定要观看的对方用户
     */
    public final void setRemoteTargetUid() {
        // Passes the current targetUid to the player manager, including 0.
        try {
            // 1. 获取PlayerManager实例
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.error("❌ PlayerManager实例为null，无法设置远程目标UID");
                return;
            }

            // 2. 设置远程目标UID
            Logger.info("🎯 设置远程目标UID: " + targetUid);
            playerManager.setRemoteUid(targetUid);
            Logger.info("✅ 远程目标UID设置成功");

        } catch (Exception e) {
            Logger.error("❌ 设置远程目标UID异常", e);
        }
    }

    /**
     * 清空所有视频Canvas
     * 用于切换前清空本地和远程视频Canvas，同时隐藏TextureView
     */
    public final void clearVideoCanvas() {
        // First half of a swap. It hides both TextureViews as INVISIBLE and then detaches local
        // video and, if a target exists, remote video, so neither stream draws into the old view
        // while positions change.
        try {
            Logger.info("PKV2-I: [PrivateChat] 🧹 切换前清空所有视频Canvas并隐藏TextureView");

            if (channelManager == null || channelManager.getEngine() == null) {
                Logger.warn("PKV2-W: [PrivateChat] ChannelManager或RTC引擎为空，跳过清空");
                return;
            }

            // 0. 隐藏TextureView
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                View mainTextureView = videoViewManager.getMainTextureView();
                View smallTextureView = videoViewManager.getSmallTextureView();

                if (mainTextureView != null) {
                    mainTextureView.setVisibility(View.INVISIBLE);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 主TextureView已隐藏");
                }

                if (smallTextureView != null) {
                    smallTextureView.setVisibility(View.INVISIBLE);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 小TextureView已隐藏");
                }
            }

            // 1. 获取RTC引擎实例
            RtcEngine engine = channelManager.getEngine();

            // 2. 清空本地视频Canvas
            VideoCanvas localCanvas = new VideoCanvas(null, 1, 0);
            // A null view with uid 0 unbinds the local preview.
            engine.setupLocalVideo(localCanvas);
            Logger.info("PKV2-I: [PrivateChat] ✅ 本地视频Canvas已清空");

            // 3. 清空远程视频Canvas
            if (targetUid != 0) {
                VideoCanvas remoteCanvas = new VideoCanvas(null, 1, targetUid);
                engine.setupRemoteVideo(remoteCanvas);
                Logger.info("PKV2-I: [PrivateChat] ✅ 远程视频Canvas已清空 (uid=" + targetUid + ")");
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 清空视频Canvas异常: " + e.getMessage());
        }
    }

    /**
     * 将远程视频移到大窗口
     */
    public final void moveRemoteVideoToMainWindow(VideoViewManager videoViewManager, int targetUser) {
        // Delegates straight to the internal method, which handles both the camera-on and
        // camera-off cases.
        Logger.info("PKV2-I: [PrivateChat] 🔄 步骤3：设置远程视频到大窗口");

        setupRemoteVideoToMainViewInternal(videoViewManager, targetUser);
    }


    // 设置远程视频到大窗口：必要时先把本地视频迁移到小窗口
    public final void setupRemoteVideoToMainView(VideoViewManager videoViewManager, int remoteUid) {
        // Entry point for binding remote video into the main view. From preview mode it detaches
        // local video, hides the main view, moves local video to the small window, resets the
        // position and binds remote 200 ms later. If local is on the right it does the same
        // migration and binds after 100 ms. Otherwise it binds at once.
        try {
            Logger.info("[PrivateChat] 📺 设置远程视频uid=" + remoteUid
                    + "到大窗口，远程摄像头状态: " + remoteCameraOn);
            View mainView = videoViewManager.getMainTextureView();
            if (mainView == null) {
                Logger.error("[PrivateChat] ❌ 主视图TextureView为空，无法设置远程视频");
                return;
            }
            Logger.info("PKV2-I: [PrivateChat] 🔍 大窗口TextureView hashCode: " + mainView.hashCode());
            if (fromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，先清空主窗口本地视频Canvas，再迁移本地视频到小窗口，最后设置远程视频到大窗口");
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：清空主窗口的本地视频Canvas");
                try {
                    VideoCanvas resetCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 主窗口本地视频Canvas已清空 - setupLocalVideo: "
                            + channelManager.getEngine().setupLocalVideo(resetCanvas));
                    mainView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] ❌ 清空主窗口本地视频Canvas失败: "
                            + e.getMessage());
                }
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤2：迁移本地视频到小窗口");
                setLocalVideoToSmallWindow(videoViewManager, false);
                // Both flags are cleared here, so a later call binds directly without migrating
                // again.
                fromPreviewMode = false; // 重置预览模式标志
                localOnRight = false; // 重置本地视频位置标记
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    container.setVideoPositionRight(false);
                }
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> setupRemoteVideoAfterLocalMigration(videoViewManager, remoteUid), 200L);
                return;
            }
            // The main view is about to hold remote video, so local video must move out first and
            // the container is told the position is left.
            if (localOnRight) {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到本地视频位置配置错误（应该在左侧小窗口），开始迁移");
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：迁移本地视频到小窗口");
                setLocalVideoToSmallWindow(videoViewManager, false);
                localOnRight = false; // 重置本地视频位置标记
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    container.setVideoPositionRight(false);
                }
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> setupRemoteVideoAfterLocalMigration(videoViewManager, remoteUid), 100L);
                return;
            }
            setupRemoteVideoToMainViewInternal(videoViewManager, remoteUid);
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置远程视频到大窗口异常: " + e.getMessage());
        }
    }

    // 清理私聊相关的UI元素（头像、姓名）
    public final void clearPrivateChatUi() {
        // Blanks both avatar slots with an empty name and URL and showAvatar false. It uses the
        // layoutContainer field, not the current instance.
        try {
            Logger.info("🧹 清理私聊头像和名字UI");

            if (layoutContainer != null) {
                // 清除左右两侧的UI显示
                Map<String, Object> clearData = new HashMap<>();
                clearData.put("position", "left");
                clearData.put("avatarUrl", "");
                clearData.put("name", "");
                clearData.put("showAvatar", false);

                layoutContainer.updateAvatar(clearData);

                Map<String, Object> clearRightData = new HashMap<>();
                clearRightData.put("position", "right");
                clearRightData.put("avatarUrl", "");
                clearRightData.put("name", "");
                clearRightData.put("showAvatar", false);

                layoutContainer.updateAvatar(clearRightData);

                Logger.info("✅ 私聊UI元素已清理");
            } else {
                Logger.warn("⚠️ PlayerLayoutContainer为空，无法清理UI");
            }

        } catch (Exception e) {
            Logger.errorWithCause("❌ 清理私聊UI失败", e);
        }
    }

    // 本地视频迁移到小窗口后，继续设置远程视频到大窗口
    public final void setupRemoteVideoAfterLocalMigration(VideoViewManager videoViewManager, int remoteUid) {
        // Runs 100 or 200 ms after the local migration, so the local canvas is in the small view
        // before the main view is rebound.
        Logger.info("PKV2-I: [PrivateChat] 🔄 步骤2：设置远程视频到大窗口");
        setupRemoteVideoToMainViewInternal(videoViewManager, remoteUid);
    }

    // 实际设置远程视频到大窗口（需在主线程执行）
    public final void setupRemoteVideoToMainViewInternal(VideoViewManager videoViewManager, int remoteUid) {
        // 确保在主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Core remote binding for the main view, always run on the main thread. It restores
            // the parent slot's alpha and forces the view visible. With the remote camera on it
            // waits for the surface, or clears and rebinds the canvas, adds a frame-logging
            // listener, refreshes layout and notifies the container; a non-zero result retries
            // every 100 ms. With the camera off it binds an empty canvas, hides the view and shows
            // avatars unless a swap is running.
            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ setupRemoteVideoToMainViewInternal在非UI线程调用("
                    + Thread.currentThread().getName() + ")，切换到主线程执行");
            // Re-posts itself with the same arguments instead of running view calls on another
            // thread.
            new Handler(Looper.getMainLooper())
                    .post(() -> setupRemoteVideoToMainViewInternal(videoViewManager, remoteUid));
            return;
        }
        try {
            TextureView mainView = videoViewManager.getMainTextureView();
            if (mainView == null) {
                Logger.error("[PrivateChat] ❌ 主视图TextureView为空，无法设置远程视频");
                return;
            }
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 setupRemoteVideoToMainViewInternal开始 - 设置前TextureView状态:");
            Logger.info("PKV2-DIAG: [PrivateChat]   可见性: " + visibilityName(mainView.getVisibility())
                    + ", alpha: " + mainView.getAlpha()
                    + ", Surface可用: " + mainView.isAvailable() + ", 尺寸: " + mainView.getWidth() + "x"
                    + mainView.getHeight());
            try {
                ViewParent parent = mainView.getParent();
                if (parent instanceof ViewGroup) {
                    View slotContainer = (ViewGroup) parent;
                    // The parent slot may have been faded to 0 elsewhere; it is raised only when
                    // below 1.
                    if (slotContainer.getAlpha() < 1.0f) {
                        slotContainer.setAlpha(1.0f);
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 主槽位容器alpha恢复为1.0");
                    }
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [PrivateChat] 恢复主槽位容器异常: " + e.getMessage());
            }
            mainView.setVisibility(View.VISIBLE);
            mainView.setAlpha(1.0f);
            mainView.setZ(10.0f);
            Logger.info("PKV2-I: [PrivateChat] 🔍 主窗口TextureView状态 - 可见性: VISIBLE, alpha: 1.0, z: 10.0");
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 设置后TextureView状态 - 可见性: "
                    + visibilityName(mainView.getVisibility()) + ", alpha: " + mainView.getAlpha());
            if (remoteCameraOn) {
                Logger.info("[PrivateChat] 🎥 远程用户摄像头开启，设置正常视频画布");
                boolean surfaceAvailable = mainView.isAvailable();
                Logger.info("PKV2-FIX: [PrivateChat] 大窗Surface状态: "
                        .concat(surfaceAvailable ? "✅ 可用" : "❌ 不可用"));
                if (!surfaceAvailable) {
                    Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 大窗Surface未准备好，等待Surface可用后再设置");
                    // Surface wait: the listener removes itself and re-enters, so the rest of this
                    // method runs once the surface exists.
                    mainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ 大窗Surface已准备好，重新调用setupRemoteVideoToMainViewInternal");
                            mainView.setSurfaceTextureListener(null);
                            setupRemoteVideoToMainViewInternal(videoViewManager, remoteUid);
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
                    });
                } else {
                    // 清除旧的远程视频绑定
                    try {
                        // Unbinds first, so the new binding replaces any earlier view for this
                        // uid.
                        VideoCanvas cleanCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid);
                        Logger.info("PKV2-FIX: [PrivateChat] 🧹 清除旧远程视频绑定: result="
                                + channelManager.getEngine().setupRemoteVideo(cleanCanvas) + ", uid=" + remoteUid);
                    } catch (Exception e) {
                        Logger.warn("PKV2-W: [PrivateChat] 清除旧绑定异常（可忽略）: " + e.getMessage());
                    }
                    VideoCanvas remoteCanvas = new VideoCanvas(mainView, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid);
                    int setupResult = channelManager.getEngine().setupRemoteVideo(remoteCanvas);
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 setupRemoteVideo调用结果: "
                            + setupResult + ", uid: " + remoteUid);
                    if (setupResult == 0) {
                        int[] frameCount = {0};
                        // This listener replaces the wait listener and stays on the view while the
                        // binding lasts; it only logs.
                        mainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 远程视频TextureView Surface重新可用: "
                                        + width + "x" + height);
                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 远程视频TextureView Surface被销毁！");
                                return false;
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                                // Logs frames 1, 2 and 3, then frames 100, 200 and so on.
                                int count = frameCount[0] + 1;
                                frameCount[0] = count;
                                // 只记录前3帧及之后每100帧
                                if (count > 3 && count % 100 != 0) {
                                    return;
                                }
                                Logger.info("PKV2-DIAG: [PrivateChat] 📺✅ 远程视频帧到达TextureView Surface (第"
                                        + frameCount[0] + "帧)");
                            }
                        });
                        // Posted so layout and redraw of the view and its parent run after this
                        // binding call returns.
                        mainView.post(() -> {
                            mainView.requestLayout();
                            mainView.invalidate();
                            ViewParent refreshParent = mainView.getParent();
                            if (refreshParent instanceof ViewGroup) {
                                View parentGroup = (ViewGroup) refreshParent;
                                parentGroup.requestLayout();
                                parentGroup.invalidate();
                            }
                            Logger.info("PKV2-I: [PrivateChat] ✅ TextureView刷新完成，远程视频应该已显示");
                        });
                        Logger.info("[PrivateChat] ✅ 远程视频设置到大窗口成功 - setupRemoteVideo: "
                                + setupResult);
                        try {
                            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                            if (container != null) {
                                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 通知PlayerLayoutContainer远程视频Canvas已就绪");
                                container.onRemoteVideoCanvasReady();
                            } else {
                                Logger.warn("PKV2-W: [PrivateChat] ⚠️ PlayerLayoutContainer为null，无法通知Canvas就绪");
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-E: [PrivateChat] 通知Canvas就绪异常: " + e.getMessage());
                        }
                        // 验证是否真正绑定了TextureView
                        boolean available = mainView.isAvailable();
                        int visibility = mainView.getVisibility();
                        float alpha = mainView.getAlpha();
                        Logger.info("PKV2-DEBUG: [PrivateChat] ========== 远程视频Canvas验证 ==========");
                        Logger.info("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - Surface可用: "
                                + available + ", 尺寸: " + mainView.getWidth() + "x" + mainView.getHeight()
                                + ", 可见性: " + visibilityName(visibility) + ", Alpha: " + alpha);
                        ViewParent parent = mainView.getParent();
                        if (parent instanceof View) {
                            View parentView = (View) parent;
                            float parentAlpha = parentView.getAlpha();
                            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 父容器状态 - 可见性: "
                                    + visibilityName(parentView.getVisibility()) + ", Alpha: " + parentAlpha
                                    + ", 尺寸: " + parentView.getWidth() + "x" + parentView.getHeight());
                            // The parent's alpha is raised on the next frame only when it is below
                            // 1.
                            if (parentAlpha < 1.0f) {
                                parentView.post(() -> {
                                    parentView.setAlpha(1.0f);
                                    Logger.info("PKV2-FIX: [PrivateChat] ✅ 父容器alpha已设置: 0.0 → 1.0");
                                });
                            } else {
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ 父容器alpha已正常: " + parentAlpha);
                            }
                        }
                        if (!available) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 远程视频TextureView的Surface未准备好，Canvas设置可能失败");
                        }
                        if (visibility != View.VISIBLE) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 远程视频TextureView不可见: "
                                    + visibilityName(visibility));
                        }
                        if (alpha < 1.0f) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 远程视频TextureView alpha < 1.0: " + alpha);
                        }
                        Logger.info("PKV2-DEBUG: [PrivateChat] ========== 远程视频Canvas验证完成 ==========");
                        try {
                            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                            if (container != null) {
                                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 通知PlayerLayoutContainer远程视频Canvas已就绪");
                                container.onRemoteVideoCanvasReady();
                            } else {
                                Logger.warn("PKV2-W: [PrivateChat] ⚠️ PlayerLayoutContainer为null，无法通知Canvas就绪");
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-E: [PrivateChat] 通知Canvas就绪异常: " + e.getMessage());
                        }
                    } else {
                        Logger.error("[PrivateChat] ❌ 远程视频设置失败 - setupRemoteVideo: " + setupResult);
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 远程视频设置失败，100ms后重试");
                        // retryRemoteVideo calls back into this method, so a bind that keeps
                        // failing is retried every 100 ms for as long as the result stays
                        // non-zero.
                        new Handler(Looper.getMainLooper())
                                .postDelayed(() -> retryRemoteVideo(videoViewManager, remoteUid), 100L);
                    }
                }
            } else {
                Logger.info("[PrivateChat] 🚫 远程用户摄像头关闭，设置空画布");
                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid);
                int setupResult = channelManager.getEngine().setupRemoteVideo(emptyCanvas);
                // The view is hidden while the remote camera is off; the container shows avatars
                // instead.
                mainView.setVisibility(View.INVISIBLE);
                Logger.info("[PrivateChat] ✅ 空画布设置完成，远程视频保持关闭 - setupRemoteVideo: "
                        + setupResult);
                // During a swap the UI is left to the swap flow. Otherwise the local camera state
                // is captured now and onRemoteCameraOff is posted with it.
                if (!positionSwapping) {
                    ChannelManager manager = channelManager;
                    if (manager == null) {
                        manager = ChannelManager.getInstance();
                    }
                    boolean localAudioOn = manager != null ? manager.getAudioEnabled() : true;
                    new Handler(Looper.getMainLooper()).post(() -> onRemoteCameraOff(localAudioOn));
                } else {
                    Logger.info("[PrivateChat] 🔄 交换位置中，跳过UI更新（由updateUIForVideoState统一处理）");
                }
            }
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置远程视频到大窗口异常: " + e.getMessage());
        }
    }

    /**
     * 清理待处理的头像信息和小窗状态，并重置布局容器的小窗状态。
     */
    public void clearPendingWindowState() {
        // Clears names, URLs and every size, then resets the container's small-window state.
        // Credentials, uids and canvasState are left as they are.
        Logger.info("PKV2-I: [PrivateChat] 🧹 清理待处理的头像信息和小窗状态");
        hasPendingAvatarInfo = false;
        selfName = "";
        selfAvatarUrl = "";
        targetName = "";
        targetAvatarUrl = "";
        leftHeadWidth = 0;
        leftHeadHeight = 0;
        rightHeadWidth = 0;
        rightHeadHeight = 0;
        smallWidth = 0;
        smallHeight = 0;
        marginTop = 0;
        marginRight = 0;
        PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
        if (container != null) {
            container.resetSmallWindowState();
            Logger.info("PKV2-I: [PrivateChat] ✅ 已重置布局容器小窗状态");
        }
        Logger.info("PKV2-I: [PrivateChat] ✅ 待处理状态已完全清理");
    }

    public final void retryRemoteVideo(VideoViewManager vm, int uid) {
        setupRemoteVideoToMainViewInternal(vm, uid);
    }

    /**
     * Counterpart of the main-view binding for the small view, used when local is on the right.
     * Camera on: it waits for the surface through a self-removing listener, then binds, shows the
     * view at Z 5 and moves it after any child tagged border_overlay. Camera off: it binds an
     * empty canvas, hides the view and updates visibility unless a swap is running. A failed bind
     * is only logged.
     */
    public final void setupRemoteVideoToSmallView(VideoViewManager vm, int uid) {
        try {
            Logger.info("[PrivateChat] 📺 设置远程视频uid=" + uid + "到小窗口，远程摄像头状态: " + remoteCameraOn);

            TextureView smallTextureView = vm.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);

            if (smallTextureView == null) {
                Logger.error("[PrivateChat] ❌ 小窗口TextureView为空，无法设置远程视频");
                return;
            }

            // 检查远程用户摄像头状态
            if (remoteCameraOn) {
                // 远程用户摄像头开启 - 设置正常的视频画布
                Logger.info("[PrivateChat] 🎥 远程用户摄像头开启，设置正常视频画布");

                // 确保TextureView已准备好
                boolean surfaceAvailable = smallTextureView.isAvailable();
                Logger.info("PKV2-FIX: [PrivateChat] 小窗Surface状态: " + (surfaceAvailable ? "✅ 可用" : "❌ 不可用"));

                if (!surfaceAvailable) {
                    Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 小窗Surface未准备好，等待Surface可用后再设置");

                    // Surface可用后重新设置一次
                    smallTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ 小窗Surface已准备好，重新调用setupRemoteVideoToSmallView");
                            smallTextureView.setSurfaceTextureListener(null);  // 移除监听器
                            setupRemoteVideoToSmallView(vm, uid);
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        }
                    });
                    // Returns until the listener re-enters with the surface ready.
                    return;
                }

                VideoCanvas canvas = new VideoCanvas(smallTextureView, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                int result = channelManager.getEngine().setupRemoteVideo(canvas);

                if (result == 0) {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 远程视频Canvas设置成功 - setupRemoteVideo结果: " + result);
                    Logger.info("PKV2-DIAG: [PrivateChat] 📺 我方能看到对方的画面");

                    // Visible, opaque and raised only after a successful bind; a failed bind
                    // leaves the view as it was.
                    smallTextureView.setVisibility(View.VISIBLE);
                    smallTextureView.setAlpha(1.0f);

                    // 确保TextureView在边框之上的Z轴层级
                    smallTextureView.setZ(5.0f);

                    // 强制重新布局以确保视频内容显示
                    smallTextureView.post(() -> {
                        smallTextureView.requestLayout();
                        smallTextureView.invalidate();

                        // 调整视图顺序，确保TextureView在边框之后
                        ViewParent viewParent = smallTextureView.getParent();
                        // The TextureView is re-added at the end of the child list when it comes
                        // before the border overlay, so it follows the border in drawing order;
                        // both positions come from indexOfChild.
                        if (viewParent instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) viewParent;
                            // 查找边框视图
                            View borderView = null;
                            for (int i = 0; i < parent.getChildCount(); i++) {
                                View child = parent.getChildAt(i);
                                Object tag = child.getTag();
                                if (tag != null && "border_overlay".equals(tag)) {
                                    borderView = child;
                                    break;
                                }
                            }

                            // 如果找到边框且TextureView在边框之前，调整顺序
                            if (borderView != null && parent.indexOfChild(smallTextureView) < parent.indexOfChild(borderView)) {
                                parent.removeView(smallTextureView);
                                parent.addView(smallTextureView);
                                Logger.info("[PrivateChat] 🔧 调整TextureView顺序，确保在边框之后");
                            }

                            parent.requestLayout();
                            parent.invalidate();
                        }
                    });

                    Logger.info("[PrivateChat] ✅ 远程视频设置到小窗口成功 - setupRemoteVideo: " + result);
                } else {
                    Logger.error("[PrivateChat] ❌ 远程视频设置失败 - setupRemoteVideo: " + result);
                }

            } else {
                Logger.info("[PrivateChat] 🚫 远程用户摄像头关闭，设置空画布");

                // 远程用户摄像头关闭时，设置空画布
                VideoCanvas canvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);

                int result = channelManager.getEngine().setupRemoteVideo(canvas);

                smallTextureView.setVisibility(View.INVISIBLE);

                Logger.info("[PrivateChat] ✅ 空画布设置完成，远程视频保持关闭 - setupRemoteVideo: " + result);

                // 正在交换位置时跳过UI更新
                if (positionSwapping) {
                    Logger.info("[PrivateChat] 🔄 交换位置中，跳过UI更新（由updateUIForVideoState统一处理）");
                } else
                {
                    Logger.info("[PrivateChat] 🎨 远程摄像头关闭 → 触发UI更新显示圆形头像");

                    ChannelManager manager = channelManager;
                    if (manager == null) {
                        manager = ChannelManager.getInstance();
                    }
                    // This local shadows the field of the same name and is read from
                    // channelManager.getAudioEnabled(), defaulting to true without a manager.
                    boolean localVideoEnabled = true;
                    if (manager != null) {
                        localVideoEnabled = manager.getAudioEnabled();
                    }
                    // 远程摄像头状态为false
                    applyVideoVisibility(localVideoEnabled, false);
                    Logger.info("[PrivateChat] ✅ UI更新触发完成 - 本地: " + localVideoEnabled + ", 远程: false");
                }
            }
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置远程视频到小窗口异常: " + e.getMessage());
        }

    }

    /**
     * Clears identity, credentials, uids, sizes and callType and resets the camera flag to front
     * for the next call. canvasState, remoteUserJoined, localOnRight and the preview flag are not
     * touched here.
     */
    public final void resetAvatarAndWindowState() {
        // 1. 清空头像信息
        selfName = "";
        selfAvatarUrl = "";
        targetName = "";
        targetAvatarUrl = "";

        targetChannelId = "";
        token = "";
        selfUid = 0;
        targetUid = 0;
        callType = "";

        hasPendingAvatarInfo = false;

        Logger.info("[PrivateChat] 🔄 hasPendingAvatarInfo已重置");

        // 2. 重置小窗布局参数
        leftHeadWidth = 0;
        leftHeadHeight = 0;
        rightHeadWidth = 0;
        rightHeadHeight = 0;
        smallWidth = 0;
        smallHeight = 0;
        marginTop = 0;
        marginRight = 0;

        Logger.info("[PrivateChat] 🔄 小窗布局参数已重置");

        // 3. 重置摄像头状态，默认前置
        frontCamera = true;

        Logger.info("[PrivateChat] 📷 摄像头状态已重置为前置");
    }

    /**
     * 重试设置远程视频到大窗口
     */
    public final void retryRemoteVideoToLargeWindow(VideoViewManager vm, int remoteUid) {
        // Same as retryRemoteVideo: re-enters the internal main-view binding with the given uid.
        Logger.info("PKV2-I: [PrivateChat] 🔄 重试设置远程视频到大窗口");
        setupRemoteVideoToMainViewInternal(vm, remoteUid);
    }

    /**
     * Sets up the private chat video canvases.
     */
    public void setupPrivateChatCanvas() {
        // Main canvas setup. It marks SETTING, requires the engine, settles fromPreviewMode,
        // applies the layout and logs the views. It then binds according to localOnRight: local to
        // main and remote to small; local to small and remote to main; or, in preview mode, keeps
        // local in the main view and binds remote there once joined. canvasState ends as
        // SET_LOCAL_ONLY, SET_COMPLETE, SETTING when the small surface is not ready, or NOT_SET on
        // failure.
        Logger.info("PKV2-DEBUG: [PrivateChat] ========== \u5f00\u59cb\u8bbe\u7f6e\u79c1\u804a\u89c6\u9891\u753b\u5e03 ==========");
        Logger.info("[PrivateChat] \ud83c\udfad \u8bbe\u7f6e\u79c1\u804a\u89c6\u9891\u753b\u5e03 - isVideoPositionRight=" + localOnRight);

        // mark the canvas as being set
        canvasState = CanvasState.SETTING;
        lastUpdateTime = System.currentTimeMillis();
        boolean remoteSetupDone = false;
        // retryCount is zeroed on every run; checkCanvasSetup saves and restores it around its own
        // call.
        retryCount = 0;
        Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca Canvas\u8bbe\u7f6e\u72b6\u6001\u5df2\u66f4\u65b0: SETTING, \u65f6\u95f4: " + lastUpdateTime);

        // 1. ChannelManager and RTC engine must be ready
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.error("[PrivateChat] ChannelManager\u6216RTC\u5f15\u64ce\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
            // Without an engine nothing is bound, and NOT_SET lets a later checkCanvasSetup try
            // again.
            canvasState = CanvasState.NOT_SET;
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas\u8bbe\u7f6e\u5931\u8d25\uff08RTC\u5f15\u64ce\u4e3a\u7a7a\uff09 ==========");
            return;
        }
        Logger.info("PKV2-DEBUG: [PrivateChat] \u2705 ChannelManager\u548cRTC\u5f15\u64ce\u68c0\u67e5\u901a\u8fc7");

        try {
            // 2. clear a stale fromPreviewMode flag left over without an active private chat
            if (fromPreviewMode && !privateChatActive) {
                // A leftover preview flag with no active call is dropped, so this setup does not
                // treat the next call as a preview.
                Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f \u68c0\u6d4b\u5230\u6b8b\u7559\u7684isFromPreviewMode\u6807\u5fd7\uff0c\u6e05\u7406");
                Logger.warn("PKV2-W: [PrivateChat]   isPrivateChatActive=false, isFromPreviewMode=true");
                fromPreviewMode = false;
            } else {
                Logger.info("PKV2-I: [PrivateChat] \u4fdd\u6301isFromPreviewMode\u6807\u5fd7: " + fromPreviewMode + " (isPrivateChatActive=" + privateChatActive + ")");
            }

            // still in preview mode (play mode 8): keep the local video in the main window for now
            if (!fromPreviewMode) {
                // Play mode 8 at setup time turns the flag on. This runs inside configureVideo
                // before startPrivateChat marks the call active, which is why startPrivateChat
                // writes the flag back afterwards.
                PlayerManager playerManager = PlayerManager.getInstance();
                boolean isPreview = (playerManager != null ? playerManager.getCurrentPlayMode() : 0) == 8;
                if (isPreview) {
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u68c0\u6d4b\u5230\u5f53\u524d\u4ecd\u662f\u9884\u89c8\u6a21\u5f0f\uff0c\u6682\u65f6\u4fdd\u6301\u672c\u5730\u89c6\u9891\u5728\u4e3b\u7a97\u53e3\uff0c\u7b49\u5f85\u8fdc\u7a0b\u7528\u6237\u52a0\u5165\u540e\u8fc1\u79fb");
                    fromPreviewMode = true;
                }
            }
            
            if (fromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u4ece\u9884\u89c8\u6a21\u5f0f\u5207\u6362\uff1a\u6682\u65f6\u4fdd\u6301\u672c\u5730\u89c6\u9891\u5728\u4e3b\u7a97\u53e3\uff0c\u7b49\u5f85\u8fdc\u7a0b\u7528\u6237\u52a0\u5165\u540e\u8fc1\u79fb");
            }

            // 3. apply the private chat layout
            applyPrivateChatLayout();

            // 4. get the VideoViewManager
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            // A null manager returns here with canvasState still SETTING, which checkCanvasSetup
            // later treats as incomplete.
            if (videoViewManager == null) {
                Logger.error("[PrivateChat] VideoViewManager\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
                return;
            }
            
            // 5. log the state before setting the canvas (checks only, no visibility changes)
            try {
                // Logging only; visibility is left to showSmallWindowWithBorder.
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    View rightContainer = container.getRightVideoContainer();
                    if (rightContainer != null) {
                        int width = rightContainer.getWidth();
                        int height = rightContainer.getHeight();
                        int visibility = rightContainer.getVisibility();
                        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd0d \u5e03\u5c40\u5bb9\u5668\u72b6\u6001\u68c0\u67e5: \u53ef\u89c1\u6027=" + visibilityName(visibility) + 
                                    ", \u5c3a\u5bf8=" + width + "x" + height);
                        
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info("PKV2-I: [PrivateChat] \u2705 \u5e03\u5c40\u5df2\u5b8c\u6210\uff0c\u53ef\u89c1\u6027\u5df2\u6b63\u786e\u8bbe\u7f6e");
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] \u23f3 \u5e03\u5c40\u672a\u5b8c\u6210\u6216\u5bb9\u5668\u672a\u663e\u793a\uff0c\u53ef\u89c1\u6027\u5c06\u7531 showSmallWindowWithBorder() \u63a7\u5236");
                        }
                    }
                }
                
                TextureView smallTextureView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                TextureView mainTextureView = videoViewManager.getMainTextureView();
                
                // visibility of the TextureViews is controlled by showSmallWindowWithBorder()
                if (smallTextureView != null) {
                    boolean hasSurface = smallTextureView.isAvailable();
                    Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca \u5c0f\u7a97TextureView\u72b6\u6001: \u53ef\u89c1\u6027=" + visibilityName(smallTextureView.getVisibility()) + 
                               ", \u5c3a\u5bf8=" + smallTextureView.getWidth() + "x" + smallTextureView.getHeight() + 
                               ", Surface\u53ef\u7528=" + hasSurface);
                    Logger.info("PKV2-I: [PrivateChat] \u23f3 TextureView\u53ef\u89c1\u6027\u5c06\u7531 showSmallWindowWithBorder() \u7edf\u4e00\u63a7\u5236");
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f \u5c0f\u7a97TextureView\u4e3a\u7a7a");
                }
                
                if (mainTextureView != null) {
                    boolean hasSurface = mainTextureView.isAvailable();
                    Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca \u4e3b\u7a97TextureView\u72b6\u6001: \u53ef\u89c1\u6027=" + visibilityName(mainTextureView.getVisibility()) + 
                               ", \u5c3a\u5bf8=" + mainTextureView.getWidth() + "x" + mainTextureView.getHeight() + 
                               ", Surface\u53ef\u7528=" + hasSurface);
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f \u4e3b\u7a97TextureView\u4e3a\u7a7a");
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [PrivateChat] \u68c0\u67e5\u5c0f\u7a97\u53e3\u72b6\u6001\u65f6\u5f02\u5e38: " + e.getMessage());
            }

            // 6. set the canvases
            Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca \u51c6\u5907\u8bbe\u7f6eCanvas - isVideoPositionRight=" + localOnRight + 
                       ", targetUid=" + targetUid + ", isFromPreviewMode=" + fromPreviewMode);

            boolean localSetupDone;
            if (localOnRight) {
                // local video in the main window, remote video in the small window
                setupLocalVideoToMainView(videoViewManager);
                // setupLocalVideoToMainView may itself wait for a surface, but the state is
                // advanced regardless of whether the local bind has happened yet.
                canvasState = CanvasState.SET_LOCAL_ONLY;
                
                if (targetUid != 0) {
                    // the remote canvas is only set once the remote user has joined
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u8fdc\u7a0b\u7528\u6237\u5df2\u52a0\u5165\uff0c\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u2192\u5c0f\u7a97");
                        setupRemoteVideoToSmallView(videoViewManager, targetUid);
                        canvasState = CanvasState.SET_COMPLETE;
                        remoteSetupDone = true;
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] \u23f3 \u8fdc\u7a0b\u7528\u6237\u5c1a\u672a\u52a0\u5165\uff0c\u7b49\u5f85onUserJoined\u56de\u8c03");
                        canvasState = CanvasState.SET_LOCAL_ONLY;
                    }
                } else {
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                }
                
                Logger.info("[PrivateChat] \ud83d\udd04 \u914d\u7f6e\u5b8c\u6210: \u672c\u5730\u89c6\u9891\u2192\u5927\u7a97\u53e3, \u8fdc\u7a0b\u89c6\u9891\u2192\u5c0f\u7a97\u53e3");
                localSetupDone = true;
            } else if (!fromPreviewMode) {
                // local video in the small window; wait if its surface is not ready yet
                TextureView smallView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                // If the small surface is missing, the local bind is skipped and the state stays
                // SETTING. Remote video can still be bound, but SET_COMPLETE needs both.
                if (smallView != null && !smallView.isAvailable()) {
                    Logger.warn("PKV2-FIX: [PrivateChat] \u26a0\ufe0f \u5c0f\u7a97Surface\u672a\u51c6\u5907\u597d\uff0c\u4f7f\u7528\u5e26\u7b49\u5f85\u673a\u5236\u7684Canvas\u8bbe\u7f6e");
                    canvasState = CanvasState.SETTING;
                    Logger.info("PKV2-FIX: [PrivateChat] \u23f3 Canvas\u8bbe\u7f6e\u8fdb\u5165\u7b49\u5f85\u72b6\u6001\uff0c\u7b49\u5f85Surface\u51c6\u5907\u597d");
                    localSetupDone = false;
                } else {
                    setLocalVideoToSmallWindow(videoViewManager, false);
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                    localSetupDone = true;
                }
                
                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u8fdc\u7a0b\u7528\u6237\u5df2\u52a0\u5165\uff0c\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u2192\u5927\u7a97");
                        setupRemoteVideoToMainView(videoViewManager, targetUid);
                        // Example: local bound and target joined gives SET_COMPLETE; local skipped
                        // and target joined leaves SETTING so the watchdog retries.
                        if (localSetupDone) {
                            canvasState = CanvasState.SET_COMPLETE;
                        }
                        remoteSetupDone = true;
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] \u23f3 \u8fdc\u7a0b\u7528\u6237\u5c1a\u672a\u52a0\u5165\uff0c\u7b49\u5f85onUserJoined\u56de\u8c03");
                    }
                } else if (!localSetupDone) {
                    canvasState = CanvasState.SETTING;
                } else {
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                }
                
                Logger.info("[PrivateChat] \ud83d\udd04 \u914d\u7f6e\u5b8c\u6210: \u672c\u5730\u89c6\u9891\u2192\u5c0f\u7a97\u53e3, \u8fdc\u7a0b\u89c6\u9891\u2192\u5927\u7a97\u53e3");
            } else {
                // coming from preview mode: keep the local video in the main window for now
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u4ece\u9884\u89c8\u6a21\u5f0f\u5207\u6362\uff1a\u6682\u65f6\u4fdd\u6301\u672c\u5730\u89c6\u9891\u5728\u4e3b\u7a97\u53e3\uff0c\u7b49\u5f85\u8fdc\u7a0b\u7528\u6237\u52a0\u5165\u540e\u8fc1\u79fb");
                // Preview branch: the preview already runs in the main view, so local counts as
                // set. setupRemoteVideoToMainView migrates it when it binds remote video.
                canvasState = CanvasState.SET_LOCAL_ONLY;
                
                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u8fdc\u7a0b\u7528\u6237\u5df2\u52a0\u5165\uff0c\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u2192\u5927\u7a97");
                        setupRemoteVideoToMainView(videoViewManager, targetUid);
                        canvasState = CanvasState.SET_COMPLETE;
                        remoteSetupDone = true;
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] \u23f3 \u8fdc\u7a0b\u7528\u6237\u5c1a\u672a\u52a0\u5165\uff0c\u7b49\u5f85onUserJoined\u56de\u8c03");
                    }
                }
                
                Logger.info("[PrivateChat] \ud83d\udd04 \u914d\u7f6e\u5b8c\u6210\uff08\u4ece\u9884\u89c8\u6a21\u5f0f\uff09: \u672c\u5730\u89c6\u9891\u2192\u5927\u7a97\u53e3\uff08\u4fdd\u6301\uff09, \u8fdc\u7a0b\u89c6\u9891\u2192\u5927\u7a97\u53e3\uff08\u7b49\u5f85\u8fc1\u79fb\uff09");
                localSetupDone = true;
            }

            Logger.info("PKV2-DEBUG: [PrivateChat] \u2705 Canvas\u8bbe\u7f6e\u5b8c\u6210 - \u72b6\u6001: " + canvasState + 
                       ", \u672c\u5730=" + localSetupDone + 
                       ", \u8fdc\u7a0b=" + remoteSetupDone);
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas\u8bbe\u7f6e\u5b8c\u6210 ==========");
        } catch (Exception e) {
            Logger.error("[PrivateChat] \u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\u5f02\u5e38: " + e.getMessage());
            e.printStackTrace();
            // Any exception rolls back to NOT_SET, so checkCanvasSetup retries later.
            canvasState = CanvasState.NOT_SET;
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas\u8bbe\u7f6e\u5931\u8d25\uff08\u5f02\u5e38\uff09 ==========");
        }
    }

    /**
     * Clears all video canvases by binding empty views to the local and remote video.
     */
    public void clearVideoCanvas2() {
        // Final teardown of bindings. It falls back to the shared manager, detaches local and
        // target remote video, and sets canvasCleared. startPrivateChat resets that flag at the
        // next call.
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u6e05\u9664\u6240\u6709\u89c6\u9891\u753b\u5e03");

        try {
            ChannelManager cm = channelManager != null ? channelManager : ChannelManager.getInstance();
            if (cm == null || cm.getEngine() == null) {
                Logger.warn("PKV2-I: [PrivateChat] \u26a0\ufe0f ChannelManager\u6216RtcEngine\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6e05\u9664\u89c6\u9891\u753b\u5e03");
                return;
            }


            // clear the local video canvas
            VideoCanvas localCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            cm.getEngine().setupLocalVideo(localCanvas);

            // clear the remote video canvas
            if (targetUid != 0) {
                VideoCanvas remoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, targetUid);
                cm.getEngine().setupRemoteVideo(remoteCanvas);
            }

            Logger.info("PKV2-I: [PrivateChat] \u2705 \u89c6\u9891\u753b\u5e03\u6e05\u9664\u5b8c\u6210");
            
            // lets stopLocalPreview skip a second cleanup
            canvasCleared = true;
            Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd12 \u5df2\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\u6e05\u7406\u6807\u5fd7\uff0cstopLocalPreview\u5c06\u8df3\u8fc7\u91cd\u590d\u6e05\u7406");

        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] \u274c \u6e05\u9664\u89c6\u9891\u753b\u5e03\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Remote camera turned off: updates the UI only.
     * @param isLocalCameraOn state of the local camera
     */
    public final void onRemoteCameraOff(boolean isLocalCameraOn) {
        // Runs on the main thread after a remote bind found the camera off. It makes sure the
        // target's name and avatar are set, then marks remote video as hidden and local video as
        // given.
        try {
            Logger.info("[PrivateChat] \ud83c\udfa8 \u8fdc\u7a0b\u6444\u50cf\u5934\u5173\u95ed \u2192 \u89e6\u53d1UI\u66f4\u65b0\u663e\u793a\u7d2b\u8272\u80cc\u666f+\u5934\u50cf+\u540d\u5b57 (\u4e3b\u7ebf\u7a0b)");
            
            // make sure the peer's name and avatar are shown
            com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer container = 
                com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.getCurrentInstance();
            if (container != null && (targetName != null || targetAvatarUrl != null)) {
                Logger.info("[PrivateChat] \ud83d\udd27 \u786e\u4fdd\u5934\u50cf\u4fe1\u606f\u5df2\u8bbe\u7f6e - \u5bf9\u65b9\u540d\u5b57: " + targetName + ", \u5934\u50cfURL: " + targetAvatarUrl);
                updateAvatarDisplay();
            }
            
            // the remote video is off
            applyVideoVisibility(isLocalCameraOn, false);
            Logger.info("[PrivateChat] \u2705 UI\u66f4\u65b0\u89e6\u53d1\u5b8c\u6210 - \u672c\u5730: " + isLocalCameraOn
                    + ", \u8fdc\u7a0b: false");
            
        } catch (Exception e) {
            Logger.error("[PrivateChat] \u274c UI\u66f4\u65b0\u5931\u8d25: " + e.getMessage(), e);
        }
    }

    /**
     * Sets up the canvases at once if both surfaces are available, otherwise waits for them.
     */
    public final void setupCanvasWithSurface() {
        // Used by a normal swap. It binds at once when both surfaces exist; otherwise it hands
        // over to waitForSurfaces, which calls setupCanvasPositions once both are ready or after
        // about 900 ms.
        Logger.info("PKV2-I: [PrivateChat] \ud83c\udfad \u8bbe\u7f6e\u79c1\u804a\u89c6\u9891\u753b\u5e03\uff08\u5e26Surface\u7b49\u5f85\uff09- isVideoPositionRight=" + localOnRight);

        // 1. ChannelManager and RTC engine must be ready
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.error("PKV2-E: [PrivateChat] ChannelManager\u6216RTC\u5f15\u64ce\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
            return;
        }

        try {
            // 2. get the VideoViewManager
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager == null) {
                Logger.error("PKV2-E: [PrivateChat] VideoViewManager\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
                return;
            }

            // 3. check the surfaces of both TextureViews
            TextureView mainTextureView = videoViewManager.getMainTextureView();
            TextureView smallTextureView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
            
            if (mainTextureView == null || smallTextureView == null) {
                Logger.error("PKV2-E: [PrivateChat] TextureView\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
                return;
            }
            
            boolean mainAvailable = mainTextureView.isAvailable();
            boolean smallAvailable = smallTextureView.isAvailable();

            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d Surface\u72b6\u6001\u68c0\u67e5: \u4e3b\u7a97\u53e3=" + (mainAvailable ? "\u2705\u53ef\u7528" : "\u274c\u4e0d\u53ef\u7528") + 
                         ", \u5c0f\u7a97\u53e3=" + (smallAvailable ? "\u2705\u53ef\u7528" : "\u274c\u4e0d\u53ef\u7528"));
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcca TextureView\u5c3a\u5bf8: \u4e3b=" + mainTextureView.getWidth() + "x" + mainTextureView.getHeight() + 
                         ", \u5c0f=" + smallTextureView.getWidth() + "x" + smallTextureView.getHeight());
            
            if (mainAvailable && smallAvailable) {
                // both surfaces ready: set the canvases now
                Logger.info("PKV2-DIAG: [PrivateChat] \u2705 \u4e24\u4e2aSurface\u90fd\u5df2\u51c6\u5907\u597d\uff0c\u7acb\u5373\u8bbe\u7f6eCanvas");
                setupCanvasPositions(videoViewManager);
            } else {
                // some surface not ready: register listeners and wait
                Logger.warn("PKV2-DIAG: [PrivateChat] \u26a0\ufe0f \u90e8\u5206Surface\u672a\u51c6\u5907\u597d\uff0c\u6ce8\u518c\u76d1\u542c\u5668\u7b49\u5f85");
                Logger.warn("PKV2-DIAG: [PrivateChat] \u26a0\ufe0f \u89c6\u9891\u63a8\u6d41\u53ef\u80fd\u5ef6\u8fdf\u542f\u52a8\uff0c\u5bf9\u65b9\u53ef\u80fd\u770b\u4e0d\u5230\u6211\u65b9\u753b\u9762\uff01");
                waitForSurfaces(videoViewManager, mainTextureView, smallTextureView);
            }
            
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\u5f02\u5e38: " + e.getMessage());
        }
    }


    //  派发私聊错误事件
    public final void reportError(String reason, int errorCode, String stage) {
        // Builds the onPrivateChatError payload. channelId becomes the empty string when null, and
        // the timestamp is the current time in milliseconds. The global bus is used when eventBus
        // is null, and any exception is only logged.
        try {
            Map<Object, Object> params = new HashMap<>();
            params.put("reason", reason);
            params.put("callId", callId);
            params.put("attemptSeq", attemptSeq);
            params.put("channelId", targetChannelId != null ? targetChannelId : "");
            params.put("errorCode", errorCode);
            params.put("stage", stage);
            params.put("timestamp", System.currentTimeMillis());
            
            // 优先使用自己的eventBus,如果没有则使用全局实例
            EventManager bus = (this.eventBus != null) ? this.eventBus : EventManager.getInstance();
            if (bus != null) {
                bus.dispatchEvent("onPrivateChatError", params);
            }
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udce4 \u6d3e\u53d1 onPrivateChatError reason=" + reason + 
                       " call=" + callId + "#" + attemptSeq);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u6d3e\u53d1 onPrivateChatError \u5f02\u5e38: " + e.getMessage());
        }
    }

    //绑定本地视图
    public final void bindLocalView(android.view.View view) {
        // Only restores the sub slot's alpha for the given view; restoreSubSlotAlpha's conditions
        // decide whether anything changes.
        VideoViewManager videoManager = VideoViewManager.getInstance();
        if (videoManager != null) {
            VideoViewSlot subSlot = videoManager.getSubSlot();
            if (subSlot != null) {
                restoreSubSlotAlpha(subSlot, view);
            }
        }
    }

    /**
     * 为TextureView设置Canvas - 统一封装
     */
    public final void setupTextureViewCanvas(android.view.TextureView textureView) {
        // Binds the local camera to the given TextureView once it has both a surface and a size.
        // Surface missing: a listener binds on the first available or size-changed callback with a
        // non-zero size that matches the view, ignoring callbacks after the call ended, and a
        // layout refresh is requested when the view already has a size. Surface ready but size
        // zero: a layout-change listener binds once the size is positive. Otherwise setupCanvas
        // runs now.
        try {
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa8 \u5f00\u59cb\u4e3aTextureView\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");            
            Logger.info("PKV2-I: [PrivateChat] \u5f53\u524dTextureView\u5c3a\u5bf8: " + textureView.getWidth() + "x" + textureView.getHeight());
            Logger.info("PKV2-I: [PrivateChat] TextureView Surface\u72b6\u6001: " + (textureView.isAvailable() ? "\u2705 \u53ef\u7528" : "\u274c \u4e0d\u53ef\u7528"));
            
            // 检查Surface是否可用
            if (!textureView.isAvailable()) {
                Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f Surface\u672a\u51c6\u5907\u597d\uff0c\u7b49\u5f85Surface\u53ef\u7528\u540e\u518d\u8bbe\u7f6eCanvas");
                
                // 使用Surface监听器，在Surface可用时再设置Canvas
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                        Logger.info("PKV2-FIX: [PrivateChat] \u2705\u2705\u2705 Surface\u5df2\u51c6\u5907\u597d\uff08\u56de\u8c03\u89e6\u53d1\uff09 - \u5c3a\u5bf8: " + width + "x" + height);
                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udcca Surface\u72b6\u6001 - isAvailable: " + textureView.isAvailable() + 
                                   ", TextureView\u5c3a\u5bf8: " + textureView.getWidth() + "x" + textureView.getHeight());
                        
                        //  检查通话是否还活跃,防止副频道显示本地摄像头
                        if (!privateChatActive) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \u26a0\ufe0f \u79c1\u804a\u5df2\u7ed3\u675f\uff0c\u5ffd\u7565\u6b8b\u7559\u7684Surface\u56de\u8c03\uff08\u9632\u6b62\u526f\u9891\u9053\u663e\u793a\u672c\u5730\u6444\u50cf\u5934\uff09");
                            // 移除监听器，不设置Canvas
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }
                        
                        // 当Surface尺寸为0时，不要立即设置Canvas，等待尺寸确定
                        if (width == 0 || height == 0) {
                            // A zero-sized surface keeps the listener in place, so
                            // onSurfaceTextureSizeChanged can bind once the size matches the view.
                            Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f Surface\u521d\u59cb\u5c3a\u5bf8\u4e3a0x0\uff0c\u7b49\u5f85\u5c3a\u5bf8\u786e\u5b9a\u540e\u518d\u8bbe\u7f6e\u89c6\u9891");
                            // 不要移除监听器，继续等待尺寸确定
                            return;
                        }
                        
                        // 移除监听器，避免重复调用
                        textureView.setSurfaceTextureListener(null);
                        
                        // 立即设置Canvas，不使用延迟
                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 Surface\u51c6\u5907\u597d\u540e\uff0c\u7acb\u5373\u8bbe\u7f6eCanvas\uff08\u4e0d\u4f7f\u7528\u5ef6\u8fdf\uff09");
                        setupCanvas(textureView, false);
                    }
                    
                    @Override
                    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                        Logger.warn("PKV2-W: [PrivateChat] Surface\u88ab\u9500\u6bc1");
                        return true;
                    }
                    
                    @Override
                    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd04 Surface\u5c3a\u5bf8\u53d8\u5316: " + width + "x" + height);
                        
                        //  检查通话是否还活跃,防止副频道显示本地摄像头
                        if (!privateChatActive) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \u26a0\ufe0f \u79c1\u804a\u5df2\u7ed3\u675f\uff0c\u5ffd\u7565Surface\u5c3a\u5bf8\u53d8\u5316\u56de\u8c03");
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }
                        
                        // 当Surface尺寸确定后，检查TextureView尺寸是否匹配，如果匹配则设置视频
                        if (width > 0 && height > 0) {
                            // 检查TextureView尺寸是否匹配
                            int textureViewWidth = textureView.getWidth();
                            int textureViewHeight = textureView.getHeight();
                            
                            // Binds only when the surface size equals the view's measured size.
                            // Example: surface 540x960 with view 540x960 binds; surface 540x960
                            // with view 0x0 keeps waiting.
                            if (textureViewWidth == width && textureViewHeight == height) {
                                // 尺寸匹配，可以移除监听器并设置视频
                                Logger.info("PKV2-FIX: [PrivateChat] \u2705 Surface\u5c3a\u5bf8\u5df2\u786e\u5b9a\u4e14\u4e0eTextureView\u5339\u914d(" + width + "x" + height + ")\uff0c\u7acb\u5373\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\uff08\u4e0d\u4f7f\u7528\u5ef6\u8fdf\uff09");
                                textureView.setSurfaceTextureListener(null);
                                setupCanvas(textureView, false);
                            } else {
                                // 尺寸不匹配，等待布局完成
                                Logger.debug("PKV2-D: [PrivateChat] Surface\u5c3a\u5bf8(" + width + "x" + height + ")\u4e0eTextureView\u5c3a\u5bf8(" + textureViewWidth + "x" + textureViewHeight + ")\u4e0d\u5339\u914d\uff0c\u7b49\u5f85\u5e03\u5c40\u5b8c\u6210");
                            }
                        }
                    }
                    
                    @Override
                    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                    }
                });
                
                // 主动触发布局刷新，确保Surface能被初始化
                if (textureView.getWidth() > 0 && textureView.getHeight() > 0) {
                    // Requests a layout pass when the view already has a size but no surface yet;
                    // the listener above handles the result.
                    Logger.info("PKV2-I: [PrivateChat] TextureView\u5df2\u5e03\u5c40\u4f46Surface\u672a\u51c6\u5907\u597d\uff0c\u4e3b\u52a8\u89e6\u53d1\u5e03\u5c40\u5237\u65b0");
                    // 在主线程中执行布局刷新
                    textureView.post(() -> {
                        textureView.requestLayout();
                        textureView.invalidate();
                    });
                }
                
                // On this path binding happens later, inside the listener.
                return;
            }
            
            // Surface已准备好，检查尺寸
            int width = textureView.getWidth();
            int height = textureView.getHeight();            
            if (width == 0 || height == 0) {
                Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f TextureView\u5c3a\u5bf8\u4e3a0x0\uff0c\u7b49\u5f85\u5e03\u5c40\u5b8c\u6210\u540e\u518d\u8bbe\u7f6e\u89c6\u9891");
                
                // 使用布局监听器，在布局完成后设置Canvas
                textureView.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
                    // The listener removes itself once the size is positive, so the canvas is set
                    // once per wait.
                    @Override
                    public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom,
                                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int newWidth = right - left;
                        int newHeight = bottom - top;
                        
                        if (newWidth > 0 && newHeight > 0) {
                            Logger.info("PKV2-FIX: [PrivateChat] \u2705 TextureView\u5e03\u5c40\u5b8c\u6210\uff0c\u5c3a\u5bf8: " + newWidth + "x" + newHeight);
                            
                            // 移除监听器
                            textureView.removeOnLayoutChangeListener(this);
                            
                            // 布局完成后，立即设置Canvas，不使用延迟
                            Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u5e03\u5c40\u5b8c\u6210\u540e\uff0c\u7acb\u5373\u8bbe\u7f6eCanvas\uff08\u4e0d\u4f7f\u7528\u5ef6\u8fdf\uff09");
                            setupCanvas(textureView, false);
                        }
                    }
                });
                
                return;
            }
            
            // Surface可用且尺寸正常，直接设置Canvas
            setupCanvas(textureView, false);
            
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\u5f02\u5e38: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 停止私聊
     * @return 0表示成功，1表示失败
     */
    public final int stopPrivateChat() {
        
        // 清理远程用户加入状态
        remoteUserJoined = false; 
        // Tears down the call. Some steps run even when the call is inactive: pending tasks, the
        // small-window shown flag, the camera reset to front and an effect-renderer reset. An
        // inactive controller then only clears parameters and layout and returns 0. An active one
        // stops publishing and preview, clears canvases, leaves the channel, ends the container's
        // chat mode, resets flags, preview states, UI, canvas state and play mode 7, and reports
        // inactive. It returns 1 only on an exception.
        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd04 \u5df2\u6e05\u7406\u8fdc\u7a0b\u7528\u6237\u52a0\u5165\u72b6\u6001");
        
        // 清理所有pending任务
        PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
        if (layoutContainer != null) {
            layoutContainer.clearPendingTasks();
            Logger.info("PKV2-FIX: [PrivateChat] \ud83e\uddf9 \u5df2\u6e05\u7406\u6240\u6709pending\u4efb\u52a1");
            
            //  立即重置isSmallWindowShown标志,不重置isSmallWindowAllowedToShow
            layoutContainer.resetSmallWindowShownFlag();
            Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u5df2\u7acb\u5373\u91cd\u7f6eisSmallWindowShown\uff08\u4fdd\u7559isSmallWindowAllowedToShow\uff09");
        } else {
            Logger.warn("PKV2-FIX: [PrivateChat] \u26a0\ufe0f PlayerLayoutContainer\u4e3anull\uff0c\u65e0\u6cd5\u91cd\u7f6e");
        }
        
        try {
            resetCameraToFront();

            PlayerManager p = PlayerManager.getInstance();
            // Runs before the active check, so the renderer's first-frame state is reset and the
            // main TextureView recreated on every stop, including stops of an inactive controller.
            if (p != null && p.getEffectRenderer() != null){

                //  对方挂断场景,无条件强制重置视频槽位首帧状态
                Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [2025-12-28\u4fee\u590d] \u65e0\u6761\u4ef6\u5f3a\u5236\u91cd\u7f6e\u89c6\u9891\u69fd\u4f4d\u9996\u5e27\u72b6\u6001\uff08\u5bf9\u65b9\u6302\u65ad\u573a\u666f\u9632\u62a4\uff09");
                p.getEffectRenderer().forceResetAllFirstFrames();

                //  重新创建主槽位TextureView,避免Surface污染
                Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [2025-12-28\u4fee\u590d] \u91cd\u65b0\u521b\u5efa\u4e3b\u69fd\u4f4dTextureView\uff08\u9632\u6b62Surface\u6c61\u67d3\uff09");
                p.getEffectRenderer().recreateMainTextureView();
                      
            }
            
            if (!privateChatActive) {
                Logger.warn("\u26a0\ufe0f \u79c1\u804a\u672a\u6fc0\u6d3b\uff0c\u4ec5\u6267\u884c\u53c2\u6570\u6e05\u7406\uff08\u53ef\u80fd\u662fLOCAL_PREVIEW\u6a21\u5f0f\uff09");
                
                //  清理私聊相关参数
                resetAvatarAndWindowState();
                Logger.info("PKV2-I: [PrivateChat] \u2705 \u5df2\u6e05\u7406\u79c1\u804a\u53c2\u6570\uff08\u79c1\u804a\u672a\u6fc0\u6d3b\u573a\u666f\uff09");
                
                //  私聊未激活时也重置布局容器状态
                PlayerLayoutContainer layoutContainer2 = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer2 != null) {
                    layoutContainer2.resetSmallWindowState();
                    // An inactive stop still zeroes the container's layout parameters so no
                    // private-chat sizes remain in it.
                    layoutContainer2.setPrivateChatLayoutParams(0.0, 0.0, 0.0, 0.0);
                    Logger.info("PKV2-I: [PrivateChat] \u2705 \u5df2\u91cd\u7f6e\u5e03\u5c40\u5bb9\u5668\u72b6\u6001\uff08\u79c1\u804a\u672a\u6fc0\u6d3b\u573a\u666f\uff09");
                }
                
                return 0; // 返回成功，避免误判为失败
            }
            
            // 添加时间检查，防止快速停止
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - lastActionTime;
            
            // 如果有有效的私聊初始化信息(频道ID存在),则允许正常停止,不受时间限制
            boolean hasValidPrivateChatInfo = (targetChannelId != null && !targetChannelId.isEmpty());
            // The minimum-duration guard applies only without a channel id. Example: activated at
            // t=0 with an empty id, a stop at 1500 ms returns 0 and leaves the call running; a
            // stop at 2100 ms proceeds.
            if (!hasValidPrivateChatInfo) {
                // 只有在初始化信息无效且lastActionTime不为0时,才检查时间差
                if (lastActionTime > 0 && timeDiff < 2000) { // 2秒内的重复调用都忽略
                    Logger.warn("\u26a0\ufe0f \u79c1\u804a\u521d\u59cb\u5316\u4fe1\u606f\u65e0\u6548\u4e14\u65f6\u95f4\u8fc7\u77ed " + timeDiff + "ms\uff0c\u62d2\u7edd\u505c\u6b62\uff08\u6700\u5c0f\u6301\u7eed\u65f6\u95f4: 2000ms\uff09");
                    return 0;
                }
            } else {
                // 有效私聊信息存在,允许正常停止(挂断场景)
                Logger.info("\ud83d\udd25 \u68c0\u6d4b\u5230\u6709\u6548\u79c1\u804a\u9891\u9053\uff0c\u6267\u884c\u6b63\u5e38\u7684\u6302\u65ad\u6e05\u7406\uff08\u4e0d\u53d7\u65f6\u95f4\u9650\u5236\uff09");
            }
            
            // 音视频资源释放:Android平台跳过enableLocalVideo(false)
            // 改用 muteLocalVideoStream(true) + stopPreview()
            ChannelManager cm = (channelManager != null) ? channelManager : ChannelManager.getInstance();
            // Video is muted and the preview stopped; enableLocalVideo(false) is not called here.
            if (cm != null && cm.getEngine() != null) {
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udce1 \u505c\u6b62\u89c6\u9891\u63a8\u6d41 - muteLocalVideoStream(true)\u7ed3\u679c: " + 
                           cm.getEngine().muteLocalVideoStream(true));

                // 停止本地预览
                Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa5 \u505c\u6b62\u6444\u50cf\u5934\u9884\u89c8 - stopPreview()\u7ed3\u679c: " + 
                           cm.getEngine().stopPreview());                
                Logger.info("PKV2-FIX: [PrivateChat] \u2705 Android\u5e73\u53f0\u8df3\u8fc7enableLocalVideo(false)\uff0c\u907f\u514dSDK\u72b6\u6001\u5f02\u5e38");
                Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udcdd \u5df2\u901a\u8fc7muteLocalVideoStream(true) + stopPreview()\u6b63\u786e\u91ca\u653e\u8d44\u6e90");
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ChannelManager\u6216RtcEngine\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u6444\u50cf\u5934\u6e05\u7406");
            }
            
            // 清除视频画布，避免残留到后续PK副频道
            clearVideoCanvas2();
            Logger.info("PKV2-I: [PrivateChat] \u2705 \u5df2\u6e05\u9664\u89c6\u9891\u753b\u5e03\uff0c\u907f\u514d\u6b8b\u7559\u5230PK\u526f\u9891\u9053");
            
            // 离开频道
            if (channelManager != null) {
                // Leaves the channel only through the field; the fallback manager used above is
                // not used for this step.
                channelManager.leaveMainChannel();
            }
            
            //  通知PlayerLayoutContainer结束私聊模式
            layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                Logger.info("\ud83d\udd25 \u901a\u77e5PlayerLayoutContainer\u7ed3\u675f\u79c1\u804a\u6a21\u5f0f");
                layoutContainer.endPrivateChat();
            }
            
            //  重置私聊相关状态变量
            privateChatActive = false;
            // Reset so a later stop of an inactive controller is not held back by the 2000 ms
            // guard.
            lastActionTime = 0;
            
            //  记录私聊结束时间
            frameTimestamp = System.currentTimeMillis();
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u8bb0\u5f55\u79c1\u804a\u7ed3\u675f\u65f6\u95f4: " + frameTimestamp);
            
            cancelDelayedShow();
            
            //  重置awaitingFirstFrame标志
            awaitingFirstFrame = false;
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u79c1\u804a\u5df2\u505c\u6b62\uff0c\u91cd\u7f6e\u7b49\u5f85\u9996\u5e27\u4e8b\u4ef6\u6807\u5fd7");
            
            //  重置小窗显示标志位，确保下次显示不会被阻塞
            layoutPending = false;
            // Both show guards are cleared so the next call's showSmallWindow is not skipped.
            lastShowTimeMillis = 0;
            Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u5df2\u7acb\u5373\u91cd\u7f6e\u5c0f\u7a97\u663e\u793a\u6807\u5fd7\u4f4d\uff08isShowingSmallWindow=false, lastShowSmallWindowTime=0\uff09\uff0c\u786e\u4fdd\u4e0b\u6b21\u901a\u8bdd\u80fd\u6b63\u5e38\u663e\u793a");
            
            localOnRight = false;
            
            //  预览模式状态清理
            fromPreviewMode = false; // 重置预览模式标志
            channelJoinPending = false; // 重置频道加入标志
            
            // 重置预览状态为默认值（视频和音频都开启为默认）
            if (channelManager != null) {
                // Preview video and audio are reset to on, so the next call inherits both as
                // enabled.
                channelManager.setPreviewVideo(true);
                channelManager.setPreviewAudio(true);
                Logger.info("\ud83d\udcf1 \u9884\u89c8\u72b6\u6001\u5df2\u91cd\u7f6e\u4e3a\u9ed8\u8ba4\u503c - \u89c6\u9891: true, \u97f3\u9891: true");
            }

            //重置远程用户摄像头麦克风状态
            remoteCameraOn = true; // 重置远程用户摄像头状态
            remoteAudioEnabled = true; // 重置远程用户麦克风状态
            Logger.info("\ud83d\udcf1 \u8fdc\u7a0b\u7528\u6237\u97f3\u89c6\u9891\u72b6\u6001\u5df2\u91cd\u7f6e\u4e3a\u9ed8\u8ba4\u503c - \u89c6\u9891: true, \u97f3\u9891: true");

            clearPrivateChatUi();
            

            //  重置小窗显示状态,确保下次通话能正常显示小窗
            layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                layoutContainer.resetSmallWindowState();
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5df2\u91cd\u7f6e\u5c0f\u7a97\u663e\u793a\u72b6\u6001\uff0c\u786e\u4fdd\u4e0b\u6b21\u901a\u8bdd\u80fd\u6b63\u5e38\u663e\u793a\u5c0f\u7a97");
            }
            
            // Also zeroes the uids and credentials, so later reads in this method see targetUid 0.
            resetAvatarAndWindowState();
            
            // 重置画布设置状态，防止下次私聊时无法重新设置画布
            canvasState = CanvasState.NOT_SET;
            lastUpdateTime = 0;
            retryCount = 0;
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5df2\u91cd\u7f6eCanvas\u8bbe\u7f6e\u72b6\u6001\u8ffd\u8e2a\u53d8\u91cf\uff0c\u786e\u4fdd\u7b2c\u4e8c\u6b21\u63a5\u901a\u65f6\u80fd\u6b63\u786e\u8bbe\u7f6eCanvas");

            // 私聊播放模式(7)重置为0，避免加入新房间时遗留私聊状态
             if (p != null && p.getCurrentPlayMode() == 7) {
                 // Only mode 7 is reset to 0, so a mode set by another feature meanwhile is kept.
                 Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 \u91cd\u7f6eplayMode: 7 -> 0\uff0c\u9632\u6b62\u52a0\u5165\u65b0\u623f\u95f4\u65f6\u9057\u7559\u79c1\u804a\u72b6\u6001");
                 p.setPlayMode2(0);
                 
                 //  重置远程视频设置状态，防止新房间使用旧的TextureView
                 p.resetRemoteVideoState();
                 Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 \u91cd\u7f6e\u4e3b\u9891\u9053\u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u72b6\u6001\uff0c\u9632\u6b62\u4f7f\u7528\u65e7TextureView");
             }
            
            //  彻底清理布局容器私聊参数
             layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 \u5f7b\u5e95\u6e05\u7406\u5e03\u5c40\u5bb9\u5668\u79c1\u804a\u53c2\u6570\uff0c\u9632\u6b62\u526f\u9891\u9053\u663e\u793a\u79c1\u804aUI");
                layoutContainer.setPrivateChatLayoutParams(0.0, 0.0, 0.0, 0.0);
                Logger.info("\u2705 \u79c1\u804a\u53c2\u6570\u5df2\u5f7b\u5e95\u6e05\u7406\uff0c\u5e03\u5c40\u5df2\u91cd\u7f6e");
            }

            Logger.info("\u2705 \u79c1\u804a\u7ed3\u675f\u6210\u529f");
            
            // Sent after every field and the container have been reset.
            sendChatInactive();

            //  强制清理所有状态标志位,确保第二次可以正常接听
            Logger.info("PKV2-FIX: [PrivateChat] \ud83e\uddf9 \u7b2c\u4e8c\u6b21\u63a5\u542c\u4fee\u590d\uff1a\u5f3a\u5236\u6e05\u7406\u6240\u6709\u72b6\u6001\u6807\u5fd7\u4f4d");
            // Reset again after the notice, so a value written by a callback during the steps
            // above does not carry into the next call.
            remoteUserJoined = false;
            targetUid = 0;
            canvasState = CanvasState.NOT_SET;
            lastUpdateTime = 0;
            Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u72b6\u6001\u6e05\u7406\u5b8c\u6210\uff0c\u7b2c\u4e8c\u6b21\u63a5\u542c\u5e94\u8be5\u6b63\u5e38");
            Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
            Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + canvasState);

            return 0;
        } catch (Exception e) {
            Logger.error("\u274c \u7ed3\u675f\u79c1\u804a\u5931\u8d25", e);
            return 1;
        }
    }

    //绑定远程视图
    public final void bindRemoteView(android.view.View view) {
        // Same as bindLocalView: restores the sub slot's alpha for the given view under
        // restoreSubSlotAlpha's conditions.
        VideoViewManager videoManager = VideoViewManager.getInstance();
        if (videoManager != null) {
            VideoViewSlot subSlot = videoManager.getSubSlot();
            if (subSlot != null) {
                restoreSubSlotAlpha(subSlot, view);
            }
        }
    }

    // ========== Canvas设置方法 ==========

    /**
     * 小窗Canvas设置（Surface可用时直接设置，否则通过监听器等待，不使用延迟）
     */
    public final void setupCanvas(TextureView videoPreview, boolean needRefreshSurface) {
        // Final local bind into a TextureView. Camera off, as given by getAudioEnabled: bind an
        // empty canvas and mark SET_COMPLETE on success. Camera on: unless needRefreshSurface is
        // set, unbind and force a relayout first. If the surface is still missing, wait and
        // re-enter with true. Otherwise bind, start the preview, mark SET_COMPLETE on success, and
        // force the view, its parent and the sub slot visible.
        try {
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== 执行小窗Canvas设置（Surface已准备好） ==========");
            Logger.info("PKV2-I: [PrivateChat] 🎨 执行Canvas设置（Surface已准备好）");
            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - 尺寸: " + videoPreview.getWidth() + "x" + videoPreview.getHeight() + ", Surface可用: " + videoPreview.isAvailable() + ", 可见性: " + visibilityName(videoPreview.getVisibility()));

            // 检查本地摄像头是否关闭，如果关闭则设置空画布
            ChannelManager mgr = channelManager != null ? channelManager : ChannelManager.getInstance();
            // mgr is null only when no manager exists. isCameraOn then defaults to true, and the
            // engine calls below throw into the catch at the end.
            boolean isCameraOn = mgr != null ? mgr.getAudioEnabled() : true;
            
            Logger.info("PKV2-I: [PrivateChat] 当前预览视频状态: " + isCameraOn);
            
            if (!isCameraOn) {
                // 用户已关闭本地摄像头，设置空画布（清空视频）
                Logger.info("PKV2-I: [PrivateChat] 🚫 用户已关闭摄像头，设置空画布");
                Logger.info("PKV2-I: [PrivateChat] 保持TextureView可见以维护Surface");

                // 设置空画布（清空视频绑定）
                io.agora.rtc2.video.VideoCanvas canvas = new io.agora.rtc2.video.VideoCanvas(null, 1, 0);
                // Keeps the view visible so its surface stays available for a later bind when the
                // camera comes back.
                int result = mgr.getEngine().setupLocalVideo(canvas);
                Logger.info("PKV2-I: [PrivateChat] ✅ 空画布设置完成，摄像头保持关闭 - setupLocalVideo: " + result);

                if (result == 0) {
                    canvasState = CanvasState.SET_COMPLETE;
                    lastUpdateTime = System.currentTimeMillis();
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 空画布设置后，Canvas状态已更新为SET_COMPLETE");
                }

                return;
            }
            
            Logger.info("PKV2-I: [PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");

            // false means a first pass: the old binding is removed so the next setupLocalVideo
            // starts from none. The listener path passes true so this step is not repeated.
            if (!needRefreshSurface) {
                Logger.info("PKV2-I: [PrivateChat] 🔄 清理旧的视频绑定，准备刷新Surface");
                // 先解除之前的视频绑定，确保重新设置Surface
                mgr.getEngine().setupLocalVideo(null);
                Logger.info("PKV2-I: [PrivateChat] 🔄 强制刷新TextureView的Surface");
                videoPreview.requestLayout();  // 强制重新布局
                videoPreview.invalidate();      // 强制重绘
                videoPreview.setVisibility(android.view.View.VISIBLE);
                videoPreview.setZ(10f); // 提高Z轴层级
            }

            // 检查Surface是否可用
            if (!videoPreview.isAvailable()) {
                // The listener re-enters with needRefreshSurface true and canvasState reset, so
                // the next pass binds without unbinding again.
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ Surface刷新后仍不可用，设置监听器等待Surface可用（不使用延迟）");

                // 设置监听器等待Surface可用
                videoPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                        // 检查私聊是否已结束，私聊结束后忽略残留回调
                        if (!privateChatActive) {
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略残留的Surface刷新回调");
                            videoPreview.setSurfaceTextureListener(null);
                            return;
                        }
                        
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface刷新后已准备好（监听器回调），立即设置Canvas");
                        // The listener is removed before anything else runs, so the canvas is set
                        // at most once per wait. The next step calls back into
                        // setupCanvas, which may register a new listener.
                        videoPreview.setSurfaceTextureListener(null); // 移除监听器，避免重复调用

                        // 重置布局状态以允许重新设置
                        canvasState = CanvasState.NOT_SET;

                        // Surface已可用，重新设置（无需再刷新Surface）
                        setupCanvas(videoPreview, true);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                    }
                });
                return;
            }

            Logger.info("PKV2-I: [PrivateChat] ✅ Surface已确认可用，开始设置Canvas");

            io.agora.rtc2.video.VideoCanvas canvas = new io.agora.rtc2.video.VideoCanvas(
                    videoPreview,
                    1,
                    0);

            int result = mgr.getEngine().setupLocalVideo(canvas);
            // Canvas保持SDK默认镜像（前置镜像，后置非镜像）
            Logger.info("PKV2-I: [PrivateChat] setupLocalVideo结果: " + result + (result == 0 ? " (成功)" : " (失败)") + ", Canvas镜像=SDK默认（前置镜像，后置非镜像）");

            // 开启本地预览
            int previewResult = mgr.getEngine().startPreview();
            // The preview is started even if the bind failed; both results are only logged.
            Logger.info("PKV2-I: [PrivateChat] startPreview结果: " + previewResult + (previewResult == 0 ? " (成功)" : " (失败)"));

            // Canvas设置成功后，立即恢复副槽位alpha
            if (result == 0) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 Canvas设置成功，立即恢复副槽位alpha");
                // 立即恢复，不使用延迟
                restoreSubSlotAlphaImmediately();

                // 设置Canvas状态
                canvasState = CanvasState.SET_COMPLETE;
                // Recorded with SET_COMPLETE, so checkCanvasSetup skips this canvas for the next
                // 5000 ms.
                lastUpdateTime = System.currentTimeMillis(); // 防抖：更新时间戳
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 Canvas状态已更新为SET_COMPLETE，避免循环调用");
            }

            // 确保小窗可见
            videoPreview.setVisibility(android.view.View.VISIBLE);
            // The view is forced visible and opaque even after a failed bind.
            videoPreview.setAlpha(1.0f);

            // 调试日志：详细记录Canvas设置状态
            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 Canvas设置完成 - setupLocalVideo: " + result +
                    ", startPreview: " + previewResult +
                    ", TextureView可见性: " + visibilityName(videoPreview.getVisibility()) +
                    ", TextureView alpha: " + videoPreview.getAlpha());

            // 不调用checkAndEnsureCanvasSetup，避免 setupCanvas → checkAndEnsureCanvasSetup → setupCanvas 的循环
            Logger.info("PKV2-DEBUG: [PrivateChat] 🔧 小窗Canvas设置完成，不调用checkAndEnsureCanvasSetup避免循环");

            // 无论setupLocalVideo/startPreview结果如何，都确保窗口可见
            videoPreview.setZ(10f); // 提高Z轴，确保在其他视图之上

            // 确保父容器也是可见的
            android.view.ViewParent parentVp = videoPreview.getParent();
            // Only a parent that is not VISIBLE is changed; an already visible parent keeps its
            // alpha.
            if (parentVp instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) parentVp;
                if (container.getVisibility() != android.view.View.VISIBLE) {
                    container.setVisibility(android.view.View.VISIBLE);
                    container.setAlpha(1.0f);
                    Logger.info("PKV2-I: [PrivateChat] 🔧 父容器已设置为可见");
                }
            }

            // Surface准备好并设置Canvas后，私聊模式下若右侧容器和副槽位均可见，恢复副槽位容器alpha=1.0
            try {
                PlayerManager pm = PlayerManager.getInstance();
                // Same conditions as restoreSubSlotAlpha, with the right container standing in for
                // the view.
                if (pm != null && pm.getCurrentPlayMode() == 7) {
                    PlayerLayoutContainer layoutContainer =
                            PlayerLayoutContainer.getCurrentInstance();
                    if (layoutContainer != null) {
                        android.view.View rightContainer = layoutContainer.getRightVideoContainer();
                        if (rightContainer != null && rightContainer.getVisibility() == android.view.View.VISIBLE) {
                            VideoViewManager vm = VideoViewManager.getInstance();
                            if (vm != null) {
                                VideoViewSlot subSlot = vm.getSubSlotChecked();
                                if (subSlot != null && subSlot.isVisible()) {
                                    // 副槽位已恢复visible，检查容器alpha
                                    float currentAlpha = subSlot.getContainer().getAlpha();
                                    if (currentAlpha < 1.0f) {
                                        Logger.info("PKV2-FIX: [PrivateChat] 🔧 Surface准备好后设置Canvas，恢复副槽位容器alpha: " + 
                                                currentAlpha + " → 1.0 (严格遵守所有条件)");
                                        subSlot.setContainerAlpha(1.0f);
                                        subSlot.onFirstFrameReceived2();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error("PKV2-E: [PrivateChat] Surface准备好后恢复副槽位容器alpha异常: " + ex.getMessage());
            }

            Logger.info("PKV2-I: [PrivateChat] 🔧 强制设置TextureView可见性: VISIBLE, alpha=1.0, Z=" + videoPreview.getZ() +
                    ((result != 0 || previewResult != 0) ? " (虽然设置失败，但确保窗口可见)" : " (成功)"));

            Logger.info("PKV2-I: [PrivateChat] ✅ 视频画布设置完成");

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 设置视频画布异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * dpToPx方法（转换为像素）
     */
    public final int dpToPx(int dp) {
        // Density comes from the first available context: the plugin's app context, the current
        // container, or the current video view's container; if none exists, 2.0 is used. The
        // result is rounded with a real density (182 dp at 2.75 gives 500.5, rounded to 501) but
        // truncated on the fallback (182 dp gives 364).
        try {
            android.content.Context context = null;

            // 方案1: PlayerPlugin.getAppContext()
            context = PlayerPlugin.getAppContext();

            // 方案2: PlayerLayoutContainer实例
            if (context == null) {
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    context = container.getContext();
                }
            }

            // 方案3: 从PlayerManager获取当前容器
            if (context == null) {
                PlayerManager pm = PlayerManager.getInstance();
                if (pm != null) {
                    PlayerVideoView videoView = pm.getCurrentVideoView();
                    if (videoView != null) {
                        View layoutContainer = videoView.getLayoutContainer();
                        if (layoutContainer != null) {
                            context = layoutContainer.getContext();
                        }
                    }
                }
            }

            if (context != null) {
                float density = context.getResources().getDisplayMetrics().density;
                int px = Math.round(dp * density);
                Logger.info("[dpToPx] 输入: " + dp + "dp, 设备密度: " + density + ", 结果: " + px + "px");
                return px;
            } else {
                // 最后降级：使用默认密度2.0（常见高密度屏幕）
                Logger.warn("[dpToPx] 无法获取Context，使用默认密度2.0");
                int px = (int) (dp * 2.0f);
                Logger.info("[dpToPx] 输入: " + dp + "dp, 默认密度: 2.0, 结果: " + px + "px");
                return px;
            }
        } catch (Exception e) {
            Logger.error("dpToPx转换异常: " + e.getMessage());
            return (int) (dp * 2.0f); // 异常时也使用默认密度2.0
        }
    }

    /**
     * 布局重新应用后检查尺寸，尺寸有效时显示小窗
     */
    public final void reapplyLayout(View videoPreview,
                               PlayerLayoutContainer layoutContainer) {
        // 检查layout是否完成
        if (videoPreview.getWidth() > 0 && videoPreview.getHeight() > 0) {
            // Runs one frame after applyPrivateChatLayout was called from showSmallWindow. With a
            // positive size it shows the window and restores alpha 100 ms later; otherwise it only
            // logs and does not retry.
            Logger.info("PKV2-I: [PrivateChat] ✅ 布局重新应用完成（尺寸: " + videoPreview.getWidth() + "x" + videoPreview.getHeight() + "），显示小窗");

            layoutContainer.showSmallWindowWithBorder();

            // 100ms后绑定视图
            videoPreview.postDelayed(() -> {
                bindRemoteView(videoPreview);
            }, 100);
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局重新应用后尺寸仍为0，继续等待");
        }
    }

    /**
     * 设置Canvas位置
     * 
     * <p>本方法只负责设置本地和远程视频到对应窗口。
     * 
     * @param videoViewManager 视频素材管理器
     */
    public final void setupCanvasPositions(VideoViewManager videoViewManager) {
        // Binds both streams according to localOnRight, skipping remote until the target has
        // joined, then forces the local TextureView visible through ensureTextureVisible. Unlike
        // setupPrivateChatCanvas it does not change canvasState.
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🎨 执行Canvas设置 - isVideoPositionRight=" + localOnRight);

            // 检查视频状态
            ChannelManager mgr = channelManager != null ? channelManager : ChannelManager.getInstance();
            // A null manager counts as camera on; the value is only logged here.
            boolean isLocalVideoEnabled = mgr == null || mgr.getAudioEnabled();

            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 视频状态: 本地=" + isLocalVideoEnabled + ", 远程=" + remoteCameraOn);

            Logger.info("PKV2-DIAG: [PrivateChat] 📊 关键时刻：即将设置视频Canvas，对方能否看到我方画面取决于此步骤");

            if (localOnRight) {
                // 本地视频→大窗口，远程用户→小窗口
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→大窗口, 远程→小窗口");

                // 本地视频设置到大窗口
                setupLocalVideoToMainView(videoViewManager);

                // 远程用户可能尚未加入，检查状态
                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→小窗");
                        setupRemoteVideoToSmallView(videoViewManager, targetUid);
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户尚未加入，等待onUserJoined回调");
                    }
                }
            } else {
                // 本地视频→小窗口，远程用户→大窗口
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→小窗口, 远程→大窗口");

                // 本地视频设置到小窗
                setLocalVideoToSmallWindow(videoViewManager, false);

                // 远程用户可能尚未加入，检查状态
                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→大窗");
                        setupRemoteVideoToMainView(videoViewManager, targetUid);
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户尚未加入，等待onUserJoined回调");
                    }
                }
            }



            // 强制TextureView可见
            ensureTextureVisible(videoViewManager);

            Logger.info("PKV2-I: [PrivateChat] ✅ Canvas设置完成");

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] Canvas设置异常: " + e.getMessage());
        }
    }

    // ========== 音频控制 ==========

    /**
     * 本地音频开关
     * 先保存到预览状态，再通过RTC引擎控制本地音频
     *
     * @param enabled true=开启, false=关闭
     * @return 0成功, 非0失败
     */
    public int setLocalAudioEnabled(boolean enabled) {
        // Saves to the preview state first, so the value is kept even if the engine call fails.
        // Returns the engine's code, or 1 without a manager or engine, or on an exception.
        // localAudioEnabled is not written here.
        Logger.info("[PrivateChat] 音频开关设置: " + enabled);

        // 1. 更新预览状态（保存用户设置）
        ChannelManager mgr = channelManager != null ? channelManager : ChannelManager.getInstance();
        if (mgr != null) {
            mgr.setPreviewAudio(enabled);
            Logger.info("[PrivateChat] 💾 用户音频设置已保存到预览状态: " + enabled);

            // 2. 调用RTC引擎的enableLocalAudio（直接控制音频流）
            try {
                if (mgr.getEngine() != null) {
                    Logger.info("[PrivateChat] 🎙️ RTC引擎存在，设置本地音频: " + enabled);
                    int result = mgr.getEngine().enableLocalAudio(enabled);
                    Logger.info("[PrivateChat] 🎙️ 音频开关设置完成，结果: " + result);

                    if (result == 0) {
                        Logger.info("[PrivateChat] ✅ 音频开关设置成功: " + enabled);
                    } else {
                        Logger.error("[PrivateChat] ❌ 音频开关设置失败: " + result);
                    }
                    return result;
                } else {
                    Logger.error("[PrivateChat] RTC引擎为空，无法控制音频");
                    return 1; // 返回失败
                }
            } catch (Exception e) {
                Logger.error("[PrivateChat] 音频开关设置异常: " + e.getMessage());
                return 1; // 返回失败
            }
        } else {
            Logger.error("[PrivateChat] 无法获取ChannelManager实例，无法保存音频状态");
            return 1; // 返回失败
        }
    }

    // ========== 窗口显示控制 ==========

    /**
     * 显示小窗口
     */
    public final void refreshLayout2() {
        // Retry target used when the ViewTreeObserver was not alive.
        showSmallWindow();
    }

    /**
     * 显示小窗口
     *
     * 设置小窗口布局参数，等布局尺寸符合预期后显示小窗并绑定副画布。
     * 带防重复调用保护：100ms 内的重复调用会被跳过，副槽位 alpha 接近 0 时除外。
     */
    public final void showSmallWindow() {
        // Shows the small window once the right container has the expected size within 10 px. A
        // matching size shows it and restores alpha 100 ms later. A wrong but positive size
        // re-applies the layout and checks on the next frame. No size waits for a global layout,
        // with a 1 s fallback. Because the finally block clears layoutPending at the end of every
        // call, the 100 ms duplicate check applies only to a call that starts while another is
        // still running.
        long now = System.currentTimeMillis();

        boolean alphaZero;
        if (layoutPending) {
            alphaZero = false;
            try {
                VideoViewManager vvm = VideoViewManager.getInstance();
                if (vvm != null) {
                    VideoViewSlot subSlot = vvm.getSubSlotChecked();
                    if (subSlot != null && subSlot.isVisible()) {
                        float containerAlpha = subSlot.getContainer().getAlpha();
                        // An almost transparent slot (alpha under 0.1) bypasses the 100 ms
                        // duplicate check, so a hidden window can still be revealed.
                        if (containerAlpha < 0.1f) {
                            alphaZero = true;
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 副槽位alpha=" + containerAlpha + "，强制显示小窗（不受限制）");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 检查alpha状态异常: " + e.getMessage());
            }

            // 只有在alpha不为0时，才阻止重复调用
            if (!alphaZero) {
                long elapsed = now - lastShowTimeMillis;
                if (elapsed < 100) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 距离上次调用仅" + elapsed + "ms，跳过重复调用");
                    return;
                }
            }
        } else {
            alphaZero = false;
        }

        // Set before any work, so a nested call during this run sees it and the timestamp.
        layoutPending = true;
        lastShowTimeMillis = now;
        Logger.info("PKV2-I: [PrivateChat] 🔓 允许显示小窗" + (alphaZero ? "（Alpha=0强制显示）" : "（检查通过）"));

        try {
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                Logger.warn("PKV2-W: [PrivateChat] 布局容器为null，无法显示小窗");
                layoutPending = false;
                return;
            }
            // ✅ 确保小窗参数有效后再显示
            if (smallWidth > 0 && smallHeight > 0) {
                // 显示小窗前，先设置布局参数
                Logger.info("PKV2-I: [PrivateChat] 🔧 显示小窗前确保参数已设置: " + smallWidth + "x" + smallHeight);
                // Sizes are pushed to the container before its size is compared with them.
                container.setPrivateChatLayoutParams(smallWidth, smallHeight, marginTop, marginRight);

                final PlayerLayoutContainer finalContainer = container;
                final View rightContainer = finalContainer.getRightVideoContainer();
                if (rightContainer == null) {
                    Logger.warn("PKV2-W: [PrivateChat] 右侧容器为null，无法显示小窗");
                    // This return still passes through the finally block, which clears
                    // layoutPending.
                    return;
                }

                // 检查布局是否已完成（需要布局完成后才能显示小窗）
                int currentWidth = rightContainer.getWidth();
                int currentHeight = rightContainer.getHeight();

                int expectedWidth = smallWidth;
                int expectedHeight = smallHeight;
                Logger.info("PKV2-I: [PrivateChat] 🔍 检查布局完成状态 - 当前尺寸: " + currentWidth + "x" + currentHeight + ", 期望尺寸: " + expectedWidth + "x" + expectedHeight);

                // 检查尺寸是否符合预期（允许10px以内的误差）
                boolean sizeMatches = (currentWidth == expectedWidth && currentHeight == expectedHeight) ||
                                     (currentWidth > 0 && currentHeight > 0 &&
                                      Math.abs(currentWidth - expectedWidth) < 10 &&
                                      Math.abs(currentHeight - expectedHeight) < 10);

                // Example: expected 546x924 and current 540x930 differ by 6 and 6, both under 10,
                // so they match; 530x924 is 16 px off and triggers a re-layout.
                if (currentWidth > 0 && currentHeight > 0) {
                    if (sizeMatches) {
                        // ✅ 布局已完成且尺寸正确，立即显示小窗
                        Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成且尺寸正确（尺寸: " + currentWidth + "x" + currentHeight + "），立即显示小窗");
                        finalContainer.showSmallWindowWithBorder();

                        // 显示小窗后重新绑定副画布
                        rightContainer.postDelayed(() -> bindLocalView(rightContainer), 100);
                        return;
                    }
                    // 布局已完成但尺寸不正确，需要重新应用布局
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局尺寸不正确（当前: " + currentWidth + "x" + currentHeight + ", 期望: " + expectedWidth + "x" + expectedHeight + "），重新应用布局");
                    applyPrivateChatLayout();
                    // 等待布局重新应用完成
                    rightContainer.post(() -> reapplyLayout(rightContainer, finalContainer));
                    return;
                }

                // 布局未完成，等待布局完成后再显示
                Logger.info("PKV2-I: [PrivateChat] ⏳ 布局未完成，等待布局完成后再显示");

                // 使用ViewTreeObserver监听布局完成
                android.view.ViewTreeObserver viewTreeObserver = rightContainer.getViewTreeObserver();
                // A dead observer cannot accept a listener, so the whole method is retried after
                // 100 ms through refreshLayout2.
                if (!viewTreeObserver.isAlive()) {
                    Logger.warn("PKV2-W: [PrivateChat] ViewTreeObserver不可用，延迟100ms后重试");
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> refreshLayout2(), 100);
                    return;
                }

                // The listener removes itself on its first call, so a zero size at that point ends
                // the wait; the 1 s check below is the remaining fallback.
                viewTreeObserver.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 移除监听器，避免重复调用
                        android.view.ViewTreeObserver observer = rightContainer.getViewTreeObserver();
                        if (observer.isAlive()) {
                            observer.removeOnGlobalLayoutListener(this);
                        }

                        // 重新读取布局完成后的尺寸
                        int completedWidth = rightContainer.getWidth();
                        int completedHeight = rightContainer.getHeight();
                        Logger.info("PKV2-I: [PrivateChat] 📐 布局完成回调 - 实际尺寸: " + completedWidth + "x" + completedHeight + ", 期望尺寸: " + expectedWidth + "x" + expectedHeight);

                        // 再次检查尺寸是否符合预期（允许小的误差）
                        boolean finalSizeMatches = (completedWidth == expectedWidth && completedHeight == expectedHeight) ||
                                                  (completedWidth > 0 && completedHeight > 0 &&
                                                   Math.abs(completedWidth - expectedWidth) < 10 &&
                                                   Math.abs(completedHeight - expectedHeight) < 10);

                        if (completedWidth > 0 && completedHeight > 0) {
                            if (finalSizeMatches) {
                                Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成且尺寸正确（尺寸: " + completedWidth + "x" + completedHeight + "），现在显示小窗");
                                // 显示小窗
                                finalContainer.showSmallWindowWithBorder();
                                // 绑定副画布
                                rightContainer.postDelayed(() -> {
                                    VideoViewManager vvm = VideoViewManager.getInstance();
                                    if (vvm != null) {
                                        VideoViewSlot subSlot = vvm.getSubSlotChecked();
                                        if (subSlot != null) {
                                            restoreSubSlotAlpha(subSlot, rightContainer);
                                        }
                                    }
                                }, 100);
                                return;
                            }
                            // 尺寸不正确，需要重新应用布局
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局尺寸不正确（当前: " + completedWidth + "x" + completedHeight + ", 期望: " + expectedWidth + "x" + expectedHeight + "），重新应用布局");
                            applyPrivateChatLayout();
                            rightContainer.post(() -> {
                                int retryWidth = rightContainer.getWidth();
                                int retryHeight = rightContainer.getHeight();
                                if (retryWidth > 0 && retryHeight > 0) {
                                    Logger.info("PKV2-I: [PrivateChat] ✅ 布局重新应用完成（尺寸: " + retryWidth + "x" + retryHeight + "），显示小窗");
                                    finalContainer.showSmallWindowWithBorder();
                                    rightContainer.postDelayed(() -> {
                                        VideoViewManager vvm = VideoViewManager.getInstance();
                                        if (vvm != null) {
                                            VideoViewSlot subSlot = vvm.getSubSlotChecked();
                                            if (subSlot != null) {
                                                restoreSubSlotAlpha(subSlot, rightContainer);
                                            }
                                        }
                                    }, 100);
                                } else {
                                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局重新应用后尺寸仍为0，继续等待");
                                }
                            });
                            return;
                        }
                        // 布局完成但尺寸为0，继续等待
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局完成但尺寸仍为0，继续等待");
                    }
                });

                // 1秒后检查布局是否仍未完成
                Handler timeoutHandler = new Handler(Looper.getMainLooper());
                // ensureSmallWindowShown acts only if the right container is still not VISIBLE
                // after 1 s.
                timeoutHandler.postDelayed(() -> ensureSmallWindowShown(rightContainer, finalContainer), 1000);
                return;
            }
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗参数无效（" + smallWidth + "x" + smallHeight + "），无法显示小窗");
        } catch (Exception e) {
            Logger.logException("PKV2-E: [PrivateChat] 显示小窗异常: " + e.getMessage(), e);

            // 异常时也确保私聊布局已应用
            try {
                // Fallback after an exception: apply the layout, set the canvases and show the
                // window when the sizes are known.
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    if (smallWidth > 0 && smallHeight > 0) {
                        Logger.info("PKV2-I: [PrivateChat] 🔧 异常保底：确保私聊布局已应用（尺寸: " + smallWidth + "x" + smallHeight + "）");
                        applyPrivateChatLayout();

                        // 确保副画布已正确设置
                        Logger.info("PKV2-I: [PrivateChat] 🔧 异常保底：确保视频画布已正确设置");
                        setupPrivateChatCanvas();

                        // 尝试显示小窗
                        container.showSmallWindowWithBorder();
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 异常保底：小窗尺寸未设置（" + smallWidth + "x" + smallHeight + "），跳过显示");
                    }
                }
            } catch (Exception e2) {
                Logger.logException("PKV2-E: [PrivateChat] 保底显示也失败: " + e2.getMessage(), e2);
            }
        } finally {
            // 立即重置防重标志（不引入延迟）
            layoutPending = false;
            // Every exit, including the early returns, clears the marker here.
            Logger.info("PKV2-FIX: [PrivateChat] 🔓 显示小窗操作完成，立即重置防重标志（不延迟）");
        }
    }


    /**
     * 视频开关
     *
     * 设置本地视频推流，并更新私聊模式下的视频显示状态。
     *
     * @param open 是否开启视频
     * @return 错误码（0=成功）
     */
    public int setVideoEnabled(boolean open) {
        // Turns the local camera on or off. It stores the flag, saves the preview state, then on:
        // rebinds local video into its current view without a layout check and, in the foreground,
        // enables capture, starts the preview and, if joined, publishes and unmutes. Off: mute,
        // then stop the preview. On success the visibility is updated. Returns the last engine
        // code, 1 without a manager or engine, or 1 on an exception.
        Logger.info("[PrivateChat] 视频开关设置: " + open);

        // 立即更新本地状态变量
        localVideoEnabled = open;
        Logger.info("PKV2-I: [PrivateChat] 💾 本地视频状态已记录: " + open);

        // 保存用户设置到预览状态
        ChannelManager cm = channelManager != null ? channelManager : ChannelManager.getInstance();
        if (cm == null) {
            Logger.error("[PrivateChat] 无法获取ChannelManager实例，无法保存视频状态");
            return 1;
        }
        cm.setPreviewVideo(open);
        Logger.info("[PrivateChat] 💾 用户视频设置已保存到预览状态: " + open);

        try {
            // ret stays 0 when turning on in the background or before the channel is joined, so
            // success is reported without publishing.
            int ret = 0;

            // 获取RTC引擎实例并设置视频状态
            if (cm.getEngine() != null) {
                Logger.info("[PrivateChat] 📹 RTC引擎存在，设置本地视频: " + open);

                if (open) {
                    // 开启视频推流流程
                    Logger.info("PKV2-I: [PrivateChat] 🔄 恢复摄像头，只更新本地视频Canvas，不重新设置布局");

                    VideoViewManager vvm = VideoViewManager.getInstance();
                    if (vvm != null) {
                        if (localOnRight) {
                            setupLocalVideoToMainView(vvm);
                        } else {
                            // true skips the layout check, so restoring the camera does not
                            // disturb a small window that is already shown.
                            setLocalVideoToSmallWindow(vvm, true);
                        }
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] VideoViewManager为空，使用完整设置流程");
                        setupPrivateChatCanvas();
                    }

                    // 后台时不发布视频到频道
                    boolean isInBackground = PlayerPlugin.isInBackground();
                    if (isInBackground) {
                        Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，跳过视频发布恢复");
                    } else {
                        Logger.info("PKV2-I: [PrivateChat] 🔄 强制恢复本地推流状态（无论对方状态如何）");

                        // 1. 启用视频采集
                        int retEnable = cm.getEngine().enableLocalVideo(true);
                        Logger.info("PKV2-I: [PrivateChat] 📹 Step1: 启用视频采集 - enableLocalVideo(true)结果: " + retEnable);

                        // 2. 启动预览
                        int retPreview = cm.getEngine().startPreview();
                        Logger.info("PKV2-I: [PrivateChat] 🎥 Step2: 启动预览 - startPreview结果: " + retPreview);

                        // 3. 只有当频道已加入时，才更新频道发布设置
                        boolean isJoined = cm.isMainChannelActive();
                        Logger.info("PKV2-I: [PrivateChat] 🔍 Step3: 检查频道状态 - 已加入: " + isJoined);

                        // Publishing options are only updated after the channel is joined; before
                        // that, ret stays 0 and no update happens.
                        if (isJoined) {
                            ChannelMediaOptions options = new ChannelMediaOptions();
                            options.publishMicrophoneTrack = true;
                            options.publishCameraTrack = true;
                            int ret2 = cm.getEngine().updateChannelMediaOptions(options);
                            Logger.info("PKV2-I: [PrivateChat] 📡 Step4: 更新频道选项 - updateChannelMediaOptions(publishCameraTrack=true, publishMicrophoneTrack=true)结果: " + ret2);

                            // 4. 取消静音，开始推流
                            ret = cm.getEngine().muteLocalVideoStream(false);
                            Logger.info("PKV2-I: [PrivateChat] 📡 Step5: 取消静音 - muteLocalVideoStream(false)结果: " + ret);
                        } else {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 频道未加入，跳过updateChannelMediaOptions，等待频道加入成功后再更新");
                        }
                    }
                } else {
                    // 关闭推流
                    ret = cm.getEngine().muteLocalVideoStream(true);
                    Logger.info("PKV2-I: [PrivateChat] 📡 停止视频推流 - muteLocalVideoStream(true)结果: " + ret);

                    // 停止本地预览
                    if (ret == 0) {
                        // stopPreview runs only when muting succeeded, and its result replaces
                        // ret.
                        ret = cm.getEngine().stopPreview();
                        Logger.info("PKV2-I: [PrivateChat] 🎥 停止预览 - stopPreview结果: " + ret);
                    }
                }

                Logger.info("PKV2-I: [PrivateChat] 📹 视频开关设置完成，结果: " + ret + (ret == 0 ? " (成功)" : " (失败)"));

                if (ret == 0) {
                    // 手动设置时，忽略容器返回的模式状态，按私聊模式处理
                    Logger.info("PKV2-I: [PrivateChat] ✅ 视频开关设置成功: " + (open ? "开启摄像头" : "关闭摄像头"));

                    // 获取布局容器实例
                    PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                    Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器实例: " + (container != null ? "存在" : "null"));

                    if (container != null) {
                        // 当前模式仅用于日志
                        Logger.info("PKV2-I: [PrivateChat] 🎭 当前布局模式: " + container.getCurrentMode());

                        Logger.info("PKV2-I: [PrivateChat] 💡 用户摄像头状态: " + (open ? "开启" : "关闭"));
                        Logger.info("PKV2-I: [PrivateChat] 🎯 开始更新UI显示状态 - " + (open ? "显示视频画面" : "显示头像背景"));
                        Logger.info("PKV2-I: [PrivateChat] 🔧 强制按私聊模式处理，忽略容器返回的模式状态");

                        Logger.info("PKV2-I: [PrivateChat] 📱 更新本地视频显示: " + (open ? "视频画面" : "头像背景"));
                        // The current remote camera state is passed, so only the local side
                        // changes.
                        applyVideoVisibility(open, remoteCameraOn);

                        Logger.info("PKV2-I: [PrivateChat] ✅ 私聊模式UI更新完成");
                    } else {
                        Logger.warn("[PrivateChat] 无法获取布局容器，按私聊模式处理");
                        applyVideoVisibility(open, true);
                    }
                } else {
                    Logger.error("[PrivateChat] ❌ 视频开关设置失败: " + ret);
                }

                return ret;
            } else {
                Logger.error("[PrivateChat] RTC引擎为空，无法控制视频");
                return 1;
            }

        } catch (Exception e) {
            Logger.error("[PrivateChat] 视频开关设置异常: " + e.getMessage());
            return 1;
        }
    }


    /**
     * 保底机制：小窗仍不可见时强制应用布局并显示小窗
     */
    public final void ensureSmallWindowShown(View smallWindowView, PlayerLayoutContainer container) {
        // Runs 1 s after showSmallWindow started waiting, and acts only if the right container is
        // still not VISIBLE.
        if (smallWindowView.getVisibility() != View.VISIBLE) {
            Logger.w("PKV2-W: [PrivateChat] ⚠️ 1秒超时，布局监听器可能未触发，强制显示小窗");
            if (smallWidth > 0 && smallHeight > 0) {
                Logger.i("PKV2-I: [PrivateChat] 🔧 保底机制：确保私聊布局已应用（小窗尺寸: "
                        + smallWidth + "x" + smallHeight + "）");
                applyPrivateChatLayout();
                Logger.i("PKV2-I: [PrivateChat] 🔧 保底机制：确保视频画布已正确设置");
                setupPrivateChatCanvas();
                // With no target, the remote canvas for uid 0 is cleared so the main view shows no
                // stale stream.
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
                // Shown without a further size check once the layout and canvases have been
                // requested.
                container.showSmallWindowWithBorder();
                return;
            }
            Logger.w("PKV2-W: [PrivateChat] ⚠️ 保底机制：小窗尺寸未设置（"
                    + smallWidth + "x" + smallHeight
                    + "），跳过显示，等待参数设置完成");
        }
    }

    public int startPrivateChat(Map<String, Object> params) {
        // Starts a call. It resets canvasCleared and remoteUserJoined, records targetUid early,
        // forces the foreground state, notes preview mode, reads the parameters, makes sure both
        // managers exist (3 if not), routes audio, joins (a join error is reported and returned),
        // configures video, restores the preview flag, marks the call active and notifies. Returns
        // 0 on success and 1 on an exception.
        Logger.i("🔥 开始私聊: " + Logger.mapToString(params));

        // 开始新通话前重置canvas标志，确保本地视频能正确设置
        resetCanvasFlag();

        // 立即提取targetUid并设置到成员变量，避免后续setPlayMode清理时丢失
        Object targetUidObj = params.get("targetUid");
        if (targetUidObj != null) {
            try {
                // Parsed from toString, so Integer, Long or a numeric String all work ("1234"
                // gives 1234). A value such as 12.0 fails here, but applyJoinParams below sets the
                // field from intValue.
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
            // Mode 8 at start marks the call as coming from preview; any other mode clears the
            // flag.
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
                    // 3 is returned before the join when either manager is still missing.
                    return 3;  // 依赖管理器不可用
                }
                
                Logger.i("✅ 成功获取所有依赖管理器实例");
            }

            // 根据CallType设置音频路由
            if (channelManager != null && channelManager.getEngine() != null) {
                boolean isVideoCall = "CALL_TYPE_VIDEO".equals(callType);
                // Applied before the join, based on callType read by applyJoinParams.
                channelManager.getEngine().setDefaultAudioRoutetoSpeakerphone(isVideoCall);
                Logger.i("🔊 设置音频路由: " + (isVideoCall ? "扬声器模式（视频通话）" : "听筒模式（语音通话）")
                        + " - callType: " + callType);
            }

            // 加入私聊频道
            int result = joinChannel();
            // A failed join is reported as join_failed with the code and returned;
            // privateChatActive stays false.
            if (result != 0) {
                Logger.e("❌ 加入私聊频道失败: " + result);
                reportError("join_failed", result, "join");
                return result;
            }

            // 配置视频引擎
            configureVideo();
            // 画布设置可能在私聊激活前清除了预览标志，这里恢复
            fromPreviewMode = isFromPreviewMode;

            // 标记私聊激活
            privateChatActive = true;
            // Marked active only after configureVideo; callbacks that check privateChatActive
            // during configuration still see false.
            lastActionTime = System.currentTimeMillis();
            Logger.i("✅ 私聊开始成功，记录开始时间: " + lastActionTime);
            
            // 重置isSmallWindowShown标志，保留isSmallWindowAllowedToShow标志
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                // The shown flag is reset before the position is set, and this order is kept.
                container.resetSmallWindowShownFlag();
                Logger.i("PKV2-FIX: [PrivateChat] ✅ 已重置isSmallWindowShown（保留isSmallWindowAllowedToShow）");
                
                // 在resetSmallWindowShownFlag之后再设置localOnRight
                container.setVideoPositionRight(localOnRight);
            } else {
                Logger.w("PKV2-FIX: [PrivateChat] ⚠️ PlayerLayoutContainer为null，无法重置状态");
            }

            // Sent only after the call is active and the container is updated.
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
        // Returns without work when all four fields are null or no container exists yet; the
        // avatars are then applied later by setLayoutContainer.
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
        // Binds the target's stream into the small view; used in swap mode, where local video
        // holds the main view.
        setupRemoteVideoToSmallView(videoViewManager, targetUid);
    }

    /**
     * 结束私聊，带停止状态锁防止重复调用
     */
    public int stopPrivateChat2() {
        // Wraps stopPrivateChat with a re-entry lock: a stop while another is running returns 0 at
        // once.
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
        // Camera off returns before any change, keeping the avatar UI. Otherwise the local
        // TextureView (main if localOnRight, small otherwise) and its parent are made visible,
        // opaque and raised to Z 10, and a layout refresh is posted.
        try {
            // 检查本地视频开启状态
            ChannelManager cm = channelManager != null ? channelManager : ChannelManager.getInstance();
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
        // Binds local video into the small window with the layout check enabled.
        setLocalVideoToSmallWindow(videoViewManager, false);
    }

    public int stopCall(int expectedCallId, int expectedAttemptSeq) {
        // Stops the call while guarding against a late stop from an older attempt. An
        // expectedCallId of 0 skips the match. A mismatch during an active call returns 0 without
        // stopping. If the same attempt is no longer active, cleanup still runs and
        // releaseUnownedConnection follows. Example: active call 7#2 with request 7#1 is ignored;
        // inactive, request 7#2 stops and then releases.
        boolean wasPrivateChatActive = privateChatActive;

        if (expectedCallId != 0 && wasPrivateChatActive) {
            boolean sameCall = expectedCallId == callId && expectedAttemptSeq == attemptSeq;
            if (!sameCall) {
                Logger.w("PKV2-W: [PrivateChat] 🚫 过期的停止请求 call=" + expectedCallId + "#" + expectedAttemptSeq
                        + "，当前 call=" + callId + "#" + attemptSeq + "，不作用于当前通话");
                return 0;
            }
        }

        // Computed before the stop, because stopPrivateChat changes the active flag.
        boolean privateCallAlreadyExited = expectedCallId != 0 && !wasPrivateChatActive
                && expectedCallId == callId && expectedAttemptSeq == attemptSeq;
        int result = stopPrivateChat2();
        if (privateCallAlreadyExited) {
            releaseUnownedConnection(expectedCallId, expectedAttemptSeq);
        }
        return result;
    }

    /**
     * 🪞 设置镜像模式（针对摄像头前置/后置）
     * 关键：只影响编码器给对方看的效果，不影响本地显示
     */
    public final void setMirrorMode(String context) {
        // Rebuilds the encoder configuration with the mirror mode taken from frontCamera. The slot
        // lookup below only logs; the canvas is not rebound. The String argument is used only in
        // the log line.
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.w("[PrivateChat] ⚠️ ChannelManager或RtcEngine为空，无法设置镜像");
            return;
        }

        // 根据摄像头类型设置镜像模式（影响推流给对方的视频效果）
        VideoEncoderConfiguration.MIRROR_MODE_TYPE mirrorMode;
        if (frontCamera) {
            // 前置摄像头：编码器镜像
            mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED;
        } else {
            // 后置摄像头：编码器非镜像
            mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;
        }
        
        // 创建编码器配置
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
            new VideoEncoderConfiguration.VideoDimensions(videoWidth, videoHeight),
            encoderFrameRate(),
            0,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
            mirrorMode // 编码器镜像模式
        );
        
        int result = channelManager.getEngine().setVideoEncoderConfiguration(configuration);
        
        // 检查本地视图槽位，Canvas 不重新设置
        try {
            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager != null) {
                // Tag of the slot holding local video: main_0 when local is on the right, sub_0
                // otherwise.
                var targetSlot = localOnRight ? "main_0" : "sub_0";
                VideoViewSlot slot = viewManager.findSlotByTag(targetSlot);
                if (slot != null) {
                    TextureView textureView = slot.getTextureView();
                    if (textureView != null) {
                        // 不重新设置Canvas，避免Surface重建导致卡顿
                        Logger.i("[PrivateChat] 🔄 跳过 Canvas 重新设置，避免 Surface 重建导致卡顿");
                        Logger.i("[PrivateChat] 💡 使用SDK默认镜像行为: slotId=" + targetSlot + ", 前置=镜像, 后置=非镜像");
                    } else {
                        Logger.w("[PrivateChat] ⚠️ TextureView 为空，无法重新设置 Canvas 镜像");
                    }
                } else {
                    Logger.w("[PrivateChat] ⚠️ Slot " + targetSlot + " 为空，无法重新设置 Canvas 镜像");
                }
            } else {
                Logger.w("[PrivateChat] ⚠️ VideoViewManager 为空，无法重新设置 Canvas 镜像");
            }
        } catch (Exception e) {
            Logger.e("[PrivateChat] ❌ 重新设置 Canvas 镜像异常: " + e.getMessage());
        }
        
        // 日志详细说明修改内容
        String mirrorText = mirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED ? "DISABLED" : "ENABLED";
        String cameraText = frontCamera ? "前置" : "后置";
        String canvasText = frontCamera ? "ENABLED" : "AUTO";
        String expectedView = frontCamera ? "镜像" : "非镜像";
        Logger.i("[PrivateChat] 🔄 镜像设置: 摄像头=" + cameraText + ", Canvas=" + canvasText + "(自己看" + expectedView + "), 编码器=" + mirrorText + "(对方看非镜像) - " + context + " (结果: " + result + ")");
        
        // 错误处理
        if (result != 0) {
            Logger.e("[PrivateChat] ❌ 设置镜像模式失败，错误码: " + result);
        } else {
            Logger.i("[PrivateChat] ✅ 镜像模式设置成功，对方将看到非镜像的正常画面");
        }
    }

    /**
     * Every routed event is treated as a first-frame event; the event name is not checked.
     */
    public final void dispatch(String event, Object data) {
        handleFirstFrame(data);
    }

    /**
     * 🎯 设置视频可见性
     * @param localVisible 本地视频是否可见
     * @param remoteVisible 远程视频是否可见
     */
    public void applyVideoVisibility(boolean localVisible, boolean remoteVisible) {
        // Forwards both flags to the current container, and only logs when there is none.
        Logger.i("👁️ 设置视频可见性 - 本地: " + localVisible + ", 远程: " + remoteVisible);
        
        try {
            // 获取布局容器实例并设置可见性
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                layoutContainer.setVideoVisible(localVisible, remoteVisible);
                Logger.i("✅ 视频可见性设置已传递到布局容器");
            } else {
                Logger.w("⚠️ PlayerLayoutContainer实例为空，无法设置视频可见性");
            }
            
        } catch (Exception e) {
            Logger.e("❌ 设置视频可见性失败: " + e.getMessage());
        }
    }

    public final void executeDelayedFallback(int correctFinalTargetUid) {
        // Target of the 500 ms post in setVideoArgs. It binds remote video into the main view only
        // if the target has joined in the meantime.
        if (remoteUserJoined && correctFinalTargetUid != 0) {
            Logger.i("PKV2-FIX: [PrivateChat] 🔄 延迟保底：用户已加入，执行保底绑定");
            Logger.i("PKV2-FIX: [PrivateChat]   - finalTargetUid: " + correctFinalTargetUid);
            Logger.i("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
            // 使用VideoViewManager来绑定视频
            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager != null) {
                Logger.i("PKV2-FIX: [PrivateChat] 🎯 执行保底绑定→大窗");
                setupRemoteVideoToMainView(viewManager, correctFinalTargetUid);
            } else {
                Logger.e("PKV2-E: [PrivateChat] ❌ 保底绑定失败：VideoViewManager为空");
            }
        } else {
            Logger.w("PKV2-W: [PrivateChat] ⏱️ 延迟保底：用户仍未加入（targetUid=" + correctFinalTargetUid + ", isRemoteUserJoined=" + remoteUserJoined + "），放弃保底绑定");
        }
    }

    public void setCameraOn(boolean isOn) {
        // Sets awaitingFirstFrame from the argument. false also cancels a pending delayed show, so
        // no fallback reveals the window.
        awaitingFirstFrame = isOn;
        if (!isOn) {
            cancelDelayedShow();
        }
    }

    /**
     * 🎯 通过容器重新应用视频可见性设置
     */
    public final void reapplyVisibility(PlayerLayoutContainer container) {
        // Runs 300 ms after setVideoArgs. The local flag comes from getAudioEnabled, or true
        // without a manager; the remote flag comes from remoteCameraOn.
        try {
            // 获取ChannelManager的摄像头状态
            var channelManager = this.getChannelManager();
            boolean localVisible = channelManager != null ? channelManager.getAudioEnabled() : true;
            boolean remoteVisible = this.getRemoteVideoEnabled();
            
            Logger.i("PKV2-FIX: [PrivateChat] 🛡️ 一体化参数设置后延迟重新应用视频可见性 - 本地:" + localVisible + " 远端:" + remoteVisible);
            
            // 通过容器重新设置可见性，应用用户摄像头状态
            container.setVideoVisible(localVisible, remoteVisible);
        } catch (Exception e) {
            Logger.w("PKV2-W: [PrivateChat] 延迟重新应用视频可见性异常: " + e.getMessage());
        }
    }

    public final void setupLocalVideoToMainView(VideoViewManager viewManager) {
        // Binds local video into the main view. With the surface ready it claims busy and binds
        // now. Otherwise it sets canvasReady true and busy false, registers a listener that binds
        // when the surface arrives, and after 200 ms checkSurfaceTimeout binds if neither has
        // happened yet and the main view is still the same object.
        try {
            var channelManager = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            boolean userCameraEnabled = channelManager != null ? channelManager.getAudioEnabled() : true;
            
            Logger.i("[PrivateChat] 📺 设置本地视频到大窗口，用户摄像头状态: " + userCameraEnabled);
            
            var mainSlot = viewManager.getMainTextureView();
            if (mainSlot == null) {
                Logger.e("[PrivateChat] ❌ 主视图TextureView为空，无法设置本地视频");
                return;
            }

            // 检查 Surface 就绪状态
            if (!mainSlot.isAvailable()) {
                Logger.w("[PrivateChat] ⚠️ 主窗口Surface未准备好，注册监听器等待Surface可用后再设置Canvas");
                canvasReady.set(true);
                busy.set(false);
                
                // Identity hash of the view, compared later to tell whether the main TextureView
                // was replaced in between.
                int textureViewHash = mainSlot.hashCode();
                boolean targetUserCameraEnabled = userCameraEnabled;
                mainSlot.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    public final void setupOnMainThread(VideoViewManager manager, boolean cameraEnabled) {
                        Logger.i("PKV2-DIAG: [PrivateChat] 📡 主线程执行setupLocalVideoToMainViewInternal");
                        setupLocalCanvas(manager, cameraEnabled);
                    }

                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // Claiming busy first means either this callback or the 200 ms check
                        // binds, never both.
                        if (busy.compareAndSet(false, true)) {
                            Logger.i("PKV2-DIAG: [PrivateChat] ✅ 主窗口Surface已准备好 (" + width + "x" + height + ")，开始设置本地视频Canvas");
                            Logger.i("PKV2-DIAG: [PrivateChat] 🎯 Surface回调成功，即将设置本地视频推流");
                            canvasReady.set(false);
                            mainSlot.setSurfaceTextureListener(null);
                            // 主线程设置 Canvas
                            new Handler(Looper.getMainLooper()).post(() -> setupOnMainThread(viewManager, targetUserCameraEnabled));
                            return;
                        }
                        // 已设置 Canvas，跳过
                        Logger.i("PKV2-DIAG: [PrivateChat] ⏭️ Canvas已被设置，跳过SurfaceTextureListener回调");
                    }
                    
                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        Logger.i("[PrivateChat] 主窗口Surface已销毁");
                        canvasReady.set(false);
                        return true;
                    }
                    
                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        Logger.i("[PrivateChat] 主窗口Surface尺寸变化: " + width + "x" + height);
                    }
                    
                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });
                
                // 200ms 超时检查
                PrivateChatController manager = this;
                new Handler(Looper.getMainLooper()).postDelayed(() -> manager.checkSurfaceTimeout(viewManager, textureViewHash, targetUserCameraEnabled), 200L);
                
                // ✅ 返回，等待 Surface 回调中设置 Canvas
                return;
            }

            // ✅ Surface 已就绪，重置标志并立即设置 Canvas
            canvasReady.set(false);
            // busy is claimed for the immediate bind, so a listener or timeout left from an
            // earlier wait finds it taken.
            busy.set(true);
            setupLocalCanvas(viewManager, userCameraEnabled);
        } catch (Exception exception) {
            Logger.e("[PrivateChat] 设置本地视频到大窗口异常: " + exception.getMessage());
        }
    }

    /**
     * 超时检查：Surface 回调未设置 Canvas 时，在主视图未变更的前提下直接设置
     */
    public final void checkSurfaceTimeout(VideoViewManager viewManager, int textureViewHash, boolean userCameraEnabled) {
        // canvasReady false means no wait is pending: the surface callback has taken over or the
        // wait was cancelled.
        if (!canvasReady.get()) {
            Logger.i("[PrivateChat] ⏭️ 超时检查：不在等待状态，跳过");
            return;
        }
        
        // 🔒 检查是否已被设置
        if (!busy.compareAndSet(false, true)) {
            Logger.i("[PrivateChat] ⏭️ 超时检查：Canvas已被设置，跳过");
            return;
        }
        
        // 检查私聊是否还在进行
        if (!privateChatActive) {
            Logger.i("[PrivateChat] ⏭️ 超时检查：私聊已结束，跳过");
            canvasReady.set(false);
            return;
        }
        
        // 检查视频位置是否还在右侧
        if (!localOnRight) {
            Logger.i("[PrivateChat] ⏭️ 超时检查：视频位置已改变（不在右侧），跳过");
            canvasReady.set(false);
            return;
        }
        
        var targetView = viewManager.getMainTextureView();
        // The same view object means no replacement, and setupLocalCanvas then binds even if the
        // surface is still missing.
        if (targetView != null && targetView.hashCode() == textureViewHash) {
            canvasReady.set(false);
            targetView.setSurfaceTextureListener(null);
            
            if (targetView.isAvailable()) {
                Logger.i("[PrivateChat] 🔄 超时检查：Surface已准备好，执行Canvas设置");
            } else {
                Logger.w("[PrivateChat] ⚠️ 超时检查：Surface仍未准备好，尝试强制设置Canvas");
            }
            
            setupLocalCanvas(viewManager, userCameraEnabled);
            return;
        }
        Logger.i("[PrivateChat] ⏭️ 超时检查：TextureView已变更，跳过");
        canvasReady.set(false);
    }

    /**
     * 🎯 实际设置本地视频Canvas的方法
     */
    public final void setupLocalCanvas(VideoViewManager viewManager, boolean userCameraEnabled) {
        try {
            // Camera on: bind and start the preview; the view is shown and raised only if both
            // return 0. Camera off: bind an empty canvas and hide the view.
            View mainSlot = viewManager.getMainTextureView();
            if (mainSlot == null) {
                Logger.e("[PrivateChat] ❌ 主视图TextureView为空，无法设置本地视频");
                return;
            }

            // 只在用户摄像头开启时才设置本地视频画布
            if (channelManager != null && channelManager.getEngine() != null) {
                if (userCameraEnabled) {
                    // 用户摄像头开启 - 设置正常视频画布
                    Logger.i("[PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");
                    var localCanvas = new VideoCanvas(mainSlot, Constants.RENDER_MODE_HIDDEN, 0);
                    int canvasResult = channelManager.getEngine().setupLocalVideo(localCanvas);
                    int previewResult = channelManager.getEngine().startPreview();
                    
                    if (canvasResult == 0 && previewResult == 0) {
                        mainSlot.setVisibility(View.VISIBLE);
                        mainSlot.setZ(10.0f);
                        Logger.i("PKV2-DIAG: [PrivateChat] ✅ 本地视频设置到大窗口成功 - setupLocalVideo: " + canvasResult + ", startPreview: " + previewResult);
                        Logger.i("PKV2-DIAG: [PrivateChat] 📡 本地视频推流状态: 已启动，对方应该能看到我方画面");
                        Logger.i("PKV2-DIAG: [PrivateChat] 📊 视频参数: TextureView可见=" + (mainSlot.getVisibility() == View.VISIBLE) + 
                            ", Width=" + mainSlot.getWidth() + ", Height=" + mainSlot.getHeight());
                    } else {
                        Logger.e("PKV2-DIAG: [PrivateChat] ❌ 本地视频设置失败 - setupLocalVideo: " + canvasResult + ", startPreview: " + previewResult);
                        Logger.e("PKV2-DIAG: [PrivateChat] ⚠️ 对方可能看不到我方画面！");
                    }
                } else {
                    // 用户摄像头关闭 - 设置空画布并隐藏视图
                    Logger.i("[PrivateChat] 🚫 用户摄像头关闭，设置空画布");
                    var blankCanvas = new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, 0);
                    int canvasResult = channelManager.getEngine().setupLocalVideo(blankCanvas);
                    mainSlot.setVisibility(View.INVISIBLE);
                    Logger.i("[PrivateChat] ✅ 空画布设置完成，摄像头保持关闭 - setupLocalVideo: " + canvasResult);
                }
            } else {
                Logger.e("[PrivateChat] ❌ ChannelManager或RTC引擎为空，无法设置本地视频");
            }
        } catch (Exception ex) {
            Logger.e("[PrivateChat] 设置本地视频到大窗口内部异常: " + ex.getMessage());
        }
    }


    public final void resetVideoCanvases(VideoViewManager videoManager) {
        // Called once the main surface is ready after returning from the background. It clears the
        // local binding and the target's remote binding, then after 100 ms re-binds both through
        // switchVideoMode.
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5f00\u59cb\u6267\u884c\u5df2\u63a5\u901a\u72b6\u6001\u7684\u89c6\u56fe\u5207\u6362");
        
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.error("PKV2-E: [PrivateChat] channelManager\u6216rtcEngine\u4e3anull\uff0c\u65e0\u6cd5\u5207\u6362\u89c6\u56fe");
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] Step 1: \u6e05\u7a7a\u5927\u7a97\u7684\u672c\u5730\u9884\u89c8\u7ed1\u5b9a");

        try {
            VideoCanvas emptyLocalCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            int result = channelManager.getEngine().setupLocalVideo(emptyLocalCanvas);
            Logger.info("PKV2-I: [PrivateChat] \u2705 \u5927\u7a97\u672c\u5730\u9884\u89c8\u6e05\u7a7a\u7ed3\u679c: " + result);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u6e05\u7a7a\u5927\u7a97\u672c\u5730\u9884\u89c8\u5931\u8d25: " + e.getMessage());
        }

        Logger.info("PKV2-I: [PrivateChat] Step 2: \u6e05\u7a7a\u8fdc\u7a0b\u89c6\u9891\u7684\u65e7\u7ed1\u5b9a (targetUid=" + targetUid + ")");
        try {
            VideoCanvas emptyRemoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, targetUid);
            int result = channelManager.getEngine().setupRemoteVideo(emptyRemoteCanvas);
            Logger.info("PKV2-I: [PrivateChat] \u2705 \u8fdc\u7a0b\u89c6\u9891\u65e7\u7ed1\u5b9a\u6e05\u7a7a\u7ed3\u679c: " + result);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u6e05\u7a7a\u8fdc\u7a0b\u89c6\u9891\u65e7\u7ed1\u5b9a\u5931\u8d25: " + e.getMessage());
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            switchVideoMode(videoManager);
        }, 100);
    }

    public void forceReset() {
        // Resets the join flag and canvas tracking. targetUid is kept only when it is positive and
        // a non-empty channel id is present; for example 1234 with channel "c1" stays, while 1234
        // with an empty id becomes 0.
        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd25 \u5f3a\u5236\u6e05\u7406\u72b6\u6001\uff08\u7531\u5916\u90e8\u8c03\u7528\uff09");
        
        remoteUserJoined = false;
        // Keep targetUid while a private chat is starting up
        if (targetUid <= 0 || remoteUserJoined || targetChannelId == null || targetChannelId.isEmpty()) {
            targetUid = 0;
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: 0\uff08\u5df2\u6e05\u7406\uff09");
        } else {
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid + "\uff08\u4fdd\u7559\uff0c\u79c1\u804a\u542f\u52a8\u4e2d\uff09");
        }
        canvasState = CanvasState.NOT_SET;
        lastUpdateTime = 0;
        retryCount = 0;
        Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u5f3a\u5236\u6e05\u7406\u5b8c\u6210");
        Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
        Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + canvasState);
    }

    public final void completeVideoSwap() {
        // Reports the new side after a swap with both cameras off, then releases the swap lock
        // even if sending throws.
        try {
            sendPositionSwitched();
            Logger.info("\u2705 \u65e0\u95ea\u70c1\u89c6\u9891\u4f4d\u7f6e\u5207\u6362\u5b8c\u6210\uff08\u53cc\u65b9\u6444\u50cf\u5934\u5173\u95ed\uff09");
        } finally {
            // Release the swap lock so later swaps can run
            positionSwapping = false;
        }
    }

    public void swapVideoPosition() {
        // Flips the local position, tells the container, decides whether both cameras are off and
        // posts handleCameraSwitchFlow. positionSwapping blocks camera-off UI updates in the
        // binding methods until applyVideoPositionDelayed or completeVideoSwap clears it.
        if (!privateChatActive) {
            Logger.warn("\u26a0\ufe0f \u79c1\u804a\u672a\u6fc0\u6d3b\uff0c\u65e0\u6cd5\u5207\u6362\u89c6\u9891\u4f4d\u7f6e");
            return;
        }
        Logger.info("\ud83d\udd04 \u5207\u6362\u89c6\u9891\u4f4d\u7f6e: ".concat(localOnRight ? "\u53f3->\u5de6" : "\u5de6->\u53f3"));
        boolean bothCamerasOff = true;
        positionSwapping = true;
        // The exclusive-or with true toggles the flag: false becomes true and true becomes false.
        localOnRight ^= true;
        PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
        if (container != null) {
            container.setVideoPositionRight(localOnRight);
        }
        ChannelManager cm = channelManager;
        if (cm == null) {
            cm = ChannelManager.getInstance();
        }
        boolean cameraOn = true;
        if (cm != null) {
            cameraOn = cm.getAudioEnabled();
        }
        // bothCamerasOff stays true only when both the local camera (from getAudioEnabled, true
        // without a manager) and the remote camera are off.
        if (cameraOn || remoteCameraOn) {
            bothCamerasOff = false;
        }
        Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa5 \u6444\u50cf\u5934\u72b6\u6001 - \u672c\u5730:" + cameraOn
                + ", \u8fdc\u7a0b:" + remoteCameraOn + ", \u53cc\u5173:" + bothCamerasOff);
        final boolean finalBothCamerasOff = bothCamerasOff;
        new Handler(Looper.getMainLooper()).post(() -> handleCameraSwitchFlow(finalBothCamerasOff, container));
    }

    public final String errorCodeToMessage(int code) {
        // Maps engine error codes to readable messages for the logs. Unknown codes fall through to
        // a generic label that includes the number, and -103 and -110 return the same label.
        switch (code) {
            case -134:
                return "\u6444\u50cf\u5934\u542f\u52a8\u5931\u8d25";
            case -117:
                return "\u9891\u9053\u8fde\u63a5\u5931\u8d25";
            case -120:
                return "\u9891\u9053\u8fde\u63a5\u88ab\u4e2d\u65ad";
            case -119:
                return "\u9891\u9053\u8fde\u63a5\u8d85\u65f6";
            case -1204:
                return "\u505c\u6b62\u6444\u50cf\u5934\u5931\u8d25";
            case -1203:
                return "\u542f\u52a8\u6444\u50cf\u5934\u5931\u8d25";
            case -1202:
                return "\u521d\u59cb\u5316\u6444\u50cf\u5934\u5931\u8d25";
            case -1201:
                return "\u6253\u5f00\u6444\u50cf\u5934\u5931\u8d25";
            case -1011:
                return "\u505c\u6b62\u97f3\u9891\u64ad\u653e\u5931\u8d25";
            case -1010:
                return "\u542f\u52a8\u97f3\u9891\u64ad\u653e\u5931\u8d25";
            case -1009:
                return "\u505c\u6b62\u97f3\u9891\u5f55\u5236\u5931\u8d25";
            case -1008:
                return "\u542f\u52a8\u97f3\u9891\u5f55\u5236\u5931\u8d25";
            case -1007:
                return "\u505c\u6b62\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1006:
                return "\u542f\u52a8\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1005:
                return "\u521d\u59cb\u5316\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1004:
                return "\u6253\u5f00\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1003:
                return "\u8bbe\u7f6e\u9891\u9053Profile\u5931\u8d25";
            case -1002:
                return "\u8bbe\u7f6eApp ID\u5931\u8d25";
            case -1001:
                return "\u52a0\u8f7d\u52a8\u6001\u5e93\u5931\u8d25";
            case -114:
                return "\u62d2\u7edd\u8bbf\u95ee\u9891\u9053";
            case -113:
                return "\u67e5\u627e\u9891\u9053\u5931\u8d25";
            case -112:
                return "\u7f51\u7edc\u8fde\u63a5\u4e22\u5931";
            case -111:
                return "\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad";
            case -110:
                return "\u65e0\u6548\u7684Token";
            case -109:
                return "Token\u5df2\u8fc7\u671f";
            case -103:
                return "\u65e0\u6548\u7684Token";
            case -102:
                return "\u65e0\u6548\u7684\u9891\u9053\u540d";
            case -101:
                return "\u65e0\u6548\u7684App ID";
            case -7:
                return "SDK\u672a\u521d\u59cb\u5316";
            case -6:
                return "SDK\u7f13\u51b2\u533a\u8fc7\u5c0f";
            case -5:
                return "SDK\u62d2\u7edd";
            case -4:
                return "SDK\u4e0d\u652f\u6301";
            case -3:
                return "SDK\u672a\u51c6\u5907\u597d";
            case -2:
                return "\u65e0\u6548\u53c2\u6570";
            case -1:
                return "\u4e00\u822c\u9519\u8bef";
            case 0:
                return "\u6210\u529f";
            default:
                return "\u672a\u77e5\u9519\u8bef\u7801: " + code;
        }
    }

    public final void updateVideoIfEnabled() {
        // Refreshes the UI after a swap only while the call is still active.
        if (privateChatActive) {
            refreshUiAfterSwitch();
        }
    }

    public final void updateAvatarDisplay() {
        // Avatars follow localOnRight. On the right, self is passed first for the left slot and
        // the target second; otherwise the target is left and self right. Sizes are passed
        // positionally and do not swap with the people.
        try {
            Logger.info("PKV2-I: \ud83d\udc64 \u66f4\u65b0\u5934\u50cf\u663e\u793a - \u81ea\u5df1: " + selfName + "(" + selfAvatarUrl
                    + "), \u5bf9\u65b9: " + targetName + "(" + targetAvatarUrl + ")");
            
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                // Falls back to the stored field when no current instance exists.
                container = layoutContainer;
            }
            
            if (container == null) {
                Logger.warn("PKV2-W: PlayerLayoutContainer\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u66f4\u65b0\u5934\u50cf\u663e\u793a");
                return;
            }
            
            if (localOnRight) {
                // Arguments: left name/avatar, right name/avatar, left size, right size
                container.setAvatarInfo(
                    selfName, selfAvatarUrl,
                    targetName, targetAvatarUrl,
                    leftHeadWidth, leftHeadHeight,
                    rightHeadWidth, rightHeadHeight
                );
                Logger.info("PKV2-I: \ud83d\udc64 \u53f3\u4fa7\u6a21\u5f0f\uff1a\u5de6\u4fa7=\u81ea\u5df1(" + leftHeadWidth + "x" + leftHeadHeight
                        + "px)\uff0c\u53f3\u4fa7=\u5bf9\u65b9(" + rightHeadWidth + "x" + rightHeadHeight + "px)");
            } else {
                container.setAvatarInfo(
                    targetName, targetAvatarUrl,
                    selfName, selfAvatarUrl,
                    leftHeadWidth, leftHeadHeight,
                    rightHeadWidth, rightHeadHeight
                );
                Logger.info("PKV2-I: \ud83d\udc64 \u5de6\u4fa7\u6a21\u5f0f\uff1a\u5de6\u4fa7=\u5bf9\u65b9(" + leftHeadWidth + "x" + leftHeadHeight
                        + "px)\uff0c\u53f3\u4fa7=\u81ea\u5df1(" + rightHeadWidth + "x" + rightHeadHeight + "px)");
            }
            
            Logger.info("PKV2-I: \ud83d\udc64 \u5934\u50cf\u663e\u793a\u66f4\u65b0\u5b8c\u6210 - \u5df2\u9884\u521d\u59cb\u5316\u5934\u50cf\u89c6\u56fe");
            
        } catch (Exception e) {
            Logger.error("PKV2-E: \u274c \u66f4\u65b0\u5934\u50cf\u663e\u793a\u5931\u8d25: " + e.getMessage());
        }
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public final void delayedUiUpdate(PlayerLayoutContainer container, boolean cameraOn) {
        // Second visibility pass 100 ms after refreshUiState, reading remoteCameraOn at that time.
        if (container != null) {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd27 \u5ef6\u8fdf\u66f4\u65b0UI\u72b6\u6001\uff0c\u786e\u4fdd\u5934\u50cf\u663e\u793a\u6b63\u786e");
            container.setVideoVisible(cameraOn, remoteCameraOn);
        }
    }

    public final void applyEncoderMirror() {
        // Rebuilds the full encoder configuration after a camera switch, with the mirror mode
        // following the new frontCamera value and the same size, frame rate and orientation as
        // configureVideo.
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.warn("[PrivateChat] \u26a0\ufe0f \u65e0\u6cd5\u8bbe\u7f6e\u7f16\u7801\u5668\u955c\u50cf\uff1aChannelManager\u6216RtcEngine\u4e3a\u7a7a");
            return;
        }
        
        try {
            // Front camera mirrors the encoded stream, rear camera does not
            VideoEncoderConfiguration.MIRROR_MODE_TYPE mirrorMode;
            if (frontCamera) {
                mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED;
            } else {
                mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;
            }
            
            VideoEncoderConfiguration.VideoDimensions dimensions =
                new VideoEncoderConfiguration.VideoDimensions(videoWidth, videoHeight);
            VideoEncoderConfiguration.FRAME_RATE fps = encoderFrameRate();
                
            VideoEncoderConfiguration config = new VideoEncoderConfiguration(
                dimensions,
                fps,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                mirrorMode
            );
            
            int result = channelManager.getEngine().setVideoEncoderConfiguration(config);
            
            String mirrorModeStr = mirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED 
                ? "DISABLED" : "ENABLED";
            Logger.info("[PrivateChat] \ud83d\udd04 \u7f16\u7801\u5668\u955c\u50cf\u8bbe\u7f6e: \u6444\u50cf\u5934="
                    + (frontCamera ? "\u524d\u7f6e" : "\u540e\u7f6e") + ", \u7f16\u7801\u5668=" + mirrorModeStr
                    + " (\u5bf9\u65b9\u770b\u975e\u955c\u50cf) - \u7ed3\u679c: " + result);
            
        } catch (Exception e) {
            Logger.error("[PrivateChat] \u274c \u8bbe\u7f6e\u7f16\u7801\u5668\u955c\u50cf\u5f02\u5e38: " + e.getMessage());
        }
    }

    public final double getDoubleOr(Map<String, Object> params, String key, double defaultValue) {
        // Any Number is widened to double; a missing key, null or another type gives the default.
        Object obj = params.get(key);
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        return defaultValue;
    }

    public final void refreshContainerLayout(View adjustable, VideoViewSlot rightSlot) {
        // Runs after a re-parent in verifySecondaryContainer: requests layout and then restores
        // the slot's alpha.
        adjustable.requestLayout();
        Logger.info("PKV2-I: [PrivateChat] \u2705 \u53f3\u4fa7\u5bb9\u5668\u5e03\u5c40\u5df2\u5237\u65b0\uff08\u9a8c\u8bc1\u4fee\u590d\uff09");
        restoreSubSlotAlpha(rightSlot, adjustable);
    }

    public void refreshUiState() {
        // Re-applies visibility from the current camera states. When any avatar field is non-null,
        // avatars are redrawn and visibility is applied again 100 ms later through
        // delayedUiUpdate, which reads remoteCameraOn at that time.
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5f00\u59cb\u66f4\u65b0UI\u4ee5\u53cd\u6620\u5f53\u524d\u89c6\u9891\u72b6\u6001");

        try {
            ChannelManager cm = channelManager;
            if (cm == null) {
                cm = ChannelManager.getInstance();
            }
            
            boolean cameraOn = true;
            if (cm != null) {
                cameraOn = cm.getAudioEnabled();
            }

            Logger.info("PKV2-I: [PrivateChat] \u5f53\u524d\u9884\u89c8\u89c6\u9891\u72b6\u6001: " + cameraOn);

            Logger.info("PKV2-I: [PrivateChat] \u5f53\u524d\u89c6\u9891\u4f4d\u7f6e: "
                    .concat(localOnRight ? "\u53f3\u4fa7(\u5927\u7a97\u53e3)" : "\u5de6\u4fa7(\u5c0f\u7a97\u53e3)"));

            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();

            if (container != null) {
                // Avatars need to be set again after the positions are swapped
                if (targetName != null || targetAvatarUrl != null || selfName != null || selfAvatarUrl != null) {
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd27 \u4ea4\u6362\u4f4d\u7f6e\u540e\uff0c\u786e\u4fdd\u5934\u50cf\u4fe1\u606f\u5df2\u8bbe\u7f6e");
                    updateAvatarDisplay();

                    final boolean finalCameraOn = cameraOn;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        delayedUiUpdate(container, finalCameraOn);
                    }, 100);
                }
                
                container.setVideoVisible(cameraOn, remoteCameraOn);
                
                if (localOnRight) {
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u53f3\u4fa7\u6a21\u5f0f - \u672c\u5730(\u53f3\u4fa7): "
                            + cameraOn + ", \u8fdc\u7a0b(\u5de6\u4fa7): " + remoteCameraOn);
                } else {
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5de6\u4fa7\u6a21\u5f0f - \u672c\u5730(\u5de6\u4fa7): "
                            + cameraOn + ", \u8fdc\u7a0b(\u53f3\u4fa7): " + remoteCameraOn);
                }

                Logger.info("PKV2-I: [PrivateChat] \u2705 \u89c6\u9891\u53ef\u89c1\u6027\u5df2\u66f4\u65b0 - \u672c\u5730: "
                        + cameraOn + ", \u8fdc\u7a0b: " + remoteCameraOn);
            } else {
                Logger.warn("PKV2-I: [PrivateChat] \u26a0\ufe0f PlayerLayoutContainer\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u66f4\u65b0\u89c6\u9891\u53ef\u89c1\u6027");
            }

            Logger.info("PKV2-I: [PrivateChat] \u2705 UI\u72b6\u6001\u66f4\u65b0\u5b8c\u6210");

        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] \u274c \u66f4\u65b0UI\u72b6\u6001\u5931\u8d25: " + e.getMessage());
        }
    }

    public final void scheduleCanvasSetup(VideoViewManager videoManager) {
        // Runs on the main thread after the surface wait and binds both streams through
        // setupCanvasPositions.
        Logger.info("PKV2-DIAG: [PrivateChat] \ud83c\udfaf \u6267\u884c\u5ef6\u8fdf\u7684\u89c6\u9891Canvas\u8bbe\u7f6e");
        setupCanvasPositions(videoManager);
    }
}
