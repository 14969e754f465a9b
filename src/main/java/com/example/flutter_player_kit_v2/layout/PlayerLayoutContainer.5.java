package com.example.flutter_player_kit_v2.layout;

import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import logging.Logger;
import privatechat.ChannelManager;
import privatechat.PrivateChatManager;

/**
 * Holds a left and a right video container, each with an avatar image, and wires their sizing,
 * animation updates and touch handling.
 */
public class PlayerLayoutContainer extends FrameLayout {

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;

    public ImageView largeAvatar;
    public ImageView smallAvatar;

    public String label;

    /**
     * Swaps which window reports the private chat video flag in isPrivateChatVisible.
     */
    public boolean chatVisible = false;

    /**
     * Width of the small window in pixels. setupSmallAvatar truncates it to an int and takes 60%
     * of it, so 0 gives a zero-size avatar.
     */
    public double pipWidth = 0.0;

    public boolean layoutPending = false;

    /**
     * 检查私聊视频可见性状态
     * 统一处理大小窗口的视频可见性判断逻辑
     * 
     * @param isLargeWindow true=大窗口, false=小窗口
     * @return 视频是否可见
     */
    public final boolean isPrivateChatVisible(boolean isLargeWindow) {
        
        boolean privateChatVideoEnabled;

        boolean channelVideoEnabled;

        try {
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            // With no manager, or on any exception below, the window counts as not visible, so the
            // avatar shows.
            if (privateChatManager == null) {
                Logger.warn("PlayerLayoutContainer ⚠️ PrivateChatManager为空，默认显示头像");
                return false;
            }
            // 检查私聊摄像头可见性
            privateChatVideoEnabled = privateChatManager.getRemoteVideoEnabled();

            // 检查频道视频可见性，无频道时默认可见
            ChannelManager channelManager = privateChatManager.getChannelManager();
            // Without a channel manager the channel side counts as visible.
            channelVideoEnabled = channelManager != null ? channelManager.getAudioEnabled() : true;
        }catch (Exception e){
            Logger.error("PlayerLayoutContainer ❌ 检查私聊视频可见性失败: " + e.getMessage());

            return false;

        }

        // 根据窗口类型判断
        boolean visible = chatVisible;
        // The large window with chatVisible false, or the small window with chatVisible true,
        // follows the private chat flag. The other window follows the channel flag.
        if (isLargeWindow ? !visible : visible) {
            return privateChatVideoEnabled;
        }
        return channelVideoEnabled;
    }

    public final void setupAvatarPosition() {
        try {
            // The small avatar is set first. If it throws, the large avatar is skipped, because
            // both calls share one try block.
            setupSmallAvatar();
            setupLargeAvatar();

            Logger.info("PlayerLayoutContainer 🎨 头像定位设置完成");

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 设置头像定位异常: " + e.getMessage());
        }
    }

    public final void runRefreshLayout() {
        refreshLayout();
    }

    /**
     * 应用头像样式 (无padding，圆形裁剪)
     */
    public final void applyAvatarStyle(ImageView avatarImageView, boolean isLargeWindow) {
        try {
            // 设置无padding
            avatarImageView.setPadding(0, 0, 0, 0);

            // 设置圆形裁剪
            avatarImageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The oval is read from the view's current size whenever the outline is
                    // rebuilt. It is a circle only while width equals height, which the setup
                    // methods keep.
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            // Without this the outline only affects shadows, and the image is not clipped.
            avatarImageView.setClipToOutline(true);
            
            String windowType = isLargeWindow ? "大窗口" : "小窗口";
            Logger.info("PlayerLayoutContainer 🎨 应用" + windowType + "头像样式：无padding，圆形裁剪");

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 设置头像样式异常: " + e.getMessage());
        }
    }

    public final void onLeftWidthUpdate(ValueAnimator animator) {
        ViewGroup.LayoutParams layoutParams = leftContainer.getLayoutParams();
        // The animator must produce Integer values, as ofInt does. Any other type throws
        // ClassCastException here.
        layoutParams.width = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(layoutParams);
        Logger.debug("PlayerLayoutContainer 🎬 左侧容器动画进度 - 宽度: " + layoutParams.width);
    }

    /**
     * 设置大窗口头像位置 - 简单居中显示
     */
    public final void setupLargeAvatar() {
        if (largeAvatar == null) return;

        // 大窗口头像尺寸，120dp
        int avatarSizePx = dpToPx(120.0);

        // These are FrameLayout params, so gravity only applies while the avatar's parent is a
        // FrameLayout.
        LayoutParams params = new LayoutParams(avatarSizePx, avatarSizePx);
        params.gravity = Gravity.CENTER; // 简单居中

        largeAvatar.setLayoutParams(params);

        Logger.info("PlayerLayoutContainer 🎨 大窗口头像设置: 尺寸=" + avatarSizePx + "px, 位置=居中");
    }

    public final void onLeftHeightUpdate(ValueAnimator animator) {
        ViewGroup.LayoutParams layoutParams = leftContainer.getLayoutParams();
        layoutParams.height = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(layoutParams);
    }

    /**
     * 设置大窗口点击隐藏UI功能
     * 点击大窗口时切换UI的显示状态
     */
    public final void setupLargeWindowClick() {
        if (leftContainer == null){

            Logger.error("PlayerLayoutContainer mLeftVideoContainer is null, cannot setup click to hide");

            return;
        }

        Logger.info("PlayerLayoutContainer 🎯 设置大窗口点击隐藏UI功能");

        // This replaces any click listener already set on the left container.
        leftContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("PlayerLayoutContainer 🎯 大窗口被点击，触发UI隐藏/显示切换");

                applyPKLayoutNow(PlayerLayoutContainer.this);
            }
        });
    }

    /**
     * 右侧容器宽度动画，同时保持其右边缘贴靠在给定位置
     */
    public final void onRightWidthUpdate(int rightEdge, ValueAnimator animator) {
        int width = (Integer) animator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = rightContainer.getLayoutParams();
        layoutParams.width = width;
        rightContainer.setLayoutParams(layoutParams);
        // Keeps the right edge fixed while the width animates. For example, rightEdge 1080 and
        // width 300 give x = 780.
        int x = rightEdge - width;
        rightContainer.setX(x);
        Logger.debug("PlayerLayoutContainer 🎬 右侧容器动画进度 - 宽度: " + width + ", X位置: " + x);
    }

    /**
     * 设置小窗口头像位置 - 简单居中显示
     */
    public final void setupSmallAvatar() {
        if (smallAvatar == null) return;

        // 小窗口头像尺寸，为小窗口宽度的60%
        int avatarSize = (int)((int)pipWidth * 0.6f);

        LayoutParams params = new LayoutParams(avatarSize, avatarSize);
        params.gravity = Gravity.CENTER; // 简单居中

        smallAvatar.setLayoutParams(params);

        Logger.info("PlayerLayoutContainer 🎨 小窗口头像设置: 尺寸=" + avatarSize + "px, 位置=居中");
    }

    public final void onLeftWidthUpdateQuiet(ValueAnimator animator) {
        ViewGroup.LayoutParams layoutParams = leftContainer.getLayoutParams();
        layoutParams.width = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(layoutParams);
    }

    /**
     * 处理小窗口点击交换功能
     */
    public final void setupSmallWindowSwap() {
        if (rightContainer == null){

            Logger.error("PlayerLayoutContainer mRightVideoContainer is null, cannot setup click to swap");

            return;
        }

        // 小窗口的点击交换功能已集成到拖动处理中，这里不单独设置监听器

        Logger.info("PlayerLayoutContainer 🔄 小窗口点击交换功能已集成到拖动处理中，无需重复设置TouchListener");
    }

    public final void onLeftHeightUpdateSecondary(ValueAnimator animator) {
        ViewGroup.LayoutParams layoutParams = leftContainer.getLayoutParams();
        layoutParams.height = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(layoutParams);
    }

    /**
     * 设置小窗口拖动功能
     */
    public final void setupSmallWindowDrag() {
        if (rightContainer == null){
            Logger.error("PlayerLayoutContainer mRightVideoContainer is null, cannot setup dragging");
            return;
        }

        Logger.info("PlayerLayoutContainer 🎯 设置小窗口拖动功能");

        // The handler's return value is passed back unchanged, so it decides whether the touch is
        // consumed. That in turn decides whether later events in the gesture arrive.
        rightContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleSmallWindowTouch(PlayerLayoutContainer.this, v, event);
            }
        });

    }

    /**
     * 校验左右容器尺寸，不符合时强制修复并重新布局，随后输出实际位置
     */
    public final void fixContainerSizes(int width, int height) {
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        boolean needsRelayout = false;
        // Both containers are forced to the same width and height.
        if (leftParams.width != width || leftParams.height != height) {
            Logger.warn("PKV2-LAYOUT: 🔧 左侧容器尺寸异常，强制修复: "
                    + leftParams.width + "x" + leftParams.height + " -> " + width + "x" + height);
            leftParams.width = width;
            leftParams.height = height;
            leftContainer.setLayoutParams(leftParams);
            needsRelayout = true;
        }
        if (rightParams.width != width || rightParams.height != height) {
            Logger.warn("PKV2-LAYOUT: 🔧 右侧容器尺寸异常，强制修复: "
                    + rightParams.width + "x" + rightParams.height + " -> " + width + "x" + height);
            rightParams.width = width;
            rightParams.height = height;
            rightContainer.setLayoutParams(rightParams);
            needsRelayout = true;
        }
        if (needsRelayout) {
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();
            Logger.info("PKV2-LAYOUT: 🔧 容器尺寸已修复并触发重新布局");
        }
        // requestLayout only schedules a pass. The positions and sizes logged below still reflect
        // the previous layout.
        Logger.info("PKV2-LAYOUT: 🔍 布局应用完成后的实际位置验证:");
        Logger.info("PKV2-LAYOUT:   左侧容器实际位置: " + (int) leftContainer.getX() + "," + (int) leftContainer.getY()
                + " " + leftContainer.getWidth() + "x" + leftContainer.getHeight() + "px");
        Logger.info("PKV2-LAYOUT:   右侧容器实际位置: " + (int) rightContainer.getX() + "," + (int) rightContainer.getY()
                + " " + rightContainer.getWidth() + "x" + rightContainer.getHeight() + "px");
        Logger.info("PKV2-LAYOUT:   左侧容器可见性: " + leftContainer.getVisibility());
        Logger.info("PKV2-LAYOUT:   右侧容器可见性: " + rightContainer.getVisibility());
    }

}
