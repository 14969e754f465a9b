package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import app.lifecycle.PlayerPlugin;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

import app.video.VideoViewManager;

/**
 * 私聊功能控制器
 */
public class PrivateChatController {

    public static PrivateChatController instance;

    /**
     * Canvas设置状态枚举
     */
    public enum CanvasState {
        NOT_SET,          // 未设置
        SETTING,          // 正在设置中
        SET_LOCAL_ONLY,   // 仅设置了本地Canvas
        SET_REMOTE_ONLY,  // 仅设置了远程Canvas
        SET_COMPLETE      // 本地和远程Canvas都已设置
    }

    public boolean privateChatActive = false;
    public boolean statusFlag = false;

    public ChannelManager channelManager;

    // 私聊Canvas状态
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long lastUpdateTime = 0L;
    public volatile int retryCount = 0;

    // 私聊视频配置参数
    public String selfAvatarUrl = "";
    public int rightHeadHeight = 0;
    public int targetUid = 0;         // 对方的UID
    public int videoWidth = 1280;     // 视频宽度
    public int videoHeight = 720;     // 视频高度
    public int frameRate = 15;        // 帧率
    public boolean frontCamera = true;

    public final AtomicBoolean busy = new AtomicBoolean(false);


    /**
     * 配置私聊视频设置
     */
    public final void configureVideo() {
        // Without an engine nothing is configured, and the canvas retry chain is not started.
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
                playerManager.setPlayMode(7);
            }
            
            // 1. 启用RTC引擎的视频
            RtcEngine engine = channelManager.getEngine();
            engine.enableVideo();

            // 2. 准备镜像模式（统一镜像处理：在编码器级别处理）
            boolean isFrontCamera = frontCamera;
            VideoEncoderConfiguration.MIRROR_MODE_TYPE targetMirrorMode = isFrontCamera
                    ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED  // 编码器镜像 → 对方看到非镜像
                    : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;

            // 3. 配置编码器参数（包含统一的镜像模式）
            VideoEncoderConfiguration.VideoDimensions dims =
                    new VideoEncoderConfiguration.VideoDimensions(videoWidth, videoHeight);
            VideoEncoderConfiguration.FRAME_RATE fps =
                    VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate);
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
            Logger.info("🔄 继承预览模式视频状态: " + currentVideoEnabled + " (true=开启, false=关闭)");

            // 检查应用后台状态
            boolean isInBackground = PlayerPlugin.isInBackground();
            Logger.info("PKV2-I: [PrivateChat] 🔍 检查应用后台状态: " + (isInBackground ? "后台" : "前台"));
            
            // 根据状态开启/关闭视频流
            // 注意：muteLocalVideoStream控制视频流发送
            if (isInBackground) {
                // 应用在后台，先mute视频流
                engine.muteLocalVideoStream(true);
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
                        ChannelMediaOptions options = new ChannelMediaOptions();
                        options.publishMicrophoneTrack = true;
                        options.publishCameraTrack = true;     // Camera track打开
                        // The publish options are updated before unmuting, so the camera track is
                        // already published when the stream is unmuted.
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
            engine.enableLocalAudio(currentAudioEnabled);

            // VideoView已创建则立即设置画布，否则延迟重试
            if (playerManager != null && playerManager.getCurrentVideoView() != null) {
                Logger.info("PKV2-I: [PrivateChat] VideoView已创建，立即设置视频画布");
                setupPrivateChatCanvas();
                applyInitialVisibility();
            } else {
                Logger.info("PKV2-I: [PrivateChat] VideoView未创建，延迟重试设置视频画布");
                // Retry chain on the main thread: after 500 ms retryCanvasAfterDelay runs, then
                // after another 500 ms applyCanvasAfterDelay runs, which is the last attempt. If
                // the VideoView still does not exist about 1 s after this call, no canvas is set.
                new Handler(Looper.getMainLooper()).postDelayed(() -> retryCanvasAfterDelay(), 500L);
            }

            // 9. 设置远程目标UID
            setRemoteTargetUid();

            retryJoinChannel();
            Logger.info("✅ 私聊视频配置完成");
        } catch (Exception e) {
            Logger.error("❌ 设置私聊视频配置失败", e);
        }
    }


    /**
     * 检查Canvas是否设置成功
     * 用于验证TextureView和Canvas的当前状态，确保私聊正常工作
     */
    public void checkCanvasSetup() {
        Logger.info("PKV2-I: [PrivateChat] ========== 开始检查Canvas设置状态 ==========");
        long currentTime = System.currentTimeMillis();
        // -1 marks a canvas that has never been set (lastUpdateTime is 0). The 5 s shortcut below
        // requires a value of at least 0, so the never-set case always goes on to the full checks.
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
        // With a limit of 5, at most five canvas setups run through this check. The sixth
        // qualifying call and every later one return here.
        if (retryCount > 5) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ Canvas设置重试次数过多（" + retryCount + "），停止重试");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（重试次数过多） ==========");
            return;
        }

        // 执行Canvas设置
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始执行Canvas设置（重试次数: " + retryCount + "）");
        setupPrivateChatCanvas();
        Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（已执行设置） ==========");
    }



    /**
     * 延迟应用canvas设置（第二次重试）
     */
    public final void applyCanvasAfterDelay() {
        // 二次检查：确保VideoView已创建
        PlayerManager pm = PlayerManager.getInstance();
        // This is the last retry in the chain. Failing here ends the attempts without scheduling
        // another one.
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
        try {
            // 1. 获取PlayerManager实例
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.error("❌ PlayerManager实例为null，无法设置远程目标UID");
                return;
            }

            // 2. 设置远程目标UID
            Logger.info("🎯 设置远程目标UID: " + targetUid);
            // targetUid is passed on as it is, including the default 0.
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
        try {
            Logger.info("PKV2-I: [PrivateChat] 🧹 切换前清空所有视频Canvas并隐藏TextureView");

            // This returns before the views are hidden, so without an engine the TextureViews keep
            // their current visibility.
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
                    // INVISIBLE keeps the view's layout space, unlike GONE, so the layout does not
                    // shift while the canvases are cleared.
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
        Logger.info("PKV2-I: [PrivateChat] 🔄 步骤3：设置远程视频到大窗口");

        // Rendering is delegated. This method only adds the step log.
        renderRemoteToMainView(videoViewManager, targetUser);
    }

}
