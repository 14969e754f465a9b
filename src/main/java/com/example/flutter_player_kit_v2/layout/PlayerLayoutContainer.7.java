package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Map;
import logging.Logger;
import privatechat.PrivateChatManager;

public class PlayerLayoutContainer extends FrameLayout {

    private static final String TAG = "PlayerLayoutContainer";

    // Layout mode
    public enum LayoutMode {
        SINGLE,
        PK_DUAL,           // PK双屏
        PRIVATE_CHAT       // 私聊小窗
    }

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView coverImage;
    public ImageView rightAvatar;
    public TextView leftNameText;
    public TextView rightName;
    public String labelText;

    public AnimatorSet currentAnimator;

    // Layout modes
    public LayoutMode currentMode = LayoutMode.SINGLE;
    public boolean isAnimating = false;

    public double pkCustomHeight = 0.0;
    public boolean hasPkParams = false;

    public double privateChatSmallW = 0.0;
    public double privateChatSmallH = 0.0;
    public boolean hasPrivateChatParams = false;

    /** 防抖：记录上次 layout 修复时间 */
    public long lastFullScreenFixTime = 0L;

    /** 防抖：标记是否已经安排了一次修复任务 */
    public boolean fixDebounceArmed = false;

    public volatile boolean isPrivateChatSmallWindowVisible = false;
    public volatile boolean isSmallWindowAllowedToShow = false;
    public volatile boolean isRemoteVideoCanvasReady = false;
    public volatile boolean dragEnabled = false;
    public volatile boolean privateChatFixed = false;
    public long privateChatWindowShownTime = 0L;
    public long lastModeSwitchTime = 0L;
    public float dragStartX = 0.0F;
    public float dragStartY = 0.0F;

    public LayoutMode pendingMode = null;
    public boolean borderVisible = false;

    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable delayedTask = null;
    public volatile boolean layoutReady = false;
    public Runnable deferredPrivateChatTask = null;
    public Runnable indoorDebouncePending = null;
    public Runnable fullScreenTask = null;
    public Runnable dismissRunnable = null;

    /**
     * 校验SINGLE模式下左容器的位置，位置异常时强制重置
     */
    public final void executeSmallWindowFix() {
        // If the mode changed before this delayed check ran, the check is skipped.
        // indoorDebouncePending is cleared on both paths.
        if (currentMode != LayoutMode.SINGLE) {
            Logger.info(TAG + " 🛡️ [闪现修复] SINGLE验证任务跳过: 当前模式已是 " + currentMode);
            indoorDebouncePending = null;
            return;
        }

        // 验证SINGLE布局是否正确应用
        float actualX = leftContainer.getX();
        float actualY = leftContainer.getY();
        int actualWidth = leftContainer.getWidth();
        int actualHeight = leftContainer.getHeight();
        Logger.info(TAG + " 🔥 [SINGLE模式修复] 修复后 - X:" + actualX + ", Y:" + actualY +
                ", W:" + actualWidth + ", H:" + actualHeight);

        // Any nonzero offset, even a fractional one, triggers the reset. setX/setY work through
        // translation, so zeroing the translation afterwards leaves the view at its layout
        // position.
        if (actualX != 0 || actualY != 0) {
            Logger.warn(TAG + " 🔥 [SINGLE模式修复] 位置异常！强制重置X/Y");
            leftContainer.setX(0);
            leftContainer.setY(0);
            leftContainer.setTranslationX(0);
            leftContainer.setTranslationY(0);
            leftContainer.invalidate();
            leftContainer.requestLayout();
        }

        indoorDebouncePending = null;
    }

    /**
     * Show video views in the given container and its children
     *
     * @param container The container to search for video views
     */
    public final void showVideoViews(ViewGroup container) {
        String containerName = container == leftContainer ? "左侧" : "右侧";
        Logger.info(TAG + " 🔥📺 开始显示" + containerName + "容器中的视频视图");

        try {
            int videoViewCount = 0;
            // Render views are matched by substring of the simple class name, so subclasses whose
            // names contain these words match as well. A matched view is not searched further,
            // while any other ViewGroup is searched recursively.
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                String childClassName = child.getClass().getSimpleName();

                if (childClassName.contains("TextureView") ||
                    childClassName.contains("SurfaceView") ||
                    childClassName.contains("VideoView") ||
                    childClassName.contains("RenderView")) {
                    Logger.info(TAG + " 🔥 显示视频渲染视图: " + childClassName + " (之前可见: " + (child.getVisibility() == View.VISIBLE) + ", 之前alpha: " + child.getAlpha() + ")");
                    child.setVisibility(View.VISIBLE);
                    child.setAlpha(1f);

                    // 确保画面在顶层
                    child.bringToFront();

                    // 提高画面层级
                    child.setZ(10f); // 设置较高的Z轴值
                    Logger.info(TAG + " 🔧 视频画面层级设置: Z=10.0, alpha=1.0");

                    videoViewCount++;
                } else if (child instanceof ViewGroup) {
                    showVideoViews((ViewGroup) child);
                }
            }
            Logger.info(TAG + " 🔥📺 " + containerName + "容器显示完成 - 共显示了" + videoViewCount + "个视频视图");
        } catch (Exception e) {
            Logger.error(TAG + " ❌ 显示TextureView失败: " + e.getMessage());
        }
    }

    /**
     * 私聊布局应用重试任务（容器尺寸为0时延迟重试）
     */
    public final void retryPrivateChatLayout() {
        int w = getWidth();
        int h = getHeight();
        // A container size of 0 in either dimension goes to the fallback layout instead.
        // deferredPrivateChatTask is cleared either way.
        if (w > 0 && h > 0) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 重试成功，容器尺寸: " + w + "x" + h + "px");
            applyPrivateChatLayout();
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ 重试后容器尺寸仍为0，放弃应用布局");
            applyFallbackLayout();
        }
        deferredPrivateChatTask = null;
    }

    /**
     * 启动小窗持续监听机制：每500ms检测一次，3秒后自动停止
     */
    public final void startPrivateChatMonitor() {
        // layoutReady acts as the monitor's running flag. A second start is ignored until
        // stopPrivateChatMonitor clears it.
        if (layoutReady) {
            Logger.info("PKV2-I: [PrivateChatMonitor] ⚠️ 监听已在运行，跳过重复启动");
            return;
        }
        
        layoutReady = true;
        Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 启动小窗持续监听机制（每500ms检查一次）");
        
        // 创建监听任务
        delayedTask = new Runnable() {
            @Override
            public void run() {
                if (isModeChangeInProgress(PlayerLayoutContainer.this)
                        && isPkLayoutEnabled(PlayerLayoutContainer.this)) {
                    // The check re-posts itself every 500 ms only while isModeChangeInProgress
                    // still holds after restoreSmallWindow.
                    restoreSmallWindow(PlayerLayoutContainer.this);
                    if (isModeChangeInProgress(PlayerLayoutContainer.this)) {
                        // 状态未变化，继续监听
                        getMainHandler(PlayerLayoutContainer.this).postDelayed(this, 500);
                    }
                } else {
                    // 私聊已结束或监听已停止
                    Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 监听已停止或私聊已结束，退出监听");
                }
            }
        };
        
        // 启动首次检查
        handler.postDelayed(delayedTask, 500);
        
        // 3秒后停止心跳监听
        handler.postDelayed(new Runnable() {
            // This one-shot task is not kept in a field, so stopPrivateChatMonitor does not remove
            // it. It acts only if isModeChangeInProgress is true at 3000 ms.
            @Override
            public void run() {
                if (isModeChangeInProgress(PlayerLayoutContainer.this)) {
                    Logger.info("PKV2-I: [PrivateChatMonitor] ⏱️ 接通3秒后，自动停止心跳监听");
                    refreshContainers(PlayerLayoutContainer.this);
                    Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 小窗已稳定，心跳已停止，用户可自由拖动");
                }
            }
        }, 3000);
    }
    
    /**
     * 在接通后的布局应用完成后显示小窗
     */
    public final void showSmallWindowAfterLayout(PrivateChatManager privateChatMgr) {
        // 安全检查：确保私聊仍然存在
        if (!privateChatMgr.getActive() || isPrivateChatSmallWindowVisible) {
            Logger.debug("PKV2-D: [PrivateChat] 私聊已结束或小窗已显示，跳过显示");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] 🎬 布局完成后显示小窗");

        // The camera is switched off before the bordered small window is shown. An inactive
        // manager or an already visible window returns before this line.
        privateChatMgr.setCameraOn(false);
        
        // ✅ 显示小窗口边框
        showSmallWindowWithBorder2();
    }
    
    /**
     * 停止小窗持续监听机制
     */
    public final void stopPrivateChatMonitor() {
        if (layoutReady) {
            layoutReady = false;
            Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 停止小窗持续监听");
            if (delayedTask != null) {
                // Only delayedTask is removed from the handler. The 3-second task posted by
                // startPrivateChatMonitor stays queued.
                handler.removeCallbacks(delayedTask);
                delayedTask = null;
            }
        }
    }

    public final void maybeShowSmallWindow() {
        // 满足条件时显示小窗
        if (!isPrivateChatSmallWindowVisible && isSmallWindowAllowedToShow && privateChatSmallW > 0 && privateChatSmallH > 0) {
            fallbackToSmallWindow();
        }
    }

    public void switchToMode(LayoutMode mode, boolean animate) {
        Logger.info(TAG + " switchToMode called - target: " + mode + ", animate: " + animate + ", current: " + currentMode);
        // 额外调试：输出当前容器状态
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [switchToMode] 入口 → target=" + mode + ", animate=" + animate +
                ", leftContainer: size=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() +
                ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY() +
                ", layoutParams=" + leftContainer.getLayoutParams().width + "x" + leftContainer.getLayoutParams().height);
        }
        if (rightContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [switchToMode] 入口 → rightContainer: size=" + rightContainer.getWidth() + "x" + rightContainer.getHeight() +
                ", visible=" + (rightContainer.getVisibility() == View.VISIBLE));
        }
        
        // 🔧 关键保护：如果目标是私聊模式但参数还没设置，先保存目标并延迟切换
        if (mode == LayoutMode.PRIVATE_CHAT && !hasPrivateChatParams) {
            Logger.warn(TAG + " ⚠️ 延迟切换到私聊模式，等待参数设置");
            pendingMode = LayoutMode.PRIVATE_CHAT;
            borderVisible = animate;
            // 超时保护：1秒后检查参数
            postDelayed(this::checkParamsTimeout, 1000);
            return;
        }
        
        // 当前为私聊模式时，防止短时间内被意外切走
        if (currentMode == LayoutMode.PRIVATE_CHAT && dragEnabled && mode != LayoutMode.PRIVATE_CHAT && !privateChatFixed) {
            // While in PRIVATE_CHAT with dragging enabled and not fixed, leaving the mode within
            // 5000 ms of privateChatWindowShownTime is refused. With privateChatWindowShownTime
            // still 0 the elapsed time is huge, so the switch is allowed.
            long timeSinceLastPrivateChat = System.currentTimeMillis() - privateChatWindowShownTime;
            if (timeSinceLastPrivateChat < 5000) {
                // 刚刚显示过私聊小窗，不允许立即切换走
                Logger.warn(TAG + " ⚠️ 阻止私聊模式被意外重置 - 保持PRIVATE_CHAT模式 (私聊时长: " + timeSinceLastPrivateChat + "ms)");
                return;
            } else {
                // 私聊已经存在超过5秒，允许切换
                Logger.warn(TAG + " ⚠️ 私聊模式被切换到 " + mode + " (私聊时长: " + timeSinceLastPrivateChat + "ms)");
            }
        }
        
        if (currentMode == mode) {
            Logger.debug(TAG + " Already in target mode: " + mode);
            // 🔧 额外验证：确保实际布局与模式一致
            if (mode == LayoutMode.SINGLE) {
                // 验证实际容器尺寸
                int actualWidth = leftContainer.getWidth();
                float leftX = leftContainer.getX();
                float leftY = leftContainer.getY();
                int containerWidth = getWidth();

                boolean needFix = false;
                // A width that is positive but under 90% of this container counts as not
                // full-screen; for a 1080 px container, anything below 972 px. A width of 0 (not
                // yet measured) skips this test, so only the position check applies, and offsets
                // up to 10 px are tolerated.
                if (actualWidth > 0 && actualWidth < containerWidth * 0.9) {
                    needFix = true;
                } else {
                    if (leftX > 10 || leftY > 10) {
                        needFix = true;
                    }
                }

                if (needFix) {
                    // 模式切换后的保护期内不强制应用SINGLE布局
                    long timeSinceModeSwitch = System.currentTimeMillis() - lastModeSwitchTime;
                    // Within 800 ms of the last real mode switch, a mismatched SINGLE layout is
                    // left as it is and nothing is reapplied. lastModeSwitchTime is only stamped
                    // further down, when the mode actually differs.
                    if (timeSinceModeSwitch < 800) {
                        Logger.info(TAG + " 🛡️ [闪烁修复] 房间切换保护期(" + timeSinceModeSwitch + "ms < 800ms)");
                        Logger.info(TAG + " 🛡️ 跳过SINGLE布局强制应用，等待正确的布局指令");
                        Logger.info(TAG + " 🛡️ 原因：从PK房间切到PK房间时，布局可能还是半屏，不应强制全屏");
                        return;
                    }
                    Logger.warn(TAG + " ⚠️ 模式标记是SINGLE，但实际布局不正确！");
                    Logger.warn(TAG + " ⚠️ 实际布局: " + actualWidth + "x" + leftContainer.getHeight() + " at (" + leftX + "," + leftY + "), 容器: " + containerWidth);
                    // 强制重新应用SINGLE布局
                    Logger.warn(TAG + " 🔥 强制重新应用SINGLE布局");
                    updateLayoutForFullScreen();
                    notifyLayoutModeChanged(LayoutMode.SINGLE);
                } else {
                    Logger.debug(TAG + " ✅ SINGLE模式布局验证通过，实际布局正确");
                }
            }
            return;
        }

        // 防抖处理：记录模式切换时间
        lastModeSwitchTime = System.currentTimeMillis();

        // 取消正在进行的动画
        if (isAnimating) {
            Logger.warn(TAG + " Animation in progress, canceling...");
            cancelAnimator();
        }

        // 检查容器尺寸，如果为0则记录待办任务
        if (getHeight() == 0) {
            Logger.warn(TAG + " Container height is 0, setting pending mode: " + mode);
            pendingMode = mode;
            borderVisible = animate;
            return;
        }

        if (animate) {
            applyLayoutMode(mode);
        } else {
            applyLayoutModeDirect(mode);
        }
    }

    public final void refreshSmallWindow() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：延迟检查开始 - isSmallWindowShown=" + isPrivateChatSmallWindowVisible + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow + ", isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady + ", privateChatSmallW=" + privateChatSmallW + ", privateChatSmallH=" + privateChatSmallH);
        
        // 检查小窗显示条件
        if (!isPrivateChatSmallWindowVisible && isSmallWindowAllowedToShow && privateChatSmallW > 0 && privateChatSmallH > 0) {
            Logger.warn("PKV2-W: [PrivateChat] PrivateChatManager不可用，使用已设置的参数显示小窗（降级方案-延迟保底）");
            fallbackToSmallWindow();
            return;
        }
        
        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：条件不满足，跳过显示 - isSmallWindowShown=" + isPrivateChatSmallWindowVisible + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow + ", privateChatSmallW=" + privateChatSmallW + ", privateChatSmallH=" + privateChatSmallH);
    }

    public void updateAvatar(Map<String, Object> params) {
        try {
            String pos = (String) params.get("position");
            String url = (String) params.get("avatarUrl");
            String name = (String) params.get("name");
            // A missing key gives false. A value that is not a Boolean throws ClassCastException,
            // which the catch below logs.
            boolean show = (Boolean) params.getOrDefault("showAvatar", Boolean.FALSE);

            Logger.info(TAG + " 🎭 更新" + pos + "侧头像: " + url + ", 显示: " + show);

            // Any position other than "left", including null, targets the right-side views.
            ImageView ivTarget = "left".equals(pos) ? coverImage : rightAvatar;
            TextView tvTarget = "left".equals(pos) ? leftNameText : rightName;
            // Position "right" selects the small-window avatar style and the 14sp name size. Every
            // other position gets the large style and 16sp.
            boolean isLeftWindow = "right".equals(pos);

            if (ivTarget != null && tvTarget != null) {
                // Without a usable URL, or with show false, both the avatar and its name are
                // hidden.
                if (show && url != null && !url.isEmpty()) {
                    loadAvatar(ivTarget, url, name, "left".equals(pos));
                    ivTarget.setVisibility(View.VISIBLE);
                    applyAvatarStyle2(ivTarget, isLeftWindow); // true=小窗口

                    if (name != null && !name.isEmpty()) {
                        tvTarget.setText(name);
                        if (isLeftWindow) {
                            // 小窗口：14sp
                            tvTarget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            Logger.info(TAG + " 🔤 小窗口：设置文字内容 - " + name);
                        } else {
                            // 大窗口：16sp
                            tvTarget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            Logger.info(TAG + " 🔤 大窗口：设置文字内容 - " + name);
                        }
                    }
                    Logger.info(TAG + " ✅ " + pos + "侧头像显示完成: " + url);
                } else {
                    ivTarget.setVisibility(View.GONE);
                    tvTarget.setVisibility(View.GONE);
                    Logger.info(TAG + " ❌ " + pos + "侧头像和文字已隐藏");
                }
            } else {
                Logger.warn(TAG + " " + pos + "侧视图为空");
            }
        } catch (Exception e) {
            Logger.error(TAG + " 🎭 更新头像失败: " + e.getMessage());
        }
    }

    public final void showSmallWindowNow() {
        showSmallWindowWithBorder2();
    }

    public void updateLayoutForFullScreen() {
        // 取消待执行的PK布局验证任务
        if (dismissRunnable != null) {
            removeCallbacks(dismissRunnable);
            Logger.info(TAG + " 🛡️ [PK结束修复] 取消待执行的PK布局验证任务");
            dismissRunnable = null;
        }

        // 诊断：输出当前容器状态
        Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] 入口 - currentMode=" + currentMode);
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] 修改前leftContainer: actualSize=" +
                leftContainer.getWidth() + "x" + leftContainer.getHeight() +
                ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY() +
                ", layoutParams=" + leftContainer.getLayoutParams().width + "x" + leftContainer.getLayoutParams().height);
        }
        
        // 记录当前时间
        long now = System.currentTimeMillis();
        
        // 如果刚刚才修复过（<800ms），就不再更新
        if (now - lastFullScreenFixTime < 800 && fixDebounceArmed) {
            Logger.debug(TAG + " 🔥 全屏布局更新防抖：距离上次修复仅 " + (now - lastFullScreenFixTime) + "ms，跳过");
            Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] ⚠️ 被防抖跳过！");
            return;
        }
        
        Logger.info(TAG + " 🔥 更新布局为全屏模式");
        
        // 确保currentMode与实际布局状态同步
        if (currentMode != LayoutMode.SINGLE) {
            Logger.info(TAG + " 🔥 模式状态同步更新: " + currentMode + " -> SINGLE");
            currentMode = LayoutMode.SINGLE;
        }

        float oldX = leftContainer.getX();
        float oldY = leftContainer.getY();
        int oldW = leftContainer.getWidth();
        int oldH = leftContainer.getHeight();
        Logger.info(TAG + " 🔥 全屏恢复前状态: " + oldW + "x" + oldH + " at (" + oldX + "," + oldY + ")");
        
        // 强制更新leftContainer的LayoutParams，移除固定的尺寸约束
        ViewGroup.LayoutParams leftLp = leftContainer.getLayoutParams();
        // This cast requires leftContainer to be a direct child of a FrameLayout. Any other parent
        // type throws ClassCastException here.
        FrameLayout.LayoutParams frameLp = (FrameLayout.LayoutParams) leftLp;

        // 恢复全屏：宽高设为MATCH_PARENT
        frameLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        frameLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        frameLp.topMargin = 0;
        frameLp.leftMargin = 0;
        frameLp.rightMargin = 0;
        frameLp.bottomMargin = 0;
        // Zero margins with top-start gravity place the container at the origin, the position
        // executeSmallWindowFix expects.
        frameLp.gravity = Gravity.TOP | Gravity.START;

        leftContainer.setLayoutParams(frameLp);
        leftContainer.requestLayout();
        
        // 延迟验证和修复
        Runnable fullScreenFixRunnable = new FullScreenLayoutTask(this, oldW, oldH);
        fullScreenTask = fullScreenFixRunnable;
        leftContainer.post(fullScreenFixRunnable);

        // 重置rightContainer
        rightContainer.setVisibility(GONE);
        rightContainer.setX(0);
        rightContainer.setY(0);
        
        // 确保父容器也刷新
        requestLayout();
        invalidate();
        
        Logger.info(TAG + " 🔥 全屏布局更新完成");
    }
}
