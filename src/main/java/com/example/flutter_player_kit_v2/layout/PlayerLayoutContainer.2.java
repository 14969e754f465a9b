package com.example.flutter_player_kit_v2.layout;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.HashMap;
import java.util.Map;
import logging.Logger;
import app.privatechat.EventManager;
import player.PlayerManager;
import player.PrivateChatManager;
import video.VideoViewManager;

/**
 * Root view holding the main window (leftContainer) and the small window (rightContainer) plus
 * layout state. Fields are public and written from outside; the volatile flags make writes from
 * any thread visible to the UI-thread checks here.
 */
public class PlayerLayoutContainer extends FrameLayout {

    // ---------------------------------------------------------------------------
    // 布局模式枚举
    // ---------------------------------------------------------------------------

    public enum LayoutMode {
        SINGLE,           // 单人模式
        PK_DUAL,          // PK双人模式
        PRIVATE_CHAT;     // 私聊模式

        /**
         * Returns a new array on every call, so callers may change it without touching the enum.
         */
        public static LayoutMode[] allModes() {
            return new LayoutMode[]{ SINGLE, PK_DUAL, PRIVATE_CHAT };
        }
    }

    // ---------------------------------------------------------------------------
    // 静态单例
    // ---------------------------------------------------------------------------

    /** 全局单例引用 */
    public static PlayerLayoutContainer instance;

    // ---------------------------------------------------------------------------
    // 子 View
    // ---------------------------------------------------------------------------

    /** 左侧/主窗口容器 */
    public FrameLayout leftContainer;

    /** 右侧/小窗口容器 */
    public FrameLayout rightContainer;

    // ---------------------------------------------------------------------------
    // 头像视图
    // ---------------------------------------------------------------------------

    /** 左侧封面图片视图 */
    public ImageView coverImage;

    /** 右侧封面图片视图 */
    public ImageView rightAvatar;

    /** 大头像视图（显示在左侧容器中央） */
    public ImageView largeAvatar;

    /** 小头像视图（显示在右侧容器中央） */
    public ImageView smallAvatar;

    public String label;

    // ---------------------------------------------------------------------------
    // 状态字段
    // ---------------------------------------------------------------------------

    /** 当前布局模式 */
    public LayoutMode layoutMode = LayoutMode.SINGLE;

    /** 是否正在执行动画 */
    public boolean animating = false;

    /** 自定义PK模式顶部位置 */
    public double customPKTop = 0;

    /** 自定义PK模式高度 */
    public double customPKHeight = 0;

    /** 是否使用自定义PK参数 */
    public boolean hasCustomPKParams = false;

    /** 私聊小窗口宽度（像素） */
    public double pipWidth = 0;

    /** 私聊小窗口高度（像素） */
    public double pipHeight = 0;

    /** 私聊小窗口距顶部距离（像素） */
    public double panelTop = 0;

    /** 私聊小窗口距右侧边缘距离（像素） */
    public double aspectRatio = 0;

    /** 是否设置了私聊参数 */
    public boolean hasPrivateChatParams = false;

    /** 小窗口是否已显示 */
    public volatile boolean smallWindowShown = false;

    /** 小窗口是否允许显示 */
    public volatile boolean smallWindowAllowed = false;

    /** 远端视频画布是否就绪 */
    public volatile boolean isRemoteVideoCanvasReady = false;

    /** 拖拽是否激活 */
    public volatile boolean dragActive = false;

    /** 待处理的布局模式 */
    public LayoutMode pendingMode = null;

    /** 是否显示边框 */
    public boolean borderVisible = false;

    /** 延迟任务引用 */
    public Runnable delayedTask = null;

    /** 用户是否已拖拽 */
    public boolean userDragged = false;

    // ---------------------------------------------------------------------------
    // 私聊监控
    // ---------------------------------------------------------------------------

    /**
     * 监控私聊窗口位置和可见性
     */
    public final void monitorPrivateChat() {
        // The guards return silently in this order, with no log. Nothing is checked or corrected
        // unless monitoring is active, the small window is allowed, and both pip sizes are
        // positive.
        if (rightContainer == null) {
            return;
        }

        // 检查1: 监控是否激活
        if (!dragActive) {
            return;
        }

        if (!smallWindowAllowed) {
            return;
        }

        // 检查2: 小窗参数是否有效
        if (pipWidth <= 0 || pipHeight <= 0) {
            return;
        }

        // 检查3: 容器宽度有效时校验位置
        int containerWidth = getWidth();
        // Width is 0 before the first layout pass, so position checks are skipped until then. The
        // visibility and mode checks below still run.
        if (containerWidth > 0) {
            // 计算期望位置
            int expectedLeft = (int) (containerWidth - pipWidth - aspectRatio);
            int expectedTop = (int) panelTop;

            // 检查4: 实际位置是否符合期望
            ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
            // Only FrameLayout params are corrected; any other params type leaves position
            // untouched.
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;

                float actualX = rightContainer.getX();
                float actualY = rightContainer.getY();

                // A 1 px tolerance absorbs float positions against int margins, so rounding alone
                // never triggers a relayout.
                boolean positionMismatch = Math.abs(actualX - expectedLeft) > 1.0f ||
                                           Math.abs(actualY - expectedTop) > 1.0f;

                if (positionMismatch) {
                    Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到位置错误，修正中...");
                    Logger.warn("PKV2-W: [PrivateChatMonitor] 当前位置: (" + actualX + "," + actualY + "), " +
                              "期望位置: (" + expectedLeft + "," + expectedTop + ")");

                    // 重新应用位置和尺寸
                    layoutParams.width = (int) pipWidth;
                    layoutParams.height = (int) pipHeight;
                    layoutParams.leftMargin = expectedLeft;
                    layoutParams.topMargin = expectedTop;
                    // Margins are cleared and gravity is pinned to START|TOP so that
                    // leftMargin/topMargin alone place the view.
                    layoutParams.rightMargin = 0;
                    layoutParams.bottomMargin = 0;
                    layoutParams.gravity = Gravity.START | Gravity.TOP;

                    // getX/getY include translation, so translation is zeroed. Otherwise the
                    // margins would be corrected while the visible position stayed offset and the
                    // mismatch kept recurring.
                    rightContainer.setTranslationX(0f);
                    rightContainer.setTranslationY(0f);
                    rightContainer.setLayoutParams(layoutParams);
                    rightContainer.requestLayout();

                    Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 位置已修正");
                }
            }
        }

        // 检查5: 可见性是否正确（必须显示）
        if (rightContainer.getVisibility() != View.VISIBLE) {
            if (smallWindowAllowed) {
                Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到小窗被隐藏，恢复显示中...");
                // Both visibility and alpha are restored, because reset paths set GONE together
                // with alpha 0.
                rightContainer.setVisibility(View.VISIBLE);
                rightContainer.setAlpha(1.0f);
                // Reorders the window within its parent so it draws above leftContainer.
                rightContainer.bringToFront();
                Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 可见性已恢复");
            }
        }

        // 检查6: 模式是否被改变（关键检查）
        if (layoutMode != LayoutMode.PRIVATE_CHAT) {
            // 确认是私聊/私域模式（playMode 7或8）
            PlayerManager playerManager = PlayerManager.getInstance();
            // With no PlayerManager the play mode counts as 0, and layoutMode is left as it is.
            // Only play mode 7 or 8 forces the mode back to PRIVATE_CHAT.
            int playMode = (playerManager != null) ? playerManager.getCurrentPlayMode() : 0;

            if (playMode == 7 || playMode == 8) {
                // 这是私聊/私域模式，但当前模式被改变了
                Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到模式被改变（当前: " + layoutMode + "），playMode=" + playMode + "，恢复为私聊模式");
                Logger.warn("PKV2-W: [PrivateChatMonitor] 🔍 mCurrentMode变化追踪: " + layoutMode + " → PRIVATE_CHAT (原因: playMode=" + playMode + " 确认是私聊)");
                layoutMode = LayoutMode.PRIVATE_CHAT;
                Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 模式已恢复");
            }
        }
    }

    /**
     * 强制初始化头像视图 - 确保显示，无头像URL时使用名称生成颜色
     */
    public final void forceInitAvatarView(String position, String userName, String userId, int sizeDp, int sizePx) {
        try {
            Logger.info("PlayerLayoutContainer 🔥 强制初始化头像视图: position=" + position + ", name=" + userName + ", url=" + userId + ", size=" + sizeDp + "x" + sizePx + "px");

            // 获取相应的视图
            ImageView avatarView = "left".equals(position) ? largeAvatar : smallAvatar;
            ImageView coverView = "left".equals(position) ? coverImage : rightAvatar;
            FrameLayout container = "left".equals(position) ? leftContainer : rightContainer;

            // Returns before touching any view if either the avatar view or its container is
            // missing.
            if (avatarView == null || container == null) {
                Logger.error("PlayerLayoutContainer 🔥 头像视图或容器为null，无法初始化");
                return;
            }

            // 先隐藏头像视图并设置基本属性
            avatarView.setVisibility(View.GONE);
            avatarView.setAlpha(1.0f);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // 确保容器也可见
            container.setVisibility(View.VISIBLE);
            container.setAlpha(1.0f);

            // 确保头像视图在正确的容器中
            if (avatarView.getParent() != container) {
                // A view can have only one parent; addView throws IllegalStateException otherwise,
                // so the view is detached first.
                if (avatarView.getParent() != null) {
                    ((ViewGroup) avatarView.getParent()).removeView(avatarView);
                }
                container.addView(avatarView);
                Logger.info("PlayerLayoutContainer 🔥 重新添加圆形头像到容器");
            }

            // 设置圆形头像的LayoutParams
            boolean isLargeAvatar = "left".equals(position);
            // The right avatar is 60% of pipWidth, so 300 px gives 180 px, and a pipWidth of 0
            // gives a 0-size avatar.
            int avatarSize = isLargeAvatar ? dpToPx(120.0) : (int)(pipWidth * 0.6f);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(avatarSize, avatarSize);
            params.gravity = Gravity.CENTER;  // 中心对齐
            avatarView.setLayoutParams(params);

            // 尝试加载真实头像
            if (userId != null && !userId.isEmpty()) {
                // 有头像URL，尝试加载真实头像
                loadAvatar(avatarView, userId, userName, isLargeAvatar);
            } else {
                                    // 没有头像URL，使用名称生成颜色
                        String safeName = (userName != null && !userName.isEmpty()) ? userName : "用户";
                        // The mask keeps the low 24 bits of the hash even when hashCode is
                        // negative, and the high byte makes the color opaque. Equal names always
                        // give equal colors.
                        int avatarColor = 0xFF000000 | (safeName.hashCode() & 0xFFFFFF);
                        // 避免纯黑色
                        if (avatarColor == 0xFF000000) {
                            // Low bits of all zero would give pure black, so those names get gray
                            // instead.
                            avatarColor = 0xFF666666;
                        }

                        avatarView.setBackgroundColor(avatarColor);
                        Logger.info("PlayerLayoutContainer 🔥 设置默认颜色: " + Integer.toHexString(avatarColor) + " (名称: " + safeName + ")");
            }

            // 背景视图默认隐藏
            if (coverView != null) {
                coverView.setVisibility(View.GONE);
            }

            // 应用头像样式（如果需要的话）
            try {
                // 无图片时设置默认背景颜色
                if (coverView.getDrawable() == null) {
                    // Despite its name this is an int color. A null name gives 0x666666, i.e.
                    // opaque gray.
                    int safeName = (userName != null) ? userName.hashCode() & 0xFFFFFF : 0x666666;
                    int bgColor = 0xFF000000 | safeName;
                    coverView.setBackgroundColor(bgColor);
                    Logger.info("PlayerLayoutContainer 🔥 设置默认颜色: " + Integer.toHexString(bgColor));
                }

                // 设置背景视图的Z值
                coverView.setZ(1.0f);

                Logger.info("PlayerLayoutContainer 🔥 头像样式应用完成: " + position + ", Z值: " + coverView.getZ());
            } catch (Exception e) {
                Logger.error("PlayerLayoutContainer 🔥 应用头像样式失败: " + e.getMessage());
            }

            // 强制刷新容器和子视图
            container.requestLayout();
            container.invalidate();

            // 刷新背景视图
            coverView.requestLayout();
            coverView.invalidate();

            Logger.info("PlayerLayoutContainer 🔥 头像视图初始化完成: " + position);

        } catch (Exception e) {
            // Any exception ends initialization with a log only; nothing is rethrown to the
            // caller.
            Logger.error("PlayerLayoutContainer 🔥 强制初始化头像视图失败: " + e.getMessage());
        }
    }

    /**
     * 重置布局状态 - 保持PK参数不变
     */
    public void resetLayout() {
        Logger.info("PlayerLayoutContainer 🔄 重置布局状态");

        // Cancelled before the state and positions are reset.
        cancelAnimator();

        // 重置状态
        layoutMode = LayoutMode.SINGLE;
        animating = false;
        pendingMode = null;
        borderVisible = false;

        // 重置布局时保持PK参数不变
        Logger.info("PlayerLayoutContainer 保持PK参数不变 - customPKTop: " + customPKTop + ", customPKHeight: " + customPKHeight);

        // 恢复默认布局
        ViewGroup.LayoutParams leftLp = leftContainer.getLayoutParams();
        leftLp.width = LayoutParams.MATCH_PARENT;
        leftLp.height = LayoutParams.MATCH_PARENT;
        leftContainer.setLayoutParams(leftLp);

        // setX/setY write translation, so with MATCH_PARENT size this clears any offset left by
        // animation or dragging.
        leftContainer.setX(0);
        leftContainer.setY(0);
        leftContainer.setAlpha(1.0f);

        // GONE plus alpha 0: showing the window again needs both restored. smallWindowShown is
        // cleared so the next call can show it again.
        rightContainer.setVisibility(GONE);
        rightContainer.setAlpha(0);
        // 重置小窗显示标志，确保下次通话能正常显示
        smallWindowShown = false;

        Logger.info("PlayerLayoutContainer 🔄 重置小窗显示标志，确保下次通话能正常显示");

        // 隐藏背景图
        if (coverImage != null) {
            coverImage.setVisibility(GONE);
        }
        if (rightAvatar != null) {
            rightAvatar.setVisibility(GONE);
        }

        Logger.info("PlayerLayoutContainer ✅ 布局重置完成");
    }

    public void reset() {
        resetLayout();
    }

    // ---------------------------------------------------------------------------
    // 私聊布局 - 保底方案
    // ---------------------------------------------------------------------------

    /**
     * 保底方案：强制显示小窗口
     */
    public final void applyFallbackLayout() {
        try {
            // 检查小窗口是否允许显示
            if (!smallWindowAllowed) {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 保底方案：小窗口尚未允许显示（参数可能还未设置），跳过");
                return;
            }

            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 执行保底方案：强制显示小窗口");
            int containerWidth = getWidth();

            // 基于保存的像素值计算位置
            if (containerWidth > 0 && pipWidth > 0 && aspectRatio > 0) {
                float subSlotX = (float) containerWidth - (float) pipWidth - (float) aspectRatio;
                float subSlotY = (float) panelTop;

                // 保底方案：使用setX/setY而不是translationX/Y
                rightContainer.setX(subSlotX);
                rightContainer.setY(subSlotY);

                Logger.info("PKV2-I: [PrivateChat] 保底方案：设置位置为 (" + subSlotX + "," + subSlotY + ")");
            } else if (containerWidth <= 0) {
                // 容器宽度为0时使用屏幕宽度
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                if (pipWidth > 0 && aspectRatio > 0) {
                    float subSlotX = (float) screenWidth - (float) pipWidth - (float) aspectRatio;
                    float subSlotY = (float) panelTop;
                    rightContainer.setX(subSlotX);
                    rightContainer.setY(subSlotY);
                    Logger.warn("PKV2-W: [PrivateChat] 保底方案：容器宽度为0，使用屏幕宽度计算位置 (" + subSlotX + "," + subSlotY + ")");
                }
            }

            // 设置尺寸（只使用保存的像素值）
            if (pipWidth > 0 && pipHeight > 0) {
                ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
                rightParams.width = (int)pipWidth;
                rightParams.height = (int)pipHeight;
                rightContainer.setLayoutParams(rightParams);

                Logger.info("PKV2-I: [PrivateChat] 保底方案：设置尺寸为 " + (int)pipWidth + "x" + (int)pipHeight);

                // 保底方案：确保rightContainer真正可见
                rightContainer.setVisibility(View.VISIBLE);
                rightContainer.setAlpha(1.0f);
                rightContainer.bringToFront();

                // 通知VideoViewManager显示副槽位
                VideoViewManager vm = VideoViewManager.getInstance();
                if (vm != null) {
                    vm.showPrivateSubSlot();
                    Logger.info("PKV2-I: [PrivateChat] ✅ 保底方案：已通知VideoViewManager显示副槽位");

                    // 延迟再次处理视频视图
                    rightContainer.postDelayed(() -> {
                        applyDelayedVideoView(vm);
                    }, 200);
                } else {
                    Logger.error("PKV2-E: [PrivateChat] ❌ 保底方案：VideoViewManager实例为null");
                }
            } else {
                Logger.warn("PKV2-W: [PrivateChat] 保底方案：参数无效（" + pipWidth + "x" + pipHeight + "），跳过显示，等待参数设置");
                // INVISIBLE with alpha 0 hides the window but keeps it laid out, unlike the GONE
                // used by the reset methods.
                rightContainer.setVisibility(INVISIBLE);
                rightContainer.setAlpha(0.0f);
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 保底方案执行失败: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------
    // 工具方法
    // ---------------------------------------------------------------------------

    public final String visibilityName(int visibility) {
        // Case labels are the View constants 0, 4 and 8; any other int is reported as UNKNOWN.
        switch (visibility) {
            case VISIBLE: return "VISIBLE(0)";
            case INVISIBLE: return "INVISIBLE(4)";
            case GONE: return "GONE(8)";
            default: return "UNKNOWN(" + visibility + ")";
        }
    }

    /**
     * 只重置小窗显示状态（isSmallWindowShown = false）
     * 但保留 isSmallWindowAllowedToShow 标志，允许重新显示
     */
    public void resetSmallWindowShownFlag() {
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 只重置isSmallWindowShown - 重置前: " + smallWindowShown +
              ", 保留isSmallWindowAllowedToShow: " + smallWindowAllowed);
        // smallWindowAllowed and isRemoteVideoCanvasReady are kept, so the window can be shown
        // again without re-enabling.
        smallWindowShown = false;
        Logger.info("PKV2-FIX: [PrivateChat] ✅ isSmallWindowShown已重置为false");
    }

    /**
     * 大窗口点击事件处理
     * 发送UI隐藏切换事件到Flutter层
     */
    public final void onBigWindowClicked() {
        Logger.info("PlayerLayoutContainer 🎯 大窗口点击事件，发送UI隐藏切换事件到Flutter层");

        try {
            // 发送 onViewHide 事件到 Flutter 层，实现UI隐藏切换
            EventManager eventManager = EventManager.getInstance();
            if (eventManager != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("action", "toggleUIVisibility");
                // Epoch milliseconds.
                data.put("timestamp", System.currentTimeMillis());
                
                eventManager.dispatchEvent("onViewHide", data);
                Logger.info("PlayerLayoutContainer ✅ 成功发送UI隐藏切换事件到Flutter层");
            } else {
                Logger.error("PlayerLayoutContainer ❌ EventManager为空，无法发送UI隐藏事件");
            }
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎯 处理大窗口点击事件失败: " + e.getMessage());
        }
    }

    /**
     * 重置小窗显示状态（包括isSmallWindowShown和isSmallWindowAllowedToShow）
     */
    public void resetSmallWindowState() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 重置前: isSmallWindowShown=" + smallWindowShown + ", isSmallWindowAllowedToShow=" + smallWindowAllowed + ", isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady);

        // 清理所有待处理的延迟任务
        clearPendingTasks();

        // 清理状态
        smallWindowShown = false;
        // Clearing smallWindowAllowed makes monitorPrivateChat and applyFallbackLayout no-ops
        // until it is set again.
        smallWindowAllowed = false;
        isRemoteVideoCanvasReady = false;

        // 重置小窗容器的状态
        if (rightContainer != null) {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 容器重置前: visibility=" + rightContainer.getVisibility() + ", alpha=" + rightContainer.getAlpha());

            rightContainer.setVisibility(View.GONE);
            rightContainer.setAlpha(0.0f);

            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 容器重置后: visibility=" + rightContainer.getVisibility() + ", alpha=" + rightContainer.getAlpha());
        }

        Logger.info("PKV2-I: [PrivateChat] 🔄 小窗显示状态已重置，isSmallWindowShown=false, isSmallWindowAllowedToShow=false");
    }

    /**
     * 小窗口点击事件处理
     */
    public final void onSmallWindowClicked() {
        Logger.info("PlayerLayoutContainer 🎯 小窗口被点击，触发视频位置切换");

        try {
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            if (privateChatManager != null && privateChatManager.getActive()) {
                Logger.info("PlayerLayoutContainer 🎯 执行视频位置切换");
                privateChatManager.swapVideoPosition();
            } else {
                Logger.warn("PlayerLayoutContainer 🎯 私聊未激活或PrivateChatManager为空，跳过视频切换");
            }

            // 发送小窗口点击事件到 Flutter 层
            EventManager eventManager = EventManager.getInstance();
            if (eventManager != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("action", "smallWindowClicked");
                data.put("timestamp", System.currentTimeMillis());
                
                eventManager.dispatchEvent("onPrivateChatSmallWindowClicked", data);
            }
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎯 处理小窗口点击事件失败: " + e.getMessage());
        }
    }
}
