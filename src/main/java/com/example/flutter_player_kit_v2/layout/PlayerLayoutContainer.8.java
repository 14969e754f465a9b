package com.example.flutter_player_kit_v2.layout;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import privatechat.PrivateChatManager;

import logging.Logger;

/**
 * 播放器布局容器
 * 负责管理播放器的布局状态（单人模式、PK双窗口、私聊）
 */
public class PlayerLayoutContainer extends FrameLayout {

    // ==================== 布局状态机 ====================
    
    /**
     * 布局模式枚举
     */
    public enum LayoutMode {
        SINGLE,        // 单人模式
        PK_DUAL,       // PK双窗口模式：左右并排
        PRIVATE_CHAT   // 私聊模式：右侧小窗
    }
    
    /**
     * 当前布局模式
     */
    public LayoutMode layoutMode = LayoutMode.SINGLE;
    
    // 私聊小窗的布局参数（宽、高、顶部位置）
    public double pipWidth = 0.0;
    public double pipHeight = 0.0;
    public double panelTop = 0.0;
    // 私聊小窗的右边距
    public double aspectRatio = 0.0;
    
    /**
     * 小窗显示状态
     */
    public volatile boolean smallWindowShown = false;
    
    /**
     * 小窗是否允许显示（私聊模式专用）
     */
    public volatile boolean smallWindowAllowed = false;

    public volatile boolean layoutFlag = false;
    
    // ==================== UI组件 ====================
    
    // 视频显示容器
    public FrameLayout leftContainer;  // 左侧容器
    public FrameLayout rightContainer; // 右侧容器
    
    // 封面图片
    public ImageView coverImage;
    
    // 布局容器标识
    public String label;
    
    /**
     * 私聊模式保底：小窗仍未显示时，使用已设置的参数强制设置右侧容器的 LayoutParams，
     * 随后在 post() 中刷新小窗
     */
    public final void forceShowPrivateChat() {
        // Returns early when the small window is already up, so a late fallback never overrides a
        // layout that worked.
        if (smallWindowShown) {
            Logger.d("PKV2-D: [PrivateChat] 小窗已正常显示");
            return;
        }
        
        // 检查配置是否存在
        if (!smallWindowAllowed || this.pipWidth <= 0 || this.pipHeight <= 0) {
            Logger.d("PKV2-D: [PrivateChat] 小窗已正常显示");
            return;
        }
        
        Logger.w("PKV2-W: [PrivateChat] ⚠️ 1秒超时，小窗仍未显示，使用已设置的参数强制显示（终极保底）");
        
        PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
        // The camera is turned off only when a private chat session exists and is active.
        if (privateChatManager != null && privateChatManager.getActive()) {
            privateChatManager.setCameraOn(false);
        }
        
        // ✅ 使用已设置的参数进行保底显示
        if (rightContainer != null) {
            int containerWidth = getWidth();
            // Before the first layout pass the width is 0, so no params are set and only the
            // refresh below is posted.
            if (containerWidth > 0) {
                double fallbackPipWidth = this.pipWidth;
                double fallbackPipHeight = this.pipHeight;
                double fallbackPanelTop = this.panelTop;
                int targetWidth = (int) fallbackPipWidth;
                int targetHeight = (int) fallbackPipHeight;
                int finalTopMargin = (int) fallbackPanelTop;
                // aspectRatio acts as the right gap here. With container 1080, pip 360 and gap 24,
                // leftMargin = 1080 - 360 - 24 = 696, so the window's right edge sits 24 px from
                // the right.
                int finalLeftMargin = (int) (containerWidth - fallbackPipWidth - this.aspectRatio);
                
                // ✅ 使用 FrameLayout.LayoutParams 直接定位
                ViewGroup.LayoutParams currentParams = rightContainer.getLayoutParams();
                FrameLayout.LayoutParams layoutParams;
                // Existing FrameLayout params are reused; any other type is replaced, because
                // margins and gravity need FrameLayout.LayoutParams.
                if (currentParams instanceof FrameLayout.LayoutParams) {
                    layoutParams = (FrameLayout.LayoutParams) currentParams;
                } else {
                    layoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
                }
                
                Logger.i("PKV2-I: [PrivateChat] 保底机制：设置LayoutParams位置 leftMargin=" + finalLeftMargin + ", topMargin=" + finalTopMargin);
                
                // ✅ 强制设置尺寸和位置，使用 leftMargin/topMargin 控制位置
                layoutParams.width = targetWidth;
                layoutParams.height = targetHeight;
                layoutParams.leftMargin = finalLeftMargin;
                layoutParams.topMargin = finalTopMargin;
                // rightMargin stays 0 because the right gap is already inside leftMargin.
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = 0;
                layoutParams.gravity = Gravity.TOP | Gravity.START;
                
                // ✅ 清除变换并设置 LayoutParams
                rightContainer.setTranslationX(0);
                rightContainer.setTranslationY(0);
                rightContainer.setLayoutParams(layoutParams);
                
                // 请求重绘
                rightContainer.requestLayout();
            }
        }
        
        rightContainer.post(() -> refreshSmallWindow());
    }
    
    /**
     * 应用PK布局
     */
    public void applyPkLayout(Double targetTopDp, Double targetHeightDp, Double targetWidthDp) {
        Logger.i("PlayerLayoutContainer 🔥 更新布局为PK模式 - top: " + targetTopDp + ", height: " + targetHeightDp + ", width: " + targetWidthDp);
        
        Logger.i("PKV2-LAYOUT-DEBUG: [updateLayoutForPK] top=" + targetTopDp + ", height=" + targetHeightDp 
            + ", width=" + targetWidthDp + ", currentMode=" + layoutMode);
        
        // 先设置模式状态
        if (layoutMode != LayoutMode.PK_DUAL) {
            Logger.i("PlayerLayoutContainer 🔥 [闪现修复] 立即设置模式状态: " + layoutMode + " → PK_DUAL");
            Logger.i("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode + " → PK_DUAL (来源: updateLayoutForPK入口)");
            // The mode is switched before any measuring or resizing, so code reading layoutMode
            // meanwhile already sees PK_DUAL.
            layoutMode = LayoutMode.PK_DUAL;
        }
        
        cancelDeferredTasks();
        
        // 转换参数（使用默认值）
        int topPx = dpToPx((targetTopDp != null) ? targetTopDp : 200.0);
        int heightPx = dpToPx((targetHeightDp != null) ? targetHeightDp : 300.0);
        
        // 使用物理屏幕宽度，不依赖布局测量时机
        int actualScreenWidth;
        DisplayMetrics realMetrics = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // Real metrics include system bars. If this throws, the app's display metrics are used
            // instead.
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
        } catch (Exception e) {
            realMetrics = getResources().getDisplayMetrics();
        }
        // The short edge is taken, so a landscape reading still gives the portrait width. For
        // 1080x2400 the width is 1080.
        int physicalWidth = Math.min(realMetrics.widthPixels, realMetrics.heightPixels);  // 竖屏取短边
        Logger.i("PlayerLayoutContainer [updateLayoutForPK] realMetrics: "
                + realMetrics.widthPixels + "x" + realMetrics.heightPixels + ", screenWidth=" + physicalWidth);

        int currentWidth = getWidth();
        // Every branch ends with physicalWidth; the branches differ only in what they log.
        if (currentWidth == physicalWidth) {
            actualScreenWidth = currentWidth;
        } else if (currentWidth > 0 && currentWidth <= physicalWidth) {
            // getWidth()偏小，使用物理屏幕宽度
            Logger.w("PlayerLayoutContainer ⚠️ getWidth()=" + currentWidth + " 小于物理屏幕宽度=" + physicalWidth + "，使用物理屏幕宽度");
            actualScreenWidth = physicalWidth;
        } else if (currentWidth > physicalWidth) {
            // getWidth()偏大，使用物理屏幕宽度
            Logger.w("PlayerLayoutContainer ⚠️ getWidth()=" + currentWidth + " 大于物理屏幕宽度=" + physicalWidth + "，使用物理屏幕宽度");
            actualScreenWidth = physicalWidth;
        } else {
            // getWidth()返回0，使用物理屏幕宽度
            Logger.w("PlayerLayoutContainer ⚠️ getWidth()返回0，使用物理屏幕宽度: " + physicalWidth + "px");
            actualScreenWidth = physicalWidth;
        }
        
        // ✅ 根据 widthDp 参数计算窗口宽度
        int widthPx;
        if (targetWidthDp != null) {
            widthPx = dpToPx(targetWidthDp);
        } else {
            // Without widthDp each window gets half the screen, e.g. 1080 / 2 = 540 px.
            widthPx = actualScreenWidth / 2;
        }
        
        // 立即应用左侧容器布局
        leftContainer.getLayoutParams().width = widthPx;
        leftContainer.getLayoutParams().height = heightPx;
        // setX/setY write translation relative to the laid-out position. The margins are zeroed
        // below, so the translation is the final position.
        leftContainer.setX(0);
        leftContainer.setY(topPx);
        leftContainer.requestLayout();
        Logger.i("PlayerLayoutContainer 🔥 [闪现修复] 立即应用左侧容器初始布局: " + widthPx + "x" + heightPx + " at (0," + topPx + ")");
        
        // 设置左侧容器 LayoutParams
        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        leftParams.width = widthPx;
        leftParams.height = heightPx;
        leftParams.topMargin = 0;  // Y交给setY()控制
        leftParams.leftMargin = 0;
        leftParams.gravity = Gravity.TOP | Gravity.START;
        leftContainer.setLayoutParams(leftParams);
        // 同步位置设置
        leftContainer.setX(0);
        leftContainer.setY(topPx);
        
        // 设置右侧容器 LayoutParams
        FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) rightContainer.getLayoutParams();
        rightParams.width = widthPx;
        rightParams.height = heightPx;
        rightParams.topMargin = 0;  // Y交给setY()控制
        rightParams.rightMargin = 0;
        rightParams.gravity = Gravity.TOP | Gravity.START;
        rightContainer.setLayoutParams(rightParams);
        // 同步位置设置
        rightContainer.setX(widthPx);
        rightContainer.setY(topPx);
        rightContainer.setVisibility(VISIBLE);
        
        syncLayout("updateLayoutForPK");
        
        Logger.i("PlayerLayoutContainer 🔥 PK布局更新完成 - 左侧容器: (0," + topPx + ") " + widthPx + "x" + heightPx
            + ", 右侧容器: (" + widthPx + "," + topPx + ") " + widthPx + "x" + heightPx
        );
    }
    
    /**
     * 验证私聊模式布局设置结果（用于调试），并将右侧容器置顶、设为不透明
     */
    public final void verifyPrivateChatLayout() {
        Logger.i("PKV2-I: [PrivateChat] 验证设置结果:");
        Logger.i("PKV2-I: [PrivateChat]   左侧容器实际可见性: " + visibilityName(leftContainer.getVisibility()));
        Logger.i("PKV2-I: [PrivateChat]   右侧容器实际可见性: " + visibilityName(rightContainer.getVisibility()));
        Logger.i("PKV2-I: [PrivateChat]   右侧容器实际尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight() + "px");
        Logger.i("PKV2-I: [PrivateChat]   右侧容器实际位置: (" + rightContainer.getX() + "," + rightContainer.getY() + ")");
        Logger.i("PKV2-I: [PrivateChat]   右侧容器子视图数量: " + rightContainer.getChildCount());
        Logger.i("PKV2-I: [PrivateChat]   父容器尺寸: " + this.getWidth() + "x" + this.getHeight() + "px");
        Logger.i("PKV2-I: [PrivateChat]   右侧容器透明度: " + rightContainer.getAlpha());
        Logger.i("PKV2-I: [PrivateChat]   右侧容器层级: " + rightContainer.getElevation());
        
        // 检查子View的状态
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.i("PKV2-I: [PrivateChat]   右侧子视图[" + i + "]: " + 
                child.getClass().getSimpleName() + " 可见性=" + visibilityName(child.getVisibility()) + 
                " 尺寸=" + child.getWidth() + "x" + child.getHeight() + "px 透明度=" + child.getAlpha());
        }
        
        // 检查右侧容器是否在父容器边界内
        boolean inBounds = rightContainer.getX() >= 0 && 
                          rightContainer.getY() >= 0 &&
                          rightContainer.getX() + rightContainer.getWidth() <= this.getWidth() &&
                          rightContainer.getY() + rightContainer.getHeight() <= this.getHeight();
        Logger.i("PKV2-I: [PrivateChat]   右侧容器是否在父容器边界内: " + inBounds);
        if (!inBounds) {
            Logger.w("PKV2-W: [PrivateChat] ⚠️ 右侧容器位置超出父容器边界，可能被裁剪！");
        }
        
        // bringToFront reorders the container inside its parent, so it draws above its siblings,
        // including leftContainer when they share a parent.
        rightContainer.bringToFront();
        rightContainer.setAlpha(1.0f);
        Logger.i("PKV2-I: [PrivateChat] 📊 post()回调完成,边框将在布局完成后添加");
    }

}
