package com.example.flutter_player_kit_v2.layout;

import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import logic.ChannelManager;
import logic.PrivateChatManager;

import logging.Logger;

/**
 * Player layout container that arranges the video containers for the single, PK dual and private chat modes.
 */
public class PlayerLayoutContainer extends FrameLayout {

    /**
     * Layout modes supported by the container.
     */
    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static LayoutMode[] allModes() {
            return new LayoutMode[] { SINGLE, PK_DUAL, PRIVATE_CHAT };
        }
    }

    public static PlayerLayoutContainer instance;

    // Main video container
    public FrameLayout leftContainer;
    // Right container, used in PK mode and as the private chat small window
    public FrameLayout rightContainer;
    public String label;

    public LayoutMode layoutMode = LayoutMode.SINGLE;

    // Custom PK layout parameters (dp)
    public double customPKTop = 0.0;
    public double customPKHeight = 0.0;
    public boolean hasCustomPKParams = false;

    // Private chat small window parameters
    public double pipWidth = 0.0;
    public double pipHeight = 0.0;
    public double panelTop = 0.0;
    public double aspectRatio = 0.0;

    /**
     * Volatile because these flags may be read from threads other than the one that sets them.
     */
    public volatile boolean smallWindowShown = false;
    public volatile boolean smallWindowAllowed = false;
    public float leftAlpha = 0.0F;
    public float lastPipX = 0.0F;
    public float dragStartY = 0.0F;

    // Mode waiting to be applied once the container has a height
    public LayoutMode pendingMode = null;
    public boolean borderVisible = false;

    public volatile boolean layoutReady = false;

    public Runnable animationRunnable = null;

    /**
     * Applies the avatar background: black with rounded corners for the small window, dark purple otherwise.
     */
    public final void applyAvatarStyle(ImageView view, boolean small) {
        // Any failure is only logged, and the view keeps its previous background.
        try {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            if (small) {
                // GradientDrawable takes the radius in pixels, so the rounding is 15px on every
                // density.
                drawable.setCornerRadius(15.0F);
                drawable.setColor(0xFF000000);
                Logger.info("PlayerLayoutContainer \ud83c\udfa8 \u5e94\u7528\u5c0f\u7a97\u53e3\u5934\u50cf\u6837\u5f0f\uff1a\u9ed1\u8272\u80cc\u666f + 15px\u5706\u89d2\uff08\u5339\u914d\u53c2\u8003\u7ec4\u4ef6\uff09");
            } else {
                drawable.setColor(0xFF1F0834);
                Logger.info("PlayerLayoutContainer \ud83c\udfa8 \u5e94\u7528\u5927\u7a97\u53e3\u5934\u50cf\u6837\u5f0f\uff1a\u6df1\u7d2b\u8272\u80cc\u666f");
            }
            view.setBackground(drawable);
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer \ud83c\udfa8 \u5e94\u7528\u5934\u50cf\u6837\u5f0f\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Reacts to the container size changing from empty to a valid size: in private chat mode the small
     * window is moved to its position at the right.
     */
    public final void onLayoutChanged(View v, int left, int top, int right, int bottom,
                                      int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        int height = bottom - top;
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;

        // Fires only when the size goes from empty (either side zero or less) to fully positive.
        // Later resizes of an already sized container never move the small window here.
        if ((oldWidth <= 0 || oldHeight <= 0) && width > 0 && height > 0) {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udcd0 \u5bb9\u5668\u5c3a\u5bf8\u53d8\u5316: " + oldWidth + "x" + oldHeight
                    + " \u2192 " + width + "x" + height);

            // Both pipWidth and aspectRatio must be positive. Otherwise the small window stays
            // wherever it is.
            if (layoutMode == LayoutMode.PRIVATE_CHAT && pipWidth > 0.0 && aspectRatio > 0.0) {
                // aspectRatio is subtracted as a pixel offset from the right edge. For example,
                // width 1080, pipWidth 300 and aspectRatio 20 give rightX = 760.
                float rightX = (float) width - (float) pipWidth - (float) aspectRatio;
                float targetY = (float) panelTop;

                // A 1px tolerance skips the move when the window is already in place. The Y
                // position is only updated together with X.
                if (Math.abs(rightContainer.getX() - rightX) > 1.0F) {
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udcd0 \u4e8b\u4ef6\u9a71\u52a8\uff1a\u5bb9\u5668\u5c3a\u5bf8\u5c31\u7eea\uff0c\u81ea\u52a8\u8bbe\u7f6e\u5c0f\u7a97\u53e3\u4f4d\u7f6e");
                    rightContainer.setX(rightX);
                    rightContainer.setY(targetY);
                    Logger.info("PKV2-I: [PrivateChat] \u2705 \u5c0f\u7a97\u53e3\u4f4d\u7f6e\u5df2\u8bbe\u7f6e\u4e3a: ("
                            + rightX + "," + targetY + ")");
                }
            }
        }
    }

    public LayoutMode getCurrentMode() {
        return layoutMode;
    }

    public FrameLayout getLeftVideoContainer() {
        return leftContainer;
    }

    /**
     * @return PK container height in pixels, or MATCH_PARENT when no custom PK params are set
     */
    public int getPKContainerHeight() {
        // A positive height is required. Otherwise the method returns MATCH_PARENT (-1), not a
        // pixel count.
        if (hasCustomPKParams && customPKHeight > 0) {
            return dpToPx(customPKHeight);
        }
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * @return width of one side of the PK layout in pixels
     */
    public int getPKContainerWidth() {
        int containerWidth = getWidth();

        // Not measured yet: fall back to the short side of the screen
        if (containerWidth == 0) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            containerWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

        // Integer division drops the odd pixel, so 1081 gives 540.
        return containerWidth / 2;
    }

    public FrameLayout getRightVideoContainer() {
        return rightContainer;
    }

    /**
     * Applies the layout of the given mode right away.
     */
    public final void applyModeImmediately(LayoutMode mode) {
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        // In PK mode the physical screen width is used when the measured width differs from it
        if (mode == LayoutMode.PK_DUAL) {
            try {
                android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
                android.view.WindowManager wm = (android.view.WindowManager) getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(metrics);
                int physicalScreenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

                // Any mismatch is replaced by the short side of the real display, whether the
                // measured width is larger or smaller. If getRealMetrics throws, the measured
                // width is kept, even when it is 0.
                if (containerWidth != physicalScreenWidth && containerWidth > 0) {
                    Logger.warn("PlayerLayoutContainer [applyModeImmediately] getWidth()=" + containerWidth
                            + " \u4e0e\u7269\u7406\u5c4f\u5e55\u5bbd\u5ea6=" + physicalScreenWidth
                            + " \u4e0d\u4e00\u81f4\uff0c\u4f7f\u7528\u7269\u7406\u5c4f\u5e55\u5bbd\u5ea6");
                    containerWidth = physicalScreenWidth;
                } else if (containerWidth == 0) {
                    containerWidth = physicalScreenWidth;
                }
            } catch (Exception e) {
                Logger.warn("PlayerLayoutContainer [applyModeImmediately] getRealMetrics\u5f02\u5e38: " + e.getMessage());
            }
        }

        Logger.info("PlayerLayoutContainer applyModeImmediately - Container size: " +
              containerWidth + "x" + containerHeight + "px, mode: " + mode);

        Logger.info("PKV2-LAYOUT-DEBUG: [applyModeImmediately] mode=" + mode +
              ", containerSize=" + containerWidth + "x" + containerHeight +
              ", hasCustomPKParams=" + hasCustomPKParams);
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [applyModeImmediately] \u4fee\u6539\u524dleftContainer: " +
                  "actualSize=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() +
                  ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY() +
                  ", translationX=" + leftContainer.getTranslationX() +
                  ", translationY=" + leftContainer.getTranslationY());
        }

        if (mode == LayoutMode.PK_DUAL) {
           if (this.layoutMode != LayoutMode.PK_DUAL) {
                Logger.info("PlayerLayoutContainer \ud83d\udd25 [\u95ea\u73b0\u4fee\u590d] \u7acb\u5373\u8bbe\u7f6e\u6a21\u5f0f\u72b6\u6001: "
                        + this.layoutMode + " \u2192 PK_DUAL (applyModeImmediately\u5165\u53e3)");
                Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + this.layoutMode
                        + " \u2192 PK_DUAL (\u6765\u6e90: applyModeImmediately-PK\u5165\u53e3)");
                this.layoutMode = LayoutMode.PK_DUAL;
           }
            cancelDeferredTasks();

            Logger.info("PKV2-LAYOUT: \ud83d\udd0d \u5e03\u5c40\u8ba1\u7b97\u8be6\u60c5:");
            Logger.info("PKV2-LAYOUT:   \u5bb9\u5668\u5c3a\u5bf8: " + containerWidth + "x" + containerHeight + "px");
            Logger.info("PKV2-LAYOUT:   \u662f\u5426\u6709\u81ea\u5b9a\u4e49\u53c2\u6570: " + hasCustomPKParams);
            if (hasCustomPKParams) {
                Logger.info("PKV2-LAYOUT:   Flutter\u4f20\u9012customPKTop: " + customPKTop + "dp");
                Logger.info("PKV2-LAYOUT:   Flutter\u4f20\u9012customPKHeight: " + customPKHeight + "dp");
                Logger.info("PKV2-LAYOUT:   \u8bbe\u5907\u5bc6\u5ea6: " + getContext().getResources().getDisplayMetrics().density);
            }

            int targetHeight = containerHeight;
            // With custom params the height comes straight from customPKHeight, so a value of 0
            // gives a 0px height here. getPKContainerHeight falls back to MATCH_PARENT in that
            // case.
            if (hasCustomPKParams) {
                targetHeight = dpToPx(customPKHeight);
            }
            // Both halves use integer division, so an odd width loses one pixel. For example, 1081
            // gives two 540px halves, with the right half at x = 540.
            int leftWidth = containerWidth / 2;
            int rightWidth = containerWidth / 2;
            int targetTop = hasCustomPKParams ? dpToPx(customPKTop) : 0;

            Logger.info("PKV2-LAYOUT:switchToMode called   \u8f6c\u6362\u540e\u50cf\u7d20\u503c - top: " + targetTop + "px, height: " + targetHeight + "px");
            Logger.info("PKV2-LAYOUT:switchToMode called   \u8ba1\u7b97\u540e\u76ee\u6807\u503c - width: " + leftWidth + "px");

            Logger.info("PlayerLayoutContainer PK_DUAL immediate mode - Target size: switchToMode called" + leftWidth + "x" + targetHeight +
                  "px, Target top: " + targetTop + "px");

            // Left half
            LayoutParams leftParams = new LayoutParams(leftWidth, targetHeight);
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(targetTop);
            leftContainer.setVisibility(View.VISIBLE);
            leftContainer.setAlpha(1.0f);

            // Right half
            LayoutParams rightParams = new LayoutParams(rightWidth, targetHeight);
            rightContainer.setLayoutParams(rightParams);
            // The right half starts exactly where the left half ends.
            rightContainer.setX(leftWidth);
            rightContainer.setY(targetTop);
            rightContainer.setVisibility(View.VISIBLE);
            rightContainer.setAlpha(1.0f);
            this.layoutMode = LayoutMode.PK_DUAL;
            Logger.info("PlayerLayoutContainer \ud83d\udd25 [Android\u4fee\u590d] \u5f3a\u5236\u8bbe\u7f6e\u5f53\u524d\u6a21\u5f0f\u4e3a PK_DUAL");

            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();

            Logger.info("PlayerLayoutContainer PK_DUAL applied - Left: switchToMode called" + leftWidth + "x" + targetHeight +
                  " at (0, " + targetTop + "), Right: " + rightWidth + "x" + targetHeight +
                  " at (" + leftWidth + ", " + targetTop + ")");

            // Enforce the container size again after the layout pass
            final int finalHeight = targetHeight;
            post(() -> {
                enforceContainerSize(leftWidth, finalHeight);
            });

        }
        else if (mode == LayoutMode.PRIVATE_CHAT) {
            Logger.info("PlayerLayoutContainer \u5e94\u7528\u79c1\u804a\u6a21\u5f0f\u5e03\u5c40");
            applyPrivateChatLayout();
        }
        else {
            Logger.info("PlayerLayoutContainer \ud83d\udd25 [SINGLE\u6a21\u5f0f\u4fee\u590d] \u5f00\u59cb\u6062\u590d\u5168\u5c4f\u5e03\u5c40");
            Logger.info("PlayerLayoutContainer \ud83d\udd25 [SINGLE\u6a21\u5f0f\u4fee\u590d] \u4fee\u590d\u524d - X:" + leftContainer.getX()
                    + ", Y:" + leftContainer.getY() + ", W:" + leftContainer.getWidth() + ", H:" + leftContainer.getHeight());

            // Single mode: left container fills the whole view
            LayoutParams fullParams = (LayoutParams) leftContainer.getLayoutParams();
            fullParams.width = LayoutParams.MATCH_PARENT;
            fullParams.height = LayoutParams.MATCH_PARENT;
            fullParams.topMargin = 0;
            fullParams.leftMargin = 0;
            fullParams.rightMargin = 0;
            fullParams.bottomMargin = 0;
            fullParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            leftContainer.setLayoutParams(fullParams);

            // Clear offsets and translations
            leftContainer.setX(0);
            leftContainer.setY(0);
            leftContainer.setTranslationX(0);
            leftContainer.setTranslationY(0);
            leftContainer.requestLayout();

            // GONE, rather than INVISIBLE, so the right container takes no space in single mode.
            rightContainer.setVisibility(View.GONE);

            // A reference to the posted runnable is kept in animationRunnable, and each SINGLE
            // switch overwrites the previous reference.
            post(animationRunnable = () -> fixSingleLayout());

        }
        Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + this.layoutMode + " \u2192 " + mode
                + " (\u6765\u6e90: applyModeImmediately)");
        // Runs for every branch. In PK mode layoutMode is already PK_DUAL by now, so the trace log
        // shows no change. Listeners are notified only after the field is stored.
        this.layoutMode = mode;
        notifyLayoutModeChanged(mode);

    }

    /**
     * Shows the small window with the already set parameters when it has not been shown yet.
     */
    public final void showSmallWindowFallback() {
        // All four conditions must hold. A window already shown, not allowed, or with a zero size
        // is never reopened here.
        if (!smallWindowShown && smallWindowAllowed && pipWidth > 0 && pipHeight > 0) {
            Logger.warn("PKV2-W: [PrivateChat] \u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u5c31\u7eea\uff0c\u4f7f\u7528\u5df2\u8bbe\u7f6e\u7684\u53c2\u6570\u663e\u793a\u5c0f\u7a97\uff08\u964d\u7ea7\u65b9\u6848-\u56de\u8c03\u89e6\u53d1\uff09");
            fallbackToSmallWindow();
        }
    }

    public final void applyPKLayoutParams() {
        // Without custom params nothing is changed, because height and top are only defined by
        // them.
        if (!hasCustomPKParams) {
            Logger.warn("PlayerLayoutContainer No custom PK params to apply");
            return;
        }

        Logger.info("PlayerLayoutContainer Applying PK layout params - top: " + customPKTop +
                ", height: " + customPKHeight);
        Logger.info("PlayerLayoutContainer \ud83d\udd25 \u5f53\u524dY\u4f4d\u7f6e: " + leftContainer.getY()
                + ", \u76ee\u6807Y\u4f4d\u7f6e: " + customPKTop + ", \u5f53\u524d\u6a21\u5f0f: " + layoutMode);

        Logger.info("PlayerLayoutContainer \ud83d\udd25 [Android\u4fee\u590d] \u5f3a\u5236\u5e94\u7528\u5b8c\u6574\u7684PK\u5e03\u5c40\uff08\u76f4\u63a5\u52a0\u5165PK\u623f\u95f4\u573a\u666f\uff09");

        int containerWidth = getWidth();
        // Unlike getPKContainerWidth, this falls back to widthPixels rather than the short side.
        // In landscape the halves are therefore split from the long side.
        if (containerWidth == 0) {
            // Not measured yet: use the screen width
            containerWidth = getResources().getDisplayMetrics().widthPixels;
            Logger.warn("PlayerLayoutContainer \u26a0\ufe0f getWidth()\u8fd4\u56de0\uff0c\u4f7f\u7528\u5c4f\u5e55\u5bbd\u5ea6: "
                    + containerWidth + "px");
        }
        int leftWidth = containerWidth / 2;
        int rightWidth = containerWidth / 2;
        int height = dpToPx(customPKHeight);
        int top = dpToPx(customPKTop);

        // The existing params are changed in place, so margins and gravity are kept, unlike in
        // applyModeImmediately.
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.width = leftWidth;
        leftParams.height = height;
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setX(0);
        leftContainer.setY(top);

        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = rightWidth;
        rightParams.height = height;
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setX(leftWidth);
        rightContainer.setY(top);

        syncLayout("applyPKLayoutParams");
    }

    /**
     * Finishes the avatar setup: fixes the view hierarchy and, in private chat mode, reapplies the video
     * visibility from the current chat state.
     */
    public final void initAvatar() {
        ensureTextureViewHierarchy();
        Logger.info("PlayerLayoutContainer \ud83d\udd27 \u5df2\u786e\u4fddTextureView\u5c42\u7ea7\u5728\u5934\u50cf\u4e4b\u4e0a");

        Logger.info("PlayerLayoutContainer \ud83d\udd25 \u5934\u50cf\u521d\u59cb\u5316\u5b8c\u6210\uff0c\u6839\u636e\u6444\u50cf\u5934\u72b6\u6001\u91cd\u65b0\u5e94\u7528\u89c6\u9891\u72b6\u6001");

        if (layoutMode == LayoutMode.PRIVATE_CHAT) {
            PrivateChatManager chatMgr = PrivateChatManager.getInstance();
            // Both flags default to true when the chat manager or its channel manager is missing.
            boolean isLocalAudioEnabled = true;
            boolean isRemoteVideoEnabled = true;

            if (chatMgr != null) {
                ChannelManager channelMgr = chatMgr.getChannelManager();
                if (channelMgr != null) {
                    // The local audio flag is what gets passed as the first, local, argument to
                    // setVideoVisible.
                    isLocalAudioEnabled = channelMgr.getAudioEnabled();
                }
                isRemoteVideoEnabled = chatMgr.getRemoteVideoEnabled();
            }

            setVideoVisible(isLocalAudioEnabled, isRemoteVideoEnabled);
            Logger.info("PlayerLayoutContainer \ud83d\udd25 \u79c1\u804a\u6a21\u5f0f\uff1a\u6839\u636e\u5b9e\u9645\u72b6\u6001\u5e94\u7528\u89c6\u9891\u53ef\u89c1\u6027 - \u672c\u5730:"
                    + isLocalAudioEnabled + " \u8fdc\u7aef:" + isRemoteVideoEnabled);
        }
    }

    /**
     * Applies the pending mode if there is one and the container already has a height.
     */
    public void applyPendingMode() {
        if (this.pendingMode != null && getHeight() > 0) {
            Logger.info("PlayerLayoutContainer \ud83d\udd25 \u624b\u52a8\u5e94\u7528\u5f85\u5904\u7406\u7684\u6a21\u5f0f: "
                    + this.pendingMode);
            LayoutMode mode = this.pendingMode;
            boolean pendingFlag = this.borderVisible;
            // The pending state is cleared before switching, so the mode is consumed once.
            // borderVisible is passed along as the second argument and reset too.
            this.pendingMode = null;
            this.borderVisible = false;
            switchToMode(mode, pendingFlag);
            return;
        }
        // With height 0 the mode stays pending, so a later call can apply it.
        if (this.pendingMode != null) {
            Logger.warn("PlayerLayoutContainer \u5f85\u5904\u7406\u6a21\u5f0f\u5b58\u5728\u4f46\u5bb9\u5668\u9ad8\u5ea6\u4e3a0: "
                    + this.pendingMode + ", height: " + getHeight());
            return;
        }
        Logger.debug("PlayerLayoutContainer \u65e0\u5f85\u5904\u7406\u6a21\u5f0f\u9700\u8981\u5e94\u7528");
    }

    public final void updateVisibility(boolean localVisible, boolean remoteVisible) {
        setVideoVisible(localVisible, remoteVisible);
    }

}
