package app.privatechat;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;
import java.util.concurrent.atomic.AtomicBoolean;

import app.video.VideoViewManager;
import logging.Logger;

/**
 * 私聊控制器
 */
public class PrivateChatController {

    // volatile 确保跨线程可见性
    public static volatile boolean canvasCleared;

    public ChannelManager channelManager;

    public boolean privateChatActive = false;

    public volatile long lastUpdateTime = 0L;

    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";
    public boolean hasPendingAvatarInfo = false;
    public int smallWidth = 0;
    public int smallHeight = 0;
    public int leftHeadWidth = 0;
    public int leftHeadHeight = 0;
    public int rightHeadWidth = 0;
    public int rightHeadHeight = 0;
    public int marginTop = 0;
    public int marginRight = 0;

    public String targetChannelId = "";
    public String token = "";
    public int selfUid = 0;
    public int targetUid = 0;
    public String callType = "";

    public volatile boolean layoutUpdating = false;

    // 当前摄像头(true=前置)
    public boolean frontCamera = true;
    // 对方摄像头(true=开启)
    public boolean remoteCameraOn = true;
    // 交换位置操作进行中
    public volatile boolean positionSwapping = false;
    public final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * 清理待处理的头像信息和小窗状态，并重置布局容器的小窗状态。
     */
    public void clearPendingWindowState() {
        Logger.info("PKV2-I: [PrivateChat] 🧹 清理待处理的头像信息和小窗状态");
        // This clears avatar and size data and resets the container. Channel id, token, uids, call
        // type and camera side are kept.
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

    /**
     * This delegates directly, the same as retryRemoteVideoToLargeWindow.
     */
    public final void retryRemoteVideo(VideoViewManager vm, int uid) {
        renderRemoteToMainView(vm, uid);
    }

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
                            // The listener clears itself before the setup runs again, so it fires
                            // once per wait. The rerun reads remoteCameraOn afresh, so a camera
                            // change during the wait is respected.
                            smallTextureView.setSurfaceTextureListener(null);  // 移除监听器
                            PrivateChatController.invokeSetupRemoteVideoToSmallView(PrivateChatController.this, vm, uid);
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself when it is destroyed.
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        }
                    });
                    // No canvas is bound on this path. If the surface never becomes available, the
                    // remote view stays unset.
                    return;
                }

                VideoCanvas canvas = new VideoCanvas(smallTextureView, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                // A result of 0 means success. Any other value is only logged, and the view's
                // visibility and order are left as they were.
                int result = channelManager.getEngine().setupRemoteVideo(canvas);

                if (result == 0) {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 远程视频Canvas设置成功 - setupRemoteVideo结果: " + result);
                    Logger.info("PKV2-DIAG: [PrivateChat] 📺 我方能看到对方的画面");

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
                        if (viewParent instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) viewParent;
                            // 查找边框视图
                            View borderView = null;
                            for (int i = 0; i < parent.getChildCount(); i++) {
                                View child = parent.getChildAt(i);
                                Object tag = child.getTag();
                                // Only the first child tagged "border_overlay" is used.
                                if (tag != null && "border_overlay".equals(tag)) {
                                    borderView = child;
                                    break;
                                }
                            }

                            // 如果找到边框且TextureView在边框之前，调整顺序
                            if (borderView != null && parent.indexOfChild(smallTextureView) < parent.indexOfChild(borderView)) {
                                // Removing and re-adding the view moves it to the last child
                                // index, so it draws after the border in child order.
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

                // INVISIBLE hides the video but keeps its layout space, so the small window does
                // not collapse.
                smallTextureView.setVisibility(View.INVISIBLE);

                Logger.info("[PrivateChat] ✅ 空画布设置完成，远程视频保持关闭 - setupRemoteVideo: " + result);

                // 正在交换位置时跳过UI更新
                if (positionSwapping) {
                    Logger.info("[PrivateChat] 🔄 交换位置中，跳过UI更新（由updateUIForVideoState统一处理）");
                } else
                {
                    Logger.info("[PrivateChat] 🎨 远程摄像头关闭 → 触发UI更新显示圆形头像");

                    // The instance field may be null here, so the shared instance is used instead.
                    // If neither exists, the local state defaults to true.
                    ChannelManager manager = channelManager;
                    if (manager == null) {
                        manager = ChannelManager.getInstance();
                    }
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
        Logger.info("PKV2-I: [PrivateChat] 🔄 重试设置远程视频到大窗口");
        renderRemoteToMainView(vm, remoteUid);
    }
}
