package com.example.flutter_player_kit_v2.layout;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import logging.Logger;

// Hosts the left and right video containers for single, PK and private-chat layouts.
public class PlayerLayoutContainer extends FrameLayout {

    private static final String TAG = "PlayerLayoutContainer";

    public static PlayerLayoutContainer instance;

    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT
    }

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView largeAvatar;
    public ImageView smallAvatar;
    public TextView leftNameText;
    public String currentKey;

    public LayoutMode layoutMode = LayoutMode.SINGLE;

    /**
     * customPKTop and customPKHeight are in dp and are converted with dpToPx. They are read only
     * while hasCustomPKParams is true, so their 0.0 defaults never size a container.
     */
    public double customPKTop = 0.0;
    public double customPKHeight = 0.0;
    public boolean hasCustomPKParams = false;

    /**
     * Used directly as pixels: assignViews sizes the small avatar at 60% of this value and falls
     * back to 109dp when the result is not positive.
     */
    public double pipWidth = 0.0;

    public Runnable downgradeRunnable = null;
    public Runnable animationRunnable = null;
    public Runnable dismissRunnable = null;


    /**
     * Truncates toward zero rather than rounding. For example, 109dp at density 2.75 is 299.75,
     * which gives 299px.
     */
    public final int dpToPx(double dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    // Re-applies MATCH_PARENT to the children and the expected size to both PK containers.
    public final void recheckPkLayout(final int width, final int height) {
        if (layoutMode != LayoutMode.PK_DUAL) {
            Logger.info(TAG + " 🔧 延迟验证跳过：当前模式已不是PK_DUAL，当前模式=" + layoutMode);
            return;
        }

        Logger.info(TAG + " 🔧 延迟验证：再次检查PK布局");

        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();

            if (params != null && (params.width != ViewGroup.LayoutParams.MATCH_PARENT || params.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                child.setLayoutParams(params);
                Logger.warn(TAG + " 🔧 延迟修复：左侧容器子视图[" + i + "]被改回固定尺寸，重新设置为MATCH_PARENT");
            }
        }

        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();

            if (params != null && (params.width != ViewGroup.LayoutParams.MATCH_PARENT || params.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                child.setLayoutParams(params);
                Logger.warn(TAG + " 🔧 延迟修复：右侧容器子视图[" + i + "]被改回固定尺寸，重新设置为MATCH_PARENT");
            }
        }

        // Both containers must already have layout params, because they are dereferenced without a
        // null check.
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        if (leftParams.width != width || leftParams.height != height) {
            leftParams.width = width;
            leftParams.height = height;
            leftContainer.setLayoutParams(leftParams);
            leftContainer.requestLayout();
            Logger.warn(TAG + " 🔧 延迟修复：左侧容器尺寸被改变，重新设置为 " + width + "x" + height);
        }

        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        if (rightParams.width != width || rightParams.height != height) {
            rightParams.width = width;
            rightParams.height = height;
            rightContainer.setLayoutParams(rightParams);
            rightContainer.requestLayout();
            Logger.warn(TAG + " 🔧 延迟修复：右侧容器尺寸被改变，重新设置为 " + width + "x" + height);
        }

    }

    // Views already attached to the right container are left in place so their Surface is kept.
    public void assignViews(final View[] flutterViews, final LayoutMode targetMode) {
        Logger.info(TAG + " 🎯 开始分配视图槽位到PK容器");

        boolean hasLargeAvatar = largeAvatar != null;
        boolean hasSmallAvatar = smallAvatar != null;
        boolean hasLeftNameText = leftNameText != null;

        boolean needReassignLeft = true;
        boolean needReassignRight = true;

        if (flutterViews != null && flutterViews.length >= 1 && flutterViews[0] != null) {
            if ((ViewGroup) flutterViews[0].getParent() == leftContainer) {
                needReassignLeft = false;
                Logger.info(TAG + " 🎯 左侧槽位已在正确位置，跳过移除避免Surface销毁");
            }
        }

        if (flutterViews != null && flutterViews.length >= 2 && flutterViews[1] != null) {
            if ((ViewGroup) flutterViews[1].getParent() == rightContainer) {
                needReassignRight = false;
                Logger.info(TAG + " 🎯 右侧槽位已在正确位置，跳过移除避免Surface销毁");

                if (rightContainer.getVisibility() != View.VISIBLE) {
                    Logger.warn(TAG + " 🔧 右侧容器不可见，立即修复: visibility=" + rightContainer.getVisibility());
                    rightContainer.setVisibility(View.VISIBLE);
                    rightContainer.setAlpha(1.0f);
                }

                int containerWidth = getWidth();
                ViewGroup.LayoutParams params = rightContainer.getLayoutParams();

                // A params width of 0 or below covers 0 as well as the negative MATCH_PARENT and
                // WRAP_CONTENT constants. A measured width of 0 means the container was never laid
                // out at a real size. For example, a 1080px host gives 540x540 at x=540.
                if (containerWidth > 0 && (params.width <= 0 || rightContainer.getWidth() == 0)) {
                    int halfWidth = containerWidth / 2;
                    int height = hasCustomPKParams ? dpToPx(customPKHeight) : getHeight();
                    int topY = hasCustomPKParams ? dpToPx(customPKTop) : 0;

                    Logger.warn(TAG + " 🔧 右侧容器尺寸异常(width=" + params.width + ", actual=" + rightContainer.getWidth() + ")，立即修复为: " + halfWidth + "x" + height);
                    params.width = halfWidth;
                    params.height = height;
                    rightContainer.setLayoutParams(params);
                    rightContainer.setX(halfWidth);
                    rightContainer.setY(topY);
                    rightContainer.requestLayout();
                }
            }
        }

        // Clearing a container also drops its avatar and name views, which is why they are
        // re-added below. A kept container retains its own views untouched.
        if (needReassignLeft) {
            Logger.info(TAG + " 🔄 需要重新分配左侧容器");
            leftContainer.removeAllViews();
        }

        if (needReassignRight) {
            Logger.info(TAG + " 🔄 需要重新分配右侧容器");
            rightContainer.removeAllViews();
        }

        if (needReassignLeft) {

            if (hasLargeAvatar && largeAvatar != null) {
                Logger.info(TAG + " 🔧 重新添加大窗口头像到容器");
                LayoutParams params = (LayoutParams) largeAvatar.getLayoutParams();
                if (params == null) {
                    int size = dpToPx(120);
                    params = new LayoutParams(size, size);
                    params.gravity = Gravity.CENTER;
                }
                leftContainer.addView(largeAvatar, params);
            } else if (layoutMode == LayoutMode.PRIVATE_CHAT) {
                Logger.info(TAG + " 🔧 私聊模式首次创建大窗口头像");
                createAvatarViews();
            }
        }

        if (needReassignRight) {

            if (hasSmallAvatar && smallAvatar != null) {
                Logger.info(TAG + " 🔧 重新添加小窗口头像到容器");
                LayoutParams params = (LayoutParams) smallAvatar.getLayoutParams();
                if (params == null) {

                    int size = (int)(pipWidth * 0.6f);
                    if (size <= 0) {
                        size = dpToPx(109);
                    }
                    params = new LayoutParams(size, size);
                    params.gravity = Gravity.CENTER;
                }
                rightContainer.addView(smallAvatar, params);
            } else if (layoutMode == LayoutMode.PRIVATE_CHAT) {
                // smallAvatar can be non-null here while hasSmallAvatar is false only if it was
                // assigned during this call. The call at 174 is the only place in this method
                // where that can happen.
                if (smallAvatar == null) {
                    Logger.info(TAG + " 🔧 私聊模式首次创建小窗口头像");
                    createAvatarViews();
                } else {
                    Logger.info(TAG + " 🔧 重新添加小窗口头像到容器");
                    LayoutParams params = new LayoutParams(dpToPx(109), dpToPx(109));
                    params.gravity = Gravity.CENTER;
                    rightContainer.addView(smallAvatar, params);
                }
            }
        }

        if (needReassignLeft && hasLeftNameText && leftNameText != null) {
            Logger.info(TAG + " 🔧 重新添加大窗口名字TextView到容器");
            LayoutParams params = (LayoutParams) leftNameText.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                params.topMargin = dpToPx(80);
            }
            leftContainer.addView(leftNameText, params);
        }

        // This return happens after the containers were already cleared and any avatars re-added.
        // A null or empty array therefore leaves the cleared containers holding only those views.
        if (flutterViews == null || flutterViews.length == 0) {
            Logger.warn(TAG + " 没有槽位需要分配");
            return;
        }

        // A null targetMode falls back to layoutMode. This method never writes layoutMode itself.
        final LayoutMode modeToUse = (targetMode != null) ? targetMode : layoutMode;

        Logger.info(TAG + " 🎯 使用模式: " + modeToUse + " (当前: " + layoutMode + ", 目标: " + targetMode + ")");

        if (modeToUse == LayoutMode.PK_DUAL || modeToUse == LayoutMode.PRIVATE_CHAT) {

            // The view is detached from its old parent first because addView throws
            // IllegalStateException for a child that already has a parent.
            if (needReassignLeft && flutterViews.length >= 1 && flutterViews[0] != null) {
                if (flutterViews[0].getParent() != null) {
                    ((ViewGroup) flutterViews[0].getParent()).removeView(flutterViews[0]);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
                leftContainer.addView(flutterViews[0], params);
                Logger.info(TAG + " 🎯 槽位0添加到左侧容器（MATCH_PARENT）");
            } else if (!needReassignLeft) {
                Logger.info(TAG + " ⏭️ 槽位0已在左侧容器，跳过添加");
            }

            if (needReassignRight && flutterViews.length >= 2 && flutterViews[1] != null) {
                if (flutterViews[1].getParent() != null) {
                    ((ViewGroup) flutterViews[1].getParent()).removeView(flutterViews[1]);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
                rightContainer.addView(flutterViews[1], params);
                Logger.info(TAG + " 🎯 槽位1添加到右侧容器（MATCH_PARENT）");
            } else if (!needReassignRight) {
                Logger.info(TAG + " ⏭️ 槽位1已在右侧容器，跳过添加");
            }
        } else {

            // SINGLE mode places only slot 0 and adds it with the container's default params. Slot
            // 1 is never placed, so a cleared right container stays without it.
            if (needReassignLeft && flutterViews.length >= 1 && flutterViews[0] != null) {
                if (flutterViews[0].getParent() != null) {
                    ((ViewGroup) flutterViews[0].getParent()).removeView(flutterViews[0]);
                }
                leftContainer.addView(flutterViews[0]);
                Logger.info(TAG + " 🎯 槽位0添加到左侧容器（单人模式）");
            } else if (!needReassignLeft) {
                Logger.info(TAG + " ⏭️ 槽位0已在左侧容器，跳过添加（单人模式）");
            }
        }

        Logger.info(TAG + " 🎯 分配完成 - 左侧容器子视图数: " + leftContainer.getChildCount() +
                ", 右侧容器子视图数: " + rightContainer.getChildCount());

        // This runs only when the right slot was kept. It repeats the zero-width repair after the
        // children change, and also restores visibility and alpha.
        if (modeToUse == LayoutMode.PK_DUAL && !needReassignRight) {
            int containerWidth = getWidth();
            int rightWidth = rightContainer.getWidth();

            if (containerWidth > 0 && rightWidth == 0) {
                Logger.warn(TAG + " 🔧 检测到右侧容器尺寸为0，强制修复PK布局参数");
                int halfWidth = containerWidth / 2;
                int height = hasCustomPKParams ? dpToPx(customPKHeight) : getHeight();
                int topY = hasCustomPKParams ? dpToPx(customPKTop) : 0;

                ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
                params.width = halfWidth;
                params.height = height;
                rightContainer.setLayoutParams(params);
                rightContainer.setX(halfWidth);
                rightContainer.setY(topY);
                rightContainer.setVisibility(View.VISIBLE);
                rightContainer.setAlpha(1.0f);
                rightContainer.requestLayout();

                Logger.info(TAG + " 🔧 右侧容器布局已修复 - 尺寸: " + halfWidth + "x" + height);
            }
        }

        if (modeToUse == LayoutMode.PK_DUAL || modeToUse == LayoutMode.PRIVATE_CHAT) {

            Logger.info(TAG + " 🔥 添加子视图后，立即重新强制应用布局参数");

            if (modeToUse == LayoutMode.PK_DUAL) {
                // Without custom PK params, the container sizes are not re-forced here.
                if (hasCustomPKParams) {
                    int containerWidth = getWidth();
                    int halfWidth = containerWidth / 2;
                    int pkHeight = dpToPx(customPKHeight);
                    int pkTop = dpToPx(customPKTop);

                    ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
                    leftParams.width = halfWidth;
                    leftParams.height = pkHeight;
                    leftContainer.setLayoutParams(leftParams);
                    leftContainer.setX(0);
                    leftContainer.setY(pkTop);

                    ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
                    rightParams.width = halfWidth;
                    rightParams.height = pkHeight;
                    rightContainer.setLayoutParams(rightParams);
                    rightContainer.setX(halfWidth);
                    rightContainer.setY(pkTop);

                    leftContainer.requestLayout();
                    rightContainer.requestLayout();

                    Logger.info(TAG + " 🔥 重新强制应用完成 - 左右容器: " + halfWidth + "x" + pkHeight + "px");
                }
            }

            // Validation is posted to the message queue, so it runs after this method returns
            // rather than during it.
            this.post(() -> {
                runPkLayoutValidation();
            });
        } else {

            dumpViewHierarchy();
        }
    }

    // Measures and lays out the container synchronously with its current size.
    public final void syncLayout(String reason) {
        int width = getWidth();
        int height = getHeight();

        // Before the first layout the size is 0. Measuring with EXACTLY 0 would collapse every
        // child, so the pass is skipped.
        if (width <= 0 || height <= 0) {
            Logger.warn(TAG + " ⏭️ 容器尚未完成首次布局(" + width + "x" + height + ")，跳过同步布局: " + reason);
            return;
        }

        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getLeft() + width, getTop() + height);

        Logger.info(TAG + " 📐 同步布局完成(" + reason + ") - " +
                "左容器: " + leftContainer.getWidth() + "x" + leftContainer.getHeight() + " y=" + leftContainer.getY() + ", " +
                "右容器: " + rightContainer.getWidth() + "x" + rightContainer.getHeight() + " x=" + rightContainer.getX());
    }

}
