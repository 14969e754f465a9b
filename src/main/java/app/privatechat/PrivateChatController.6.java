package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.util.concurrent.atomic.AtomicBoolean;
import logging.Logger;

/**
 * 悬浮小窗（私聊）模式控制器
 */
public class PrivateChatController {
    public ChannelManager channelManager;

    // State
    public boolean privateChatActive = false;
    public boolean localOnRight = false;
    public volatile long lastUpdateTime = 0L;
    public boolean modeFlag = false;
    
    // Layout config
    public int smallWidth = 0;
    public int smallHeight = 0;
    public int rightHeadHeight = 0;
    public int marginTop = 0;
    public int marginRight = 0;
    
    public int defaultVideoHeight = 720;
    
    // 延迟显示小窗相关
    public volatile boolean canvasSetupPending = false;
    /**
     * delayedHandler and delayedRunnable are set and cleared as a pair. cancelDelayedShow()
     * depends on both being non-null.
     */
    public Handler delayedHandler = null;
    public Runnable delayedRunnable = null;
    public volatile boolean layoutPending = false;
    public final AtomicBoolean canvasReady = new AtomicBoolean(false);
    
    /**
     * Apply layout parameters to container
     */
    public final void applyLayoutParams() {
        try {
            Logger.i("PKV2-I: [PrivateChat] 🎯 开始应用私聊布局参数到容器");
            Logger.i("PKV2-I: [PrivateChat] 参数详情: 小窗口=" + smallWidth + "x" + smallHeight + "px" +
                    ", 位置=top:" + marginTop + "px,right:" + marginRight + "px");
            
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            // When no current container instance exists, this falls back to the container of the
            // PlayerManager's current video view. Either source may still be null.
            if (layoutContainer == null) {
                // 如果没有当前实例，尝试从PlayerManager获取VideoView（实例级）
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    PlayerVideoView videoView = playerManager.getCurrentVideoView();
                    if (videoView != null) {
                        layoutContainer = videoView.getLayoutContainer();
                    }
                }
            }
            
            if (layoutContainer != null) {
                Logger.i("PKV2-I: [PrivateChat] 找到布局容器，开始设置参数");
                // Set parameters to container
                layoutContainer.setPrivateChatLayoutParams(
                        smallWidth, smallHeight,
                        marginTop, marginRight);
                
                // 在调用applyPrivateChatLayout()之前，先预设小窗口位置到右侧
                // 避免小窗口在左上角闪现（从默认0,0移动到右侧的过程）
                View rightContainer = layoutContainer.getRightVideoContainer();
                if (rightContainer != null) {
                    // 检查容器当前模式，如果不在PRIVATE_CHAT模式，立即设置位置避免闪烁
                    PlayerLayoutContainer.LayoutMode currentMode = layoutContainer.getCurrentMode();
                    // The position is preset only when the container is not already in
                    // PRIVATE_CHAT. This way an existing small window is not moved again.
                    if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                        Logger.i("PKV2-I: [PrivateChat] 🎯 在applyLayoutParams前提前设置小窗口位置，避免闪烁");
                        
                        // 不隐藏容器，而是直接设置位置到右侧
                        int containerWidth = layoutContainer.getWidth();
                        // Before the container's first layout pass its width is 0, so the
                        // right-aligned position cannot be computed. In that case only X is moved
                        // to the screen width, which puts the window past the right edge, and Y is
                        // left unchanged.
                        if (containerWidth > 0) {
                            // 容器宽度已知，提前设置小窗口位置到右侧
                            float startX = containerWidth - smallWidth - marginRight;
                            float startY = marginTop;
                            rightContainer.setX(startX);
                            rightContainer.setY(startY);
                            Logger.i("PKV2-I: [PrivateChat] ✅ 预设小窗口位置: X=" + startX + ", Y=" + startY);
                        } else {
                            // 容器宽度未知，设置到屏幕外（右侧）避免在左上角闪现
                            android.util.DisplayMetrics metrics = layoutContainer.getContext().getResources().getDisplayMetrics();
                            int screenWidth = metrics.widthPixels;
                            rightContainer.setX(screenWidth); // 移到屏幕外（右侧）
                            Logger.w("PKV2-W: [PrivateChat] 容器宽度为0，小窗口临时移到屏幕外: X=" + screenWidth + 
                                    "，避免在左上角闪现");
                        }
                    }
                }
                
                // Apply layout
                Logger.i("PKV2-I: [PrivateChat] 布局参数已设置，开始应用布局");
                layoutContainer.applyPrivateChatLayout();
                Logger.i("PKV2-I: [PrivateChat] ✅ 私聊布局参数应用成功");
            } else {
                // The values remain only in this controller's fields. This method does not retry,
                // so another call is needed once the container exists.
                Logger.w("🎯 无法获取布局容器（VideoView可能还未创建），参数已保存，稍后应用");
            }
        } catch (Exception e) {
            Logger.e("🎯 应用布局参数失败: " + e.getMessage());
        }
    }
    
    /**
     * 检查TextureView尺寸，如果为0则重试设置Canvas
     */
    public final void retryCanvasIfSizeZero(TextureView localTextureView) {
        // A zero in either dimension triggers a retry. A view that already has a size is left
        // unchanged.
        if (localTextureView.getWidth() == 0 || localTextureView.getHeight() == 0) {
            Logger.w("PKV2-W: [PrivateChat] ⚠️ 500ms后TextureView尺寸仍为0，强制重试设置Canvas");
            setupTextureViewCanvas(localTextureView);
        }
    }
    
    
    /**
     * Set local video to small window.
     * forceSetCanvas为true时（恢复摄像头）跳过布局检查，直接设置Canvas
     */
    public final void setLocalVideoToSmallWindow(VideoViewManager videoViewManager, boolean forceSetCanvas) {
        try {
            Logger.i("PKV2-I: [PrivateChat] 🔍 开始设置本地视频到小窗口 (skipLayoutCheck=" + forceSetCanvas + ")");
            
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            // When forceSetCanvas is true, every layout check and applyPrivateChatLayout() call is
            // skipped, and the method goes straight to the slot and canvas steps.
            if (!forceSetCanvas) {
                // 非恢复摄像头场景，需要检查布局状态
                if (layoutContainer == null) {
                    Logger.i("PKV2-I: [PrivateChat] 🔍 布局容器为空，需要应用布局");
                    // layoutContainer was read before this call and is not read again. When it was
                    // null, the sub-slot reparenting, the TextureView parent check and the alpha
                    // restore for the right container are all skipped on this pass.
                    applyPrivateChatLayout();
                } else {
                    View rightContainer = layoutContainer.getRightVideoContainer();
                    if (rightContainer != null) {
                        // 检查容器当前是否可见且尺寸正常（说明已经在PRIVATE_CHAT模式了）
                        int containerWidth = rightContainer.getWidth();
                        int containerHeight = rightContainer.getHeight();
                        int visibility = rightContainer.getVisibility();
                        
                        // Layout counts as done only when the right container has non-zero width
                        // and height and is VISIBLE. Only in that case is applyPrivateChatLayout()
                        // skipped. A GONE or INVISIBLE container, or a zero-sized one, is laid out
                        // again.
                        if (containerWidth > 0 && containerHeight > 0 && visibility == View.VISIBLE) {
                            // 容器已经可见且尺寸正常，说明布局已经完成，不应该再调用applyPrivateChatLayout()
                            Logger.i("PKV2-I: [PrivateChat] 🔍 布局已应用，跳过布局应用，避免隐藏小窗");
                        } else {
                            // 容器不可见或尺寸为0，需要重新应用布局
                            Logger.i("PKV2-I: [PrivateChat] 🔍 布局未应用，需要应用布局");
                            applyPrivateChatLayout();
                        }
                    } else {
                        // 右侧容器为空，需要应用布局
                        Logger.i("PKV2-I: [PrivateChat] 🔍 右侧容器为空，需要应用布局");
                        applyPrivateChatLayout();
                    }
                }
            } else {
                // 恢复摄像头场景，直接跳过布局检查，避免影响小窗口状态
                Logger.i("PKV2-I: [PrivateChat] 🔍 跳过布局检查（恢复摄像头），直接设置Canvas");
            }
            
            // 检查并绑定副槽位容器到右侧容器
            if (layoutContainer != null) {
                try {
                    VideoViewSlot subSlot = videoViewManager.getSubSlotChecked();
                    if (subSlot != null) {
                        View slotContainer = subSlot.getContainer();
                        if (slotContainer != null) {
                            // 确保副槽位容器位于右侧容器中（PRIVATE_CHAT模式下，小窗口应该在右侧）
                            final FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
                            android.view.ViewParent currentParent = slotContainer.getParent();
                            boolean isInRightContainer = (currentParent == rightContainer);
                            
                            // An Android view can have only one parent, and addView throws if the
                            // child still has one. So the view is detached from its old ViewGroup
                            // before being added to the right container.
                            if (!isInRightContainer && rightContainer != null) {
                                Logger.w("PKV2-W: [PrivateChat] ⚠️ 副槽位容器不在右侧容器中，父容器: " + 
                                    (currentParent != null ? currentParent.getClass().getSimpleName() : "null"));
                                Logger.w("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                                
                                // 确保从旧父容器移除
                                if (currentParent != null && currentParent instanceof ViewGroup) {
                                    ((ViewGroup) currentParent).removeView(slotContainer);
                                    Logger.i("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                                }
                                
                                // 添加到右侧容器
                                rightContainer.addView(slotContainer, new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT
                                ));
                                Logger.i("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器");
                                
                                // 强制刷新右侧容器的整体布局
                                rightContainer.post(() -> {
                                    // The relayout is posted, so it runs on a later main-thread
                                    // pass after the reparenting has finished, not during the
                                    // current call.
                                    rightContainer.requestLayout();
                                    Logger.i("PKV2-I: [PrivateChat] ✅ 右侧容器布局已刷新");
                                });
                            } else if (isInRightContainer) {
                                Logger.i("PKV2-I: [PrivateChat] ✅ 副槽位容器已在右侧容器中");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e("PKV2-E: [PrivateChat] 检查副槽位容器位置异常: " + e.getMessage());
                }
            }
            
            // Get TextureView for sub slot (in small window)
            TextureView smallTextureView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
            if (smallTextureView != null) {
                Logger.i("PKV2-I: [PrivateChat] 📺 找到小窗口TextureView，开始设置本地视频");
                Logger.i("PKV2-I: [PrivateChat] 🔍 小窗口TextureView hashCode: " + smallTextureView.hashCode());
                Logger.i("PKV2-I: [PrivateChat] TextureView尺寸: " + smallTextureView.getWidth() + "x" + smallTextureView.getHeight());
                Logger.i("PKV2-I: [PrivateChat] TextureView可见性: " + visibilityName(smallTextureView.getVisibility()));
                
                // 检查TextureView的父容器
                android.view.ViewParent textureParent = smallTextureView.getParent();
                if (textureParent instanceof ViewGroup) {
                    ViewGroup textureParentGroup = (ViewGroup) textureParent;
                    Logger.i("PKV2-I: [PrivateChat] 🔍 TextureView父容器: " + textureParentGroup.getClass().getSimpleName() 
                            + " 可见性=" + visibilityName(textureParentGroup.getVisibility())
                            + " 尺寸=" + textureParentGroup.getWidth() + "x" + textureParentGroup.getHeight());
                    
                    // 确保TextureView的父容器在rightContainer中
                    android.view.ViewParent textureParentContainer = textureParentGroup.getParent();
                    if (layoutContainer != null) {
                        final FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
                        // Here the TextureView's own parent is moved, not the TextureView itself.
                        // The check compares that parent's parent with the right container.
                        if (textureParentContainer != rightContainer && rightContainer != null) {
                            Logger.w("PKV2-W: [PrivateChat] ⚠️ TextureView的父容器不在右侧容器中，父容器: " +
                                (textureParentContainer != null ? textureParentContainer.getClass().getSimpleName() : "null"));
                            // 将TextureView的父容器移到rightContainer
                            if (textureParentContainer != null && textureParentContainer instanceof ViewGroup) {
                                ((ViewGroup) textureParentContainer).removeView(textureParentGroup);
                            }
                            // The parent is added at MATCH_PARENT, so it fills the small window.
                            // Like the sub-slot step above, it is first removed from any old
                            // ViewGroup to keep a single parent.
                            rightContainer.addView(textureParentGroup, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            ));
                            Logger.i("PKV2-I: [PrivateChat] ✅ TextureView的父容器已添加到右侧容器");
                        }
                    }
                }
                
                // 可见性由 showSmallWindowWithBorder() 统一控制，这里只检查布局状态
                if (layoutContainer != null) {
                    View rightContainer = layoutContainer.getRightVideoContainer();
                    if (rightContainer != null) {
                        // 检查布局是否已完成
                        int containerWidth = rightContainer.getWidth();
                        int containerHeight = rightContainer.getHeight();
                        int containerVisibility = rightContainer.getVisibility();
                        
                        Logger.i("PKV2-I: [PrivateChat] 🔍 布局容器状态: 可见性=" + visibilityName(containerVisibility) + 
                                ", 尺寸=" + containerWidth + "x" + containerHeight);
                        
                        // This only logs. Visibility is left to showSmallWindowWithBorder(), so
                        // nothing is shown or hidden here whichever branch is taken.
                        if (containerWidth > 0 && containerHeight > 0 && containerVisibility == View.VISIBLE) {
                            Logger.i("PKV2-I: [PrivateChat] ✅ 布局已完成，可见性将由 showSmallWindowWithBorder() 统一控制");
                        } else {
                            Logger.i("PKV2-I: [PrivateChat] ⏳ 布局未完成，不设置可见性，等待布局完成后再显示");
                        }
                    }
                }
                
                // TextureView尺寸为0时，先等待布局完成再设置Canvas
                if (smallTextureView.getWidth() == 0 || smallTextureView.getHeight() == 0) {
                    Logger.w("PKV2-W: [PrivateChat] TextureView尺寸为0x0，添加布局监听器等待布局完成");
                    Logger.i("PKV2-I: [PrivateChat] ⏳ TextureView尺寸为0，等待布局完成，不设置可见性");
                    
                    // 使用布局监听器等待TextureView布局完成，保证设置视频画布时尺寸正确
                    final View.OnLayoutChangeListener[] layoutListenerHolder = new View.OnLayoutChangeListener[1];
                    layoutListenerHolder[0] = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int newWidth = right - left;
                            int newHeight = bottom - top;
                            Logger.i("PKV2-I: [PrivateChat] 布局变化检测 - 新尺寸: " + newWidth + "x" + newHeight);
                            if (newWidth > 0 && newHeight > 0) {
                                // 布局完成，移除监听器
                                Logger.i("PKV2-I: [PrivateChat] ✅ TextureView布局完成，尺寸: " + newWidth + "x" + newHeight);
                                smallTextureView.removeOnLayoutChangeListener(layoutListenerHolder[0]);
                                
                                // 布局完成后设置视频画布
                                Logger.i("PKV2-I: [PrivateChat] ✅ 布局完成，设置视频画布，可见性由 showSmallWindowWithBorder() 控制");
                                // The canvas is bound on the first layout pass that gives a
                                // non-zero size, after the listener has removed itself.
                                bindTexture(PrivateChatController.this, smallTextureView);
                            }
                        }
                    };
                    smallTextureView.addOnLayoutChangeListener(layoutListenerHolder[0]);
                    
                    // 如果500ms后尺寸仍为0，强制重试设置Canvas
                    PrivateChatController controller = this;
                    // This is a fallback in case no layout pass arrives. After 500 ms it sets the
                    // canvas only if either dimension is still zero. The listener is not removed
                    // here, so a later non-zero layout still calls bindTexture even after this
                    // retry has run.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> controller.retryCanvasIfSizeZero(smallTextureView), 500L);
                    // Returning here skips the alpha restore and the diagnostic block below. On
                    // this path those steps do not run for this call.
                    return;
                } else {
                    // TextureView尺寸已有效，立即设置Canvas
                    // 小窗口只显示本地摄像头
                    setupTextureViewCanvas(smallTextureView);
                    
                    // 设置Canvas后，恢复副槽位容器alpha
                    try {
                        PlayerManager playerManager = PlayerManager.getInstance();
                        // 7 = 悬浮小窗模式
                        if (playerManager != null && playerManager.getCurrentPlayMode() == 7) {
                            VideoViewSlot subSlot = videoViewManager.getSubSlotChecked();
                            if (subSlot != null && subSlot.isVisible2()) {
                                float currentAlpha = subSlot.getContainer().getAlpha();
                                if (currentAlpha < 1.0f) {
                                    Logger.i("PKV2-FIX: [PrivateChat] 🔧 设置Canvas后，立即恢复副槽位alpha: " + currentAlpha + " → 1.0");
                                    subSlot.setContainerAlpha(1.0f);
                                    subSlot.onFirstFrameReceived2();
                                    
                                    // 同时恢复rightVideoContainer的alpha
                                    if (layoutContainer != null) {
                                        View rightContainer = layoutContainer.getRightVideoContainer();
                                        if (rightContainer != null) {
                                            float containerAlpha = rightContainer.getAlpha();
                                            if (containerAlpha < 1.0f) {
                                                rightContainer.setAlpha(1.0f);
                                                Logger.i("PKV2-FIX: [PrivateChat] 🔧 同时恢复容器alpha: " + containerAlpha + " → 1.0");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("PKV2-E: [PrivateChat] 设置Canvas后恢复alpha异常: " + e.getMessage());
                    }
                }
            } else {
                Logger.e("PKV2-E: [PrivateChat] ❌ 小窗口TextureView为空，无法设置本地视频");
                Logger.e("PKV2-E: [PrivateChat] 检查VideoViewManager状态和布局容器是否正确初始化");
            }
            
            // 调试信息：验证本地视频Canvas绑定状态
            if (smallTextureView != null) {
                // This block is diagnostic only and changes no view state. It is reached only when
                // the TextureView already had a non-zero size, because the zero-size path returns
                // earlier.
                boolean surfaceAvailable = smallTextureView.isAvailable();
                int visibility = smallTextureView.getVisibility();
                float alpha = smallTextureView.getAlpha();
                
                Logger.i("PKV2-DEBUG: [PrivateChat] ========== 本地视频Canvas验证 ==========");
                Logger.i("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - Surface可用: " + surfaceAvailable +
                        ", 尺寸: " + smallTextureView.getWidth() + "x" + smallTextureView.getHeight() +
                        ", 可见性: " + visibilityName(visibility) +
                        ", Alpha: " + alpha);
                
                // 检查父容器状态
                android.view.ViewParent parent = smallTextureView.getParent();
                if (parent instanceof View) {
                    View parentView = (View) parent;
                    Logger.i("PKV2-DEBUG: [PrivateChat] 📊 父容器状态 - 可见性: " + visibilityName(parentView.getVisibility()) +
                            ", Alpha: " + parentView.getAlpha() +
                            ", 尺寸: " + parentView.getWidth() + "x" + parentView.getHeight());
                }
                
                if (!surfaceAvailable) {
                    Logger.w("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView的Surface未准备好，Canvas设置可能失败");
                }
                if (visibility != View.VISIBLE) {
                    Logger.w("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView不可见: " + visibilityName(visibility));
                }
                if (alpha < 1.0f) {
                    Logger.w("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView alpha < 1.0: " + alpha);
                }
                Logger.i("PKV2-DEBUG: [PrivateChat] ========== 本地视频Canvas验证完成 ==========");
            }
        } catch (Exception e) {
            // Exceptions are logged with a stack trace and the method returns normally. The small
            // window may then be left only partly set up.
            Logger.e("PKV2-E: [PrivateChat] 设置本地视频到小窗口异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 取消延迟显示小窗的回调
     */
    public final void cancelDelayedShow() {
        // The callback is cancelled only when both the handler and the runnable are set.
        // canvasSetupPending is cleared only in that case, and a second call does nothing.
        if (delayedHandler != null && delayedRunnable != null) {
            delayedHandler.removeCallbacks(delayedRunnable);
            delayedHandler = null;
            delayedRunnable = null;
            canvasSetupPending = false;
            Logger.i("PKV2-I: [PrivateChat] 🔄 已取消延迟显示小窗的回调");
        }
    }
}
