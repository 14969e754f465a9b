package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.privatechat.EventManager;
import app.privatechat.PlayerManager;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import logging.Logger;

/**
 * FrameLayout that hosts a large window (leftContainer) and a small window (rightContainer), plus
 * the avatar, name and cover views shown in each.
 */
public class PlayerLayoutContainer extends FrameLayout {

    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT
    }

    public String label;

    public FrameLayout leftContainer;

    public FrameLayout rightContainer;

    public LayoutMode layoutMode = LayoutMode.SINGLE;
    public AnimatorSet layoutAnimator;
    public Runnable deferredTask = null;

    public TextView rightName;
    public ImageView rightAvatar;
    public ImageView smallAvatar;
    public ImageView coverImage;
    public ImageView largeAvatar;
    public TextView leftNameText;
    public int pendingMode2;
    public double pipWidth = 0.0;
    public double pipHeight = 0.0;
    public boolean hasPrivateChatParams = false;
    public double appliedWidth = 0.0;
    public double appliedHeight = 0.0;

    public boolean layoutFlag = false;
    public boolean userDragged = false;
    /**
     * -1 is the value these start with and return to when endPrivateChat clears userDragged.
     */
    public float dragX = -1.0F, dragY = -1.0F;

    /**
     * Volatile so that a write on one thread is seen by reads on any other thread without extra
     * locking.
     */
    public volatile boolean smallWindowShown = false;
    public volatile boolean dragActive = false;
    public volatile boolean layoutLocked = false;
    public long lastShowTime = 0L;

    private static final String TAG = "PlayerLayoutContainer";
    private static final String TAG_BORDER = "border_overlay";
    private static final String TAG_BG = "black_background";

    /**
     * Shows a circle-cropped image from a local file, or a colour placeholder derived from the
     * name when the path is null, empty or missing. Any exception is logged and the view is left
     * as it was.
     */
    public final void loadAvatar(final ImageView imageView, String path, String name, boolean isLargeWindow) {
        try {
            Logger.info("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 加载头像: " + path);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (path != null && !path.isEmpty()) {

                File file = new File(path);
                if (file.exists()) {

                    // The load is asynchronous, so the play mode and layout checks below run when
                    // the image arrives, not when it was requested.
                    Glide.with(imageView.getContext())
                            .load(file)
                            .apply(RequestOptions.circleCropTransform())
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                                    imageView.setImageDrawable(resource);
                                    imageView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD25 头像图片加载成功，清除背景色");

                                    // This runs after the drawable is set, so a hidden avatar
                                    // still holds the loaded image.
                                    PlayerManager playerManager = PlayerManager.getInstance();
                                    // 播放模式 8 为 LOCAL_PREVIEW
                                    if (playerManager != null && playerManager.getCurrentPlayMode() == 8) {
                                        imageView.setVisibility(GONE);
                                        Logger.info("PlayerLayoutContainer \uD83D\uDD25 LOCAL_PREVIEW模式-头像加载完成但保持隐藏");
                                        return;
                                    }

                                    LayoutMode currentMode = getCurrentMode2(PlayerLayoutContainer.this);
                                    // In private chat mode the avatar is hidden when
                                    // applyVisibilityFlag returns true for this window size. In
                                    // every other case it is forced visible, opaque and on top.
                                    if (currentMode == LayoutMode.PRIVATE_CHAT && applyVisibilityFlag(PlayerLayoutContainer.this, isLargeWindow)) {

                                        imageView.setVisibility(GONE);
                                        Logger.info("PlayerLayoutContainer \uD83D\uDD25 私聊模式-头像异步加载完成但视频应显示，隐藏头像: " + (isLargeWindow ? "大窗口" : "小窗口"));
                                    } else {
                                        imageView.setVisibility(VISIBLE);
                                        imageView.setAlpha(1.0f); // 确保完全不透明
                                        imageView.bringToFront(); // 确保头像在最前面
                                        Logger.info("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载成功: " + path);

                                        // 验证ImageView状态
                                        Logger.info("PlayerLayoutContainer \uD83D\uDD0D ImageView验证: visibility=" + imageView.getVisibility() +
                                                ", alpha=" + imageView.getAlpha() +
                                                ", width=" + imageView.getWidth() +
                                                ", height=" + imageView.getHeight() +
                                                ", drawable=" + (imageView.getDrawable() != null ? "存在" : "null"));

                                        // 强制重绘父容器
                                        if (imageView.getParent() instanceof ViewGroup) {
                                            ((ViewGroup) imageView.getParent()).invalidate();
                                        }
                                    }
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    Logger.error("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载失败: " + path);
                                    // Keeps the low 24 bits of the name's hash and forces full
                                    // alpha, so the colour is always opaque. A hash of 97 (0x61)
                                    // gives 0xFF000061.
                                    int color = name != null ?
                                            (0xFF000000 | (name.hashCode() & 0x00FFFFFF)) :
                                            0xFF666666; // 默认灰色
                                    imageView.setBackgroundColor(color);
                                    imageView.setVisibility(VISIBLE);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                    Logger.warn("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载被清除: " + path);
                                }
                            });
                    // The placeholder colour below is not applied while the file is being loaded.
                    // Failure sets its own colour in onLoadFailed.
                    return;
                } else {
                    Logger.warn("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像文件不存在: " + path);
                }
            }

            // Only the background colour changes here. Visibility and any earlier drawable are
            // left untouched.
            int color = name != null && !name.isEmpty() ?
                    (0xFF000000 | (name.hashCode() & 0x00FFFFFF)) :
                    0xFF666666; // 默认灰色
            imageView.setBackgroundColor(color);
            Logger.info("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 使用颜色占位符: " + Integer.toHexString(color));

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载失败: " + e.getMessage());
        }
    }

    /**
     * Teardown order matters. The layout is locked, both windows are cleared, the mode is switched
     * to SINGLE, and only then is the lock released.
     */
    public void endPrivateChat() {
        Logger.info(TAG + " \uD83D\uDED1 结束私聊模式");
        stopPrivateChatMonitor();

        // 重置拖拽相关标志和位置
        userDragged = false;
        dragX = -1.0F;
        dragY = -1.0F;
        Logger.info(TAG + " \uD83D\uDD04 已重置用户拖动标志和位置");

        // Set before any view is touched and cleared only after switchToMode, so the whole cleanup
        // runs with layoutLocked true.
        layoutLocked = true;
        dragActive = false;

        lastShowTime = 0L;

        // Zero marks the window size as not set. This matches the initial field values and
        // hasPrivateChatParams being false.
        pipWidth = 0.0;
        pipHeight = 0.0;
        appliedWidth = 0.0;
        appliedHeight = 0.0;
        hasPrivateChatParams = false;

        // 清理所有UI元素
        // 先清理小窗口 (rightContainer)
        if (rightContainer != null) {
            Logger.info(TAG + " \uD83E\uDDF9 开始清理小窗口UI元素");

            // 先移除所有overlays（边框和背景）- 反向遍历避免问题
            for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                // The loop walks backwards, so removing index i does not shift the children still
                // to be visited.
                View child = rightContainer.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && (TAG_BORDER.equals(tag) || TAG_BG.equals(tag))) {
                    rightContainer.removeViewAt(i);
                    Logger.info(TAG + " \uD83E\uDDF9 移除overlay: " + tag);
                }
            }

            // 清理圆角样式和轮廓
            rightContainer.setBackground(null);
            rightContainer.setOutlineProvider(null);
            rightContainer.setClipToOutline(false);
            Logger.info(TAG + " \uD83E\uDDF9 已清理小窗口边框和圆角样式");

            // 清理小窗口背景
            rightContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            Logger.info(TAG + " \uD83E\uDDF9 已清理小窗口背景色");

            // 清理小窗口头像
            if (smallAvatar != null) {
                smallAvatar.setVisibility(GONE);
                smallAvatar.setImageDrawable(null);
                smallAvatar.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                Logger.info(TAG + " \uD83E\uDDF9 已清理小窗口头像");
            }

            // 清理小窗口名字
            if (rightName != null) {
                rightName.setVisibility(GONE);
                rightName.setText("");
                Logger.info(TAG + " \uD83E\uDDF9 已清理小窗口名字文本");
            }

            // 清理小窗口封面
            if (rightAvatar != null) {
                rightAvatar.setVisibility(GONE);
                rightAvatar.setImageDrawable(null);
                Logger.info(TAG + " \uD83E\uDDF9 已清理小窗口封面");
            }

            // The container is hidden after its children are cleared, so it does not come back
            // later still showing the old avatar or name.
            rightContainer.setVisibility(GONE);
            Logger.info(TAG + " ✅ 小窗口已隐藏并清理完成");
        }

        // 再清理大窗口 (leftContainer)
        if (leftContainer != null) {
            Logger.info(TAG + " \uD83E\uDDF9 开始清理大窗口UI元素");

            // 移除渐变背景（大窗口可能有渐变背景）
            leftContainer.setBackground(null);
            Logger.info(TAG + " \uD83E\uDDF9 已移除大窗口渐变背景");

            // 清理大窗口背景颜色
            leftContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            Logger.info(TAG + " \uD83E\uDDF9 已清理大窗口背景色");

            // 清理大窗口头像
            if (largeAvatar != null) {
                largeAvatar.setVisibility(GONE);
                largeAvatar.setImageDrawable(null);
                largeAvatar.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                Logger.info(TAG + " \uD83E\uDDF9 已清理大窗口头像");
            }

            // 清理大窗口昵称文本
            if (leftNameText != null) {
                leftNameText.setVisibility(GONE);
                leftNameText.setText("");
                Logger.info(TAG + " \uD83E\uDDF9 已清理大窗口名字文本");
            }

            // 清理大窗口封面
            if (coverImage != null) {
                coverImage.setVisibility(GONE);
                coverImage.setImageDrawable(null);
                Logger.info(TAG + " \uD83E\uDDF9 已清理大窗口封面");
            }

            Logger.info(TAG + " ✅ 大窗口UI清理完成");
        }

        // 重置状态并切换模式
        smallWindowShown = false;

        // smallWindowShown is already false when the mode switch runs.
        switchToMode(LayoutMode.SINGLE, false);

        // 解锁布局，允许后续布局调整
        layoutLocked = false;

        Logger.info(TAG + " ✅ 私聊模式已正确结束，所有UI元素已清理");
    }

    /**
     * Diagnostic only. It reads view state and logs it, and any exception is logged as a warning,
     * never rethrown.
     */
    public final void logViewStates(String stage) {
        try {
            Logger.info("PlayerLayoutContainer \uD83D\uDD0D 视图状态检查 (" + stage + "):");

            if (leftContainer != null) {
                int videoCount = countVisibleVideoViews(leftContainer);
                boolean leftAvatarVisible = largeAvatar != null && largeAvatar.getVisibility() == VISIBLE;
                boolean leftNameVisible = leftNameText != null && leftNameText.getVisibility() == VISIBLE;
                Logger.info("PlayerLayoutContainer \uD83D\uDD0D 左侧窗口: TextureView数量=" + videoCount +
                        ", 头像=" + leftAvatarVisible + ", 名字=" + leftNameVisible);
            }

            if (rightContainer != null) {
                int videoCount = countVisibleVideoViews(rightContainer);
                boolean rightAvatarVisible = smallAvatar != null && smallAvatar.getVisibility() == VISIBLE;
                boolean rightNameVisible = rightName != null && rightName.getVisibility() == VISIBLE;
                Logger.info("PlayerLayoutContainer \uD83D\uDD0D 右侧窗口: TextureView数量=" + videoCount +
                        ", 头像=" + rightAvatarVisible + ", 名字=" + rightNameVisible);
            }

        } catch (Exception e) {
            Logger.warn("PlayerLayoutContainer \uD83D\uDD0D 视图状态检查异常: " + e.getMessage());
        }
    }

    /**
     * The left window is handled before the right one. Both run inside one try, so an exception on
     * the left side skips the right side.
     */
    public final void ensureTextureViewHierarchy() {
        try {
            Logger.info("PlayerLayoutContainer \uD83D\uDD27 开始确保TextureView层级正确");

            // 确保左侧窗口的TextureView在正确层级
            bringVideoViewsToFront(leftContainer, "左侧");

            // 确保右侧窗口的TextureView在正确层级
            bringVideoViewsToFront(rightContainer, "右侧");

            Logger.info("PlayerLayoutContainer \uD83D\uDD27 TextureView层级确保完成");

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 确保TextureView层级失败: " + e.getMessage());
        }
    }

    /**
     * The event carries the enum constant name under "mode", for example {"mode": "PK_DUAL"}. A
     * null mode throws before anything is dispatched.
     */
    public final void notifyLayoutAnimationEnd(LayoutMode mode) {
        Map<String, Object> data = new HashMap<>();
        data.put("mode", mode.name());
        EventManager.getInstance().dispatchEvent("onLayoutAnimationEnd", data);
    }
}
