package com.example.flutter_player_kit_v2.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import video.VideoViewManager;
import app.video.VideoViewSlot;
import logging.Logger;
import player.PlayerManager;

/**
 * 播放器布局容器 - SDK内部组件（PrivateChat功能，PK直播）
 * <p>
 * 动画模式：通过属性动画在单屏与PK双屏布局之间切换
 */
public class PlayerLayoutContainer extends FrameLayout {

    /** 布局模式 */
    public enum LayoutMode {
        SINGLE,      // 单屏模式
        PK_DUAL,     // PK双屏模式
        PRIVATE_CHAT // 连麦模式
    }

    public static PlayerLayoutContainer instance;

    public FrameLayout leftContainer;    // 左侧容器
    public FrameLayout rightContainer;   // 右侧容器（PK双屏模式）

    public String label;

    /** 当前正在进行的 AnimatorSet 动画 */
    public AnimatorSet layoutAnimator;

    public LayoutMode layoutMode = LayoutMode.SINGLE;

    public double customPKTop = 0;              // PK自定义Top（dp）
    public double customPKHeight = 0;           // PK自定义高度（dp）
    public boolean hasCustomPKParams = false;   // 标记是否设置了自定义参数

    public boolean transitioning = false;
    public Runnable deferredTask = null;
    public long lastClickTime = 0;
    public volatile boolean layoutReady = false;
    public int cachedScreenWidth = 0;
    public volatile boolean smallWindowShown = false;
    public boolean layoutScheduled = false;
    public float savedAlpha = 0;
    public volatile boolean dragActive = false;

    public final void animateToPKMode() {
        if (layoutMode != LayoutMode.PK_DUAL) {
            Logger.info("PlayerLayoutContainer 🔥 [闪现修复] 立即设置模式状态: " + layoutMode + " → PK_DUAL (动画开始前)");
            Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode + " → PK_DUAL (来源: animateToPKMode入口)");
            // The mode switches to PK_DUAL before any animation starts, so code reading layoutMode
            // during the 600 ms transition already sees the target. The end listener sets it
            // again.
            layoutMode = LayoutMode.PK_DUAL;
        }

        // This runs before the zero-size check, so pending deferred work is cancelled even when
        // the animation is postponed below.
        cancelDeferredTasks();

        // 使用实际容器尺寸，而不是屏幕宽度
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        Logger.info("PlayerLayoutContainer Container size: " + containerWidth + "x" + containerHeight + "px");

        // Before the first measure pass the size is 0. relayout is posted to the message queue and
        // no animator starts, but layoutMode has already become PK_DUAL.
        if (containerWidth == 0 || containerHeight == 0) {
            Logger.warn("PlayerLayoutContainer Container size is 0, delaying PK mode animation");
            post(this::relayout);
            return;
        }

        // Example: with a 1080x1920 container and no custom params, each side becomes 540x1920
        // with top 0. Custom params replace only the height and top, both given in dp.
        int targetHeight = hasCustomPKParams ? dpToPx(customPKHeight) : containerHeight;
        // Integer division drops an odd pixel: a 1081 px container gives 540 px per side, leaving
        // one column uncovered.
        int targetWidth = containerWidth / 2;

        // 计算目标Y坐标
        int topMargin = hasCustomPKParams ? dpToPx(customPKTop) : 0;

        Logger.info("PlayerLayoutContainer PK mode target size for each video: " + targetWidth + "x" + targetHeight + "px");

        // 左侧容器宽度为 MATCH_PARENT 或大于目标宽度时，动画前先修正为PK尺寸
        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        // MATCH_PARENT is negative, so it has to be tested explicitly; the "greater than" test
        // alone would miss it. A container already at or below half width is left untouched.
        if (leftParams.width == LayoutParams.MATCH_PARENT || leftParams.width > targetWidth) {
            Logger.info("PlayerLayoutContainer 🔥 [闪现修复] 动画前修正左侧容器尺寸: " + leftParams.width + "x" + leftParams.height + " → " + targetWidth + "x" + targetHeight);
            leftParams.width = targetWidth;
            leftParams.height = targetHeight;
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(topMargin);
            leftContainer.requestLayout();
        }
        // Right容器：先显示，再从屏幕右侧滑入 + 逐渐展开
        rightContainer.setVisibility(View.VISIBLE);
        rightContainer.setAlpha(1.0f);

        // 创建动画集合
        AnimatorSet animatorSet = new AnimatorSet();
        final int finalTargetWidth = targetWidth;
        final int finalTargetHeight = targetHeight;
        final int finalTopMargin = topMargin;

        // 1. Left容器：从全屏平滑缩小到PK尺寸（宽度缩小 + 高度缩小 + Y位置移动）
        ValueAnimator leftWidthAnimator = ValueAnimator.ofInt(containerWidth, targetWidth);
        leftWidthAnimator.addUpdateListener(this::animateLeftWidth);

        ValueAnimator leftHeightAnimator = ValueAnimator.ofInt(containerHeight, targetHeight);
        leftHeightAnimator.addUpdateListener(this::animateLeftHeight);

        // Y位置动画，仅在设置了自定义Top时使用
        ObjectAnimator leftYAnimator = null;
        // The Y animation is added only for a positive custom top. Otherwise the left container
        // keeps whatever Y it already has.
        if (hasCustomPKParams && finalTopMargin > 0) {
            leftYAnimator = ObjectAnimator.ofFloat(leftContainer, "y", 0, finalTopMargin);
        }

        // 2. Right容器：从屏幕右侧滑入
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        // The right side starts collapsed at width 0 and grows to targetWidth with the other
        // animators.
        rightParams.width = 0;
        rightContainer.setLayoutParams(rightParams);

        ValueAnimator rightWidthAnimator = ValueAnimator.ofInt(0, targetWidth);
        rightWidthAnimator.addUpdateListener(animation -> animateRightWidth(containerWidth, animation));
        rightParams = rightContainer.getLayoutParams();
        rightParams.height = finalTargetHeight;
        rightContainer.setLayoutParams(rightParams);

        // The right container starts just past the right edge of this container.
        rightContainer.setX(containerWidth);
        if (hasCustomPKParams && finalTopMargin > 0) {
            rightContainer.setY(finalTopMargin);
        }

        // The explicit start value of 0 replaces the alpha of 1 set above once the set starts, so
        // the right side fades in.
        ObjectAnimator rightAlphaAnimator = ObjectAnimator.ofFloat(rightContainer, "alpha", 0f, 1f);

        // 将left的宽度、高度和Y位置动画与right的动画一起播放
        if (leftYAnimator != null) {
            animatorSet.playTogether(leftWidthAnimator, leftHeightAnimator, leftYAnimator, rightWidthAnimator, rightAlphaAnimator);
        } else {
            animatorSet.playTogether(leftWidthAnimator, leftHeightAnimator, rightWidthAnimator, rightAlphaAnimator);
        }

        // All parts run together for 600 ms. A DecelerateInterpolator factor of 1.5 starts fast
        // and slows toward the end.
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new android.view.animation.DecelerateInterpolator(1.5f));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after onAnimationCancel as well, so a cancelled
                // transition also snaps to the final PK layout below.
                setTransitionLocked(PlayerLayoutContainer.this, false);
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + getCurrentMode(PlayerLayoutContainer.this) + " → PK_DUAL (来源: animateToPKMode动画结束)");
                setCurrentMode(PlayerLayoutContainer.this, LayoutMode.PK_DUAL);

                ViewGroup.LayoutParams leftAnimParams = getMainContainer(PlayerLayoutContainer.this).getLayoutParams();
                ViewGroup.LayoutParams rightAnimParams = getRightContainer(PlayerLayoutContainer.this).getLayoutParams();
                
                // Final sizes are written explicitly rather than relying on the last animated
                // frame. Both sides end at exactly targetWidth x targetHeight.
                leftAnimParams.width = finalTargetWidth;
                leftAnimParams.height = finalTargetHeight;
                getMainContainer(PlayerLayoutContainer.this).setLayoutParams(leftAnimParams);
                
                rightAnimParams.width = finalTargetWidth;
                rightAnimParams.height = finalTargetHeight;
                getRightContainer(PlayerLayoutContainer.this).setLayoutParams(rightAnimParams);
                // X equal to targetWidth places the right side flush against the left half.
                getRightContainer(PlayerLayoutContainer.this).setX(finalTargetWidth);
                // The custom top is re-applied only when it is positive, matching the condition
                // used when the animation was built.
                if (isCustomPKParamsSet(PlayerLayoutContainer.this) && getCustomPKTop(PlayerLayoutContainer.this) > 0) {
                    getRightContainer(PlayerLayoutContainer.this).setY(toPxFromDp(PlayerLayoutContainer.this, getCustomPKTop(PlayerLayoutContainer.this)));
                }

                getRightContainer(PlayerLayoutContainer.this).setAlpha(1f);
                getRightContainer(PlayerLayoutContainer.this).setVisibility(View.VISIBLE);

                getRightContainer(PlayerLayoutContainer.this).requestLayout();
                getMainContainer(PlayerLayoutContainer.this).requestLayout();
                requestLayout();

                // 布局稳定后再校验
                post(this::validateAfterAnimation);

                Logger.info("PlayerLayoutContainer PK animation completed - Left size: " + getMainContainer(PlayerLayoutContainer.this).getWidth() + "x" + getMainContainer(PlayerLayoutContainer.this).getHeight() + "px, Right size: " + getRightContainer(PlayerLayoutContainer.this).getWidth() + "x" + getRightContainer(PlayerLayoutContainer.this).getHeight() + "px, Right visibility: " + (getRightContainer(PlayerLayoutContainer.this).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));
                
                // 输出左右容器的子View信息
                Logger.info("PlayerLayoutContainer 🔍 Left container child count: " + getMainContainer(PlayerLayoutContainer.this).getChildCount());
                Logger.info("PlayerLayoutContainer 🔍 Right container child count: " + getRightContainer(PlayerLayoutContainer.this).getChildCount());
                
                for (int i = 0; i < getMainContainer(PlayerLayoutContainer.this).getChildCount(); i++) {
                    View child = getMainContainer(PlayerLayoutContainer.this).getChildAt(i);
                    Logger.info("PlayerLayoutContainer 🔍 Left child[" + i + "]: " + child.getClass().getSimpleName() + 
                            ", visibility=" + child.getVisibility() + 
                            ", alpha=" + child.getAlpha() + 
                            ", size=" + child.getWidth() + "x" + child.getHeight());
                }
                
                for (int i = 0; i < getRightContainer(PlayerLayoutContainer.this).getChildCount(); i++) {
                    View child = getRightContainer(PlayerLayoutContainer.this).getChildAt(i);
                    Logger.info("PlayerLayoutContainer 🔍 Right child[" + i + "]: " + child.getClass().getSimpleName() + 
                            ", visibility=" + child.getVisibility() + 
                            ", alpha=" + child.getAlpha() + 
                            ", size=" + child.getWidth() + "x" + child.getHeight());
                }
                
                // applyLayoutMode runs last, after both containers have their final size, position
                // and visibility.
                applyLayoutMode(PlayerLayoutContainer.this, LayoutMode.PK_DUAL);
            }

            private void validateAfterAnimation() {
                validatePkLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setTransitionLocked(PlayerLayoutContainer.this, false);
            }
        });

        // This keeps the running set so it can be reached while the transition is in progress.
        layoutAnimator = animatorSet;
        animatorSet.start();
    }

    /**
     * Unlike the PK path, this has no zero-size check, and layoutMode stays unchanged until the
     * animation ends. Left width and height animate from their current measured values to the full
     * container size.
     */
    public final void animateToSingleMode() {
        int screenWidth = getWidth();
        int screenHeight = getHeight();

        AnimatorSet animatorSet = new AnimatorSet();

        // 1. Left容器：从半屏宽度扩展到全屏
        ValueAnimator leftWidthAnimator = ValueAnimator.ofInt(leftContainer.getWidth(), screenWidth);
        leftWidthAnimator.addUpdateListener(this::applyLeftWidth);

        ValueAnimator leftHeightAnimator = ValueAnimator.ofInt(leftContainer.getHeight(), screenHeight);
        leftHeightAnimator.addUpdateListener(this::applyLeftHeight);

        // The right side only fades; its width and X are not animated here.
        ObjectAnimator rightAlphaAnimator = ObjectAnimator.ofFloat(rightContainer, "alpha", 1f, 0f);

        animatorSet.playTogether(leftWidthAnimator, leftHeightAnimator, rightAlphaAnimator);
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new android.view.animation.DecelerateInterpolator(1.5f));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Because onAnimationEnd also follows a cancel, a cancelled transition still ends
                // in SINGLE.
                getRightContainer(PlayerLayoutContainer.this).setVisibility(View.GONE);

                // Both X/Y and translation are reset so no leftover offset from the PK layout
                // remains.
                getMainContainer(PlayerLayoutContainer.this).setX(0);
                getMainContainer(PlayerLayoutContainer.this).setY(0);
                getMainContainer(PlayerLayoutContainer.this).setTranslationX(0);
                getMainContainer(PlayerLayoutContainer.this).setTranslationY(0);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getMainContainer(PlayerLayoutContainer.this).getLayoutParams();
                // Returning to MATCH_PARENT with zero margins lets the left container follow later
                // size changes of this container, instead of keeping the pixel size from the
                // animation.
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
                params.topMargin = 0;
                params.leftMargin = 0;
                getMainContainer(PlayerLayoutContainer.this).setLayoutParams(params);
                getMainContainer(PlayerLayoutContainer.this).requestLayout();

                setTransitionLocked(PlayerLayoutContainer.this, false);
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + getCurrentMode(PlayerLayoutContainer.this) + " → SINGLE (来源: animateToSingleMode动画结束)");
                setCurrentMode(PlayerLayoutContainer.this, LayoutMode.SINGLE);
                applyLayoutMode(PlayerLayoutContainer.this, LayoutMode.SINGLE);
                Logger.info("PlayerLayoutContainer 🔥 [SINGLE动画修复] 动画结束，布局已完全重置");
            }
        });

        layoutAnimator = animatorSet;
        animatorSet.start();
    }

    public final void fallbackToSmallWindow() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：调用showSmallWindowWithBorder()");
        showSmallWindowWithBorder();
        // The delay is posted on rightContainer's queue, so it runs 200 ms later on the UI thread.
        rightContainer.postDelayed(this::restoreSubSlotAlpha, 200);
    }

    /**
     * 保底方案：延迟检查并恢复副槽位的 alpha，同时检查主槽位的渲染状态
     */
    public final void restoreAlphaFallback(VideoViewManager viewManager) {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：延迟检查副槽位alpha");
            
            PlayerManager controller = PlayerManager.getInstance();
            if (controller == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：PlayerManager为null");
                return;
            }
            
            int mode = controller.getCurrentPlayMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：当前模式=" + mode);
            
            // 只在 PRIVATE_CHAT 模式（7）下执行
            if (mode != 7) {
                Logger.debug("PKV2-DIAG: [PrivateChat] 保底方案：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                return;
            }
            
            if (viewManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：viewManager为null");
                return;
            }
            
            // 获取副槽位
            VideoViewSlot subSlot = viewManager.getSubSlotChecked();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：副槽位=" + (subSlot != null ? subSlot.getSlotId() : "null"));
            
            // 检查条件
            if (subSlot != null && subSlot.isVisible() && rightContainer.getVisibility() == View.VISIBLE) {
            float containerAlpha = rightContainer.getAlpha();
                float subSlotAlpha = subSlot.getContainer().getAlpha();
                
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：容器alpha=" + containerAlpha + ", 副槽位alpha=" + subSlotAlpha);
                
                // 如果副槽位的 alpha 低于 1.0，恢复它
                if (subSlotAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 保底方案：恢复副槽位alpha: " + subSlotAlpha + " → 1.0");
                    subSlot.setContainerAlpha(1.0f);
                    subSlot.onFirstFrameReceived();
                } else {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 保底方案：副槽位alpha已为1.0，无需恢复");
                }
            } else {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null") 
                        + ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A")
                        + ", container.visibility=" + rightContainer.getVisibility());
                // The main-slot check below runs only when the sub slot was present and visible.
                return;
            }
            
            // 同时检查主槽位状态
            try {
                VideoViewSlot mainSlot = viewManager.getMainSlot();
                // Only a visible main slot that has already received its first frame is corrected.
                if (mainSlot != null && mainSlot.isFirstFrameReceived() && mainSlot.isVisible()) {
                    float mainContainerAlpha = mainSlot.getContainer().getAlpha();
                    android.view.View mainTextureView = mainSlot.getTextureView();
                    
                    if (mainTextureView != null) {
                        int visibility = mainTextureView.getVisibility();
                        float textureAlpha = mainTextureView.getAlpha();
                        
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：检查主槽位状态 - 容器alpha=" + 
                                mainContainerAlpha + ", TextureView可见性=" + 
                                visibility + ", TextureView alpha=" + textureAlpha);
                        
                        boolean needFix = false;
                        
                        // 恢复主槽位容器的 alpha
                        if (mainContainerAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位容器alpha < 1.0 ("
                                    + mainContainerAlpha + ")，强制恢复为1.0");
                            mainSlot.setContainerAlpha(1.0f);
                            needFix = true;
                        }
                        
                        if (visibility != View.VISIBLE) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位TextureView不可见，强制恢复为VISIBLE");
                            mainTextureView.setVisibility(View.VISIBLE);
                            needFix = true;
                        }
                        
                        if (textureAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位TextureView alpha < 1.0 ("
                                    + textureAlpha + ")，强制恢复为1.0");
                            mainTextureView.setAlpha(1.0f);
                            needFix = true;
                        }
                        
                        // requestLayout and invalidate run only when at least one of the three
                        // values was actually changed.
                        if (needFix) {
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ 保底方案：主槽位状态已恢复");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 保底方案：检查主槽位状态异常: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 保底方案：延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

}
