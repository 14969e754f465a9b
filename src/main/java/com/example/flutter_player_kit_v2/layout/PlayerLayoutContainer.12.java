package com.example.flutter_player_kit_v2.layout;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import logging.Logger;
import player.PlayerManager;
import app.privatechat.PrivateChatController;

/**
 * 播放器布局容器
 * 根据布局模式管理左右两个容器的位置和尺寸
 */
public class PlayerLayoutContainer extends FrameLayout {

    /**
     * 播放器布局模式
     */
    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT  // 私聊 - 左大右小(PIP)
    }

    /**
     * In private chat the left container fills the whole view and the right container overlays it
     * as the small window.
     */
    public FrameLayout leftContainer;  // 左侧（大窗口）容器
    public FrameLayout rightContainer; // 右侧（小窗口）容器

    public LayoutMode layoutMode = LayoutMode.SINGLE;

    public ImageView coverImage; // 封面图片
    public String label;
    public double pipWidth = 0.0; // PIP窗口宽度
    public double pipHeight = 0.0; // PIP窗口高度
    public double panelTop = 0.0; // 窗口顶部距离
    public double aspectRatio = 0.0; // 右边距（实际用作rightMargin）
    public boolean hasPrivateChatParams = false; // 是否已设置私聊参数

    // 防重入保护和缓存机制
    public volatile boolean isApplying = false; // 防止重复应用,volatile确保多线程可见性
    public long lastApplyTimeMs = 0; // 上次应用时间
    public double appliedWidth = 0.0; // 已应用的宽度
    public double appliedHeight = 0.0; // 已应用的高度

    public volatile boolean smallWindowShown = false; // 小窗是否已显示,防止重复显示
    public volatile boolean isRemoteVideoCanvasReady = false; // 远程视频Canvas是否已就绪
    public volatile boolean dragActive = false;
    public long lastShowTime = 0; // 上次显示时间

    public float lastPipX = 0; // 上次小窗X位置
    public float dragStartY = 0; // 上次小窗Y位置
    public boolean borderVisible = false;
    public boolean userDragged = false; // 用户是否手动拖动过小窗
    /**
     * -1 means not yet dragged; these are only valid while userDragged is true.
     */
    public float dragX = -1; // 用户拖动后的X位置
    public float dragY = -1; // 用户拖动后的Y位置
    public Runnable deferredTask = null; // 布局重试任务

    /**
     * 应用私聊布局 - 设置左右容器
     */
    public void applyPrivateChatLayout() {
        // 前置验证PIP尺寸，防止使用无效参数
        if (layoutMode == LayoutMode.PRIVATE_CHAT && (pipWidth <= 0 || pipHeight <= 0)) {
            // This check runs before the re-entrancy guard and clears isApplying, so invalid sizes
            // in PRIVATE_CHAT always end with the small window invisible, transparent and
            // off-screen.
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 私聊模式但参数无效（" + pipWidth + "x" + pipHeight + "），等待 setVideoArgs 设置真正参数，跳过本次布局");
            // 隐藏PIP容器，等待真正参数设置
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
                // 移动到屏幕外
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Setting X to the screen width puts the left edge at the right screen edge, so
                // nothing shows even if visibility is restored early.
                rightContainer.setX(metrics.widthPixels);
            }
            isApplying = false;
            return;
        }

        // 防重入保护:如果正在应用或距离上次应用太近,跳过
        long currentTime = System.currentTimeMillis();

        if (isApplying) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局正在应用中，跳过重复调用");
            return;
        }
        // 模式不是PRIVATE_CHAT但参数有效时，按playMode决定恢复私聊模式还是清除参数
        if (layoutMode != LayoutMode.PRIVATE_CHAT) {
            // A mode mismatch with valid PIP sizes is resolved by playMode: 7 or 8 switches to
            // PRIVATE_CHAT and continues; any other value, including 0 when PlayerManager is null,
            // clears all four PIP fields and returns without touching any view.
            if (pipWidth > 0 && pipHeight > 0) {
                PlayerManager playerMgr = PlayerManager.getInstance();
                int playMode = playerMgr != null ? playerMgr.getCurrentPlayMode() : 0;
                if (playMode == 7 || playMode == 8) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到模式不匹配（当前: " + layoutMode + "），playMode=" + playMode + "，自动恢复为私聊模式");
                    Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode + " → PRIVATE_CHAT (来源: 参数有效自动恢复, playMode=" + playMode + ")");
                    layoutMode = LayoutMode.PRIVATE_CHAT;
                    dragActive = true;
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

        isApplying = true;
        lastApplyTimeMs = currentTime;

        Logger.info("PKV2-I: [PrivateChat] 📱 开始应用私聊布局参数");

        // getWidth and getHeight are 0 until the first layout pass, which sends control to the
        // retry branch.
        int width = getWidth();
        int height = getHeight();

        Logger.info("PKV2-I: [PrivateChat] 容器尺寸: " + width + "x" + height + "px");

        // 确保容器尺寸已经计算完成才设置布局
        if (width > 0 && height > 0) {
            // 设置左侧容器（大窗口），铺满整个容器
            ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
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

            // Unchanged sizes with the window already shown skip the hide step, so a repeated
            // apply does not flicker.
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
            // Existing FrameLayout params are reused and fully overwritten; any other params type
            // is replaced, because the margins and gravity below exist only on
            // FrameLayout.LayoutParams.
            if (rightParamsObj instanceof FrameLayout.LayoutParams) {
                fLayoutParams = (FrameLayout.LayoutParams) rightParamsObj;
            } else {
                fLayoutParams = new FrameLayout.LayoutParams(rightWidth, rightHeight);
            }
            fLayoutParams.width = rightWidth;
            fLayoutParams.height = rightHeight;
            // The small window is placed from the left edge: with a container width of 1080, a PIP
            // width of 300 and a right margin of 20, leftMargin is 1080 - 300 - 20 = 760. A PIP
            // wider than the container gives a negative margin.
            fLayoutParams.leftMargin = leftMargin;
            fLayoutParams.topMargin = rightTopMargin;
            fLayoutParams.rightMargin = 0;
            fLayoutParams.bottomMargin = 0;
            // TOP|START makes leftMargin and topMargin count from the top-left corner, matching
            // the setX/setY values set below.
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
                // dragX and dragY start at -1 and are only read once userDragged is true, so
                // re-applying never moves a window the user has placed.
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

            // Alpha is restored here while visibility may still be INVISIBLE; the scheduled show
            // calls decide when it becomes visible.
            rightContainer.setAlpha(1f);

            // 强制测量和布局刷新
            int widthSpec = MeasureSpec.makeMeasureSpec(rightWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(rightHeight, MeasureSpec.EXACTLY);
            // Measuring with EXACTLY specs gives the container its final size immediately, before
            // the requested layout pass runs.
            rightContainer.measure(widthSpec, heightSpec);
            rightContainer.requestLayout();
            requestLayout();
            Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 强制测量和布局完成");
            Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 测量后尺寸: " + rightContainer.getMeasuredWidth() + "x" + rightContainer.getMeasuredHeight());
            Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 布局后尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());

            Logger.info("PKV2-I: [PrivateChat] 🔒 布局参数已设置，准备显示小窗");

            PrivateChatController privateChat = PrivateChatController.getInstance();

            // The active controller path shows the window after 100 ms. Otherwise it is shown on
            // the next frame if the remote canvas is ready, or rechecked after 500 ms. Every path
            // also schedules forceShowPrivateChat after 1000 ms.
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

            Logger.info("PKV2-I: [PrivateChat] 小窗口(右侧)设置: " + rightWidth + "x" + rightHeight + "px at margin=(" + leftMargin + "," + rightTopMargin + ") 可见性=VISIBLE(alpha=1.0,立即显示)");

            // 延迟验证布局是否正确应用
            post(() -> verifyPrivateChatLayout());

            setupAvatarPosition();

            setupSmallWindowDrag();

            setupLargeWindowClick();

            setupSmallWindowSwap();

            // 记录小窗当前位置
            lastPipX = rightContainer.getX();
            // Read after setX/setY, so these hold either the initial slot or the dragged position.
            dragStartY = rightContainer.getY();

            Logger.info("PlayerLayoutContainer 私聊布局应用完成 - 大窗口: " + width + "x" + height +
                    ", 小窗口: " + rightWidth + "x" + rightHeight +
                    ", 小窗口位置: (" + leftMargin + ", " + rightTopMargin + ")");

            // 记录已应用的参数
            appliedWidth = rightWidth;
            appliedHeight = rightHeight;
            Logger.info("PKV2-I: [PrivateChat] 📝 记录应用的参数: " + appliedWidth + "x" + appliedHeight);

            startPrivateChatMonitor();

            // 确保模式状态正确
            if (layoutMode != LayoutMode.PRIVATE_CHAT) {
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + layoutMode + " → PRIVATE_CHAT (来源: applyPrivateChatLayoutParams结束)");
                // A mismatch that reached this point with playMode 7 or 8 was already switched
                // above; this also covers entry with zero PIP sizes that were later filled in.
                layoutMode = LayoutMode.PRIVATE_CHAT;
                Logger.info("PlayerLayoutContainer 🔥 更新当前模式为 PRIVATE_CHAT");
            }

            // 通知Flutter切换到private_chat模式
            notifyLayoutModeChanged(LayoutMode.PRIVATE_CHAT);
            Logger.info("PlayerLayoutContainer 🔥 已通知Flutter布局模式为 PRIVATE_CHAT");

            isApplying = false;
        } else {
            // isApplying is cleared before the retry is scheduled, so the deferred call is not
            // rejected by the re-entrancy guard.
            isApplying = false;
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 容器尺寸为0，延迟100ms后重试");

            // 容器尺寸为0时，确保小窗移到屏幕外，避免闪烁
            if (rightContainer != null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                rightContainer.setX(metrics.widthPixels); // 移到屏幕外
                Logger.info("PKV2-I: [PrivateChat] 容器宽度为0，右侧容器临时移到屏幕外: X=" + metrics.widthPixels);
            }

            // 清理旧的重试任务，防止多个任务同时执行
            if (deferredTask != null) {
                // Removing the previous task keeps at most one pending retry, however often this
                // branch is hit before the container has a size.
                removeCallbacks(deferredTask);
                Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理旧的布局重试任务");
            }

            deferredTask = () -> retryPrivateChatLayout();
            postDelayed(deferredTask, 100);
        }
    }

}
