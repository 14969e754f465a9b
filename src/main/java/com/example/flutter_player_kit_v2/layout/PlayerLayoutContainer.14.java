package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import player.PlayerManager;

import logging.Logger;

import video.VideoViewManager;
import app.video.VideoViewSlot;

/**
 * 统一的播放器容器，整合了直播画面和PK画面
 * 支持三种显示模式：单屏、PK双屏、私聊小窗
 */
public class PlayerLayoutContainer extends FrameLayout {

    public static PlayerLayoutContainer instance;
    
    /**
     * 布局模式
     */
    public enum LayoutMode {
        SINGLE,         // 单屏模式
        PK_DUAL,        // PK双屏模式
        PRIVATE_CHAT    // 私聊小窗模式
    }
    
    public FrameLayout leftContainer;  // 左侧容器（直播/左边PK）
    public FrameLayout rightContainer; // 右侧容器（PK动画/右边PK/私聊）
    public String containerTag;

    
    public AnimatorSet layoutAnimator;
    public LayoutMode layoutMode = LayoutMode.SINGLE;

    // PK模式自定义参数
    public double customPKTop = 0.0; // 存储原始dp值
    public double customPKHeight = 0.0; // 存储原始dp值
    /**
     * The PK size and position corrections in onMeasure and onLayout run only while this is true.
     */
    public boolean hasCustomPKParams = false;

    // 上次在onLayout中修复布局的时间，用于500ms防抖
    public long enterTimeMs = 0L;

    public LayoutMode pendingMode = null;
    public Runnable delayedTask = null;

    /**
     * Stops the layout animator so it does not keep running after the view leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimator();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Restores the private-chat window to its dragged spot if a layout pass moved it by more
        // than 1px. dragX/dragY of -1 mean no drag position was recorded, so nothing is restored.
        if (layoutMode == LayoutMode.PRIVATE_CHAT && userDragged && rightContainer != null) {
            if (dragX >= 0 && dragY >= 0) {
                float currentX = rightContainer.getX();
                float currentY = rightContainer.getY();
                if (Math.abs(currentX - dragX) > 1 || Math.abs(currentY - dragY) > 1) {
                    rightContainer.setX(dragX);
                    rightContainer.setY(dragY);
                    Logger.warn("PKV2-FIX: [onLayout] 私聊小窗位置被重置，强制恢复: (" + currentX + "," + currentY + ") → (" + dragX + "," + dragY + ")");
                }
            }
        }

        // X positions are fixed before super.onLayout, with a 2px tolerance. The right X follows
        // the left container's real width when it is positive, so the two halves meet without a
        // gap. For example, on a 1081px screen, half is 540.
        if (layoutMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            int currentScreenWidth = getReliableScreenWidth();
            int currentScreenHalfWidth = currentScreenWidth / 2;
            dpToPx(customPKTop);
            float leftX = leftContainer.getX();
            float rightX = rightContainer.getX();

            if (Math.abs(leftX - 0) > 2) {
                leftContainer.setX(0);
                Logger.debug("PlayerLayoutContainer 🛡️ onLayout前置修复: 左侧X " + leftX + " -> 0");
            }

            if (Math.abs(rightX - currentScreenHalfWidth) > 2) {
                int actualLeftWidth = leftContainer.getWidth();
                int rightX1 = actualLeftWidth > 0 ? actualLeftWidth : currentScreenHalfWidth;
                rightContainer.setX(rightX1);
                Logger.debug("PlayerLayoutContainer 🛡️ onLayout前置修复: 右侧X " + rightX + " -> " + rightX1 + 
                      " (左侧实际宽度: " + actualLeftWidth + ", 计算值: " + currentScreenHalfWidth + ")");
            }
        }

        super.onLayout(changed, left, top, right, bottom);

        if (layoutMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            // Fixes below call requestLayout, which runs onLayout again. Skipping the checks for
            // 500 ms after the last fix stops that from looping. enterTimeMs is stamped only when
            // a fix was made.
            long currentTime = System.currentTimeMillis();
            if (currentTime - enterTimeMs < 500) {
                return;
            }
            int currentScreenWidth = getReliableScreenWidth();
            int currentScreenHalfWidth = currentScreenWidth / 2;
            int currentHeight = dpToPx(customPKHeight);
            int currentTop = dpToPx(customPKTop);
            boolean needRelayout = false;
            ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
            int actualLeftWidth = leftContainer.getWidth();
            int actualLeftHeight = leftContainer.getHeight();
            float currentLeftX = leftContainer.getX();
            float currentLeftY = leftContainer.getY();
            // Both the laid-out size and the LayoutParams must match. A stale value in either one
            // triggers the reset.
            if (actualLeftWidth != currentScreenHalfWidth || actualLeftHeight != currentHeight ||
                leftParams.width != currentScreenHalfWidth || leftParams.height != currentHeight) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到左侧容器尺寸异常: " + actualLeftWidth + "x" + actualLeftHeight + 
                      " (LayoutParams: " + leftParams.width + "x" + leftParams.height + 
                      "), 修复为: " + currentScreenHalfWidth + "x" + currentHeight);
                leftParams.width = currentScreenHalfWidth;
                leftParams.height = currentHeight;
                leftContainer.setLayoutParams(leftParams);
                leftContainer.setX(0);
                leftContainer.setY(currentTop);
                // Children are reset to MATCH_PARENT so the video fills the resized half.
                for (int i = 0; i < leftContainer.getChildCount(); i++) {
                    View child = leftContainer.getChildAt(i);
                    ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    if (childParams != null) {
                        childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childParams);
                    }
                }
                needRelayout = true;
            }
            if (Math.abs(currentLeftY - currentTop) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到左侧容器Y位置异常: " + currentLeftY + ", 修复为: " + currentTop);
                leftContainer.setY(currentTop);
                needRelayout = true;
            }
            if (Math.abs(currentLeftX - 0) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到左侧容器X位置异常: " + currentLeftX + ", 修复为: 0");
                leftContainer.setX(0);
                needRelayout = true;
            }
            ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
            int actualRightWidth = rightContainer.getWidth();
            int actualRightHeight = rightContainer.getHeight();
            float currentRightX = rightContainer.getX();
            float currentRightY = rightContainer.getY();
            if (actualRightWidth != currentScreenHalfWidth || actualRightHeight != currentHeight ||
                rightParams.width != currentScreenHalfWidth || rightParams.height != currentHeight) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到右侧容器尺寸异常: " + actualRightWidth + "x" + actualRightHeight + 
                      " (LayoutParams: " + rightParams.width + "x" + rightParams.height + 
                      "), 修复为: " + currentScreenHalfWidth + "x" + currentHeight);
                rightParams.width = currentScreenHalfWidth;
                rightParams.height = currentHeight;
                rightContainer.setLayoutParams(rightParams);
                int leftActualWidth = leftContainer.getWidth();
                int targetRightX = leftActualWidth > 0 ? leftActualWidth : currentScreenHalfWidth;
                rightContainer.setX(targetRightX);
                Logger.info("PlayerLayoutContainer 🔧 尺寸修复时设置右侧X: " + targetRightX + 
                      " (左侧实际: " + leftActualWidth + ", 计算值: " + currentScreenHalfWidth + ")");
                rightContainer.setY(currentTop);
                for (int i = 0; i < rightContainer.getChildCount(); i++) {
                    View child = rightContainer.getChildAt(i);
                    ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    if (childParams != null) {
                        childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childParams);
                    }
                }
                needRelayout = true;
            }
            if (Math.abs(currentRightY - currentTop) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到右侧容器Y位置异常: " + currentRightY + ", 修复为: " + currentTop);
                rightContainer.setY(currentTop);
                needRelayout = true;
            }
            if (Math.abs(currentRightX - currentScreenHalfWidth) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到右侧容器X位置异常: " + currentRightX + ", 期望: " + currentScreenHalfWidth);
                int leftActualWidth = leftContainer.getWidth();
                int targetRightX;
                // Either branch ends at the left container's real width whenever it is positive.
                // Half the screen width is used only when the left width is 0.
                if (leftActualWidth > 0 && Math.abs(leftActualWidth - currentScreenHalfWidth) < 10) {
                    targetRightX = leftActualWidth;
                    Logger.info("PlayerLayoutContainer 🔧 使用左侧实际宽度作为右侧X坐标: " + targetRightX + " (计算值: " + currentScreenHalfWidth + ")");
                } else {
                    targetRightX = currentScreenHalfWidth;
                    if (leftActualWidth > 0) {
                        Logger.warn("PlayerLayoutContainer 🔧 左侧实际宽度(" + leftActualWidth + ")与计算值(" + currentScreenHalfWidth + ")差异较大，使用实际宽度");
                        targetRightX = leftActualWidth;
                    } else {
                        Logger.warn("PlayerLayoutContainer 🔧 左侧容器宽度为0（异常），使用计算值: " + currentScreenHalfWidth);
                    }
                }
                rightContainer.setX(targetRightX);
                needRelayout = true;
            }
            if (needRelayout) {
                enterTimeMs = System.currentTimeMillis();
                leftContainer.requestLayout();
                rightContainer.requestLayout();
                Logger.info("PlayerLayoutContainer 🔧 onLayout修复完成，已触发重新布局，开始500ms防抖保护");
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // LayoutParams are changed in place before super.onMeasure, without setLayoutParams, so
        // this same measure pass uses the corrected sizes and no extra layout request is made
        // during measuring.
        if (layoutMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            int screenWidth = getReliableScreenWidth();
            int halfScreenWidth = screenWidth / 2;
            int customPkPx = dpToPx(customPKHeight);
            // A custom height under 200dp is treated as invalid, and the container measures
            // normally. This includes the default customPKHeight of 0.
            if (customPkPx < dpToPx(200.0)) {
                Logger.error("PlayerLayoutContainer 🚨 onMeasure: PK高度异常 " + customPkPx + "px");
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
            if (leftParams != null) {
                if (leftParams.width != halfScreenWidth || leftParams.height != customPkPx) {
                    Logger.debug("PlayerLayoutContainer 🔧 onMeasure修正左容器: " + leftParams.width + "x" + leftParams.height + " -> " + halfScreenWidth + "x" + customPkPx);
                    leftParams.width = halfScreenWidth;
                    leftParams.height = customPkPx;
                }
            }
            ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
            if (rightParams != null) {
                if (rightParams.width != halfScreenWidth || rightParams.height != customPkPx) {
                    rightParams.width = halfScreenWidth;
                    rightParams.height = customPkPx;
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.info("PlayerLayoutContainer onSizeChanged - width: " + w + ", height: " + h);

        Logger.info("PKV2-LAYOUT-DEBUG: [onSizeChanged] " + oldw + "x" + oldh + " → " + w + "x" + h +
              ", currentMode=" + layoutMode +
              ", hasPendingMode=" + (pendingMode != null ? pendingMode.toString() : "null"));

        // A mode requested before the container had a height is kept in pendingMode. It is applied
        // here on the first size with h > 0.
        if (h > 0 && pendingMode != null) {
            Logger.info("PlayerLayoutContainer 容器已有尺寸，自动应用pending mode: " + pendingMode);
            applyPendingMode();
        }
    }

    /**
     * 将小窗X坐标限制在容器范围内
     */
    public final float clampSmallWindowX(float x) {
        View smallWindow = getActualSmallWindowContainer();
        // Keeps the small window fully inside the container. With a width of 1080, a window of 360
        // and x = 900, the result is 720. If the window is wider than the container, the result is
        // 0.
        return Math.max(0.0F, Math.min(x, getWidth() - smallWindow.getWidth()));
    }
    
    public final void revealSideContainer() {
        showVideoViews(rightContainer);
        // Posted so the TextureView order is adjusted after the current layout pass.
        rightContainer.post(() -> adjustTextureViewOrder());
        // The container is made visible only once a visible TextureView is found in it. Otherwise
        // its current visibility is left unchanged.
        if (rightContainer.getVisibility() != VISIBLE) {
            TextureView textureView = findTextureView(rightContainer);
            if (textureView != null && textureView.getVisibility() == VISIBLE) {
                rightContainer.setVisibility(VISIBLE);
                Logger.info("PlayerLayoutContainer 🎨 视频已准备好，显示右侧容器");
                return;
            }
            Logger.info("PlayerLayoutContainer 🔧 视频未准备好，保持容器当前状态: " + visibilityName(rightContainer.getVisibility()));
        }
    }

    /**
     * 将小窗Y坐标限制在容器范围内
     */
    public final float clampSmallWindowY(float y) {
        View smallWindow = getActualSmallWindowContainer();
        return Math.max(0.0F, Math.min(y, getHeight() - smallWindow.getHeight()));
    }

    public boolean userDragged = false;
    /**
     * Stays at -1 until a drag position is stored. onLayout restores the position only when both
     * values are 0 or greater.
     */
    public float dragX = -1.0F;
    public float dragY = -1.0F;
    public Runnable scheduledTask = null;

    /**
     * Repairs run only in play mode 7, with a non-null manager, a visible sub slot and a visible
     * right container. If the sub-slot conditions fail, it returns early and the main slot is not
     * checked.
     */
    public final void repairDelayedAlpha(VideoViewManager v) {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：开始检查副槽位alpha");
            PlayerManager pm = PlayerManager.getInstance();
            if (pm == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：PlayerManager为null");
                return;
            }
            int mode = pm.getCurrentPlayMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：当前模式=" + mode);
            // 7 为私聊播放模式
            if (mode != 7) {
                Logger.debug("PKV2-DIAG: [PrivateChat] 延迟检查：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                return;
            }
            if (v == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：viewManager为null");
                return;
            }
            VideoViewSlot subSlot = v.getSubSlotChecked();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：副槽位=" + (subSlot != null ? subSlot.getSlotId() : "null"));
            if (subSlot != null && subSlot.isVisible2() && rightContainer.getVisibility() == VISIBLE) {
                float containerAlpha = rightContainer.getAlpha();
                float slotAlpha = subSlot.getContainer().getAlpha();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：容器alpha=" + containerAlpha + ", 副槽位alpha=" + slotAlpha);
                // Raising the alpha is paired with onFirstFrameReceived2 on the sub slot.
                if (slotAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟检查：恢复副槽位alpha: " + slotAlpha + " → 1.0");
                    subSlot.setContainerAlpha(1.0f);
                    subSlot.onFirstFrameReceived2();
                } else {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 延迟检查：副槽位alpha已为1.0，无需恢复");
                }
            } else {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null") + ", subSlot.isVisible()=" + (subSlot != null ? (Object) Boolean.valueOf(subSlot.isVisible2()) : "N/A") + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }
            // Kept in its own try so a failure on the main slot is logged separately and does not
            // undo the sub-slot repair.
            try {
                VideoViewSlot mainSlot = v.getMainSlot();
                // The main slot is touched only after its first frame arrived and while it is
                // visible.
                if (mainSlot != null && mainSlot.isFirstFrameReceived() && mainSlot.isVisible2()) {
                    float mainSlotContainerAlpha = mainSlot.getContainer().getAlpha();
                    View mainTextureView = mainSlot.getTextureView();
                    if (mainTextureView != null) {
                        int mainTextureViewVisibility = mainTextureView.getVisibility();
                        float mainTextureViewAlpha = mainTextureView.getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：检查主槽位状态 - 容器alpha=" + mainSlotContainerAlpha + ", TextureView可见性=" + mainTextureViewVisibility + ", TextureView alpha=" + mainTextureViewAlpha);
                        boolean needsRepair = false;
                        if (mainSlotContainerAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位容器alpha < 1.0 (" + mainSlotContainerAlpha + ")，强制恢复为1.0");
                            mainSlot.setContainerAlpha(1.0f);
                            needsRepair = true;
                        }
                        if (mainTextureViewVisibility != VISIBLE) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位TextureView不可见，强制恢复为VISIBLE");
                            mainTextureView.setVisibility(VISIBLE);
                            needsRepair = true;
                        }
                        if (mainTextureViewAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位TextureView alpha < 1.0 (" + mainTextureViewAlpha + ")，强制恢复为1.0");
                            mainTextureView.setAlpha(1.0f);
                            needsRepair = true;
                        }
                        // A relayout and redraw are requested only when at least one value was
                        // changed.
                        if (needsRepair) {
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ 延迟检查：主槽位状态已恢复");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 延迟检查：检查主槽位状态异常: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

    /**
     * 递归统计可见的视频视图（TextureView或FrameLayout）数量
     */
    public final int countVisibleVideoViews(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // This matches the exact class name, so subclasses of FrameLayout are not counted but
            // are searched. A matched view is not searched, so video views inside it are not
            // counted twice. An invisible FrameLayout is still searched, so its visible children
            // are counted.
            if ((child instanceof TextureView || child.getClass().getSimpleName().equals("FrameLayout"))
                    && child.getVisibility() == VISIBLE) {
                count++;
            } else if (child instanceof ViewGroup) {
                count += countVisibleVideoViews((ViewGroup) child);
            }
        }
        return count;
    }
}
