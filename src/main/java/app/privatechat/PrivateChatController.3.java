package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;
import rtc.ChannelInfo;
import video.VideoViewManager;

public class PrivateChatController {

    public EventManager eventBus;
    public ChannelManager channelManager;

    public boolean isPrivateChatActive = false;
    public boolean isVideoPositionRight = false;
    public volatile long lastSwapTimestamp = 0L;
    public String localCallTag = "";
    public String localAvatarUrl = "";
    public String remoteCallTag = "";
    public String remoteAvatarUrl = "";

    public boolean showMarginView = false;

    // 布局尺寸（已由 dp 转为 px）
    public int viewContainerLeftHeadWidthDp = 0;
    public int viewContainerLeftHeadHeightDp = 0;
    public int viewContainerRightHeadWidthDp = 0;
    public int viewContainerRightHeadHeightDp = 0;
    public int viewContainerLeftOffsetDp = 0;
    public int viewContainerTopOffsetDp = 0;

    // 小窗口尺寸（px）
    public int layoutWidthPx = 0;
    public int layoutHeightPx = 0;

    public String channelId = "";
    public String token = "";
    public int uid = 0;
    public int rtcUid = 0;
    public int videoWidth = 1280;
    public int videoHeight = 720;
    public int videoFps = 15;
    public String callType = "";

    // 等待首帧事件
    public volatile boolean awaitingFirstFrame = false;

    public volatile boolean isRemoteUserJoined = false;

    public boolean isRemoteVideoEnabled = true;

    public boolean isRemoteAudioEnabled = true;

    public boolean isLocalAudioEnabled = true;

    public volatile boolean isFromPreviewMode = false;

    public volatile int currentCallId = 0;
    public volatile int currentAttemptSeq = 0;

    public final AtomicBoolean isBusy = new AtomicBoolean(false);

    public final void sendChatInactive() {
        // With no event bus set, this sends nothing.
        if (eventBus != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", false);
            eventBus.sendEvent("onPrivateChatStateChanged", data);
        }
    }

    public boolean getLocalAudioEnabled() {
        return isLocalAudioEnabled;
    }

        /**
         * Reports isVideoPositionRight as it stands, so it must be called after the position field
         * is updated.
         */
        public final void sendPositionSwitched() {
            if (eventBus != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("isRight", isVideoPositionRight);
                eventBus.sendEvent("onPrivateChatPositionSwitched", data);
            }
        }

        public boolean getActive() {
            return isPrivateChatActive;
        }

        public void onRemoteAudioStateChanged(int uid, int state, int reason) {
            // 只监控目标用户的音频状态
            if (uid != this.rtcUid) {
                return;
            }

            Logger.info("PKV2-I: [PrivateChat] 🔄 远程用户音频状态变化 - UID: " + uid + ", State: " + state + ", Reason: " + reason);
            Logger.info("PKV2-I: [PrivateChat] 🔍 当前isRemoteAudioEnabled状态: " + isRemoteAudioEnabled);

            // state: 0=STOPPED(关闭), 1=STARTING(启动中), 2=DECODING(播放中)
            // 更新远程用户音频状态
            // 注意：
            // - state=0 (STOPPED) 表示麦克风关闭，应视为停用
            // - state=1 (STARTING) 和 state=2 (DECODING) 表示麦克风开启，视为启用
            boolean wasRemoteAudioEnabled = isRemoteAudioEnabled;

            // States other than 0, 1 and 2 leave isRemoteAudioEnabled untouched, so they never
            // trigger a notification.
            if (state == 0) {
                // STOPPED状态：关闭麦克风
                isRemoteAudioEnabled = false;
                Logger.info("PKV2-I: [PrivateChat] 🚫 远程用户关闭了麦克风 (state=STOPPED, reason=" + reason + ")");
            } else if (state == 1) {
                // STARTING状态：正在启动麦克风
                isRemoteAudioEnabled = true;
                Logger.info("PKV2-I: [PrivateChat] 🎤 远程用户音频启动中 (state=STARTING, reason=" + reason + ")");
            } else if (state == 2) {
                // DECODING状态：正在播放音频
                isRemoteAudioEnabled = true;
                Logger.info("PKV2-I: [PrivateChat] 🔊 远程用户音频正在播放 (state=DECODING, reason=" + reason + ")");
            }

            Logger.info("PKV2-I: [PrivateChat] 🔍 新状态: " + isRemoteAudioEnabled + ", 旧状态: " + wasRemoteAudioEnabled + ", 是否变化: " + (isRemoteAudioEnabled != wasRemoteAudioEnabled));

            // 只有状态变化时才发送通知
            if (isRemoteAudioEnabled != wasRemoteAudioEnabled) {
                Logger.info("PKV2-I: [PrivateChat] ✅ 远程用户音频状态已更新: " + isRemoteAudioEnabled);
                notifyAudioState(uid, isRemoteAudioEnabled);
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 音频状态未变化，跳过通知 (当前状态: " + isRemoteAudioEnabled + ")");
            }
        }


        /**
         * 获取远程用户摄像头状态
         */
        public boolean getRemoteVideoEnabled() {
            return isRemoteVideoEnabled;
        }

        /**
         * Joins by users other than rtcUid are logged and ignored. isRemoteUserJoined is set only
         * for the target.
         */
        public void onRemoteUserJoined(int uid) {
            Logger.info("PKV2-FIX: [PrivateChat] 🎉 远程用户加入回调: uid=" + uid + ", 目标用户: " + rtcUid);

            // 只处理目标用户
            if (uid == rtcUid) {
                Logger.info("PKV2-FIX: [PrivateChat] ✅ 目标用户已加入频道，开始设置远程视频画布");
                isRemoteUserJoined = true;

                // 手动订阅远程用户的视频流和音频流
                if (channelManager != null && channelManager.getRtcEngine() != null) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔔 手动订阅目标用户的视频流");
                    try {
                        // Both remote streams are unmuted before the canvas is applied. A failure
                        // here is only logged, and the canvas is still posted below.
                        int videoResult = channelManager.getRtcEngine().muteRemoteVideoStream(uid, false);
                        Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteVideoStream(uid=" + uid + ", mute=false) → result: " + videoResult);

                        int audioResult = channelManager.getRtcEngine().muteRemoteAudioStream(uid, false);
                        Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteAudioStream(uid=" + uid + ", mute=false) → result: " + audioResult);

                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 手动订阅完成，确保视频流可以渲染");
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [PrivateChat] ❌ 手动订阅失败: " + e.getMessage());
                    }
                }

                // 在主线程中设置远程视频画布
                new Handler(Looper.getMainLooper()).post(() -> {
                    applyRemoteCanvas(uid);
                });
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 非目标用户加入: uid=" + uid + ", 期望目标=" + rtcUid);
            }
        }

        
        public void onRemoteVideoStateChanged(int uid, int state, int reason) {
            // 只监控目标用户的视频状态
            if (uid != rtcUid) {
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
            boolean wasRemoteVideoEnabled = isRemoteVideoEnabled;
            if (state == 0) {
                // STOPPED状态：摄像头关闭
                isRemoteVideoEnabled = false;
                Logger.warn("PKV2-DIAG: [PrivateChat] 🚫 远程用户关闭了摄像头 (state=STOPPED, reason=" + reason + ")");

                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 这可能导致对方看不到我方画面而挂断！检查本地推流是否正常");
            } else if (state == 2) {
                // DECODING状态：视频正在解码（画面正常显示）
                isRemoteVideoEnabled = true;
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 远程用户视频正在播放 (state=DECODING, reason=" + reason + ")");
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 我方能看到对方的画面");

                // 检查是否从预览模式切换过来，需要重新绑定视频
                if (isFromPreviewMode) {
                    Logger.info("PKV2-I: [PrivateChat] ⏱️ 检测到从预览模式切换，延迟100ms后重新绑定视频");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        rebindVideoCanvas();
                    }, 100L);
                } else {
                    // 非预览模式，直接更新远程视频Canvas
                    Logger.info("PKV2-I: [PrivateChat] 📺 远程视频恢复，只更新远程视频Canvas，不重新设置整个Canvas");
                    VideoViewManager viewManager = VideoViewManager.getInstance();
                    if (viewManager != null && channelManager != null && channelManager.getRtcEngine() != null) {

                        // When the video position is on the right, the remote stream goes to the
                        // small view; otherwise it goes to the main view.
                        if (isVideoPositionRight) {
                            setupRemoteVideoToSmallView(viewManager, rtcUid);
                        } else {
                            routeRemoteVideoToMain(viewManager, rtcUid);
                        }
                    }
                }
            } else if (state == 1) {
                // STARTING状态：视频正在启动
                Logger.info("PKV2-I: [PrivateChat] 🎥 远程用户视频启动中 (state=STARTING, reason=" + reason + ") - 等待解码，不更新UI");
                // STARTING returns before the change check, so no flag is updated and no refresh
                // is posted. The UI keeps its last state until DECODING or STOPPED arrives.
                return; // STARTING阶段不更新UI，等待DECODING
            }

            // 只有状态真正变化时才发送通知
            if (isRemoteVideoEnabled != wasRemoteVideoEnabled) {
                Logger.info("PKV2-I: [PrivateChat] ✅ 远程用户视频状态已更新: " + isRemoteVideoEnabled);
                // The value is captured now, so the posted refresh uses the state seen here even
                // if the field changes before the runnable runs.
                final boolean finalState = isRemoteVideoEnabled;
                new Handler(Looper.getMainLooper()).post(() -> {
                    refreshRemoteVideoState(finalState, uid);
                });
            }
        }

        
        /**
         * 以主播身份加入私聊频道，返回错误码
         */
        public final int joinChannel() {
            // Return codes are 3 when there is no ChannelManager and 1 when joining throws. Any
            // other value comes from joinMainChannelWithMode.
            if (channelManager == null) {
                Logger.error("❌ ChannelManager未初始化");
                return 3;
            }
            
            try {
                return channelManager.joinMainChannelWithMode(
                    channelId, token, uid,
                    ChannelInfo.ClientRole.BROADCASTER,
                    currentCallId, currentAttemptSeq
                );
            } catch (Exception e) {
                Logger.logException("❌ 加入私聊频道异常", e);
                return 1;
            }
        }
        
        /**
         * Canvases are restored only while the chat is active, a view manager exists and the
         * target user has joined.
         */
        public void resumeFromBackground() {
            if (!isPrivateChatActive) {
                Logger.info("PKV2-I: [PrivateChat] onResumeFromBackground - 私聊未激活，跳过");
                return;
            }

            Logger.info("PKV2-I: [PrivateChat] 🔄 从后台恢复 - 开始检查并恢复视频状态");
            Logger.info("PKV2-I: [PrivateChat] 📊 状态: isRemoteUserJoined=" + isRemoteUserJoined +
                    ", targetUid=" + rtcUid + ", isRemoteVideoEnabled=" + isRemoteVideoEnabled + ", isVideoPositionRight=" + isVideoPositionRight + ", isFromPreviewMode=" + isFromPreviewMode);

            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager == null) {
                Logger.warn("PKV2-W: [PrivateChat] viewManager为null，跳过Canvas刷新");
                return;
            }

            // An rtcUid of 0 means no target is set, so there is nothing to rebind.
            if (isRemoteUserJoined && rtcUid != 0) {
                TextureView mainTextureView = viewManager.getMainTextureView();
                if (mainTextureView != null) {
                    // When the surface is already available, the canvases are reset immediately.
                    // Otherwise the reset waits for the surface callback.
                    if (mainTextureView.isAvailable()) {
                        // Surface已准备就绪，立即执行已接通状态的视图切换
                        Logger.info("PKV2-I: [PrivateChat] 🔄 Surface已可用，立即执行已接通状态的视图切换");
                        resetVideoCanvases(viewManager);
                    } else {
                        // Surface未准备好，等待回调（不使用延迟）
                        Logger.info("PKV2-I: [PrivateChat] ⏳ Surface未准备好，等待 SurfaceTextureListener 回调");
                        // This replaces any listener already on the main TextureView. It is
                        // cleared on the first available callback, so the switch runs at most once
                        // per registration.
                        mainTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            // Surface 就绪后执行已接通状态的视图切换
                            public final void runViewSwitch(VideoViewManager manager) {
                                PrivateChatController.runConnectedViewSwitch(PrivateChatController.this, manager);
                            }

                            @Override
                            public void onSurfaceTextureAvailable(
                                    android.graphics.SurfaceTexture surface,
                                    int width, int height) {
                                // The chat may have ended between registering the listener and the
                                // surface becoming available. In that case the listener is dropped
                                // without switching views.
                                if (!PrivateChatController.isActive(PrivateChatController.this)) {
                                    Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略已接通状态的Surface回调");
                                    mainTextureView.setSurfaceTextureListener(null);
                                    return;
                                }
                                // Surface准备好了，移除回调
                                Logger.info("PKV2-I: [PrivateChat] 🔥 Surface准备就绪，延迟50ms后执行视图切换");
                                mainTextureView.setSurfaceTextureListener(null);
                                // The view switch runs 50ms after the surface reports available,
                                // not inside the callback itself.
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
                Logger.info("PKV2-I: [PrivateChat] 远程用户未加入(isRemoteUserJoined=" + isRemoteUserJoined + ", targetUid=" + rtcUid + ")，跳过视图重绑定（可能还在等待接通）");
            }
        }

    public final void refreshLayout() {
        applyPrivateChatLayout();
    }

    /**
     * 解析布局参数（dp 转为 px）
     */
    public final void parseLayoutParams(Map<String, Object> arguments) {
        Logger.info("PKV2-I: [PrivateChat] 🔧 开始解析布局参数");

        if (arguments.containsKey("smallW")) {
            // Each present key must hold a Number. A non-number value throws ClassCastException,
            // and a null value throws NullPointerException. Keys that are absent keep their
            // earlier values.
            int smallW = ((Number) arguments.get("smallW")).intValue();
            layoutWidthPx = dpToPx(smallW);
            Logger.info("PKV2-I: [PrivateChat] 小窗口宽度: " + smallW + "dp → " + layoutWidthPx + "px");
        }
        if (arguments.containsKey("smallH")) {
            int smallH = ((Number) arguments.get("smallH")).intValue();
            layoutHeightPx = dpToPx(smallH);
            Logger.info("PKV2-I: [PrivateChat] 小窗口高度: " + smallH + "dp → " + layoutHeightPx + "px");
        }
        if (arguments.containsKey("leftHeadWidth")) {
            int leftHeadWidth = ((Number) arguments.get("leftHeadWidth")).intValue();
            viewContainerLeftHeadWidthDp = dpToPx(leftHeadWidth);
        }
        if (arguments.containsKey("leftHeadHeight")) {
            int leftHeadHeight = ((Number) arguments.get("leftHeadHeight")).intValue();
            viewContainerLeftHeadHeightDp = dpToPx(leftHeadHeight);
        }
        if (arguments.containsKey("rightHeadWidth")) {
            int rightHeadWidth = ((Number) arguments.get("rightHeadWidth")).intValue();
            // The right-hand head size is scaled to 70% and truncated before conversion. For
            // example, 45dp × 0.7 = 31.5dp, which becomes 31dp and is then converted to px.
            double scaledWidth = rightHeadWidth * 0.7;
            viewContainerRightHeadWidthDp = dpToPx((int) scaledWidth);
            Logger.info("PKV2-I: [PrivateChat] 🔧 右侧头像缩小: " + rightHeadWidth + "dp → " + scaledWidth + "dp → " + viewContainerRightHeadWidthDp + "px");
        }
        if (arguments.containsKey("rightHeadHeight")) {
            int rightHeadHeight = ((Number) arguments.get("rightHeadHeight")).intValue();
            double scaledHeight = rightHeadHeight * 0.7;
            viewContainerRightHeadHeightDp = dpToPx((int) scaledHeight);
            Logger.info("PKV2-I: [PrivateChat] 🔧 右侧头像缩小: " + rightHeadHeight + "dp → " + scaledHeight + "dp → " + viewContainerRightHeadHeightDp + "px");
        }
        if (arguments.containsKey("rightViewTop")) {
            int rightViewTop = ((Number) arguments.get("rightViewTop")).intValue();
            viewContainerTopOffsetDp = dpToPx(rightViewTop);
        }
        if (arguments.containsKey("rightViewPos")) {
            int rightViewPos = ((Number) arguments.get("rightViewPos")).intValue();
            viewContainerLeftOffsetDp = dpToPx(rightViewPos);
        }
    }

    /**
     * 容器有尺寸后应用布局，否则 200ms 后重试
     */
    public final void onContainerLaidOut(PlayerLayoutContainer container) {
        int width = container.getWidth();
        int height = container.getHeight();

        // Layout is applied only once both dimensions are positive.
        if (width > 0 && height > 0) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 容器尺寸已准备好（" + width + "x" + height + "），重新应用布局");
            applyPrivateChatLayout();
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 容器尺寸仍为0，继续等待");
            // The retry calls refreshLayout, which applies the layout directly. It does not
            // re-enter this size check, so there is exactly one retry, applied whatever the size
            // is then.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                refreshLayout();
            }, 200L);
        }
    }

    /**
     * 读取私聊参数，并应用布局和头像信息
     */
    public final void applyJoinParams(Map<String, Object> arguments) {
        // token and channelId are always overwritten. A missing key stores null rather than
        // keeping the empty default.
        token = (String) arguments.get("token");
        channelId = (String) arguments.get("channelId");

        // uid falls back to selfUid, then to 0. Unlike callId below, a present non-number value
        // here throws instead of defaulting.
        Object uidObj = arguments.get("uid");
        if (uidObj != null) {
            uid = ((Number) uidObj).intValue();
        } else {
            Object selfUidObj = arguments.get("selfUid");
            uid = selfUidObj != null ? ((Number) selfUidObj).intValue() : 0;
        }

        Object rtcUidObj = arguments.get("targetUid");
        rtcUid = rtcUidObj != null ? ((Number) rtcUidObj).intValue() : 0;

        Object callIdObj = arguments.get("callId");
        // instanceof makes a missing or non-numeric callId or attemptSeq become 0 instead of
        // throwing.
        currentCallId = callIdObj instanceof Number ? ((Number) callIdObj).intValue() : 0;

        Object attemptSeqObj = arguments.get("attemptSeq");
        currentAttemptSeq = attemptSeqObj instanceof Number ? ((Number) attemptSeqObj).intValue() : 0;

        // Name, avatar, size and fps keys only overwrite when present, so absent keys keep values
        // from a previous call or the defaults (1280x720 at 15fps).
        if (arguments.containsKey("selfName")) {
            localCallTag = (String) arguments.get("selfName");
        }
        if (arguments.containsKey("selfAvatarUrl")) {
            localAvatarUrl = (String) arguments.get("selfAvatarUrl");
        }
        if (arguments.containsKey("targetName")) {
            remoteCallTag = (String) arguments.get("targetName");
        }
        if (arguments.containsKey("targetAvatarUrl")) {
            remoteAvatarUrl = (String) arguments.get("targetAvatarUrl");
        }
        if (arguments.containsKey("width")) {
            videoWidth = ((Number) arguments.get("width")).intValue();
        }
        if (arguments.containsKey("height")) {
            videoHeight = ((Number) arguments.get("height")).intValue();
        }
        if (arguments.containsKey("fps")) {
            videoFps = ((Number) arguments.get("fps")).intValue();
        }
        if (arguments.containsKey("callType")) {
            callType = (String) arguments.get("callType");
            Logger.info("PKV2-I: [PrivateChat] 通话类型: " + callType + ", 是否为视频通话: " + ("CALL_TYPE_VIDEO".equals(callType)));
        } else {
            callType = "";
            Logger.warn("PKV2-W: [PrivateChat] 未传递callType参数，将使用默认音频路由");
        }

        // Parameters must be parsed into the px fields before the layout and avatar info are
        // applied, because those steps read the fields.
        parseLayoutParams(arguments);
        applyLayoutParams();
        applyAvatarInfo();
    }

    /**
     * 仍未收到首帧事件时直接显示小窗
     */
    public final void checkFirstFrameTimeout() {
        // The small window is shown only if the first-frame wait is still pending and the chat is
        // still active. Clearing the flag first makes this fire at most once per wait.
        if (awaitingFirstFrame && isPrivateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            awaitingFirstFrame = false;
            showSmallWindow();
        }
    }

}
