package com.example.flutter_player_kit_v2.layout;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import player.PlayerManager;

import logging.Logger;

/**
 * 播放器布局容器：单人、PK双人与私聊画中画布局
 */
public class PlayerLayoutContainer extends FrameLayout {
    public static PlayerLayoutContainer instance;

    /**
     * 布局模式
     */
    public enum LayoutMode {
        SINGLE,     // 单人全屏
        PK_DUAL,    // PK双人模式
        PRIVATE_CHAT; // 私聊画中画模式

        // 返回所有布局模式
        public static LayoutMode[] allModes() {
            // A new array is returned on each call, in declaration order.
            return new LayoutMode[] { SINGLE, PK_DUAL, PRIVATE_CHAT };
        }
    }

    public FrameLayout leftContainer;   // 左侧主容器
    public FrameLayout rightContainer;  // 右侧容器 / 私聊小窗口

    public ImageView leftAvatar;
    public ImageView rightAvatar;
    public ImageView coverImage;
    public TextView leftName;
    public TextView rightName;

    // 当前头像信息
    public String leftNameText;
    public String leftAvatarUrl;
    public String rightNameText; // 右侧用户名
    public String rightAvatarUrl;
    public int leftWidth;
    public int leftHeight;
    public int rightWidth;
    public int rightHeight;

    public LayoutMode layoutMode = LayoutMode.SINGLE;

    public boolean animating = false;

    // PK布局参数（dp）
    public double pkTop = 0.0;
    public double pkHeight = 0.0;
    public boolean hasPkParams = false;

    // 私聊画中画参数（px）
    public double pipWidth = 0.0;
    public double pipHeight = 0.0;
    public double panelTop = 0.0;
    public double aspectRatio = 0.0; // 小窗口距右边缘的距离
    public boolean hasPrivateChatParams = false;
    /**
     * These flags are volatile, so writes are visible across threads without locking. The other
     * fields have no such guarantee.
     */
    public volatile boolean smallWindowAllowed = false;
    public volatile boolean isPrivateChatActive = false;
    public volatile boolean isWaitingForSEIData = false;
    public long privateChatActivatedTime = 0L;

    // 小窗口拖动状态：是否在拖动、触摸起点（全局坐标）和小窗口起始位置
    public boolean layoutScheduled = false;
    public float savedAlpha = 0.0F;
    public float leftAlpha = 0.0F;
    public float lastPipX = 0.0F;
    public float dragStartY = 0.0F;

    // 待处理的模式切换
    public LayoutMode pendingMode = null;
    public boolean borderVisible = false;

    // 用户拖动后保存的小窗口位置
    public boolean userDragged = false;
    public float dragX = -1.0F;
    public float dragY = -1.0F;

    public Runnable pendingRunnable = null;

    /**
     * 设置头像和用户名信息
     */
    public void setAvatarInfo(String leftName, String leftAvatarUrl,
                             String rightName, String rightAvatarUrl,
                             int leftWidth, int leftHeight, int rightWidth, int rightHeight) {
        Logger.info("PlayerLayoutContainer 🔧 设置头像信息 - 左侧: " + leftName + " (" + leftAvatarUrl + " " + leftWidth + "x" + leftHeight + "px), 右侧: " + rightName + " (" + rightAvatarUrl + " " + rightWidth + "x" + rightHeight + "px)");
        
        try {
            this.leftNameText = leftName;
            this.leftAvatarUrl = leftAvatarUrl;
            this.rightNameText = rightName;
            this.rightAvatarUrl = rightAvatarUrl;
            this.leftWidth = leftWidth;
            this.leftHeight = leftHeight;
            this.rightWidth = rightWidth;
            this.rightHeight = rightHeight;

            // 设置文字内容
            if (this.leftName != null && leftName != null) {
                this.leftName.setText(leftName);
                Logger.info("PlayerLayoutContainer 🔤 设置左侧文字内容: ".concat(leftName));
            }
            if (this.rightName != null && rightName != null) {
                this.rightName.setText(rightName);
                Logger.info("PlayerLayoutContainer 🔤 设置右侧文字内容: ".concat(rightName));
            }
            
            // 空字符串按 null 处理
            String finalLeftName = (leftName != null && !leftName.isEmpty()) ? leftName : null;
            String finalLeftAvatarUrl = (leftAvatarUrl != null && !leftAvatarUrl.isEmpty()) ? leftAvatarUrl : null;
            String finalRightName = (rightName != null && !rightName.isEmpty()) ? rightName : null;
            String finalRightAvatarUrl = (rightAvatarUrl != null && !rightAvatarUrl.isEmpty()) ? rightAvatarUrl : null;
            
            // 强制初始化左右两侧头像视图
            forceInitAvatarView("left", finalLeftName, finalLeftAvatarUrl, leftWidth, leftHeight);
            forceInitAvatarView("right", finalRightName, finalRightAvatarUrl, rightWidth, rightHeight);
            
            Logger.info("PlayerLayoutContainer 🔥 已强制初始化左右两侧头像视图 - 左侧: " + finalLeftName + ", 右侧: " + finalRightName);
            
            // initAvatar is posted to the view's message queue. It runs after this method and both
            // forceInitAvatarView calls return.
            post(() -> initAvatar());
            
            Logger.info("PlayerLayoutContainer ✅ 头像信息设置完成 - 使用Flutter传入的尺寸参数");
            
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 设置头像信息失败: " + e.getMessage());
        }
    }

    /**
     * 小窗口拖动和点击处理
     */
    public final boolean onDragTouch(View view, MotionEvent event) {
        // getAction() carries the pointer index for secondary pointers, so second-finger down and
        // up events fall to the default case and return false.
        final int action = event.getAction();
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 记录触摸点（全局坐标）和小窗口当前位置
                layoutScheduled = true;
                // The start point is stored in raw screen coordinates (savedAlpha, leftAlpha)
                // because the view moves under the finger. Coordinates relative to the view would
                // shift with every setX/setY call. lastPipX and dragStartY hold the view's
                // position at touch-down.
                savedAlpha = event.getRawX();
                leftAlpha = event.getRawY();
                lastPipX = view.getX();
                dragStartY = view.getY();
                Logger.debug("PlayerLayoutContainer 🎯 小窗口触摸开始 - X: " + savedAlpha + ", Y: " + leftAlpha);
                return true;

            case MotionEvent.ACTION_MOVE: {
                // A move with no prior ACTION_DOWN is refused, so stale start values from an
                // earlier gesture are never applied.
                if (!layoutScheduled) return false;  
                float currentRawX = event.getRawX();
                float currentRawY = event.getRawY();
                // 计算位移
                float deltaX = currentRawX - savedAlpha;
                float deltaY = currentRawY - leftAlpha;
                float newX = lastPipX + deltaX;
                float newY = dragStartY + deltaY;
                // 限制在允许的边界内
                newX = clampSmallWindowX(newX);
                newY = clampSmallWindowY(newY);
                view.setX(newX);
                view.setY(newY);
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!layoutScheduled) return false;
                float rawDx = Math.abs(event.getRawX() - savedAlpha);
                float rawDy = Math.abs(event.getRawY() - leftAlpha);
                
                // 位移很小时视为点击
                if (rawDx < 10 && rawDy < 10) {
                    Logger.info("PlayerLayoutContainer 🎯 小窗口点击事件");
                    onSmallWindowClicked();
                } else {
                    Logger.info("PlayerLayoutContainer 🎯 小窗口拖动结束 - 最终位置: (" + view.getX() + ", " + view.getY() + ")");
                    // 标记用户已拖动，后续使用保存的位置
                    userDragged = true;
                    // dragX and dragY stay -1 until the first drag ends. After that they hold the
                    // last dropped position.
                    dragX = view.getX();
                    dragY = view.getY();
                    Logger.info("PKV2-FIX: [PrivateChat] 用户拖动小窗，保存位置: (" + dragX + "," + dragY + ")，后续将使用此位置");
                }
                
                // 重置拖动状态
                layoutScheduled = false;
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * 设置PK布局参数（dp）
     */
    public void setPKLayoutParams(double pkTop, double pkHeight) {
        Logger.info("PlayerLayoutContainer setPKLayoutParams - top: " + pkTop + "dp, height: " + pkHeight + "dp");
        this.pkTop = pkTop;
        this.pkHeight = pkHeight;
        // Only a positive height marks the PK parameters as present. A top of 0 is accepted.
        this.hasPkParams = pkHeight > 0.0;
        if (layoutMode == LayoutMode.PK_DUAL && !animating) {
            float currentY = leftContainer.getY();
            int targetY = dpToPx(pkTop);
            Logger.info("PlayerLayoutContainer 🔥 setPKLayoutParams时检查 - 当前Y: " + currentY + ", 目标Y: " + targetY + "px");
            // The layout is applied at once only if the left container already sits at or below
            // the target Y. While it is still above, in its preset state, nothing is applied here.
            // Nothing is applied during an animation either.
            if (currentY >= targetY) {
                Logger.info("PlayerLayoutContainer Y位置已在PK位置，立即应用布局参数");
                applyPkLayout();
                return;
            }
            Logger.info("PlayerLayoutContainer 🔥 检测到预配置状态（Y=" + currentY + "），跳过立即应用布局");
        }
    }

    /*
     * 隐藏容器中的视频渲染视图，让Flutter层封面显示出来
     */
    public final void hideVideoViews(ViewGroup container) {
        // Any container other than leftContainer is labelled as the right one, including nested
        // groups.
        String containerName = (container == leftContainer) ? "左侧" : "右侧";
        Logger.info("PlayerLayoutContainer 🔥🚫 开始隐藏" + containerName + "容器中的视频视图");
        
        try {
            int hiddenCount = 0;
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                // Matching is by a substring of the simple class name, so any class whose name
                // contains one of these words is hidden.
                String viewClassName = child.getClass().getSimpleName();
                
                // 找到并隐藏所有视频渲染视图
                if (viewClassName.contains("TextureView") || 
                    viewClassName.contains("SurfaceView") || 
                    viewClassName.contains("VideoView") || 
                    viewClassName.contains("RenderView")) {
                    
                    Logger.info("PlayerLayoutContainer 🔥 隐藏视频渲染视图: " + viewClassName + " (之前可见: " + (child.getVisibility() == VISIBLE) + ")");

                    if (child instanceof TextureView) {
                        TextureView textureView = (TextureView) child;
                        try {
                            textureView.setAlpha(0f);
                            textureView.setVisibility(View.INVISIBLE);
                            // Alpha, visibility, Z and child order are all lowered so the other
                            // children draw above this view.
                            textureView.setZ(0f);
                            
                            // 移到容器最底层
                            ViewGroup parent = container;
                            // Removing the child at index i and re-adding it at index 0 shifts
                            // only the earlier siblings up by one. The loop's next index is
                            // therefore still the original next child, so no child is skipped or
                            // visited twice.
                            parent.removeView(textureView);
                            parent.addView(textureView, 0);
                            
                            Logger.info("PlayerLayoutContainer 🔥 已隐藏TextureView并移到底层，Flutter层封面将显示在上方");
                        } catch (Exception e) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 处理TextureView时出错: " + e.getMessage());
                            // 出错时仅隐藏
                            child.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        child.setVisibility(View.INVISIBLE);
                    }
                    
                    hiddenCount++;
                } else if (child instanceof ViewGroup) {
                    // 递归处理子容器
                    hideVideoViews((ViewGroup) child);
                }
            }
            Logger.info("PlayerLayoutContainer 🔥🚫 " + containerName + "容器隐藏完成 - 共隐藏了" + hiddenCount + "个视频视图");
            Logger.info("PlayerLayoutContainer 🔥 提示：Flutter层封面应立即显示，避免白屏（容器为透明，依赖Flutter层背景）");
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 隐藏TextureView失败: " + e.getMessage());
        }
    }

    /*
     * 设置私聊画中画布局参数（px）
     */
    public void setPrivateChatLayoutParams(double pipWidth, double pipHeight, double panelTop, double aspectRatio) {
        Logger.info("PlayerLayoutContainer setPrivateChatLayoutParams - smallW: " + pipWidth + "px, smallH: " + pipHeight + "px, rightViewTop: " + panelTop + "px, rightViewPos: " + aspectRatio + "px");
        Logger.info("PlayerLayoutContainer 当前模式: " + layoutMode + ", 动画中: " + animating + ", 容器尺寸: " + getWidth() + "x" + getHeight());
        
        // 无效值按 0 处理
        this.pipWidth = pipWidth > 0 ? pipWidth : 0.0;
        this.pipHeight = pipHeight > 0 ? pipHeight : 0.0;
        this.panelTop = panelTop > 0 ? panelTop : 0.0;
        this.aspectRatio = aspectRatio > 0 ? aspectRatio : 0.0;
        // This is set even when every value was clamped to 0, so it means parameters were
        // received, not that they are usable.
        this.hasPrivateChatParams = true;
        
        if (pipWidth > 0 && pipHeight > 0) {
            Logger.info("PlayerLayoutContainer 🛡️ 激活私聊模式保护");
            this.isPrivateChatActive = true;
            // Wall-clock time in milliseconds.
            this.privateChatActivatedTime = System.currentTimeMillis();
            this.isWaitingForSEIData = false;
            this.smallWindowAllowed = true;
            Logger.info("PlayerLayoutContainer ✅ 小窗口参数有效，允许显示标志已设置");
            
            // 预设小窗口初始位置
            if (rightContainer != null) {
                int screenWidth = getWidth();
                // getWidth() is 0 before the first layout pass, so the display width stands in.
                if (screenWidth <= 0) {
                    // 容器宽度为0时使用屏幕宽度
                    screenWidth = getResources().getDisplayMetrics().widthPixels;
                    Logger.info("PlayerLayoutContainer 📐 容器宽度为0，使用屏幕宽度: " + screenWidth);
                }
                
                // The window is aligned to the right edge minus the gap. For example, width 1080,
                // pipWidth 300 and gap 30 give x = 750.
                float initialX = (float) screenWidth - (float) pipWidth - (float) aspectRatio;
                float initialY = (float) panelTop;
                
                rightContainer.setX(initialX);
                rightContainer.setY(initialY);
                Logger.info("PlayerLayoutContainer 📐 预设小窗口位置: (" + initialX + "," + initialY + ")");
            }
        }
        
        Logger.info("PlayerLayoutContainer 参数已保存，hasPrivateChatParams=" + hasPrivateChatParams + ", isPrivateChatActive=" + isPrivateChatActive);
        
        // 执行待处理的私聊模式切换
        if (pendingMode == LayoutMode.PRIVATE_CHAT && pipWidth > 0 && pipHeight > 0) {
            Logger.info("PlayerLayoutContainer 🎯 参数已设置，执行待处理的私聊模式切换");
            LayoutMode pendingMode = this.pendingMode;
            boolean pendingBorder = this.borderVisible;
            
            // 清理状态并执行切换
            this.pendingMode = null;
            this.borderVisible = false;
            switchToMode(pendingMode, pendingBorder);
            return;
        }
        
        // Valid sizes outside private-chat mode switch the layout only when the play mode is 7 or
        // 8. Otherwise only the four size fields are zeroed. hasPrivateChatParams,
        // isPrivateChatActive and smallWindowAllowed keep the values set above.
        if (layoutMode != LayoutMode.PRIVATE_CHAT && pipWidth > 0 && pipHeight > 0) {
            // 检查当前播放模式，确实是私聊才切换
            int currentMode;
            PlayerManager mgr2 = PlayerManager.getInstance();
            if (mgr2 != null) {
                currentMode = mgr2.getCurrentPlayMode();
            } else {
                // A missing PlayerManager counts as mode 0, which goes to the clearing branch.
                currentMode = 0;
            }
            
            if (currentMode == 7 || currentMode == 8) {
                Logger.warn("PlayerLayoutContainer 🔄 检测到有效私聊参数且playMode=" + currentMode + "，切换到私聊模式");
                switchToMode(LayoutMode.PRIVATE_CHAT, false);
                return;
            }
            Logger.warn("PlayerLayoutContainer ⚠️ 检测到有效私聊参数但playMode=" + currentMode + "不是私聊模式，清除参数避免污染直播房间");
            this.pipWidth = 0.0;
            this.pipHeight = 0.0;
            this.panelTop = 0.0;
            this.aspectRatio = 0.0;
        }
        
        // 如果当前已经是私聊模式，立即应用布局
        if (layoutMode == LayoutMode.PRIVATE_CHAT && !animating) {
            Logger.info("PlayerLayoutContainer 当前为私聊模式且无动画，立即应用布局");
            // GONE becomes INVISIBLE: the window takes part in layout again but is not drawn yet.
            if (rightContainer != null && rightContainer.getVisibility() == View.GONE && this.pipWidth > 0 && this.pipHeight > 0) {
                Logger.info("PlayerLayoutContainer 🔧 小窗口之前被隐藏，现在参数有效，重新显示");
                rightContainer.setVisibility(View.INVISIBLE);
            }
            applyPrivateChatLayout();
            return;
        }
        Logger.info("PlayerLayoutContainer 暂不应用布局 - 当前模式: " + layoutMode + ", 动画中: " + animating);
    }

    /**
     * 创建左右容器、头像与文字视图
     */
    public final void initViews() {
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(false);
        setClipToPadding(false);
        Logger.info("PlayerLayoutContainer 🔧 已禁用子视图裁剪，允许小窗口超出边界显示");

        leftContainer = new FrameLayout(getContext());
        leftContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        leftContainer.setBackgroundColor(Color.TRANSPARENT);
        addView(leftContainer);

        rightContainer = new FrameLayout(getContext());
        // The container starts with zero width, full height, parked at the display width and GONE,
        // so it cannot appear at the top-left before its layout is applied.
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setBackgroundColor(Color.TRANSPARENT);
        // 初始放在屏幕外
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        rightContainer.setX(widthPixels);
        rightContainer.setY(0.0F);
        Logger.info("PKV2-I: [PrivateChat] 右侧容器初始化 - 安全位置: 屏幕外X=" + widthPixels + " (避免提前显示时从左上角闪现)");
        rightContainer.setVisibility(View.GONE);
        addView(rightContainer);

        leftAvatar = new ImageView(getContext());
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        leftAvatar.setScaleType(scaleType);
        leftAvatar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        leftAvatar.setClickable(false);
        leftAvatar.setFocusable(false);
        leftContainer.addView(leftAvatar);

        rightAvatar = new ImageView(getContext());
        rightAvatar.setScaleType(scaleType);
        rightAvatar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rightAvatar.setClickable(false);
        rightAvatar.setFocusable(false);
        rightContainer.addView(rightAvatar);

        initCoverImage();

        leftName = new TextView(getContext());
        leftName.setTextColor(Color.WHITE);
        leftName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        leftName.setGravity(Gravity.CENTER);
        leftName.setVisibility(View.GONE);
        leftName.setClickable(false);
        leftName.setFocusable(false);

        rightName = new TextView(getContext());
        rightName.setTextColor(Color.WHITE);
        rightName.setGravity(Gravity.CENTER);
        rightName.setVisibility(View.GONE);
        rightName.setClickable(false);
        rightName.setFocusable(false);
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER;
        rightName.setLayoutParams(nameParams);
        rightContainer.addView(rightName);

        addOnLayoutChangeListener((changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onContainerLayoutChange(changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

}
