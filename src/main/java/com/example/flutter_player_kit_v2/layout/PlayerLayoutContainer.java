/*
 * Arranges two child FrameLayouts in three layouts. SINGLE lets the left child fill the view.
 * PK_DUAL gives each child half the screen width at a top and height stored in dp. PRIVATE_CHAT
 * lets the left child fill the view and turns the right child into a draggable small window sized
 * in px. Setters such as setPKLayoutParams and setPrivateChatLayoutParams store values in shared
 * fields, and switchToMode applies a mode at once, by a 600ms animation, or later through posted
 * Runnables held in fields so they can be cancelled. onMeasure, onLayout and several delayed
 * checks re-impose the stored sizes and positions after other code changes them. setVideoVisible
 * swaps each side between its video views and an avatar with a name, and mode changes and clicks
 * are reported to Flutter through EventManager events.
 */
package com.example.flutter_player_kit_v2.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.privatechat.ChannelManager;
import app.privatechat.EventManager;
import app.privatechat.PlayMode;
import app.privatechat.PlayerManager;
import app.privatechat.PrivateChatController;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import logging.Logger;

/**
 * 可拖拽交互 + PK 左右分屏 + 私聊小窗 的 FrameLayout 容器。
 *
 * 固定两子：leftContainer（主大画面），rightContainer（PK 对端 / 私聊小窗）。
 */
public class PlayerLayoutContainer extends FrameLayout {

    /**
     * The three layouts the container can take. layoutMode holds the active one; pendingMode holds
     * one that could not be applied yet because private-chat parameters were missing or the
     * container still had no height.
     */
    public enum LayoutMode {
        SINGLE, PK_DUAL, PRIVATE_CHAT;
        public static LayoutMode[] allModes() { return values(); }
    }

    // 静态实例：用于Java端访问
    public static PlayerLayoutContainer instance;

    /**
     * The main view. It is full size in SINGLE and PRIVATE_CHAT and the left half in PK_DUAL. It
     * holds coverImage at index 0, largeAvatar, the name label when shown, and the video views
     * that assignViews places into it.
     */
    public FrameLayout leftContainer;
    /**
     * The second view. It is the right half in PK_DUAL, the small draggable window in
     * PRIVATE_CHAT, and GONE in SINGLE. Besides video and avatar views it can hold the tagged
     * black_background and border_overlay views that addBorderOverlay creates and several methods
     * look up by tag.
     */
    public FrameLayout rightContainer;
    /**
     * Circular avatar for the right side, shown when that side's video is off. createAvatarViews
     * builds it, and its size is 60% of pipWidth, or 109dp when that gives nothing.
     */
    public ImageView smallAvatar;
    /**
     * Circular avatar centred in leftContainer at 120dp, shown when the left side's video is off.
     * setVideoVisible and refreshLargeWindow raise it above the gradient background.
     */
    public ImageView largeAvatar;
    /**
     * Full-size image that initViews adds to rightContainer. updateAvatar loads into it for any
     * position other than left, and setVideoVisible keeps it GONE in both of its right-side
     * branches.
     */
    public ImageView rightAvatar;
    /**
     * Full-size image at the bottom of leftContainer. updateAvatar loads into it for the left
     * position, and forceInitAvatarView gives it a name-derived background colour when it has no
     * drawable.
     */
    public ImageView coverImage;
    /**
     * Name label for the large window. initViews creates it without a parent; setVideoVisible and
     * refreshLargeWindow attach it 80dp below the centre of leftContainer when a name exists.
     */
    public TextView leftNameText;
    /**
     * Name label centred in rightContainer. setAvatarInfo writes its text, while setVideoVisible
     * and endPrivateChat hide it.
     */
    public TextView rightName;

    /**
     * Name for the right side, stored by setAvatarInfo from its rightName argument. It is used to
     * load or colour the small avatar, and "用户" replaces it when it is null or empty.
     */
    public String label;
    public String leftName;
    public String leftAvatarUrl;
    public String rightAvatarUrl;
    /**
     * setAvatarInfo stores the sizes it receives here and passes them on to forceInitAvatarView,
     * where they appear only in a log line.
     */
    public int leftHeight;
    public int leftWidth;
    public int pkDelayMs;
    public int pendingMode2;

    /**
     * The AnimatorSet from the latest animateToPKMode or animateToSingleMode call. cancelAnimator
     * stops it while it runs; switchToMode, resetLayout and onDetachedFromWindow call
     * cancelAnimator so a stale animation cannot keep writing LayoutParams.
     */
    public AnimatorSet layoutAnimator;

    /**
     * The current layout. Several paths write it before the views reach their final size;
     * animateToPKMode, for example, sets PK_DUAL before its animator starts. Checks that read it
     * therefore see the target layout rather than what is drawn.
     */
    public LayoutMode layoutMode = LayoutMode.SINGLE;
    /**
     * True while a mode animation runs. switchLayoutMode sets it, and the animator listeners clear
     * it through setTransitionLocked. While it is true, onMeasure skips its PK size enforcement,
     * and setPKLayoutParams and setPrivateChatLayoutParams store values without applying them.
     */
    public boolean animating = false;
    /**
     * Set by setVideoPositionRight. When true, channel 1 maps to the left window and channel 2 to
     * the right. When false, setVideoVisible swaps the two visibility flags, and
     * isPrivateChatVisible swaps which video flag each window reads.
     */
    public boolean chatVisible = false;  // 私聊是否可见
    /**
     * Time and argument text of the previous setVideoVisible call. Two calls less than 100ms apart
     * are only logged as a burst; both are still processed.
     */
    public long lastUpdateTime = 0;
    public String lastVisibleCallLog = ""; // 上次输出的chatVisible调用日志
    // 🔥 PK布局参数（来自Flutter层）
    public double customPKTop = 0;
    /**
     * Custom PK height and top in dp. hasCustomPKParams is true only after setPKLayoutParams
     * received a height above zero, or after validatePkLayout copied cached values. Every PK size
     * is derived from these through dpToPx.
     */
    public double customPKHeight = 0;
    public boolean hasCustomPKParams = false;

    // 🔥 私聊参数（来自Flutter层）
    public double pipWidth = 0;      // 小窗宽度
    /**
     * The private-chat values are px that setPrivateChatLayoutParams clamps to be non-negative.
     * The small window's left edge is computed from them as container width minus pipWidth minus
     * aspectRatio, and its top is panelTop.
     */
    public double pipHeight = 0;     // 小窗高度
    public double panelTop = 0;      // 小窗顶部距离
    public double aspectRatio = 0;   // 小窗距右边缘的距离
    /**
     * Set by every setPrivateChatLayoutParams call, even when the sizes are zero, and cleared by
     * endPrivateChat. While it is false, switchToMode parks a PRIVATE_CHAT request in pendingMode
     * instead of applying it.
     */
    public boolean hasPrivateChatParams = false;

    /**
     * Re-entry guard for applyPrivateChatLayout. It is set just before the layout work and cleared
     * on every exit after that point, so a call made during a pass returns without changes.
     */
    public volatile boolean isApplying = false;
    /**
     * Start time of the last applyPrivateChatLayout pass. A repeat call with an unchanged pip size
     * within 50ms of it is skipped.
     */
    public long lastApplyTimeMs = 0;

    // 最后一次应用的参数
    public double appliedWidth = 0;
    /**
     * appliedWidth and appliedHeight hold the pip size of the last completed
     * applyPrivateChatLayout pass. A difference from pipWidth or pipHeight marks the parameters as
     * changed, which hides the window and clears smallWindowShown so it goes through the full show
     * path again.
     */
    public double appliedHeight = 0;

    /**
     * Time of the last size or position repair in the second half of onLayout. Further repairs
     * there are skipped for 500ms after it, so a repair's own relayout does not start another one
     * at once.
     */
    public long enterTimeMs = 0;
    public long exitTimeMs = 0;

    /**
     * updateLayoutForFullScreen skips a call within 800ms of lastFullScreenFixTime only while this
     * flag is true; when it is false every call goes through.
     */
    public boolean fixDebounceArmed = false;
    public Runnable pendingRunnable = null;

    public long lastClickTime = 0;

    /**
     * Set at the end of showSmallWindow and cleared by the resets, by changed parameters, and by a
     * failed show. addBorderOverlay draws nothing without it unless forced, and the fallback show
     * paths act only while it is false.
     */
    public volatile boolean smallWindowShown = false;  // 小窗是否已显示
    /**
     * Set when setPrivateChatLayoutParams receives a positive width and height, and cleared by
     * resetSmallWindowState. showSmallWindowWithBorder, monitorPrivateChat and the fallback paths
     * do nothing while it is false.
     */
    public volatile boolean smallWindowAllowed = false;  // 🔥 是否允许显示小窗
    /**
     * Set by onRemoteVideoCanvasReady. When no active PrivateChatController is found,
     * applyPrivateChatLayout uses it to choose an immediate show on the next pass over a check
     * 500ms later.
     */
    public volatile boolean isRemoteVideoCanvasReady = false;  // 🔥 远程视频Canvas是否已就绪

    /**
     * Short side of the real display in px, measured on the first call to getReliableScreenWidth
     * and reused after that; zero means it has not been measured yet.
     */
    public int cachedScreenWidth = 0;

    /**
     * applyPrivateChatLayout sets it when it restores PRIVATE_CHAT from a valid play mode, and
     * endPrivateChat clears it. monitorPrivateChat runs only while it is true, and switchToMode
     * uses it to hold PRIVATE_CHAT for 5 seconds after lastShowTime.
     */
    public volatile boolean dragActive = false;
    public volatile boolean isDragging = false;

    /**
     * Start of the current private chat for the 5-second hold in switchToMode. It is written only
     * while still 0, and endPrivateChat sets it back to 0.
     */
    public long lastShowTime = 0;
    public long lastHideTime = 0;

    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL in onDragTouch. MOVE and UP events
     * without a DOWN first return false and move nothing.
     */
    public boolean layoutScheduled = false;

    /**
     * savedAlpha and leftAlpha hold the raw screen X and Y of the touch-down in onDragTouch; every
     * move and the tap test measure the finger's offset from them.
     */
    public float savedAlpha = 0;
    public float leftAlpha = 0;
    /**
     * lastPipX and dragStartY hold the small window's X and Y at touch-down, and a drag places the
     * window at that origin plus the finger's raw offset. applyPrivateChatLayout also writes the
     * window's position here after placing it.
     */
    public float lastPipX = 0;
    public float dragStartY = 0;  // 拖动开始时的Y坐标

    /**
     * A mode whose application was postponed. borderVisible carries the animate flag of that
     * request. applyPendingMode, onSizeChanged and setPrivateChatLayoutParams replay it and clear
     * both fields first.
     */
    public LayoutMode pendingMode = null;

    public boolean borderVisible = false;

    // 主线程 Handler
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    // 延迟任务引用
    public Runnable delayedTask = null;

    // 🎯 布局就绪标志
    public volatile boolean layoutReady = false;

    // 🔥 拖动标志：小窗是否确实被拖动过
    public boolean userDragged = false;
    // 用户拖拽保存的坐标（-1表示未设置）
    public float dragX = -1;
    /**
     * userDragged, dragX and dragY record where the user dropped the small window.
     * applyPrivateChatLayout and onLayout put the window back there instead of at the computed
     * corner, until endPrivateChat resets them to false and -1.
     */
    public float dragY = -1;

    /**
     * The 100ms retry that applyPrivateChatLayout posts while the container has no size. Keeping
     * it lets a new retry or clearPendingTasks remove the old one, so only one is pending.
     */
    public Runnable deferredTask = null;
    public Runnable modeSwitchRunnable = null;
    /**
     * The posted check that verifies the SINGLE position after applyModeImmediately.
     * cancelDeferredTasks removes it when a PK layout starts, and the check clears the field
     * itself when it runs.
     */
    public Runnable animationRunnable = null;
    /**
     * The FullScreenLayoutTask that updateLayoutForFullScreen posts. cancelDeferredTasks removes
     * it so it cannot act after a PK layout has started.
     */
    public Runnable fullScreenTask = null;
    /**
     * A task installed through setPrivateChatRunnable; clearPendingTasks removes it from the queue
     * and drops the reference.
     */
    public Runnable downgradeRunnable = null;
    // PK布局延迟验证任务
    public Runnable pkVerifyRunnable = null;

    public int rightWidth;
    public int rightHeight;
    public volatile boolean isPrivateChatActive = false;
    public volatile boolean isWaitingForSEIData = false;
    public long privateChatActivatedTime = 0L;

    public boolean layoutPending = false;
    public String privateChatStyle;
    public Runnable showRunnable = null;

    // Gesture tracking
    public float dragStartX = 0.0F;
    public Runnable hideRunnable = null;

    private static final String TAG = "PlayerLayoutContainer";

    /** 防抖：记录上次 layout 修复时间 */
    public long lastFullScreenFixTime = 0L;
    /**
     * While true, switchToMode does not hold PRIVATE_CHAT during its 5-second window.
     */
    public volatile boolean privateChatFixed = false;
    /**
     * Time of the last real mode change in switchToMode. For 800ms after it, a SINGLE layout that
     * looks wrong is left alone instead of being forced to full screen.
     */
    public long lastModeSwitchTime = 0L;

    public volatile boolean layoutFlag = false;
    public long lastHideTimeMs = 0L;
    public float lastAlpha = 0.0F;
    public boolean timerLocked = false;

    public boolean transitioning = false;

    public Runnable pendingTask = null;
    public String containerTag;
    public Runnable scheduledTask = null;
    public String currentKey;
    /**
     * Set by endPrivateChat for the span of its cleanup and its switch to SINGLE, and cleared once
     * that switch returns.
     */
    public volatile boolean layoutLocked = false;
    /**
     * Tags that mark the overlay views in rightContainer. endPrivateChat compares against these
     * constants; the other methods compare against the same literal strings.
     */
    private static final String TAG_BORDER = "border_overlay";
    private static final String TAG_BG = "black_background";
    /**
     * One-shot flag. The layout listener in showSmallWindowWithBorder sets it when it gives up
     * waiting for the right size, and the re-entered call reads and clears it first, so the size
     * check is skipped exactly once.
     */
    private boolean forceShowIgnoringSize = false;

    /**
     * Each construction overwrites the static instance, so getCurrentInstance returns the most
     * recently created container. initViews builds the whole child tree here, before the view is
     * attached or measured.
     */
    public PlayerLayoutContainer(Context context) {
        super(context);
        // 保存静态实例引用
        instance = this;
        initViews();
    }

    // ========== 供内部类访问的静态方法 ==========

    public static double getCustomPkTop(PlayerLayoutContainer container) {
        return container.customPKTop;
    }

    public static boolean isCustomPkParamsSet(PlayerLayoutContainer container) {
        return container.hasCustomPKParams;
    }

    public static boolean isDragActive(PlayerLayoutContainer container) {
        return container.dragActive;
    }

    public static LayoutMode getCurrentMode(PlayerLayoutContainer container) {
        return container.layoutMode;
    }

    public static boolean isLayoutReady(PlayerLayoutContainer container) {
        return container.layoutReady;
    }

    /**
     * 获取主大窗口容器（LeftContainer）的引用
     */
    public static FrameLayout getMainContainer(PlayerLayoutContainer container) {
        return container.leftContainer;
    }

    /**
     * 获取主线程Handler对象
     */
    public static Handler getMainHandler(PlayerLayoutContainer container) {
        return container.mainHandler;
    }

    /**
     * 获取右侧容器（RightContainer）的引用
     */
    public static FrameLayout getRightContainer(PlayerLayoutContainer container) {
        return container.rightContainer;
    }

    /**
     * 设置当前布局模式
     */
    public static void setCurrentMode(PlayerLayoutContainer container, LayoutMode mode) {
        container.layoutMode = mode;
    }

    /**
     * 设置动画锁定状态
     */
    public static void setTransitionLocked(PlayerLayoutContainer container, boolean animating) {
        container.animating = animating;
    }

    /**
     * 设置私聊降级检查任务
     */
    public static void setPrivateChatRunnable(PlayerLayoutContainer container, Runnable task) {
        container.downgradeRunnable = task;
    }

    /**
     * 设置PK布局验证任务
     */
    public static void setPkVerifyRunnable(PlayerLayoutContainer container, Runnable task) {
        container.pkVerifyRunnable = task;
    }

    public static int convertDpToPx(PlayerLayoutContainer container, double dp) {
        return container.dpToPx(dp);
    }

    public static void callRefreshContainers(PlayerLayoutContainer container) {
        // Stops the private-chat monitor; the 3-second timer in startPrivateChatMonitor calls this
        // to end the repeating check.
        container.stopPrivateChatMonitor();
    }

    public static boolean callHandleSmallWindowTouch(PlayerLayoutContainer container, View view, MotionEvent event) {
        // Forwards the small window's touch events to onDragTouch; setupSmallWindowDrag installs
        // this as the touch listener of rightContainer.
        return container.onDragTouch(view, event);
    }

    public static boolean callIsPrivateChatVisible(PlayerLayoutContainer container, boolean isVisible) {
        return container.isPrivateChatVisible(isVisible);
    }

    public static void callApplyLayoutMode(PlayerLayoutContainer container, LayoutMode mode) {
        // Sends the onLayoutAnimationEnd event for the mode. Both animation end listeners call it
        // last, after the final sizes are written.
        container.notifyLayoutAnimationEnd(mode);
    }

    public static void callScheduleLayoutCheck(PlayerLayoutContainer container) {
        // Sends the UI toggle event through onBigWindowClicked; the click listener installed by
        // setupLargeWindowClick calls it.
        container.onBigWindowClicked();
    }

    public static void callUpdateSmallWindowPosition(PlayerLayoutContainer container) {
        // Runs one monitorPrivateChat pass of position, visibility and mode checks; the monitor
        // loop calls it every 500ms.
        container.monitorPrivateChat();
    }

    /**
     * 获取实际的小窗容器（处理CardView包装）
     * 如果rightContainer被CardView包装，返回CardView；否则返回rightContainer本身
     */
    private View getActualSmallWindowContainer() {
        // When rightContainer sits inside a CardView, the CardView is returned, so
        // clampSmallWindowX and clampSmallWindowY keep the whole card inside the container bounds.
        if (rightContainer != null && rightContainer.getParent() instanceof androidx.cardview.widget.CardView) {
            return (View) rightContainer.getParent();
        }
        return rightContainer;
    }

    /**
     * 获取当前实例（用于静态访问）
     */
    public static PlayerLayoutContainer getCurrentInstance() {
        // Returns the most recently constructed container, or null if none has been built yet.
        return instance;
    }

    /**
     * 获取屏幕宽度（使用realMetrics）
     */
    private int getReliableScreenWidth() {
        // The first measurement is cached and reused for the life of the object, so later
        // rotations or display changes do not update it.
        if (cachedScreenWidth > 0) {
            return cachedScreenWidth;
        }
        
        int screenWidth;
        int rawWidth, rawHeight; // 保存调试信息
        
        try {
            // 使用realMetrics获取真实屏幕尺寸（包含状态栏等）
            android.util.DisplayMetrics realMetrics = new android.util.DisplayMetrics();
            android.view.WindowManager wm = (android.view.WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            // getRealMetrics includes the system bars. The shorter side is kept so a landscape
            // reading still yields the portrait width; for example 2400x1080 gives 1080.
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
            rawWidth = realMetrics.widthPixels;
            rawHeight = realMetrics.heightPixels;
            // 取较小的尺寸作为屏幕宽度
            screenWidth = Math.min(rawWidth, rawHeight);
        } catch (Exception e) {
            // 降级：使用getResources().getDisplayMetrics()
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            // When the window service lookup throws, the app's resource display metrics are used
            // instead, and their short side is cached the same way.
            rawWidth = metrics.widthPixels;
            rawHeight = metrics.heightPixels;
            screenWidth = Math.min(rawWidth, rawHeight);
        }
        
        // 边界检查
        if (screenWidth < 1000 || screenWidth > 1600) {
            // Widths outside 1000 to 1600 px are only logged; the value is still cached and used
            // by every later call.
            Logger.warn("PlayerLayoutContainer ⚠️ 屏幕宽度异常: " + screenWidth + ", raw: " + rawWidth + "x" + rawHeight);
        }
        
        cachedScreenWidth = screenWidth;
        Logger.info("PlayerLayoutContainer 📐 首次获取并缓存屏幕宽度(realMetrics): " + screenWidth + " (raw: " + rawWidth + "x" + rawHeight + ")");
        
        return screenWidth;
    }

    /**
     * 递归查找视频渲染视图（TextureView/SurfaceView等）并提升其层级
     */
    public final void bringTextureViewsToFront(ViewGroup group, String containerName) {
        // Matching is by simple class name containing TextureView, SurfaceView, VideoView or
        // RenderView, so subclasses with those words also match. Matched views get Z 10 and move
        // to the end of their parent; other ViewGroups are searched recursively.
        if (group != null) {
            try {
                for (int i = 0, n = group.getChildCount(); i < n; i++) {
                    View child = group.getChildAt(i);
                    String simpleName = child.getClass().getSimpleName();
                    if (!simpleName.contains("TextureView") && !simpleName.contains("SurfaceView")
                            && !simpleName.contains("VideoView") && !simpleName.contains("RenderView")) {
                        if (child instanceof ViewGroup) {
                            bringTextureViewsToFront((ViewGroup) child, containerName);
                        }
                    } else {
                        child.setZ(10.0F);
                        child.bringToFront();
                        // bringToFront moves the child to the end of the list, so the next child
                        // slides into index i. Stepping i back revisits that slot, and lowering n
                        // stops the loop before the moved child. Example: [A, T, B] becomes [A, B,
                        // T] at i=1; the loop goes on at i=1 with B and stops at n=2.
                        i--;
                        n--;
                        Logger.info("PlayerLayoutContainer 🔧 " + containerName
                                + "容器TextureView层级设置: " + simpleName + " Z=" + child.getZ());
                    }
                }
            } catch (Exception e) {
                Logger.error("PlayerLayoutContainer ❌ 确保" + containerName
                        + "容器TextureView层级失败: " + e.getMessage());
            }
        }
    }

    /**
     * 通知Flutter层布局动画开始
     */
    public final void notifyLayoutAnimationStart(LayoutMode targetMode) {
        Map<String, Object> params = new HashMap<>();
        params.put("targetMode", targetMode.name()); // 使用枚举的name属性，如"SINGLE"、"PK_DUAL"、"PRIVATE_CHAT"
        // The 600ms sent here matches the duration set on the animators in animateToPKMode and
        // animateToSingleMode.
        params.put("duration", 600L);

        EventManager.getInstance().dispatchEvent("onLayoutAnimationStart", params);
    }

    /**
     * 降级方案：直接通过LayoutParams把小窗放到右上位置并显示
     */
    public final void showSmallWindowFallback() {
        // Places rightContainer by margins from the top-left corner: leftMargin = width - pipWidth
        // - aspectRatio, for example 1080 - 300 - 30 = 750, and topMargin = panelTop. Translations
        // are cleared so the margins alone decide the position. With no container width the
        // margins are left as they were.
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：执行显示小窗逻辑");
            if (rightContainer != null) {
                int containerWidth = getWidth();
                if (containerWidth > 0) {
                    double width = pipWidth;
                    double height = pipHeight;
                    int leftMargin = (int) (containerWidth - width - aspectRatio);
                    int topMargin = (int) panelTop;
                    ViewGroup.LayoutParams layoutParams = rightContainer.getLayoutParams();
                    FrameLayout.LayoutParams params;
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        params = (FrameLayout.LayoutParams) layoutParams;
                    } else {
                        params = new FrameLayout.LayoutParams((int) width, (int) height);
                    }
                    Logger.info("PKV2-I: [PrivateChat] 降级方案：设置LayoutParams位置 leftMargin="
                            + leftMargin + ", topMargin=" + topMargin);
                    params.width = (int) width;
                    params.height = (int) height;
                    params.leftMargin = leftMargin;
                    params.topMargin = topMargin;
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    params.gravity = Gravity.TOP | Gravity.START;
                    rightContainer.setTranslationX(0.0F);
                    rightContainer.setTranslationY(0.0F);
                    rightContainer.setLayoutParams(params);
                    rightContainer.requestLayout();
                }
            }
            // The show runs on a later pass, after the new LayoutParams have been laid out, and
            // showSmallWindowWithBorder checks the size and position again before showing.
            rightContainer.post(() -> showSmallWindowWithBorder());
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 降级方案执行异常: " + e.getMessage());
        }
    }

    /**
     * 通知Flutter层布局模式已变化（无动画）
     */
    public final void notifyLayoutModeChanged(LayoutMode mode) {
        Map<String, Object> params = new HashMap<>();
        params.put("mode", mode.name()); // 使用枚举的name属性，如"SINGLE"、"PK_DUAL"、"PRIVATE_CHAT"
        // animated is false because this event follows changes applied without animation:
        // immediate modes, a forced SINGLE layout, and the private-chat layout.
        params.put("animated", false);

        EventManager.getInstance().dispatchEvent("onLayoutModeChanged", params);
    }

    /**
     * 递归查找第一个TextureView
     */
    public final TextureView findTextureView(ViewGroup group) {
        // Depth-first in child order. It returns the first TextureView found, or null for a null
        // group, no match, or an exception during the walk.
        if (group == null) {
            return null;
        }
        try {
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextureView) {
                    return (TextureView) child;
                }
                if (child instanceof ViewGroup) {
                    TextureView found = findTextureView((ViewGroup) child);
                    if (found != null) {
                        return found;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 查找TextureView时异常: " + e.getMessage());
        }
        return null;
    }

    /**
     * 远程视频Canvas就绪：满足条件时触发降级方案显示小窗
     */
    public void onRemoteVideoCanvasReady() {
        // The flag is recorded even when the window cannot be shown yet, so a later
        // applyPrivateChatLayout can take its immediate path. The show is posted, and
        // triggerSmallWindowFallback re-checks the same conditions when it runs.
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 收到远程视频Canvas就绪通知");
        isRemoteVideoCanvasReady = true;
        if (!smallWindowShown && smallWindowAllowed && pipWidth > 0.0 && pipHeight > 0.0) {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 远程视频Canvas已就绪，触发降级方案显示小窗");
            post(() -> triggerSmallWindowFallback());
        }
    }

    /**
     * 按Flutter层传入的PK参数强制应用左右分屏布局，并在100ms后验证容器尺寸
     */
    public void forceApplyPKLayout() {
        // Only a custom height of at least 200dp changes the layout. A height at or below zero, or
        // below 200dp, is rejected with a log and nothing is touched.
        if (hasCustomPKParams) {
            double height = customPKHeight;
            if (!(height <= 0.0)) {
                if (height < 200.0) {
                    Logger.error("PlayerLayoutContainer 🚨 PK高度异常小: " + customPKHeight + "dp");
                    Logger.error("PlayerLayoutContainer 🚨 这可能是错误的参数，拒绝应用");
                    return;
                }
                Logger.info("PlayerLayoutContainer ✅ PK参数验证通过 - top: " + customPKTop + "dp, height: "
                        + customPKHeight + "dp");
                Logger.info("PlayerLayoutContainer 🔥 强制应用PK布局");
                // The width comes from the cached short side of the display rather than getWidth,
                // so it works before the first measure. Example: 1080px gives halfWidth 540, and
                // 300dp at density 3 gives pkHeight 900.
                int halfWidth = getReliableScreenWidth() / 2;
                int pkHeight;
                if (hasCustomPKParams) {
                    pkHeight = dpToPx(customPKHeight);
                } else {
                    pkHeight = getHeight();
                }
                int pkTop;
                if (hasCustomPKParams) {
                    pkTop = dpToPx(customPKTop);
                } else {
                    pkTop = 0;
                }
                Logger.info("PlayerLayoutContainer 🔥 应用参数 - width: " + halfWidth + "px, height: " + pkHeight
                        + "px, top: " + pkTop + "px");
                ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
                leftParams.width = halfWidth;
                leftParams.height = pkHeight;
                leftContainer.setLayoutParams(leftParams);
                // The LayoutParams carry only the size; setX and setY place the views by
                // translation relative to their layout position.
                leftContainer.setX(0.0F);
                float topY = pkTop;
                leftContainer.setY(topY);
                ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
                rightParams.width = halfWidth;
                rightParams.height = pkHeight;
                rightContainer.setLayoutParams(rightParams);
                rightContainer.setX(halfWidth);
                rightContainer.setY(topY);
                rightContainer.setVisibility(View.VISIBLE);
                rightContainer.setAlpha(1.0F);
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode
                        + " → PK_DUAL (来源: updateLayoutForPKMode)");
                layoutMode = LayoutMode.PK_DUAL;
                // Removing the pending SINGLE check and full-screen task keeps them from undoing
                // the split after it has been applied.
                cancelDeferredTasks();
                leftContainer.requestLayout();
                rightContainer.requestLayout();
                requestLayout();
                // syncLayout measures and lays out at once when the container already has a size,
                // so the new sizes are in effect before this method returns.
                syncLayout("forceApplyPKLayout");
                Logger.info("PlayerLayoutContainer 🔥 PK布局强制应用完成 - 左容器: "
                        + halfWidth + "x" + pkHeight + " at (0," + pkTop + "), 右容器: " + halfWidth + "x" + pkHeight
                        + " at (" + halfWidth + "," + pkTop + "), 右容器可见性: VISIBLE");
                if (pkVerifyRunnable != null) {
                    // Only one verification is pending at a time: the earlier one is removed, and
                    // the field is pointed at the new task in the same expression that posts it.
                    removeCallbacks(pkVerifyRunnable);
                }
                final int expectedHeight = pkHeight;
                postDelayed(pkVerifyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the field first lets a later call post a new check without
                        // trying to remove this finished one.
                        setPkVerifyRunnable(PlayerLayoutContainer.this, null);
                        LayoutMode currentMode = getCurrentMode(PlayerLayoutContainer.this);
                        PlayerLayoutContainer container = PlayerLayoutContainer.this;
                        // If the mode has left PK_DUAL during the 100ms, the check does nothing,
                        // so it cannot resize another layout.
                        if (currentMode != LayoutMode.PK_DUAL) {
                            Logger.info("PlayerLayoutContainer 🛡️ [PK结束修复] PK验证跳过：当前已不是PK模式("
                                    + getCurrentMode(container) + ")");
                            return;
                        }
                        int leftActualWidth = getMainContainer(container).getWidth();
                        int leftActualHeight = getMainContainer(PlayerLayoutContainer.this).getHeight();
                        int rightActualWidth = getRightContainer(PlayerLayoutContainer.this).getWidth();
                        int rightActualHeight = getRightContainer(PlayerLayoutContainer.this).getHeight();
                        Logger.info("PlayerLayoutContainer 🔍 PK布局验证（延迟100ms后）:");
                        Logger.info("PlayerLayoutContainer 🔍   左容器实际尺寸: " + leftActualWidth
                                + "x" + leftActualHeight);
                        Logger.info("PlayerLayoutContainer 🔍   右容器实际尺寸: " + rightActualWidth
                                + "x" + rightActualHeight);
                        Logger.info("PlayerLayoutContainer 🔍   期望尺寸: " + halfWidth + "x" + expectedHeight);
                        if (leftActualWidth != halfWidth || leftActualHeight != expectedHeight) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 左容器尺寸不正确！期望 "
                                    + halfWidth + "x" + expectedHeight + ", 实际 " + leftActualWidth + "x" + leftActualHeight);
                        }
                        if (rightActualWidth != halfWidth || rightActualHeight != expectedHeight) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 右容器尺寸不正确！期望 "
                                    + halfWidth + "x" + expectedHeight + ", 实际 " + rightActualWidth + "x" + rightActualHeight);
                        }
                        // Only the widths decide whether the check passes; a wrong height alone is
                        // logged above but not rewritten.
                        if (leftActualWidth == halfWidth && rightActualWidth == halfWidth) {
                            Logger.info("PlayerLayoutContainer ✅ PK布局验证通过");
                            return;
                        }
                        Logger.warn("PlayerLayoutContainer 🔧 强制修复容器尺寸");
                        ViewGroup.LayoutParams fixedLeftParams = getMainContainer(PlayerLayoutContainer.this)
                                .getLayoutParams();
                        fixedLeftParams.width = halfWidth;
                        fixedLeftParams.height = expectedHeight;
                        getMainContainer(PlayerLayoutContainer.this).setLayoutParams(fixedLeftParams);
                        ViewGroup.LayoutParams fixedRightParams = getRightContainer(PlayerLayoutContainer.this)
                                .getLayoutParams();
                        fixedRightParams.width = halfWidth;
                        fixedRightParams.height = expectedHeight;
                        getRightContainer(PlayerLayoutContainer.this).setLayoutParams(fixedRightParams);
                        // setLayoutParams above already requests a layout; forceLayout
                        // additionally marks each container so its own layout runs again in that
                        // pass.
                        getMainContainer(PlayerLayoutContainer.this).forceLayout();
                        getRightContainer(PlayerLayoutContainer.this).forceLayout();
                        Logger.info("PlayerLayoutContainer ✅ 容器尺寸强制修复完成");
                    }
                }, 100L);
                return;
            }
        }
        // Reached when no custom parameters are set or the stored height is not positive; the
        // layout stays as it is until setPKLayoutParams supplies values.
        Logger.warn("PlayerLayoutContainer ⚠️ PK参数无效或未设置，拒绝应用布局");
        Logger.warn("PlayerLayoutContainer ⚠️   hasCustomPKParams: " + hasCustomPKParams);
        Logger.warn("PlayerLayoutContainer ⚠️   customPKHeight: " + customPKHeight);
        Logger.warn("PlayerLayoutContainer 💡 等待Flutter层调用setPKLayoutParams");
    }


    // ---------------------------------------------------------------------------
    // 私聊监控
    // ---------------------------------------------------------------------------

    /**
     * 监控私聊窗口位置和可见性
     */
    public final void monitorPrivateChat() {
        // The checks run only while rightContainer exists, the monitor flag dragActive is set, the
        // window is allowed, and both pip sizes are positive; any failed precondition returns
        // without changes.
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
        // The expected top-left is (width - pipWidth - aspectRatio, panelTop), for example (750,
        // panelTop) for a 1080px container, a 300px window and a 30px gap. It is compared with
        // getX and getY, which include translation, with 1px tolerance.
        if (containerWidth > 0) {
            // 计算期望位置
            int expectedLeft = (int) (containerWidth - pipWidth - aspectRatio);
            int expectedTop = (int) panelTop;

            // 检查4: 实际位置是否符合期望
            ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;

                float actualX = rightContainer.getX();
                float actualY = rightContainer.getY();

                boolean positionMismatch = Math.abs(actualX - expectedLeft) > 1.0f ||
                                           Math.abs(actualY - expectedTop) > 1.0f;

                // The correction clears translation and rewrites size, margins and gravity so the
                // position comes from layout alone. While the monitor runs, any other position,
                // including one set by a drag, is put back to the computed corner.
                if (positionMismatch) {
                    Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到位置错误，修正中...");
                    Logger.warn("PKV2-W: [PrivateChatMonitor] 当前位置: (" + actualX + "," + actualY + "), " +
                              "期望位置: (" + expectedLeft + "," + expectedTop + ")");

                    // 重新应用位置和尺寸
                    layoutParams.width = (int) pipWidth;
                    layoutParams.height = (int) pipHeight;
                    layoutParams.leftMargin = expectedLeft;
                    layoutParams.topMargin = expectedTop;
                    layoutParams.rightMargin = 0;
                    layoutParams.bottomMargin = 0;
                    layoutParams.gravity = Gravity.START | Gravity.TOP;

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
            // A hidden window is made VISIBLE, fully opaque and moved to the end of the children
            // so it draws above leftContainer.
            if (smallWindowAllowed) {
                Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到小窗被隐藏，恢复显示中...");
                rightContainer.setVisibility(View.VISIBLE);
                rightContainer.setAlpha(1.0f);
                rightContainer.bringToFront();
                Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 可见性已恢复");
            }
        }

        // 检查6: 模式是否被改变（关键检查）
        if (layoutMode != LayoutMode.PRIVATE_CHAT) {
            // 确认是私聊/私域模式（playMode 7或8）
            PlayerManager playerManager = PlayerManager.getInstance();
            // A missing PlayerManager counts as play mode 0, which never restores PRIVATE_CHAT.
            int playMode = (playerManager != null) ? playerManager.getCurrentPlayMode() : 0;

            if (playMode == 7 || playMode == 8) {
                // 这是私聊/私域模式，但当前模式被改变了
                Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到模式被改变（当前: " + layoutMode + "），playMode=" + playMode + "，恢复为私聊模式");
                Logger.warn("PKV2-W: [PrivateChatMonitor] 🔍 mCurrentMode变化追踪: " + layoutMode + " → PRIVATE_CHAT (原因: playMode=" + playMode + " 确认是私聊)");
                // Only the mode flag is restored here; no layout is re-applied by this check.
                layoutMode = LayoutMode.PRIVATE_CHAT;
                Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 模式已恢复");
            }
        }
    }

    /**
     * 强制初始化头像视图 - 确保显示，无头像URL时使用名称生成颜色
     */
    public final void forceInitAvatarView(String position, String userName, String userId, int sizeDp, int sizePx) {
        // The left position uses largeAvatar with coverImage; any other position uses smallAvatar
        // with rightAvatar. userId is passed to loadAvatar as the avatar path, and sizeDp and
        // sizePx appear only in the log line.
        try {
            Logger.info("PlayerLayoutContainer 🔥 强制初始化头像视图: position=" + position + ", name=" + userName + ", url=" + userId + ", size=" + sizeDp + "x" + sizePx + "px");

            // 获取相应的视图
            ImageView avatarView = "left".equals(position) ? largeAvatar : smallAvatar;
            ImageView coverView = "left".equals(position) ? coverImage : rightAvatar;
            FrameLayout container = "left".equals(position) ? leftContainer : rightContainer;

            if (avatarView == null || container == null) {
                Logger.error("PlayerLayoutContainer 🔥 头像视图或容器为null，无法初始化");
                return;
            }

            // 先隐藏头像视图并设置基本属性
            avatarView.setVisibility(View.GONE);
            // The avatar starts GONE at full alpha; loadAvatar's result callback or a later
            // setVideoVisible call decides when it shows.
            avatarView.setAlpha(1.0f);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // 确保容器也可见
            container.setVisibility(View.VISIBLE);
            container.setAlpha(1.0f);

            // 确保头像视图在正确的容器中
            if (avatarView.getParent() != container) {
                // A view can have only one parent, so the avatar is detached from any other
                // container before it is added here.
                if (avatarView.getParent() != null) {
                    ((ViewGroup) avatarView.getParent()).removeView(avatarView);
                }
                container.addView(avatarView);
                Logger.info("PlayerLayoutContainer 🔥 重新添加圆形头像到容器");
            }

            // 设置圆形头像的LayoutParams
            boolean isLargeAvatar = "left".equals(position);
            // The left avatar is 120dp. The right one is 60% of pipWidth, for example 180px for a
            // 300px window, and 0 while pipWidth is not set.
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
                        // Colour from the name: the low 24 bits of hashCode become RGB with full
                        // alpha, so a hash of 0x12345678 gives 0xFF345678. Pure black is replaced
                        // by grey 0xFF666666 so the avatar stays visible on a dark window.
                        int avatarColor = 0xFF000000 | (safeName.hashCode() & 0xFFFFFF);
                        // 避免纯黑色
                        if (avatarColor == 0xFF000000) {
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
                    // The cover gets the same name-derived colour but without the black check; a
                    // null name gives grey 0x666666 with full alpha.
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
            Logger.error("PlayerLayoutContainer 🔥 强制初始化头像视图失败: " + e.getMessage());
        }
    }

    /**
     * 重置布局状态 - 保持PK参数不变
     */
    public void resetLayout() {
        // The running animation is cancelled first so its end listener cannot write sizes after
        // the reset. pendingMode is dropped, while customPKTop and customPKHeight are kept for the
        // next PK layout.
        Logger.info("PlayerLayoutContainer 🔄 重置布局状态");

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
        // Only width and height of the left params are reset to MATCH_PARENT; margins and gravity
        // set by earlier layouts stay in place.
        leftLp.width = LayoutParams.MATCH_PARENT;
        leftLp.height = LayoutParams.MATCH_PARENT;
        leftContainer.setLayoutParams(leftLp);

        leftContainer.setX(0);
        leftContainer.setY(0);
        leftContainer.setAlpha(1.0f);

        // rightContainer keeps its last size and position; only its visibility and alpha are
        // cleared. The shown flag is cleared too so the next call shows the window again.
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
        // This path places the window with setX and setY and leaves its margins alone. Positioning
        // needs aspectRatio above zero, so a window with no right gap keeps its old position even
        // when the container is measured.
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
                // Example: container 1080, pipWidth 300 and gap 30 give X 750, and Y is panelTop.
                float subSlotX = (float) containerWidth - (float) pipWidth - (float) aspectRatio;
                float subSlotY = (float) panelTop;

                // 保底方案：使用setX/setY而不是translationX/Y
                rightContainer.setX(subSlotX);
                rightContainer.setY(subSlotY);

                Logger.info("PKV2-I: [PrivateChat] 保底方案：设置位置为 (" + subSlotX + "," + subSlotY + ")");
            } else if (containerWidth <= 0) {
                // 容器宽度为0时使用屏幕宽度
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // When the container has not been measured, the display width from resources
                // stands in for the container width.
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
                // Size goes through LayoutParams while position went through setX and setY above;
                // the two are set independently.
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
                    // The sub slot is shown first; 200ms later restoreAlphaFallback checks that
                    // its alpha and the main slot's TextureView actually became visible.
                    vm.showPrivateSubSlot();
                    Logger.info("PKV2-I: [PrivateChat] ✅ 保底方案：已通知VideoViewManager显示副槽位");

                    // 延迟再次处理视频视图
                    rightContainer.postDelayed(() -> {
                        restoreAlphaFallback(vm);
                    }, 200);
                } else {
                    Logger.error("PKV2-E: [PrivateChat] ❌ 保底方案：VideoViewManager实例为null");
                }
            } else {
                Logger.warn("PKV2-W: [PrivateChat] 保底方案：参数无效（" + pipWidth + "x" + pipHeight + "），跳过显示，等待参数设置");
                // Invalid sizes leave the window INVISIBLE, which keeps it in layout, with alpha
                // 0, until new parameters arrive.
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
        // Used only to build log text; the numbers shown are the platform's View visibility
        // constants.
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
        // Leaving smallWindowAllowed set means the next showSmallWindowWithBorder call can show
        // the window again without new parameters.
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 只重置isSmallWindowShown - 重置前: " + smallWindowShown +
              ", 保留isSmallWindowAllowedToShow: " + smallWindowAllowed);
        smallWindowShown = false;
        Logger.info("PKV2-FIX: [PrivateChat] ✅ isSmallWindowShown已重置为false");
    }

    /**
     * 大窗口点击事件处理
     * 发送UI隐藏切换事件到Flutter层
     */
    public final void onBigWindowClicked() {
        // The event carries only the toggle action and a timestamp; the UI change itself happens
        // on the Flutter side. A missing EventManager is logged and the click is dropped.
        Logger.info("PlayerLayoutContainer 🎯 大窗口点击事件，发送UI隐藏切换事件到Flutter层");

        try {
            // 发送 onViewHide 事件到 Flutter 层，实现UI隐藏切换
            EventManager eventManager = EventManager.getInstance();
            if (eventManager != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("action", "toggleUIVisibility");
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
        // Pending delayed tasks are removed before the flags are cleared, so none of them can show
        // the window again after the reset.
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 重置前: isSmallWindowShown=" + smallWindowShown + ", isSmallWindowAllowedToShow=" + smallWindowAllowed + ", isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady);

        // 清理所有待处理的延迟任务
        clearPendingTasks();

        // 清理状态
        smallWindowShown = false;
        smallWindowAllowed = false;
        isRemoteVideoCanvasReady = false;

        // 重置小窗容器的状态
        if (rightContainer != null) {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 容器重置前: visibility=" + rightContainer.getVisibility() + ", alpha=" + rightContainer.getAlpha());

            // GONE with alpha 0 is the fully hidden state. applyPrivateChatLayout and
            // setPrivateChatLayoutParams turn GONE into INVISIBLE when valid parameters arrive
            // later.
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
        // The video swap happens only when the controller reports an active chat, but the Flutter
        // event is sent in either case.
        Logger.info("PlayerLayoutContainer 🎯 小窗口被点击，触发视频位置切换");

        try {
            PrivateChatController privateChatManager = PrivateChatController.getInstance();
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

    /**
     * 设置头像和用户名信息
     */
    public void setAvatarInfo(String leftName, String leftAvatarUrl,
                             String rightName, String rightAvatarUrl,
                             int leftWidth, int leftHeight, int rightWidth, int rightHeight) {
        // The right name is kept in label, not in the rightName view field; the view only receives
        // it as text. The sizes are stored as given and not checked.
        Logger.info("PlayerLayoutContainer 🔧 设置头像信息 - 左侧: " + leftName + " (" + leftAvatarUrl + " " + leftWidth + "x" + leftHeight + "px), 右侧: " + rightName + " (" + rightAvatarUrl + " " + rightWidth + "x" + rightHeight + "px)");
        
        try {
            this.leftName = leftName;
            this.leftAvatarUrl = leftAvatarUrl;
            this.label = rightName;
            this.rightAvatarUrl = rightAvatarUrl;
            this.leftWidth = leftWidth;
            this.leftHeight = leftHeight;
            this.rightWidth = rightWidth;
            this.rightHeight = rightHeight;

            // 设置文字内容
            if (this.leftNameText != null && leftName != null) {
                this.leftNameText.setText(leftName);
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
            
            // initAvatar runs on a later pass, after the changes above are in place; it raises the
            // render views and, in private chat, re-applies the video visibility from the current
            // camera state.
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
        // DOWN returns true so this listener keeps receiving the gesture. MOVE, UP and CANCEL
        // return false when no DOWN started the gesture, and other actions always return false.
        final int action = event.getAction();
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 记录触摸点（全局坐标）和小窗口当前位置
                layoutScheduled = true;
                savedAlpha = event.getRawX();
                leftAlpha = event.getRawY();
                lastPipX = view.getX();
                dragStartY = view.getY();
                Logger.debug("PlayerLayoutContainer 🎯 小窗口触摸开始 - X: " + savedAlpha + ", Y: " + leftAlpha);
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (!layoutScheduled) return false;  
                float currentRawX = event.getRawX();
                float currentRawY = event.getRawY();
                // 计算位移
                float deltaX = currentRawX - savedAlpha;
                float deltaY = currentRawY - leftAlpha;
                // The new position is the touch-down origin plus the raw finger offset. Example:
                // window at (750, 200) and the finger moved by (-100, 50) gives (650, 250) before
                // clamping.
                float newX = lastPipX + deltaX;
                float newY = dragStartY + deltaY;
                // 限制在允许的边界内
                newX = clampSmallWindowX(newX);
                newY = clampSmallWindowY(newY);
                // setX and setY move the window through translation, so its layout margins stay
                // unchanged during a drag.
                view.setX(newX);
                view.setY(newY);
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!layoutScheduled) return false;
                // A release within 10px of the touch-down on both axes counts as a tap. A CANCEL
                // within that distance does nothing, and any larger movement ends a drag and saves
                // the position.
                float rawDx = Math.abs(event.getRawX() - savedAlpha);
                float rawDy = Math.abs(event.getRawY() - leftAlpha);
                
                // 位移很小时视为点击
                if (rawDx < 10 && rawDy < 10) {
                    if (action == MotionEvent.ACTION_UP) {
                        Logger.info("PlayerLayoutContainer 🎯 小窗口点击事件");
                        onSmallWindowClicked();
                    }
                } else {
                    Logger.info("PlayerLayoutContainer 🎯 小窗口拖动结束 - 最终位置: (" + view.getX() + ", " + view.getY() + ")");
                    // 标记用户已拖动，后续使用保存的位置
                    userDragged = true;
                    // The drop position is saved so later applyPrivateChatLayout and onLayout
                    // passes put the window back here instead of at the computed corner.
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
        // The values are always stored. They are applied now only in PK_DUAL with no animation
        // running, and only when the left view's Y has already reached the target top.
        Logger.info("PlayerLayoutContainer setPKLayoutParams - top: " + pkTop + "dp, height: " + pkHeight + "dp");
        this.customPKTop = pkTop;
        this.customPKHeight = pkHeight;
        // A height of 0 or below turns custom parameters off, so PK layouts fall back to the
        // container height and a top of 0.
        this.hasCustomPKParams = pkHeight > 0.0;
        if (layoutMode == LayoutMode.PK_DUAL && !animating) {
            float currentY = leftContainer.getY();
            int targetY = dpToPx(pkTop);
            Logger.info("PlayerLayoutContainer 🔥 setPKLayoutParams时检查 - 当前Y: " + currentY + ", 目标Y: " + targetY + "px");
            // Example: a 100dp target at density 3 is 300px; a left view still at Y 0 counts as
            // not yet in PK position and is left alone.
            if (currentY >= targetY) {
                Logger.info("PlayerLayoutContainer Y位置已在PK位置，立即应用布局参数");
                applyPKLayoutParams();
                return;
            }
            Logger.info("PlayerLayoutContainer 🔥 检测到预配置状态（Y=" + currentY + "），跳过立即应用布局");
        }
    }

    /*
     * 隐藏容器中的视频渲染视图，让Flutter层封面显示出来
     */
    public final void hideVideoViews(ViewGroup container) {
        // Names are matched as in bringTextureViewsToFront. Matched views become INVISIBLE, other
        // ViewGroups are searched recursively, and a TextureView also gets alpha 0, Z 0 and index
        // 0.
        String containerName = (container == leftContainer) ? "左侧" : "右侧";
        Logger.info("PlayerLayoutContainer 🔥🚫 开始隐藏" + containerName + "容器中的视频视图");
        
        try {
            int hiddenCount = 0;
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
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
                            textureView.setZ(0f);
                            
                            // 移到容器最底层
                            ViewGroup parent = container;
                            // Moving a TextureView from index i to index 0 shifts the children
                            // before it up by one, so the forward loop still reaches the next
                            // unvisited child at i+1 and visits each child once.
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
        // The four values are stored, clamped at zero, and hasPrivateChatParams is set in every
        // case. The decisions below read the raw arguments, so a zero or negative size never arms
        // the window.
        Logger.info("PlayerLayoutContainer setPrivateChatLayoutParams - smallW: " + pipWidth + "px, smallH: " + pipHeight + "px, rightViewTop: " + panelTop + "px, rightViewPos: " + aspectRatio + "px");
        Logger.info("PlayerLayoutContainer 当前模式: " + layoutMode + ", 动画中: " + animating + ", 容器尺寸: " + getWidth() + "x" + getHeight());
        
        // 无效值按 0 处理
        this.pipWidth = pipWidth > 0 ? pipWidth : 0.0;
        this.pipHeight = pipHeight > 0 ? pipHeight : 0.0;
        this.panelTop = panelTop > 0 ? panelTop : 0.0;
        this.aspectRatio = aspectRatio > 0 ? aspectRatio : 0.0;
        this.hasPrivateChatParams = true;
        
        // Only a positive width and height arm the window: smallWindowAllowed is set, and the
        // window is placed at its corner in advance, for example 1080 - 300 - 30 = 750 on X and
        // panelTop on Y.
        if (pipWidth > 0 && pipHeight > 0) {
            Logger.info("PlayerLayoutContainer 🛡️ 激活私聊模式保护");
            this.isPrivateChatActive = true;
            this.privateChatActivatedTime = System.currentTimeMillis();
            this.isWaitingForSEIData = false;
            this.smallWindowAllowed = true;
            Logger.info("PlayerLayoutContainer ✅ 小窗口参数有效，允许显示标志已设置");
            
            // 预设小窗口初始位置
            if (rightContainer != null) {
                int screenWidth = getWidth();
                // Before the first measure the display width stands in for the container width
                // when the corner is computed.
                if (screenWidth <= 0) {
                    // 容器宽度为0时使用屏幕宽度
                    screenWidth = getResources().getDisplayMetrics().widthPixels;
                    Logger.info("PlayerLayoutContainer 📐 容器宽度为0，使用屏幕宽度: " + screenWidth);
                }
                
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
            // A PRIVATE_CHAT request that switchToMode parked for missing parameters is replayed
            // with its saved animate flag. The pending fields are cleared first so nothing can
            // replay it a second time.
            Logger.info("PlayerLayoutContainer 🎯 参数已设置，执行待处理的私聊模式切换");
            LayoutMode pendingMode = this.pendingMode;
            boolean pendingBorder = this.borderVisible;
            
            // 清理状态并执行切换
            this.pendingMode = null;
            this.borderVisible = false;
            switchToMode(pendingMode, pendingBorder);
            return;
        }
        
        if (layoutMode != LayoutMode.PRIVATE_CHAT && pipWidth > 0 && pipHeight > 0) {
            // 检查当前播放模式，确实是私聊才切换
            int currentMode;
            // Valid sizes arriving outside play modes 7 and 8 are treated as stale and cleared, so
            // no later layout pass uses them.
            PlayerManager mgr2 = PlayerManager.getInstance();
            if (mgr2 != null) {
                currentMode = mgr2.getCurrentPlayMode();
            } else {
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
            // A GONE window becomes INVISIBLE so it takes its size in layout while
            // applyPrivateChatLayout positions it; the show paths make it visible later.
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
        // Clipping is turned off so the small window and its border can draw past the container
        // bounds.
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(false);
        setClipToPadding(false);
        Logger.info("PlayerLayoutContainer 🔧 已禁用子视图裁剪，允许小窗口超出边界显示");

        leftContainer = new FrameLayout(getContext());
        leftContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        leftContainer.setBackgroundColor(Color.TRANSPARENT);
        // leftContainer is added first, so rightContainer draws above it when both have the same
        // elevation.
        addView(leftContainer);

        rightContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setBackgroundColor(Color.TRANSPARENT);
        // 初始放在屏幕外
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // Starting off-screen at the display width and GONE means an early show cannot flash the
        // window at the top-left corner.
        rightContainer.setX(widthPixels);
        rightContainer.setY(0.0F);
        Logger.info("PKV2-I: [PrivateChat] 右侧容器初始化 - 安全位置: 屏幕外X=" + widthPixels + " (避免提前显示时从左上角闪现)");
        rightContainer.setVisibility(View.GONE);
        addView(rightContainer);

        coverImage = new ImageView(getContext());
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        coverImage.setScaleType(scaleType);
        coverImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        coverImage.setClickable(false);
        coverImage.setFocusable(false);
        leftContainer.addView(coverImage);

        rightAvatar = new ImageView(getContext());
        rightAvatar.setScaleType(scaleType);
        rightAvatar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rightAvatar.setClickable(false);
        rightAvatar.setFocusable(false);
        rightContainer.addView(rightAvatar);

        // createAvatarViews adds the avatars to both containers, so it has to run after they
        // exist.
        createAvatarViews();

        // leftNameText is created here but not attached; setVideoVisible and refreshLargeWindow
        // attach it when a name is shown.
        leftNameText = new TextView(getContext());
        leftNameText.setTextColor(Color.WHITE);
        leftNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        leftNameText.setGravity(Gravity.CENTER);
        leftNameText.setVisibility(View.GONE);
        leftNameText.setClickable(false);
        leftNameText.setFocusable(false);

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

        // The listener moves the small window once the container first gets a non-zero size.
        addOnLayoutChangeListener((changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onLayoutChanged(changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    /**
     * 设置视频可见性（核心方法）
     * 统一的视频显示/隐藏逻辑
     *
     * 主线程执行，确保UI操作安全
     *
     * @param channel1Visible 通道1（本地视频）是否可见
     * @param channel2Visible 通道2（远端视频）是否可见
     */
    public void setVideoVisible(boolean channel1Visible, boolean channel2Visible) {
        // 左侧大窗、右侧小窗的可见性
        boolean leftVisible = channel1Visible;
        boolean rightVisible = channel2Visible;

        // 非主线程调用时切回主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Calls from other threads are re-posted to the main thread with the same arguments
            // and return at once, because the work below touches views.
            new Handler(Looper.getMainLooper()).post(() -> setVideoVisible(channel1Visible, channel2Visible));
            return;
        }

        // LOCAL_PREVIEW模式（播放模式 8）下跳过
        PlayerManager pm = PlayerManager.getInstance();
        // In play mode 8 nothing is changed, so avatars and video views keep their current state.
        if (pm != null && pm.getCurrentPlayMode() == 8) {
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 LOCAL_PREVIEW模式，跳过setVideoVisible（预览模式不处理远程视频状态）");
            return;
        }

        // 检测快速连续调用
        long now = System.currentTimeMillis();
        String currentCallLog = "本地:" + channel1Visible + ",远程:" + channel2Visible;
        long delta = now - lastUpdateTime;
        // Bursts of calls are only logged; every call is still processed in full.
        if (lastUpdateTime > 0 && delta < 100) {
            Logger.warn("PlayerLayoutContainer ⚠️ 检测到快速连续调用 - 间隔: " + delta + "ms");
            Logger.warn("PlayerLayoutContainer ⚠️ 上次调用: " + lastVisibleCallLog + " -> 本次调用: " + currentCallLog);
        }
        lastUpdateTime = now;
        lastVisibleCallLog = currentCallLog;
        
        Logger.info("PlayerLayoutContainer \uD83C\uDFA5\uD83D\uDD0D setVideoVisible调用 [时间:" + now + "] - 本地可见: " + channel1Visible + ", 远程可见: " + channel2Visible);
        Logger.info("PlayerLayoutContainer \uD83C\uDFA5\uD83D\uDD0D \u5F53\u524D\u72B6\u6001 - 视频位置右侧: " + chatVisible + ", 当前模式: " + layoutMode);

        // 根据视频位置确定左侧大窗和右侧小窗分别显示本地还是远程
        String channel1Name;
        String channel2Name;
        // Example: chatVisible false, local true and remote false. After the swap leftVisible is
        // false and rightVisible true, so the left window reflects the remote flag and the right
        // window the local one.
        if (chatVisible) {
            channel1Name = "本地(左侧大窗)";
            channel2Name = "远程(右侧小窗)";
        } else {
            channel1Name = "远程(左侧大窗)";
            channel2Name = "本地(右侧小窗)";
            // 远程在左侧、本地在右侧：交换两侧可见性
            boolean swap = rightVisible;
            rightVisible = leftVisible;
            leftVisible = swap;
        }

        Logger.info("PlayerLayoutContainer \uD83C\uDFA5 设置视频可见性 - " + channel1Name + ": " + leftVisible + ", " + channel2Name + ": " + rightVisible);

        // 实际摄像头状态
        PrivateChatController controller = PrivateChatController.getInstance();
        boolean localCameraOn;
        boolean remoteCameraOn;
        if (controller != null) {
            // remoteCameraOn comes from the controller and localCameraOn from the channel
            // manager's getAudioEnabled. With no controller both count as off, which shows the
            // avatar on both sides.
            remoteCameraOn = controller.getRemoteVideoEnabled();
            ChannelManager channel = controller.getChannelManager();
            if (channel != null) {
                localCameraOn = channel.getAudioEnabled();
            } else {
                localCameraOn = false;
            }
        } else {
            localCameraOn = false;
            remoteCameraOn = false;
        }

        Logger.info("PlayerLayoutContainer \uD83D\uDD0D \u5B9E\u9645\u6444\u50CF\u5934\u72B6\u6001 - 本地: " + localCameraOn + ", 远程: " + remoteCameraOn);

        // 记录初始状态
        logViewStates("开始处理前");

        try {
            // ==================== 处理通道1（左侧大窗口）====================
            // 只有在容器存在时才处理
            if (leftContainer != null) {
                // 左侧不可见或对应摄像头未开启时显示头像
                if (chatVisible ? !leftVisible || !localCameraOn : !leftVisible || !remoteCameraOn) {
                    // The left window shows its avatar when its stream is not visible or its
                    // camera is off; the camera checked is local when chatVisible is true and
                    // remote otherwise. This branch hides the render views, sets the gradient, and
                    // raises the avatar and name.
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + channel1Name + " 摄像头关闭 - 显示左侧头像背景");
                    Logger.info("PlayerLayoutContainer \uD83D\uDD0D 左侧头像信息检查 - 名字: " + leftName + ", URL: " + leftAvatarUrl + ", ImageView存在: " + (largeAvatar != null));

                    // 隐藏所有视频视图
                    hideVideoViews(leftContainer);

                    // 直接应用渐变背景
                    leftContainer.setBackground(createGradientBackground());
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 应用紫色渐变背景到大窗口");

                    // 确保mLeftAvatarImage不为null并重新添加到容器
                    if (largeAvatar == null) {
                        Logger.warn("PlayerLayoutContainer ⚠️ mLeftAvatarImage为null，重新创建大窗口头像");
                        // createAvatarViews builds both avatars again and replaces smallAvatar as
                        // well as largeAvatar.
                        createAvatarViews();
                    }

                    if (largeAvatar != null) {
                        // 检查头像布局参数是否有效
                        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) largeAvatar.getLayoutParams();
                        // Missing params or a zero size become 120dp centred; a positive size
                        // already set is kept.
                        if (avatarParams == null) {
                            int size = dpToPx(120.0);
                            avatarParams = new FrameLayout.LayoutParams(size, size);
                            avatarParams.gravity = Gravity.CENTER;
                            largeAvatar.setLayoutParams(avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像布局参数为空，重新创建: " + size + "x" + size + "px");
                        } else if (avatarParams.width <= 0 || avatarParams.height <= 0) {
                            int size = dpToPx(120.0);
                            avatarParams.width = size;
                            avatarParams.height = size;
                            avatarParams.gravity = Gravity.CENTER;
                            largeAvatar.setLayoutParams(avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像尺寸为0，重新设置: " + size + "x" + size + "px");
                        }

                        // 确保头像视图在容器中
                        if (largeAvatar.getParent() == null) {
                            // The avatar is added with the checked params so it is centred at its
                            // size.
                            leftContainer.addView(largeAvatar, avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像不在容器中，重新添加");
                        }

                        // 只有头像URL存在时才加载网络图片，否则显示纯色背景
                        if (leftAvatarUrl != null && !leftAvatarUrl.isEmpty()) {
                            // 检查头像是否已经加载过
                            if (largeAvatar.getDrawable() == null) {
                                // 头像未加载，重新加载头像
                                Logger.warn("PlayerLayoutContainer ⚠️ 头像未加载，重新加载头像: " + leftAvatarUrl);
                                // A load starts only while the view has no drawable, so repeated
                                // visibility calls do not reload an image already shown.
                                loadAvatar(largeAvatar, leftAvatarUrl, leftName, true);
                            } else {
                                // 头像已加载，清除背景色
                                largeAvatar.setBackgroundColor(Color.TRANSPARENT);
                                Logger.info("PlayerLayoutContainer ✅ 大窗口头像已加载，清除背景色");
                            }
                        } else {
                            // 头像URL不存在，不加载网络图片，直接显示由名字哈希生成的纯色背景
                            String displayName = (leftName != null && !leftName.isEmpty()) ? leftName : "用户";
                            // Same name-derived colour as in forceInitAvatarView, with "用户"
                            // standing in for a missing name and black replaced by grey.
                            int colorValue = displayName.hashCode();
                            int alpha = 0xFF;
                            int rgb = colorValue & 0x00FFFFFF;
                            int colorInt = (alpha << 24) | rgb;

                            if (colorInt == 0xFF000000) {
                                colorInt = 0xFF666666;
                            }

                            largeAvatar.setBackgroundColor(colorInt);
                            Logger.info("PlayerLayoutContainer 🔥 设置默认头像颜色: " + Integer.toHexString(colorInt) + " (名字: " + displayName + ")");
                        }

                        // 确保头像在最顶层
                        largeAvatar.setVisibility(View.VISIBLE);
                        // bringToFront moves the avatar to the end of the children, so it draws
                        // above the gradient and the hidden render views at equal elevation.
                        largeAvatar.bringToFront();
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 显示大窗口圆形头像 - 头像URL: " + leftAvatarUrl + ", 名字: " + leftName);
                    } else {
                        // 创建失败，再次尝试创建
                        Logger.error("PlayerLayoutContainer ❌ mLeftAvatarImage创建失败，尝试重新创建");
                        createAvatarViews();

                        if (largeAvatar != null) {
                            // 同样的逻辑：只有头像URL存在时才加载网络图片，否则显示纯色背景
                            if (leftAvatarUrl != null && !leftAvatarUrl.isEmpty()) {
                                loadAvatar(largeAvatar, leftAvatarUrl, leftName, true);
                            } else {
                                String displayName = (leftName != null && !leftName.isEmpty()) ? leftName : "用户";
                                int colorValue = displayName.hashCode();
                                int alpha = 0xFF;
                                int rgb = colorValue & 0x00FFFFFF;
                                int colorInt = (alpha << 24) | rgb;
                                
                                if (colorInt == 0xFF000000) {
                                    colorInt = 0xFF666666;
                                }
                                
                                largeAvatar.setBackgroundColor(colorInt);
                            }
                            
                            largeAvatar.setVisibility(View.VISIBLE);
                            largeAvatar.bringToFront();
                            Logger.info("PlayerLayoutContainer ✅ 大窗口头像重新创建成功");
                        }
                    }

                    // Hide cover image since we're showing avatar instead
                    if (coverImage != null) {
                        coverImage.setVisibility(View.GONE);
                    }

                    // ========== 名字文本显示 ==========
                    if (leftNameText == null) {
                        // A replacement label uses 16sp with a shadow, while the label from
                        // initViews uses 18sp without one.
                        Logger.warn("PlayerLayoutContainer ⚠️ mLeftNameText为null，创建新的TextView");
                        leftNameText = new TextView(getContext());
                        leftNameText.setTextColor(Color.WHITE);
                        leftNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        leftNameText.setGravity(Gravity.CENTER);
                        leftNameText.setShadowLayer(4, 2, 2, Color.BLACK);
                    }

                    // 只有在leftName不为空时才显示
                    if (leftName != null && !leftName.isEmpty()) {
                        // 先从原父容器移除，再添加到左侧容器
                        if (leftNameText.getParent() != null) {
                            ((ViewGroup)leftNameText.getParent()).removeView(leftNameText);
                        }

                        // The label is removed and re-added with fresh params 80dp below centre,
                        // which puts it last in the child list and above the avatar.
                        leftNameText.setText(leftName);
                        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        // 名字显示在头像下方
                        textParams.gravity = Gravity.CENTER;
                        textParams.topMargin = dpToPx(80.0);  // 中心下方80dp
                        leftContainer.addView(leftNameText, textParams);
                        leftNameText.setVisibility(View.VISIBLE);
                        leftNameText.bringToFront();  // 确保在最顶层
                        leftNameText.setAlpha(1.0f);
                        Logger.info("PlayerLayoutContainer \uD83D\uDD24 显示名字: \"" + leftName + "\" at center+80dp");
                    } else {
                        Logger.warn("PlayerLayoutContainer ⚠️ mLeftName为空，隐藏名字文本");
                        if (leftNameText != null) {
                            leftNameText.setVisibility(View.GONE);
                        }
                    }

                    // The post repeats the avatar and name setup through refreshLargeWindow after
                    // these changes have been laid out.
                    Logger.info("PlayerLayoutContainer \uD83D\uDD27 左侧头像视图已预初始化，直接显示");

                    // 在下一帧刷新大窗口
                    leftContainer.post(() -> refreshLargeWindow());

                } else {
                    // With video on, the gradient, avatar, cover and name are removed, and 50ms
                    // later showTextureViewAsync makes the render views visible and raises the
                    // TextureView.
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + channel1Name + " 摄像头开启 - 隐藏左侧头像背景");

                    // 移除渐变背景
                    leftContainer.setBackground(null);
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 移除大窗口渐变背景");

                    // 隐藏圆形头像和封面图片
                    if (largeAvatar != null) {
                        largeAvatar.setVisibility(View.GONE);
                    }
                    if (coverImage != null) {
                        coverImage.setVisibility(View.GONE);
                    }

                    // 隐藏名字文本
                    if (leftNameText != null) {
                        leftNameText.setVisibility(View.GONE);
                    }

                    // 延迟显示纹理
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        showTextureViewAsync();
                    }, 50);
                }
            }

            // ==================== 处理通道2（右侧小窗口）====================
            // 只有在容器存在时才处理
            if (rightContainer != null) {
                // 右侧不可见或对应摄像头未开启时显示头像
                if (chatVisible ? !rightVisible || !remoteCameraOn : !rightVisible || !localCameraOn) {
                    // For the right window the camera checked is remote when chatVisible is true
                    // and local otherwise.
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + channel2Name + " 摄像头关闭 - 显示右侧圆形头像");
                    Logger.info("PlayerLayoutContainer \uD83D\uDD0D 右侧头像信息检查 - 名字: " + label + ", URL: " + rightAvatarUrl + ", ImageView存在: " + (smallAvatar != null));

                    // 隐藏所有视频视图
                    hideVideoViews(rightContainer);

                    // 确保小窗口头像存在，如果不存在则重新创建
                    if (smallAvatar == null) {
                        Logger.warn("PlayerLayoutContainer ⚠️ mRightAvatarImage为null，重新创建小窗口头像");
                        createAvatarViews();
                    }

                    if (smallAvatar != null) {
                        // 检查头像布局参数是否有效
                        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) smallAvatar.getLayoutParams();
                        if (avatarParams == null) {
                            // The size falls back from 60% of pipWidth to 109dp when pipWidth is
                            // not set; for example 300px gives 180px.
                            int size = (int) (pipWidth * 0.6f);
                            if (size <= 0) size = dpToPx(109.0);
                            
                            avatarParams = new FrameLayout.LayoutParams(size, size);
                            avatarParams.gravity = Gravity.CENTER;
                            smallAvatar.setLayoutParams(avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像布局参数为空，重新创建: " + size + "x" + size + "px");
                        } else if (avatarParams.width <= 0 || avatarParams.height <= 0) {
                            int size = (int) (pipWidth * 0.6f);
                            if (size <= 0) size = dpToPx(109.0);
                            
                            avatarParams.width = size;
                            avatarParams.height = size;
                            avatarParams.gravity = Gravity.CENTER;
                            smallAvatar.setLayoutParams(avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像尺寸为0，重新设置: " + size + "x" + size + "px");
                        }

                        // 确保头像视图在容器中（放在黑色背景之上）
                        if (smallAvatar.getParent() == null) {
                            // 找到black_background的位置
                            int backgroundIndex = 0;
                            // The avatar is inserted just above a black_background view when one
                            // exists, or at the bottom otherwise, so it draws over the background
                            // and under a border added after it.
                            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                                View child = rightContainer.getChildAt(i);
                                Object tag = child.getTag();
                                if (tag != null && "black_background".equals(tag)) {
                                    backgroundIndex = i + 1; // 放在黑色背景之上
                                    break;
                                }
                            }
                            rightContainer.addView(smallAvatar, backgroundIndex, avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像不在容器中，重新添加到索引: " + backgroundIndex);
                        }

                        // 只有头像URL存在时才加载网络图片，否则显示纯色背景
                        if (rightAvatarUrl != null && !rightAvatarUrl.isEmpty()) {
                            // 检查头像是否已经加载过
                            if (smallAvatar.getDrawable() == null) {
                                // 头像未加载，重新加载头像
                                Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像未加载，重新加载头像: " + rightAvatarUrl);
                                loadAvatar(smallAvatar, rightAvatarUrl, label, false);
                            } else {
                                // 头像已加载，清除背景色
                                smallAvatar.setBackgroundColor(Color.TRANSPARENT);
                                Logger.info("PlayerLayoutContainer ✅ 小窗口头像已加载，清除背景色");
                            }
                        } else {
                            // 头像URL不存在，使用用户名哈希生成颜色
                            String displayName = (label != null && !label.isEmpty()) ? label : "用户";
                            int colorValue = displayName.hashCode();
                            int alpha = 0xFF;
                            int rgb = colorValue & 0x00FFFFFF;
                            int colorInt = (alpha << 24) | rgb;
                            
                            if (colorInt == 0xFF000000) {
                                colorInt = 0xFF666666;
                            }
                            
                            smallAvatar.setBackgroundColor(colorInt);
                            Logger.info("PlayerLayoutContainer 🔥 设置小窗口默认头像颜色: " + Integer.toHexString(colorInt) + " (名字: " + displayName + ")");
                        }

                        // 显示小窗口圆形头像
                        smallAvatar.setVisibility(View.VISIBLE);
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 显示小窗口圆形头像 - 头像URL: " + rightAvatarUrl + ", 名字: " + label);

                    } else {
                        // 头像创建失败时，私聊模式下小窗已显示则仍添加边框和背景
                        Logger.error("PlayerLayoutContainer ❌ mRightAvatarImage创建失败，无法显示小窗口头像");

                        if (layoutMode == LayoutMode.PRIVATE_CHAT) {
                            // 检查小窗是否已显示
                            if (smallWindowShown) {
                                Logger.warn("PlayerLayoutContainer ⚠️ 头像创建失败，小窗已显示，创建黑色背景和白色边框");
                                addBorderOverlay(true, false); // 黑色背景 + 白色边框
                            }else{
                                Logger.warn("PlayerLayoutContainer ⚠️ 头像创建失败，但小窗未显示（等待首帧事件），跳过添加边框");
                            }

                        }

                    }

                    // The border and black background are added only in private chat and only
                    // after the window has been shown, which keeps a frame from appearing before
                    // the first video frame.
                    if (layoutMode == LayoutMode.PRIVATE_CHAT) {
                        // 小窗已显示时才添加白色边框和黑色背景
                        if (smallWindowShown) {
                            addBorderOverlay(true, false);
                            Logger.info("PlayerLayoutContainer \uD83C\uDFA8 私聊模式：小窗已显示，应用白色边框+黑色背景");
                        } else {
                            Logger.info("PlayerLayoutContainer ⏳ 私聊模式：小窗未显示（等待首帧事件），跳过添加边框和背景");
                        }

                        // 确保正确的层级顺序：黑色背景 -> 头像 -> 白色边框
                        if (smallAvatar != null && smallAvatar.getParent() == rightContainer) {
                            // The target order is black background, avatar, white border. An
                            // avatar outside that range is re-inserted at the border's index: with
                            // background 0, border 3 and avatar 4, the avatar goes to 3 and the
                            // border moves to 4.
                            int currentAvatarIndex = rightContainer.indexOfChild(smallAvatar);
                            
                            // 找到黑色背景和白色边框的索引
                            int blackBgIndex = -1;
                            int whiteBorderIndex = -1;
                            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                                View child = rightContainer.getChildAt(i);
                                Object tag = child.getTag();
                                if (tag != null && "black_background".equals(tag)) {
                                    blackBgIndex = i;
                                } else if (tag != null && "border_overlay".equals(tag)) {
                                    whiteBorderIndex = i;
                                }
                            }
                            
                            // 如果头像在黑色背景之下，或在白色边框之上，调整到白色边框的位置
                            if (blackBgIndex >= 0 && whiteBorderIndex >= 0 && currentAvatarIndex >= 0) {
                                if (currentAvatarIndex < blackBgIndex || currentAvatarIndex > whiteBorderIndex) {
                                    rightContainer.removeView(smallAvatar);
                                    rightContainer.addView(smallAvatar, whiteBorderIndex);
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD27 调整头像层级：黑色背景(" + blackBgIndex + 
                                           ") -> 头像(" + rightContainer.indexOfChild(smallAvatar) + 
                                           ") -> 白色边框(" + whiteBorderIndex + ")");
                                }
                            }
                        } else if (smallAvatar == null) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像不存在，尝试重新创建");
                            createAvatarViews();
                            if (smallAvatar != null) {
                                if (rightAvatarUrl != null && !rightAvatarUrl.isEmpty()) {
                                    loadAvatar(smallAvatar, rightAvatarUrl, label, false);
                                } else {
                                    String displayName = (label != null && !label.isEmpty()) ? label : "用户";
                                    int colorValue = displayName.hashCode();
                                    int alpha = 0xFF;
                                    int rgb = colorValue & 0x00FFFFFF;
                                    int colorInt = (alpha << 24) | rgb;

                                    if (colorInt == 0xFF000000) {
                                        colorInt = 0xFF666666;
                                    }

                                    smallAvatar.setBackgroundColor(colorInt);
                                }
                                smallAvatar.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Outside private chat the container's own background is cleared and no
                        // border is drawn.
                        rightContainer.setBackground(null); // 移除背景
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 PK模式：不应用白色边框");
                    }

                    if (rightAvatar != null) {
                        rightAvatar.setVisibility(View.GONE); // 隐藏右侧头像
                    }
                    
                    // ========== 隐藏小窗口名字文本 ==========
                    if (rightName != null) {
                        rightName.setVisibility(View.GONE);
                        Logger.info("PlayerLayoutContainer \uD83D\uDD24 小窗口：隐藏名字文本");
                    }

                    // 在下一帧刷新小窗口
                    rightContainer.post(() -> refreshSmallWindow());

                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 小窗口圆形头像显示完成（黑色背景+白色边框+圆角）");
                } else {
                    // With video on, overlays are removed walking backwards so a removal does not
                    // shift children still to be checked. In private chat a border alone is then
                    // added back without forcing visibility.
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + channel2Name + " 摄像头开启 - 隐藏右侧头像");

                    // 清理所有可能的背景视图
                    for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                        View child = rightContainer.getChildAt(i);
                        Object tag = child.getTag();
                        if (tag != null && ("border_overlay".equals(tag) || "black_background".equals(tag))) {
                            rightContainer.removeViewAt(i);
                            Logger.info("PlayerLayoutContainer \uD83C\uDFA8 移除overlay: " + tag);
                        }
                    }

                    // 私聊模式下保留白色边框
                    if (layoutMode == LayoutMode.PRIVATE_CHAT) {
                        addBorderOverlay(false,false);
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 私聊模式：保留白色边框(无黑色背景，不强制可见)");
                    }

                    // 移除背景（防止压住视频）
                    rightContainer.setBackground(null);
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 摄像头开启：移除黑色背景");

                    // 隐藏所有头像视图
                    if (smallAvatar != null) {
                        smallAvatar.setVisibility(View.GONE);
                    }
                    
                    if (rightAvatar != null) {
                        rightAvatar.setVisibility(View.GONE);
                    }
                    
                    // ========== 隐藏小窗口名字文本（摄像头开启时） ==========
                    if (rightName != null) {
                        rightName.setVisibility(View.GONE);
                    }

                    // 延迟显示右侧容器
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // After 50ms the right render views are made visible, and the container is
                        // shown once a visible TextureView is found in it.
                        revealSideContainer();
                    }, 50);

                }
            }

            Logger.info("PlayerLayoutContainer \u2705 视频可见性设置完成");

            // 记录最终状态
            logViewStates("处理完成后");

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer \u274C 设置视频可见性失败: " + e.getMessage());
        }
    }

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
            // Returns false, meaning show the avatar, when there is no controller or a lookup
            // throws. A missing channel manager counts as enabled.
            PrivateChatController privateChatManager = PrivateChatController.getInstance();
            if (privateChatManager == null) {
                Logger.warn("PlayerLayoutContainer ⚠️ PrivateChatManager为空，默认显示头像");
                return false;
            }
            // 检查私聊摄像头可见性
            privateChatVideoEnabled = privateChatManager.getRemoteVideoEnabled();

            // 检查频道视频可见性，无频道时默认可见
            ChannelManager channelManager = privateChatManager.getChannelManager();
            channelVideoEnabled = channelManager != null ? channelManager.getAudioEnabled() : true;
        }catch (Exception e){
            Logger.error("PlayerLayoutContainer ❌ 检查私聊视频可见性失败: " + e.getMessage());

            return false;

        }

        // 根据窗口类型判断
        boolean visible = chatVisible;
        // A large window with chatVisible false, or a small window with chatVisible true, reads
        // the remote video flag; the other two cases read the channel manager's flag. Example:
        // large window with chatVisible true returns the channel flag.
        if (isLargeWindow ? !visible : visible) {
            return privateChatVideoEnabled;
        }
        return channelVideoEnabled;
    }

    public final void setupAvatarPosition() {
        try {
            // Both setups replace the avatars' LayoutParams with new centred params, dropping any
            // margins set earlier.
            setupSmallAvatar();
            setupLargeAvatar();

            Logger.info("PlayerLayoutContainer 🎨 头像定位设置完成");

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 设置头像定位异常: " + e.getMessage());
        }
    }

    public final void runRefreshLayout() {
        // Posted by animateToPKMode while the container has no size; it tries the PK animation
        // again on a later pass.
        animateToPKMode();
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
                    // The oval is computed from the view's current size whenever the outline is
                    // requested, so a resized avatar stays circular, and setClipToOutline makes
                    // the drawing follow it.
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            avatarImageView.setClipToOutline(true);
            
            String windowType = isLargeWindow ? "大窗口" : "小窗口";
            Logger.info("PlayerLayoutContainer 🎨 应用" + windowType + "头像样式：无padding，圆形裁剪");

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 设置头像样式异常: " + e.getMessage());
        }
    }

    public final void onLeftWidthUpdate(ValueAnimator animator) {
        // Each animator frame writes the animated int into the LayoutParams, and setLayoutParams
        // requests a new layout pass for it.
        ViewGroup.LayoutParams layoutParams = leftContainer.getLayoutParams();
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
        // Each call installs a new click listener, replacing any earlier one; clicks go through
        // callScheduleLayoutCheck to onBigWindowClicked.
        if (leftContainer == null){

            Logger.error("PlayerLayoutContainer mLeftVideoContainer is null, cannot setup click to hide");

            return;
        }

        Logger.info("PlayerLayoutContainer 🎯 设置大窗口点击隐藏UI功能");

        leftContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("PlayerLayoutContainer 🎯 大窗口被点击，触发UI隐藏/显示切换");

                callScheduleLayoutCheck(PlayerLayoutContainer.this);
            }
        });
    }

    /**
     * 右侧容器宽度动画，同时保持其右边缘贴靠在给定位置
     */
    public final void onRightWidthUpdate(int rightEdge, ValueAnimator animator) {
        // Keeps the right edge fixed while the width grows: x = rightEdge - width, so edge 1080
        // with width 270 gives x 810, and width 540 gives 540.
        int width = (Integer) animator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = rightContainer.getLayoutParams();
        layoutParams.width = width;
        rightContainer.setLayoutParams(layoutParams);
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

        // pipWidth is truncated before scaling, so 300.7 becomes 300 and the avatar 180px; with no
        // pip width the size is 0.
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
        // Only checks for the container and logs; tap handling for the swap lives in onDragTouch.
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
        // The touch listener receives every event on rightContainer, and onDragTouch returns true
        // for a full gesture, so taps are detected there rather than through a click listener.
        if (rightContainer == null){
            Logger.error("PlayerLayoutContainer mRightVideoContainer is null, cannot setup dragging");
            return;
        }

        Logger.info("PlayerLayoutContainer 🎯 设置小窗口拖动功能");

        rightContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return callHandleSmallWindowTouch(PlayerLayoutContainer.this, v, event);
            }
        });

    }

    /**
     * 校验左右容器尺寸，不符合时强制修复并重新布局，随后输出实际位置
     */
    public final void fixContainerSizes(int width, int height) {
        // The check compares LayoutParams, not measured sizes, so it repairs the requested size;
        // the measured sizes logged below can lag until the next layout pass.
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        boolean needsRelayout = false;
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
        Logger.info("PKV2-LAYOUT: 🔍 布局应用完成后的实际位置验证:");
        Logger.info("PKV2-LAYOUT:   左侧容器实际位置: " + (int) leftContainer.getX() + "," + (int) leftContainer.getY()
                + " " + leftContainer.getWidth() + "x" + leftContainer.getHeight() + "px");
        Logger.info("PKV2-LAYOUT:   右侧容器实际位置: " + (int) rightContainer.getX() + "," + (int) rightContainer.getY()
                + " " + rightContainer.getWidth() + "x" + rightContainer.getHeight() + "px");
        Logger.info("PKV2-LAYOUT:   左侧容器可见性: " + leftContainer.getVisibility());
        Logger.info("PKV2-LAYOUT:   右侧容器可见性: " + rightContainer.getVisibility());
    }

    /**
     * 显示私聊小窗口。
     * 1. 未允许显示或期望尺寸无效时隐藏右容器并返回。
     * 2. 右容器尺寸不正确时通过布局监听器等待（最多重试5次）后再调用本方法。
     * 3. 已显示且边框已添加时不重复显示，只恢复副槽位/主槽位的 alpha 与可见性。
     * 4. 显示前校正小窗口位置，位置被修正时延迟一帧再显示。
     */
    public void showSmallWindowWithBorder() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showSmallWindowWithBorder()被调用");
        // The forced flag is read and cleared on entry, so it applies to this one call only.
        boolean ignoreSizeCheck = forceShowIgnoringSize;
        forceShowIgnoringSize = false;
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
        // A mismatch above 1px on either axis makes the call wait; the window stays INVISIBLE and
        // transparent until the listener sees the expected size.
        int currentWidth = rightContainer.getWidth();
        int currentHeight = rightContainer.getHeight();
        int expectedWidth = (int) pipWidth;
        int expectedHeight = (int) pipHeight;

        // 在显示前检查尺寸是否正确；不正确时使用OnGlobalLayoutListener等待布局完成
        if (expectedWidth > 0 && expectedHeight > 0) {
            if (!ignoreSizeCheck && (Math.abs(currentWidth - expectedWidth) > 1 || Math.abs(currentHeight - expectedHeight) > 1)) {
                Logger.info("PKV2-I: [PrivateChat] 🔍 小窗口尺寸检查 - 当前: " + currentWidth + "x" + currentHeight +
                    ", 期望: " + expectedWidth + "x" + expectedHeight);
                Logger.info("PKV2-I: [PrivateChat] ⏳ 尺寸不正确，等待布局完成后再显示（避免尺寸闪烁）");

                // 设置为不可见，等待布局完成
                rightContainer.setVisibility(INVISIBLE);
                rightContainer.setAlpha(0f);

                // 使用OnGlobalLayoutListener等待布局完成后再显示
                ViewTreeObserver observer = rightContainer.getViewTreeObserver();
                if (observer.isAlive()) {
                    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Counts layout passes that still had the wrong size; once it reaches
                        // five, the listener re-enters with the size check turned off.
                        public int retryCount = 0;

                        // Runs 100 ms after the re-entry. It acts only in play mode 7, when the
                        // sub slot reports isVisible() and the right view is VISIBLE. Only then
                        // does it raise the sub slot alpha to 1 and call onFirstFrameReceived2().
                        public final void restoreAlpha() {
                            try {
                                PlayerManager manager = PlayerManager.getInstance();
                                // 7 = PRIVATE_CHAT
                                if (manager != null && manager.getCurrentPlayMode() == 7) {
                                    VideoViewManager videoViewManager = VideoViewManager.getInstance();
                                    if (videoViewManager != null) {
                                        VideoViewSlot subSlot = videoViewManager.getSubSlotChecked();
                                        if (subSlot != null && subSlot.isVisible() &&
                                            getRightContainer(PlayerLayoutContainer.this).getVisibility() == VISIBLE) {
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
                            int actualWidth = getRightContainer(PlayerLayoutContainer.this).getWidth();
                            int actualHeight = getRightContainer(PlayerLayoutContainer.this).getHeight();
                            // Example: expected 300x450 and actual 299x450 passes; 280x450 does
                            // not.
                            boolean sizeCorrect = (Math.abs(actualWidth - expectedWidth) <= 1 &&
                                                  Math.abs(actualHeight - expectedHeight) <= 1);

                            Logger.info("PKV2-I: [PrivateChat] 📐 布局监听器回调 - 实际: " + actualWidth + "x" + actualHeight +
                                ", 期望: " + expectedWidth + "x" + expectedHeight +
                                ", 匹配: " + sizeCorrect + ", 重试次数: " + retryCount);

                            // The listener is removed before re-entering, so this listener causes
                            // at most one re-entry. In the forced case the re-entry skips the size
                            // wait and shows the window at its current size.
                            if (sizeCorrect || retryCount >= 5) {
                                // 移除监听器
                                ViewTreeObserver obs = getRightContainer(PlayerLayoutContainer.this).getViewTreeObserver();
                                if (obs.isAlive()) {
                                    obs.removeOnGlobalLayoutListener(this);
                                }

                                if (sizeCorrect) {
                                    Logger.info("PKV2-I: [PrivateChat] ✅ 尺寸已正确，现在显示小窗口");
                                } else {
                                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 达到最大重试次数，强制显示小窗口");
                                }

                                // 重新调用show方法
                                forceShowIgnoringSize = !sizeCorrect;
                                showSmallWindowWithBorder();

                                // 递归调用后延迟100ms恢复副槽位alpha
                                getRightContainer(PlayerLayoutContainer.this).postDelayed(this::restoreAlpha, 100);
                            } else {
                                retryCount++;
                                Logger.debug("PKV2-D: [PrivateChat] 尺寸仍不正确，继续等待...");
                            }
                        }
                    };

                    observer.addOnGlobalLayoutListener(layoutListener);
                    // requestLayout ensures at least one layout pass, so the listener runs even
                    // when nothing else changes.
                    rightContainer.requestLayout(); // 触发布局，确保监听器被调用
                    return; // 等待布局完成，不继续执行显示逻辑
                }
            }
        } else {
            // Zero or negative expected sizes hide the window and stop, even when the forced flag
            // was set.
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 期望尺寸无效（" + expectedWidth + "x" + expectedHeight + "），参数可能还未设置，跳过显示小窗口");
            // 确保窗口隐藏
            rightContainer.setVisibility(INVISIBLE);
            rightContainer.setAlpha(0f);
            return;
        }

        // 检查边框是否真实添加到布局树中
        boolean borderActuallyAdded = false;
        // The window counts as framed only when a border_overlay child is actually present; the
        // shown flag alone is not trusted.
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            if (child.getTag() != null && "border_overlay".equals(child.getTag())) {
                borderActuallyAdded = true;
                break;
            }
        }

        // 防止重复调用
        if (smallWindowShown && borderActuallyAdded) {
            // The early return applies only while the container is VISIBLE; a shown window that
            // was hidden falls through and is shown again.
            if (rightContainer.getVisibility() == VISIBLE) {
                Logger.debug("PKV2-D: [PrivateChat] 小窗已显示且边框已添加，跳过重复调用 showSmallWindowWithBorder()");
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查触发 - isSmallWindowShown=" + smallWindowShown +
                    ", hasBorder=" + borderActuallyAdded + ", container.visibility=" + rightContainer.getVisibility());

                // 即使跳过显示，也要检查并恢复副槽位alpha
                try {
                    PlayerManager manager = PlayerManager.getInstance();
                    if (manager == null) {
                        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：PlayerManager为null");
                        return;
                    }

                    // 只在私聊模式（7 = PRIVATE_CHAT）下恢复
                    int currentMode = manager.getCurrentPlayMode();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：当前模式=" + currentMode);
                    // The alpha repairs below run only in play mode 7.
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
                    if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != VISIBLE) {
                        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null") +
                            ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A") +
                            ", container.visibility=" + rightContainer.getVisibility());
                        return;
                    }

                    // 检查容器alpha和副槽位alpha，确保都为1.0
                    float rightContainerAlpha = rightContainer.getAlpha();
                    float subSlotAlpha = subSlot.getContainer().getAlpha();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：容器alpha=" + rightContainerAlpha + ", 副槽位alpha=" + subSlotAlpha);

                    // Both the sub slot and the container must already be fully opaque to skip.
                    // Otherwise the slot is raised to 1, the container too when needed, and
                    // onFirstFrameReceived2 is called.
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
                        // The main slot is checked only after its first frame and while it reports
                        // visible. Container alpha, TextureView visibility and TextureView alpha
                        // are each forced up, and any change triggers a new layout and redraw.
                        if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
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
            // A shown flag without a border view is cleared so the full show below runs.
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
                    // cameraEnabled starts as true and is replaced by the channel manager's
                    // getAudioEnabled when one exists; showSmallWindow adds the black background
                    // only when it is false.
                    cameraEnabled = channelManager.getAudioEnabled();
                }
            }
            Logger.info("PKV2-DEBUG: [PrivateChat] 摄像头状态: " + (cameraEnabled ? "开启" : "关闭"));

            // 显示前确保位置正确
            int leftWidth = getWidth();
            FrameLayout container = rightContainer;
            boolean needsPositionFix = false;
            // Two checks must agree: the margins in LayoutParams and the on-screen getX and getY,
            // with 1px tolerance. Either mismatch rewrites size, margins and gravity and clears
            // translation.
            if (leftWidth > 0 && container != null && pipWidth > 0 && pipHeight > 0) {
                double checkWidth = pipWidth;
                double checkHeight = pipHeight;
                // 期望左边距 = 父容器宽度 - 小窗口宽度 - 右侧间隙
                int expectedLeftMargin = (int) (leftWidth - checkWidth - aspectRatio);
                int expectedTopMargin = (int) panelTop;
                ViewGroup.LayoutParams lpCheck = container.getLayoutParams();
                FrameLayout.LayoutParams finalLpCheck;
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

            boolean cameraState = cameraEnabled;
            Runnable pendingShowRunnable = () -> showSmallWindow(cameraState);

            // 如果有位置修正，延迟一帧再显示；否则直接显示
            if (needsPositionFix) {
                // After a correction the show waits one pass so the new margins are laid out
                // first; otherwise it runs at once.
                Logger.info("PKV2-I: [PrivateChat] 📍 位置已修正，延迟一帧后显示");
                rightContainer.post(pendingShowRunnable);
            } else {
                pendingShowRunnable.run();
            }
        } catch (Exception e) {
            // Any exception leaves the window marked as not shown, so later fallbacks can try
            // again.
            smallWindowShown = false;
            Logger.error("PKV2-E: [PrivateChat] 显示小窗口失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 校验SINGLE模式下左容器的位置，位置异常时强制重置
     */
    public final void executeSmallWindowFix() {
        // Posted by applyModeImmediately for SINGLE. If another mode took over before it ran, it
        // only clears its own field.
        if (layoutMode != LayoutMode.SINGLE) {
            Logger.info(TAG + " 🛡️ [闪现修复] SINGLE验证任务跳过: 当前模式已是 " + layoutMode);
            animationRunnable = null;
            return;
        }

        // 验证SINGLE布局是否正确应用
        float actualX = leftContainer.getX();
        float actualY = leftContainer.getY();
        int actualWidth = leftContainer.getWidth();
        int actualHeight = leftContainer.getHeight();
        Logger.info(TAG + " 🔥 [SINGLE模式修复] 修复后 - X:" + actualX + ", Y:" + actualY +
                ", W:" + actualWidth + ", H:" + actualHeight);

        // Any non-zero X or Y is reset together with translation; the size is not checked here.
        if (actualX != 0 || actualY != 0) {
            Logger.warn(TAG + " 🔥 [SINGLE模式修复] 位置异常！强制重置X/Y");
            leftContainer.setX(0);
            leftContainer.setY(0);
            leftContainer.setTranslationX(0);
            leftContainer.setTranslationY(0);
            leftContainer.invalidate();
            leftContainer.requestLayout();
        }

        animationRunnable = null;
    }

    /**
     * Show video views in the given container and its children
     *
     * @param container The container to search for video views
     */
    public final void showVideoViews(ViewGroup container) {
        // Works like bringTextureViewsToFront but also sets VISIBLE and alpha 1. The same index
        // step-back after bringToFront keeps each child visited once.
        String containerName = container == leftContainer ? "左侧" : "右侧";
        Logger.info(TAG + " 🔥📺 开始显示" + containerName + "容器中的视频视图");

        try {
            int videoViewCount = 0;
            for (int i = 0, n = container.getChildCount(); i < n; i++) {
                View child = container.getChildAt(i);
                String childClassName = child.getClass().getSimpleName();

                if (childClassName.contains("TextureView") ||
                    childClassName.contains("SurfaceView") ||
                    childClassName.contains("VideoView") ||
                    childClassName.contains("RenderView")) {
                    Logger.info(TAG + " 🔥 显示视频渲染视图: " + childClassName + " (之前可见: " + (child.getVisibility() == View.VISIBLE) + ", 之前alpha: " + child.getAlpha() + ")");
                    child.setVisibility(View.VISIBLE);
                    child.setAlpha(1f);

                    // 确保画面在顶层
                    child.bringToFront();
                    i--;
                    n--;

                    // 提高画面层级
                    child.setZ(10f); // 设置较高的Z轴值
                    Logger.info(TAG + " 🔧 视频画面层级设置: Z=10.0, alpha=1.0");

                    videoViewCount++;
                } else if (child instanceof ViewGroup) {
                    showVideoViews((ViewGroup) child);
                }
            }
            Logger.info(TAG + " 🔥📺 " + containerName + "容器显示完成 - 共显示了" + videoViewCount + "个视频视图");
        } catch (Exception e) {
            Logger.error(TAG + " ❌ 显示TextureView失败: " + e.getMessage());
        }
    }

    /**
     * 私聊布局应用重试任务（容器尺寸为0时延迟重试）
     */
    public final void retryPrivateChatLayout() {
        // This is a single retry: with a size the layout runs again, and with none the work goes
        // to applyFallbackLayout, so the 100ms retry does not repeat.
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 重试成功，容器尺寸: " + w + "x" + h + "px");
            applyPrivateChatLayout();
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ 重试后容器尺寸仍为0，放弃应用布局");
            applyFallbackLayout();
        }
        deferredTask = null;
    }

    /**
     * 启动小窗持续监听机制：每500ms检测一次，3秒后自动停止
     */
    public final void startPrivateChatMonitor() {
        // layoutReady is the running flag: a second start while running is ignored, and
        // stopPrivateChatMonitor clears it.
        if (layoutReady) {
            Logger.info("PKV2-I: [PrivateChatMonitor] ⚠️ 监听已在运行，跳过重复启动");
            return;
        }
        
        // With a check every 500ms and the stop timer at 3000ms, the loop makes up to six checks
        // before the timer clears layoutReady and removes the repeating task.
        layoutReady = true;
        Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 启动小窗持续监听机制（每500ms检查一次）");
        
        // 创建监听任务
        delayedTask = new Runnable() {
            @Override
            public void run() {
                if (isLayoutReady(PlayerLayoutContainer.this)
                        && isDragActive(PlayerLayoutContainer.this)) {
                    // The check re-posts itself every 500 ms only while isLayoutReady still holds
                    // after the position check.
                    callUpdateSmallWindowPosition(PlayerLayoutContainer.this);
                    if (isLayoutReady(PlayerLayoutContainer.this)) {
                        // 状态未变化，继续监听
                        getMainHandler(PlayerLayoutContainer.this).postDelayed(this, 500);
                    }
                } else {
                    // 私聊已结束或监听已停止
                    Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 监听已停止或私聊已结束，退出监听");
                }
            }
        };
        
        // 启动首次检查
        mainHandler.postDelayed(delayedTask, 500);
        
        // 3秒后停止心跳监听
        mainHandler.postDelayed(new Runnable() {
            // This one-shot task is not kept in a field, so stopPrivateChatMonitor does not remove
            // it. It acts only if isLayoutReady is true at 3000 ms.
            @Override
            public void run() {
                if (isLayoutReady(PlayerLayoutContainer.this)) {
                    Logger.info("PKV2-I: [PrivateChatMonitor] ⏱️ 接通3秒后，自动停止心跳监听");
                    callRefreshContainers(PlayerLayoutContainer.this);
                    Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 小窗已稳定，心跳已停止，用户可自由拖动");
                }
            }
        }, 3000);
    }

    
    /**
     * 在接通后的布局应用完成后显示小窗
     */
    public final void showSmallWindowAfterLayout(PrivateChatController privateChatMgr) {
        // 安全检查：确保私聊仍然存在
        if (!privateChatMgr.getActive() || smallWindowShown) {
            // Runs 100ms after applyPrivateChatLayout. It stops when the chat is no longer active
            // or another path has already shown the window.
            Logger.debug("PKV2-D: [PrivateChat] 私聊已结束或小窗已显示，跳过显示");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] 🎬 布局完成后显示小窗");

        // setCameraOn(false) reverses the setCameraOn(true) made in applyPrivateChatLayout just
        // before this delayed show.
        privateChatMgr.setCameraOn(false);
        
        // ✅ 显示小窗口边框
        showSmallWindowWithBorder();
    }

    
    /**
     * 停止小窗持续监听机制
     */
    public final void stopPrivateChatMonitor() {
        // Does nothing when the monitor is not running. Only the repeating check is removed; the
        // 3-second timer later finds layoutReady false and does nothing.
        if (layoutReady) {
            layoutReady = false;
            Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 停止小窗持续监听");
            if (delayedTask != null) {
                mainHandler.removeCallbacks(delayedTask);
                delayedTask = null;
            }
        }
    }

    public final void maybeShowSmallWindow() {
        // 满足条件时显示小窗
        if (!smallWindowShown && smallWindowAllowed && pipWidth > 0 && pipHeight > 0) {
            // fallbackToSmallWindow shows the window and schedules an alpha check 200ms later.
            fallbackToSmallWindow();
        }
    }

    public void switchToMode(LayoutMode mode, boolean animate) {
        // Order matters: missing private-chat parameters park the request, the private-chat hold
        // can refuse the change, an unchanged mode only re-checks SINGLE, and a zero height parks
        // the request until onSizeChanged.
        Logger.info(TAG + " switchToMode called - target: " + mode + ", animate: " + animate + ", current: " + layoutMode);
        // 额外调试：输出当前容器状态
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [switchToMode] 入口 → target=" + mode + ", animate=" + animate +
                ", leftContainer: size=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() +
                ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY() +
                ", layoutParams=" + leftContainer.getLayoutParams().width + "x" + leftContainer.getLayoutParams().height);
        }
        if (rightContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [switchToMode] 入口 → rightContainer: size=" + rightContainer.getWidth() + "x" + rightContainer.getHeight() +
                ", visible=" + (rightContainer.getVisibility() == View.VISIBLE));
        }
        
        // 🔧 关键保护：如果目标是私聊模式但参数还没设置，先保存目标并延迟切换
        if (mode == LayoutMode.PRIVATE_CHAT && !hasPrivateChatParams) {
            Logger.warn(TAG + " ⚠️ 延迟切换到私聊模式，等待参数设置");
            // A PRIVATE_CHAT request without parameters is parked with its animate flag in
            // borderVisible. setPrivateChatLayoutParams replays it, and the 1-second check posted
            // here only logs.
            pendingMode = LayoutMode.PRIVATE_CHAT;
            borderVisible = animate;
            // 超时保护：1秒后检查参数
            postDelayed(this::checkParamsTimeout, 1000);
            return;
        }
        
        // 当前为私聊模式时，防止短时间内被意外切走
        if (layoutMode == LayoutMode.PRIVATE_CHAT && dragActive && mode != LayoutMode.PRIVATE_CHAT && !privateChatFixed) {
            // Example: private chat shown 3000ms ago refuses a switch to SINGLE, and at 6000ms the
            // switch goes through. endPrivateChat clears dragActive first so its own switch is not
            // refused.
            long timeSinceLastPrivateChat = System.currentTimeMillis() - lastShowTime;
            if (timeSinceLastPrivateChat < 5000) {
                // 刚刚显示过私聊小窗，不允许立即切换走
                Logger.warn(TAG + " ⚠️ 阻止私聊模式被意外重置 - 保持PRIVATE_CHAT模式 (私聊时长: " + timeSinceLastPrivateChat + "ms)");
                return;
            } else {
                // 私聊已经存在超过5秒，允许切换
                Logger.warn(TAG + " ⚠️ 私聊模式被切换到 " + mode + " (私聊时长: " + timeSinceLastPrivateChat + "ms)");
            }
        }
        
        if (layoutMode == mode) {
            Logger.debug(TAG + " Already in target mode: " + mode);
            // 🔧 额外验证：确保实际布局与模式一致
            if (mode == LayoutMode.SINGLE) {
                // 验证实际容器尺寸
                int actualWidth = leftContainer.getWidth();
                float leftX = leftContainer.getX();
                float leftY = leftContainer.getY();
                int containerWidth = getWidth();

                boolean needFix = false;
                // SINGLE counts as wrong when the left view is narrower than 90% of the container
                // or offset by more than 10px; 540 of 1080 fails because 540 < 972.
                if (actualWidth > 0 && actualWidth < containerWidth * 0.9) {
                    needFix = true;
                } else {
                    if (leftX > 10 || leftY > 10) {
                        needFix = true;
                    }
                }

                if (needFix) {
                    // 模式切换后的保护期内不强制应用SINGLE布局
                    long timeSinceModeSwitch = System.currentTimeMillis() - lastModeSwitchTime;
                    // Within 800ms of a real mode change, a SINGLE layout that looks wrong is left
                    // alone.
                    if (timeSinceModeSwitch < 800) {
                        Logger.info(TAG + " 🛡️ [闪烁修复] 房间切换保护期(" + timeSinceModeSwitch + "ms < 800ms)");
                        Logger.info(TAG + " 🛡️ 跳过SINGLE布局强制应用，等待正确的布局指令");
                        Logger.info(TAG + " 🛡️ 原因：从PK房间切到PK房间时，布局可能还是半屏，不应强制全屏");
                        return;
                    }
                    Logger.warn(TAG + " ⚠️ 模式标记是SINGLE，但实际布局不正确！");
                    Logger.warn(TAG + " ⚠️ 实际布局: " + actualWidth + "x" + leftContainer.getHeight() + " at (" + leftX + "," + leftY + "), 容器: " + containerWidth);
                    // 强制重新应用SINGLE布局
                    Logger.warn(TAG + " 🔥 强制重新应用SINGLE布局");
                    updateLayoutForFullScreen();
                    notifyLayoutModeChanged(LayoutMode.SINGLE);
                } else {
                    Logger.debug(TAG + " ✅ SINGLE模式布局验证通过，实际布局正确");
                }
            }
            return;
        }

        // 防抖处理：记录模式切换时间
        lastModeSwitchTime = System.currentTimeMillis();

        // 取消正在进行的动画
        if (animating) {
            // Only real mode changes reach this point and stamp lastModeSwitchTime. A running
            // animation is cancelled before the new layout starts.
            Logger.warn(TAG + " Animation in progress, canceling...");
            cancelAnimator();
        }

        // 检查容器尺寸，如果为0则记录待办任务
        if (getHeight() == 0) {
            Logger.warn(TAG + " Container height is 0, setting pending mode: " + mode);
            // The request is replayed by onSizeChanged once the height becomes positive, or by
            // applyPendingMode.
            pendingMode = mode;
            borderVisible = animate;
            return;
        }

        if (animate) {
            // switchLayoutMode animates PK_DUAL and SINGLE and sends PRIVATE_CHAT down the
            // immediate path.
            switchLayoutMode(mode);
        } else {
            applyModeImmediately(mode);
        }
    }

    public final void fallbackShowSmallWindow() {
        // Runs 500ms after applyPrivateChatLayout when no active controller was found and the
        // canvas was not ready, and also after forceShowPrivateChat has set the window's params.
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：延迟检查开始 - isSmallWindowShown=" + smallWindowShown + ", isSmallWindowAllowedToShow=" + smallWindowAllowed + ", isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady + ", privateChatSmallW=" + pipWidth + ", privateChatSmallH=" + pipHeight);
        
        // 检查小窗显示条件
        if (!smallWindowShown && smallWindowAllowed && pipWidth > 0 && pipHeight > 0) {
            Logger.warn("PKV2-W: [PrivateChat] PrivateChatManager不可用，使用已设置的参数显示小窗（降级方案-延迟保底）");
            fallbackToSmallWindow();
            return;
        }
        
        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：条件不满足，跳过显示 - isSmallWindowShown=" + smallWindowShown + ", isSmallWindowAllowedToShow=" + smallWindowAllowed + ", privateChatSmallW=" + pipWidth + ", privateChatSmallH=" + pipHeight);
    }

    public void updateAvatar(Map<String, Object> params) {
        try {
            // Expects String values for position, avatarUrl and name and a Boolean for showAvatar;
            // a value of another type throws and is caught below.
            String pos = (String) params.get("position");
            String url = (String) params.get("avatarUrl");
            String name = (String) params.get("name");
            boolean show = (Boolean) params.getOrDefault("showAvatar", Boolean.FALSE);

            Logger.info(TAG + " 🎭 更新" + pos + "侧头像: " + url + ", 显示: " + show);

            // left writes into coverImage and leftNameText; any other position writes into
            // rightAvatar and rightName.
            ImageView ivTarget = "left".equals(pos) ? coverImage : rightAvatar;
            TextView tvTarget = "left".equals(pos) ? leftNameText : rightName;
            // isLeftWindow is true only for the right position; it selects the small-window style
            // and the 14sp text.
            boolean isLeftWindow = "right".equals(pos);

            if (ivTarget != null && tvTarget != null) {
                if (show && url != null && !url.isEmpty()) {
                    loadAvatar(ivTarget, url, name, "left".equals(pos));
                    ivTarget.setVisibility(View.VISIBLE);
                    applyAvatarStyle2(ivTarget, isLeftWindow); // true=小窗口

                    if (name != null && !name.isEmpty()) {
                        tvTarget.setText(name);
                        if (isLeftWindow) {
                            // 小窗口：14sp
                            tvTarget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            Logger.info(TAG + " 🔤 小窗口：设置文字内容 - " + name);
                        } else {
                            // 大窗口：16sp
                            tvTarget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            Logger.info(TAG + " 🔤 大窗口：设置文字内容 - " + name);
                        }
                    }
                    Logger.info(TAG + " ✅ " + pos + "侧头像显示完成: " + url);
                } else {
                    // Without show or a URL both the image and its label are hidden.
                    ivTarget.setVisibility(View.GONE);
                    tvTarget.setVisibility(View.GONE);
                    Logger.info(TAG + " ❌ " + pos + "侧头像和文字已隐藏");
                }
            } else {
                Logger.warn(TAG + " " + pos + "侧视图为空");
            }
        } catch (Exception e) {
            Logger.error(TAG + " 🎭 更新头像失败: " + e.getMessage());
        }
    }

    public final void showSmallWindowNow() {
        showSmallWindowWithBorder();
    }

    public void updateLayoutForFullScreen() {
        // 取消待执行的PK布局验证任务
        if (pkVerifyRunnable != null) {
            // A pending PK check is removed first so it cannot resize the containers back to
            // halves after this change.
            removeCallbacks(pkVerifyRunnable);
            Logger.info(TAG + " 🛡️ [PK结束修复] 取消待执行的PK布局验证任务");
            pkVerifyRunnable = null;
        }

        // 诊断：输出当前容器状态
        Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] 入口 - currentMode=" + layoutMode);
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] 修改前leftContainer: actualSize=" +
                leftContainer.getWidth() + "x" + leftContainer.getHeight() +
                ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY() +
                ", layoutParams=" + leftContainer.getLayoutParams().width + "x" + leftContainer.getLayoutParams().height);
        }
        
        // 记录当前时间
        long now = System.currentTimeMillis();
        
        // 如果刚刚才修复过（<800ms），就不再更新
        if (now - lastFullScreenFixTime < 800 && fixDebounceArmed) {
            Logger.debug(TAG + " 🔥 全屏布局更新防抖：距离上次修复仅 " + (now - lastFullScreenFixTime) + "ms，跳过");
            Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] ⚠️ 被防抖跳过！");
            return;
        }
        
        Logger.info(TAG + " 🔥 更新布局为全屏模式");
        
        // 确保currentMode与实际布局状态同步
        if (layoutMode != LayoutMode.SINGLE) {
            Logger.info(TAG + " 🔥 模式状态同步更新: " + layoutMode + " -> SINGLE");
            // The mode flag becomes SINGLE before the views change, so onMeasure and onLayout stop
            // enforcing PK sizes in the coming pass.
            layoutMode = LayoutMode.SINGLE;
        }

        float oldX = leftContainer.getX();
        float oldY = leftContainer.getY();
        int oldW = leftContainer.getWidth();
        int oldH = leftContainer.getHeight();
        Logger.info(TAG + " 🔥 全屏恢复前状态: " + oldW + "x" + oldH + " at (" + oldX + "," + oldY + ")");
        
        // 强制更新leftContainer的LayoutParams，移除固定的尺寸约束
        ViewGroup.LayoutParams leftLp = leftContainer.getLayoutParams();
        // The cast relies on FrameLayout params, which initViews sets. Margins and gravity are
        // cleared together with the size, so the view fills the container from the top-left.
        FrameLayout.LayoutParams frameLp = (FrameLayout.LayoutParams) leftLp;

        // 恢复全屏：宽高设为MATCH_PARENT
        frameLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        frameLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        frameLp.topMargin = 0;
        frameLp.leftMargin = 0;
        frameLp.rightMargin = 0;
        frameLp.bottomMargin = 0;
        frameLp.gravity = Gravity.TOP | Gravity.START;

        leftContainer.setLayoutParams(frameLp);
        leftContainer.requestLayout();
        
        // 延迟验证和修复
        Runnable fullScreenFixRunnable = new FullScreenLayoutTask(this, oldW, oldH);
        // The follow-up task is kept in fullScreenTask so cancelDeferredTasks can drop it if a PK
        // layout starts before it runs.
        fullScreenTask = fullScreenFixRunnable;
        leftContainer.post(fullScreenFixRunnable);

        // 重置rightContainer
        rightContainer.setVisibility(GONE);
        // rightContainer is hidden and moved to 0,0; its size is left as it was.
        rightContainer.setX(0);
        rightContainer.setY(0);
        
        // 确保父容器也刷新
        requestLayout();
        invalidate();
        
        Logger.info(TAG + " 🔥 全屏布局更新完成");
    }

    
    /**
     * 私聊模式保底：小窗仍未显示时，使用已设置的参数强制设置右侧容器的 LayoutParams，
     * 随后在 post() 中刷新小窗
     */
    public final void forceShowPrivateChat() {
        // Final fallback, posted 1000ms after applyPrivateChatLayout. It does nothing once the
        // window is shown or when the parameters are missing.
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
        
        PrivateChatController privateChatManager = PrivateChatController.getInstance();
        if (privateChatManager != null && privateChatManager.getActive()) {
            privateChatManager.setCameraOn(false);
        }
        
        // ✅ 使用已设置的参数进行保底显示
        if (rightContainer != null) {
            int containerWidth = getWidth();
            if (containerWidth > 0) {
                double fallbackPipWidth = this.pipWidth;
                double fallbackPipHeight = this.pipHeight;
                double fallbackPanelTop = this.panelTop;
                int targetWidth = (int) fallbackPipWidth;
                int targetHeight = (int) fallbackPipHeight;
                int finalTopMargin = (int) fallbackPanelTop;
                // Example: 1080 - 300 - 30 gives a left margin of 750, and the top margin is
                // panelTop.
                int finalLeftMargin = (int) (containerWidth - fallbackPipWidth - this.aspectRatio);
                
                // ✅ 使用 FrameLayout.LayoutParams 直接定位
                ViewGroup.LayoutParams currentParams = rightContainer.getLayoutParams();
                FrameLayout.LayoutParams layoutParams;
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
        
        // The show is deferred one pass and goes through fallbackShowSmallWindow, which checks the
        // same conditions again.
        rightContainer.post(() -> fallbackShowSmallWindow());
    }

    
    /**
     * 应用PK布局
     */
    public void applyPkLayout(Double targetTopDp, Double targetHeightDp, Double targetWidthDp) {
        // A null top and height default to 200dp and 300dp, and a null width means half the
        // screen.
        Logger.i("PlayerLayoutContainer 🔥 更新布局为PK模式 - top: " + targetTopDp + ", height: " + targetHeightDp + ", width: " + targetWidthDp);
        
        Logger.i("PKV2-LAYOUT-DEBUG: [updateLayoutForPK] top=" + targetTopDp + ", height=" + targetHeightDp 
            + ", width=" + targetWidthDp + ", currentMode=" + layoutMode);
        
        // 先设置模式状态
        if (layoutMode != LayoutMode.PK_DUAL) {
            Logger.i("PlayerLayoutContainer 🔥 [闪现修复] 立即设置模式状态: " + layoutMode + " → PK_DUAL");
            Logger.i("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode + " → PK_DUAL (来源: updateLayoutForPK入口)");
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
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
        } catch (Exception e) {
            realMetrics = getResources().getDisplayMetrics();
        }
        // Short side of the real display, for example 1080 for 1080x2400. Each branch below ends
        // with this value, since the equal case is the same number.
        int physicalWidth = Math.min(realMetrics.widthPixels, realMetrics.heightPixels);  // 竖屏取短边
        Logger.i("PlayerLayoutContainer [updateLayoutForPK] realMetrics: "
                + realMetrics.widthPixels + "x" + realMetrics.heightPixels + ", screenWidth=" + physicalWidth);

        int currentWidth = getWidth();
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
            // Example: 1080px gives 540 per side; targetWidthDp 180 at density 3 also gives 540.
            widthPx = actualScreenWidth / 2;
        }
        
        // 立即应用左侧容器布局
        leftContainer.getLayoutParams().width = widthPx;
        leftContainer.getLayoutParams().height = heightPx;
        leftContainer.setX(0);
        leftContainer.setY(topPx);
        leftContainer.requestLayout();
        Logger.i("PlayerLayoutContainer 🔥 [闪现修复] 立即应用左侧容器初始布局: " + widthPx + "x" + heightPx + " at (0," + topPx + ")");
        
        // 设置左侧容器 LayoutParams
        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        leftParams.width = widthPx;
        leftParams.height = heightPx;
        // The top margin stays 0 because the vertical offset is applied with setY.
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
        // The right side starts where the left one ends, at X = widthPx, with the same top, and is
        // made visible.
        rightContainer.setY(topPx);
        rightContainer.setVisibility(VISIBLE);
        
        // Forces an immediate measure and layout when the container already has a size.
        syncLayout("updateLayoutForPK");
        
        Logger.i("PlayerLayoutContainer 🔥 PK布局更新完成 - 左侧容器: (0," + topPx + ") " + widthPx + "x" + heightPx
            + ", 右侧容器: (" + widthPx + "," + topPx + ") " + widthPx + "x" + heightPx
        );
    }

    
    /**
     * 验证私聊模式布局设置结果（用于调试），并将右侧容器置顶、设为不透明
     */
    public final void verifyPrivateChatLayout() {
        // Posted by applyPrivateChatLayout. Apart from logging, it moves rightContainer to the end
        // of the children and makes it opaque, leaving visibility to the show path.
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
        // Being out of bounds is only logged; clipping is off in initViews, so the window can
        // still draw outside.
        Logger.i("PKV2-I: [PrivateChat]   右侧容器是否在父容器边界内: " + inBounds);
        if (!inBounds) {
            Logger.w("PKV2-W: [PrivateChat] ⚠️ 右侧容器位置超出父容器边界，可能被裁剪！");
        }
        
        rightContainer.bringToFront();
        rightContainer.setAlpha(1.0f);
        Logger.i("PKV2-I: [PrivateChat] 📊 post()回调完成,边框将在布局完成后添加");
    }

    /**
     * 对PK布局进行验证和修复
     *
     * 非UI线程调用时派发到UI线程执行
     */
    public void validatePkLayout() {
        // 确保在UI线程执行，否则派发到主线程
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Calls from other threads are re-posted to the view's queue and return at once.
            Logger.error("PlayerLayoutContainer ❌ [JNI-SAFE] validateAndFixPKLayout必须在UI线程执行！当前线程: " + Thread.currentThread().getName());
            post(() -> validatePkLayout());
            return;
        }
        
        if (layoutMode != LayoutMode.PK_DUAL) {
            Logger.debug("PlayerLayoutContainer 跳过PK布局验证 - 当前模式: " + layoutMode);
            return;
        }
        
        // 以屏幕尺寸作为容器宽度基准
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Uses the resource display metrics, and a landscape reading is reduced to its short side.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        
        // 验证displayMetrics本身
        if (screenWidth > screenHeight) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] displayMetrics宽高异常(宽=" + screenWidth + " > 高=" + screenHeight + ")，使用较小值: " + Math.min(screenWidth, screenHeight));
            screenWidth = Math.min(screenWidth, screenHeight);
        }
        
        // Any measured width that differs from the screen width is replaced by it, so the halves
        // are always based on the screen.
        int containerWidth = getWidth();
        if (containerWidth != screenWidth && containerWidth > 0) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] getWidth()=" + containerWidth + " 与屏幕宽度=" + screenWidth + " 不一致，使用屏幕宽度");
            containerWidth = screenWidth;
        } else if (containerWidth == 0) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] getWidth()返回0，使用屏幕宽度: " + screenWidth);
            containerWidth = screenWidth;
        }
        int targetHalfWidth = containerWidth / 2;
        
        // 优先使用自定义参数，其次使用PlayerManager缓存值，最后使用容器高度
        int targetHeight;
        int targetY;
        // Height and top come from the custom values first, then from PlayerManager's cached
        // values, which are copied into the fields, and finally from the container height with top
        // 0.
        if (hasCustomPKParams && customPKHeight > 0) {
            // 使用自定义参数
            targetHeight = dpToPx(customPKHeight);
            targetY = dpToPx(customPKTop);
            Logger.info("PlayerLayoutContainer 🔍 使用自定义PK参数 - height: " + customPKHeight + "dp, top: " + customPKTop + "dp");
        } else {
            // 尝试从PlayerManager获取已缓存的PK参数
            PlayerManager mgr = PlayerManager.getInstance();
            Double pkHeight = mgr != null ? mgr.getGain() : null;
            Double pkTop = mgr != null ? mgr.getCachedTop() : null;
            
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
        // Both the requested and measured sizes must match; either difference rewrites the
        // LayoutParams.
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
        
        if (rightContainer.getVisibility() != View.VISIBLE) {
            Logger.warn("PlayerLayoutContainer 🔧 右侧容器不可见，设置为可见");
            rightContainer.setVisibility(View.VISIBLE);
            rightContainer.setAlpha(1f);
            needsFix = true;
        }
        
        // 验证左侧容器子视图 - 只设置可见性，不修改alpha
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            // Avatar, cover and name views keep their own sizes; every other child must fill its
            // half.
            if (child == largeAvatar || child == coverImage || child == leftNameText) continue;
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            boolean childNeedsFix = false;
            
            // Every child other than the avatar, cover and name views must fill its half. Any
            // other size is replaced by MATCH_PARENT on both axes.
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
            
            // Visibility is forced, but alpha is left alone, so a video view faded by its slot
            // stays faded.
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
            if (child == smallAvatar || child == rightAvatar || child == rightName) continue;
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
            // 100ms later recheckPkLayout enforces the same half size again in case something
            // changed it back.
            postDelayed(() -> recheckPkLayout(targetHalfWidth, targetHeight), 100);
        }
        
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
        logViewHierarchy();
    }

    /**
     * 切换布局模式：PK双屏模式与其他模式分别处理
     */
    public final void switchLayoutMode(LayoutMode mode) {
        // Private chat has no animated layout, so it takes the immediate path.
        if (mode == LayoutMode.PRIVATE_CHAT) {
            applyModeImmediately(mode);
            return;
        }
        // animating is set before the animator starts, so onMeasure and the parameter setters hold
        // off until an end or cancel listener clears it.
        animating = true;
        notifyLayoutAnimationStart(mode);
        // Only PK_DUAL gets the dual layout. SINGLE takes the default path.
        if (mode == LayoutMode.PK_DUAL) {
            animateToPKMode();
            return;
        }
        animateToSingleMode();
    }

    
    /**
     * 降级方案：检查并恢复私聊模式下副槽位与主槽位的alpha
     */
    public final void restoreSubSlotAlpha() {
        // Scheduled 200ms after fallbackToSmallWindow. In play mode 7, with the sub slot and
        // container visible, it raises the sub slot to full alpha and restores the main slot's
        // TextureView.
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
            
            if (subSlot != null && subSlot.isVisible() && rightContainer.getVisibility() == View.VISIBLE) {
                float currentAlpha = subSlot.getContainer().getAlpha();
                boolean containerVisible = rightContainer.getVisibility() == View.VISIBLE;
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：副槽位alpha=" + currentAlpha + 
                    ", 容器VISIBLE=" + containerVisible);
                
                // 检查并恢复副槽位alpha
                if (currentAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 降级方案：强制恢复副槽位alpha: " + currentAlpha + " → 1.0");
                    subSlot.setContainerAlpha(1.0f);
                    subSlot.onFirstFrameReceived2();
                } else {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 降级方案：副槽位alpha已为1.0，无需恢复");
                }
                
                // 同时检查并恢复主槽位状态
                try {
                    VideoViewSlot mainSlot = vm.getMainSlot();
                    if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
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
                    ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A") +
                    ", container.visibility=" + rightContainer.getVisibility());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 降级方案：延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

    public final void animateToPKMode() {
        if (layoutMode != LayoutMode.PK_DUAL) {
            Logger.info("PlayerLayoutContainer 🔥 [闪现修复] 立即设置模式状态: " + layoutMode + " → PK_DUAL (动画开始前)");
            Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode + " → PK_DUAL (来源: animateToPKMode入口)");
            layoutMode = LayoutMode.PK_DUAL;
        }

        // Cancelling the SINGLE check and the full-screen task keeps them from widening the left
        // view during the animation.
        cancelDeferredTasks();

        // 使用实际容器尺寸，而不是屏幕宽度
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        Logger.info("PlayerLayoutContainer Container size: " + containerWidth + "x" + containerHeight + "px");

        // Before the first measure pass the size is 0. runRefreshLayout is posted to the message queue and
        // no animator starts, but layoutMode has already become PK_DUAL.
        if (containerWidth == 0 || containerHeight == 0) {
            Logger.warn("PlayerLayoutContainer Container size is 0, delaying PK mode animation");
            post(this::runRefreshLayout);
            return;
        }

        // Example: a 1080x2000 container with 300dp at density 3 gives 540x900 targets; without
        // custom parameters the height stays 2000.
        int targetHeight = hasCustomPKParams ? dpToPx(customPKHeight) : containerHeight;
        int targetWidth = containerWidth / 2;

        // 计算目标Y坐标
        int topMargin = hasCustomPKParams ? dpToPx(customPKTop) : 0;

        Logger.info("PlayerLayoutContainer PK mode target size for each video: " + targetWidth + "x" + targetHeight + "px");

        // 左侧容器宽度为 MATCH_PARENT 或大于目标宽度时，动画前先修正为PK尺寸
        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        // A left view still at MATCH_PARENT or wider than half is set to the PK size first, so the
        // result after the animation does not depend on its starting params.
        if (leftParams.width == LayoutParams.MATCH_PARENT || leftParams.width > targetWidth) {
            Logger.info("PlayerLayoutContainer 🔥 [闪现修复] 动画前修正左侧容器尺寸: " + leftParams.width + "x" + leftParams.height + " → " + targetWidth + "x" + targetHeight);
            leftParams.width = targetWidth;
            leftParams.height = targetHeight;
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(topMargin);
            leftContainer.requestLayout();
        }
        // Right容器：先显示，再从屏幕右侧滑入 + 逐渐展开
        rightContainer.setVisibility(View.VISIBLE);
        rightContainer.setAlpha(1.0f);

        // 创建动画集合
        AnimatorSet animatorSet = new AnimatorSet();
        final int finalTargetWidth = targetWidth;
        final int finalTargetHeight = targetHeight;
        final int finalTopMargin = topMargin;

        // 1. Left容器：从全屏平滑缩小到PK尺寸（宽度缩小 + 高度缩小 + Y位置移动）
        ValueAnimator leftWidthAnimator = ValueAnimator.ofInt(containerWidth, targetWidth);
        leftWidthAnimator.addUpdateListener(this::onLeftWidthUpdate);

        ValueAnimator leftHeightAnimator = ValueAnimator.ofInt(containerHeight, targetHeight);
        leftHeightAnimator.addUpdateListener(this::onLeftHeightUpdate);

        // Y位置动画，仅在设置了自定义Top时使用
        ObjectAnimator leftYAnimator = null;
        // The Y animation runs only with a positive custom top; otherwise the left view's Y is not
        // animated.
        if (hasCustomPKParams && finalTopMargin > 0) {
            leftYAnimator = ObjectAnimator.ofFloat(leftContainer, "y", 0, finalTopMargin);
        }

        // 2. Right容器：从屏幕右侧滑入
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        // The right view starts at zero width at the container's right edge and grows leftwards
        // while fading in.
        rightParams.width = 0;
        rightContainer.setLayoutParams(rightParams);

        ValueAnimator rightWidthAnimator = ValueAnimator.ofInt(0, targetWidth);
        rightWidthAnimator.addUpdateListener(animation -> onRightWidthUpdate(containerWidth, animation));
        rightParams = rightContainer.getLayoutParams();
        rightParams.height = finalTargetHeight;
        rightContainer.setLayoutParams(rightParams);

        rightContainer.setX(containerWidth);
        if (hasCustomPKParams && finalTopMargin > 0) {
            rightContainer.setY(finalTopMargin);
        }

        ObjectAnimator rightAlphaAnimator = ObjectAnimator.ofFloat(rightContainer, "alpha", 0f, 1f);

        // 将left的宽度、高度和Y位置动画与right的动画一起播放
        if (leftYAnimator != null) {
            animatorSet.playTogether(leftWidthAnimator, leftHeightAnimator, leftYAnimator, rightWidthAnimator, rightAlphaAnimator);
        } else {
            animatorSet.playTogether(leftWidthAnimator, leftHeightAnimator, rightWidthAnimator, rightAlphaAnimator);
        }

        // All animations share 600ms and a decelerating curve, matching the duration sent in
        // onLayoutAnimationStart.
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new android.view.animation.DecelerateInterpolator(1.5f));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The end listener writes the final sizes and positions in one step, so the result
                // does not depend on the last animated frame.
                setTransitionLocked(PlayerLayoutContainer.this, false);
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + getCurrentMode(PlayerLayoutContainer.this) + " → PK_DUAL (来源: animateToPKMode动画结束)");
                setCurrentMode(PlayerLayoutContainer.this, LayoutMode.PK_DUAL);

                ViewGroup.LayoutParams leftAnimParams = getMainContainer(PlayerLayoutContainer.this).getLayoutParams();
                ViewGroup.LayoutParams rightAnimParams = getRightContainer(PlayerLayoutContainer.this).getLayoutParams();
                
                leftAnimParams.width = finalTargetWidth;
                leftAnimParams.height = finalTargetHeight;
                getMainContainer(PlayerLayoutContainer.this).setLayoutParams(leftAnimParams);
                
                rightAnimParams.width = finalTargetWidth;
                rightAnimParams.height = finalTargetHeight;
                getRightContainer(PlayerLayoutContainer.this).setLayoutParams(rightAnimParams);
                getRightContainer(PlayerLayoutContainer.this).setX(finalTargetWidth);
                if (isCustomPkParamsSet(PlayerLayoutContainer.this) && getCustomPkTop(PlayerLayoutContainer.this) > 0) {
                    getRightContainer(PlayerLayoutContainer.this).setY(convertDpToPx(PlayerLayoutContainer.this, getCustomPkTop(PlayerLayoutContainer.this)));
                }

                getRightContainer(PlayerLayoutContainer.this).setAlpha(1f);
                getRightContainer(PlayerLayoutContainer.this).setVisibility(View.VISIBLE);

                getRightContainer(PlayerLayoutContainer.this).requestLayout();
                getMainContainer(PlayerLayoutContainer.this).requestLayout();
                requestLayout();

                // 布局稳定后再校验
                post(this::validateAfterAnimation);

                Logger.info("PlayerLayoutContainer PK animation completed - Left size: " + getMainContainer(PlayerLayoutContainer.this).getWidth() + "x" + getMainContainer(PlayerLayoutContainer.this).getHeight() + "px, Right size: " + getRightContainer(PlayerLayoutContainer.this).getWidth() + "x" + getRightContainer(PlayerLayoutContainer.this).getHeight() + "px, Right visibility: " + (getRightContainer(PlayerLayoutContainer.this).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));
                
                // 输出左右容器的子View信息
                Logger.info("PlayerLayoutContainer 🔍 Left container child count: " + getMainContainer(PlayerLayoutContainer.this).getChildCount());
                Logger.info("PlayerLayoutContainer 🔍 Right container child count: " + getRightContainer(PlayerLayoutContainer.this).getChildCount());
                
                for (int i = 0; i < getMainContainer(PlayerLayoutContainer.this).getChildCount(); i++) {
                    View child = getMainContainer(PlayerLayoutContainer.this).getChildAt(i);
                    Logger.info("PlayerLayoutContainer 🔍 Left child[" + i + "]: " + child.getClass().getSimpleName() + 
                            ", visibility=" + child.getVisibility() + 
                            ", alpha=" + child.getAlpha() + 
                            ", size=" + child.getWidth() + "x" + child.getHeight());
                }
                
                for (int i = 0; i < getRightContainer(PlayerLayoutContainer.this).getChildCount(); i++) {
                    View child = getRightContainer(PlayerLayoutContainer.this).getChildAt(i);
                    Logger.info("PlayerLayoutContainer 🔍 Right child[" + i + "]: " + child.getClass().getSimpleName() + 
                            ", visibility=" + child.getVisibility() + 
                            ", alpha=" + child.getAlpha() + 
                            ", size=" + child.getWidth() + "x" + child.getHeight());
                }
                
                // callApplyLayoutMode runs last, after both containers have their final size, position
                // and visibility.
                callApplyLayoutMode(PlayerLayoutContainer.this, LayoutMode.PK_DUAL);
            }

            private void validateAfterAnimation() {
                validatePkLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel clears animating, so onMeasure resumes enforcing the PK sizes.
                setTransitionLocked(PlayerLayoutContainer.this, false);
            }
        });

        layoutAnimator = animatorSet;
        animatorSet.start();
    }

    public final void animateToSingleMode() {
        // Grows the left view from its current size to the full container while the right view
        // fades out; the end listener resets the left view to MATCH_PARENT with zero offsets and
        // hides the right view.
        int screenWidth = getWidth();
        int screenHeight = getHeight();

        AnimatorSet animatorSet = new AnimatorSet();

        // 1. Left容器：从半屏宽度扩展到全屏
        ValueAnimator leftWidthAnimator = ValueAnimator.ofInt(leftContainer.getWidth(), screenWidth);
        leftWidthAnimator.addUpdateListener(this::onLeftWidthUpdateQuiet);

        ValueAnimator leftHeightAnimator = ValueAnimator.ofInt(leftContainer.getHeight(), screenHeight);
        leftHeightAnimator.addUpdateListener(this::onLeftHeightUpdateSecondary);

        ObjectAnimator rightAlphaAnimator = ObjectAnimator.ofFloat(rightContainer, "alpha", 1f, 0f);

        animatorSet.playTogether(leftWidthAnimator, leftHeightAnimator, rightAlphaAnimator);
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new android.view.animation.DecelerateInterpolator(1.5f));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getRightContainer(PlayerLayoutContainer.this).setVisibility(View.GONE);

                getMainContainer(PlayerLayoutContainer.this).setX(0);
                getMainContainer(PlayerLayoutContainer.this).setY(0);
                getMainContainer(PlayerLayoutContainer.this).setTranslationX(0);
                getMainContainer(PlayerLayoutContainer.this).setTranslationY(0);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getMainContainer(PlayerLayoutContainer.this).getLayoutParams();
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
                params.topMargin = 0;
                params.leftMargin = 0;
                getMainContainer(PlayerLayoutContainer.this).setLayoutParams(params);
                getMainContainer(PlayerLayoutContainer.this).requestLayout();

                setTransitionLocked(PlayerLayoutContainer.this, false);
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + getCurrentMode(PlayerLayoutContainer.this) + " → SINGLE (来源: animateToSingleMode动画结束)");
                setCurrentMode(PlayerLayoutContainer.this, LayoutMode.SINGLE);
                callApplyLayoutMode(PlayerLayoutContainer.this, LayoutMode.SINGLE);
                Logger.info("PlayerLayoutContainer 🔥 [SINGLE动画修复] 动画结束，布局已完全重置");
            }
        });

        layoutAnimator = animatorSet;
        animatorSet.start();
    }

    public final void fallbackToSmallWindow() {
        // The alpha check runs 200ms after the show attempt, whether or not the show went through.
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：调用showSmallWindowWithBorder()");
        showSmallWindowWithBorder();
        rightContainer.postDelayed(this::restoreSubSlotAlpha, 200);
    }

    /**
     * 保底方案：延迟检查并恢复副槽位的 alpha，同时检查主槽位的渲染状态
     */
    public final void restoreAlphaFallback(VideoViewManager viewManager) {
        // Scheduled 200ms after applyFallbackLayout shows the sub slot. The main slot is checked
        // only when the sub slot conditions hold.
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：延迟检查副槽位alpha");
            
            PlayerManager controller = PlayerManager.getInstance();
            if (controller == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：PlayerManager为null");
                return;
            }
            
            int mode = controller.getCurrentPlayMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：当前模式=" + mode);
            
            // 只在 PRIVATE_CHAT 模式（7）下执行
            if (mode != 7) {
                Logger.debug("PKV2-DIAG: [PrivateChat] 保底方案：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                return;
            }
            
            if (viewManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：viewManager为null");
                return;
            }
            
            // 获取副槽位
            VideoViewSlot subSlot = viewManager.getSubSlotChecked();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：副槽位=" + (subSlot != null ? subSlot.getSlotId() : "null"));
            
            // 检查条件
            if (subSlot != null && subSlot.isVisible() && rightContainer.getVisibility() == View.VISIBLE) {
            float containerAlpha = rightContainer.getAlpha();
                float subSlotAlpha = subSlot.getContainer().getAlpha();
                
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：容器alpha=" + containerAlpha + ", 副槽位alpha=" + subSlotAlpha);
                
                // 如果副槽位的 alpha 低于 1.0，恢复它
                if (subSlotAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 保底方案：恢复副槽位alpha: " + subSlotAlpha + " → 1.0");
                    subSlot.setContainerAlpha(1.0f);
                    subSlot.onFirstFrameReceived2();
                } else {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 保底方案：副槽位alpha已为1.0，无需恢复");
                }
            } else {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null") 
                        + ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A")
                        + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }
            
            // 同时检查主槽位状态
            try {
                VideoViewSlot mainSlot = viewManager.getMainSlot();
                if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
                    float mainContainerAlpha = mainSlot.getContainer().getAlpha();
                    android.view.View mainTextureView = mainSlot.getTextureView();
                    
                    if (mainTextureView != null) {
                        int visibility = mainTextureView.getVisibility();
                        float textureAlpha = mainTextureView.getAlpha();
                        
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：检查主槽位状态 - 容器alpha=" + 
                                mainContainerAlpha + ", TextureView可见性=" + 
                                visibility + ", TextureView alpha=" + textureAlpha);
                        
                        boolean needFix = false;
                        
                        // 恢复主槽位容器的 alpha
                        if (mainContainerAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位容器alpha < 1.0 ("
                                    + mainContainerAlpha + ")，强制恢复为1.0");
                            mainSlot.setContainerAlpha(1.0f);
                            needFix = true;
                        }
                        
                        if (visibility != View.VISIBLE) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位TextureView不可见，强制恢复为VISIBLE");
                            mainTextureView.setVisibility(View.VISIBLE);
                            needFix = true;
                        }
                        
                        if (textureAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位TextureView alpha < 1.0 ("
                                    + textureAlpha + ")，强制恢复为1.0");
                            mainTextureView.setAlpha(1.0f);
                            needFix = true;
                        }
                        
                        if (needFix) {
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ 保底方案：主槽位状态已恢复");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 保底方案：检查主槽位状态异常: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 保底方案：延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

    /**
     * Applies the avatar background: black with rounded corners for the small window, dark purple otherwise.
     */
    public final void applyAvatarStyle2(ImageView view, boolean small) {
        try {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            if (small) {
                // The corner radius is 15 raw px, not converted from dp.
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
        // Acts only on the change from an empty to a non-empty size, so later resizes do not move
        // the window.
        int width = right - left;
        int height = bottom - top;
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;

        if ((oldWidth <= 0 || oldHeight <= 0) && width > 0 && height > 0) {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udcd0 \u5bb9\u5668\u5c3a\u5bf8\u53d8\u5316: " + oldWidth + "x" + oldHeight
                    + " \u2192 " + width + "x" + height);

            if (layoutMode == LayoutMode.PRIVATE_CHAT && pipWidth > 0.0 && aspectRatio > 0.0) {
                // Example: width 1080, pipWidth 300 and gap 30 give X 750; the window moves only
                // when it is more than 1px away from that.
                float rightX = (float) width - (float) pipWidth - (float) aspectRatio;
                float targetY = (float) panelTop;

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
        if (hasCustomPKParams && customPKHeight > 0) {
            return dpToPx(customPKHeight);
        }
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * @return width of one side of the PK layout in pixels
     */
    public int getPKContainerWidth() {
        // Example: a 1080px container gives 540; before the first measure the short side of the
        // display is halved instead.
        int containerWidth = getWidth();

        // Not measured yet: fall back to the short side of the screen
        if (containerWidth == 0) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            containerWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

        return containerWidth / 2;
    }

    public FrameLayout getRightVideoContainer() {
        return rightContainer;
    }

    /**
     * Applies the layout of the given mode right away.
     */
    public final void applyModeImmediately(LayoutMode mode) {
        // PK_DUAL builds new half-size params, PRIVATE_CHAT hands over to applyPrivateChatLayout,
        // and SINGLE resets the left view to full size and posts a position check. Every path ends
        // by setting layoutMode and sending onLayoutModeChanged.
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        // In PK mode the physical screen width is used when the measured width differs from it
        if (mode == LayoutMode.PK_DUAL) {
            try {
                android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
                android.view.WindowManager wm = (android.view.WindowManager) getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(metrics);
                int physicalScreenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

                // A measured width other than the physical short side, or 0, is replaced by that
                // short side; if getRealMetrics throws, the measured width is used as it is.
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
            if (hasCustomPKParams) {
                targetHeight = dpToPx(customPKHeight);
            }
            int leftWidth = containerWidth / 2;
            int rightWidth = containerWidth / 2;
            int targetTop = hasCustomPKParams ? dpToPx(customPKTop) : 0;

            Logger.info("PKV2-LAYOUT:switchToMode called   \u8f6c\u6362\u540e\u50cf\u7d20\u503c - top: " + targetTop + "px, height: " + targetHeight + "px");
            Logger.info("PKV2-LAYOUT:switchToMode called   \u8ba1\u7b97\u540e\u76ee\u6807\u503c - width: " + leftWidth + "px");

            Logger.info("PlayerLayoutContainer PK_DUAL immediate mode - Target size: switchToMode called" + leftWidth + "x" + targetHeight +
                  "px, Target top: " + targetTop + "px");

            // Left half
            LayoutParams leftParams = new LayoutParams(leftWidth, targetHeight);
            // The new params carry no margins or gravity, so earlier private-chat margins are
            // dropped and X and Y come only from setX and setY.
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(targetTop);
            leftContainer.setVisibility(View.VISIBLE);
            leftContainer.setAlpha(1.0f);

            // Right half
            LayoutParams rightParams = new LayoutParams(rightWidth, targetHeight);
            rightContainer.setLayoutParams(rightParams);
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
                // After the next pass the size check rewrites both LayoutParams if anything
                // changed them in the meantime.
                fixContainerSizes(leftWidth, finalHeight);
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

            // The position check posted next is kept in animationRunnable, so a later PK layout
            // can cancel it.
            rightContainer.setVisibility(View.GONE);

            post(animationRunnable = () -> executeSmallWindowFix());

        }
        Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + this.layoutMode + " \u2192 " + mode
                + " (\u6765\u6e90: applyModeImmediately)");
        // Set again so the SINGLE and PRIVATE_CHAT branches also end on the requested mode.
        this.layoutMode = mode;
        notifyLayoutModeChanged(mode);

    }

    /**
     * Shows the small window with the already set parameters when it has not been shown yet.
     */
    public final void triggerSmallWindowFallback() {
        if (!smallWindowShown && smallWindowAllowed && pipWidth > 0 && pipHeight > 0) {
            Logger.warn("PKV2-W: [PrivateChat] \u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u5c31\u7eea\uff0c\u4f7f\u7528\u5df2\u8bbe\u7f6e\u7684\u53c2\u6570\u663e\u793a\u5c0f\u7a97\uff08\u964d\u7ea7\u65b9\u6848-\u56de\u8c03\u89e6\u53d1\uff09");
            fallbackToSmallWindow();
        }
    }

    public final void applyPKLayoutParams() {
        // Called by setPKLayoutParams once the left view has reached the PK top. It changes
        // neither visibility nor the mode flag.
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
        if (containerWidth == 0) {
            // Not measured yet: use the screen width
            containerWidth = getResources().getDisplayMetrics().widthPixels;
            Logger.warn("PlayerLayoutContainer \u26a0\ufe0f getWidth()\u8fd4\u56de0\uff0c\u4f7f\u7528\u5c4f\u5e55\u5bbd\u5ea6: "
                    + containerWidth + "px");
        }
        // Example: 1080px gives two 540px halves, with the right one at X 540 and both at the
        // custom top.
        int leftWidth = containerWidth / 2;
        int rightWidth = containerWidth / 2;
        int height = dpToPx(customPKHeight);
        int top = dpToPx(customPKTop);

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
        // The render views are raised first and visibility is re-applied afterwards, so the
        // avatars set up by setAvatarInfo end above video only when the camera state calls for it.
        ensureTextureViewHierarchy();
        Logger.info("PlayerLayoutContainer \ud83d\udd27 \u5df2\u786e\u4fddTextureView\u5c42\u7ea7\u5728\u5934\u50cf\u4e4b\u4e0a");

        Logger.info("PlayerLayoutContainer \ud83d\udd25 \u5934\u50cf\u521d\u59cb\u5316\u5b8c\u6210\uff0c\u6839\u636e\u6444\u50cf\u5934\u72b6\u6001\u91cd\u65b0\u5e94\u7528\u89c6\u9891\u72b6\u6001");

        if (layoutMode == LayoutMode.PRIVATE_CHAT) {
            PrivateChatController chatMgr = PrivateChatController.getInstance();
            boolean isLocalAudioEnabled = true;
            boolean isRemoteVideoEnabled = true;

            if (chatMgr != null) {
                ChannelManager channelMgr = chatMgr.getChannelManager();
                if (channelMgr != null) {
                    // Both flags default to true when the controller or channel manager is
                    // missing, which shows video on both sides.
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
        // The pending fields are cleared before the replay, so a replay that gets parked again
        // stores a new request.
        if (this.pendingMode != null && getHeight() > 0) {
            Logger.info("PlayerLayoutContainer \ud83d\udd25 \u624b\u52a8\u5e94\u7528\u5f85\u5904\u7406\u7684\u6a21\u5f0f: "
                    + this.pendingMode);
            LayoutMode mode = this.pendingMode;
            boolean pendingFlag = this.borderVisible;
            this.pendingMode = null;
            this.borderVisible = false;
            switchToMode(mode, pendingFlag);
            return;
        }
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

    /**
     * 应用私聊布局 - 设置左右容器
     */
    public void applyPrivateChatLayout() {
        // 前置验证PIP尺寸，防止使用无效参数
        if (layoutMode == LayoutMode.PRIVATE_CHAT && (pipWidth <= 0 || pipHeight <= 0)) {
            // This guard runs before the re-entry guard. In private chat without a valid size it
            // hides the window off-screen at the display width.
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 私聊模式但参数无效（" + pipWidth + "x" + pipHeight + "），等待 setVideoArgs 设置真正参数，跳过本次布局");
            // 隐藏PIP容器，等待真正参数设置
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
                // 移动到屏幕外
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                rightContainer.setX(metrics.widthPixels);
            }
            isApplying = false;
            return;
        }

        // 防重入保护:如果正在应用或距离上次应用太近,跳过
        long currentTime = System.currentTimeMillis();

        // A call made while another pass is still running returns without changes.
        if (isApplying) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局正在应用中，跳过重复调用");
            return;
        }
        // 模式不是PRIVATE_CHAT但参数有效时，按playMode决定恢复私聊模式还是清除参数
        if (layoutMode != LayoutMode.PRIVATE_CHAT) {
            // In play modes 7 and 8 a mismatched mode flag is turned back to PRIVATE_CHAT and the
            // monitor flag dragActive is set; in other modes valid sizes are cleared and the call
            // ends.
            if (pipWidth > 0 && pipHeight > 0) {
                PlayerManager playerMgr = PlayerManager.getInstance();
                int playMode = playerMgr != null ? playerMgr.getCurrentPlayMode() : 0;
                if (playMode == 7 || playMode == 8) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到模式不匹配（当前: " + layoutMode + "），playMode=" + playMode + "，自动恢复为私聊模式");
                    Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode + " → PRIVATE_CHAT (来源: 参数有效自动恢复, playMode=" + playMode + ")");
                    layoutMode = LayoutMode.PRIVATE_CHAT;
                    dragActive = true;
                    // lastShowTime is written only while it is 0, so the 5-second hold in
                    // switchToMode counts from the first restore.
                    if (lastShowTime == 0) {
                        lastShowTime = System.currentTimeMillis();
                    }
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到有效参数但playMode=" + playMode + "不是私聊模式，清除参数并跳过应用");
                    pipWidth = 0.0;
                    pipHeight = 0.0;
                    panelTop = 0.0;
                    aspectRatio = 0.0;
                    return;
                }
            }
        }

        // 检查参数是否变化，只有参数真正变化时才强制重新应用
        boolean paramsChanged = (appliedWidth != pipWidth || appliedHeight != pipHeight);

        // 如果参数已改变，记录日志
        if (paramsChanged) {
            // Changed means the pip size differs from the last applied one; the first call of a
            // chat counts as changed because the applied values start at 0.
            Logger.info("PKV2-I: [PrivateChat] 📏 参数已改变 - 旧尺寸: " + appliedWidth + "x" + appliedHeight + ", 新尺寸: " + pipWidth + "x" + pipHeight);

            // 小窗被隐藏且新参数有效时，改为不可见状态，等待布局完成后再显示
            if (pipWidth > 0 && pipHeight > 0
                    && rightContainer != null && rightContainer.getVisibility() == View.GONE) {
                Logger.warn("PKV2-W: [PrivateChat] 🔄 检测到小窗口被隐藏（参数从0变为有效），等待布局完成后再显示");

                // 确保容器保持隐藏状态，准备设置新参数
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
                Logger.info("PKV2-I: [PrivateChat] 📐 小窗口将在布局完成且尺寸正确后显示");
            }
        }

        // 如果参数没变且距离上次应用小于50ms,可以跳过
        if (!paramsChanged && currentTime - lastApplyTimeMs < 50) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 距离上次应用仅" + (currentTime - lastApplyTimeMs) + "ms，跳过重复调用");
            return;
        }

        // From here on isApplying is set, and each exit below clears it again.
        isApplying = true;
        lastApplyTimeMs = currentTime;

        Logger.info("PKV2-I: [PrivateChat] 📱 开始应用私聊布局参数");

        int width = getWidth();
        int height = getHeight();

        Logger.info("PKV2-I: [PrivateChat] 容器尺寸: " + width + "x" + height + "px");

        // 确保容器尺寸已经计算完成才设置布局
        if (width > 0 && height > 0) {
            // 设置左侧容器（大窗口），铺满整个容器
            ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
            // The left view gets the container's exact pixel size rather than MATCH_PARENT and
            // sits at 0,0.
            leftParams.width = width;
            leftParams.height = height;
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(0);
            leftContainer.setVisibility(VISIBLE);

            Logger.info("PKV2-I: [PrivateChat] 大窗口(左侧)设置: " + width + "x" + height + "px at (0,0) 可见性=VISIBLE");

            // 设置右侧容器（小窗口）
            int rightWidth = (int) pipWidth;
            int rightHeight = (int) pipHeight;
            int rightTopMargin = (int) panelTop;
            // aspectRatio 实际用作右边距
            int rightMargin = (int) aspectRatio;

            Logger.info("PKV2-I: [PrivateChat] 小窗口参数: 宽度=" + rightWidth + "px, 高度=" + rightHeight + "px");
            Logger.info("PKV2-I: [PrivateChat] 小窗口位置: 上边距=" + rightTopMargin + "px, 右边距=" + rightMargin + "px");

            // 检查PiP数据是否完整：必须同时满足hasPrivateChatParams和尺寸有效
            if (rightWidth <= 0 || rightHeight <= 0 || !hasPrivateChatParams) {
                // Truncated sizes below 1px or parameters never set hide the window with GONE and
                // reset the applied size, so the next valid call counts as changed.
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗口尺寸无效(" + rightWidth + "x" + rightHeight + "px)"
                        + "或参数未设置(hasPrivateChatParams=" + hasPrivateChatParams + ")，隐藏小窗");
                rightContainer.setVisibility(GONE);
                // 清除已应用的尺寸
                appliedWidth = 0;
                appliedHeight = 0;
                isApplying = false;
                return;
            }

            ViewGroup.LayoutParams rightParamsObj = rightContainer.getLayoutParams();
            Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 设置前状态:");
            Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams类型: ".concat(rightParamsObj.getClass().getSimpleName()));
            Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams尺寸: " + rightParamsObj.width + "x" + rightParamsObj.height);
            Logger.info("PKV2-DEBUG: [PrivateChat]   getWidth/Height: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
            Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility() + ", 透明度: " + rightContainer.getAlpha());
            Logger.info("PKV2-DEBUG: [PrivateChat]   子视图数量: " + rightContainer.getChildCount());

            // With unchanged sizes and a shown window nothing is hidden, which avoids a flicker on
            // repeated calls; changed sizes also clear the shown flag so the full show path runs
            // again.
            if (!paramsChanged && smallWindowShown) {
                Logger.debug("PKV2-D: [PrivateChat] 参数未变化且小窗已显示，跳过隐藏");
            } else {
                // 第一步：隐藏容器，避免显示位置/尺寸变化过程
                Logger.info("PKV2-I: [PrivateChat] 🎯 第一步：先隐藏容器（避免显示位置/尺寸变化过程）");
                rightContainer.setVisibility(View.INVISIBLE);

                // 重置小窗显示标志，强制重新显示
                if (paramsChanged) {
                    smallWindowShown = false;
                    Logger.info("PKV2-I: [PrivateChat] 🔄 参数变化，重置小窗显示标志");
                }
            }

            // 使用 setLayoutParams(FrameLayout.LayoutParams + gravity=TOP|START) 设置
            // 确保X=leftMargin, Y=topMargin（相对于左上角，而非右上角）
            int leftMargin = width - rightWidth - rightMargin;

            // 准备 LayoutParams（重复使用 rightParamsObj）
            FrameLayout.LayoutParams fLayoutParams;
            // Example: width 1080, window 300 and gap 30 give leftMargin 750, with panelTop as the
            // top margin.
            if (rightParamsObj instanceof FrameLayout.LayoutParams) {
                fLayoutParams = (FrameLayout.LayoutParams) rightParamsObj;
            } else {
                fLayoutParams = new FrameLayout.LayoutParams(rightWidth, rightHeight);
            }
            fLayoutParams.width = rightWidth;
            fLayoutParams.height = rightHeight;
            fLayoutParams.leftMargin = leftMargin;
            fLayoutParams.topMargin = rightTopMargin;
            fLayoutParams.rightMargin = 0;
            fLayoutParams.bottomMargin = 0;
            fLayoutParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START;

            // 清除translation，确保使用layout margin定位
            rightContainer.setTranslationX(0);
            rightContainer.setTranslationY(0);

            // 应用LayoutParams
            rightContainer.setLayoutParams(fLayoutParams);

            Logger.info("PKV2-I: [PrivateChat] 🎯 设置LayoutParams: 尺寸=" + rightWidth + "x" + rightHeight
                    + ", margin=(" + leftMargin + "," + rightTopMargin + ")");

            // 设置初始位置（确保X=leftMargin, Y=topMargin匹配layout slot）
            // 如果用户已拖动小窗，恢复到拖动位置而非初始位置
            if (!userDragged) {
                // Without a drag, X and Y equal the margins, so translation stays 0. A saved drag
                // position is applied instead and becomes a translation away from the margin slot.
                rightContainer.setX(leftMargin);
                rightContainer.setY(rightTopMargin);
                Logger.info("PKV2-I: [PrivateChat] 🎯 设置初始位置: (" + leftMargin + "," + rightTopMargin + ")");
            } else {
                // 用户已拖动，使用拖动后的位置，防止reapply覆盖用户意图
                rightContainer.setX(dragX);
                rightContainer.setY(dragY);
                Logger.info("PKV2-FIX: [PrivateChat] 用户已拖动小窗，恢复到拖动位置: (" + dragX + "," + dragY + ")，不使用初始位置(" + leftMargin + "," + rightTopMargin + ")");
            }

            Logger.info("PKV2-I: [PrivateChat] ✅ 位置和尺寸都已设置完成，等待显示时机");

            Logger.info("PKV2-DEBUG: [PrivateChat] ✅ setLayoutParams完成:");
            Logger.info("PKV2-DEBUG: [PrivateChat]   目标尺寸: " + rightWidth + "x" + rightHeight);
            Logger.info("PKV2-DEBUG: [PrivateChat]   目标margin: leftMargin=" + leftMargin + ", topMargin=" + rightTopMargin);
            Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams实际值: " + fLayoutParams.width + "x" + fLayoutParams.height);
            Logger.info("PKV2-DEBUG: [PrivateChat]   getWidth/Height: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());

            // Alpha goes to 1 while visibility stays as it is, so a later show only has to change
            // visibility.
            rightContainer.setAlpha(1f);

            // 强制测量和布局刷新
            int widthSpec = MeasureSpec.makeMeasureSpec(rightWidth, MeasureSpec.EXACTLY);
            // An exact measure gives the container its new measured size at once; the real layout
            // still comes with the requested pass.
            int heightSpec = MeasureSpec.makeMeasureSpec(rightHeight, MeasureSpec.EXACTLY);
            rightContainer.measure(widthSpec, heightSpec);
            rightContainer.requestLayout();
            requestLayout();
            Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 强制测量和布局完成");
            Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 测量后尺寸: " + rightContainer.getMeasuredWidth() + "x" + rightContainer.getMeasuredHeight());
            Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 布局后尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());

            Logger.info("PKV2-I: [PrivateChat] 🔒 布局参数已设置，准备显示小窗");

            PrivateChatController privateChat = PrivateChatController.getInstance();

            // With an active controller the show runs 100ms later. Otherwise a ready canvas shows
            // on the next pass, and a canvas that is not ready gets a check after 500ms.
            if (privateChat != null && privateChat.getActive()) {
                // 标记等待首帧
                privateChat.setCameraOn(true);
                Logger.info("PKV2-I: [PrivateChat] ✅ 已设置等待首帧标志");
                postDelayed(() -> showSmallWindowAfterLayout(privateChat), 100);
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ PrivateChatManager不可用或未激活");
                // 降级方案：根据远程视频Canvas就绪状态决定立即显示或延迟检查
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案路径触发 - PrivateChatManager不可用");
                if (isRemoteVideoCanvasReady) {
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：远程视频Canvas已就绪，立即执行显示小窗");
                    post(() -> {
                        maybeShowSmallWindow();
                    });
                } else {
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：远程视频Canvas未就绪，延迟检查 - isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady);
                    postDelayed(() -> {
                        // 再次检查，确保Canvas已就绪
                        fallbackShowSmallWindow();
                    }, 500);
                }
            }

            // 再次调用显示方法作为补充
            postDelayed(() -> forceShowPrivateChat(), 1000);

            // The 1000ms forceShowPrivateChat above acts only if none of the earlier paths has set
            // smallWindowShown by then.
            Logger.info("PKV2-I: [PrivateChat] 小窗口(右侧)设置: " + rightWidth + "x" + rightHeight + "px at margin=(" + leftMargin + "," + rightTopMargin + ") 可见性=VISIBLE(alpha=1.0,立即显示)");

            // 延迟验证布局是否正确应用
            post(() -> verifyPrivateChatLayout());

            // Avatar sizes, the drag listener and the click listener are set up after the window
            // has its final size.
            setupAvatarPosition();

            setupSmallWindowDrag();

            setupLargeWindowClick();

            setupSmallWindowSwap();

            // 记录小窗当前位置
            lastPipX = rightContainer.getX();
            dragStartY = rightContainer.getY();

            Logger.info("PlayerLayoutContainer 私聊布局应用完成 - 大窗口: " + width + "x" + height +
                    ", 小窗口: " + rightWidth + "x" + rightHeight +
                    ", 小窗口位置: (" + leftMargin + ", " + rightTopMargin + ")");

            // 记录已应用的参数
            appliedWidth = rightWidth;
            appliedHeight = rightHeight;
            Logger.info("PKV2-I: [PrivateChat] 📝 记录应用的参数: " + appliedWidth + "x" + appliedHeight);

            // The monitor then re-checks position and visibility for about three seconds, and only
            // while dragActive is set.
            startPrivateChatMonitor();

            // 确保模式状态正确
            if (layoutMode != LayoutMode.PRIVATE_CHAT) {
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode + " → PRIVATE_CHAT (来源: applyPrivateChatLayoutParams结束)");
                layoutMode = LayoutMode.PRIVATE_CHAT;
                Logger.info("PlayerLayoutContainer 🔥 更新当前模式为 PRIVATE_CHAT");
            }

            // 通知Flutter切换到private_chat模式
            notifyLayoutModeChanged(LayoutMode.PRIVATE_CHAT);
            Logger.info("PlayerLayoutContainer 🔥 已通知Flutter布局模式为 PRIVATE_CHAT");

            isApplying = false;
        } else {
            isApplying = false;
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 容器尺寸为0，延迟100ms后重试");

            // 容器尺寸为0时，确保小窗移到屏幕外，避免闪烁
            if (rightContainer != null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Moving off-screen avoids a visible jump while the container has no size; the
                // retry is kept in deferredTask so only one is pending.
                rightContainer.setX(metrics.widthPixels); // 移到屏幕外
                Logger.info("PKV2-I: [PrivateChat] 容器宽度为0，右侧容器临时移到屏幕外: X=" + metrics.widthPixels);
            }

            // 清理旧的重试任务，防止多个任务同时执行
            if (deferredTask != null) {
                removeCallbacks(deferredTask);
                Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理旧的布局重试任务");
            }

            deferredTask = () -> retryPrivateChatLayout();
            postDelayed(deferredTask, 100);
        }
    }

    // endregion

    // region 布局刷新（大窗/小窗）

    public final void refreshLargeWindow() {
        // 1. 确保 leftContainer 可见
        if (leftContainer.getVisibility() != View.VISIBLE) {
            leftContainer.setVisibility(View.VISIBLE);
        }
        // Posted by setVideoVisible when the left avatar is shown. It repeats that setup after
        // layout, re-adding missing views and moving them to the top.
        leftContainer.setAlpha(1.0f);

        // 2. 为大屏窗口设置背景
        GradientDrawable background = createGradientBackground();
        leftContainer.setBackground(background);
        
        // 3. 处理大窗头像
        if (largeAvatar != null) {
            // 确保头像已添加到容器中
            if (largeAvatar.getParent() == null) {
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
                int hash = name.hashCode();
                // Same colour as the low 24 bits of the hash, built from its byte fields: a hash
                // of 0x12345678 gives r 0x34, g 0x56, b 0x78, so 0xFF345678.
                int r = (hash >> 16) & 0xFF;
                int g = (hash >> 8) & 0xFF;
                int b = hash & 0xFF;
                int color = 0xFF000000 | (r << 16) | (g << 8) | b;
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
                    textLp.topMargin = dpToPx(80);
                    leftContainer.addView(leftNameText, textLp);
                    Logger.warn("PlayerLayoutContainer ⚠️ 大窗口名字文本不在容器中，重新添加");
                }
                
                leftNameText.setText(leftName);
                leftNameText.setVisibility(View.VISIBLE);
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
            // radius is 10dp in px; the outline clips the container and all its children to that
            // rounded shape.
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
                // Walking from the end removes old overlays without shifting children still to be
                // checked, so repeated calls do not stack borders.
                View child = this.rightContainer.getChildAt(i);
                Object tag = child.getTag();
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
                // Index 0 puts the black layer beneath every other child, video included.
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
            // Added last, so the border draws above every child present now; children added later
            // draw above it unless their Z or order changes.
            this.rightContainer.addView(overlayView);
            
            // 获取容器尺寸（优先私聊参数，其次容器LayoutParams，最后默认值）
            int rePipWidth = 0;
            int rePipHeight = 0;

            // The overlay size comes from the pip size first, then from the container's fixed
            // LayoutParams, and finally from 93x157dp.
            if(this.pipWidth > 0 && this.pipHeight > 0){
                rePipWidth = (int) this.pipWidth;
                rePipHeight = (int) this.pipHeight;
                Logger.info("PlayerLayoutContainer 📐 使用私聊参数尺寸: " + rePipWidth + "x" + rePipHeight);
            }else{
                // 尝试从容器LayoutParams获取
                final ViewGroup.LayoutParams containerLp = this.rightContainer.getLayoutParams();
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
                // The overlay is measured and laid out here so it has a size before the next
                // layout pass.
                overlayView.measure(widthSpec, heightSpec);
                overlayView.layout(0, 0, rePipWidth, rePipHeight);
                
                Logger.info("PlayerLayoutContainer ✅ 边框View强制测量和布局完成（使用正确尺寸）: " + overlayView.getWidth() + "x" + overlayView.getHeight());
            } else {
                Logger.warn("PlayerLayoutContainer ⚠️ 无法获取有效尺寸，边框View可能不可见");
            }
            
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
        // Only the first TextureView found in leftContainer is handled. Z 10 lifts it above
        // siblings with a lower Z, such as the avatar and name views.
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
        // Does nothing when no animator exists or it has already finished.
        if (this.layoutAnimator != null && this.layoutAnimator.isRunning()) {
            this.layoutAnimator.cancel();
        }
    }

    
    /**
     * 显示大窗视频视图，并通过 leftContainer.post() 异步执行 showTextureView()。
     */
    public final void showTextureViewAsync() {
        // The render views are shown now, and the TextureView is raised on the next pass after
        // that layout.
        showVideoViews(this.leftContainer);
        
        this.leftContainer.post(() -> {
            showTextureView();
        });
    }

    
    /**
     * 取消待执行的SINGLE模式验证任务（animationRunnable）和全屏重置任务（fullScreenTask）。
     */
    public final void cancelDeferredTasks() {
        // Every path into PK_DUAL calls this, so pending SINGLE work cannot undo the split after
        // it starts.
        if (this.animationRunnable != null) {
            removeCallbacks(this.animationRunnable);
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] 取消待执行的SINGLE模式验证任务");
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
        // The container is forced visible only after the window has been shown once; before that
        // its state is left to the show path.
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
                    loadAvatar(smallAvatar, rightAvatarUrl, label, false);
                } else {
                    String name = (label != null && !label.isEmpty()) ? label : "用户";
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
            // Same ordering rule as in setVideoVisible: an avatar outside the background-to-border
            // range moves to the border's index.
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
        // Removes five kinds of pending task; the monitor loop and the SINGLE position check are
        // not among them.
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
        if (pkVerifyRunnable != null) {
            removeCallbacks(pkVerifyRunnable);
            pkVerifyRunnable = null;
            count++;
        }
        if (count > 0) {
            Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理 " + count + " 个pending任务");
        }
    }

    /**
     * 显示小窗中的TextureView；存在边框时让TextureView位于边框之下（Z=5，边框Z=10）。
     * 容器中找不到时通过 VideoViewManager 获取私聊模式的TextureView。
     */
    public final void showSmallWindowTextureView() {
        // Z decides drawing order before child order among siblings, so a TextureView at Z 5 stays
        // under a border at Z 10.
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
                    // The TextureView moves to the end only when it sits directly in the container
                    // and before the border.
                    if (textureIndex >= 0 && textureIndex < borderIndex) {
                        rightContainer.removeView(textureView);
                        rightContainer.addView(textureView);
                        Logger.info("PlayerLayoutContainer 🔧 调整TextureView顺序，确保在边框之后（索引: "
                                + rightContainer.indexOfChild(textureView) + "）");
                    }
                } else {
                    Logger.info("PlayerLayoutContainer 🔧 TextureView在嵌套容器中，不调整顺序，只设置Z值");
                }
                textureView.setZ(5.0f);
                borderView.setZ(10.0f);
                Logger.info("PlayerLayoutContainer ✅ TextureView已调整: visibility=VISIBLE, alpha=1.0, Z=5.0 (边框Z=10.0，透明)");
            } else {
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
            return;
        }
        Logger.warn("PlayerLayoutContainer ⚠️ 未找到TextureView，尝试通过VideoViewManager获取");
        try {
            VideoViewManager manager = VideoViewManager.getInstance();
            if (manager != null) {
                // When the container tree has no TextureView, the manager's private-chat
                // TextureView is shown with Z 5 instead, under a border at Z 10.
                View managedView = manager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                if (managedView != null) {
                    Logger.info("PlayerLayoutContainer ✅ 通过VideoViewManager找到TextureView");
                    managedView.setVisibility(View.VISIBLE);
                    managedView.setAlpha(1.0f);
                    managedView.setZ(5.0f);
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

    @Override
    public void onDetachedFromWindow() {
        // Cancelling on detach stops the animator from writing LayoutParams on a view that is
        // leaving the window.
        super.onDetachedFromWindow();
        cancelAnimator();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A saved drag position wins over whatever the layout pass gives, with 1px tolerance; -1
        // means no saved position.
        if (layoutMode == LayoutMode.PRIVATE_CHAT && userDragged && rightContainer != null) {
            if (dragX >= 0 && dragY >= 0) {
                float currentX = rightContainer.getX();
                float currentY = rightContainer.getY();
                if (Math.abs(currentX - dragX) > 1 || Math.abs(currentY - dragY) > 1) {
                    rightContainer.setX(dragX);
                    rightContainer.setY(dragY);
                    Logger.warn("PKV2-FIX: [onLayout] 私聊小窗位置被重置，强制恢复: (" + currentX + "," + currentY + ") → (" + dragX + "," + dragY + ")");
                }
            }
        }

        if (layoutMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            // Before the child layout, X is set to 0 for the left view, and for the right view to
            // the left view's width, or half the screen, whenever either is more than 2px off.
            int currentScreenWidth = getReliableScreenWidth();
            int currentScreenHalfWidth = currentScreenWidth / 2;
            dpToPx(customPKTop);
            float leftX = leftContainer.getX();
            float rightX = rightContainer.getX();

            if (Math.abs(leftX - 0) > 2) {
                leftContainer.setX(0);
                Logger.debug("PlayerLayoutContainer 🛡️ onLayout前置修复: 左侧X " + leftX + " -> 0");
            }

            if (Math.abs(rightX - currentScreenHalfWidth) > 2) {
                int actualLeftWidth = leftContainer.getWidth();
                int rightX1 = actualLeftWidth > 0 ? actualLeftWidth : currentScreenHalfWidth;
                rightContainer.setX(rightX1);
                Logger.debug("PlayerLayoutContainer 🛡️ onLayout前置修复: 右侧X " + rightX + " -> " + rightX1 + 
                      " (左侧实际宽度: " + actualLeftWidth + ", 计算值: " + currentScreenHalfWidth + ")");
            }
        }

        super.onLayout(changed, left, top, right, bottom);

        if (layoutMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            long currentTime = System.currentTimeMillis();
            // After a repair, further repairs are skipped for 500ms so the repair's own relayout
            // does not start another one at once.
            if (currentTime - enterTimeMs < 500) {
                return;
            }
            int currentScreenWidth = getReliableScreenWidth();
            int currentScreenHalfWidth = currentScreenWidth / 2;
            int currentHeight = dpToPx(customPKHeight);
            int currentTop = dpToPx(customPKTop);
            boolean needRelayout = false;
            ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
            int actualLeftWidth = leftContainer.getWidth();
            int actualLeftHeight = leftContainer.getHeight();
            float currentLeftX = leftContainer.getX();
            float currentLeftY = leftContainer.getY();
            // Example: a 1080px screen and 300dp at density 3 expect 540x900 per side; both the
            // measured and requested sizes must match.
            if (actualLeftWidth != currentScreenHalfWidth || actualLeftHeight != currentHeight ||
                leftParams.width != currentScreenHalfWidth || leftParams.height != currentHeight) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到左侧容器尺寸异常: " + actualLeftWidth + "x" + actualLeftHeight + 
                      " (LayoutParams: " + leftParams.width + "x" + leftParams.height + 
                      "), 修复为: " + currentScreenHalfWidth + "x" + currentHeight);
                leftParams.width = currentScreenHalfWidth;
                leftParams.height = currentHeight;
                leftContainer.setLayoutParams(leftParams);
                leftContainer.setX(0);
                leftContainer.setY(currentTop);
                // Every child of a resized side is set to MATCH_PARENT, including avatar and name
                // views.
                for (int i = 0; i < leftContainer.getChildCount(); i++) {
                    View child = leftContainer.getChildAt(i);
                    ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    if (childParams != null) {
                        childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childParams);
                    }
                }
                needRelayout = true;
            }
            if (Math.abs(currentLeftY - currentTop) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到左侧容器Y位置异常: " + currentLeftY + ", 修复为: " + currentTop);
                leftContainer.setY(currentTop);
                needRelayout = true;
            }
            if (Math.abs(currentLeftX - 0) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到左侧容器X位置异常: " + currentLeftX + ", 修复为: 0");
                leftContainer.setX(0);
                needRelayout = true;
            }
            ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
            int actualRightWidth = rightContainer.getWidth();
            int actualRightHeight = rightContainer.getHeight();
            float currentRightX = rightContainer.getX();
            float currentRightY = rightContainer.getY();
            if (actualRightWidth != currentScreenHalfWidth || actualRightHeight != currentHeight ||
                rightParams.width != currentScreenHalfWidth || rightParams.height != currentHeight) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到右侧容器尺寸异常: " + actualRightWidth + "x" + actualRightHeight + 
                      " (LayoutParams: " + rightParams.width + "x" + rightParams.height + 
                      "), 修复为: " + currentScreenHalfWidth + "x" + currentHeight);
                rightParams.width = currentScreenHalfWidth;
                rightParams.height = currentHeight;
                rightContainer.setLayoutParams(rightParams);
                int leftActualWidth = leftContainer.getWidth();
                int targetRightX = leftActualWidth > 0 ? leftActualWidth : currentScreenHalfWidth;
                rightContainer.setX(targetRightX);
                Logger.info("PlayerLayoutContainer 🔧 尺寸修复时设置右侧X: " + targetRightX + 
                      " (左侧实际: " + leftActualWidth + ", 计算值: " + currentScreenHalfWidth + ")");
                rightContainer.setY(currentTop);
                for (int i = 0; i < rightContainer.getChildCount(); i++) {
                    View child = rightContainer.getChildAt(i);
                    ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    if (childParams != null) {
                        childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childParams);
                    }
                }
                needRelayout = true;
            }
            if (Math.abs(currentRightY - currentTop) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到右侧容器Y位置异常: " + currentRightY + ", 修复为: " + currentTop);
                rightContainer.setY(currentTop);
                needRelayout = true;
            }
            if (Math.abs(currentRightX - currentScreenHalfWidth) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到右侧容器X位置异常: " + currentRightX + ", 期望: " + currentScreenHalfWidth);
                int leftActualWidth = leftContainer.getWidth();
                int targetRightX;
                // The right view's X follows the left view's actual width when it is within 10px
                // of half the screen; a larger positive difference still uses the actual width,
                // and only a zero width falls back to half the screen.
                if (leftActualWidth > 0 && Math.abs(leftActualWidth - currentScreenHalfWidth) < 10) {
                    targetRightX = leftActualWidth;
                    Logger.info("PlayerLayoutContainer 🔧 使用左侧实际宽度作为右侧X坐标: " + targetRightX + " (计算值: " + currentScreenHalfWidth + ")");
                } else {
                    targetRightX = currentScreenHalfWidth;
                    if (leftActualWidth > 0) {
                        Logger.warn("PlayerLayoutContainer 🔧 左侧实际宽度(" + leftActualWidth + ")与计算值(" + currentScreenHalfWidth + ")差异较大，使用实际宽度");
                        targetRightX = leftActualWidth;
                    } else {
                        Logger.warn("PlayerLayoutContainer 🔧 左侧容器宽度为0（异常），使用计算值: " + currentScreenHalfWidth);
                    }
                }
                rightContainer.setX(targetRightX);
                needRelayout = true;
            }
            if (needRelayout) {
                // Stamping the repair time starts the 500ms quiet window.
                enterTimeMs = System.currentTimeMillis();
                leftContainer.requestLayout();
                rightContainer.requestLayout();
                Logger.info("PlayerLayoutContainer 🔧 onLayout修复完成，已触发重新布局，开始500ms防抖保护");
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In PK_DUAL with custom parameters and no animation, both children's LayoutParams are
        // rewritten in place before measuring, so this pass already uses the half width and custom
        // height.
        if (layoutMode == LayoutMode.PK_DUAL && hasCustomPKParams && !animating && leftContainer != null && rightContainer != null) {
            int screenWidth = getReliableScreenWidth();
            int halfScreenWidth = screenWidth / 2;
            int customPkPx = dpToPx(customPKHeight);
            // Heights under 200dp skip the rewrite, the same limit below which forceApplyPKLayout
            // refuses to apply.
            if (customPkPx < dpToPx(200.0)) {
                Logger.error("PlayerLayoutContainer 🚨 onMeasure: PK高度异常 " + customPkPx + "px");
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
            if (leftParams != null) {
                if (leftParams.width != halfScreenWidth || leftParams.height != customPkPx) {
                    Logger.debug("PlayerLayoutContainer 🔧 onMeasure修正左容器: " + leftParams.width + "x" + leftParams.height + " -> " + halfScreenWidth + "x" + customPkPx);
                    leftParams.width = halfScreenWidth;
                    leftParams.height = customPkPx;
                }
            }
            ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
            if (rightParams != null) {
                if (rightParams.width != halfScreenWidth || rightParams.height != customPkPx) {
                    rightParams.width = halfScreenWidth;
                    rightParams.height = customPkPx;
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.info("PlayerLayoutContainer onSizeChanged - width: " + w + ", height: " + h);

        Logger.info("PKV2-LAYOUT-DEBUG: [onSizeChanged] " + oldw + "x" + oldh + " → " + w + "x" + h +
              ", currentMode=" + layoutMode +
              ", hasPendingMode=" + (pendingMode != null ? pendingMode.toString() : "null"));

        // The first positive height replays a mode that switchToMode parked.
        if (h > 0 && pendingMode != null) {
            Logger.info("PlayerLayoutContainer 容器已有尺寸，自动应用pending mode: " + pendingMode);
            applyPendingMode();
        }
    }

    /**
     * 将小窗X坐标限制在容器范围内
     */
    public final float clampSmallWindowX(float x) {
        View smallWindow = getActualSmallWindowContainer();
        // Example: container 1080 and window 300 turn x 900 into 780 and x -20 into 0. A window
        // wider than the container gives 0.
        return Math.max(0.0F, Math.min(x, getWidth() - smallWindow.getWidth()));
    }

    
    public final void revealSideContainer() {
        // Render views are shown now and the TextureView ordering runs on the next pass; the
        // container itself becomes visible only if a visible TextureView is found.
        showVideoViews(rightContainer);
        rightContainer.post(() -> showSmallWindowTextureView());
        if (rightContainer.getVisibility() != VISIBLE) {
            TextureView textureView = findTextureView(rightContainer);
            if (textureView != null && textureView.getVisibility() == VISIBLE) {
                rightContainer.setVisibility(VISIBLE);
                Logger.info("PlayerLayoutContainer 🎨 视频已准备好，显示右侧容器");
                return;
            }
            Logger.info("PlayerLayoutContainer 🔧 视频未准备好，保持容器当前状态: " + visibilityName(rightContainer.getVisibility()));
        }
    }

    /**
     * 将小窗Y坐标限制在容器范围内
     */
    public final float clampSmallWindowY(float y) {
        View smallWindow = getActualSmallWindowContainer();
        return Math.max(0.0F, Math.min(y, getHeight() - smallWindow.getHeight()));
    }

    public final void repairDelayedAlpha(VideoViewManager v) {
        // Runs 200ms after showSmallWindow with the manager it used and makes the same checks as
        // restoreAlphaFallback.
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：开始检查副槽位alpha");
            PlayerManager pm = PlayerManager.getInstance();
            if (pm == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：PlayerManager为null");
                return;
            }
            int mode = pm.getCurrentPlayMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：当前模式=" + mode);
            // 7 为私聊播放模式
            if (mode != 7) {
                Logger.debug("PKV2-DIAG: [PrivateChat] 延迟检查：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                return;
            }
            if (v == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：viewManager为null");
                return;
            }
            VideoViewSlot subSlot = v.getSubSlotChecked();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：副槽位=" + (subSlot != null ? subSlot.getSlotId() : "null"));
            if (subSlot != null && subSlot.isVisible() && rightContainer.getVisibility() == VISIBLE) {
                float containerAlpha = rightContainer.getAlpha();
                float slotAlpha = subSlot.getContainer().getAlpha();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：容器alpha=" + containerAlpha + ", 副槽位alpha=" + slotAlpha);
                if (slotAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟检查：恢复副槽位alpha: " + slotAlpha + " → 1.0");
                    subSlot.setContainerAlpha(1.0f);
                    subSlot.onFirstFrameReceived2();
                } else {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 延迟检查：副槽位alpha已为1.0，无需恢复");
                }
            } else {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null") + ", subSlot.isVisible()=" + (subSlot != null ? (Object) Boolean.valueOf(subSlot.isVisible()) : "N/A") + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }
            try {
                VideoViewSlot mainSlot = v.getMainSlot();
                if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
                    float mainSlotContainerAlpha = mainSlot.getContainer().getAlpha();
                    View mainTextureView = mainSlot.getTextureView();
                    if (mainTextureView != null) {
                        int mainTextureViewVisibility = mainTextureView.getVisibility();
                        float mainTextureViewAlpha = mainTextureView.getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：检查主槽位状态 - 容器alpha=" + mainSlotContainerAlpha + ", TextureView可见性=" + mainTextureViewVisibility + ", TextureView alpha=" + mainTextureViewAlpha);
                        boolean needsRepair = false;
                        if (mainSlotContainerAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位容器alpha < 1.0 (" + mainSlotContainerAlpha + ")，强制恢复为1.0");
                            mainSlot.setContainerAlpha(1.0f);
                            needsRepair = true;
                        }
                        if (mainTextureViewVisibility != VISIBLE) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位TextureView不可见，强制恢复为VISIBLE");
                            mainTextureView.setVisibility(VISIBLE);
                            needsRepair = true;
                        }
                        if (mainTextureViewAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位TextureView alpha < 1.0 (" + mainTextureViewAlpha + ")，强制恢复为1.0");
                            mainTextureView.setAlpha(1.0f);
                            needsRepair = true;
                        }
                        if (needsRepair) {
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ 延迟检查：主槽位状态已恢复");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 延迟检查：检查主槽位状态异常: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

    /**
     * 递归统计可见的视频视图（TextureView或FrameLayout）数量
     */
    public final int countVisibleVideoViews(ViewGroup group) {
        // Counts visible TextureViews and views whose class is exactly FrameLayout, without
        // looking inside the ones it counts; a hidden FrameLayout is searched instead.
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if ((child instanceof TextureView || child.getClass().getSimpleName().equals("FrameLayout"))
                    && child.getVisibility() == VISIBLE) {
                count++;
            } else if (child instanceof ViewGroup) {
                count += countVisibleVideoViews((ViewGroup) child);
            }
        }
        return count;
    }

    /**
     * 私聊模式：显示小窗（右侧容器），确保副槽位挂在右侧容器下，
     * 并检查恢复副槽位与主槽位的alpha和可见性
     *
     * @param cameraOn 摄像头是否开启
     */
    public final void showSmallWindow(boolean cameraOn) {
        Logger.info("PKV2-DEBUG: [PrivateChat] 设置小窗可见性为VISIBLE...");
        // Visibility is set before the border so addBorderOverlay keeps it, and forceVisible true
        // draws the border even though smallWindowShown is still false here. With the camera off,
        // the black layer is added too.
        rightContainer.setVisibility(VISIBLE);
        Logger.info("PKV2-DEBUG: [PrivateChat] 调用 applyWhiteBorderToRightContainer...");
        addBorderOverlay(!cameraOn, true);
        Logger.info("PKV2-DEBUG: [PrivateChat] 设置透明度为1.0...");
        rightContainer.setAlpha(1.0f);
        Logger.info("PKV2-DEBUG: [PrivateChat] 调用 bringToFront...");
        rightContainer.bringToFront();
        Logger.info("PKV2-I: [PrivateChat] 🎨 边框添加完成并显示(摄像头状态: " +
                (cameraOn ? "开启" : "关闭") + ")");
        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 显示后容器状态:");
        Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility());
        Logger.info("PKV2-DEBUG: [PrivateChat]   透明度: " + rightContainer.getAlpha());
        Logger.info("PKV2-DEBUG: [PrivateChat]   尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
        Logger.info("PKV2-DEBUG: [PrivateChat] 获取 VideoViewManager 实例...");
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager != null) {
            // 确保副槽位容器挂在右侧容器下
            try {
                // The sub slot's container is moved under rightContainer with full-size params if
                // it lives anywhere else.
                VideoViewSlot subSlot = viewManager.getSubSlot();
                if (subSlot != null) {
                    View slotView = subSlot.getContainer();
                    if (slotView != null) {
                        ViewParent parent = slotView.getParent();
                        if (parent == rightContainer) {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已在右侧容器中");
                        } else {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 副槽位容器不在右侧容器中，父容器: " +
                                    (parent != null ? parent.getClass().getSimpleName() : "null"));
                            Logger.warn("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                            if (parent != null && parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(slotView);
                                Logger.info("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                            }
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                            rightContainer.addView(slotView, params);
                            Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 检查副槽位容器位置异常: " + e.getMessage());
            }
            Logger.info("PKV2-DEBUG: [PrivateChat] 调用 viewManager.showPrivateChatSubSlot()...");
            viewManager.showPrivateSubSlot();
            Logger.info("PKV2-I: [PrivateChat] ✅ 已通知VideoViewManager显示副槽位");
            // 显示私聊TextureView及其slot container
            try {
                View textureView = viewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                if (textureView != null) {
                    textureView.setVisibility(VISIBLE);
                    textureView.setAlpha(1.0f);
                    textureView.setZ(10.0f);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 显示 TextureView");
                    ViewParent parent = textureView.getParent();
                    if (parent instanceof ViewGroup) {
                        ViewGroup slotContainer = (ViewGroup) parent;
                        slotContainer.setVisibility(VISIBLE);
                        slotContainer.setAlpha(1.0f);
                        Logger.info("PKV2-I: [PrivateChat] ✅ 显示 slot container");
                        ViewParent containerParent = slotContainer.getParent();
                        // The TextureView's parent is treated as its slot container and moved
                        // under rightContainer when needed.
                        if (containerParent != rightContainer) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ slot container不在右侧容器中，父容器: " +
                                    (containerParent != null ? containerParent.getClass().getSimpleName() : "null"));
                            if (containerParent != null && containerParent instanceof ViewGroup) {
                                ((ViewGroup) containerParent).removeView(slotContainer);
                            }
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                            rightContainer.addView(slotContainer, params);
                            Logger.info("PKV2-I: [PrivateChat] ✅ slot container已添加到右侧容器");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [PrivateChat] 显示 slot container 和 TextureView 时异常: " + e.getMessage());
            }
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ VideoViewManager实例为null");
        }

        // 小窗显示后：恢复副槽位alpha，并检查主槽位状态
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：开始检查副槽位alpha恢复");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ showRunnable：PlayerManager为null");
            } else {
                int mode = playerManager.getCurrentPlayMode();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：当前模式=" + mode);
                // 模式7：私聊模式
                if (mode != 7 || viewManager == null) {
                    Logger.debug("PKV2-DIAG: [PrivateChat] showRunnable：当前模式不是PRIVATE_CHAT或viewManager为null，跳过alpha恢复");
                } else {
                    VideoViewSlot subSlot = viewManager.getSubSlot();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：副槽位=" +
                            (subSlot != null ? subSlot.getSlotId() : "null"));
                    if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != VISIBLE) {
                        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ showRunnable：条件不满足 - subSlot=" +
                                (subSlot != null ? "存在" : "null") + ", subSlot.isVisible()=" +
                                (subSlot != null ? (Object) Boolean.valueOf(subSlot.isVisible()) : "N/A") +
                                ", container.visibility=" + rightContainer.getVisibility());
                    } else {
                        float containerAlpha = rightContainer.getAlpha();
                        float subSlotAlpha = subSlot.getContainer().getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：容器alpha=" + containerAlpha +
                                ", 副槽位alpha=" + subSlotAlpha);
                        if (subSlotAlpha < 1.0f) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 小窗口容器已显示，恢复副槽位alpha: " +
                                    subSlotAlpha + " → 1.0");
                            subSlot.setContainerAlpha(1.0f);
                            subSlot.onFirstFrameReceived2();
                        } else {
                            Logger.info("PKV2-DIAG: [PrivateChat] ✅ showRunnable：副槽位alpha已为1.0，无需恢复");
                        }

                        try {
                            VideoViewSlot mainSlot = viewManager.getMainSlot();
                            if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
                                float mainContainerAlpha = mainSlot.getContainer().getAlpha();
                                View mainTextureView = mainSlot.getTextureView();
                                if (mainTextureView != null) {
                                    int textureVisibility = mainTextureView.getVisibility();
                                    float textureAlpha = mainTextureView.getAlpha();
                                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：检查主槽位状态 - 容器alpha=" +
                                            mainContainerAlpha + ", TextureView可见性=" + textureVisibility +
                                            ", TextureView alpha=" + textureAlpha);

                                    boolean repaired = false;
                                    if (mainContainerAlpha < 1.0f) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位容器alpha < 1.0 (" +
                                                mainContainerAlpha + ")，强制恢复为1.0");
                                        mainSlot.setContainerAlpha(1.0f);
                                        repaired = true;
                                    }
                                    if (textureVisibility != VISIBLE) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView不可见，强制恢复为VISIBLE");
                                        mainTextureView.setVisibility(VISIBLE);
                                        repaired = true;
                                    }
                                    if (textureAlpha < 1.0f) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView alpha < 1.0 (" +
                                                textureAlpha + ")，强制恢复为1.0");
                                        mainTextureView.setAlpha(1.0f);
                                        repaired = true;
                                    }
                                    if (repaired) {
                                        mainTextureView.requestLayout();
                                        mainTextureView.invalidate();
                                        Logger.info("PKV2-FIX: [PrivateChat] ✅ showRunnable：主槽位状态已恢复");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-E: [PrivateChat] showRunnable：检查主槽位状态异常: " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 恢复副槽位alpha异常: " + e.getMessage());
        }
        // The shown flag is set only at the end, after the border and slots are in place.
        smallWindowShown = true;
        Logger.info("PKV2-I: [PrivateChat] ✅ 小窗显示完成，已标记为已显示状态");
        // The follow-up check runs 200ms later with the same manager instance, which can be null.
        rightContainer.postDelayed(() -> repairDelayedAlpha(viewManager), 200L);
    }

    /**
     * 创建头像视图
     * 本地头像放在leftContainer，远程头像放在rightContainer
     */
    public final void createAvatarViews() {
        // 创建本地头像 - 放在左侧容器
        largeAvatar = new ImageView(getContext());
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        largeAvatar.setScaleType(scaleType);
        // 头像不拦截触摸事件
        largeAvatar.setClickable(false);
        largeAvatar.setFocusable(false);
        largeAvatar.setVisibility(View.GONE);  // 初始隐藏

        // 创建远程头像 - 放在右侧容器
        smallAvatar = new ImageView(getContext());
        smallAvatar.setScaleType(scaleType);
        // 头像不拦截触摸事件
        smallAvatar.setClickable(false);
        smallAvatar.setFocusable(false);
        smallAvatar.setVisibility(View.GONE);  // 初始隐藏

        // Both avatars get a circular outline clip. They start GONE and non-clickable so touches
        // reach the containers.
        applyAvatarStyle(largeAvatar, true);
        applyAvatarStyle(smallAvatar, false);

        // The avatars are added on top of existing children; each call adds a new pair and points
        // the fields at them.
        leftContainer.addView(largeAvatar);
        rightContainer.addView(smallAvatar);

        Logger.info("PlayerLayoutContainer 🎨 头像视图创建完成");
    }

    /**
     * 检查参数设置超时
     */
    public final void checkParamsTimeout() {
        // Only logs; the parked request stays parked until parameters arrive.
        if (pendingMode == LayoutMode.PRIVATE_CHAT && !hasPrivateChatParams) {
            Logger.warn("PlayerLayoutContainer ⚠️ 私聊参数超时（1秒）仍未设置，继续等待真正参数，不使用默认值");
        }
    }

    /**
     * 设置本地视频位置
     * @param videoPositionRight true=本地在右侧，false=本地在左侧
     */
    public void setVideoPositionRight(boolean videoPositionRight) {
        // Only records the flag; the next setVideoVisible call applies it.
        this.chatVisible = videoPositionRight;
        Logger.info("PlayerLayoutContainer 🔄 视频位置状态更新: " +
                (videoPositionRight ? "本地在右侧(大窗)" : "本地在左侧(小窗)"));
    }

    /**
     * 创建渐变背景Drawable（紫色渐变）
     * 渐变色：浅蓝 -> 紫色 -> 深紫
     */
    public final GradientDrawable createGradientBackground() {
        // Alpha 204 of 255 makes each colour 80% opaque, so content behind the left view shows
        // through faintly.
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{
            Color.argb(204, 92, 115, 204),   // 浅蓝色 #5C73CC
            Color.argb(204, 107, 107, 201),  // 紫色 #6B6BC9
            Color.argb(204, 128, 97, 204)    // 深紫 #8061CC
        });
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        return gradient;
    }

    /**
     * 触发布局更新
     */
    public final void triggerLayoutUpdate() {
        requestLayout();
    }

    /**
     * 输出视图层级调试信息
     */
    public final void logViewHierarchy() {
        Logger.info("PlayerLayoutContainer ===== 视图层级调试信息 =====");
        Logger.info("PlayerLayoutContainer PlayerLayoutContainer: " + getWidth() + "x" + getHeight() + ", Y=" + getY()
                + ", Visibility=" + getVisibility());
        Logger.info("PlayerLayoutContainer └─ LeftVideoContainer: " + leftContainer.getWidth() + "x"
                + leftContainer.getHeight() + ", X=" + leftContainer.getX() + ", Y=" + leftContainer.getY()
                + ", Visibility=" + leftContainer.getVisibility());
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "]: " + child.getClass().getSimpleName() + " "
                    + child.getWidth() + "x" + child.getHeight() + ", Visibility=" + child.getVisibility());
        }
        Logger.info("PlayerLayoutContainer └─ RightVideoContainer: " + rightContainer.getWidth() + "x"
                + rightContainer.getHeight() + ", X=" + rightContainer.getX() + ", Y=" + rightContainer.getY()
                + ", Visibility=" + rightContainer.getVisibility());
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "]: " + child.getClass().getSimpleName() + " "
                    + child.getWidth() + "x" + child.getHeight() + ", Visibility=" + child.getVisibility());
        }
        Logger.info("PlayerLayoutContainer ===========================");
    }

    /**
     * PK布局完成后的安全处理：延迟50ms再确认Flutter可访问PK视图
     */
    public final void postPkLayoutSafe() {
        // Only logs, now and 50ms later; no view state changes.
        Logger.info("PlayerLayoutContainer 🛡️ [JNI-SAFE] PK布局操作已在当前帧完成，View状态稳定");
        postDelayed(() -> Logger.info("PlayerLayoutContainer ✅ [JNI-SAFE] Flutter可以安全访问PK视图"), 50L);
    }

    /**
     * 按当前布局模式重新布局子视图
     *
     * @param views 布局涉及的视频视图数组
     */
    public void layoutViewsDefault(View[] views) {
        // Passes null as the second argument to assignViews.
        assignViews(views, null);
    }


    public final int dpToPx(double dp) {
        // Truncates toward zero: 109dp at density 2.75 is 299.75 and becomes 299.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    // Re-applies MATCH_PARENT to the children and the expected size to both PK containers.
    public final void recheckPkLayout(final int width, final int height) {
        // Posted 100ms after validatePkLayout changed something; it exits when the mode is no
        // longer PK_DUAL.
        if (layoutMode != LayoutMode.PK_DUAL) {
            Logger.info(TAG + " 🔧 延迟验证跳过：当前模式已不是PK_DUAL，当前模式=" + layoutMode);
            return;
        }

        Logger.info(TAG + " 🔧 延迟验证：再次检查PK布局");

        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            if (child == largeAvatar || child == coverImage || child == leftNameText) continue;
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
            if (child == smallAvatar || child == rightAvatar || child == rightName) continue;
            ViewGroup.LayoutParams params = child.getLayoutParams();

            if (params != null && (params.width != ViewGroup.LayoutParams.MATCH_PARENT || params.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                child.setLayoutParams(params);
                Logger.warn(TAG + " 🔧 延迟修复：右侧容器子视图[" + i + "]被改回固定尺寸，重新设置为MATCH_PARENT");
            }
        }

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

        // Avatar presence is captured before any removal, since removeAllViews below detaches the
        // avatars.
        boolean hasLargeAvatar = largeAvatar != null;
        boolean hasSmallAvatar = smallAvatar != null;
        boolean hasLeftNameText = leftNameText != null;

        boolean needReassignLeft = true;
        boolean needReassignRight = true;

        if (flutterViews != null && flutterViews.length >= 1 && flutterViews[0] != null) {
            // Slot 0 already under leftContainer keeps the left side as it is; otherwise the whole
            // left container is cleared and rebuilt.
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

                // A kept right view with no width gets half the container and the PK height and
                // top at once.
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

        if (needReassignLeft) {
            Logger.info(TAG + " 🔄 需要重新分配左侧容器");
            // removeAllViews detaches every child, including avatar and name views, which are
            // added back below.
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
                // assigned during this call. The createAvatarViews call for the left side is the only place in this method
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

        if (flutterViews == null || flutterViews.length == 0) {
            Logger.warn(TAG + " 没有槽位需要分配");
            return;
        }

        final LayoutMode modeToUse = (targetMode != null) ? targetMode : layoutMode;

        Logger.info(TAG + " 🎯 使用模式: " + modeToUse + " (当前: " + layoutMode + ", 目标: " + targetMode + ")");

        // In PK_DUAL and PRIVATE_CHAT slot 0 fills the left view and slot 1 the right; in SINGLE
        // only slot 0 is placed, with its own params.
        if (modeToUse == LayoutMode.PK_DUAL || modeToUse == LayoutMode.PRIVATE_CHAT) {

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
                // With custom parameters the PK sizes are applied again after the children change,
                // and validation runs on the next pass.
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

            this.post(() -> {
                runPkLayoutValidation();
            });
        } else {

            logViewHierarchy();
        }
    }

    // Measures and lays out the container synchronously with its current size.
    public final void syncLayout(String reason) {
        // Uses the current size as exact specs, so the container keeps its size while its children
        // are measured and placed at once.
        int width = getWidth();
        int height = getHeight();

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

    public final void loadAvatar(final ImageView imageView, String path, String name, boolean isLargeWindow) {
        try {
            // path is used as a local file path; only an existing file is loaded, with a circle
            // crop. A missing file, or a null or empty path, gives the name colour instead.
            Logger.info("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 加载头像: " + path);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (path != null && !path.isEmpty()) {

                File file = new File(path);
                if (file.exists()) {

                    Glide.with(imageView.getContext())
                            .load(file)
                            .apply(RequestOptions.circleCropTransform())
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                                    imageView.setImageDrawable(resource);
                                    imageView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD25 头像图片加载成功，清除背景色");

                                    // The image arrives asynchronously, so visibility is decided
                                    // when it lands: hidden in play mode 8, hidden in private chat
                                    // when that window should show video, and otherwise shown on
                                    // top.
                                    PlayerManager playerManager = PlayerManager.getInstance();
                                    // 播放模式 8 为 LOCAL_PREVIEW
                                    if (playerManager != null && playerManager.getCurrentPlayMode() == 8) {
                                        imageView.setVisibility(GONE);
                                        Logger.info("PlayerLayoutContainer \uD83D\uDD25 LOCAL_PREVIEW模式-头像加载完成但保持隐藏");
                                        return;
                                    }

                                    LayoutMode currentMode = getCurrentMode(PlayerLayoutContainer.this);
                                    // In private chat mode the avatar is hidden when
                                    // callIsPrivateChatVisible returns true for this window size. In
                                    // every other case it is forced visible, opaque and on top.
                                    if (currentMode == LayoutMode.PRIVATE_CHAT && callIsPrivateChatVisible(PlayerLayoutContainer.this, isLargeWindow)) {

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
                                    // On failure a null name gives grey, while an empty name still
                                    // goes through hashCode.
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
                    return;
                } else {
                    Logger.warn("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像文件不存在: " + path);
                }
            }

            // Here an empty name also gives grey.
            int color = name != null && !name.isEmpty() ?
                    (0xFF000000 | (name.hashCode() & 0x00FFFFFF)) :
                    0xFF666666; // 默认灰色
            imageView.setBackgroundColor(color);
            Logger.info("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 使用颜色占位符: " + Integer.toHexString(color));

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载失败: " + e.getMessage());
        }
    }

    public void endPrivateChat() {
        Logger.info(TAG + " \uD83D\uDED1 结束私聊模式");
        // Order matters: the monitor stops, and the drag state and dragActive are cleared before
        // the switch, so switchToMode does not hold PRIVATE_CHAT. Views are then cleaned and
        // SINGLE is applied without animation.
        stopPrivateChatMonitor();

        // 重置拖拽相关标志和位置
        userDragged = false;
        dragX = -1.0F;
        dragY = -1.0F;
        Logger.info(TAG + " \uD83D\uDD04 已重置用户拖动标志和位置");

        // layoutLocked stays set until the switch below returns.
        layoutLocked = true;
        dragActive = false;

        lastShowTime = 0L;

        // Only width and height are cleared; panelTop and aspectRatio keep their values until the
        // next setPrivateChatLayoutParams.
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
                View child = rightContainer.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && (TAG_BORDER.equals(tag) || TAG_BG.equals(tag))) {
                    rightContainer.removeViewAt(i);
                    Logger.info(TAG + " \uD83E\uDDF9 移除overlay: " + tag);
                }
            }

            // 清理圆角样式和轮廓
            rightContainer.setBackground(null);
            // Removing the outline provider and the clip undoes addBorderOverlay's rounded
            // corners.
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

        // hasPrivateChatParams is false now, but that only affects PRIVATE_CHAT requests, so
        // SINGLE goes ahead.
        switchToMode(LayoutMode.SINGLE, false);

        // 解锁布局，允许后续布局调整
        layoutLocked = false;

        Logger.info(TAG + " ✅ 私聊模式已正确结束，所有UI元素已清理");
    }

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

    public final void ensureTextureViewHierarchy() {
        try {
            // Raises the render views in both containers to Z 10 and to the end of their child
            // lists.
            Logger.info("PlayerLayoutContainer \uD83D\uDD27 开始确保TextureView层级正确");

            // 确保左侧窗口的TextureView在正确层级
            bringTextureViewsToFront(leftContainer, "左侧");

            // 确保右侧窗口的TextureView在正确层级
            bringTextureViewsToFront(rightContainer, "右侧");

            Logger.info("PlayerLayoutContainer \uD83D\uDD27 TextureView层级确保完成");

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 确保TextureView层级失败: " + e.getMessage());
        }
    }

    public final void notifyLayoutAnimationEnd(LayoutMode mode) {
        // Sent after an animation has finished and its listener has written the final sizes.
        Map<String, Object> data = new HashMap<>();
        data.put("mode", mode.name());
        EventManager.getInstance().dispatchEvent("onLayoutAnimationEnd", data);
    }
}
