package com.example.flutter_player_kit_v2.layout;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.privatechat.PlayMode;
import privatechat.PlayerManager;

import video.VideoViewManager;
import app.video.VideoViewSlot;

import logging.Logger;

/**
 * @description 自定义布局容器：单人、PK双人和私聊布局
 * @area layout
 */
public class PlayerLayoutContainer extends FrameLayout {

    /**
     * 布局模式枚举
     */
    public enum LayoutMode {
        SINGLE,          // 单人模式
        PK_DUAL,         // PK双人模式
        PRIVATE_CHAT;    // 私聊模式

        /**
         * 获取所有布局模式
         * @return 所有布局模式数组
         */
        public static LayoutMode[] allModes() {
            // Builds a new array on each call in declaration order, so callers may change it
            // without affecting later calls.
            return new LayoutMode[]{SINGLE, PK_DUAL, PRIVATE_CHAT};
        }
    }

    /** 左侧视频容器 */
    public FrameLayout leftContainer;

    /** 右侧视频容器（小窗） */
    public FrameLayout rightContainer;

    /** 左侧封面视图 */
    public ImageView coverImage;

    // ========== 头像视图 ==========
    /** 本地头像视图（左侧容器） */
    public ImageView largeAvatar;

    /** 远程头像视图（右侧容器） */
    public ImageView smallAvatar;

    /** 左侧标签 */
    public String label;

    /** 当前布局模式 */
    public LayoutMode layoutMode = LayoutMode.SINGLE;

    /** 本地视频是否在右侧 */
    public boolean chatVisible = false;

    /** pipWidth参数 */
    public double pipWidth = 0.0;

    /** 宽高比 */
    public double aspectRatio = 0.0;

    /** 标记：私聊参数是否已设置 */
    public boolean hasPrivateChatParams = false;

    /** 标记：小窗口是否已显示 - volatile确保多线程可见性 */
    public volatile boolean smallWindowShown = false;

    /** 上次显示小窗口的时间戳 */
    public long lastShowTime = 0L;

    /** 上次隐藏小窗口的时间戳 */
    public long lastHideTime = 0L;

    /** 左容器当前透明度 */
    public float leftAlpha = 0.0f;

    /** 拖动起始Y坐标 */
    public float dragStartY = 0.0f;

    /** 待切换的布局模式 */
    public LayoutMode pendingMode = null;

    /** 标记：当前是否显示白色边框 */
    public boolean borderVisible = false;

    /** 待执行切换任务 */
    public Runnable deferredTask = null;

    /** 降级任务 */
    public Runnable downgradeRunnable = null;

    /** 模式切换延迟任务 */
    public Runnable modeSwitchRunnable = null;

    /** 动画延迟任务 */
    public Runnable animationRunnable = null;

    /** 全屏时的头像绑定任务 */
    public Runnable fullScreenTask = null;

    /** 动画取消任务 */
    public Runnable dismissRunnable = null;

    /**
     * 私聊模式：显示小窗（右侧容器），确保副槽位挂在右侧容器下，
     * 并检查恢复副槽位与主槽位的alpha和可见性
     *
     * @param cameraOn 摄像头是否开启
     */
    public final void showSmallWindow(boolean cameraOn) {
        Logger.info("PKV2-DEBUG: [PrivateChat] 设置小窗可见性为VISIBLE...");
        rightContainer.setVisibility(VISIBLE);
        Logger.info("PKV2-DEBUG: [PrivateChat] 调用 applyWhiteBorderToRightContainer...");
        // The first argument is the negation of cameraOn, so it is true exactly when the camera is
        // off; the second is always true here.
        applyWhiteBorderToRightContainer(!cameraOn, true);
        Logger.info("PKV2-DEBUG: [PrivateChat] 设置透明度为1.0...");
        rightContainer.setAlpha(1.0f);
        Logger.info("PKV2-DEBUG: [PrivateChat] 调用 bringToFront...");
        // Runs after visibility and alpha are set, so the small window is drawn above its siblings
        // in this container.
        rightContainer.bringToFront();
        Logger.info("PKV2-I: [PrivateChat] 🎨 边框添加完成并显示(摄像头状态: " +
                (cameraOn ? "开启" : "关闭") + ")");
        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 显示后容器状态:");
        Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility());
        Logger.info("PKV2-DEBUG: [PrivateChat]   透明度: " + rightContainer.getAlpha());
        Logger.info("PKV2-DEBUG: [PrivateChat]   尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
        Logger.info("PKV2-DEBUG: [PrivateChat] 获取 VideoViewManager 实例...");
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager != null) {
            // 确保副槽位容器挂在右侧容器下
            try {
                VideoViewSlot subSlot = viewManager.getSubSlot();
                if (subSlot != null) {
                    View slotView = subSlot.getContainer();
                    if (slotView != null) {
                        ViewParent parent = slotView.getParent();
                        // Compares by identity: the slot view must hang directly under
                        // rightContainer, not under some view nested inside it.
                        if (parent == rightContainer) {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已在右侧容器中");
                        } else {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 副槽位容器不在右侧容器中，父容器: " +
                                    (parent != null ? parent.getClass().getSimpleName() : "null"));
                            Logger.warn("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                            // A view that still has a parent cannot be added to another ViewGroup;
                            // Android throws IllegalStateException, so it is detached first.
                            if (parent != null && parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(slotView);
                                Logger.info("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                            }
                            // -1 is MATCH_PARENT for both width and height, so the sub-slot fills
                            // the small window.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                            rightContainer.addView(slotView, params);
                            Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 检查副槽位容器位置异常: " + e.getMessage());
            }
            Logger.info("PKV2-DEBUG: [PrivateChat] 调用 viewManager.showPrivateChatSubSlot()...");
            viewManager.showPrivateChatSubSlot();
            Logger.info("PKV2-I: [PrivateChat] ✅ 已通知VideoViewManager显示副槽位");
            // 显示私聊TextureView及其slot container
            try {
                View textureView = viewManager.getTextureView(PlayMode.PRIVATE_CHAT);
                if (textureView != null) {
                    textureView.setVisibility(VISIBLE);
                    textureView.setAlpha(1.0f);
                    // Z of 10 makes the TextureView draw above siblings in the same parent that
                    // have a lower Z.
                    textureView.setZ(10.0f);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 显示 TextureView");
                    ViewParent parent = textureView.getParent();
                    if (parent instanceof ViewGroup) {
                        ViewGroup slotContainer = (ViewGroup) parent;
                        slotContainer.setVisibility(VISIBLE);
                        slotContainer.setAlpha(1.0f);
                        Logger.info("PKV2-I: [PrivateChat] ✅ 显示 slot container");
                        ViewParent containerParent = slotContainer.getParent();
                        // This also matches a null parent, in which case the slot container is
                        // simply added to rightContainer.
                        if (containerParent != rightContainer) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ slot container不在右侧容器中，父容器: " +
                                    (containerParent != null ? containerParent.getClass().getSimpleName() : "null"));
                            if (containerParent != null && containerParent instanceof ViewGroup) {
                                ((ViewGroup) containerParent).removeView(slotContainer);
                            }
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                            rightContainer.addView(slotContainer, params);
                            Logger.info("PKV2-I: [PrivateChat] ✅ slot container已添加到右侧容器");
                        }
                    }
                }
            } catch (Exception e) {
                // Catches failures from the TextureView step only, so the alpha restore below
                // still runs.
                Logger.warn("PKV2-W: [PrivateChat] 显示 slot container 和 TextureView 时异常: " + e.getMessage());
            }
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ VideoViewManager实例为null");
        }

        // 小窗显示后：恢复副槽位alpha，并检查主槽位状态
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：开始检查副槽位alpha恢复");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ showRunnable：PlayerManager为null");
            } else {
                int mode = playerManager.getCurrentMode();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：当前模式=" + mode);
                // 模式7：私聊模式
                if (mode != 7 || viewManager == null) {
                    Logger.debug("PKV2-DIAG: [PrivateChat] showRunnable：当前模式不是PRIVATE_CHAT或viewManager为null，跳过alpha恢复");
                } else {
                    VideoViewSlot subSlot = viewManager.getSubSlot();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：副槽位=" +
                            (subSlot != null ? subSlot.getSlotName() : "null"));
                    // Visibility is checked again here, so the restore is skipped if the small
                    // window is no longer VISIBLE.
                    if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != VISIBLE) {
                        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ showRunnable：条件不满足 - subSlot=" +
                                (subSlot != null ? "存在" : "null") + ", subSlot.isVisible()=" +
                                (subSlot != null ? (Object) Boolean.valueOf(subSlot.isVisible()) : "N/A") +
                                ", container.visibility=" + rightContainer.getVisibility());
                    } else {
                        float containerAlpha = rightContainer.getAlpha();
                        float subSlotAlpha = subSlot.getContainer().getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：容器alpha=" + containerAlpha +
                                ", 副槽位alpha=" + subSlotAlpha);
                        // Alpha is only ever raised to 1.0, never lowered; refresh runs only when
                        // a change was made.
                        if (subSlotAlpha < 1.0f) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 小窗口容器已显示，恢复副槽位alpha: " +
                                    subSlotAlpha + " → 1.0");
                            subSlot.setContainerAlpha(1.0f);
                            subSlot.refresh();
                        } else {
                            Logger.info("PKV2-DIAG: [PrivateChat] ✅ showRunnable：副槽位alpha已为1.0，无需恢复");
                        }

                        try {
                            VideoViewSlot mainSlot = viewManager.getMainSlot();
                            // The main slot is repaired only when it is bound and visible, so an
                            // unbound main slot is left as it is.
                            if (mainSlot != null && mainSlot.isBound() && mainSlot.isVisible()) {
                                float mainContainerAlpha = mainSlot.getContainer().getAlpha();
                                View mainTextureView = mainSlot.getTextureView();
                                if (mainTextureView != null) {
                                    int textureVisibility = mainTextureView.getVisibility();
                                    float textureAlpha = mainTextureView.getAlpha();
                                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：检查主槽位状态 - 容器alpha=" +
                                            mainContainerAlpha + ", TextureView可见性=" + textureVisibility +
                                            ", TextureView alpha=" + textureAlpha);

                                    // Tracks whether anything changed, so requestLayout and
                                    // invalidate run only after an actual repair.
                                    boolean repaired = false;
                                    if (mainContainerAlpha < 1.0f) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位容器alpha < 1.0 (" +
                                                mainContainerAlpha + ")，强制恢复为1.0");
                                        mainSlot.setContainerAlpha(1.0f);
                                        repaired = true;
                                    }
                                    if (textureVisibility != VISIBLE) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView不可见，强制恢复为VISIBLE");
                                        mainTextureView.setVisibility(VISIBLE);
                                        repaired = true;
                                    }
                                    if (textureAlpha < 1.0f) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView alpha < 1.0 (" +
                                                textureAlpha + ")，强制恢复为1.0");
                                        mainTextureView.setAlpha(1.0f);
                                        repaired = true;
                                    }
                                    if (repaired) {
                                        mainTextureView.requestLayout();
                                        mainTextureView.invalidate();
                                        Logger.info("PKV2-FIX: [PrivateChat] ✅ showRunnable：主槽位状态已恢复");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-E: [PrivateChat] showRunnable：检查主槽位状态异常: " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 恢复副槽位alpha异常: " + e.getMessage());
        }
        // Set even when the manager was null or a repair failed. volatile makes the new value
        // visible to reads on other threads.
        smallWindowShown = true;
        Logger.info("PKV2-I: [PrivateChat] ✅ 小窗显示完成，已标记为已显示状态");
        // Posted on rightContainer's queue, so the repair runs on the UI thread about 200 ms
        // later; the captured viewManager may be null.
        rightContainer.postDelayed(() -> runDelayedRepair(viewManager), 200L);
    }

    /**
     * 创建头像视图
     * 本地头像放在leftContainer，远程头像放在rightContainer
     */
    public final void createAvatarViews() {
        // 创建本地头像 - 放在左侧容器
        largeAvatar = new ImageView(getContext());
        // One scale type is shared by both avatars, so the large and small avatar crop the same
        // way.
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        largeAvatar.setScaleType(scaleType);
        // 头像不拦截触摸事件
        largeAvatar.setClickable(false);
        largeAvatar.setFocusable(false);
        // GONE takes no layout space until the avatar is shown.
        largeAvatar.setVisibility(View.GONE);  // 初始隐藏

        // 创建远程头像 - 放在右侧容器
        smallAvatar = new ImageView(getContext());
        smallAvatar.setScaleType(scaleType);
        // 头像不拦截触摸事件
        smallAvatar.setClickable(false);
        smallAvatar.setFocusable(false);
        smallAvatar.setVisibility(View.GONE);  // 初始隐藏

        // The second argument is true only for the large, left-side avatar.
        applyAvatarStyle(largeAvatar, true);
        applyAvatarStyle(smallAvatar, false);

        // Requires both containers to exist already. The avatars are added last, so they draw
        // above children added earlier; calling this twice adds a second pair.
        leftContainer.addView(largeAvatar);
        rightContainer.addView(smallAvatar);

        Logger.info("PlayerLayoutContainer 🎨 头像视图创建完成");
    }

    /**
     * 检查参数设置超时
     */
    public final void checkParamsTimeout() {
        // Only logs a warning; no default parameters are applied, and pendingMode stays unchanged.
        if (pendingMode == LayoutMode.PRIVATE_CHAT && !hasPrivateChatParams) {
            Logger.warn("PlayerLayoutContainer ⚠️ 私聊参数超时（1秒）仍未设置，继续等待真正参数，不使用默认值");
        }
    }

    /**
     * 设置本地视频位置
     * @param videoPositionRight true=本地在右侧，false=本地在左侧
     */
    public void setVideoPositionRight(boolean videoPositionRight) {
        // The position is stored in chatVisible: true means the local video is on the right.
        this.chatVisible = videoPositionRight;
        Logger.info("PlayerLayoutContainer 🔄 视频位置状态更新: " +
                (videoPositionRight ? "本地在右侧(大窗)" : "本地在左侧(小窗)"));
    }

    /**
     * 创建渐变背景Drawable（紫色渐变）
     * 渐变色：浅蓝 -> 紫色 -> 深紫
     */
    public final GradientDrawable createGradientBackground() {
        GradientDrawable gradient = new GradientDrawable();
        // Alpha 204 of 255 gives each color 80% opacity, so the content behind shows through
        // slightly.
        gradient.setColors(new int[]{
            Color.argb(204, 92, 115, 204),   // 浅蓝色 #5C73CC
            Color.argb(204, 107, 107, 201),  // 紫色 #6B6BC9
            Color.argb(204, 128, 97, 204)    // 深紫 #8061CC
        });
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Colors run left to right in array order: the first at the left edge, the last at the
        // right.
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        return gradient;
    }

    /**
     * 触发布局更新
     */
    public final void triggerLayoutUpdate() {
        // Delegates with no arguments; the layout follows the current field values such as
        // layoutMode.
        updateLayout();
    }

    /**
     * 输出视图层级调试信息
     */
    public final void logViewHierarchy() {
        Logger.info("PlayerLayoutContainer ===== 视图层级调试信息 =====");
        Logger.info("PlayerLayoutContainer PlayerLayoutContainer: " + getWidth() + "x" + getHeight() + ", Y=" + getY()
                + ", Visibility=" + getVisibility());
        Logger.info("PlayerLayoutContainer └─ LeftVideoContainer: " + leftContainer.getWidth() + "x"
                + leftContainer.getHeight() + ", X=" + leftContainer.getX() + ", Y=" + leftContainer.getY()
                + ", Visibility=" + leftContainer.getVisibility());
        // Logs direct children only; views nested deeper are not listed.
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "]: " + child.getClass().getSimpleName() + " "
                    + child.getWidth() + "x" + child.getHeight() + ", Visibility=" + child.getVisibility());
        }
        Logger.info("PlayerLayoutContainer └─ RightVideoContainer: " + rightContainer.getWidth() + "x"
                + rightContainer.getHeight() + ", X=" + rightContainer.getX() + ", Y=" + rightContainer.getY()
                + ", Visibility=" + rightContainer.getVisibility());
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "]: " + child.getClass().getSimpleName() + " "
                    + child.getWidth() + "x" + child.getHeight() + ", Visibility=" + child.getVisibility());
        }
        Logger.info("PlayerLayoutContainer ===========================");
    }

    /**
     * PK布局完成后的安全处理：延迟50ms再确认Flutter可访问PK视图
     */
    public final void postPkLayoutSafe() {
        Logger.info("PlayerLayoutContainer 🛡️ [JNI-SAFE] PK布局操作已在当前帧完成，View状态稳定");
        // The 50 ms delay only writes a log message; nothing in the view changes.
        postDelayed(() -> Logger.info("PlayerLayoutContainer ✅ [JNI-SAFE] Flutter可以安全访问PK视图"), 50L);
    }

    /**
     * 按当前布局模式重新布局子视图
     *
     * @param views 布局涉及的视频视图数组
     */
    public void layoutViewsDefault(View[] views) {
        // Passes null as the second argument to layoutViews.
        layoutViews(views, null);
    }

}
