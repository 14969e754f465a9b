package app.privatechat;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;
import video.VideoViewManager;

/**
 * 私聊管理控制器
 * 负责私聊中的视频窗口切换
 */
public class PrivateChatController {

    public static volatile long frameTimestamp;

    public ChannelManager channelManager;

    public PlayerLayoutContainer playerLayoutContainer;

    public boolean privateChatActive = false;

    // 本地视频是否在右侧
    public boolean localOnRight = false;

    public volatile long lastUpdateTime = 0L;

    public boolean privateChatModeEntered = false;

    public int rightHeadHeight = 0;

    public int currentVideoUid = 0;

    public volatile boolean awaitingFirstFrame = false;

    // 远程摄像头状态
    public boolean remoteCameraOn = true; // 默认摄像头开启

    // 标志位：交换位置中
    public volatile boolean positionSwapping = false;

    // 标志位：是否从预览模式切换而来
    public volatile boolean fromPreviewMode = false;

    public final AtomicBoolean operationInProgress = new AtomicBoolean(false);

    // 设置远程视频到大窗口：必要时先把本地视频迁移到小窗口
    public final void setupRemoteVideoToMainView(VideoViewManager videoViewManager, int remoteUid) {
        try {
            Logger.info("[PrivateChat] 📺 设置远程视频uid=" + remoteUid
                    + "到大窗口，远程摄像头状态: " + remoteCameraOn);
            View mainView = videoViewManager.getMainTextureView();
            if (mainView == null) {
                Logger.error("[PrivateChat] ❌ 主视图TextureView为空，无法设置远程视频");
                return;
            }
            Logger.info("PKV2-I: [PrivateChat] 🔍 大窗口TextureView hashCode: " + mainView.hashCode());
            // Coming from preview, the local camera is still rendered into the main TextureView.
            // It has to be unbound before the same view is given to the remote uid, so the steps
            // run in this order: unbind local, move local to small, then bind remote after a
            // delay.
            if (fromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，先清空主窗口本地视频Canvas，再迁移本地视频到小窗口，最后设置远程视频到大窗口");
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：清空主窗口的本地视频Canvas");
                try {
                    // A null view with uid 0 detaches the local preview from whatever view it was
                    // rendering into. The view is hidden until the remote canvas makes it visible
                    // again.
                    VideoCanvas resetCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 主窗口本地视频Canvas已清空 - setupLocalVideo: "
                            + channelManager.getEngine().setupLocalVideo(resetCanvas));
                    mainView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] ❌ 清空主窗口本地视频Canvas失败: "
                            + e.getMessage());
                }
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤2：迁移本地视频到小窗口");
                moveLocalVideoToSmall(videoViewManager, false);
                // The flags are cleared before the delayed bind is posted, so a second call inside
                // the 200 ms window takes the normal path instead of migrating again.
                fromPreviewMode = false; // 重置预览模式标志
                localOnRight = false; // 重置本地视频位置标记
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    container.setVideoPositionRight(false);
                }
                // The 200 ms delay gives the local move time to take effect before the remote
                // canvas claims the main view.
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> setupRemoteVideoAfterPreviewReset(videoViewManager, remoteUid), 200L);
                return;
            }
            // Same migration as the preview case, but without the explicit local unbind, so a
            // shorter 100 ms delay is used.
            if (localOnRight) {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到本地视频位置配置错误（应该在左侧小窗口），开始迁移");
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：迁移本地视频到小窗口");
                moveLocalVideoToSmall(videoViewManager, false);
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
        try {
            Logger.info("🧹 清理私聊头像和名字UI");

            if (playerLayoutContainer != null) {
                // 清除左右两侧的UI显示
                Map<String, Object> clearData = new HashMap<>();
                clearData.put("position", "left");
                clearData.put("avatarUrl", "");
                clearData.put("name", "");
                clearData.put("showAvatar", false);

                playerLayoutContainer.updateAvatar(clearData);

                Map<String, Object> clearRightData = new HashMap<>();
                clearRightData.put("position", "right");
                clearRightData.put("avatarUrl", "");
                clearRightData.put("name", "");
                clearRightData.put("showAvatar", false);

                playerLayoutContainer.updateAvatar(clearRightData);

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
        Logger.info("PKV2-I: [PrivateChat] 🔄 步骤2：设置远程视频到大窗口");
        setupRemoteVideoToMainViewInternal(videoViewManager, remoteUid);
    }

    // 实际设置远程视频到大窗口（需在主线程执行）
    public final void setupRemoteVideoToMainViewInternal(VideoViewManager videoViewManager, int remoteUid) {
        // 确保在主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ setupRemoteVideoToMainViewInternal在非UI线程调用("
                    + Thread.currentThread().getName() + ")，切换到主线程执行");
            // Off the main thread, this only reposts and returns; nothing is bound in this call.
            new Handler(Looper.getMainLooper())
                    .post(() -> setupRemoteVideoToMainViewOnUiThread(videoViewManager, remoteUid));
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
            // A parent slot with alpha below 1 would hide the TextureView even at full alpha of
            // its own. Failure here is only logged so the bind still proceeds.
            try {
                ViewParent parent = mainView.getParent();
                if (parent instanceof ViewGroup) {
                    View slotContainer = (ViewGroup) parent;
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
            // Raises the view above sibling views in the same slot so the remote picture is not
            // drawn underneath them.
            mainView.setZ(10.0f);
            Logger.info("PKV2-I: [PrivateChat] 🔍 主窗口TextureView状态 - 可见性: VISIBLE, alpha: 1.0, z: 10.0");
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 设置后TextureView状态 - 可见性: "
                    + visibilityName(mainView.getVisibility()) + ", alpha: " + mainView.getAlpha());
            if (remoteCameraOn) {
                Logger.info("[PrivateChat] 🎥 远程用户摄像头开启，设置正常视频画布");
                boolean surfaceAvailable = mainView.isAvailable();
                Logger.info("PKV2-FIX: [PrivateChat] 大窗Surface状态: "
                        .concat(surfaceAvailable ? "✅ 可用" : "❌ 不可用"));
                // Binding to a TextureView whose surface does not exist yet is not attempted. A
                // listener retries the whole method once the surface appears.
                if (!surfaceAvailable) {
                    Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 大窗Surface未准备好，等待Surface可用后再设置");
                    // A TextureView holds a single listener, so this replaces any listener set
                    // earlier. It removes itself on first availability so the retry runs only
                    // once.
                    mainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ 大窗Surface已准备好，重新调用setupRemoteVideoToMainViewInternal");
                            mainView.setSurfaceTextureListener(null);
                            PrivateChatController.callSetupRemoteVideoToMainViewInternal(
                                    PrivateChatController.this, videoViewManager, remoteUid);
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself.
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
                    // Zero means the engine accepted the canvas. Any other result schedules a
                    // retry after 100 ms.
                    if (setupResult == 0) {
                        // A one-element array is used because the listener can only capture
                        // effectively final locals while the count must change per frame.
                        int[] frameCount = {0};
                        // This diagnostic listener replaces the one-shot retry listener installed
                        // above.
                        mainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 远程视频TextureView Surface重新可用: "
                                        + width + "x" + height);
                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 远程视频TextureView Surface被销毁！");
                                // Returning false keeps the TextureView from releasing the
                                // SurfaceTexture when it is destroyed.
                                return false;
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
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
                        // Posted so the relayout of the view and its parent runs after the current
                        // frame, once the new canvas is attached.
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
                                container.onRemoteCanvasReady();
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
                            // The alpha reset is posted rather than applied inline, so it takes
                            // effect on a later pass of the main looper.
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
                                container.onRemoteCanvasReady();
                            } else {
                                Logger.warn("PKV2-W: [PrivateChat] ⚠️ PlayerLayoutContainer为null，无法通知Canvas就绪");
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-E: [PrivateChat] 通知Canvas就绪异常: " + e.getMessage());
                        }
                    } else {
                        Logger.error("[PrivateChat] ❌ 远程视频设置失败 - setupRemoteVideo: " + setupResult);
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 远程视频设置失败，100ms后重试");
                        new Handler(Looper.getMainLooper())
                                .postDelayed(() -> retryRemoteVideo(videoViewManager, remoteUid), 100L);
                    }
                }
            } else {
                Logger.info("[PrivateChat] 🚫 远程用户摄像头关闭，设置空画布");
                // A null view with the remote uid unbinds the remote stream. The view is hidden so
                // no stale last frame stays on screen.
                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid);
                int setupResult = channelManager.getEngine().setupRemoteVideo(emptyCanvas);
                mainView.setVisibility(View.INVISIBLE);
                Logger.info("[PrivateChat] ✅ 空画布设置完成，远程视频保持关闭 - setupRemoteVideo: "
                        + setupResult);
                // While positions are being swapped, the camera-off UI update is left to the swap
                // logic so the UI is not updated twice.
                if (!positionSwapping) {
                    ChannelManager manager = channelManager;
                    if (manager == null) {
                        manager = ChannelManager.getInstance();
                    }
                    // Falls back to the shared ChannelManager instance when the field is null. If
                    // both are null, local audio is treated as on.
                    boolean localAudioOn = manager != null ? manager.isLocalAudioOn() : true;
                    new Handler(Looper.getMainLooper()).post(() -> onRemoteCameraOff(localAudioOn));
                } else {
                    Logger.info("[PrivateChat] 🔄 交换位置中，跳过UI更新（由updateUIForVideoState统一处理）");
                }
            }
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置远程视频到大窗口异常: " + e.getMessage());
        }
    }
}
