package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import app.privatechat.ChannelManager;
import app.privatechat.PlayerManager;
import app.privatechat.PrivateChatController;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import logging.Logger;

/**
 * Hosts the left and right containers. The right container is the small private chat window,
 * positioned by top/left margins derived from the pip parameters.
 */
public class PlayerLayoutContainer extends FrameLayout {

    // Layout container views
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView largeAvatar;
    public ImageView coverImage;
    public String privateChatStyle;
    public AnimatorSet layoutAnimator;
    // Current layout state
    public LayoutMode layoutMode = LayoutMode.SINGLE;
    public double customPKHeight = 0.0;
    public boolean hasCustomPKParams = false;

    // Private Chat layout parameters (pixels)
    public double pipWidth = 0.0; // 小窗口宽度
    public double pipHeight = 0.0; // 小窗口高度
    public double panelTop = 0.0; // 小窗口顶部位置（topMargin）
    public double aspectRatio = 0.0; // 小窗口与容器右边缘的间隙
    public boolean hasPrivateChatParams = false;
    public Runnable showRunnable = null;

    // Layout state and behavior flags
    public volatile boolean smallWindowShown = false; // 标记小窗口是否已显示，防止重复添加
    public volatile boolean smallWindowAllowed = false; // 标记是否允许显示小窗口
    public long lastShowTime = 0L; // 上次显示时间戳
    public long lastHideTime = 0L; // 上次隐藏时间戳

    // Gesture tracking
    public float dragStartX = 0.0F;
    public float dragStartY = 0.0F;

    // 边框管理
    public boolean borderVisible = false; // 边框是否可见
    public Runnable hideRunnable = null;

    /**
     * 显示私聊小窗口。
     * 1. 未允许显示或期望尺寸无效时隐藏右容器并返回。
     * 2. 右容器尺寸不正确时通过布局监听器等待（最多重试5次）后再调用本方法。
     * 3. 已显示且边框已添加时不重复显示，只恢复副槽位/主槽位的 alpha 与可见性。
     * 4. 显示前校正小窗口位置，位置被修正时延迟一帧再显示。
     */
    public void showSmallWindowWithBorder() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showSmallWindowWithBorder()被调用");
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 调用时状态 - isSmallWindowShown=" + smallWindowShown +
                ", isSmallWindowAllowedToShow=" + smallWindowAllowed);

        // 如果未允许显示（参数未设置），直接返回
        if (!smallWindowAllowed) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗口尚未允许显示（isSmallWindowAllowedToShow=false），参数可能还未通过 setPrivateChatLayoutParams 设置，跳过显示");
            Logger.info("PKV2-DIAG: [PrivateChat] ⚠️ showSmallWindowWithBorder()提前返回 - 原因: isSmallWindowAllowedToShow=false");
            if (rightContainer != null) {
                rightContainer.setVisibility(INVISIBLE);
                rightContainer.setAlpha(0f);
            }
            return;
        }
        int currentWidth = rightContainer.getWidth();
        int currentHeight = rightContainer.getHeight();
        // The casts truncate. For example, pipWidth 299.7 gives 299, and 0.5 gives 0, which fails
        // the size check below and hides the window.
        int expectedWidth = (int) pipWidth;
        int expectedHeight = (int) pipHeight;

        // 在显示前检查尺寸是否正确；不正确时使用OnGlobalLayoutListener等待布局完成
        if (expectedWidth > 0 && expectedHeight > 0) {
            // A 1 px tolerance absorbs the truncation between the double parameters and the int
            // view size.
            if (Math.abs(currentWidth - expectedWidth) > 1 || Math.abs(currentHeight - expectedHeight) > 1) {
                Logger.info("PKV2-I: [PrivateChat] 🔍 小窗口尺寸检查 - 当前: " + currentWidth + "x" + currentHeight +
                    ", 期望: " + expectedWidth + "x" + expectedHeight);
                Logger.info("PKV2-I: [PrivateChat] ⏳ 尺寸不正确，等待布局完成后再显示（避免尺寸闪烁）");

                // 设置为不可见，等待布局完成
                rightContainer.setVisibility(INVISIBLE);
                rightContainer.setAlpha(0f);

                // 使用OnGlobalLayoutListener等待布局完成后再显示
                ViewTreeObserver observer = rightContainer.getViewTreeObserver();
                // When the observer is not alive, no wait is registered, and execution falls
                // through to show at the current, unverified size.
                if (observer.isAlive()) {
                    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Counts only layout passes whose size is still wrong. Five mismatches
                        // raise it to 5, so the sixth callback forces the show, making at most six
                        // callbacks per listener.
                        public int retryCount = 0;

                        // Runs 100 ms after the re-entry. It acts only in play mode 7, when the
                        // sub slot reports isVisible2() and the right view is VISIBLE. Only then
                        // does it raise the sub slot alpha to 1 and call onFirstFrameReceived2().
                        public final void restoreAlpha() {
                            try {
                                PlayerManager manager = PlayerManager.getInstance();
                                // 7 = PRIVATE_CHAT
                                if (manager != null && manager.getCurrentPlayMode() == 7) {
                                    VideoViewManager videoViewManager = VideoViewManager.getInstance();
                                    if (videoViewManager != null) {
                                        VideoViewSlot subSlot = videoViewManager.getSubSlotChecked();
                                        if (subSlot != null && subSlot.isVisible2() &&
                                            getRightView(PlayerLayoutContainer.this).getVisibility() == VISIBLE) {
                                            float subAlpha = subSlot.getContainer().getAlpha();
                                            if (subAlpha < 1.0f) {
                                                Logger.info("PKV2-FIX: [PrivateChat] 🔧 递归调用后恢复副槽位alpha: " + subAlpha + " → 1.0 (严格遵守所有条件)");
                                                subSlot.setContainerAlpha(1.0f);
                                                subSlot.onFirstFrameReceived2();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.error("PKV2-E: [PrivateChat] 递归调用后恢复alpha异常: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onGlobalLayout() {
                            // 检查尺寸是否已正确
                            int actualWidth = getRightView(PlayerLayoutContainer.this).getWidth();
                            int actualHeight = getRightView(PlayerLayoutContainer.this).getHeight();
                            boolean sizeCorrect = (Math.abs(actualWidth - expectedWidth) <= 1 &&
                                                  Math.abs(actualHeight - expectedHeight) <= 1);

                            Logger.info("PKV2-I: [PrivateChat] 📐 布局监听器回调 - 实际: " + actualWidth + "x" + actualHeight +
                                ", 期望: " + expectedWidth + "x" + expectedHeight +
                                ", 匹配: " + sizeCorrect + ", 重试次数: " + retryCount);

                            // The listener is removed before re-entering, so this listener causes
                            // at most one re-entry. If the size is still wrong on re-entry, the
                            // forced case registers a fresh listener whose count starts again at
                            // 0.
                            if (sizeCorrect || retryCount >= 5) {
                                // 移除监听器
                                ViewTreeObserver obs = getRightView(PlayerLayoutContainer.this).getViewTreeObserver();
                                if (obs.isAlive()) {
                                    obs.removeOnGlobalLayoutListener(this);
                                }

                                if (sizeCorrect) {
                                    Logger.info("PKV2-I: [PrivateChat] ✅ 尺寸已正确，现在显示小窗口");
                                } else {
                                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 达到最大重试次数，强制显示小窗口");
                                }

                                // 重新调用show方法
                                showSmallWindowWithBorder();

                                // 递归调用后延迟100ms恢复副槽位alpha
                                getRightView(PlayerLayoutContainer.this).postDelayed(this::restoreAlpha, 100);
                            } else {
                                retryCount++;
                                Logger.debug("PKV2-D: [PrivateChat] 尺寸仍不正确，继续等待...");
                            }
                        }
                    };

                    observer.addOnGlobalLayoutListener(layoutListener);
                    rightContainer.requestLayout(); // 触发布局，确保监听器被调用
                    return; // 等待布局完成，不继续执行显示逻辑
                }
            }
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 期望尺寸无效（" + expectedWidth + "x" + expectedHeight + "），参数可能还未设置，跳过显示小窗口");
            // 确保窗口隐藏
            rightContainer.setVisibility(INVISIBLE);
            rightContainer.setAlpha(0f);
            return;
        }

        // 检查边框是否真实添加到布局树中
        boolean borderActuallyAdded = false;
        // Only direct children are scanned, matched by the "border_overlay" tag. The flag alone is
        // not trusted because the border view can be gone while the flag stays set.
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            if (child.getTag() != null && "border_overlay".equals(child.getTag())) {
                borderActuallyAdded = true;
                break;
            }
        }

        // 防止重复调用
        if (smallWindowShown && borderActuallyAdded) {
            if (rightContainer.getVisibility() == VISIBLE) {
                Logger.debug("PKV2-D: [PrivateChat] 小窗已显示且边框已添加，跳过重复调用 showSmallWindowWithBorder()");
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查触发 - isSmallWindowShown=" + smallWindowShown +
                    ", hasBorder=" + borderActuallyAdded + ", container.visibility=" + rightContainer.getVisibility());

                // 即使跳过显示，也要检查并恢复副槽位alpha
                try {
                    PlayerManager manager = PlayerManager.getInstance();
                    // These returns only skip the alpha recovery. This branch returns at the end
                    // anyway, so no show happens.
                    if (manager == null) {
                        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：PlayerManager为null");
                        return;
                    }

                    // 只在私聊模式（7 = PRIVATE_CHAT）下恢复
                    int currentMode = manager.getCurrentPlayMode();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：当前模式=" + currentMode);
                    if (currentMode != 7) {
                        Logger.debug("PKV2-DIAG: [PrivateChat] 防重复检查：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                        return;
                    }

                    VideoViewManager videoManager = VideoViewManager.getInstance();
                    if (videoManager == null) {
                        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：VideoViewManager为null");
                        return;
                    }

                    VideoViewSlot subSlot = videoManager.getSubSlotChecked();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：副槽位=" + (subSlot != null ? subSlot.getSlotId() : "null"));

                    // 副槽位必须可见，且容器visibility必须是VISIBLE
                    if (subSlot == null || !subSlot.isVisible2() || rightContainer.getVisibility() != VISIBLE) {
                        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null") +
                            ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible2() : "N/A") +
                            ", container.visibility=" + rightContainer.getVisibility());
                        return;
                    }

                    // 检查容器alpha和副槽位alpha，确保都为1.0
                    float rightContainerAlpha = rightContainer.getAlpha();
                    float subSlotAlpha = subSlot.getContainer().getAlpha();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：容器alpha=" + rightContainerAlpha + ", 副槽位alpha=" + subSlotAlpha);

                    // Nothing is written when both alphas are already at least 1. If either is
                    // below 1, the sub slot alpha is reset and onFirstFrameReceived2() is called,
                    // even if only the container alpha was low.
                    if (!(subSlotAlpha < 1.0f) && !(rightContainerAlpha < 1.0f)) {
                        Logger.info("PKV2-DIAG: [PrivateChat] ✅ 防重复检查：副槽位和容器alpha都已为1.0，无需恢复");
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] 🔧 防重复检查：恢复副槽位alpha: " + subSlotAlpha + " → 1.0" +
                            (rightContainerAlpha < 1.0f ? " (容器alpha=" + rightContainerAlpha + ")" : ""));
                        subSlot.setContainerAlpha(1.0f);
                        if (rightContainerAlpha < 1.0f) {
                            rightContainer.setAlpha(1.0f);
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 防重复检查：同时恢复容器alpha: " + rightContainerAlpha + " → 1.0");
                        }
                        subSlot.onFirstFrameReceived2();
                    }

                    // 检查主槽位是否需要恢复可见性
                    try {
                        VideoViewSlot mainSlot = videoManager.getMainSlot();
                        if (mainSlot != null && mainSlot.isFirstFrameReceived() && mainSlot.isVisible2()) {
                            float mainContainerAlpha = mainSlot.getContainer().getAlpha();
                            View mainTextureView = mainSlot.getTextureView();
                            if (mainTextureView != null) {
                                int mainTextureVisibility = mainTextureView.getVisibility();
                                float mainTextureAlpha = mainTextureView.getAlpha();
                                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：检查主槽位状态 - 容器alpha=" + mainContainerAlpha +
                                    ", TextureView可见性=" + mainTextureVisibility + ", TextureView alpha=" + mainTextureAlpha);
                                boolean mainTextureFixed = false;
                                if (mainContainerAlpha < 1.0f) {
                                    Logger.warn("PKV2-FIX: [PrivateChat] 🔧 防重复检查：主槽位容器alpha < 1.0 (" + mainContainerAlpha + ")，强制恢复为1.0");
                                    mainSlot.setContainerAlpha(1.0f);
                                    mainTextureFixed = true;
                                }
                                if (mainTextureVisibility != VISIBLE) {
                                    Logger.warn("PKV2-FIX: [PrivateChat] 🔧 防重复检查：主槽位TextureView不可见，强制恢复为VISIBLE");
                                    mainTextureView.setVisibility(VISIBLE);
                                    mainTextureFixed = true;
                                }
                                if (mainTextureAlpha < 1.0f) {
                                    Logger.warn("PKV2-FIX: [PrivateChat] 🔧 防重复检查：主槽位TextureView alpha < 1.0 (" + mainTextureAlpha + ")，强制恢复为1.0");
                                    mainTextureView.setAlpha(1.0f);
                                    mainTextureFixed = true;
                                }
                                // Relayout and redraw are requested only when at least one main
                                // slot value was actually changed.
                                if (mainTextureFixed) {
                                    mainTextureView.requestLayout();
                                    mainTextureView.invalidate();
                                    Logger.info("PKV2-FIX: [PrivateChat] ✅ 防重复检查：主槽位状态已恢复");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [PrivateChat] 防重复检查：检查主槽位状态异常: " + e.getMessage());
                    }
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] 防重复检查时恢复alpha异常: " + e.getMessage());
                }
                return;
            }
        }

        // 如果标记已显示但边框未添加，重置标志并重新添加
        if (smallWindowShown && !borderActuallyAdded) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗标志已设置但边框未添加，重置标志并重新添加");
            smallWindowShown = false;
        }

        try {
            Logger.info("PKV2-I: [PrivateChat] 🎨 开始显示小窗口并添加边框（尺寸已验证正确: " +
                currentWidth + "x" + currentHeight + "）");

            // 详细日志：记录显示前的右容器状态
            Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 显示前容器状态:");
            Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams: " + rightContainer.getLayoutParams().width + "x" + rightContainer.getLayoutParams().height);
            Logger.info("PKV2-DEBUG: [PrivateChat]   getWidth/Height: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
            Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility());
            Logger.info("PKV2-DEBUG: [PrivateChat]   透明度: " + rightContainer.getAlpha());
            Logger.info("PKV2-DEBUG: [PrivateChat]   子视图数量: " + rightContainer.getChildCount());

            // 获取当前摄像头状态
            boolean cameraEnabled = true;
            PrivateChatController privateChatController = PrivateChatController.getInstance();
            if (privateChatController != null) {
                ChannelManager channelManager = privateChatController.getChannelManager();
                if (channelManager != null) {
                    cameraEnabled = channelManager.getAudioEnabled();
                }
            }
            Logger.info("PKV2-DEBUG: [PrivateChat] 摄像头状态: " + (cameraEnabled ? "开启" : "关闭"));

            // 显示前确保位置正确
            int leftWidth = getWidth();
            FrameLayout container = rightContainer;
            boolean needsPositionFix = false;
            if (leftWidth > 0 && container != null && pipWidth > 0 && pipHeight > 0) {
                double checkWidth = pipWidth;
                double checkHeight = pipHeight;
                // 期望左边距 = 父容器宽度 - 小窗口宽度 - 右侧间隙
                int expectedLeftMargin = (int) (leftWidth - checkWidth - aspectRatio);
                int expectedTopMargin = (int) panelTop;
                ViewGroup.LayoutParams lpCheck = container.getLayoutParams();
                FrameLayout.LayoutParams finalLpCheck;
                // A new LayoutParams is built only when the current one is not a
                // FrameLayout.LayoutParams. It takes effect only if a correction is applied below.
                if (lpCheck instanceof FrameLayout.LayoutParams) {
                    finalLpCheck = (FrameLayout.LayoutParams) lpCheck;
                } else {
                    finalLpCheck = new FrameLayout.LayoutParams((int) checkWidth, (int) checkHeight);
                }

                // 检查当前margin是否与期望一致
                boolean marginWrong = finalLpCheck.leftMargin != expectedLeftMargin || finalLpCheck.topMargin != expectedTopMargin;

                float translationX = rightContainer.getTranslationX();
                float translationY = rightContainer.getTranslationY();
                // 通过getX/Y检测translation的影响（允许1像素误差）
                float currentX = rightContainer.getX();
                float currentY = rightContainer.getY();

                Logger.info("PKV2-I: [PrivateChat] 📍 位置检查详情:");
                Logger.info("PKV2-I: [PrivateChat]   当前margin: left=" + finalLpCheck.leftMargin + ", top=" + finalLpCheck.topMargin);
                Logger.info("PKV2-I: [PrivateChat]   期望margin: left=" + expectedLeftMargin + ", top=" + expectedTopMargin);
                Logger.info("PKV2-I: [PrivateChat]   当前translation: X=" + translationX + ", Y=" + translationY);
                Logger.info("PKV2-I: [PrivateChat]   当前getX/Y: X=" + currentX + ", Y=" + currentY);

                // 如果margin或getX/Y不正确，重新通过LayoutParams设置位置
                if (marginWrong || Math.abs(currentX - expectedLeftMargin) > 1.0f || Math.abs(currentY - expectedTopMargin) > 1.0f) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 显示前检测到位置不正确，使用LayoutParams重新设置");
                    Logger.warn("PKV2-W: [PrivateChat] 当前位置: (" + currentX + "," + currentY + "), 期望位置: (" + expectedLeftMargin + "," + expectedTopMargin + ") 参数来源: " + (pipWidth > 0 ? "已设置" : "默认值"));
                    finalLpCheck.width = (int) checkWidth;
                    finalLpCheck.height = (int) checkHeight;
                    finalLpCheck.leftMargin = expectedLeftMargin;
                    finalLpCheck.topMargin = expectedTopMargin;
                    finalLpCheck.rightMargin = 0;
                    finalLpCheck.bottomMargin = 0;
                    // TOP|START makes the margins count from the top-left corner. The right and
                    // bottom margins are zeroed so they cannot shift the result.
                    finalLpCheck.gravity = Gravity.TOP | Gravity.START;
                    // 清除translation（避免影响最终位置）
                    rightContainer.setTranslationX(0f);
                    rightContainer.setTranslationY(0f);
                    rightContainer.setLayoutParams(finalLpCheck);
                    rightContainer.requestLayout();
                    Logger.info("PKV2-I: [PrivateChat] ✅ 位置已通过LayoutParams修正为: leftMargin=" + expectedLeftMargin + ", topMargin=" + expectedTopMargin);
                    needsPositionFix = true;
                } else {
                    Logger.debug("PKV2-D: [PrivateChat] 位置正确: margin=(" + finalLpCheck.leftMargin + "," + finalLpCheck.topMargin + ")");
                }
            }

            // Copied into a local that is never reassigned, so the lambda can capture it.
            boolean cameraState = cameraEnabled;
            Runnable pendingShowRunnable = () -> showPrivateChatWindow(cameraState);

            // 如果有位置修正，延迟一帧再显示；否则直接显示
            if (needsPositionFix) {
                Logger.info("PKV2-I: [PrivateChat] 📍 位置已修正，延迟一帧后显示");
                rightContainer.post(pendingShowRunnable);
            } else {
                pendingShowRunnable.run();
            }
        } catch (Exception e) {
            // Any failure leaves smallWindowShown false, so the next call takes the full path
            // instead of the duplicate-call exit.
            smallWindowShown = false;
            Logger.error("PKV2-E: [PrivateChat] 显示小窗口失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
