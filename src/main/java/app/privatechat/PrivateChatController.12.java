package app.privatechat;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import app.video.PlayerVideoView;
import video.SubSlot;
import video.VideoViewManager;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.lifecycle.PlayerPlugin;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

/**
 * 私聊Controller
 *
 * 核心功能:
 * - Canvas设置
 * - 窗口显示控制
 * - 音频控制
 */
public class PrivateChatController {

    // ========== Canvas状态枚举（防抖优化）==========

    /**
     * Canvas设置状态
     */
    public enum CanvasState {
        NOT_SET,         // 未设置
        SETTING,         // 正在设置中
        SET_LOCAL_ONLY,  // 仅设置本地视频
        SET_REMOTE_ONLY, // 仅设置远程视频
        SET_COMPLETE     // 完整设置完成
    }

    public ChannelManager channelManager;
    public PrivateChatSession session;

    // ========== 视频位置 ==========
    public boolean isVideoPositionRight = false;

    // ========== Canvas状态（防抖优化）==========
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long lastUpdateTime = 0; // 防抖：上次更新时间（毫秒）

    public boolean useGlobalHeader = false;

    // ========== 布局尺寸 ==========
    public int rightHeaderHeightPixels = 0; // 右侧头部高度（像素）

    // ========== 视频参数 ==========
    public int targetUid = 0;             // 目标用户UID
    public int videoWidth = 720; // 默认720p
    public int frameRate = 15; // 默认15fps

    // ========== 视频状态 ==========
    public volatile boolean isRemoteUserJoined = false;
    public boolean isRemoteCameraOn = true;

    // ========== 线程安全 ==========
    public final AtomicBoolean isCanvasSetup = new AtomicBoolean(false);
    public final AtomicBoolean isLayoutReady = new AtomicBoolean(false);


    // ========== Canvas设置方法 ==========

    /**
     * 小窗Canvas设置（Surface可用时直接设置，否则通过监听器等待，不使用延迟）
     */
    public final void setupCanvas(TextureView videoPreview, boolean needRefreshSurface) {
        try {
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== 执行小窗Canvas设置（Surface已准备好） ==========");
            Logger.info("PKV2-I: [PrivateChat] 🎨 执行Canvas设置（Surface已准备好）");
            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - 尺寸: " + videoPreview.getWidth() + "x" + videoPreview.getHeight() + ", Surface可用: " + videoPreview.isAvailable() + ", 可见性: " + visibilityToString(videoPreview.getVisibility()));

            // 检查本地摄像头是否关闭，如果关闭则设置空画布
            ChannelManager mgr = channelManager != null ? channelManager : ChannelManager.getInstance();
            // The camera state is read from getAudioEnabled. A null manager counts as camera on.
            boolean isCameraOn = mgr != null ? mgr.getAudioEnabled() : true;
            
            Logger.info("PKV2-I: [PrivateChat] 当前预览视频状态: " + isCameraOn);
            
            if (!isCameraOn) {
                // 用户已关闭本地摄像头，设置空画布（清空视频）
                Logger.info("PKV2-I: [PrivateChat] 🚫 用户已关闭摄像头，设置空画布");
                Logger.info("PKV2-I: [PrivateChat] 保持TextureView可见以维护Surface");

                // 设置空画布（清空视频绑定）
                io.agora.rtc2.video.VideoCanvas canvas = new io.agora.rtc2.video.VideoCanvas(null, 1, 0);
                int result = mgr.getEngine().setupLocalVideo(canvas);
                Logger.info("PKV2-I: [PrivateChat] ✅ 空画布设置完成，摄像头保持关闭 - setupLocalVideo: " + result);

                // The state and timestamp advance only when the engine returns 0. On failure the
                // state is left unchanged, so a later call can try again.
                if (result == 0) {
                    canvasState = CanvasState.SET_COMPLETE;
                    lastUpdateTime = System.currentTimeMillis();
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 空画布设置后，Canvas状态已更新为SET_COMPLETE");
                }

                return;
            }
            
            Logger.info("PKV2-I: [PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");

            // This block runs only when needRefreshSurface is false. Unbinding the local view
            // first makes the next setupLocalVideo attach to the refreshed Surface, not to the old
            // binding.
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
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ Surface刷新后仍不可用，设置监听器等待Surface可用（不使用延迟）");

                // 设置监听器等待Surface可用
                videoPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                        // 检查私聊是否已结束，私聊结束后忽略残留回调
                        if (!isPrivateChatActive(PrivateChatController.this)) {
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略残留的Surface刷新回调");
                            videoPreview.setSurfaceTextureListener(null);
                            return;
                        }
                        
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface刷新后已准备好（监听器回调），立即设置Canvas");
                        // The listener is removed before anything else runs, so the canvas is set
                        // at most once per wait. The next step calls back into
                        // setLayoutVisibility, which may register a new listener.
                        videoPreview.setSurfaceTextureListener(null); // 移除监听器，避免重复调用

                        // 重置布局状态以允许重新设置
                        resetLayoutState(PrivateChatController.this);

                        // Surface已可用，重新设置（无需再刷新Surface）
                        setLayoutVisibility(PrivateChatController.this, videoPreview, true);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                        // Returning true lets the TextureView release the SurfaceTexture itself
                        // once it is destroyed.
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

            // The canvas is bound before startPreview so that the preview renders into this
            // TextureView. startPreview still runs when binding fails.
            int result = mgr.getEngine().setupLocalVideo(canvas);
            // Canvas保持SDK默认镜像（前置镜像，后置非镜像）
            Logger.info("PKV2-I: [PrivateChat] setupLocalVideo结果: " + result + (result == 0 ? " (成功)" : " (失败)") + ", Canvas镜像=SDK默认（前置镜像，后置非镜像）");

            // 开启本地预览
            int previewResult = mgr.getEngine().startPreview();
            Logger.info("PKV2-I: [PrivateChat] startPreview结果: " + previewResult + (previewResult == 0 ? " (成功)" : " (失败)"));

            // Canvas设置成功后，立即恢复副槽位alpha
            if (result == 0) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 Canvas设置成功，立即恢复副槽位alpha");
                // 立即恢复，不使用延迟
                restoreSubSlotAlphaNow();

                // 设置Canvas状态
                canvasState = CanvasState.SET_COMPLETE;
                // This is wall-clock milliseconds, refreshed each time the state reaches
                // SET_COMPLETE.
                lastUpdateTime = System.currentTimeMillis(); // 防抖：更新时间戳
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 Canvas状态已更新为SET_COMPLETE，避免循环调用");
            }

            // 确保小窗可见
            videoPreview.setVisibility(android.view.View.VISIBLE);
            videoPreview.setAlpha(1.0f);

            // 调试日志：详细记录Canvas设置状态
            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 Canvas设置完成 - setupLocalVideo: " + result +
                    ", startPreview: " + previewResult +
                    ", TextureView可见性: " + visibilityToString(videoPreview.getVisibility()) +
                    ", TextureView alpha: " + videoPreview.getAlpha());

            // 不调用checkAndEnsureCanvasSetup，避免 setupCanvas → checkAndEnsureCanvasSetup → setupCanvas 的循环
            Logger.info("PKV2-DEBUG: [PrivateChat] 🔧 小窗Canvas设置完成，不调用checkAndEnsureCanvasSetup避免循环");

            // 无论setupLocalVideo/startPreview结果如何，都确保窗口可见
            videoPreview.setZ(10f); // 提高Z轴，确保在其他视图之上

            // 确保父容器也是可见的
            android.view.ViewParent parentVp = videoPreview.getParent();
            if (parentVp instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) parentVp;
                // Alpha is reset only when the parent was hidden. A visible parent with low alpha
                // is left as it is.
                if (container.getVisibility() != android.view.View.VISIBLE) {
                    container.setVisibility(android.view.View.VISIBLE);
                    container.setAlpha(1.0f);
                    Logger.info("PKV2-I: [PrivateChat] 🔧 父容器已设置为可见");
                }
            }

            // Surface准备好并设置Canvas后，私聊模式下若右侧容器和副槽位均可见，恢复副槽位容器alpha=1.0
            try {
                PlayerManager pm = PlayerManager.getInstance();
                // The restore applies only when the current play mode is 7.
                if (pm != null && pm.getCurrentPlayMode() == 7) {
                    PlayerLayoutContainer layoutContainer =
                            PlayerLayoutContainer.getCurrentInstance();
                    if (layoutContainer != null) {
                        android.view.View rightContainer = layoutContainer.getRightVideoContainer();
                        if (rightContainer != null && rightContainer.getVisibility() == android.view.View.VISIBLE) {
                            VideoViewManager vm = VideoViewManager.getInstance();
                            if (vm != null) {
                                SubSlot subSlot = vm.getSubSlotChecked();
                                if (subSlot != null && subSlot.isVisible2()) {
                                    // 副槽位已恢复visible，检查容器alpha
                                    float currentAlpha = subSlot.getContainer().getAlpha();
                                    // Acting only below 1.0 keeps onFirstFrameReceived2 from
                                    // firing again once the container is already opaque.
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
        try {
            // Contexts are tried in order: application context, the current layout container, then
            // the current video view's container. The first non-null one wins.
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
                // With the device density, the result is rounded. For example, 3dp at density 1.5
                // gives 4.5, which rounds to 5.
                int px = Math.round(dp * density);
                Logger.info("[dpToPx] 输入: " + dp + "dp, 设备密度: " + density + ", 结果: " + px + "px");
                return px;
            } else {
                // 最后降级：使用默认密度2.0（常见高密度屏幕）
                Logger.warn("[dpToPx] 无法获取Context，使用默认密度2.0");
                // The fallback assumes density 2.0 and truncates, so 3dp gives 6.
                int px = (int) (dp * 2.0f);
                Logger.info("[dpToPx] 输入: " + dp + "dp, 默认密度: 2.0, 结果: " + px + "px");
                return px;
            }
        } catch (Exception e) {
            Logger.error("dpToPx转换异常: " + e.getMessage());
            // An exception gives the same result as the fallback path.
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
            Logger.info("PKV2-I: [PrivateChat] ✅ 布局重新应用完成（尺寸: " + videoPreview.getWidth() + "x" + videoPreview.getHeight() + "），显示小窗");

            layoutContainer.showSmallWindowWithBorder2();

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
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🎨 执行Canvas设置 - isVideoPositionRight=" + isVideoPositionRight);

            // 检查视频状态
            ChannelManager mgr = channelManager != null ? channelManager : ChannelManager.getInstance();
            // A null manager counts as local video enabled, matching setupCanvas.
            boolean isLocalVideoEnabled = mgr == null || mgr.getAudioEnabled();

            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 视频状态: 本地=" + isLocalVideoEnabled + ", 远程=" + isRemoteCameraOn);

            Logger.info("PKV2-DIAG: [PrivateChat] 📊 关键时刻：即将设置视频Canvas，对方能否看到我方画面取决于此步骤");

            // When this is true, the local video takes the main view and the remote video takes
            // the small one. Otherwise the roles are swapped.
            if (isVideoPositionRight) {
                // 本地视频→大窗口，远程用户→小窗口
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→大窗口, 远程→小窗口");

                // 本地视频设置到大窗口
                setupLocalVideoToMainView(videoViewManager);

                // 远程用户可能尚未加入，检查状态
                if (targetUid != 0) {
                    if (isRemoteUserJoined) {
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
                    if (isRemoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→大窗");
                        routeRemoteVideoToMain(videoViewManager, targetUid);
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
        Logger.info("[PrivateChat] 音频开关设置: " + enabled);

        // 1. 更新预览状态（保存用户设置）
        ChannelManager mgr = channelManager != null ? channelManager : ChannelManager.getInstance();
        if (mgr != null) {
            // The preference is saved before the engine call. It therefore persists even when the
            // engine is null or the call fails.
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
                    // Engine codes are passed through unchanged. Failures that are not from the
                    // engine return 1.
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
        showSmallWindow();
    }
}
