package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.lifecycle.PlayerPlugin;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import io.agora.rtc2.ChannelMediaOptions;
import java.util.concurrent.atomic.AtomicBoolean;
import logging.Logger;

/**
 * PrivateChatController - 私聊控制器
 */
public class PrivateChatController {

    public ChannelManager channelManager;

    public PlayerLayoutContainer layoutContainer;

    // 私聊状态
    public boolean privateChatActive = false;

    public boolean localOnRight = false;

    // 操作时间戳
    public long lastActionTime = 0;

    // Canvas管理
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long lastUpdateTime = 0;

    public String studentId = "";

    public boolean optionFlag = false;

    // 私聊布局参数
    public int smallWidth = 0;
    public int smallHeight = 0;
    public int rightHeadHeight = 0;
    public int marginTop = 0;
    public int marginRight = 0;

    // 私聊 canvas 配置参数
    public int videoHeight = 720;
    public int frameRate = 15;

    // 防重复调用标志
    public volatile boolean layoutPending = false;
    public long lastShowTimeMillis = 0;  // 上次显示小窗的时间戳（用于防重复调用）

    public boolean remoteCameraOn = true;

    // 本地视频开关状态
    public boolean localVideoEnabled = true;

    public final AtomicBoolean operationFlag = new AtomicBoolean(false);

    /**
     * 显示小窗口
     *
     * 设置小窗口布局参数，等布局尺寸符合预期后显示小窗并绑定副画布。
     * 带防重复调用保护：100ms 内的重复调用会被跳过，副槽位 alpha 接近 0 时除外。
     */
    public final void showSmallWindow() {
        // The 100 ms check below runs only while layoutPending is still set. The finally block
        // clears it on every path through the try, so this check only catches a call that arrives
        // while another call is still running. A call rejected here returns before the try and
        // leaves the flag as it is.
        long now = System.currentTimeMillis();

        boolean alphaZero;
        // A sub slot that is visible but has a container alpha under 0.1 bypasses the 100 ms
        // limit, so a window that looks hidden can always be shown again. A failed alpha check
        // counts as "not zero" and leaves the limit in force.
        if (layoutPending) {
            alphaZero = false;
            try {
                VideoViewManager vvm = VideoViewManager.getInstance();
                if (vvm != null) {
                    VideoViewSlot subSlot = vvm.getSubSlotChecked();
                    if (subSlot != null && subSlot.isVisible2()) {
                        float containerAlpha = subSlot.getContainer().getAlpha();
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

        // lastShowTimeMillis is set only when a call gets past the check, so skipped calls do not
        // extend the 100 ms window.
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
                // The layout params are pushed before the right container's size is read, so the
                // size checks below compare against the values just requested.
                container.setPrivateChatLayoutParams(smallWidth, smallHeight, marginTop, marginRight);

                final PlayerLayoutContainer finalContainer = container;
                final View rightContainer = finalContainer.getRightVideoContainer();
                if (rightContainer == null) {
                    Logger.warn("PKV2-W: [PrivateChat] 右侧容器为null，无法显示小窗");
                    return;
                }

                // 检查布局是否已完成（需要布局完成后才能显示小窗）
                int currentWidth = rightContainer.getWidth();
                int currentHeight = rightContainer.getHeight();

                // These values are copied before the listener is registered. A later change to
                // smallWidth or smallHeight does not affect a listener that is already waiting.
                int expectedWidth = smallWidth;
                int expectedHeight = smallHeight;
                Logger.info("PKV2-I: [PrivateChat] 🔍 检查布局完成状态 - 当前尺寸: " + currentWidth + "x" + currentHeight + ", 期望尺寸: " + expectedWidth + "x" + expectedHeight);

                // 检查尺寸是否符合预期（允许10px以内的误差）
                boolean sizeMatches = (currentWidth == expectedWidth && currentHeight == expectedHeight) ||
                                     (currentWidth > 0 && currentHeight > 0 &&
                                      Math.abs(currentWidth - expectedWidth) < 10 &&
                                      Math.abs(currentHeight - expectedHeight) < 10);

                // Sizes count as matching when both sides are positive and each differs by less
                // than 10 px. With 360x640 expected, 352x645 matches, but 350x640 does not,
                // because a difference of exactly 10 fails.
                if (currentWidth > 0 && currentHeight > 0) {
                    if (sizeMatches) {
                        // ✅ 布局已完成且尺寸正确，立即显示小窗
                        Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成且尺寸正确（尺寸: " + currentWidth + "x" + currentHeight + "），立即显示小窗");
                        finalContainer.showSmallWindowWithBorder2();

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
                // If the observer is no longer alive, a listener cannot be added to it, so the
                // retry is posted on the main looper instead.
                if (!viewTreeObserver.isAlive()) {
                    Logger.warn("PKV2-W: [PrivateChat] ViewTreeObserver不可用，延迟100ms后重试");
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> refreshLayout2(), 100);
                    return;
                }

                viewTreeObserver.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 移除监听器，避免重复调用
                        android.view.ViewTreeObserver observer = rightContainer.getViewTreeObserver();
                        // The listener removes itself before checking the size, so it runs at most
                        // once. If the size is still zero here, this listener gives no further
                        // callback.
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
                                finalContainer.showSmallWindowWithBorder2();
                                // 绑定副画布
                                rightContainer.postDelayed(() -> {
                                    VideoViewManager vvm = VideoViewManager.getInstance();
                                    if (vvm != null) {
                                        VideoViewSlot subSlot = vvm.getSubSlotChecked();
                                        if (subSlot != null) {
                                            bindSubSlot(PrivateChatController.this, subSlot, rightContainer);
                                        }
                                    }
                                }, 100);
                                return;
                            }
                            // 尺寸不正确，需要重新应用布局
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局尺寸不正确（当前: " + completedWidth + "x" + completedHeight + ", 期望: " + expectedWidth + "x" + expectedHeight + "），重新应用布局");
                            // On the retry path, any positive size is accepted without the 10 px
                            // tolerance check.
                            reapplyPrivateChatLayout(PrivateChatController.this);
                            rightContainer.post(() -> {
                                int retryWidth = rightContainer.getWidth();
                                int retryHeight = rightContainer.getHeight();
                                if (retryWidth > 0 && retryHeight > 0) {
                                    Logger.info("PKV2-I: [PrivateChat] ✅ 布局重新应用完成（尺寸: " + retryWidth + "x" + retryHeight + "），显示小窗");
                                    finalContainer.showSmallWindowWithBorder2();
                                    rightContainer.postDelayed(() -> {
                                        VideoViewManager vvm = VideoViewManager.getInstance();
                                        if (vvm != null) {
                                            VideoViewSlot subSlot = vvm.getSubSlotChecked();
                                            if (subSlot != null) {
                                                bindSubSlot(PrivateChatController.this, subSlot, rightContainer);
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
                // The 1 s timeout is posted whether or not the listener has already handled the
                // layout.
                timeoutHandler.postDelayed(() -> checkLayoutTimeout(rightContainer, finalContainer), 1000);
                return;
            }
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗参数无效（" + smallWidth + "x" + smallHeight + "），无法显示小窗");
        } catch (Exception e) {
            Logger.logException("PKV2-E: [PrivateChat] 显示小窗异常: " + e.getMessage(), e);

            // 异常时也确保私聊布局已应用
            try {
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    if (smallWidth > 0 && smallHeight > 0) {
                        Logger.info("PKV2-I: [PrivateChat] 🔧 异常保底：确保私聊布局已应用（尺寸: " + smallWidth + "x" + smallHeight + "）");
                        applyPrivateChatLayout();

                        // 确保副画布已正确设置
                        Logger.info("PKV2-I: [PrivateChat] 🔧 异常保底：确保视频画布已正确设置");
                        setupPrivateChatCanvas();

                        // 尝试显示小窗
                        container.showSmallWindowWithBorder2();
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
            int ret = 0;

            // 获取RTC引擎实例并设置视频状态
            if (cm.getEngine() != null) {
                Logger.info("[PrivateChat] 📹 RTC引擎存在，设置本地视频: " + open);

                // Binding the local canvas uses localOnRight to choose the target. The main view
                // is used when the local video is on the right; otherwise the small window is
                // used.
                if (open) {
                    // 开启视频推流流程
                    Logger.info("PKV2-I: [PrivateChat] 🔄 恢复摄像头，只更新本地视频Canvas，不重新设置布局");

                    VideoViewManager vvm = VideoViewManager.getInstance();
                    if (vvm != null) {
                        if (localOnRight) {
                            setupLocalVideoToMainView(vvm);
                        } else {
                            setLocalVideoToSmallWindow(vvm, true);
                        }
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] VideoViewManager为空，使用完整设置流程");
                        setupPrivateChatCanvas();
                    }

                    // 后台时不发布视频到频道
                    boolean isInBackground = PlayerPlugin.isInBackground();
                    // When the app is in the background, or the channel is not joined, ret stays
                    // 0. The call then reports success and updates the UI even though nothing was
                    // published.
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
                        ret = cm.getEngine().stopPreview();
                        Logger.info("PKV2-I: [PrivateChat] 🎥 停止预览 - stopPreview结果: " + ret);
                    }
                }

                Logger.info("PKV2-I: [PrivateChat] 📹 视频开关设置完成，结果: " + ret + (ret == 0 ? " (成功)" : " (失败)"));

                // UI visibility changes only when ret is 0. A failing engine call leaves the
                // display as it was and returns the engine's error code.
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
                        applyVideoVisibility(open, remoteCameraOn);

                        Logger.info("PKV2-I: [PrivateChat] ✅ 私聊模式UI更新完成");
                    } else {
                        Logger.warn("[PrivateChat] 无法获取布局容器，按私聊模式处理");
                        // With no container, the remote camera is treated as on, and
                        // remoteCameraOn is ignored.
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

}
