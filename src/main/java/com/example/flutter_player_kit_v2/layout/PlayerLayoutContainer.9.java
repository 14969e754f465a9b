package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import player.PlayerManager;

import logging.Logger;

import video.VideoViewManager;
import app.video.VideoViewSlot;

/**
 * 播放器布局容器
 */
public class PlayerLayoutContainer extends FrameLayout {
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView coverImage;
    public ImageView largeAvatar;
    public LayoutMode layoutMode = LayoutMode.SINGLE;
    public boolean animating = false;
    public String label;
    public AnimatorSet layoutAnimator;
    // ========== PK模式下自定义参数 ==========
    // PK布局顶部位置（dp）
    public double customPKTop = 0.0;
    // PK布局高度（dp）
    public double customPKHeight = 0.0;
    // 是否启用自定义参数
    public boolean hasCustomPKParams = false;
    public long lastHideTimeMs = 0L;
    public boolean layoutScheduled = false;
    public float lastAlpha = 0.0F;
    public boolean timerLocked = false;
    public Runnable pendingRunnable = null;

    /**
     * 对PK布局进行验证和修复
     *
     * 非UI线程调用时派发到UI线程执行
     */
    public void validatePkLayout() {
        // 确保在UI线程执行，否则派发到主线程
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.error("PlayerLayoutContainer ❌ [JNI-SAFE] validateAndFixPKLayout必须在UI线程执行！当前线程: " + Thread.currentThread().getName());
            // Off the UI thread nothing is checked here. The work is re-queued on this view's
            // message queue and the call returns at once, because view sizes and positions may
            // only be read or changed on the main thread.
            post(() -> retryValidatePkLayout());
            return;
        }
        
        // Validation only runs in PK_DUAL. The field starts as SINGLE, so every call is a no-op
        // until the mode has been switched.
        if (layoutMode != LayoutMode.PK_DUAL) {
            Logger.debug("PlayerLayoutContainer 跳过PK布局验证 - 当前模式: " + layoutMode);
            return;
        }
        
        // 以屏幕尺寸作为容器宽度基准
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        
        // 验证displayMetrics本身
        if (screenWidth > screenHeight) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] displayMetrics宽高异常(宽=" + screenWidth + " > 高=" + screenHeight + ")，使用较小值: " + Math.min(screenWidth, screenHeight));
            screenWidth = Math.min(screenWidth, screenHeight);
        }
        
        int containerWidth = getWidth();
        // getWidth() is never negative, so after this step containerWidth always equals the
        // clamped screen width, not the measured container width.
        if (containerWidth != screenWidth && containerWidth > 0) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] getWidth()=" + containerWidth + " 与屏幕宽度=" + screenWidth + " 不一致，使用屏幕宽度");
            containerWidth = screenWidth;
        } else if (containerWidth == 0) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] getWidth()返回0，使用屏幕宽度: " + screenWidth);
            containerWidth = screenWidth;
        }
        // Integer division drops a remainder. A width of 1081 gives halves of 540, so the
        // rightmost pixel column is left uncovered.
        int targetHalfWidth = containerWidth / 2;
        
        // 优先使用自定义参数，其次使用PlayerManager缓存值，最后使用容器高度
        int targetHeight;
        int targetY;
        // Source priority is custom params, then PlayerManager, then container height. A custom
        // height of 0 falls through even when hasCustomPKParams is true.
        if (hasCustomPKParams && customPKHeight > 0) {
            // 使用自定义参数
            targetHeight = dpToPx(customPKHeight);
            targetY = dpToPx(customPKTop);
            Logger.info("PlayerLayoutContainer 🔍 使用自定义PK参数 - height: " + customPKHeight + "dp, top: " + customPKTop + "dp");
        } else {
            // 尝试从PlayerManager获取已缓存的PK参数
            PlayerManager mgr = PlayerManager.getInstance();
            Double pkHeight = mgr != null ? mgr.getGainLevel() : null;
            Double pkTop = mgr != null ? mgr.getPlaybackRate() : null;
            
            if (pkHeight != null && pkHeight > 0) {
                // dp 转换为 px
                targetHeight = dpToPx(pkHeight);
                targetY = pkTop != null ? dpToPx(pkTop) : 0;
                Logger.info("PlayerLayoutContainer 🔍 [471修复] 从PlayerManager获取缓存PK参数 - height: " + pkHeight + "dp, top: " + pkTop + "dp");
                // 缓存到本地
                this.customPKHeight = pkHeight;
                this.customPKTop = pkTop != null ? pkTop : 0;
                this.hasCustomPKParams = true;
            } else {
                // 无自定义参数且无缓存
                targetHeight = getHeight();
                Logger.error("PlayerLayoutContainer ⚠️ [471修复] 无自定义参数且无缓存！使用容器高度: " + targetHeight + "px");
                Logger.error("PlayerLayoutContainer ⚠️ [471修复] 请确保 Flutter 层调用 updateVideoLayout 时传递 pkTop 和 pkHeight 参数");
                targetY = 0;
            }
        }
        
        Logger.info("PlayerLayoutContainer 🔍 PK布局验证开始 - containerWidth: " + containerWidth + ", 目标尺寸: " + targetHalfWidth + "x" + targetHeight + ", 目标top: " + targetY);
        
        int leftWidth = leftContainer.getWidth();
        int leftHeight = leftContainer.getHeight();
        int rightWidth = rightContainer.getWidth();
        int rightHeight = rightContainer.getHeight();
        
        Logger.info("PlayerLayoutContainer 🔍 当前实际尺寸 - 左侧: " + leftWidth + "x" + leftHeight + ", 右侧: " + rightWidth + "x" + rightHeight);
        
        boolean needsFix = false;
        
        // 验证左侧容器
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        // Both the requested LayoutParams and the laid-out size are compared. Until layout catches
        // up with a fresh setLayoutParams, the size still counts as wrong and is set again.
        if (leftParams.width != targetHalfWidth || leftParams.height != targetHeight || leftWidth != targetHalfWidth || leftHeight != targetHeight) {
            Logger.warn("PlayerLayoutContainer 🔧 左侧容器尺寸异常，需要修复:");
            Logger.warn("PlayerLayoutContainer     LayoutParams: " + leftParams.width + "x" + leftParams.height);
            Logger.warn("PlayerLayoutContainer     实际尺寸: " + leftWidth + "x" + leftHeight);
            Logger.warn("PlayerLayoutContainer     目标尺寸: " + targetHalfWidth + "x" + targetHeight);
            
            leftParams.width = targetHalfWidth;
            leftParams.height = targetHeight;
            leftContainer.setLayoutParams(leftParams);
            needsFix = true;
        }
        
        // getX()/getY() include translation, and setX()/setY() reach the target by changing
        // translation, not layout position.
        if (leftContainer.getX() != 0 || leftContainer.getY() != targetY) {
            Logger.warn("PlayerLayoutContainer 🔧 左侧容器位置异常，需要修复: (" + leftContainer.getX() + "," + leftContainer.getY() + ") -> (0," + targetY + ")");
            leftContainer.setX(0);
            leftContainer.setY(targetY);
            needsFix = true;
        }
        
        // 验证右侧容器
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        if (rightParams.width != targetHalfWidth || rightParams.height != targetHeight || rightWidth != targetHalfWidth || rightHeight != targetHeight) {
            Logger.warn("PlayerLayoutContainer 🔧 右侧容器尺寸异常，需要修复:");
            Logger.warn("PlayerLayoutContainer     LayoutParams: " + rightParams.width + "x" + rightParams.height);
            Logger.warn("PlayerLayoutContainer     实际尺寸: " + rightWidth + "x" + rightHeight);
            Logger.warn("PlayerLayoutContainer     目标尺寸: " + targetHalfWidth + "x" + targetHeight);
            
            rightParams.width = targetHalfWidth;
            rightParams.height = targetHeight;
            rightContainer.setLayoutParams(rightParams);
            needsFix = true;
        }
        
        if (rightContainer.getX() != targetHalfWidth || rightContainer.getY() != targetY) {
            Logger.warn("PlayerLayoutContainer 🔧 右侧容器位置异常，需要修复: (" + rightContainer.getX() + "," + rightContainer.getY() + ") -> (" + targetHalfWidth + "," + targetY + ")");
            rightContainer.setX(targetHalfWidth);
            rightContainer.setY(targetY);
            needsFix = true;
        }
        
        // Alpha is forced to 1 only when the right container was not visible. A visible container
        // keeps whatever alpha it has.
        if (rightContainer.getVisibility() != View.VISIBLE) {
            Logger.warn("PlayerLayoutContainer 🔧 右侧容器不可见，设置为可见");
            rightContainer.setVisibility(View.VISIBLE);
            rightContainer.setAlpha(1f);
            needsFix = true;
        }
        
        // 验证左侧容器子视图 - 只设置可见性，不修改alpha
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            boolean childNeedsFix = false;
            
            // Every child must fill its half. Any other size is replaced by MATCH_PARENT on both
            // axes.
            if (childParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedsFix = true;
            }
            if (childParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedsFix = true;
            }
            
            if (childNeedsFix) {
                child.setLayoutParams(childParams);
                Logger.warn("PlayerLayoutContainer 🔧 修复左侧容器子视图[" + i + "]布局参数");
                needsFix = true;
            }
            
            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                // 不在此处设置alpha
                Logger.warn("PlayerLayoutContainer 🔧 修复左侧容器子视图[" + i + "]可见性(仅VISIBLE，保持alpha=" + child.getAlpha() + ")");
                needsFix = true;
            }
        }
        
        // 验证右侧容器子视图 - 只设置可见性，不修改alpha
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            boolean childNeedsFix = false;
            
            if (childParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedsFix = true;
            }
            if (childParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedsFix = true;
            }
            
            if (childNeedsFix) {
                child.setLayoutParams(childParams);
                Logger.warn("PlayerLayoutContainer 🔧 修复右侧容器子视图[" + i + "]布局参数");
                needsFix = true;
            }
            
            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                // 不在此处设置alpha，原因同左侧容器
                Logger.warn("PlayerLayoutContainer 🔧 修复右侧容器子视图[" + i + "]可见性(仅VISIBLE，保持alpha=" + child.getAlpha() + ")");
                needsFix = true;
            }
        }
        
        if (needsFix) {
            // 触发重新布局
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            this.requestLayout();
            
            // 强制重绘
            leftContainer.invalidate();
            rightContainer.invalidate();
            this.invalidate();
            
            Logger.info("PlayerLayoutContainer 🔧 PK布局已修复并触发重新布局");
            
            // 延迟再次检查，确保修复生效
            post(() -> postPkLayoutSafe());
            postDelayed(() -> recheckPkLayout(targetHalfWidth, targetHeight), 100);
        }
        
        // These values are read after any fix, so they show the targets, not the sizes found on
        // entry.
        Logger.info("PlayerLayoutContainer ✅ PK布局验证完成 - 左侧: " + leftParams.width + "x" + leftParams.height + " at (" + (int)leftContainer.getX() + "," + (int)leftContainer.getY() + 
                "), 右侧: " + rightParams.width + "x" + rightParams.height + " at (" + (int)rightContainer.getX() + "," + (int)rightContainer.getY() + ")" +
                ", 是否需要修复: " + needsFix);
    }

    /**
     * 执行PK布局验证和修复
     */
    public final void runPkLayoutValidation() {
        Logger.info("PlayerLayoutContainer 🔧 执行PK布局验证和修复");
        validatePkLayout();
        // This runs right away even when validation was only re-queued because the caller was off
        // the UI thread.
        dumpViewHierarchy();
    }

    /**
     * 切换布局模式：PK双屏模式与其他模式分别处理
     */
    public final void switchLayoutMode(LayoutMode mode) {
        // The flag is raised before any layout is applied and is not cleared here.
        animating = true;
        applyLayoutMode(mode);
        // Only PK_DUAL gets the dual layout. SINGLE and PRIVATE_CHAT both take the default path.
        if (mode == LayoutMode.PK_DUAL) {
            applyPkDualLayout();
            return;
        }
        applyDefaultLayout();
    }
    
    /**
     * 降级方案：检查并恢复私聊模式下副槽位与主槽位的alpha
     */
    public final void restoreSubSlotAlpha() {
        // Every failure in this fallback is logged and swallowed, so callers never see an
        // exception from it.
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：延迟检查副槽位alpha");
            
            PlayerManager mgr = PlayerManager.getInstance();
            if (mgr == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：PlayerManager为null");
                return;
            }
            int mode = mgr.getCurrentPlayMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：当前模式=" + mode);
            // 7 为 PRIVATE_CHAT 模式
            if (mode != 7) {
                Logger.debug("PKV2-DIAG: [PrivateChat] 降级方案：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                return;
            }
            
            VideoViewManager vm = VideoViewManager.getInstance();
            if (vm == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：VideoViewManager为null");
                return;
            }
            
            VideoViewSlot subSlot = vm.getSubSlotChecked();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：副槽位=" + (subSlot != null ? subSlot.getSlotId() : "null"));
            
            // The sub slot is touched only when it exists, reports visible, and the right
            // container is VISIBLE. Otherwise only a diagnostic is logged.
            if (subSlot != null && subSlot.isVisible2() && rightContainer.getVisibility() == View.VISIBLE) {
                float currentAlpha = subSlot.getContainer().getAlpha();
                boolean containerVisible = rightContainer.getVisibility() == View.VISIBLE;
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：副槽位alpha=" + currentAlpha + 
                    ", 容器VISIBLE=" + containerVisible);
                
                // 检查并恢复副槽位alpha
                if (currentAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 降级方案：强制恢复副槽位alpha: " + currentAlpha + " → 1.0");
                    // Alpha is restored before the first-frame callback runs.
                    subSlot.setContainerAlpha(1.0f);
                    subSlot.onFirstFrameReceived2();
                } else {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 降级方案：副槽位alpha已为1.0，无需恢复");
                }
                
                // 同时检查并恢复主槽位状态
                try {
                    VideoViewSlot mainSlot = vm.getMainSlot();
                    // The main slot is checked only after its first frame has arrived and while it
                    // reports visible.
                    if (mainSlot != null && mainSlot.isFirstFrameReceived() && mainSlot.isVisible2()) {
                        float mainAlpha = mainSlot.getContainer().getAlpha();
                        View mainTextureView = mainSlot.getTextureView();
                        if (mainTextureView != null) {
                            int texVisibility = mainTextureView.getVisibility();
                            float texAlpha = mainTextureView.getAlpha();
                            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：检查主槽位状态 - 容器alpha=" + mainAlpha +
                                ", TextureView可见性=" + texVisibility + ", TextureView alpha=" + texAlpha);
                            boolean fixed = false;
                            if (mainAlpha < 1.0f) {
                                Logger.warn("PKV2-FIX: [PrivateChat] 🔧 降级方案：主槽位容器alpha < 1.0 (" + mainAlpha + ")，强制恢复为1.0");
                                mainSlot.setContainerAlpha(1.0f);
                                fixed = true;
                            }
                            if (texVisibility != View.VISIBLE) {
                                Logger.warn("PKV2-FIX: [PrivateChat] 🔧 降级方案：主槽位TextureView不可见，强制恢复为VISIBLE");
                                mainTextureView.setVisibility(View.VISIBLE);
                                fixed = true;
                            }
                            if (texAlpha < 1.0f) {
                                Logger.warn("PKV2-FIX: [PrivateChat] 🔧 降级方案：主槽位TextureView alpha < 1.0 (" + texAlpha + ")，强制恢复为1.0");
                                mainTextureView.setAlpha(1.0f);
                                fixed = true;
                            }
                            // Layout and redraw are requested only when at least one property was
                            // actually changed.
                            if (fixed) {
                                mainTextureView.requestLayout();
                                mainTextureView.invalidate();
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ 降级方案：主槽位状态已恢复");
                            }
                        }
                    }
                } catch (Exception mainEx) {
                    Logger.error("PKV2-E: [PrivateChat] 降级方案：检查主槽位状态异常: " + mainEx.getMessage());
                }
            } else {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null") +
                    ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible2() : "N/A") +
                    ", container.visibility=" + rightContainer.getVisibility());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 降级方案：延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT;
        public static LayoutMode[] allModes() {
            // A new array is returned on each call, in declaration order, so callers may change it
            // without affecting others.
            return new LayoutMode[]{SINGLE, PK_DUAL, PRIVATE_CHAT};
        }
    }
}
