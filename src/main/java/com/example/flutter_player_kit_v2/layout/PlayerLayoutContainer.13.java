package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.privatechat.PlayMode;

import video.VideoViewManager;

import logging.Logger;

/**
 * 播放器布局容器：管理大窗与小窗的头像、名字、边框以及 TextureView 的显示。
 */
public class PlayerLayoutContainer extends FrameLayout {
    public static PlayerLayoutContainer instance;

    // region 视图成员
    /** 左侧（大窗/主视频）容器 */
    public FrameLayout leftContainer;
    /** 右侧（小窗）容器 */
    public FrameLayout rightContainer;
    /** 大窗头像 */
    public ImageView largeAvatar;
    /** 小窗头像 */
    public ImageView smallAvatar;
    /** 左侧名字文本（大窗） */
    public TextView leftNameText;
    // endregion

    // region 数据成员
    public String leftName;        // 左侧(大窗)名字
    public String leftAvatarUrl;   // 左侧(大窗)头像 URL
    public String rightName;       // 右侧(小窗)名字
    public String rightAvatarUrl;  // 右侧(小窗)头像 URL
    public AnimatorSet layoutAnimator;
    /**
     * Pixel sizes of the private chat small window. 0 means unset and makes addBorderOverlay and
     * refreshSmallWindow use their own defaults.
     */
    public double pipWidth = 0.0;  // 私聊小窗宽
    public double pipHeight = 0.0; // 私聊小窗高
    // endregion

    // region 运行时状态标记
    public Runnable pendingTask = null;
    /**
     * volatile makes a write from any thread visible to the next read. The views themselves must
     * still be touched only on the UI thread.
     */
    public volatile boolean smallWindowShown = false; // 小窗是否已显示
    public Runnable delayedTask = null;
    public volatile boolean layoutReady = false;
    public boolean userDragged = false;
    public Runnable deferredTask = null;
    public Runnable downgradeRunnable = null;
    public Runnable modeSwitchRunnable = null;
    public Runnable animationRunnable = null;   // 切换到SINGLE模式时的延迟验证任务
    public Runnable fullScreenTask = null;      // 全屏重置任务
    public Runnable dismissRunnable = null;
    // endregion

    // region 布局刷新（大窗/小窗）

    public final void refreshLargeWindow() {
        // 1. 确保 leftContainer 可见
        if (leftContainer.getVisibility() != View.VISIBLE) {
            leftContainer.setVisibility(View.VISIBLE);
        }
        leftContainer.setAlpha(1.0f);

        // 2. 为大屏窗口设置背景
        GradientDrawable background = createGradientBackground();
        leftContainer.setBackground(background);
        
        // 3. 处理大窗头像
        if (largeAvatar != null) {
            // 确保头像已添加到容器中
            if (largeAvatar.getParent() == null) {
                // Re-adds only a detached avatar. addView on a view that already has a parent
                // throws, and an avatar held by another parent is left there.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    dpToPx(120),
                    dpToPx(120)
                );
                lp.gravity = Gravity.CENTER;
                leftContainer.addView(largeAvatar, lp);
                Logger.warn("PlayerLayoutContainer ⚠️ 大窗口头像不在容器中，重新添加");
            }
            
            // 确保头像布局参数正确
            FrameLayout.LayoutParams largeLp = (FrameLayout.LayoutParams) largeAvatar.getLayoutParams();
            // MATCH_PARENT and WRAP_CONTENT are negative, so they count as unsized here and are
            // replaced with 120dp. The avatar's params must be FrameLayout.LayoutParams or null,
            // or the cast above throws.
            if (largeLp != null && (largeLp.width <= 0 || largeLp.height <= 0)) {
                largeLp.width = dpToPx(120);
                largeLp.height = dpToPx(120);
                largeLp.gravity = Gravity.CENTER;
                largeAvatar.setLayoutParams(largeLp);
            }
            
            // 确保头像有图片或背景色
            if (largeAvatar.getDrawable() != null) {
                // 已有图片，背景透明
                largeAvatar.setBackgroundColor(Color.TRANSPARENT);
            } else if (leftAvatarUrl != null && !leftAvatarUrl.isEmpty()) {
                // 没有图片但有URL，加载图片
                loadAvatar(largeAvatar, leftAvatarUrl, leftName, true);
            } else {
                // 没有图片也没有URL，按名字生成默认背景色
                String name = (leftName != null && !leftName.isEmpty()) ? leftName : "用户";
                // Colour from the name's hash. Each shift is masked to one byte, so a negative
                // hash still works. For a hash of 0x12345678, r=0x34, g=0x56, b=0x78, giving
                // 0xFF345678. The top byte of the hash is dropped and alpha is forced opaque.
                int hash = name.hashCode();
                int r = (hash >> 16) & 0xFF;
                int g = (hash >> 8) & 0xFF;
                int b = hash & 0xFF;
                int color = 0xFF000000 | (r << 16) | (g << 8) | b;
                // Pure black only comes from a hash whose low 24 bits are all zero. That case is
                // replaced with grey 0xFF666666.
                if (color == Color.BLACK) {
                    color = 0xFF666666;
                }
                largeAvatar.setBackgroundColor(color);
                Logger.info("PlayerLayoutContainer 🔥 post回调：设置大窗口默认头像颜色: " + Integer.toHexString(color) + " (名字: " + name + ")");
            }
            
            // 头像置于最上层
            largeAvatar.bringToFront();
            largeAvatar.setVisibility(View.VISIBLE);
            largeAvatar.setAlpha(1.0f);
            
            // 强制刷新头像
            largeAvatar.requestLayout();
            largeAvatar.invalidate();
        } else {
            Logger.error("PlayerLayoutContainer ❌ mLeftAvatarImage为null，无法显示大窗口头像");
        }
        
        // 4. 确保名字文本显示在最上层
        // 名字文本为 null 且有名字时，重新创建
        if (leftNameText == null && leftName != null && !leftName.isEmpty()) {
            Logger.warn("PlayerLayoutContainer ⚠️ mLeftNameText为null，创建新的TextView");
            leftNameText = new TextView(getContext());
            leftNameText.setTextColor(0xFFFFFFFF);
            leftNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            leftNameText.setGravity(Gravity.CENTER);
            leftNameText.setShadowLayer(4, 2, 2, 0xFF000000);
        }
        
        if (leftNameText != null) {
            if (leftName != null && !leftName.isEmpty()) {
                // 确保名字文本已添加到容器中
                if (leftNameText.getParent() == null) {
                    FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    textLp.gravity = Gravity.CENTER;
                    // With centre gravity the top margin moves the text 80dp below the container
                    // centre. That clears the 120dp avatar, whose lower edge is 60dp below centre.
                    textLp.topMargin = dpToPx(80);
                    leftContainer.addView(leftNameText, textLp);
                    Logger.warn("PlayerLayoutContainer ⚠️ 大窗口名字文本不在容器中，重新添加");
                }
                
                leftNameText.setText(leftName);
                leftNameText.setVisibility(View.VISIBLE);
                // The name is brought to front after the avatar, so it ends up above the avatar in
                // child order.
                leftNameText.bringToFront();
                leftNameText.setAlpha(1.0f);
                
                // 强制刷新TextView
                leftNameText.requestLayout();
                leftNameText.invalidate();
                
                Logger.info("PlayerLayoutContainer 🔤 显示大窗口名字: \"" + leftName + "\"");
            } else {
                // 名字为空时隐藏文本
                leftNameText.setVisibility(View.GONE);
                Logger.warn("PlayerLayoutContainer ⚠️ mLeftName为空，隐藏名字文本");
            }
        }
        
        // 强制刷新整个容器
        leftContainer.requestLayout();
        leftContainer.invalidate();
        
        Logger.info("PlayerLayoutContainer ✅ 已强制刷新视图层级，头像和名字应位于最上层");
    }

    /**
     * 给小窗容器添加圆角裁剪与白色边框。
     * <p>
     * 小窗未显示（smallWindowShown=false）且未强制可见时跳过。
     *
     * @param createBlackBackground 是否在最底层添加黑色背景层
     * @param forceVisible 是否强制设置容器为VISIBLE；为 true 时即使小窗未显示也创建边框
     */
    public final void addBorderOverlay(boolean createBlackBackground, boolean forceVisible) {
        // 小窗未显示且非强制时不添加边框，避免闪烁
        if (!this.smallWindowShown && !forceVisible) {
            Logger.debug("PKV2-D: [PrivateChat] 小窗未显示（等待首帧事件），跳过添加边框，避免闪烁");
            return;
        }

        try {
            final float radius = dpToPx(10);

            // 容器按圆角裁剪
            this.rightContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            this.rightContainer.setClipToOutline(true);
            
            // 先清除已存在的overlay，避免重复添加
            for (int i = this.rightContainer.getChildCount() - 1; i >= 0; i--) {
                View child = this.rightContainer.getChildAt(i);
                Object tag = child.getTag();
                // Only the two tags this method sets are removed, so repeated calls leave exactly
                // one border and at most one background.
                if (tag != null && ("border_overlay".equals(tag) || "black_background".equals(tag))) {
                    this.rightContainer.removeViewAt(i);
                    Logger.info("PlayerLayoutContainer 移除旧的overlay: " + tag);
                }
            }
            
            // 根据参数决定是否创建黑色背景层
            if (createBlackBackground) {
                View fullWindowBackgroundView = new View(this.rightContainer.getContext());
                fullWindowBackgroundView.setTag("black_background");
                fullWindowBackgroundView.setBackgroundColor(0xFF000000); // 黑色背景
                final FrameLayout.LayoutParams fullWindowLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                fullWindowBackgroundView.setLayoutParams(fullWindowLayoutParams);
                fullWindowBackgroundView.setClickable(false);
                fullWindowBackgroundView.setFocusable(false);
                // Index 0 keeps the background below every existing child. The border added next
                // goes to the end and so starts above them.
                this.rightContainer.addView(fullWindowBackgroundView, 0); // 添加到索引0，在最底层
                Logger.info("PlayerLayoutContainer ✅ 添加黑色背景层");
            }
            
            // 创建白色边框overlay
            final GradientDrawable overlayBackground = new GradientDrawable();
            overlayBackground.setCornerRadius(radius); // 使用相同的圆角半径
            overlayBackground.setColor(Color.TRANSPARENT); // 透明背景
            final int borderWidth = dpToPx(2);
            overlayBackground.setStroke(borderWidth, 0xFFFFFFFF); // 白色边框
            
            final View overlayView = new View(this.rightContainer.getContext());
            overlayView.setTag("border_overlay");
            overlayView.setBackground(overlayBackground);
            final FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            overlayView.setLayoutParams(overlayLp);
            overlayView.setClickable(false);
            overlayView.setFocusable(false);
            this.rightContainer.addView(overlayView);
            
            // 获取容器尺寸（优先私聊参数，其次容器LayoutParams，最后默认值）
            int rePipWidth = 0;
            int rePipHeight = 0;

            // Both private chat sizes must be positive. They are taken as pixels and truncated,
            // e.g. 279.6 becomes 279.
            if(this.pipWidth > 0 && this.pipHeight > 0){
                rePipWidth = (int) this.pipWidth;
                rePipHeight = (int) this.pipHeight;
                Logger.info("PlayerLayoutContainer 📐 使用私聊参数尺寸: " + rePipWidth + "x" + rePipHeight);
            }else{
                // 尝试从容器LayoutParams获取
                final ViewGroup.LayoutParams containerLp = this.rightContainer.getLayoutParams();
                // Only explicit pixel sizes are used. MATCH_PARENT (-1) and WRAP_CONTENT (-2) fail
                // the > 0 test and fall through to the 93x157dp default.
                if (containerLp != null && containerLp.width > 0 && containerLp.height > 0) {
                    rePipWidth = containerLp.width;
                    rePipHeight = containerLp.height;
                    Logger.info("PlayerLayoutContainer 📐 从LayoutParams获取尺寸: " + rePipWidth + "x" + rePipHeight);
                } else {
                    // 使用默认值
                    rePipWidth = dpToPx(93);
                    rePipHeight = dpToPx(157);
                    Logger.warn("PlayerLayoutContainer ⚠️ 使用默认小窗口尺寸: " + rePipWidth + "x" + rePipHeight);
                }
            }
            
            // 强制测量和布局overlayView
            if (rePipWidth > 0 && rePipHeight > 0) {
                final int widthSpec = View.MeasureSpec.makeMeasureSpec(rePipWidth, View.MeasureSpec.EXACTLY);
                final int heightSpec = View.MeasureSpec.makeMeasureSpec(rePipHeight, View.MeasureSpec.EXACTLY);
                overlayView.measure(widthSpec, heightSpec);
                overlayView.layout(0, 0, rePipWidth, rePipHeight);
                
                Logger.info("PlayerLayoutContainer ✅ 边框View强制测量和布局完成（使用正确尺寸）: " + overlayView.getWidth() + "x" + overlayView.getHeight());
            } else {
                Logger.warn("PlayerLayoutContainer ⚠️ 无法获取有效尺寸，边框View可能不可见");
            }
            
            // Without forceVisible the container's visibility is not changed here, so the border
            // may be built inside a hidden container.
            if (forceVisible) {
                this.rightContainer.setVisibility(View.VISIBLE);
                Logger.info("PlayerLayoutContainer ✅ 强制设置容器为VISIBLE");
            } else {
                Logger.info("PlayerLayoutContainer 🔧 保持当前可见性状态: " + visibilityName(this.rightContainer.getVisibility()));
            }
            
            Logger.info("PlayerLayoutContainer ✅ 成功创建边框overlay（黑色背景=" + createBlackBackground + "，圆角=" + radius + "px，边框=" + borderWidth + "dp，强制可见=" + forceVisible + "）");
        } catch (final Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 添加白色边框失败: " + e.getMessage());
        }
    }

    /**
     * 显示大窗中的TextureView：设为可见、不透明、Z=10 并置前，然后刷新容器并确保其可见。
     */
    public final void showTextureView() {
        final View textureView = findTextureView(this.leftContainer);
        if (textureView != null) {
            // 确保TextureView可见
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(1.0f);
            
            // 提升到前景，确保在背景层之上
            textureView.setZ(10.0f);
            textureView.bringToFront();
            
            // 强制刷新TextureView
            textureView.requestLayout();
            textureView.invalidate();
            
            Logger.info("PlayerLayoutContainer ✅ TextureView已调整: visibility=VISIBLE, alpha=1.0, Z=10.0");
        } else {
            Logger.warn("PlayerLayoutContainer ⚠️ 未找到TextureView，无法显示视频");
        }
        
        this.leftContainer.requestLayout();
        this.leftContainer.invalidate();
        
        // 确保容器可见
        if (this.leftContainer.getVisibility() != View.VISIBLE) {
            this.leftContainer.setVisibility(View.VISIBLE);
        }
        this.leftContainer.setAlpha(1.0f);
    }

    /**
     * 取消正在运行的布局动画 layoutAnimator。
     */
    public final void cancelAnimator() {
        // Only a running animator is cancelled. A finished or never-started one is left as is.
        if (this.layoutAnimator != null && this.layoutAnimator.isRunning()) {
            this.layoutAnimator.cancel();
        }
    }
    
    /**
     * 显示大窗视频视图，并通过 leftContainer.post() 异步执行 showTextureView()。
     */
    public final void showTextureViewAsync() {
        showVideoViews(this.leftContainer);
        
        // post defers showTextureView to a later turn of the UI thread's message queue, after this
        // call returns.
        this.leftContainer.post(() -> {
            showTextureView();
        });
    }
    
    /**
     * 取消待执行的SINGLE模式验证任务（animationRunnable）和全屏重置任务（fullScreenTask）。
     */
    public final void cancelDeferredTasks() {
        if (this.animationRunnable != null) {
            removeCallbacks(this.animationRunnable);
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] 取消待执行的SINGLE模式验证任务");
            // Fields are cleared after removal, so a second call does nothing.
            this.animationRunnable = null;
        }
        if (this.fullScreenTask != null) {
            removeCallbacks(this.fullScreenTask);
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] 取消待执行的全屏重置任务");
            this.fullScreenTask = null;
        }
    }

    /**
     * 刷新小窗：按显示标志设置容器可见性，并确保小窗头像已添加、尺寸正确、位于黑色背景与边框之间。
     */
    public final void refreshSmallWindow() {
        Logger.info("PlayerLayoutContainer 🔍 容器当前可见性: " + visibilityName(rightContainer.getVisibility())
                + ", 小窗显示标志: " + smallWindowShown);
        // When the small window is not yet shown, the container's visibility is left untouched
        // rather than hidden.
        if (smallWindowShown) {
            if (rightContainer.getVisibility() != View.VISIBLE) {
                rightContainer.setVisibility(View.VISIBLE);
            }
            rightContainer.setAlpha(1.0f);
            Logger.info("PlayerLayoutContainer ✅ 小窗已显示，设置容器可见");
        } else {
            Logger.info("PlayerLayoutContainer ⏳ 小窗未显示（等待首帧事件），保持容器当前状态");
        }
        if (smallAvatar != null) {
            FrameLayout.LayoutParams smallLp = (FrameLayout.LayoutParams) smallAvatar.getLayoutParams();
            if (smallLp != null && (smallLp.width <= 0 || smallLp.height <= 0)) {
                // 头像边长取小窗宽度的 0.6 倍，无效时使用默认值
                int size = (int) (pipWidth * 0.6f);
                if (size <= 0) {
                    size = dpToPx(109);
                }
                smallLp.width = size;
                smallLp.height = size;
                smallLp.gravity = Gravity.CENTER;
                smallAvatar.setLayoutParams(smallLp);
            }
            if (smallAvatar.getDrawable() == null) {
                if (rightAvatarUrl != null && !rightAvatarUrl.isEmpty()) {
                    loadAvatar(smallAvatar, rightAvatarUrl, rightName, false);
                } else {
                    String name = (rightName != null && !rightName.isEmpty()) ? rightName : "用户";
                    // Because & binds tighter than |, this is (hash & 0xFFFFFF) | 0xFF000000. That
                    // is the same colour the large window builds byte by byte, so one name gives
                    // one colour in both windows.
                    int color = name.hashCode() & 0xFFFFFF | 0xFF000000;
                    if (color == Color.BLACK) {
                        color = 0xFF666666;
                    }
                    smallAvatar.setBackgroundColor(color);
                    Logger.info("PlayerLayoutContainer 🔥 post回调：设置小窗口默认头像颜色: " + Integer.toHexString(color));
                }
            } else {
                smallAvatar.setBackgroundColor(Color.TRANSPARENT);
            }
            if (smallAvatar.getParent() == null) {
                // 插入到黑色背景层之后；没有背景层时插入到最底层
                int insertIndex = 0;
                for (int i = 0; i < rightContainer.getChildCount(); i++) {
                    Object tag = rightContainer.getChildAt(i).getTag();
                    if (tag != null && "black_background".equals(tag)) {
                        insertIndex = i + 1;
                        break;
                    }
                }
                // Only reached with null params. Params that were present were already sized
                // above.
                if (smallLp == null) {
                    smallLp = new FrameLayout.LayoutParams(dpToPx(109), dpToPx(109));
                }
                smallLp.gravity = Gravity.CENTER;
                rightContainer.addView(smallAvatar, insertIndex, smallLp);
                Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像不在容器中，重新添加到索引: " + insertIndex);
            }
            int avatarIndex = rightContainer.indexOfChild(smallAvatar);
            int backgroundIndex = -1;
            int borderIndex = -1;
            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                Object tag = rightContainer.getChildAt(i).getTag();
                if (tag != null && "black_background".equals(tag)) {
                    backgroundIndex = i;
                } else if (tag != null && "border_overlay".equals(tag)) {
                    borderIndex = i;
                }
            }
            // Reorders only when both the black background and the border are present. When the
            // avatar sits above the border, e.g. [background, border, avatar], removing it leaves
            // the border at its old index 1. Inserting there gives [background, avatar, border].
            if (backgroundIndex >= 0 && borderIndex >= 0 && avatarIndex >= 0
                    && (avatarIndex < backgroundIndex || avatarIndex > borderIndex)) {
                rightContainer.removeView(smallAvatar);
                rightContainer.addView(smallAvatar, borderIndex);
                Logger.info("PlayerLayoutContainer 🔧 调整头像层级到索引: " + rightContainer.indexOfChild(smallAvatar));
            }
            smallAvatar.setVisibility(View.VISIBLE);
            smallAvatar.setAlpha(1.0f);
            smallAvatar.requestLayout();
            smallAvatar.invalidate();
        }
        rightContainer.requestLayout();
        rightContainer.invalidate();
        Logger.info("PlayerLayoutContainer ✅ 已强制刷新小窗口视图层级，头像应位于最上层");
    }

    /**
     * 移除所有待执行的延迟任务，并记录清理数量。
     */
    public void clearPendingTasks() {
        int count = 0;
        if (deferredTask != null) {
            removeCallbacks(deferredTask);
            deferredTask = null;
            count++;
        }
        if (downgradeRunnable != null) {
            removeCallbacks(downgradeRunnable);
            downgradeRunnable = null;
            count++;
        }
        if (modeSwitchRunnable != null) {
            removeCallbacks(modeSwitchRunnable);
            modeSwitchRunnable = null;
            count++;
        }
        if (pendingTask != null) {
            removeCallbacks(pendingTask);
            pendingTask = null;
            count++;
        }
        if (dismissRunnable != null) {
            removeCallbacks(dismissRunnable);
            dismissRunnable = null;
            count++;
        }
        // The count is only used for the log. Nothing is logged when no task was pending.
        if (count > 0) {
            Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理 " + count + " 个pending任务");
        }
    }

    /**
     * 显示小窗中的TextureView；存在边框时让TextureView位于边框之下（Z=5，边框Z=10）。
     * 容器中找不到时通过 VideoViewManager 获取私聊模式的TextureView。
     */
    public final void showSmallWindowTextureView() {
        View textureView = findTextureView(rightContainer);
        View borderView = null;
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && "border_overlay".equals(tag)) {
                borderView = child;
                break;
            }
        }
        if (textureView != null) {
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(1.0f);
            if (borderView != null) {
                ViewParent parent = textureView.getParent();
                if (parent == rightContainer) {
                    int textureIndex = rightContainer.indexOfChild(textureView);
                    int borderIndex = rightContainer.indexOfChild(borderView);
                    // Only reorders when the TextureView is a direct child that comes before the
                    // border. It is then moved to the last index.
                    if (textureIndex >= 0 && textureIndex < borderIndex) {
                        rightContainer.removeView(textureView);
                        rightContainer.addView(textureView);
                        Logger.info("PlayerLayoutContainer 🔧 调整TextureView顺序，确保在边框之后（索引: "
                                + rightContainer.indexOfChild(textureView) + "）");
                    }
                } else {
                    Logger.info("PlayerLayoutContainer 🔧 TextureView在嵌套容器中，不调整顺序，只设置Z值");
                }
                // Z decides drawing order over child order. With Z 5 against the border's 10, the
                // border is drawn over the video even after the video was moved to the end of the
                // child list above.
                textureView.setZ(5.0f);
                borderView.setZ(10.0f);
                Logger.info("PlayerLayoutContainer ✅ TextureView已调整: visibility=VISIBLE, alpha=1.0, Z=5.0 (边框Z=10.0，透明)");
            } else {
                // With no border, the video takes Z 10 and the front position inside whatever
                // parent holds it.
                textureView.setZ(10.0f);
                ViewParent parent = textureView.getParent();
                if (parent == rightContainer) {
                    textureView.bringToFront();
                } else if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).bringChildToFront(textureView);
                }
                Logger.info("PlayerLayoutContainer ✅ TextureView已显示: visibility=VISIBLE, alpha=1.0, Z=10.0");
            }
            textureView.requestLayout();
            textureView.invalidate();
            rightContainer.requestLayout();
            rightContainer.invalidate();
            // Returning here skips the VideoViewManager fallback, which only serves a TextureView
            // not found in the container.
            return;
        }
        Logger.warn("PlayerLayoutContainer ⚠️ 未找到TextureView，尝试通过VideoViewManager获取");
        try {
            VideoViewManager manager = VideoViewManager.getInstance();
            if (manager != null) {
                View managedView = manager.getTextureView(PlayMode.PRIVATE_CHAT);
                if (managedView != null) {
                    Logger.info("PlayerLayoutContainer ✅ 通过VideoViewManager找到TextureView");
                    managedView.setVisibility(View.VISIBLE);
                    managedView.setAlpha(1.0f);
                    managedView.setZ(5.0f);
                    // The border is raised only if one was found. The managed view gets Z 5 either
                    // way.
                    if (borderView != null) {
                        borderView.setZ(10.0f);
                    }
                    managedView.requestLayout();
                    managedView.invalidate();
                    rightContainer.requestLayout();
                    rightContainer.invalidate();
                    return;
                }
                Logger.warn("PlayerLayoutContainer ⚠️ VideoViewManager中也未找到TextureView");
            }
        } catch (final Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 通过VideoViewManager获取TextureView时异常: " + e.getMessage());
        }
    }
    // endregion

}
