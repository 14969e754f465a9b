package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import app.privatechat.EventManager;

import logging.Logger;

/**
 * 可拖拽交互 + PK 左右分屏 + 私聊小窗 的 FrameLayout 容器。
 *
 * 固定两子：leftContainer（主大画面），rightContainer（PK 对端 / 私聊小窗）。
 */
public class PlayerLayoutContainer extends FrameLayout {

    /**
     * Constant names are sent to Flutter through name() in the layout events, so renaming a
     * constant changes the event payload.
     */
    public enum LayoutMode {
        SINGLE, PK_DUAL, PRIVATE_CHAT;
        public static LayoutMode[] allModes() { return values(); }
    }

    // 静态实例：用于Java端访问
    public static PlayerLayoutContainer instance;

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView smallAvatar;
    public ImageView largeAvatar;
    public ImageView rightAvatar;
    public ImageView coverImage;
    public TextView leftNameText;
    public TextView rightName;

    public String label;
    public String leftName;
    public String leftAvatarUrl;
    public String rightAvatarUrl;
    public int leftHeight;
    public int leftWidth;
    public int pkDelayMs;
    public int pendingMode2;

    public AnimatorSet layoutAnimator;

    public LayoutMode layoutMode = LayoutMode.SINGLE;
    public boolean animating = false;
    public boolean chatVisible = false;  // 私聊是否可见
    public long lastUpdateTime = 0;
    public String lastVisibleCallLog = ""; // 上次输出的chatVisible调用日志
    // 🔥 PK布局参数（来自Flutter层）
    public double customPKTop = 0;
    public double customPKHeight = 0;
    public boolean hasCustomPKParams = false;

    // 🔥 私聊参数（来自Flutter层）
    public double pipWidth = 0;      // 小窗宽度
    public double pipHeight = 0;     // 小窗高度
    public double panelTop = 0;      // 小窗顶部距离
    public double aspectRatio = 0;   // 小窗距右边缘的距离
    public boolean hasPrivateChatParams = false;

    public volatile boolean isApplying = false;
    public long lastApplyTimeMs = 0;

    // 最后一次应用的参数
    public double appliedWidth = 0;
    public double appliedHeight = 0;

    public long enterTimeMs = 0;
    public long exitTimeMs = 0;

    public boolean fixDebounceArmed = false;
    public Runnable pendingRunnable = null;

    public long lastClickTime = 0;

    public volatile boolean smallWindowShown = false;  // 小窗是否已显示
    public volatile boolean smallWindowAllowed = false;  // 🔥 是否允许显示小窗
    public volatile boolean isRemoteVideoCanvasReady = false;  // 🔥 远程视频Canvas是否已就绪

    public int cachedScreenWidth = 0;

    public volatile boolean dragActive = false;
    public volatile boolean isDragging = false;

    public long lastShowTime = 0;
    public long lastHideTime = 0;

    public boolean layoutScheduled = false;

    public float savedAlpha = 0;
    public float leftAlpha = 0;
    public float lastPipX = 0;
    public float dragStartY = 0;  // 拖动开始时的Y坐标

    public LayoutMode pendingMode = null;

    public boolean borderVisible = false;

    // 主线程 Handler
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    // 延迟任务引用
    public Runnable delayedTask = null;

    // 🎯 布局就绪标志
    public volatile boolean layoutReady = false;

    // 🔥 拖动标志：小窗是否确实被拖动过
    public boolean userDragged = false;
    // 用户拖拽保存的坐标（-1表示未设置）
    public float dragX = -1;
    public float dragY = -1;

    public Runnable deferredTask = null;
    public Runnable modeSwitchRunnable = null;
    public Runnable animationRunnable = null;
    public Runnable fullScreenTask = null;
    public Runnable downgradeRunnable = null;
    // PK布局延迟验证任务
    public Runnable pkVerifyRunnable = null;

    /**
     * Each new container replaces the static instance, so getCurrentInstance returns the most
     * recently constructed one.
     */
    public PlayerLayoutContainer(Context context) {
        super(context);
        // 保存静态实例引用
        instance = this;
        setupViews();
    }

    // ========== 供内部类访问的静态方法 ==========

    public static double getCustomPkTop(PlayerLayoutContainer container) {
        return container.customPKTop;
    }

    public static boolean isCustomPkParamsSet(PlayerLayoutContainer container) {
        return container.hasCustomPKParams;
    }

    public static boolean isDragActive(PlayerLayoutContainer container) {
        return container.dragActive;
    }

    public static LayoutMode getCurrentMode(PlayerLayoutContainer container) {
        return container.layoutMode;
    }

    public static boolean isLayoutReady(PlayerLayoutContainer container) {
        return container.layoutReady;
    }

    /**
     * 获取主大窗口容器（LeftContainer）的引用
     */
    public static FrameLayout getMainContainer(PlayerLayoutContainer container) {
        return container.leftContainer;
    }

    /**
     * 获取主线程Handler对象
     */
    public static Handler getMainHandler(PlayerLayoutContainer container) {
        return container.mainHandler;
    }

    /**
     * 获取右侧容器（RightContainer）的引用
     */
    public static FrameLayout getRightContainer(PlayerLayoutContainer container) {
        return container.rightContainer;
    }

    /**
     * 设置当前布局模式
     */
    public static void setCurrentMode(PlayerLayoutContainer container, LayoutMode mode) {
        container.layoutMode = mode;
    }

    /**
     * 设置动画锁定状态
     */
    public static void setTransitionLocked(PlayerLayoutContainer container, boolean animating) {
        container.animating = animating;
    }

    /**
     * 设置私聊降级检查任务
     */
    public static void setPrivateChatRunnable(PlayerLayoutContainer container, Runnable task) {
        container.downgradeRunnable = task;
    }

    /**
     * 设置PK布局验证任务
     */
    public static void setPkVerifyRunnable(PlayerLayoutContainer container, Runnable task) {
        container.pkVerifyRunnable = task;
    }

    public static int convertDpToPx(PlayerLayoutContainer container, double dp) {
        return container.dpToPx(dp);
    }

    public static void callRefreshContainers(PlayerLayoutContainer container) {
        container.refreshContainers();
    }

    public static boolean callHandleSmallWindowTouch(PlayerLayoutContainer container, View view, MotionEvent event) {
        return container.handleSmallWindowTouch(view, event);
    }

    public static boolean callIsPrivateChatVisible(PlayerLayoutContainer container, boolean isVisible) {
        return container.isPrivateChatVisible(isVisible);
    }

    public static void callApplyLayoutMode(PlayerLayoutContainer container, LayoutMode mode) {
        container.applyLayoutMode(mode);
    }

    public static void callScheduleLayoutCheck(PlayerLayoutContainer container) {
        container.scheduleLayoutCheck();
    }

    public static void callUpdateSmallWindowPosition(PlayerLayoutContainer container) {
        container.updateSmallWindowPosition();
    }

    /**
     * 获取实际的小窗容器（处理CardView包装）
     * 如果rightContainer被CardView包装，返回CardView；否则返回rightContainer本身
     */
    private View getActualSmallWindowContainer() {
        // When rightContainer is wrapped in a CardView, the wrapper is returned so callers size
        // and move the outer view.
        if (rightContainer != null && rightContainer.getParent() instanceof androidx.cardview.widget.CardView) {
            return (View) rightContainer.getParent();
        }
        return rightContainer;
    }

    /**
     * 获取当前实例（用于静态访问）
     */
    public static PlayerLayoutContainer getCurrentInstance() {
        return instance;
    }

    /**
     * 获取屏幕宽度（使用realMetrics）
     */
    private int getReliableScreenWidth() {
        // The width is computed once and kept for the lifetime of this view. Nothing here clears
        // the cache, so a later display change is not picked up.
        if (cachedScreenWidth > 0) {
            return cachedScreenWidth;
        }
        
        int screenWidth;
        int rawWidth, rawHeight; // 保存调试信息
        
        try {
            // 使用realMetrics获取真实屏幕尺寸（包含状态栏等）
            android.util.DisplayMetrics realMetrics = new android.util.DisplayMetrics();
            // getRealMetrics includes the system bars, so the value is the full physical short
            // side rather than the app window.
            android.view.WindowManager wm = (android.view.WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
            rawWidth = realMetrics.widthPixels;
            rawHeight = realMetrics.heightPixels;
            // 取较小的尺寸作为屏幕宽度
            screenWidth = Math.min(rawWidth, rawHeight);
        } catch (Exception e) {
            // 降级：使用getResources().getDisplayMetrics()
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            rawWidth = metrics.widthPixels;
            rawHeight = metrics.heightPixels;
            // Uses the same short-side rule as the main path, so the width does not depend on
            // orientation.
            screenWidth = Math.min(rawWidth, rawHeight);
        }
        
        // 边界检查
        if (screenWidth < 1000 || screenWidth > 1600) {
            // A width outside 1000–1600 px only logs a warning; the value is still cached and
            // returned.
            Logger.warn("PlayerLayoutContainer ⚠️ 屏幕宽度异常: " + screenWidth + ", raw: " + rawWidth + "x" + rawHeight);
        }
        
        cachedScreenWidth = screenWidth;
        Logger.info("PlayerLayoutContainer 📐 首次获取并缓存屏幕宽度(realMetrics): " + screenWidth + " (raw: " + rawWidth + "x" + rawHeight + ")");
        
        return screenWidth;
    }

    /**
     * 递归查找视频渲染视图（TextureView/SurfaceView等）并提升其层级
     */
    public final void bringTextureViewsToFront(ViewGroup group, String containerName) {
        if (group != null) {
            try {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    String simpleName = child.getClass().getSimpleName();
                    // Video views are recognised by substrings of their class name, so any custom
                    // renderer whose name contains one of these words matches. The scan recurses
                    // only into groups that do not match themselves.
                    if (!simpleName.contains("TextureView") && !simpleName.contains("SurfaceView")
                            && !simpleName.contains("VideoView") && !simpleName.contains("RenderView")) {
                        if (child instanceof ViewGroup) {
                            bringTextureViewsToFront((ViewGroup) child, containerName);
                        }
                    } else {
                        // A Z of 10 draws the view above siblings with lower Z. bringToFront also
                        // moves it to the end of its parent's child order.
                        child.setZ(10.0F);
                        child.bringToFront();
                        Logger.info("PlayerLayoutContainer 🔧 " + containerName
                                + "容器TextureView层级设置: " + simpleName + " Z=" + child.getZ());
                    }
                }
            } catch (Exception e) {
                // An exception ends the scan of this group, and children after the failing one are
                // left as they were.
                Logger.error("PlayerLayoutContainer ❌ 确保" + containerName
                        + "容器TextureView层级失败: " + e.getMessage());
            }
        }
    }

    /**
     * 通知Flutter层布局动画开始
     */
    public final void notifyLayoutAnimationStart(LayoutMode targetMode) {
        Map<String, Object> params = new HashMap<>();
        params.put("targetMode", targetMode.name()); // 使用枚举的name属性，如"SINGLE"、"PK_DUAL"、"PRIVATE_CHAT"
        // The duration sent to Flutter is always 600 ms.
        params.put("duration", 600L);

        EventManager.getInstance().dispatchEvent("onLayoutAnimationStart", params);
    }

    /**
     * 降级方案：直接通过LayoutParams把小窗放到右上位置并显示
     */
    public final void showSmallWindowFallback() {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：执行显示小窗逻辑");
            if (rightContainer != null) {
                int containerWidth = getWidth();
                // When the container has not been measured yet (width 0), the position update is
                // skipped, but onSmallWindowShown is still posted below.
                if (containerWidth > 0) {
                    double width = pipWidth;
                    double height = pipHeight;
                    // This aligns the window to the right with a gap of aspectRatio. For example,
                    // a container of 1080, pipWidth 360 and aspectRatio 24 give leftMargin 696.
                    // These Flutter values are used as pixels as given, without dpToPx.
                    int leftMargin = (int) (containerWidth - width - aspectRatio);
                    int topMargin = (int) panelTop;
                    ViewGroup.LayoutParams layoutParams = rightContainer.getLayoutParams();
                    FrameLayout.LayoutParams params;
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        params = (FrameLayout.LayoutParams) layoutParams;
                    } else {
                        params = new FrameLayout.LayoutParams((int) width, (int) height);
                    }
                    Logger.info("PKV2-I: [PrivateChat] 降级方案：设置LayoutParams位置 leftMargin="
                            + leftMargin + ", topMargin=" + topMargin);
                    params.width = (int) width;
                    params.height = (int) height;
                    params.leftMargin = leftMargin;
                    params.topMargin = topMargin;
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    // With TOP|START gravity the margins are measured from the top-left corner, so
                    // they alone place the window.
                    params.gravity = Gravity.TOP | Gravity.START;
                    // Translations are zeroed so that an earlier drag or animation offset does not
                    // shift the margin-based position.
                    rightContainer.setTranslationX(0.0F);
                    rightContainer.setTranslationY(0.0F);
                    rightContainer.setLayoutParams(params);
                    rightContainer.requestLayout();
                }
            }
            // Posted, so the callback runs on a later turn of the message loop, after this method
            // has returned.
            rightContainer.post(() -> onSmallWindowShown());
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 降级方案执行异常: " + e.getMessage());
        }
    }

    /**
     * 通知Flutter层布局模式已变化（无动画）
     */
    public final void notifyLayoutModeChanged(LayoutMode mode) {
        Map<String, Object> params = new HashMap<>();
        params.put("mode", mode.name()); // 使用枚举的name属性，如"SINGLE"、"PK_DUAL"、"PRIVATE_CHAT"
        params.put("animated", false);

        EventManager.getInstance().dispatchEvent("onLayoutModeChanged", params);
    }

    /**
     * 递归查找第一个TextureView
     */
    public final TextureView findTextureView(ViewGroup group) {
        // The search is depth-first in child order. It returns the first TextureView found, or
        // null for a null group, no match or an exception.
        if (group == null) {
            return null;
        }
        try {
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextureView) {
                    return (TextureView) child;
                }
                if (child instanceof ViewGroup) {
                    TextureView found = findTextureView((ViewGroup) child);
                    if (found != null) {
                        return found;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 查找TextureView时异常: " + e.getMessage());
        }
        return null;
    }

    /**
     * 远程视频Canvas就绪：满足条件时触发降级方案显示小窗
     */
    public void onRemoteVideoCanvasReady() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 收到远程视频Canvas就绪通知");
        isRemoteVideoCanvasReady = true;
        // The ready flag is recorded even when nothing is shown. The window is triggered only
        // while it is not yet shown, is allowed, and has a positive width and height.
        if (!smallWindowShown && smallWindowAllowed && pipWidth > 0.0 && pipHeight > 0.0) {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 远程视频Canvas已就绪，触发降级方案显示小窗");
            // View.post runs the trigger on the UI thread.
            post(() -> triggerSmallWindowFallback());
        }
    }

    /**
     * 按Flutter层传入的PK参数强制应用左右分屏布局，并在100ms后验证容器尺寸
     */
    public void forceApplyPKLayout() {
        if (hasCustomPKParams) {
            double height = customPKHeight;
            // Zero or negative heights skip straight to the rejection logging at the end of the
            // method.
            if (!(height <= 0.0)) {
                // Heights below 200 dp are refused, and the current layout is left untouched.
                if (height < 200.0) {
                    Logger.error("PlayerLayoutContainer 🚨 PK高度异常小: " + customPKHeight + "dp");
                    Logger.error("PlayerLayoutContainer 🚨 这可能是错误的参数，拒绝应用");
                    return;
                }
                Logger.info("PlayerLayoutContainer ✅ PK参数验证通过 - top: " + customPKTop + "dp, height: "
                        + customPKHeight + "dp");
                Logger.info("PlayerLayoutContainer 🔥 强制应用PK布局");
                // Half of the short screen side, so the two PK halves together span the portrait
                // width. For example, a 1080x2400 display gives 540 px per side.
                int halfWidth = getReliableScreenWidth() / 2;
                int pkHeight;
                if (hasCustomPKParams) {
                    pkHeight = dpToPx(customPKHeight);
                } else {
                    pkHeight = getHeight();
                }
                int pkTop;
                if (hasCustomPKParams) {
                    pkTop = dpToPx(customPKTop);
                } else {
                    pkTop = 0;
                }
                Logger.info("PlayerLayoutContainer 🔥 应用参数 - width: " + halfWidth + "px, height: " + pkHeight
                        + "px, top: " + pkTop + "px");
                ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
                leftParams.width = halfWidth;
                leftParams.height = pkHeight;
                leftContainer.setLayoutParams(leftParams);
                leftContainer.setX(0.0F);
                float topY = pkTop;
                leftContainer.setY(topY);
                ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
                rightParams.width = halfWidth;
                rightParams.height = pkHeight;
                rightContainer.setLayoutParams(rightParams);
                // The right half starts exactly where the left half ends, and both halves share
                // the same top offset.
                rightContainer.setX(halfWidth);
                rightContainer.setY(topY);
                rightContainer.setVisibility(View.VISIBLE);
                rightContainer.setAlpha(1.0F);
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode
                        + " → PK_DUAL (来源: updateLayoutForPKMode)");
                // The mode is set here so the delayed check below proceeds; it returns early if
                // the mode is no longer PK_DUAL.
                layoutMode = LayoutMode.PK_DUAL;
                updateTwoZones();
                leftContainer.requestLayout();
                rightContainer.requestLayout();
                requestLayout();
                logLayoutState("forceApplyPKLayout");
                Logger.info("PlayerLayoutContainer 🔥 PK布局强制应用完成 - 左容器: "
                        + halfWidth + "x" + pkHeight + " at (0," + pkTop + "), 右容器: " + halfWidth + "x" + pkHeight
                        + " at (" + halfWidth + "," + pkTop + "), 右容器可见性: VISIBLE");
                // Only one verification may be pending. A repeated call cancels the earlier one,
                // so no check runs against stale expected sizes.
                if (pkVerifyRunnable != null) {
                    removeCallbacks(pkVerifyRunnable);
                }
                final int expectedHeight = pkHeight;
                postDelayed(pkVerifyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first, so the field never refers to a runnable that has already
                        // run.
                        setPkVerifyRunnable(PlayerLayoutContainer.this, null);
                        LayoutMode currentMode = getCurrentMode(PlayerLayoutContainer.this);
                        PlayerLayoutContainer container = PlayerLayoutContainer.this;
                        // The mode may change within the 100 ms. Checking sizes then would resize
                        // the containers for a different layout.
                        if (currentMode != LayoutMode.PK_DUAL) {
                            Logger.info("PlayerLayoutContainer 🛡️ [PK结束修复] PK验证跳过：当前已不是PK模式("
                                    + getCurrentMode(container) + ")");
                            return;
                        }
                        int leftActualWidth = getMainContainer(container).getWidth();
                        int leftActualHeight = getMainContainer(PlayerLayoutContainer.this).getHeight();
                        int rightActualWidth = getRightContainer(PlayerLayoutContainer.this).getWidth();
                        int rightActualHeight = getRightContainer(PlayerLayoutContainer.this).getHeight();
                        Logger.info("PlayerLayoutContainer 🔍 PK布局验证（延迟100ms后）:");
                        Logger.info("PlayerLayoutContainer 🔍   左容器实际尺寸: " + leftActualWidth
                                + "x" + leftActualHeight);
                        Logger.info("PlayerLayoutContainer 🔍   右容器实际尺寸: " + rightActualWidth
                                + "x" + rightActualHeight);
                        Logger.info("PlayerLayoutContainer 🔍   期望尺寸: " + halfWidth + "x" + expectedHeight);
                        if (leftActualWidth != halfWidth || leftActualHeight != expectedHeight) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 左容器尺寸不正确！期望 "
                                    + halfWidth + "x" + expectedHeight + ", 实际 " + leftActualWidth + "x" + leftActualHeight);
                        }
                        if (rightActualWidth != halfWidth || rightActualHeight != expectedHeight) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 右容器尺寸不正确！期望 "
                                    + halfWidth + "x" + expectedHeight + ", 实际 " + rightActualWidth + "x" + rightActualHeight);
                        }
                        // Only the widths decide a pass. A height mismatch is logged above but
                        // does not trigger the repair.
                        if (leftActualWidth == halfWidth && rightActualWidth == halfWidth) {
                            Logger.info("PlayerLayoutContainer ✅ PK布局验证通过");
                            return;
                        }
                        Logger.warn("PlayerLayoutContainer 🔧 强制修复容器尺寸");
                        ViewGroup.LayoutParams fixedLeftParams = getMainContainer(PlayerLayoutContainer.this)
                                .getLayoutParams();
                        fixedLeftParams.width = halfWidth;
                        fixedLeftParams.height = expectedHeight;
                        getMainContainer(PlayerLayoutContainer.this).setLayoutParams(fixedLeftParams);
                        ViewGroup.LayoutParams fixedRightParams = getRightContainer(PlayerLayoutContainer.this)
                                .getLayoutParams();
                        fixedRightParams.width = halfWidth;
                        fixedRightParams.height = expectedHeight;
                        getRightContainer(PlayerLayoutContainer.this).setLayoutParams(fixedRightParams);
                        // forceLayout marks each container so its next layout pass remeasures it,
                        // even when its parameters look unchanged.
                        getMainContainer(PlayerLayoutContainer.this).forceLayout();
                        getRightContainer(PlayerLayoutContainer.this).forceLayout();
                        Logger.info("PlayerLayoutContainer ✅ 容器尺寸强制修复完成");
                    }
                }, 100L);
                return;
            }
        }
        Logger.warn("PlayerLayoutContainer ⚠️ PK参数无效或未设置，拒绝应用布局");
        Logger.warn("PlayerLayoutContainer ⚠️   hasCustomPKParams: " + hasCustomPKParams);
        Logger.warn("PlayerLayoutContainer ⚠️   customPKHeight: " + customPKHeight);
        Logger.warn("PlayerLayoutContainer 💡 等待Flutter层调用setPKLayoutParams");
    }
}
