package com.example.flutter_player_kit_v2.layout;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import logging.Logger;
import privatechat.ChannelManager;
import privatechat.PlayerManager;
import app.privatechat.PrivateChatController;

/**
 * 播放器布局容器
 */
public class PlayerLayoutContainer extends FrameLayout {

    public static PlayerLayoutContainer instance;

    /**
     * 布局模式
     */
    public enum LayoutMode {
        SINGLE,           // 单人模式
        PK_DUAL,      // PK模式（左右分屏）
        PRIVATE_CHAT      // 私聊模式（大窗+小窗）
    }

    public LayoutMode layoutMode = LayoutMode.SINGLE;

    // 两侧容器（统一用于PK/私聊）
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    
    // ========== PK/私聊 视图元素 ==========
    public ImageView coverImage;           // 封面背景
    public ImageView largeAvatar;      // 大窗口圆形头像
    public TextView leftNameText;         // 大窗口名字文本
    public String leftName;               // 大窗口名字
    public String leftAvatarUrl;          // 大窗口头像URL
    
    public ImageView smallAvatar;      // 小窗口圆形头像
    public ImageView rightAvatar;        // 右侧头像
    public TextView rightName;            // 小窗口名字文本
    public String rightAvatarUrl;         // 小窗口头像URL
    public String label;                  // 小窗口名字

    // ========== 私聊布局尺寸参数 ==========
    public double pipWidth = 0.0;    // 小窗口宽度（px），小窗口头像取其0.6倍

    // 视频位置是否在右侧（为 true 时本地在左侧大窗、远程在右侧小窗）
    public boolean chatVisible = false;

    // 上一次 setVideoVisible 调用记录（用于检测快速连续调用）
    public long lastUpdateTime = 0L;
    public String lastVisibleCallLog = "";

    // 小窗是否已显示
    public volatile boolean smallWindowShown = false;
    public long lastShowTime = 0L;
    public boolean borderVisible = false;
    public Runnable downgradeRunnable = null;
    public Runnable modeSwitchRunnable = null;

    /**
     * 设置视频可见性（核心方法）
     * 统一的视频显示/隐藏逻辑
     *
     * 主线程执行，确保UI操作安全
     *
     * @param channel1Visible 通道1（本地视频）是否可见
     * @param channel2Visible 通道2（远端视频）是否可见
     */
    public void updateVisibility(boolean channel1Visible, boolean channel2Visible) {
        // 左侧大窗、右侧小窗的可见性
        boolean leftVisible = channel1Visible;
        boolean rightVisible = channel2Visible;

        // 非主线程调用时切回主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Every step below touches views, so calls from other threads are re-posted to the
            // main looper and return at once; the rest of the method only runs on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> runUpdateVisibility(channel1Visible, channel2Visible));
            return;
        }

        // LOCAL_PREVIEW模式（播放模式 8）下跳过
        PlayerManager pm = PlayerManager.getInstance();
        // Play mode 8 returns before the call timestamp is stored, so these calls never count
        // toward the rapid-call warning below.
        if (pm != null && pm.getCurrentPlayMode() == 8) {
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 LOCAL_PREVIEW模式，跳过setVideoVisible（预览模式不处理远程视频状态）");
            return;
        }

        // 检测快速连续调用
        long now = System.currentTimeMillis();
        String currentCallLog = "本地:" + channel1Visible + ",远程:" + channel2Visible;
        long delta = now - lastUpdateTime;
        // The check skips the first call ever, while lastUpdateTime is still 0. It only logs: a
        // call 40 ms after the previous one gets a warning and still runs in full.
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
        // After this block, leftVisible always refers to the left large window and rightVisible to
        // the right small one. When chatVisible is false, the remote flag moves to the left and
        // the local flag to the right.
        if (chatVisible) {
            channel1Name = "本地(左侧大窗)";
            channel2Name = "远程(右侧小窗)";
        } else {
            channel1Name = "远程(左侧大窗)";
            channel2Name = "本地(右侧小窗)";
            // 远程在左侧、本地在右侧：交换两侧可见性
            boolean swap = rightVisible;
            // This is a plain swap. For example, channel1Visible=true and channel2Visible=false
            // give leftVisible=false and rightVisible=true.
            rightVisible = leftVisible;
            leftVisible = swap;
        }

        Logger.info("PlayerLayoutContainer \uD83C\uDFA5 设置视频可见性 - " + channel1Name + ": " + leftVisible + ", " + channel2Name + ": " + rightVisible);

        // 实际摄像头状态
        PrivateChatController controller = PrivateChatController.getInstance();
        boolean localCameraOn;
        boolean remoteCameraOn;
        // A missing controller or channel manager counts as camera off, so both windows fall back
        // to avatars instead of video.
        if (controller != null) {
            remoteCameraOn = controller.isRemoteCameraOn();
            ChannelManager channel = controller.getChannelManager();
            if (channel != null) {
                localCameraOn = channel.isLocalCameraOn();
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

        // Any exception is only logged. Views changed before the failure stay changed, so a window
        // can be left half switched.
        try {
            // ==================== 处理通道1（左侧大窗口）====================
            // 只有在容器存在时才处理
            if (leftContainer != null) {
                // 左侧不可见或对应摄像头未开启时显示头像
                if (chatVisible ? !leftVisible || !localCameraOn : !leftVisible || !remoteCameraOn) {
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
                        createAvatarViews();
                    }

                    // Re-checked because createAvatarViews may still leave largeAvatar null.
                    if (largeAvatar != null) {
                        // 检查头像布局参数是否有效
                        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) largeAvatar.getLayoutParams();
                        if (avatarParams == null) {
                            // With no layout params at all, the avatar falls back to a centred 120
                            // dp square.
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
                            // avatarParams is non-null here, because both branches above either
                            // found or created it.
                            leftContainer.addView(largeAvatar, avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像不在容器中，重新添加");
                        }

                        // 只有头像URL存在时才加载网络图片，否则显示纯色背景
                        if (leftAvatarUrl != null && !leftAvatarUrl.isEmpty()) {
                            // 检查头像是否已经加载过
                            if (largeAvatar.getDrawable() == null) {
                                // 头像未加载，重新加载头像
                                Logger.warn("PlayerLayoutContainer ⚠️ 头像未加载，重新加载头像: " + leftAvatarUrl);
                                loadAvatar(largeAvatar, leftAvatarUrl, leftName, true);
                            } else {
                                // 头像已加载，清除背景色
                                largeAvatar.setBackgroundColor(Color.TRANSPARENT);
                                Logger.info("PlayerLayoutContainer ✅ 大窗口头像已加载，清除背景色");
                            }
                        } else {
                            // 头像URL不存在，不加载网络图片，直接显示由名字哈希生成的纯色背景
                            String displayName = (leftName != null && !leftName.isEmpty()) ? leftName : "用户";
                            // The name's String.hashCode is used as a colour: the low 24 bits
                            // become RGB and alpha is forced to 0xFF. For example, a hash of
                            // 0x12345678 gives 0xFF345678. The same name always gives the same
                            // colour.
                            int colorValue = displayName.hashCode();
                            int alpha = 0xFF;
                            int rgb = colorValue & 0x00FFFFFF;
                            int colorInt = (alpha << 24) | rgb;

                            // A hash whose low 24 bits are all zero would give pure black, so it
                            // is replaced with gray 0xFF666666.
                            if (colorInt == 0xFF000000) {
                                colorInt = 0xFF666666;
                            }

                            largeAvatar.setBackgroundColor(colorInt);
                            Logger.info("PlayerLayoutContainer 🔥 设置默认头像颜色: " + Integer.toHexString(colorInt) + " (名字: " + displayName + ")");
                        }

                        // 确保头像在最顶层
                        largeAvatar.setVisibility(View.VISIBLE);
                        largeAvatar.bringToFront();
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 显示大窗口圆形头像 - 头像URL: " + leftAvatarUrl + ", 名字: " + leftName);
                    } else {
                        // 创建失败，再次尝试创建
                        Logger.error("PlayerLayoutContainer ❌ mLeftAvatarImage创建失败，尝试重新创建");
                        // One retry only. If largeAvatar is still null afterwards, the left window
                        // shows just the gradient and the name.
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

                        leftNameText.setText(leftName);
                        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        // 名字显示在头像下方
                        textParams.gravity = Gravity.CENTER;
                        // The params are rebuilt on every call: the text is centred and pushed 80
                        // dp down so it sits under the 120 dp avatar.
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

                    Logger.info("PlayerLayoutContainer \uD83D\uDD27 左侧头像视图已预初始化，直接显示");

                    // 在下一帧刷新大窗口
                    leftContainer.post(() -> refreshLargeWindow());

                } else {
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
                            // The small avatar is 0.6 of the PiP width, so a pipWidth of 200 px
                            // gives 120 px. While pipWidth is still 0 the size is 0, and the 109
                            // dp fallback is used.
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
                            // With no view tagged "black_background", index 0 is used and the
                            // avatar goes to the bottom of the stack.
                            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                                View child = rightContainer.getChildAt(i);
                                Object tag = child.getTag();
                                if (tag != null && "black_background".equals(tag)) {
                                    // i + 1 places the avatar directly above the black background.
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

                    // The border and background are applied whether or not the avatar exists, as
                    // long as the small window is already showing.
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
                                    // The avatar is re-inserted at the border's index as recorded
                                    // before removeView.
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

                                    // Same hash-to-colour rule as above, with pure black mapped to
                                    // gray 0xFF666666.
                                    smallAvatar.setBackgroundColor(colorInt);
                                }
                                smallAvatar.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // PK mode gets neither border nor background, only a cleared container
                        // background.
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
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + channel2Name + " 摄像头开启 - 隐藏右侧头像");

                    // 清理所有可能的背景视图
                    for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                        View child = rightContainer.getChildAt(i);
                        Object tag = child.getTag();
                        // Both overlay tags are removed so that the black background cannot cover
                        // the video.
                        if (tag != null && ("border_overlay".equals(tag) || "black_background".equals(tag))) {
                            rightContainer.removeViewAt(i);
                            Logger.info("PlayerLayoutContainer \uD83C\uDFA8 移除overlay: " + tag);
                        }
                    }

                    // 私聊模式下保留白色边框
                    if (layoutMode == LayoutMode.PRIVATE_CHAT) {
                        // This must come after the removal loop, which would otherwise delete the
                        // border it adds. In private chat the border stays without the black
                        // background.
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
                        revealRightContainer();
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

}
