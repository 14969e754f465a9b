package app.privatechat;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.Constants;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

/**
 * 🎯 PrivateChatManager
 * 私聊视频管理：镜像模式、视频可见性与本地视频画布设置。
 */
public class PrivateChatManager {
    public static PrivateChatManager instance;
    public ChannelManager channelManager;
    public boolean privateChatActive = false;

    public boolean localOnRight = false;

    public long lastActionTime = 0L;
    public volatile long lastUpdateTime = 0L;

    public boolean extraFlag = false;
    public int rightHeadLock = 0;
    public int selfUid = 0;

    // ✅ 推流分辨率和帧率配置
    public int videoWidth = 1280;
    public int videoHeight = 720;
    public int frameRate = 15;

    public volatile boolean hadObservedFirstFrame = false;
    public volatile boolean remoteUserJoined = false;

    // 当前是否为前置摄像头
    public boolean isFrontCamera = true;
    public int counter = 0;
    // 正在等待主窗口 Surface 就绪
    public final AtomicBoolean canvasReady = new AtomicBoolean(false);
    // 本地视频 Canvas 已设置
    public final AtomicBoolean canvasBound = new AtomicBoolean(false);

    /**
     * 🪞 设置镜像模式（针对摄像头前置/后置）
     * 关键：只影响编码器给对方看的效果，不影响本地显示
     */
    public final void setMirrorMode(String context) {
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            Logger.w("[PrivateChat] ⚠️ ChannelManager或RtcEngine为空，无法设置镜像");
            return;
        }

        // 根据摄像头类型设置镜像模式（影响推流给对方的视频效果）
        VideoEncoderConfiguration.MIRROR_MODE_TYPE mirrorMode;
        // frameRate becomes an enum constant name below, so 15 gives FRAME_RATE_FPS_15. A rate
        // with no matching constant makes valueOf throw IllegalArgumentException, and that step
        // sits outside the try, so the exception leaves this method.
        if (isFrontCamera) {
            // 前置摄像头：编码器镜像
            mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED;
        } else {
            // 后置摄像头：编码器非镜像
            mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;
        }
        
        // 创建编码器配置
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
            new VideoEncoderConfiguration.VideoDimensions(videoWidth, videoHeight),
            VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate),
            0,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
            mirrorMode // 编码器镜像模式
        );
        
        // Only the encoder is changed here. A nonzero result is logged further down and never
        // retried.
        int result = channelManager.getRtcEngine().setVideoEncoderConfiguration(configuration);
        
        // 检查本地视图槽位，Canvas 不重新设置
        try {
            // This block only inspects the slot and logs. The canvas is left alone so the Surface
            // is not rebuilt, and any exception is swallowed.
            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager != null) {
                // The local video sits in "main_0" when it is on the right, and in "sub_0"
                // otherwise.
                var targetSlot = localOnRight ? "main_0" : "sub_0";
                VideoViewSlot slot = viewManager.getSlot(targetSlot);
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
        String cameraText = isFrontCamera ? "前置" : "后置";
        // canvasText only feeds the log. No canvas mirror mode is applied anywhere in this method.
        String canvasText = isFrontCamera ? "ENABLED" : "AUTO";
        String expectedView = isFrontCamera ? "镜像" : "非镜像";
        Logger.i("[PrivateChat] 🔄 镜像设置: 摄像头=" + cameraText + ", Canvas=" + canvasText + "(自己看" + expectedView + "), 编码器=" + mirrorText + "(对方看非镜像) - " + context + " (结果: " + result + ")");
        
        // 错误处理
        if (result != 0) {
            Logger.e("[PrivateChat] ❌ 设置镜像模式失败，错误码: " + result);
        } else {
            Logger.i("[PrivateChat] ✅ 镜像模式设置成功，对方将看到非镜像的正常画面");
        }
    }

    /**
     * The event name is ignored. Every event passes its data to handleFirstFrame.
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
        // A uid of 0 is treated as having no target, so binding needs both a joined remote user
        // and a nonzero uid.
        if (remoteUserJoined && correctFinalTargetUid != 0) {
            Logger.i("PKV2-FIX: [PrivateChat] 🔄 延迟保底：用户已加入，执行保底绑定");
            Logger.i("PKV2-FIX: [PrivateChat]   - finalTargetUid: " + correctFinalTargetUid);
            Logger.i("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
            // 使用VideoViewManager来绑定视频
            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager != null) {
                Logger.i("PKV2-FIX: [PrivateChat] 🎯 执行保底绑定→大窗");
                routeRemoteVideoToMain(viewManager, correctFinalTargetUid);
            } else {
                Logger.e("PKV2-E: [PrivateChat] ❌ 保底绑定失败：VideoViewManager为空");
            }
        } else {
            Logger.w("PKV2-W: [PrivateChat] ⏱️ 延迟保底：用户仍未加入（targetUid=" + correctFinalTargetUid + ", isRemoteUserJoined=" + remoteUserJoined + "），放弃保底绑定");
        }
    }

    public void setCameraOn(boolean isOn) {
        // The first-frame flag follows the camera state. Turning the camera off also cancels any
        // pending delayed show.
        hadObservedFirstFrame = isOn;
        if (!isOn) {
            cancelDelayedShow();
        }
    }

    /**
     * 🎯 通过容器重新应用视频可见性设置
     */
    public final void reapplyVisibility(PlayerLayoutContainer container) {
        try {
            // 获取ChannelManager的摄像头状态
            var channelManager = this.getChannelManager();
            // With no ChannelManager, the local view defaults to visible.
            boolean localVisible = channelManager != null ? channelManager.isCameraEnabled() : true;
            boolean remoteVisible = this.getRemoteVideoEnabled();
            
            Logger.i("PKV2-FIX: [PrivateChat] 🛡️ 一体化参数设置后延迟重新应用视频可见性 - 本地:" + localVisible + " 远端:" + remoteVisible);
            
            // 通过容器重新设置可见性，应用用户摄像头状态
            container.setVideoVisible(localVisible, remoteVisible);
        } catch (Exception e) {
            Logger.w("PKV2-W: [PrivateChat] 延迟重新应用视频可见性异常: " + e.getMessage());
        }
    }

    public final void setupLocalVideoToMainView(VideoViewManager viewManager) {
        try {
            // Falls back to the singleton when the field is unset. setupLocalCanvas still reads
            // the field itself.
            var channelManager = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            boolean userCameraEnabled = channelManager != null ? channelManager.isCameraEnabled() : true;
            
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
                canvasBound.set(false);
                
                // This records the hash of this TextureView instance. The timeout uses it to tell
                // whether the main view was replaced in the meantime.
                int textureViewHash = mainSlot.hashCode();
                boolean targetUserCameraEnabled = userCameraEnabled;
                mainSlot.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    public final void setupOnMainThread(VideoViewManager manager, boolean cameraEnabled) {
                        Logger.i("PKV2-DIAG: [PrivateChat] 📡 主线程执行setupLocalVideoToMainViewInternal");
                        PrivateChatManager.setupLocalVideoToMainViewInternal(PrivateChatManager.this, manager, cameraEnabled);
                    }

                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // This only succeeds if the timeout has not already claimed the binding.
                        if (PrivateChatManager.canvasBoundFlag(PrivateChatManager.this).compareAndSet(false, true)) {
                            Logger.i("PKV2-DIAG: [PrivateChat] ✅ 主窗口Surface已准备好 (" + width + "x" + height + ")，开始设置本地视频Canvas");
                            Logger.i("PKV2-DIAG: [PrivateChat] 🎯 Surface回调成功，即将设置本地视频推流");
                            PrivateChatManager.canvasReadyFlag(PrivateChatManager.this).set(false);
                            // The listener is removed after the first successful bind, so later
                            // Surface re-creations do not run this again.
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
                        PrivateChatManager.canvasReadyFlag(PrivateChatManager.this).set(false);
                        // Returning true lets the TextureView release the SurfaceTexture itself.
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
                PrivateChatManager manager = this;
                // If the Surface callback has not bound the canvas within 200 ms,
                // checkSurfaceTimeout tries to bind it directly.
                new Handler(Looper.getMainLooper()).postDelayed(() -> manager.checkSurfaceTimeout(viewManager, textureViewHash, targetUserCameraEnabled), 200L);
                
                // ✅ 返回，等待 Surface 回调中设置 Canvas
                return;
            }

            // ✅ Surface 已就绪，重置标志并立即设置 Canvas
            canvasReady.set(false);
            // Marking the canvas as bound makes any timeout left from an earlier waiting call
            // skip.
            canvasBound.set(true);
            setupLocalCanvas(viewManager, userCameraEnabled);
        } catch (Exception exception) {
            Logger.e("[PrivateChat] 设置本地视频到大窗口异常: " + exception.getMessage());
        }
    }

    /**
     * 超时检查：Surface 回调未设置 Canvas 时，在主视图未变更的前提下直接设置
     */
    public final void checkSurfaceTimeout(VideoViewManager viewManager, int textureViewHash, boolean userCameraEnabled) {
        // The timeout acts only while a wait is still pending.
        if (!canvasReady.get()) {
            Logger.i("[PrivateChat] ⏭️ 超时检查：不在等待状态，跳过");
            return;
        }
        
        // 🔒 检查是否已被设置
        if (!canvasBound.compareAndSet(false, true)) {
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
        // The canvas is bound only to the same TextureView instance that was waited on.
        if (targetView != null && targetView.hashCode() == textureViewHash) {
            canvasReady.set(false);
            // Clearing the listener keeps a late Surface callback from firing after this path has
            // taken over.
            targetView.setSurfaceTextureListener(null);
            
            if (targetView.isAvailable()) {
                Logger.i("[PrivateChat] 🔄 超时检查：Surface已准备好，执行Canvas设置");
            } else {
                Logger.w("[PrivateChat] ⚠️ 超时检查：Surface仍未准备好，尝试强制设置Canvas");
            }
            
            // This runs even when the Surface is still unavailable.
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
            View mainSlot = viewManager.getMainTextureView();
            if (mainSlot == null) {
                Logger.e("[PrivateChat] ❌ 主视图TextureView为空，无法设置本地视频");
                return;
            }

            // 只在用户摄像头开启时才设置本地视频画布
            if (channelManager != null && channelManager.getRtcEngine() != null) {
                if (userCameraEnabled) {
                    // 用户摄像头开启 - 设置正常视频画布
                    Logger.i("[PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");
                    var localCanvas = new VideoCanvas(mainSlot, Constants.RENDER_MODE_HIDDEN, 0);
                    int canvasResult = channelManager.getRtcEngine().setupLocalVideo(localCanvas);
                    // Preview is started on every call with the camera on. Both results must be 0
                    // before the view is shown.
                    int previewResult = channelManager.getRtcEngine().startPreview();
                    
                    if (canvasResult == 0 && previewResult == 0) {
                        mainSlot.setVisibility(View.VISIBLE);
                        // A Z of 10 raises the main view above its sibling views.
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
                    // A null view detaches the local video. INVISIBLE keeps the view's layout
                    // space, unlike GONE.
                    var blankCanvas = new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, 0);
                    int canvasResult = channelManager.getRtcEngine().setupLocalVideo(blankCanvas);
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

}
