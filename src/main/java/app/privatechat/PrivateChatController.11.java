package app.privatechat;

import android.view.TextureView;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;

import app.video.SubSlot;
import app.video.VideoViewManager;

/**
 * 私聊控制器
 */
public class PrivateChatController {

    // 私聊结束时间
    public static volatile long frameTimestamp;

    public ChannelManager channelManager;
    public EventBus2 eventBus;

    //判断当前是否正在私聊
    public boolean privateChatActive = false;

    public boolean localOnRight = false;

    // 私聊响应防抖
    public long lastActionTime = 0L;

    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long lastUpdateTime = 0L;
    public volatile int retryCount = 0;

    public boolean flagK = false;
    public int rightHeadHeight = 0;

    //标记加入频道
    public String targetChannelId = "";
    public int targetUid = 0;

    public volatile boolean channelJoinPending = false;

    //等待首帧标志
    public volatile boolean awaitingFirstFrame = false; 
    
    //标记远程用户已加入
    public volatile boolean remoteUserJoined = false; 

    // 小窗是否正在显示
    public volatile boolean layoutPending = false; 
    public long lastShowTimeMillis = 0L; 
    public boolean remoteCameraOn = true; // 远程用户摄像头状态
    public boolean remoteMicOn = true; // 远程用户麦克风状态
    
    public volatile boolean fromPreviewMode = false;
    
    //  告警机制:通话序号和尝试序号
    public volatile int callId = 0;
    public volatile int attemptSeq = 0;

    /**
     * Tracks how far canvas setup has got: none, in progress, one side done, or both done. A stop
     * always resets it to NOT_SET.
     */
    public enum CanvasState {
        NOT_SET,
        SETTING,
        SET_LOCAL_ONLY,
        SET_REMOTE_ONLY,
        SET_COMPLETE
    }
    
    //  派发私聊错误事件
    public final void reportError(String reason, int errorCode, String stage) {
        // Every failure, including one inside the bus, is caught and logged, so reporting an error
        // never throws to the caller.
        try {
            Map<Object, Object> params = new HashMap<>();
            params.put("reason", reason);
            params.put("callId", callId);
            params.put("attemptSeq", attemptSeq);
            // A null channel id is sent as an empty string, so the event map never holds null for
            // this key.
            params.put("channelId", targetChannelId != null ? targetChannelId : "");
            params.put("errorCode", errorCode);
            params.put("stage", stage);
            params.put("timestamp", System.currentTimeMillis());
            
            // 优先使用自己的eventBus,如果没有则使用全局实例
            EventBus2 bus = (this.eventBus != null) ? this.eventBus : EventBus2.getInstance();
            // With no event bus available, the event is dropped but the log line still runs.
            if (bus != null) {
                bus.sendEvent("onPrivateChatError", params);
            }
            // The log joins the call and attempt numbers, for example "call=3#2" for callId 3 and
            // attemptSeq 2.
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udce4 \u6d3e\u53d1 onPrivateChatError reason=" + reason + 
                       " call=" + callId + "#" + attemptSeq);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u6d3e\u53d1 onPrivateChatError \u5f02\u5e38: " + e.getMessage());
        }
    }

    //绑定本地视图
    public final void bindLocalView(android.view.View view) {
        // Does nothing when the video manager or its sub slot is null.
        VideoViewManager videoManager = VideoViewManager.getInstance();
        if (videoManager != null) {
            SubSlot subSlot = videoManager.getSubSlot();
            if (subSlot != null) {
                restoreSubSlotAlpha(subSlot, view);
            }
        }
    }

    /**
     * 为TextureView设置Canvas - 统一封装
     */
    public final void setupTextureViewCanvas(android.view.TextureView textureView) {
        // Exceptions are logged and swallowed, so the caller gets no signal when setup fails.
        try {
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa8 \u5f00\u59cb\u4e3aTextureView\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");            
            Logger.info("PKV2-I: [PrivateChat] \u5f53\u524dTextureView\u5c3a\u5bf8: " + textureView.getWidth() + "x" + textureView.getHeight());
            Logger.info("PKV2-I: [PrivateChat] TextureView Surface\u72b6\u6001: " + (textureView.isAvailable() ? "\u2705 \u53ef\u7528" : "\u274c \u4e0d\u53ef\u7528"));
            
            // 检查Surface是否可用
            if (!textureView.isAvailable()) {
                Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f Surface\u672a\u51c6\u5907\u597d\uff0c\u7b49\u5f85Surface\u53ef\u7528\u540e\u518d\u8bbe\u7f6eCanvas");
                
                // 使用Surface监听器，在Surface可用时再设置Canvas
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                        Logger.info("PKV2-FIX: [PrivateChat] \u2705\u2705\u2705 Surface\u5df2\u51c6\u5907\u597d\uff08\u56de\u8c03\u89e6\u53d1\uff09 - \u5c3a\u5bf8: " + width + "x" + height);
                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udcca Surface\u72b6\u6001 - isAvailable: " + textureView.isAvailable() + 
                                   ", TextureView\u5c3a\u5bf8: " + textureView.getWidth() + "x" + textureView.getHeight());
                        
                        //  检查通话是否还活跃,防止副频道显示本地摄像头
                        if (!PrivateChatController.isActive(PrivateChatController.this)) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \u26a0\ufe0f \u79c1\u804a\u5df2\u7ed3\u675f\uff0c\u5ffd\u7565\u6b8b\u7559\u7684Surface\u56de\u8c03\uff08\u9632\u6b62\u526f\u9891\u9053\u663e\u793a\u672c\u5730\u6444\u50cf\u5934\uff09");
                            // 移除监听器，不设置Canvas
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }
                        
                        // 当Surface尺寸为0时，不要立即设置Canvas，等待尺寸确定
                        if (width == 0 || height == 0) {
                            Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f Surface\u521d\u59cb\u5c3a\u5bf8\u4e3a0x0\uff0c\u7b49\u5f85\u5c3a\u5bf8\u786e\u5b9a\u540e\u518d\u8bbe\u7f6e\u89c6\u9891");
                            // 不要移除监听器，继续等待尺寸确定
                            return;
                        }
                        
                        // 移除监听器，避免重复调用
                        textureView.setSurfaceTextureListener(null);
                        
                        // 立即设置Canvas，不使用延迟
                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 Surface\u51c6\u5907\u597d\u540e\uff0c\u7acb\u5373\u8bbe\u7f6eCanvas\uff08\u4e0d\u4f7f\u7528\u5ef6\u8fdf\uff09");
                        // Binds with false, the same flag the direct path passes to setupCanvas.
                        PrivateChatController.bindTextureVisibility(PrivateChatController.this, textureView, false);
                    }
                    
                    @Override
                    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                        Logger.warn("PKV2-W: [PrivateChat] Surface\u88ab\u9500\u6bc1");
                        // Returning true tells the TextureView to release the SurfaceTexture
                        // itself.
                        return true;
                    }
                    
                    @Override
                    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd04 Surface\u5c3a\u5bf8\u53d8\u5316: " + width + "x" + height);
                        
                        //  检查通话是否还活跃,防止副频道显示本地摄像头
                        if (!PrivateChatController.isActive(PrivateChatController.this)) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \u26a0\ufe0f \u79c1\u804a\u5df2\u7ed3\u675f\uff0c\u5ffd\u7565Surface\u5c3a\u5bf8\u53d8\u5316\u56de\u8c03");
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }
                        
                        // 当Surface尺寸确定后，检查TextureView尺寸是否匹配，如果匹配则设置视频
                        if (width > 0 && height > 0) {
                            // 检查TextureView尺寸是否匹配
                            int textureViewWidth = textureView.getWidth();
                            int textureViewHeight = textureView.getHeight();
                            
                            // Binds only when the surface size equals the view size. For example,
                            // a 720x1280 surface in a 360x640 view keeps waiting for a later size
                            // change, with the listener still installed.
                            if (textureViewWidth == width && textureViewHeight == height) {
                                // 尺寸匹配，可以移除监听器并设置视频
                                Logger.info("PKV2-FIX: [PrivateChat] \u2705 Surface\u5c3a\u5bf8\u5df2\u786e\u5b9a\u4e14\u4e0eTextureView\u5339\u914d(" + width + "x" + height + ")\uff0c\u7acb\u5373\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\uff08\u4e0d\u4f7f\u7528\u5ef6\u8fdf\uff09");
                                textureView.setSurfaceTextureListener(null);
                                PrivateChatController.bindTextureVisibility(PrivateChatController.this, textureView, false);
                            } else {
                                // 尺寸不匹配，等待布局完成
                                Logger.debug("PKV2-D: [PrivateChat] Surface\u5c3a\u5bf8(" + width + "x" + height + ")\u4e0eTextureView\u5c3a\u5bf8(" + textureViewWidth + "x" + textureViewHeight + ")\u4e0d\u5339\u914d\uff0c\u7b49\u5f85\u5e03\u5c40\u5b8c\u6210");
                            }
                        }
                    }
                    
                    @Override
                    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                    }
                });
                
                // 主动触发布局刷新，确保Surface能被初始化
                if (textureView.getWidth() > 0 && textureView.getHeight() > 0) {
                    Logger.info("PKV2-I: [PrivateChat] TextureView\u5df2\u5e03\u5c40\u4f46Surface\u672a\u51c6\u5907\u597d\uff0c\u4e3b\u52a8\u89e6\u53d1\u5e03\u5c40\u5237\u65b0");
                    // 在主线程中执行布局刷新
                    textureView.post(() -> {
                        textureView.requestLayout();
                        textureView.invalidate();
                    });
                }
                
                // On this path binding happens later, inside the listener, through
                // bindTextureVisibility rather than setupCanvas.
                return;
            }
            
            // Surface已准备好，检查尺寸
            int width = textureView.getWidth();
            int height = textureView.getHeight();            
            if (width == 0 || height == 0) {
                Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f TextureView\u5c3a\u5bf8\u4e3a0x0\uff0c\u7b49\u5f85\u5e03\u5c40\u5b8c\u6210\u540e\u518d\u8bbe\u7f6e\u89c6\u9891");
                
                // 使用布局监听器，在布局完成后设置Canvas
                textureView.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom,
                                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The size comes from the new bounds. For example, left 0 and right 360
                        // give a width of 360.
                        int newWidth = right - left;
                        int newHeight = bottom - top;
                        
                        // The layout listener stays attached through 0x0 passes and removes itself
                        // on the first pass with a positive size. Unlike the surface path, it does
                        // not check whether the chat is still active.
                        if (newWidth > 0 && newHeight > 0) {
                            Logger.info("PKV2-FIX: [PrivateChat] \u2705 TextureView\u5e03\u5c40\u5b8c\u6210\uff0c\u5c3a\u5bf8: " + newWidth + "x" + newHeight);
                            
                            // 移除监听器
                            textureView.removeOnLayoutChangeListener(this);
                            
                            // 布局完成后，立即设置Canvas，不使用延迟
                            Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u5e03\u5c40\u5b8c\u6210\u540e\uff0c\u7acb\u5373\u8bbe\u7f6eCanvas\uff08\u4e0d\u4f7f\u7528\u5ef6\u8fdf\uff09");
                            PrivateChatController.bindTextureVisibility(PrivateChatController.this, textureView, false);
                        }
                    }
                });
                
                return;
            }
            
            // Surface可用且尺寸正常，直接设置Canvas
            setupCanvas(textureView, false);
            
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\u5f02\u5e38: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 停止私聊
     * @return 0表示成功，1表示失败
     */
    public final int stopPrivateChat() {
        
        // 清理远程用户加入状态
        remoteUserJoined = false; 
        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd04 \u5df2\u6e05\u7406\u8fdc\u7a0b\u7528\u6237\u52a0\u5165\u72b6\u6001");
        
        // 清理所有pending任务
        PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
        if (layoutContainer != null) {
            layoutContainer.clearPendingTasks();
            Logger.info("PKV2-FIX: [PrivateChat] \ud83e\uddf9 \u5df2\u6e05\u7406\u6240\u6709pending\u4efb\u52a1");
            
            //  立即重置isSmallWindowShown标志,不重置isSmallWindowAllowedToShow
            layoutContainer.resetSmallWindowShownFlag();
            Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u5df2\u7acb\u5373\u91cd\u7f6eisSmallWindowShown\uff08\u4fdd\u7559isSmallWindowAllowedToShow\uff09");
        } else {
            Logger.warn("PKV2-FIX: [PrivateChat] \u26a0\ufe0f PlayerLayoutContainer\u4e3anull\uff0c\u65e0\u6cd5\u91cd\u7f6e");
        }
        
        try {
            resetCameraToFront();

            PlayerManager p = PlayerManager.getInstance();
            if (p != null && p.getVideoSlotManager() != null){

                //  对方挂断场景,无条件强制重置视频槽位首帧状态
                Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [2025-12-28\u4fee\u590d] \u65e0\u6761\u4ef6\u5f3a\u5236\u91cd\u7f6e\u89c6\u9891\u69fd\u4f4d\u9996\u5e27\u72b6\u6001\uff08\u5bf9\u65b9\u6302\u65ad\u573a\u666f\u9632\u62a4\uff09");
                p.getVideoSlotManager().resetFirstFrameStates();

                //  重新创建主槽位TextureView,避免Surface污染
                Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [2025-12-28\u4fee\u590d] \u91cd\u65b0\u521b\u5efa\u4e3b\u69fd\u4f4dTextureView\uff08\u9632\u6b62Surface\u6c61\u67d3\uff09");
                p.getVideoSlotManager().recreateMainTextureView();
                      
            }
            
            // Everything above this check runs on every call, active or not: the remote-joined
            // reset, pending task clearing, camera reset, first-frame reset and main TextureView
            // recreation. Only the steps after this check depend on privateChatActive.
            if (!privateChatActive) {
                Logger.warn("\u26a0\ufe0f \u79c1\u804a\u672a\u6fc0\u6d3b\uff0c\u4ec5\u6267\u884c\u53c2\u6570\u6e05\u7406\uff08\u53ef\u80fd\u662fLOCAL_PREVIEW\u6a21\u5f0f\uff09");
                
                //  清理私聊相关参数
                resetAvatarAndWindowState();
                Logger.info("PKV2-I: [PrivateChat] \u2705 \u5df2\u6e05\u7406\u79c1\u804a\u53c2\u6570\uff08\u79c1\u804a\u672a\u6fc0\u6d3b\u573a\u666f\uff09");
                
                //  私聊未激活时也重置布局容器状态
                PlayerLayoutContainer layoutContainer2 = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer2 != null) {
                    layoutContainer2.resetSmallWindowState();
                    // The inactive path also zeroes the private-chat layout parameters, so a
                    // preview-only session leaves no chat layout behind.
                    layoutContainer2.setPrivateChatLayoutParams(0.0, 0.0, 0.0, 0.0);
                    Logger.info("PKV2-I: [PrivateChat] \u2705 \u5df2\u91cd\u7f6e\u5e03\u5c40\u5bb9\u5668\u72b6\u6001\uff08\u79c1\u804a\u672a\u6fc0\u6d3b\u573a\u666f\uff09");
                }
                
                // A call that did nothing in an inactive session returns 0, the same as a full
                // stop. A caller cannot tell the two apart from the result.
                return 0; // 返回成功，避免误判为失败
            }
            
            // 添加时间检查，防止快速停止
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - lastActionTime;
            
            // 如果有有效的私聊初始化信息(频道ID存在),则允许正常停止,不受时间限制
            boolean hasValidPrivateChatInfo = (targetChannelId != null && !targetChannelId.isEmpty());
            if (!hasValidPrivateChatInfo) {
                // 只有在初始化信息无效且lastActionTime不为0时,才检查时间差
                if (lastActionTime > 0 && timeDiff < 2000) { // 2秒内的重复调用都忽略
                    Logger.warn("\u26a0\ufe0f \u79c1\u804a\u521d\u59cb\u5316\u4fe1\u606f\u65e0\u6548\u4e14\u65f6\u95f4\u8fc7\u77ed " + timeDiff + "ms\uff0c\u62d2\u7edd\u505c\u6b62\uff08\u6700\u5c0f\u6301\u7eed\u65f6\u95f4: 2000ms\uff09");
                    return 0;
                }
            } else {
                // 有效私聊信息存在,允许正常停止(挂断场景)
                Logger.info("\ud83d\udd25 \u68c0\u6d4b\u5230\u6709\u6548\u79c1\u804a\u9891\u9053\uff0c\u6267\u884c\u6b63\u5e38\u7684\u6302\u65ad\u6e05\u7406\uff08\u4e0d\u53d7\u65f6\u95f4\u9650\u5236\uff09");
            }
            
            // 音视频资源释放:Android平台跳过enableLocalVideo(false)
            // 改用 muteLocalVideoStream(true) + stopPreview()
            ChannelManager cm = (channelManager != null) ? channelManager : ChannelManager.getInstance();
            if (cm != null && cm.getEngine() != null) {
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udce1 \u505c\u6b62\u89c6\u9891\u63a8\u6d41 - muteLocalVideoStream(true)\u7ed3\u679c: " + 
                           cm.getEngine().muteLocalVideoStream(true));

                // 停止本地预览
                Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa5 \u505c\u6b62\u6444\u50cf\u5934\u9884\u89c8 - stopPreview()\u7ed3\u679c: " + 
                           cm.getEngine().stopPreview());                
                Logger.info("PKV2-FIX: [PrivateChat] \u2705 Android\u5e73\u53f0\u8df3\u8fc7enableLocalVideo(false)\uff0c\u907f\u514dSDK\u72b6\u6001\u5f02\u5e38");
                Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udcdd \u5df2\u901a\u8fc7muteLocalVideoStream(true) + stopPreview()\u6b63\u786e\u91ca\u653e\u8d44\u6e90");
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ChannelManager\u6216RtcEngine\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u6444\u50cf\u5934\u6e05\u7406");
            }
            
            // 清除视频画布，避免残留到后续PK副频道
            clearVideoCanvas2();
            Logger.info("PKV2-I: [PrivateChat] \u2705 \u5df2\u6e05\u9664\u89c6\u9891\u753b\u5e03\uff0c\u907f\u514d\u6b8b\u7559\u5230PK\u526f\u9891\u9053");
            
            // 离开频道
            if (channelManager != null) {
                // Leaving the channel uses only the field. When the field is null, no leave is
                // issued, even if the singleton was used for the mute and preview stop above.
                channelManager.leaveMainChannel();
            }
            
            //  通知PlayerLayoutContainer结束私聊模式
            layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                Logger.info("\ud83d\udd25 \u901a\u77e5PlayerLayoutContainer\u7ed3\u675f\u79c1\u804a\u6a21\u5f0f");
                layoutContainer.endPrivateChat();
            }
            
            //  重置私聊相关状态变量
            privateChatActive = false;
            // Resetting to 0 turns off the 2000 ms debounce for the next stop call, because that
            // check requires lastActionTime > 0.
            lastActionTime = 0;
            
            //  记录私聊结束时间
            frameTimestamp = System.currentTimeMillis();
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u8bb0\u5f55\u79c1\u804a\u7ed3\u675f\u65f6\u95f4: " + frameTimestamp);
            
            cancelDelayedShow();
            
            //  重置awaitingFirstFrame标志
            awaitingFirstFrame = false;
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u79c1\u804a\u5df2\u505c\u6b62\uff0c\u91cd\u7f6e\u7b49\u5f85\u9996\u5e27\u4e8b\u4ef6\u6807\u5fd7");
            
            //  重置小窗显示标志位，确保下次显示不会被阻塞
            layoutPending = false;
            lastShowTimeMillis = 0;
            Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u5df2\u7acb\u5373\u91cd\u7f6e\u5c0f\u7a97\u663e\u793a\u6807\u5fd7\u4f4d\uff08isShowingSmallWindow=false, lastShowSmallWindowTime=0\uff09\uff0c\u786e\u4fdd\u4e0b\u6b21\u901a\u8bdd\u80fd\u6b63\u5e38\u663e\u793a");
            
            // Side placement, preview flags and join flag go back to defaults, so the next call
            // starts from a clean layout.
            localOnRight = false;
            
            //  预览模式状态清理
            fromPreviewMode = false; // 重置预览模式标志
            channelJoinPending = false; // 重置频道加入标志
            
            // 重置预览状态为默认值（视频和音频都开启为默认）
            if (channelManager != null) {
                // Preview video and audio are both restored to on, whatever they were during the
                // call.
                channelManager.setPreviewVideo(true);
                channelManager.setPreviewAudio(true);
                Logger.info("\ud83d\udcf1 \u9884\u89c8\u72b6\u6001\u5df2\u91cd\u7f6e\u4e3a\u9ed8\u8ba4\u503c - \u89c6\u9891: true, \u97f3\u9891: true");
            }

            //重置远程用户摄像头麦克风状态
            remoteCameraOn = true; // 重置远程用户摄像头状态
            remoteMicOn = true; // 重置远程用户麦克风状态
            Logger.info("\ud83d\udcf1 \u8fdc\u7a0b\u7528\u6237\u97f3\u89c6\u9891\u72b6\u6001\u5df2\u91cd\u7f6e\u4e3a\u9ed8\u8ba4\u503c - \u89c6\u9891: true, \u97f3\u9891: true");

            clearPrivateChatUi();
            

            //  重置小窗显示状态,确保下次通话能正常显示小窗
            layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                layoutContainer.resetSmallWindowState();
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5df2\u91cd\u7f6e\u5c0f\u7a97\u663e\u793a\u72b6\u6001\uff0c\u786e\u4fdd\u4e0b\u6b21\u901a\u8bdd\u80fd\u6b63\u5e38\u663e\u793a\u5c0f\u7a97");
            }
            
            resetAvatarAndWindowState();
            
            // 重置画布设置状态，防止下次私聊时无法重新设置画布
            canvasState = CanvasState.NOT_SET;
            lastUpdateTime = 0;
            retryCount = 0;
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5df2\u91cd\u7f6eCanvas\u8bbe\u7f6e\u72b6\u6001\u8ffd\u8e2a\u53d8\u91cf\uff0c\u786e\u4fdd\u7b2c\u4e8c\u6b21\u63a5\u901a\u65f6\u80fd\u6b63\u786e\u8bbe\u7f6eCanvas");

            // 私聊播放模式(7)重置为0，避免加入新房间时遗留私聊状态
             if (p != null && p.getCurrentPlayMode() == 7) {
                 Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 \u91cd\u7f6eplayMode: 7 -> 0\uff0c\u9632\u6b62\u52a0\u5165\u65b0\u623f\u95f4\u65f6\u9057\u7559\u79c1\u804a\u72b6\u6001");
                 p.setPlayMode2(0);
                 
                 //  重置远程视频设置状态，防止新房间使用旧的TextureView
                 p.resetRemoteVideoState();
                 Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 \u91cd\u7f6e\u4e3b\u9891\u9053\u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u72b6\u6001\uff0c\u9632\u6b62\u4f7f\u7528\u65e7TextureView");
             }
            
            //  彻底清理布局容器私聊参数
             layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 \u5f7b\u5e95\u6e05\u7406\u5e03\u5c40\u5bb9\u5668\u79c1\u804a\u53c2\u6570\uff0c\u9632\u6b62\u526f\u9891\u9053\u663e\u793a\u79c1\u804aUI");
                layoutContainer.setPrivateChatLayoutParams(0.0, 0.0, 0.0, 0.0);
                Logger.info("\u2705 \u79c1\u804a\u53c2\u6570\u5df2\u5f7b\u5e95\u6e05\u7406\uff0c\u5e03\u5c40\u5df2\u91cd\u7f6e");
            }

            Logger.info("\u2705 \u79c1\u804a\u7ed3\u675f\u6210\u529f");
            
            // Sent after all layout and state cleanup, so listeners see the chat as inactive only
            // once the UI is already reset.
            sendChatInactive();

            //  强制清理所有状态标志位,确保第二次可以正常接听
            Logger.info("PKV2-FIX: [PrivateChat] \ud83e\uddf9 \u7b2c\u4e8c\u6b21\u63a5\u542c\u4fee\u590d\uff1a\u5f3a\u5236\u6e05\u7406\u6240\u6709\u72b6\u6001\u6807\u5fd7\u4f4d");
            remoteUserJoined = false;
            targetUid = 0;
            canvasState = CanvasState.NOT_SET;
            lastUpdateTime = 0;
            Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u72b6\u6001\u6e05\u7406\u5b8c\u6210\uff0c\u7b2c\u4e8c\u6b21\u63a5\u542c\u5e94\u8be5\u6b63\u5e38");
            Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
            Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + canvasState);

            return 0;
        } catch (Exception e) {
            Logger.error("\u274c \u7ed3\u675f\u79c1\u804a\u5931\u8d25", e);
            // Any exception ends the cleanup part way and returns 1. Fields already reset before
            // the throw stay reset, and the ones after it keep their old values.
            return 1;
        }
    }

    //绑定远程视图
    public final void bindRemoteView(android.view.View view) {
        // Takes the same path as bindLocalView: it restores the sub slot alpha for the given view
        // and does nothing without a manager or sub slot.
        VideoViewManager videoManager = VideoViewManager.getInstance();
        if (videoManager != null) {
            SubSlot subSlot = videoManager.getSubSlot();
            if (subSlot != null) {
                restoreSubSlotAlpha(subSlot, view);
            }
        }
    }

}
