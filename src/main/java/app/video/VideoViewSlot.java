/*
 * Manages one video slot: a container that lazily holds a TextureView for RTC rendering and a
 * FrameLayout for RTMP rendering, shown or hidden through the container's alpha so both views stay
 * laid out. Visibility requests, first-frame signals and the reset methods share hasFirstFrame,
 * pendingVisible and isVisible to decide whether alpha is 0 or 1, with a 500 ms guard after a
 * first frame. setLayoutMode applies layout params and schedules delayed rebinds through
 * PlayerManager and ChannelManager, and "sub_" slots also wait for secondaryChannelReady events. A
 * layout listener on the RTMP view checks its width and queues size fixes and debounced rebinds.
 * View creation and mode switches run on the main looper; calls from other threads are reposted
 * there.
 */
package app.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.privatechat.ChannelManager;
import app.privatechat.EventManager;
import app.privatechat.PlayMode;
import app.privatechat.PlayerManager;

import logging.Logger;

/**
 * 视图槽位
 * 
 * 核心职责：
 * 1. 管理单个视图槽位
 * 2. 处理模式切换
 * 3. 视图复用控制
 * 
 */
public class VideoViewSlot {

    /**
     * Created once in the constructor and never replaced. Both child views are added to it, and
     * its alpha is the single switch that shows or hides the slot's video.
     */
    private final FrameLayout container; // 容器（构造时创建）
    /**
     * Created on first need by ensureTextureView and replaced only by recreateTextureView. cleanup
     * keeps it, so a reused slot renders into the same view and surface.
     */
    private TextureView textureView;     // RTC视频视图（延迟创建）
    /**
     * Created by ensureCloudVideoView in the GONE state, then moved between VISIBLE and INVISIBLE
     * by switchToMode and hideOverlayViews. It is the view handed to PlayerManager for the RTMP
     * rebinds.
     */
    private FrameLayout cloudVideoView;     // RTMP视频视图（延迟创建）
    
    /**
     * Stays NONE until switchToMode runs, and cleanup puts it back to NONE. setVisible2 reads it
     * to decide whether to re-run switchToMode when the slot becomes visible.
     */
    private PlayMode playMode = PlayMode.NONE;                   // 初始为NONE
    /**
     * Changed only by setLayoutMode. The RTMP width checks compare it with FULL_SCREEN, and
     * rebindSecondaryRtmpView only proceeds when it is RIGHT_HALF.
     */
    private LayoutMode layoutMode = LayoutMode.FULL_SCREEN;      // 默认为FULL_SCREEN
    private boolean isVisible;           // 初始不可见
    /**
     * Set to true by the first switchToMode call, including a call with NONE, and back to false by
     * cleanup. While false, setVisible2 changes alpha only and creates no views.
     */
    private boolean isInitialized;       // 标记是否已初始化过模式
    
    // 首帧状态管理
    private boolean hasFirstFrame;       // 是否已收到首帧
    /**
     * True while the slot should appear but the container is held at alpha 0: either it is visible
     * and waiting for a frame, or a frame arrived while the slot was hidden. Each path that raises
     * alpha to 1 clears it.
     */
    private boolean pendingVisible;      // 是否等待首帧后显示
    /**
     * Millisecond timestamp written by onFirstFrameReceived2 and forceMarkFirstFrameReceived, and
     * cleared to 0 by prepareForReuse. With a frame at time t, a reset at t+300 is skipped and a
     * reset at t+600 goes ahead. A frame detected only through onSurfaceTextureUpdated leaves this
     * value untouched, so that path starts no guard.
     */
    private long firstFrameReceivedTime = 0;  // 首帧接收时间（防止过早重置）
    
    // 等待SurfaceReady事件
    private volatile boolean waitingForRtcSurface = false;    // 等待RTC Surface就绪
    private volatile boolean waitingForRtmpSurface = false;   // 等待RTMP FrameLayout就绪
    
    // 记录SurfaceTexture供复用
    private SurfaceTexture savedSurfaceTexture = null;
    
    // rebind：重试计数 + 避免重复rebind
    private int rebindRetryCount = 0;                               // rebind重试计数
    /**
     * Set by setLayoutMode when a sub_ slot enters a half layout in mode 6 or 8 before the
     * secondary target uid is known. onSecondaryParamsReady consumes it once, so one layout change
     * yields at most one event-driven rebind.
     */
    private boolean waittingSecondaryRebind = false;             // 是否等待副频道参数准备完成
    /**
     * Kept so cleanup can pass this same instance to removeListener. It is registered in the
     * constructor, and again by setLayoutMode when a sub_ slot reused after cleanup starts waiting
     * for secondaryChannelReady events.
     */
    private EventManager.EventListener secondaryParamsReadyListener = null;  // 副频道参数准备完成的事件监听器（持有引用防止GC）
    /**
     * Holds the pending runnable of notifyRtmpRebindNeeded, so a newer request can cancel it. It
     * is non-null only between scheduling and running, and cleanup and prepareForReuse remove it
     * from rebindHandler.
     */
    private Runnable rtmpRebindDebounceTask = null;              // RTMP重新绑定防抖任务
    
    private final Context context;
    private final String slotId;
    
    /**
     * Both static handlers post to the main looper and are shared by every slot. removeCallbacks
     * matches both the handler and the exact Runnable, so a task must be removed through the
     * handler that posted it: rtcRebindTask and rtmpRebindTask through mainHandler,
     * rtmpRebindDebounceTask through rebindHandler. The delayed retries of
     * rebindSecondaryRemoteVideo also go through mainHandler.
     */
    private static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Besides the debounced RTMP rebind, this handler carries the reposted first-frame handling
     * and the rebind run after secondaryChannelReady. Those two runnables are not stored anywhere,
     * so nothing can cancel them once posted.
     */
    private static final android.os.Handler rebindHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    public VideoViewSlot(Context context, String slotId) {
        this.context = context;
        this.slotId = slotId;
        
        // 创建容器（只创建一次）
        container = new FrameLayout(context);
        
        // MATCH_PARENT here is replaced by applyLayoutParams on each layout change, which also
        // uses MATCH_PARENT in every case.
        container.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        
        // 初始状态：容器VISIBLE但Alpha=0，保护Surface不被销毁，预加载Native层
        container.setVisibility(View.VISIBLE);
        // Alpha 0 instead of GONE or INVISIBLE keeps the container in layout, so a TextureView
        // added later can get a SurfaceTexture and receive frames before anything is shown.
        container.setAlpha(0.0f);
        
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 创建视图槽位，初始状态: VISIBLE + Alpha=0");
        
        // 副频道注册参数准备完成事件监听
        if (slotId.startsWith("sub_")) {
            // Only slots whose id starts with "sub_" listen for secondaryChannelReady. Main slots
            // never register, and cleanup removes this listener again.
            registerSecondaryParamsReadyListener();
        }
    }
    
    /**
     * 注册副频道参数准备完成事件监听器
     * 当副频道参数准备好后，自动执行rebind操作
     */
    private void registerSecondaryParamsReadyListener() {
        // If EventManager has no instance, nothing is registered and the field stays null.
        // setLayoutMode then tries to register again the next time it has to wait for parameters.
        EventManager eventManager = EventManager.getInstance();
        
        if (eventManager != null) {
            // The lambda ignores the event name and passes only the payload on. It is stored in a
            // field so cleanup can hand this same object to removeListener.
            secondaryParamsReadyListener = (eventName, data) -> {
                onSecondaryParamsReady(data);
            };
            
            eventManager.addListener("secondaryChannelReady", secondaryParamsReadyListener);
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 已注册副频道参数准备完成事件监听");
        }
    }
    
    /**
     * 副频道参数准备完成后的回调
     * 如果之前有rebind被延迟，现在执行
     */
    private void onSecondaryParamsReady(Object data) {
        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 收到副频道参数准备完成事件");
        
        // The flag is cleared before the rebind is posted, so a duplicate event that arrives
        // afterwards finds it false and does nothing.
        if (waittingSecondaryRebind) {
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 参数已就绪，立即执行rebind");
            waittingSecondaryRebind = false;
            // The rebind is posted instead of run inline, so it runs on the main looper even if
            // the event is delivered on another thread.
            rebindHandler.post(this::rebindSecondaryNow);
        } else {
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 无需rebind（可能已经绑定或布局未切换）");
        }
    }
    
    /**
     * 立即执行rebindSecondaryRemoteVideo
     * 由onSecondaryParamsReady()在参数准备好后调用
     */
    private void rebindSecondaryNow() {
        rebindSecondaryRemoteVideo();
    }
    
    /**
     * 重置首帧状态（首帧保护期内跳过）
     */
    public void resetFirstFrameState() {
        // Alpha is read before the guard checks so that both the logs and the skip messages show
        // the value from before any change.
        float alpha = container.getAlpha();
        Logger.warn("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] resetFirstFrameState() 被调用");
        Logger.warn("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - hasFirstFrame(当前): " + hasFirstFrame);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - alpha(当前): " + alpha);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - firstFrameReceivedTime: " + firstFrameReceivedTime);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - 调用栈: " + getCallStack());
        
        // The guard applies only when a timestamp exists. For example, a reset 200 ms after
        // onFirstFrameReceived2 returns here with every flag unchanged, while one 700 ms later
        // clears the flag and hides the container.
        if (hasFirstFrame && firstFrameReceivedTime > 0) {
            long elapsed = System.currentTimeMillis() - firstFrameReceivedTime;
            if (elapsed < 500) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ 首帧保护期内(" + elapsed + "ms < 500ms)，跳过重置！当前alpha=" + alpha);
                return;
            }
        }
        
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🔄 重置首帧状态: hasFirstFrame=" + hasFirstFrame + " -> false, pendingVisible=" + pendingVisible + ", isVisible=" + isVisible + ", alpha=" + alpha);
        // The flag is cleared before the private-chat check. A sub_ slot in mode 7 therefore keeps
        // its alpha but still loses hasFirstFrame, so its next TextureView frame update counts as
        // a first frame again.
        hasFirstFrame = false;
        
        // 私聊模式（playMode=7）的副槽位显示本地视频，保持可见
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null) {
            // Mode 7 is compared against the raw integer that PlayerManager reports. If
            // PlayerManager has no instance, the check is skipped and the alpha reset below goes
            // ahead.
            boolean isPrivateChat = playerManager.getCurrentPlayMode() == 7;
            boolean isSubSlot = slotId != null && slotId.startsWith("sub_");
            if (isPrivateChat && isSubSlot) {
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 私聊模式副槽位（本地视频），跳过alpha重置，保持可见（当前alpha=" + alpha + "）");
                return;
            }
        }
        
        // Only alpha is lowered. isVisible and pendingVisible are left as they are, so a later
        // frame from handleFirstFrame or the surface listener can raise alpha again if the slot is
        // still visible.
        if (container.getAlpha() > 0.0f) {
            container.setAlpha(0.0f);
            Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 同步隐藏容器（alpha=0）防止无视频黑屏");
        }
    }
    
    /**
     * 设置容器Alpha
     */
    public void setContainerAlpha(float alpha) {
        // The container is final and assigned in the constructor, so this method always applies
        // the alpha and does not touch any of the first-frame flags.
        if (container != null) {
            container.setAlpha(alpha);
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ 设置容器Alpha: " + alpha);
        }
    }
    
    /**
     * 设置槽位的Visibility和Alpha
     * 
     * 实现"无视频不显示"机制：
     * 1. 初始保持0Alpha，预加载Surface和Native层
     * 2. 首帧到达后才显示
     */
    public void setVisible2(boolean visible) {
        Logger.warn("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] setVisible(" + visible + ") 被调用");
        Logger.warn("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - hasFirstFrame: " + hasFirstFrame);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - isVisible(当前): " + isVisible);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - alpha(当前): " + container.getAlpha());
        Logger.warn("PKV2-VideoViewSlot", "🚨   - 调用栈: " + getCallStack());
        
        // The early return needs both flags to equal the request. Trace: if the slot is shown with
        // a frame (isVisible true, pendingVisible false), setVisible2(true) falls through and
        // re-runs switchToMode. If it is waiting (both true), setVisible2(true) returns here. If a
        // frame arrived while hidden (isVisible false, pendingVisible true), setVisible2(false)
        // falls through and clears pendingVisible.
        if (this.isVisible == visible && pendingVisible == visible) {
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 可见性未改变(" + visible + ")，跳过处理");
            
            // 可见且已有首帧但alpha<1.0时，强制恢复为1.0
            if (visible && hasFirstFrame) {
                float alpha = container.getAlpha();
                if (alpha < 1.0f) {
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 检测到alpha错误(当前: " + alpha + ")，强制修复为1.0（可见性未变化但已有首帧）");
                    container.setAlpha(1.0f);
                    pendingVisible = false;
                }
            }
            
            return;
        }
        
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 可见性变化: " + this.isVisible + " -> " + visible + ", hasFirstFrame: " + hasFirstFrame);
        // isVisible is updated before alpha changes, because handleFirstFrame and the surface
        // listener read it to decide whether a frame may raise alpha.
        this.isVisible = visible;
        
        // 初始可见但透明，预加载Native层
        if (visible) {
            // The container never leaves VISIBLE in this class. Both branches change alpha only.
            container.setVisibility(View.VISIBLE);
            
            if (hasFirstFrame) {
                // 已有首帧，正常显示
                container.setAlpha(1.0f);
                pendingVisible = false;
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 容器显示: VISIBLE + Alpha=1.0 (已有首帧)");
            } else {
                // 保持Alpha=0，预加载Native层和Surface
                container.setAlpha(0.0f);
                // pendingVisible true marks that the slot is waiting for a frame.
                // handleFirstFrame, onSurfaceTextureUpdated or forceMarkFirstFrameReceived later
                // raise alpha to 1.
                pendingVisible = true;
                Logger.force("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] ❌ 设置 alpha=0！slotId=" + slotId + ", hasFirstFrame=false");
                Logger.force("PKV2-VideoViewSlot", "🚨   - 这可能导致主频道画面消失！");
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] ⏳ 容器准备就绪但保持透明: VISIBLE + Alpha=0 (等待首帧)");
            }
            
            // Views are created here only after switchToMode has run at least once. A slot shown
            // before that gets its alpha state and nothing else.
            if (isInitialized && playMode != PlayMode.NONE) {
                // 已初始化，创建实际视图
                switchToMode(playMode);
            } else if (isInitialized) {
                // 已初始化但模式为NONE，预创建TextureView（用于复用判断）
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 槽位已初始化但模式为NONE，预创建TextureView");
                // With mode NONE only the TextureView is created. cloudVideoView waits until a
                // real mode needs it.
                ensureTextureView();
            }
            
        } else {
            // 隐藏：不设置GONE，保护Surface不被销毁
            container.setVisibility(View.VISIBLE);
            container.setAlpha(0.0f);
            pendingVisible = false;
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 容器隐藏: VISIBLE + Alpha=0（保护Surface）");
        }
    }
    
    /**
     * 首帧到达后调用（由SDK回调触发）
     * 
     * 在主线程直接处理，否则切换到主线程
     */
    public void onFirstFrameReceived2() {
        // onFirstFrameReceived2 can be called from any thread. It always records the frame, then
        // does the alpha work on the main looper.
        Logger.warn("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] onFirstFrameReceived() 被调用");
        Logger.warn("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - hasFirstFrame(当前): " + hasFirstFrame + " -> true");
        Logger.warn("PKV2-VideoViewSlot", "🚨   - alpha(当前): " + container.getAlpha());
        Logger.warn("PKV2-VideoViewSlot", "🚨   - isVisible: " + isVisible);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - pendingVisible: " + pendingVisible);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - 调用栈: " + getCallStack());
        
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 首帧到达，hasFirstFrame(before): " + hasFirstFrame + ", pendingVisible: " + pendingVisible + ", isVisible: " + isVisible);
        
        // The flag and timestamp are written on the calling thread before any repost, so the 500
        // ms guard in the reset methods starts at once, even while handleFirstFrame is still
        // queued.
        hasFirstFrame = true;
        firstFrameReceivedTime = System.currentTimeMillis();  // 记录首帧时间（防止过早重置）
        
        // 首帧保护期：500ms内禁止重置首帧状态
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 首帧保护期开始: 500ms");
        
        // Comparing loopers decides between running inline and queueing. On the main thread the
        // alpha changes are visible before this method returns.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            // 已在主线程，直接处理
            handleFirstFrame();
        } else {
            // 不在主线程，加入队列
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🔄 首帧回调在子线程，切换到主线程执行");
            // Queued through rebindHandler on the main looper. Nothing stores this runnable, so
            // cleanup cannot cancel a first-frame handling that is already queued.
            rebindHandler.post(this::handleFirstFrame);
        }
    }
    
    /**
     * 首帧到达后的处理（主线程）
     */
    private void handleFirstFrame() {
        // handleFirstFrame runs on the main looper. For a visible slot it either raises alpha to 1
        // or defers that for a main slot, and for a hidden slot it only marks the frame as
        // pending.
        Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 首帧处理 - isVisible: " + isVisible + ", currentAlpha: " + container.getAlpha() + ", pendingVisible: " + pendingVisible + ", 槽位类型: " + (slotId.startsWith("sub_") ? "副频道" : "主频道"));
        
        // A hidden slot only records pendingVisible. Because hasFirstFrame is already true, a
        // later setVisible2(true) takes its first-frame branch and sets alpha to 1.
        if (isVisible) {
            float alpha = container.getAlpha();
            if (alpha < 1.0f) {
                PlayerManager playerManager = PlayerManager.getInstance();
                int currentPlayMode = playerManager != null ? playerManager.getCurrentPlayMode() : 0;
                // Missing PlayerManager gives 0 for both values. The deferral below then cannot
                // apply, because it needs a positive uid.
                int targetUid2 = playerManager != null ? playerManager.getDstTargetRemoteUid2() : 0;
                
                // 主频道：副频道已有目标但播放模式仍为0~2时，延迟alpha恢复
                if (targetUid2 > 0 && currentPlayMode >= 0 && currentPlayMode <= 2 && slotId.startsWith("main_")) {
                    // pendingVisible is left true on purpose. The next setVisible2(true) then hits
                    // the early-return repair branch, which raises alpha to 1.
                    pendingVisible = true;
                    Logger.warn("PKV2-VideoViewSlot", "🔧 [PK初始化保护] 首帧到达但延迟alpha恢复 - slotId=" + slotId + ", dstTargetUid=" + targetUid2 + ", playMode=" + currentPlayMode);
                    Logger.warn("PKV2-VideoViewSlot", "🔧   原因：PK房间初始化中，Native布局还是全屏，立即显示会闪全屏");
                    Logger.warn("PKV2-VideoViewSlot", "🔧   方案：保持pendingVisible=true，等forcePKLayout时setVisible触发alpha恢复");
                } else {
                    container.setAlpha(1.0f);
                    pendingVisible = false;
                    Logger.force("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] ✅ 首帧设置 alpha=1.0！slotId=" + slotId);
                    Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🎬✅ 首帧到达，容器恢复可见: Alpha " + alpha + " → 1.0");
                }
            } else if (pendingVisible) {
                pendingVisible = false;
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 首帧到达，容器已显示，清除pendingVisible");
            } else {
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 首帧到达，容器已显示中，无需操作");
            }
            
            // fixTextureViewParentAlpha raises the TextureView's parent, which is the container,
            // to alpha 1. Running it during the deferral would undo the deferral, so it runs only
            // when nothing is pending.
            if (!pendingVisible) {
                fixTextureViewParentAlpha();
            } else {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [PK初始化保护] 首帧延迟中，跳过fixTextureViewParentAlpha");
            }
        } else {
            pendingVisible = true;
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 首帧到达但槽位不可见，设置pendingVisible=true等待显示");
        }
    }
    
    /**
     * 诊断用：获取调用堆栈信息
     */
    private String getCallStack() {
        try {
            // getCallStack builds a short call trace for the diagnostic logs. Its own failures are
            // caught and returned as text, so logging cannot throw.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();
            // 跳过前3个元素（getStackTrace本身、getCallStack、调用它的方法），获取真实调用者
            int start = Math.min(3, stackTrace.length - 1);
            int end = Math.min(start + 5, stackTrace.length);
            for (int i = start; i < end; i++) {
                if (i > start) sb.append(" <- ");
                StackTraceElement elem = stackTrace[i];
                String className = elem.getClassName();
                // 只保留类名最后一部分
                int lastDot = className.lastIndexOf('.');
                // Only the simple class name is kept. A nested or anonymous class keeps its "$"
                // suffix, because that part comes after the last dot.
                if (lastDot != -1) {
                    className = className.substring(lastDot + 1);
                }
                sb.append(className).append(".").append(elem.getMethodName())
                  .append(":").append(elem.getLineNumber());
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure while walking the stack becomes part of the message, so callers always
            // get a string back.
            return "获取调用栈失败: " + e.getMessage();
        }
    }
    
    /**
     * 设置布局模式
     * 
     * 副频道切到半屏时延迟重新绑定副频道渲染；
     * 主频道从全屏切到半屏时延迟重新绑定主频道RTC视频
     */
    public void setLayoutMode(LayoutMode mode) {
        // Setting the mode the slot already has does nothing, so repeated calls neither reapply
        // params nor reschedule rebinds.
        if (layoutMode != mode) {
            LayoutMode oldMode = layoutMode;
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 布局模式变化: " + layoutMode + " -> " + mode);
            
            Logger.info("PKV2-LAYOUT-DEBUG",
                "[VideoViewSlot.setLayoutMode] slot=" + slotId + 
                ", " + oldMode + " → " + mode +
                ", containerSize=" + (container != null ? container.getWidth() + "x" + container.getHeight() : "null"));
            
            // The field is assigned before applyLayoutParams, which reads it, and before the
            // listener checks that compare against FULL_SCREEN.
            layoutMode = mode;
            applyLayoutParams();
            
            // 副频道布局切换后，重新绑定渲染
            if (slotId.startsWith("sub_") && (mode == LayoutMode.LEFT_HALF || mode == LayoutMode.RIGHT_HALF)) {
                PlayerManager playerManager = PlayerManager.getInstance();
                
                Integer playMode = playerManager != null ? playerManager.getCurrentPlayMode() : null;
                // Modes 4 and 5 count as RTMP and everything else as RTC. A missing PlayerManager
                // gives a null playMode, which skips the uid check and goes straight to the
                // delayed rebind.
                boolean isRtmp = playMode != null && (playMode == 4 || playMode == 5);
                String channelType = isRtmp ? "RTMP" : "RTC";
                
                Logger.info("PKV2-VideoViewSlot", 
                    "[" + slotId + "] 副频道布局变化，PlayMode=" + playMode + ", 副频道类型=" + channelType);
                
                // 检查是否需要基于RTC参数状态执行rebind
                if (!isRtmp && playMode != null && (playMode == 6 || playMode == 8)) {
                    // Only modes 6 and 8 check the target uid. A uid of 0 waits for the event. A
                    // negative uid does not wait and goes on to the delay, where
                    // rebindSecondaryRemoteVideo treats any uid of 0 or below as invalid.
                    Integer targetUid = playerManager != null ? playerManager.getDstTargetRemoteUid2() : 0;
                    Logger.info("PKV2-VideoViewSlot", 
                        "[" + slotId + "] 副频道布局变化，检查RTC参数状态 - targetUid=" + targetUid);
                    
                    if (targetUid == 0) {
                        // 参数还没准备好，标记等待事件通知
                        Logger.info("PKV2-VideoViewSlot", 
                            "[" + slotId + "] 🔥 RTC参数未准备，标记等待参数准备完成事件");
                        // The flag makes onSecondaryParamsReady run the rebind. The listener is
                        // registered again if cleanup removed it, which covers a sub_ slot that is
                        // reused after cleanup.
                        waittingSecondaryRebind = true;
                        if (secondaryParamsReadyListener == null) {
                            registerSecondaryParamsReadyListener();
                        }
                        return;  // 参数未就绪时跳过延迟，等待事件通知
                    } else {
                        Logger.info("PKV2-VideoViewSlot", 
                            "[" + slotId + "] ✅ RTC参数已就绪（targetUid=" + targetUid + "），延迟300ms执行rebind");
                    }
                }
                
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 延迟300ms重绑定");
                
                // 取消之前的副频道rebind任务
                if (rtcRebindTask != null) {
                    mainHandler.removeCallbacks(rtcRebindTask);
                    Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 取消之前的副频道rebind任务");
                }
                
                // 保存Runnable引用，防止被GC，且可取消
                rtcRebindTask = new Runnable() {
                    @Override
                    public void run() {
                        Logger.force("PKV2-REBIND", "🔥🔥🔥 [" + slotId + "] 副频道300ms回调执行！线程：" + Thread.currentThread().getName());
                        rtcRebindTask = null;  // 执行完毕，清空引用
                        rebindSecondaryRemoteVideo();
                    }
                };
                
                // The 300 ms delay lets the new layout params take effect before the rebind reads
                // sizes and surfaces.
                mainHandler.postDelayed(rtcRebindTask, 300);
                
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 副频道rebind任务已注册，持有引用防止GC");
            }
            
            // The main-slot rebind needs a frame already shown and a move from FULL_SCREEN to a
            // half layout. Moves between the two halves, or back to full screen, schedule nothing.
            if (slotId.startsWith("main_") && hasFirstFrame && oldMode == LayoutMode.FULL_SCREEN &&
                (mode == LayoutMode.LEFT_HALF || mode == LayoutMode.RIGHT_HALF)) {
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 主频道布局切换到半屏，延迟100ms重新绑定RTC视图");
                
                // 取消之前的任务
                if (rtmpRebindTask != null) {
                    mainHandler.removeCallbacks(rtmpRebindTask);
                    Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 取消之前的主频道rebind任务");
                }
                
                // 保存Runnable引用，防止被GC
                rtmpRebindTask = new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 主频道100ms回调执行");
                        rtmpRebindTask = null;
                        rebindMainRtcVideo();
                    }
                };
                
                mainHandler.postDelayed(rtmpRebindTask, 100);
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 主频道rebind任务已注册，持有引用防止GC");
            }
        }
    }
    
    // rebind任务引用（防止被GC回收）
    private Runnable rtcRebindTask = null;
    /**
     * Both fields hold pending runnables from setLayoutMode so they can be removed. Each runnable
     * clears its own field when it runs, and cleanup removes both from mainHandler.
     */
    private Runnable rtmpRebindTask = null;

    public LayoutMode getCurrentLayoutMode() {
        return layoutMode;
    }
    
    /**
     * 切换模式
     * 
     * 确保TextureView操作在UI线程执行
     * 
     * 设计：
     * - TextureView：只设置Visible，不操作setAlpha（防止Surface销毁）
     * - cloudVideoView：通过FrameLayout管理视图，由播放器SDK控制
     */
    public void switchToMode(PlayMode mode) {
        // 确保在UI线程执行
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            // A call from another thread reposts itself and returns, so the caller sees no state
            // change until the main looper runs the posted call.
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ [JNI-SAFE] switchToMode必须在UI线程执行！当前线程: " + Thread.currentThread().getName());
            runOnUiThread(() -> switchToMode(mode), "switchToMode");
            return;
        }
        
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 切换模式: " + playMode + " -> " + mode);
        // The flag is set even for NONE, so afterwards setVisible2(true) at least creates the
        // TextureView.
        isInitialized = true;
        
        // 模式未改变时，只确保可见性，不重新隐藏视图
        if (this.playMode == mode && mode != PlayMode.NONE) {
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 已经是目标模式，跳过hideAllViews，只确保可见性");
            
            // Alpha is repaired only when the slot is visible and has a frame, which matches the
            // rule used in setVisible2.
            if (isVisible && hasFirstFrame) {
                // 可见且已有首帧时，确保alpha为1.0
                float currentAlpha = container.getAlpha();
                if (currentAlpha < 1.0f) {
                    container.setAlpha(1.0f);
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ switchToMode检测到alpha错误(" + currentAlpha + ")，已修复为1.0（模式未变化但已有首帧）");
                }
            }
            
            // NONE cannot reach this switch because of the condition above. Modes not listed in
            // either group leave both views as they are.
            switch (mode) {
                case SINGLE_RTC:
                case RTC_RTC:
                case RTC_RTMP:
                    ensureTextureView();
                    ensureCloudVideoView();  // 确保cloudVideoView也存在
                    // This method already runs on the main looper, so both ensure calls complete
                    // synchronously and neither view can be null here.
                    if (textureView.getVisibility() != View.VISIBLE) {
                        textureView.setVisibility(View.VISIBLE);
                        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] RTC模式：TextureView设为VISIBLE（无条件）");
                    }
                    // RTC模式下，cloudVideoView不使用，设为INVISIBLE
                    if (cloudVideoView.getVisibility() == View.VISIBLE) {
                        cloudVideoView.setVisibility(View.INVISIBLE);
                        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] RTC模式：cloudVideoView设为INVISIBLE（不使用，无条件）");
                    }
                    break;
                    
                case SINGLE_RTMP:
                case RTMP_RTMP:
                case RTMP_RTC:
                    ensureCloudVideoView();
                    ensureTextureView();  // 确保TextureView也存在
                    if (cloudVideoView.getVisibility() != View.VISIBLE) {
                        cloudVideoView.setVisibility(View.VISIBLE);
                        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] RTMP模式：cloudVideoView设为VISIBLE（无条件）");
                    }
                    
                    // In the RTMP modes the TextureView stays VISIBLE behind or above the RTMP
                    // view, so its surface is not destroyed when the slot switches back to RTC.
                    if (textureView.getVisibility() != View.VISIBLE) {
                        textureView.setVisibility(View.VISIBLE);
                        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] RTMP模式：TextureView保持VISIBLE（保护Surface，无条件）");
                    }
                    break;
            }
            return;
        }
        
        // 模式切换时，隐藏cloudVideoView
        hideOverlayViews();
        
        // 模式为NONE时，不显示任何视图
        if (mode == PlayMode.NONE) {
            // NONE only records the mode. The TextureView stays VISIBLE, and alpha is not touched.
            this.playMode = mode;
            return;
        }
        
        // 根据模式配置视图可见性（只操作内容视图，不操作Alpha）
        switch (mode) {
            case SINGLE_RTC:
            case RTC_RTC:
            case RTC_RTMP:
                ensureTextureView();
                ensureCloudVideoView();  // RTC模式下cloudVideoView也要存在
                // TextureView and cloudVideoView visibility are set unconditionally here, unlike
                // in the unchanged-mode branch, because the previous mode may have left either one
                // in any state.
                textureView.setVisibility(View.VISIBLE);
                // 使用INVISIBLE而不是GONE，以便后续切换到RTMP时能恢复
                cloudVideoView.setVisibility(View.INVISIBLE);
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] RTC模式：TextureView=VISIBLE, cloudVideoView=INVISIBLE（模式改变）");
                break;
                
            case SINGLE_RTMP:
            case RTMP_RTMP:
            case RTMP_RTC:
                ensureCloudVideoView();
                ensureTextureView();  // 确保TextureView也存在
                cloudVideoView.setVisibility(View.VISIBLE);
                
                // 保持TextureView为VISIBLE（保护Surface）
                textureView.setVisibility(View.VISIBLE);
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] RTMP模式：cloudVideoView=VISIBLE, TextureView=VISIBLE（模式改变）");
                break;
        }
        
        // 更新当前模式
        this.playMode = mode;
        
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 模式切换完成，视图已准备");
    }
    
    /**
     * 应用布局参数
     * cloudVideoView已创建时，在容器布局生效后同步其尺寸
     */
    private void applyLayoutParams() {
        // Every case builds MATCH_PARENT params with zero margins, so this method does not itself
        // split the screen. The half layouts differ from FULL_SCREEN only in layoutMode and in the
        // rebinds that setLayoutMode schedules.
        FrameLayout.LayoutParams params;
        
        switch (layoutMode) {
            case LEFT_HALF:
                params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
                params.setMargins(0, 0, 0, 0);
                break;
                
            case RIGHT_HALF:
                params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
                params.setMargins(0, 0, 0, 0);
                break;
                
            case FULL_SCREEN:
            default:
                params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
                break;
        }
        
        // Replacing the params requests a new layout. The container's width and height are
        // therefore not final until that layout pass runs.
        container.setLayoutParams(params);
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 应用布局参数: " + layoutMode + ", 宽=" + params.width + ", 高=" + params.height);
        
        // The resize is posted through the container so relayoutCloudVideoView reads sizes after
        // the new params have been laid out. Before cloudVideoView exists there is nothing to
        // resize.
        if (cloudVideoView != null) {
            // 延迟执行，确保container的layout参数已生效
            container.post(() -> {
                relayoutCloudVideoView();
            });
        }
    }
    

    /**
     * 获取RTMP播放使用的FrameLayout（延迟创建）
     * 
     * 不在UI线程调用时，创建会切换到UI线程执行，此时可能返回null
     */
    public FrameLayout getCloudVideoView() {
        // getCloudVideoView creates the view on first use. Called off the main looper, the
        // creation is only posted, so the first call can return null.
        Logger.info("PKV2-VideoViewSlot", "📍📍📍 [诊断-获取] getCloudVideoView被调用 - slotId: " + slotId);
        Logger.info("PKV2-VideoViewSlot", "📍 调用前状态: " + (cloudVideoView != null ? "存在" : "null"));
        
        ensureCloudVideoView();
        
        Logger.info("PKV2-VideoViewSlot", "📍 ensureCloudVideoView执行完成");
        Logger.info("PKV2-VideoViewSlot", "📍 返回: " + (cloudVideoView != null ? "有效视图" : "null"));
        if (cloudVideoView != null) {
            Logger.info("PKV2-VideoViewSlot", "📍   - visibility: " + cloudVideoView.getVisibility());
            Logger.info("PKV2-VideoViewSlot", "📍   - parent: " + (cloudVideoView.getParent() != null ? "存在" : "null"));
        }
        return cloudVideoView;
    }
    
    /**
     * 获取容器视图
     */
    public FrameLayout getContainer() {
        return container;
    }
    
    public LayoutMode getLayoutMode() {
        return layoutMode;
    }
    
    public String getSlotId() {
        return slotId;
    }
    
    /**
     * 获取TextureView（不存在时先创建）
     */
    public TextureView getTextureView() {
        // getTextureView has the same threading rule: off the main looper the first call may
        // return null while the creation is queued.
        ensureTextureView();
        return textureView;
    }
    
    public boolean hasFirstFrame() {
        return hasFirstFrame;
    }
    
    public boolean isVisible() {
        return isVisible;
    }
    
    /**
     * 清理槽位资源，支持视图复用
     * 
     * 重置状态和模式，但保留TextureView与cloudVideoView引用，允许快速复用
     */
    public void cleanup() {
        // Resets mode and first-frame state but keeps both views. isVisible, layoutMode and container
        // alpha are left as they are.
        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] === 开始清理资源 ===");
        
        // 记录清理前的 SurfaceTexture 状态，用于调试
        if (savedSurfaceTexture != null) {
            try {
                // The saved SurfaceTexture is only inspected and logged here. It is neither
                // released nor cleared, so the surface listener still compares new surfaces
                // against it.
                boolean wasReleased = savedSurfaceTexture.isReleased();
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 cleanup时 savedSurfaceTexture 状态: " + 
                    (wasReleased ? "已释放" : "有效") + " (hashCode: " + Integer.toHexString(savedSurfaceTexture.hashCode()) + ")");
                
                if (wasReleased) {
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 发现保存的 SurfaceTexture 已被释放（可能被系统或其他组件释放）");
                }
            } catch (Exception e) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 检查 savedSurfaceTexture 状态异常: " + e.getMessage());
            }
        } else {
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 savedSurfaceTexture 为 null");
        }

        // 取消待执行的rebind任务
        if (rtcRebindTask != null) {
            // rtcRebindTask and rtmpRebindTask were posted on mainHandler and must be removed
            // there. The debounce task was posted on rebindHandler and is removed there.
            mainHandler.removeCallbacks(rtcRebindTask);
            rtcRebindTask = null;
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🧹 清理pending副频道rebind任务");
        }

        if (rtmpRebindTask != null) {
            mainHandler.removeCallbacks(rtmpRebindTask);
            rtmpRebindTask = null;
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🧹 清理pending主频道rebind任务");
        }

        if (rtmpRebindDebounceTask != null) {
            rebindHandler.removeCallbacks(rtmpRebindDebounceTask);
            rtmpRebindDebounceTask = null;
        }

        // Hiding the RTMP view here means a reused slot shows nothing from the previous RTMP
        // binding until switchToMode runs again.
        hideOverlayViews();
        
        // 重置首帧状态
        hasFirstFrame = false;
        // firstFrameReceivedTime is not cleared here. It is not consulted while hasFirstFrame is
        // false, and the next first frame writes it again.
        pendingVisible = false;
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 首帧状态已重置");

        // TextureView：不释放、不置空，保留SurfaceTexture以支持快速复用
        if (textureView != null) {
            // Only logs. The TextureView and its surface are kept on purpose so the next binding
            // can reuse them.
            try {
                if (textureView.getSurfaceTexture() != null) {
                    Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] TextureView SurfaceTexture 存在，跳过释放以支持复用");
                }
            } catch (Exception e) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 清理 TextureView 时发生异常: " + e.getMessage());
            }
        }
        
        // cloudVideoView：不置空，由播放器管理
        if (cloudVideoView != null) {
            try {
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] FrameLayout 存在，由播放器管理清理");
            } catch (Exception e) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 清理 FrameLayout 时发生异常: " + e.getMessage());
            }
        }
        
        // 重置状态（清理模式，但保留视图以支持复用）
        playMode = PlayMode.NONE;
        // After this, setVisible2(true) creates no views until switchToMode runs again.
        isInitialized = false;
        
        // 清理副频道参数准备完成事件监听器
        if (slotId.startsWith("sub_") && secondaryParamsReadyListener != null) {
            EventManager eventManager = EventManager.getInstance();
            if (eventManager != null) {
                eventManager.removeListener("secondaryChannelReady", secondaryParamsReadyListener);
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 已取消副频道参数准备完成事件监听");
            }
            // Clearing the reference lets setLayoutMode see that it has to register a fresh
            // listener if this sub_ slot is reused.
            secondaryParamsReadyListener = null;
        }
        
        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] === 资源清理完成 ===");
    }

    /**
     * 隐藏cloudVideoView
     * 保持TextureView为VISIBLE（防止Surface被销毁）
     */
    private void hideOverlayViews() {
        // The TextureView is never hidden here. Only cloudVideoView becomes INVISIBLE.
        if (textureView != null) {
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 保持TextureView为VISIBLE（保护Surface）");
        }
        
        if (cloudVideoView != null) {
            cloudVideoView.setVisibility(View.INVISIBLE);
        }
    }

    
    /**
     * 确保TextureView已创建（延迟加载）
     * 可见性由 setVisible() 统一管理，这里只负责创建
     */
    private void ensureTextureView() {
        // 确保在UI线程执行
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            // Off the main looper the creation is posted and this call returns at once. Callers
            // such as getTextureView may then still see null.
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ [JNI-SAFE] ensureTextureView必须在UI线程执行！当前线程: " + Thread.currentThread().getName());
            runOnUiThread(() -> ensureTextureView(), "ensureTextureView");
            return;
        }
        
        // The null check makes creation happen once. recreateTextureView clears the field first to
        // force a new view.
        if (textureView == null) {
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 创建TextureView");
            
            textureView = new TextureView(context);
            textureView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ));
            
            // 立即设置为VISIBLE，初始alpha=0由父容器控制
            textureView.setVisibility(View.VISIBLE);
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] TextureView创建并设置为VISIBLE");
            
            // The listener keeps a reference to this slot. It records surfaces and treats the
            // first frame update as the first frame.
            textureView.setSurfaceTextureListener(new SurfaceListener(this));
            
            // Children of a FrameLayout draw in the order they were added. If the TextureView is
            // created first, a later cloudVideoView draws above it, and the other way round.
            container.addView(textureView);
        }
    }
    
    /**
     * SurfaceTextureListener 实现类
     * 用于处理 Surface 的创建、销毁和复用
     */
    private static class SurfaceListener implements TextureView.SurfaceTextureListener {
        /**
         * The listener reads and writes the slot's private fields directly. Its callbacks come
         * from the TextureView on the UI thread.
         */
        private final VideoViewSlot slot;
        
        SurfaceListener(VideoViewSlot slot) {
            this.slot = slot;
        }
        
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            String slotId = slot.slotId;
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] onSurfaceTextureAvailable() - SurfaceTexture 可用 (width=" + width + ", height=" + height + ")");
            
            // 记录 SurfaceTexture（仅用于记录，不释放）
            if (slot.savedSurfaceTexture == null) {
                slot.savedSurfaceTexture = surface;
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 保存 SurfaceTexture 供复用");
            } else if (slot.savedSurfaceTexture != surface) {
                // SurfaceTexture 变化 - 更新引用
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 复用 SurfaceTexture");
                // The old SurfaceTexture is released before it is replaced. This is how the
                // surface left behind by recreateTextureView gets freed once the new view's
                // surface appears.
                slot.savedSurfaceTexture.release();
                slot.savedSurfaceTexture = surface;
            }
        }
        
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            String slotId = slot.slotId;
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] onSurfaceTextureSizeChanged() - Size: " + width + "x" + height);
        }
        
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            String slotId = slot.slotId;
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] onSurfaceTextureDestroyed() - SurfaceTexture 即将销毁");
            
            PlayerManager playerManager = PlayerManager.getInstance();
            
            // 正在播放时返回false，保留SurfaceTexture
            if (playerManager != null && playerManager.isMainRtmpPlaying()) {
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 正在播放中，保留 SurfaceTexture 供复用（避免白屏）");
                return false;
            }
            
            // 返回 true 表示由系统释放 SurfaceTexture
            return true;
        }
        
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // 只处理第一帧（避免重复回调）
            if (!slot.hasFirstFrame) {
                slot.hasFirstFrame = true;
                Logger.debug("PKV2-VideoViewSlot", "[" + slot.slotId + "] 🎬 首帧到达，hasFirstFrame(before): " + slot.hasFirstFrame);
                
                // The visible branch raises alpha to 1 and clears pendingVisible. The hidden
                // branch leaves alpha at 0 and sets pendingVisible, so the next setVisible2(true)
                // shows the frame.
                if (slot.isVisible) {
                    slot.container.setAlpha(1.0f);
                    slot.pendingVisible = false;
                    Logger.debug("PKV2-VideoViewSlot", "[" + slot.slotId + "] 🎬✅ 首帧到达，容器恢复可见: Alpha 0.0 → 1.0");
                } else {
                    slot.pendingVisible = true;
                    Logger.debug("PKV2-VideoViewSlot", "[" + slot.slotId + "] 🎬 首帧到达但槽位不可见，设置pendingVisible=true");
                }
            }
        }
    }

    /**
     * 确保cloudVideoView已创建（延迟加载）
     * 可见性由 switchToMode() 和播放器SDK管理
     */
    private void ensureCloudVideoView() {
        // 确保在UI线程执行
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            // ensureCloudVideoView follows the same threading rule: off the main looper it only
            // posts the creation, and the field stays null until that runs.
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ [JNI-SAFE] ensureCloudVideoView必须在UI线程执行！当前线程: " + Thread.currentThread().getName());
            runOnUiThread(() -> ensureCloudVideoView(), "ensureCloudVideoView");
            return;
        }
        
        Logger.info("PKV2-VideoViewSlot", "📍📍📍 [诊断-创建] ensureCloudVideoView被调用 - slotId: " + slotId);
        Logger.info("PKV2-VideoViewSlot", "📍 cloudVideoView当前状态: " + (cloudVideoView != null ? "已存在" : "null"));
        
        // Created once. Later calls only log that the view already exists, and cleanup does not
        // clear the field.
        if (cloudVideoView == null) {
            Logger.info("PKV2-VideoViewSlot", "📍 开始创建FrameLayout...");
            // 创建FrameLayout视图供播放器SDK绑定
            cloudVideoView = new FrameLayout(context);
            cloudVideoView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ));
            
            // 添加到容器中，作为RTMP播放的容器
            container.addView(cloudVideoView);
            
            // 初始状态：隐藏
            cloudVideoView.setVisibility(View.GONE);
            
            // 添加布局变化监听器，用于检测异常的宽度
            cloudVideoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                          int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Every layout pass of cloudVideoView recomputes its size and checks it
                    // against two width rules. Any fixing and rebinding is done only through
                    // delayed tasks.
                    int width = right - left;
                    int height = bottom - top;
                    int oldWidth = oldRight - oldLeft;
                    
                    Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🆕🆕🆕 [v2025-01-15-v4] CloudVideoView布局变化 - 宽: " + width + ", 高: " + height + ", 旧宽: " + oldWidth + ", 旧高: " + (oldBottom - oldTop));
                    
                    // A zero width or height, for example while the view is GONE, skips all
                    // checks.
                    if (width > 0 && height > 0) {
                        int expectedBad471 = height / 2;
                        // expectedBad471 and diff471 only feed the log line. The actual decision
                        // comes from isHalfScreenWidth with a threshold of 15.
                        int diff471 = Math.abs(width - expectedBad471);
                        
                        // 检测1：471bug（width约等于height/2）
                        boolean is471Bug = isHalfScreenWidth(width, height, 15);
                        
                        // 屏幕短边及其一半
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        // The screen's shorter side is used as the full-width reference. For a
                        // 1080 by 2340 display this gives 1080, and expectedNormalWidth is 540.
                        int shorterScreenDimension = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                        int expectedNormalWidth = shorterScreenDimension / 2;  // 短边的一半
                        
                        // With the 1080 example, a width of 545 gives diffFromHalf 5. An old width
                        // of 1075 is within 50 of 1080, so isFullScreenToHalf is true.
                        int diffFromHalf = width - expectedNormalWidth;
                        int diffFromExpectedNormal = Math.abs(diffFromHalf);
                        
                        // 旧宽接近屏幕短边且现在接近半屏：从全屏切换到半屏
                        boolean isFullScreenToHalf = oldWidth > 0 && Math.abs(oldWidth - shorterScreenDimension) < 50 
                                && Math.abs(diffFromHalf) < 50;
                        
                        // Any failure or a missing PlayerManager counts as mode 0. Mode 0 is
                        // outside the valid set below, so no fix or rebind is scheduled.
                        int actualPlayMode;
                        try {
                            PlayerManager playerManager = PlayerManager.getInstance();
                            if (playerManager != null) {
                                actualPlayMode = playerManager.getCurrentPlayMode();
                            } else {
                                actualPlayMode = 0;
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] 获取播放模式失败", e);
                            actualPlayMode = 0;
                        }
                        boolean isActuallyPKMode = PlayMode.isPkMode(actualPlayMode);
                        
                        // PK半屏残留：全屏布局、非PK模式，宽度却接近半屏
                        boolean isPKResidue = diffFromExpectedNormal < 20 && 
                                            layoutMode == LayoutMode.FULL_SCREEN && !isActuallyPKMode;
                        
                        // 只在播放模式2/4/5/6下执行检测与修复
                        boolean isPlayModeValid = actualPlayMode == 2 || actualPlayMode == 4 
                                || actualPlayMode == 5 || actualPlayMode == 6;
                        
                        Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 [异常宽度检测] width=" + width + ", height=" + height + 
                                ", expectedBad471=" + expectedBad471 + ", diff471=" + diff471 + ", is471Bug=" + is471Bug +
                                ", screenWidth=" + shorterScreenDimension + ", halfScreen=" + expectedNormalWidth + ", diffHalfScreen=" + diffFromExpectedNormal +
                                ", isPKResidue=" + isPKResidue + ", isActuallyPKMode=" + isActuallyPKMode +
                                ", layoutMode=" + layoutMode + ", slotMode=" + playMode + ", actualPlayMode=" + actualPlayMode);
                        
                        // Either rule may mark the view for fixing, but both fixes below also
                        // require the current mode to be 2, 4, 5 or 6.
                        boolean needsFix = is471Bug || isPKResidue;
                        
                        // ===== 1. 全屏→PK半屏检测 =====
                        if (isFullScreenToHalf && isPlayModeValid && isActuallyPKMode) {
                            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 [全屏→PK半屏] 检测到尺寸从全屏切换到PK半屏！" +
                                "oldWidth=" + oldWidth + " → newWidth=" + width + ", playMode=" + actualPlayMode);
                            
                            // Full-to-half shrinks schedule a rebind unless this is a main_ slot
                            // with main RTMP playback running, which is left alone.
                            PlayerManager pMgr = PlayerManager.getInstance();
                            boolean isRtmpPlaying = pMgr != null && pMgr.isMainRtmpPlaying();
                            
                            if (slotId.startsWith("main_") && isRtmpPlaying) {
                                // 主频道RTMP正在播放，跳过rebind
                                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] PKV2-FIX: 🛡️ [全屏→PK半屏] 主频道RTMP正在播放，跳过rebind避免画面消失");
                                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] PKV2-FIX:   - 智能升级场景下主播放器保持连续播放");
                                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] PKV2-FIX:   - SDK会自动处理尺寸变化的渲染适配");
                            } else {
                                // 延迟触发RTMP视图重新绑定，让SDK感知尺寸变化
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This runs 100 ms after the layout change and only
                                        // requests the debounced rebind, so the actual rebind
                                        // happens about 400 ms after the layout pass.
                                        Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [全屏→PK半屏] 触发RTMP重新绑定...");
                                        notifyRtmpRebindNeeded();
                                    }
                                }, 100);
                            }
                        }
                        
                        // ===== 2. 异常宽度修复（471bug + PK半屏残留）=====
                        if (needsFix && isPlayModeValid) {
                            // When both rules match, the log names the first one.
                            String bugName = is471Bug ? "471bug" : "PK半屏残留";
                            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 [" + bugName + "修复] 检测到CloudVideoView异常尺寸！" +
                                "width=" + width + ", expectedNormal=" + shorterScreenDimension + ", layoutMode=" + layoutMode);
                            // 延迟修复，确保当前layout操作完成后再进行
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After 200 ms the view is measured again and the mode is read
                                    // again, so a size that has settled, or a switch into PK mode,
                                    // cancels the fix.
                                    if (cloudVideoView != null) {
                                        int actualWidth = cloudVideoView.getWidth();
                                        int actualHeight = cloudVideoView.getHeight();
                                        
                                        // 修复前再检测一次是否仍为异常状态
                                        int currentPlayMode;
                                        try {
                                            PlayerManager playerManager = PlayerManager.getInstance();
                                            if (playerManager != null) {
                                                currentPlayMode = playerManager.getCurrentPlayMode();
                                            } else {
                                                currentPlayMode = 0;
                                            }
                                        } catch (Exception e) {
                                            currentPlayMode = 0;
                                        }
                                        boolean isPkNow = PlayMode.isPkMode(currentPlayMode);
                                        
                                        // 检测1：471bug检测
                                        boolean isStillBugged = isHalfScreenWidth(actualWidth, actualHeight, 15);
                                        
                                        // 检测2：PK半屏残留检测
                                        boolean isStillAbnormal = Math.abs(actualWidth - expectedNormalWidth) < 20 && 
                                                                 layoutMode == LayoutMode.FULL_SCREEN && !isPkNow;
                                        
                                        // The fix pins cloudVideoView to the container's current
                                        // pixel size and then requests a debounced RTMP rebind so
                                        // the player redraws at that size.
                                        if (isStillBugged || isStillAbnormal) {
                                            String resetBugName = isStillBugged ? "471bug" : "PK半屏残留";
                                            Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [" + resetBugName + "修复] 尺寸仍异常(width=" + actualWidth + ", expectedFull=" + shorterScreenDimension + ")，触发视图修复...");
                                            fixCloudVideoViewSize();
                                            notifyRtmpRebindNeeded();
                                        } else {
                                            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] ✅ [异常宽度修复] 尺寸已恢复正常或PK模式半屏正常: " + actualWidth + "x" + actualHeight + ", isPK=" + isPkNow);
                                        }
                                    }
                                }
                            }, 200);
                        }
                    }
                }
            });
            
            // These logs run only on the creation path. Reuse takes the else branch.
            Logger.info("PKV2-VideoViewSlot", "📍 ✅ FrameLayout创建完成");
            Logger.info("PKV2-VideoViewSlot", "📍   - 已添加到容器");
            Logger.info("PKV2-VideoViewSlot", "📍   - 容器子视图数: " + container.getChildCount());
            Logger.info("PKV2-VideoViewSlot", "📍   - visibility: GONE" + "(初始状态)");
        } else {
            Logger.info("PKV2-VideoViewSlot", "📍 cloudVideoView已存在，复用现有视图");
        }
    }
    
    /**
     * 按容器最新尺寸重新布局CloudVideoView
     */
    private void relayoutCloudVideoView() {
        // relayoutCloudVideoView is called from the task applyLayoutParams posts. It copies the
        // container's laid-out size onto cloudVideoView.
        if (cloudVideoView != null && container != null) {
            // 获取container的最新尺寸
            int newWidth = container.getWidth();
            int newHeight = container.getHeight();
            
            // Before the container has been laid out, its size is 0 and the RTMP view keeps its
            // previous params.
            if (newWidth > 0 && newHeight > 0) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    newWidth,
                    newHeight
                );
                // Fixed pixel params replace MATCH_PARENT. From here on the RTMP view follows
                // container size changes only when this method or fixCloudVideoViewSize runs
                // again.
                cloudVideoView.setLayoutParams(params);
                
                // 触发重新布局
                cloudVideoView.requestLayout();
                cloudVideoView.invalidate();
                
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [布局修复] 强制更新 CloudVideoView 尺寸: " + newWidth + "x" + newHeight);
            }
        }
    }
    
    /**
     * 确保TextureView的父容器及cloudVideoView（含子视图）的alpha为1.0
     */
    private void fixTextureViewParentAlpha() {
        // TextureView 的父容器 alpha
        if (textureView != null && textureView.getParent() instanceof ViewGroup) {
            // While the TextureView is attached to the container, its parent is the container, so
            // this raises the slot's own alpha to 1. handleFirstFrame therefore skips it while a
            // deferral is pending.
            ViewGroup parent = (ViewGroup) textureView.getParent();
            if (parent != null && parent.getAlpha() < 1.0f) {
                float originalAlpha = parent.getAlpha();
                parent.setAlpha(1.0f);
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 修复TextureView parent alpha: " + originalAlpha + " → 1.0");
            }
        }
        
        // RTMP播放使用的FrameLayout及其子视图
        if (cloudVideoView != null) {
            // The whole RTMP view tree is raised to alpha 1, including any views a player may have
            // added inside it.
            restoreChildAlpha(cloudVideoView);
        }
    }
    
    /**
     * 递归恢复View及所有子View的alpha为1.0
     * @param view 要检查的View
     */
    private void restoreChildAlpha(View view) {
        // restoreChildAlpha walks depth-first and raises every view with alpha below 1. Views
        // whose alpha is already 1 are left untouched but their children are still visited.
        if (view == null) {
            return;
        }
        
        if (view.getAlpha() < 1.0f) {
            float originalAlpha = view.getAlpha();
            view.setAlpha(1.0f);
            Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 修复子视图alpha: " + view.getClass().getSimpleName() + " " + originalAlpha + " → 1.0");
        }
        
        // 递归检查所有子View
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                restoreChildAlpha(childView);
            }
        }
    }
    
    /**
     * 在UI线程中安全执行代码
     * 
     * 已在UI线程时直接执行，否则post到主线程；异常只记录日志
     */
    private void runOnUiThread(Runnable action, String actionName) {
        // Every shown caller reaches runOnUiThread only after finding itself off the main looper,
        // so those calls always take the posting branch. Exceptions thrown by the action are
        // logged and not rethrown.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            // 已在UI线程，直接执行
            try {
                action.run();
            } catch (Exception e) {
                Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] ❌ [JNI-SAFE] " + actionName + " 执行异常: ", e);
            }
        } else {
            // 不在UI线程，使用Handler排队
            Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ [JNI-SAFE] " + actionName + " 从非UI线程调用，强制切换到UI线程。当前线程: " + Thread.currentThread().getName());
            
            // A fresh Handler on the main looper is used for each call, so these posted actions
            // cannot be removed through mainHandler or rebindHandler.
            android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            uiHandler.post(() -> {
                try {
                    action.run();
                } catch (Exception e) {
                    Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] ❌ [JNI-SAFE] " + actionName + " (UI线程)执行异常: ", e);
                }
            });
        }
    }
    
    /**
     * 强制修复CloudVideoView尺寸（宽度471bug）
     * 使CloudVideoView的LayoutParams与父容器一致
     */
    private void fixCloudVideoViewSize() {
        // fixCloudVideoViewSize requests a relayout and then, if the container has a size, pins
        // cloudVideoView to that size in pixels.
        Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [宽度471修复] fixCloudVideoViewSize 开始");
        if (cloudVideoView == null) {
            Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ cloudVideoView 为空，跳过修复");
            return;
        }
        
        // 强制触发relayout
        cloudVideoView.requestLayout();
        cloudVideoView.invalidate();
        
        // 记录当前父容器的尺寸，用于诊断
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 父容器尺寸: " + containerWidth + "x" + containerHeight);
        
        // With a container that has not been laid out yet, only the relayout request above takes
        // effect.
        if (containerWidth > 0 && containerHeight > 0) {
            android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                containerWidth,
                containerHeight
            );
            cloudVideoView.setLayoutParams(params);
            Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 已设置CloudVideoView尺寸为: " + containerWidth + "x" + containerHeight);
        }
    }
    
    /**
     * 强制重置首帧状态并将alpha置0
     * 主频道首帧保护期内、副频道PK/私聊/预览模式正在显示时跳过alpha重置
     */
    public void forceResetFirstFrameStateWithAlpha() {
        // Unlike resetFirstFrameState, this method marks the slot as waiting (pendingVisible true)
        // and hides it only if it is currently visible.
        float alpha = container.getAlpha();
        Logger.warn("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] forceResetFirstFrameStateWithAlpha() 被调用");
        Logger.warn("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - hasFirstFrame(当前): " + hasFirstFrame);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - alpha(当前): " + alpha);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - isVisible: " + isVisible);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - firstFrameReceivedTime: " + firstFrameReceivedTime);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - 调用栈: " + getCallStack());
        
        // The 500 ms guard applies only to main_ slots here. A sub_ slot inside the window is
        // handled by the mode checks below.
        if (slotId.startsWith("main_") && hasFirstFrame && firstFrameReceivedTime > 0) {
            long elapsed = System.currentTimeMillis() - firstFrameReceivedTime;
            if (elapsed < 500) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️🛡️ forceReset首帧保护期内(" + elapsed + "ms < 500ms)，跳过重置！当前alpha=" + alpha);
                return;
            }
        }
        
        if (slotId.startsWith("sub_")) {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                int currentPlayMode = playerManager.getCurrentPlayMode();
                // For a sub_ slot that is showing (visible, alpha 1), both flags are cleared but
                // alpha is kept. The next TextureView frame update then sets hasFirstFrame again
                // without changing what is on screen.
                if (PlayMode.isRtcCapable(currentPlayMode) && hasFirstFrame && isVisible && alpha >= 1.0f) {
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ PK模式保护：副频道正在显示，跳过alpha重置");
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ PlayMode=" + currentPlayMode + ", alpha=" + alpha + " (保持不变)");
                    hasFirstFrame = false;
                    pendingVisible = false;
                    return;
                }
                // The private or preview protection does not require hasFirstFrame, so it also
                // keeps a sub_ slot that was made visible by forceMarkFirstFrameReceived or by an
                // alpha set from outside.
                if (PlayMode.isPrivateOrPreview(currentPlayMode) && isVisible && alpha >= 1.0f) {
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ 私聊/预览模式保护：副频道正在显示，跳过alpha重置");
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ PlayMode=" + currentPlayMode + ", alpha=" + alpha + " (保持不变)");
                    hasFirstFrame = false;
                    pendingVisible = false;
                    return;
                }
            }
        }
        
        Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🔄🔄 强制重置首帧状态+Alpha: hasFirstFrame=" + hasFirstFrame + " -> false, alpha=" + alpha + " -> 0.0");
        // pendingVisible is set even when the slot is hidden, so a later setVisible2(false) falls
        // through instead of returning early, and then clears it.
        hasFirstFrame = false;
        pendingVisible = true;
        if (isVisible && alpha > 0.0f) {
            container.setAlpha(0.0f);
            Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 已将alpha重置为0，等待新的首帧到达");
        }
    }
    
    /**
     * 智能升级场景：强制将首帧状态设为已接收
     */
    public void forceMarkFirstFrameReceived() {
        // forceMarkFirstFrameReceived marks a frame without one having arrived. It starts the 500
        // ms guard and shows the slot at once if it is visible.
        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 [智能升级] 强制设置首帧状态为已接收");
        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥   - 当前hasFirstFrame: " + hasFirstFrame + " -> true");
        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥   - 当前alpha: " + container.getAlpha());
        hasFirstFrame = true;
        pendingVisible = false;
        firstFrameReceivedTime = System.currentTimeMillis();
        // A hidden slot keeps alpha 0 with pendingVisible false. The next setVisible2(true) finds
        // hasFirstFrame true and raises alpha to 1.
        if (isVisible && container.getAlpha() < 1.0f) {
            container.setAlpha(1.0f);
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥   - 同时恢复alpha: " + container.getAlpha() + " -> 1.0");
        }
        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 [智能升级] 首帧状态强制设置完成");
    }
    
    /**
     * 强制设置CloudVideoView尺寸
     */
    public void forceUpdateCloudVideoViewSize(int width, int height) {
        // Sizes of 0 or below, or a missing cloudVideoView, leave everything unchanged.
        if (cloudVideoView != null && width > 0 && height > 0) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            cloudVideoView.setLayoutParams(params);
            cloudVideoView.requestLayout();
            cloudVideoView.invalidate();
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 强制更新CloudVideoView尺寸: " + width + "x" + height);
        }
    }
    
    /**
     * 复用前准备：未收到首帧时隐藏容器并重置首帧状态
     */
    public void prepareForReuse() {
        // prepareForReuse hides the slot and clears the frame state before a new binding, unless a
        // frame has already been recorded.
        float alpha = container.getAlpha();
        Logger.warn("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] prepareForReuse() 被调用");
        Logger.warn("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - hasFirstFrame(当前): " + hasFirstFrame);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - alpha(当前): " + alpha);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - isVisible: " + isVisible);
        Logger.warn("PKV2-VideoViewSlot", "🚨   - 调用栈: " + getCallStack());
        
        // With a recorded frame, the whole method is skipped, including cancelling any pending
        // debounced RTMP rebind.
        if (hasFirstFrame) {
            Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ prepareForReuse: hasFirstFrame=true，跳过重置（与iOS同步的竞态保护）");
            return;
        }
        
        if (rtmpRebindDebounceTask != null) {
            rebindHandler.removeCallbacks(rtmpRebindDebounceTask);
            rtmpRebindDebounceTask = null;
            Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 prepareForReuse: 已取消待执行的RTMP rebind任务");
        }
        
        // Alpha is lowered regardless of isVisible, and pendingVisible keeps its value. A slot
        // waiting from setVisible2 stays waiting, and the next frame shows it.
        container.setAlpha(0.0f);
        Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 prepareForReuse: 已隐藏 Native 层（alpha=0）等待首帧");
        
        hasFirstFrame = false;
        firstFrameReceivedTime = 0;
        // Resetting the retry counter gives the next rebindSecondaryRemoteVideo its full three
        // delayed retries.
        rebindRetryCount = 0;
        Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔄 prepareForReuse: 已重置首帧状态");
    }
    
    /**
     * 布局模式枚举
     */
    public enum LayoutMode {
        /**
         * 默认：全屏
         */
        FULL_SCREEN,
        
        /**
         * 左半屏
         */
        LEFT_HALF,
        
        /**
         * 右半屏
         */
        RIGHT_HALF
    }
    
    /**
     * 检查宽度是否为471bug的半屏异常
     * @param width 当前宽度
     * @param height 当前高度
     * @param threshold 差异阈值（像素）
     * @return 宽度约等于高度的一半，且容器宽度未知或宽度明显小于容器宽度时返回true
     */
    private boolean isHalfScreenWidth(int width, int height, int threshold) {
        // The width must lie within threshold of half the height. For height 2000, half is 1000,
        // and width 1010 passes with a difference of 10.
        int halfHeight = height / 2;
        int diff = Math.abs(width - halfHeight);
        
        if (diff >= threshold) {
            return false;
        }
        
        int containerWidth = container.getWidth();
        // With the 1010 example and a container 2000 wide, 1010 is less than 1985, so the result
        // is true. A container not yet laid out (width 0) also gives true.
        return containerWidth <= 0 || width < containerWidth - threshold;
    }
    
    /**
     * 通知PlayerManager Surface已就绪，需要绑定Surface
     */
    private void notifyPlayerChannel() {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                // This check uses the prefix "main" without the underscore that the other checks
                // in this class use.
                boolean isMainChannel = slotId.startsWith("main");
                playerManager.onSurfaceReady(isMainChannel, slotId);
            }
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewSlot", 
                "[" + slotId + "] 通知PlayerManager失败", e);
        }
    }
    
    /**
     * 通知PlayerManager RTMP rebind
     * 
     * 防抖机制：300ms内只触发最后一次rebind
     */
    private void notifyRtmpRebindNeeded() {
        // notifyRtmpRebindNeeded debounces requests through rebindHandler. Requests at 0 and 100
        // ms leave one task, which runs at 400 ms.
        Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [rebind防抖] notifyRtmpRebindNeeded 请求");
        
        // 防抖：取消之前的rebind任务
        if (rtmpRebindDebounceTask != null) {
            rebindHandler.removeCallbacks(rtmpRebindDebounceTask);
            Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [rebind防抖] 取消前一个rebind任务，重新安排");
        }
        
        // 保存Runnable引用，防止被GC
        rtmpRebindDebounceTask = new Runnable() {
            @Override
            public void run() {
                // The field is cleared first, so a request that arrives during or after the run
                // schedules a fresh task instead of cancelling this one.
                rtmpRebindDebounceTask = null;  // 执行时清空引用
                
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager == null) {
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ PlayerManager 为空，跳过RTMP重新绑定");
                    return;
                }
                
                // 判断是否是主频道
                boolean isMainChannel = slotId.startsWith("main_");
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [rebind防抖] 执行RTMP重新绑定 - isMainChannel: " + isMainChannel);
                
                try {
                    playerManager.triggerRtmpRebindView(isMainChannel);
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ✅ RTMP重新绑定已触发");
                } catch (Exception e) {
                    Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ RTMP重新绑定失败: " + e.getMessage());
                }
            }
        };
        
        // 延迟300ms后实际执行
        rebindHandler.postDelayed(rtmpRebindDebounceTask, 300);
        Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [rebind防抖] 已安排 300ms 后执行");
    }
    
    /**
     * 解绑副频道远程视频（RTC）
     * RTMP副频道由播放器自行管理视图，仅在RTC模式下需要解绑
     */
    private void unbindSecondaryRemoteVideo() {
        // unbindSecondaryRemoteVideo stops at the first missing piece: PlayerManager, a mode other
        // than 4 or 5, a positive uid, then ChannelManager. Exceptions are logged.
        try {
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 开始解绑副频道远程视频");
            
            // 1. 获取PlayerManager实例
            PlayerManager playerManager = PlayerManager.getInstance();
            
            if (playerManager == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ PlayerManager为空");
                return;
            }
            
            // 2. 检查当前播放模式
            int currentPlayMode = playerManager.getCurrentPlayMode();
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 当前播放模式: " + currentPlayMode);
            
            // 播放模式4、5下不需要解绑，播放器自行管理视图
            if (currentPlayMode == 5 || currentPlayMode == 4) {
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 RTMP副频道模式，RTMP播放器自行管理视图，跳过RTC解绑");
                return;
            }
            
            // 3. 获取副频道的远程用户UID
            int targetUid2 = playerManager.getDstTargetRemoteUid2();
            // A uid of 0 or below ends the method without calling ChannelManager.
            if (targetUid2 <= 0) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 副频道targetUid无效: " + targetUid2 + "，当前模式: " + currentPlayMode);
                return;
            }
            
            // 4. 获取ChannelManager实例并调用解绑
            ChannelManager channelManager = ChannelManager.getInstance();
            
            if (channelManager == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ ChannelManager为空");
                return;
            }
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 调用ChannelManager.unbindSecondaryRemoteVideo - UID: " + targetUid2);
            channelManager.unbindSecondaryRemoteVideo(targetUid2);
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 副频道远程视频解绑调用完成");
            
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] ❌ 解绑副频道远程视频失败", e);
        }
    }
    
    /**
     * 重新绑定主频道RTC远程视频
     * 
     * 使用已存在的TextureView，只重新调用绑定接口，无需重新创建视图
     */
    private void rebindMainRtcVideo() {
        // rebindMainRtcVideo goes ahead when either the current play mode or the session state is
        // 1, 3 or 4. Then it needs an existing, available TextureView and a positive uid.
        try {
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 开始重新绑定主频道RTC远程视频");
            
            // 1. 获取PlayerManager实例
            PlayerManager playerManager = PlayerManager.getInstance();
            
            if (playerManager == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ PlayerManager为空，无法重新绑定");
                return;
            }
            
            // 2. 检查播放模式和目标模式
            int currentPlayMode = playerManager.getCurrentPlayMode();
            int currentSessionMode = playerManager.getSessionState();
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 当前playMode: " + currentPlayMode + ", 目标: " + currentSessionMode);
            
            // 当前或目标模式为1、3、4时执行
            boolean isRtcInPlayMode = (currentPlayMode == 1 || currentPlayMode == 3 || currentPlayMode == 4);
            // For example, a current mode of 2 with a session state of 3 still rebinds, because
            // only one of the two values has to match.
            boolean isRtcInSessionMode = (currentSessionMode == 1 || currentSessionMode == 3 || currentSessionMode == 4);
            
            if (!isRtcInPlayMode && !isRtcInSessionMode) {
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 非RTC主频道模式，跳过重新绑定");
                return;
            }
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 检测到RTC主频道模式，执行重新绑定");
            
            // 3. 确保TextureView存在
            if (textureView == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ TextureView为空");
                return;
            }
            
            // 4. 检查Surface是否可用
            if (!textureView.isAvailable()) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ TextureView Surface未准备好");
                return;
            }
            
            // 5. 主频道目标UID
            int targetUid = playerManager.getSessionMode();
            // The main target uid is taken from getSessionMode and must be positive. Otherwise
            // nothing is bound.
            if (targetUid <= 0) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 主频道targetUid无效: " + targetUid);
                return;
            }
            
            // 6. 获取ChannelManager实例并调用绑定
            ChannelManager channelManager = ChannelManager.getInstance();
            
            if (channelManager == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ ChannelManager为空");
                return;
            }
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 调用ChannelManager.setupRemoteVideo - UID: " + targetUid + ", TextureView: " + Integer.toHexString(textureView.hashCode()));
            // The TextureView passed in is the existing one, so no view is created and the rebind
            // reuses its available surface.
            channelManager.bindRemoteVideo(textureView, true, targetUid);
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 主频道RTC远程视频重新绑定调用完成");
            
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] ❌ 重新绑定主频道RTC远程视频失败", e);
        }
    }
    
    /**
     * 重新绑定主频道RTC视图 - 用于布局切换场景
     * 
     * 确保TextureView可见后重新绑定，让SDK感知尺寸变化
     */
    private void rebindMainRtcView() {
        // rebindMainRtcView has the same checks as rebindMainRtcVideo, but it also forces the
        // TextureView to VISIBLE before binding.
        try {
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 开始重新绑定主频道RTC视图");
            
            // 1. 获取PlayerManager实例
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ PlayerManager为空，无法重新绑定");
                return;
            }
            
            // 2. 检查播放模式和目标模式
            int currentPlayMode = playerManager.getCurrentPlayMode();
            int currentSessionMode = playerManager.getSessionState();
            
            boolean isRtcInPlayMode = (currentPlayMode == 1 || currentPlayMode == 3 || currentPlayMode == 4);
            boolean isRtcInSessionMode = (currentSessionMode == 1 || currentSessionMode == 3 || currentSessionMode == 4);
            
            if (!isRtcInPlayMode && !isRtcInSessionMode) {
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 非RTC主频道模式(当前:" + currentPlayMode + ", 目标:" + currentSessionMode + ")，跳过重新绑定");
                return;
            }
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 检测到RTC主频道模式(当前:" + currentPlayMode + ", 目标:" + currentSessionMode + ")，执行重新绑定");
            
            // 3. 确保TextureView存在
            if (textureView == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ TextureView为空");
                return;
            }
            
            // 4. 检查Surface是否可用
            if (!textureView.isAvailable()) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ TextureView Surface未准备好");
                return;
            }
            
            // 5. 确保TextureView可见
            if (textureView.getVisibility() != View.VISIBLE) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ TextureView不可见，设置为VISIBLE");
                textureView.setVisibility(View.VISIBLE);
            }
            
            // 6. 重新绑定到SDK
            int targetUid = playerManager.getSessionMode();
            if (targetUid <= 0) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 主频道targetUid无效: " + targetUid);
                return;
            }
            
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ ChannelManager为空");
                return;
            }
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 调用ChannelManager.setupRemoteVideo - UID: " + targetUid + ", TextureView: " + Integer.toHexString(textureView.hashCode()));
            channelManager.bindRemoteVideo(textureView, true, targetUid);
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 主频道RTC视图重新绑定调用完成");
            
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] ❌ 重新绑定主频道RTC视图失败", e);
        }
    }
    
    /**
     * 重新绑定主频道RTMP视图 - 用于布局切换场景
     * 
     * 确保cloudVideoView存在且可见后，交给PlayerManager重新绑定
     */
    private void rebindMainRtmpView() {
        // rebindMainRtmpView uses modes 2, 5 and 6 for either the current play mode or the session
        // state, and hands cloudVideoView to PlayerManager.
        try {
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 开始重新绑定主频道RTMP视图");
            
            // 1. 获取PlayerManager实例
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ PlayerManager为空，无法重新绑定");
                return;
            }
            
            // 2. 检查播放模式和目标模式（2、5、6）
            int currentPlayMode = playerManager.getCurrentPlayMode();
            int currentSessionMode = playerManager.getSessionState();
            
            boolean isRtmpInPlayMode = (currentPlayMode == 2 || currentPlayMode == 5 || currentPlayMode == 6);
            boolean isRtmpInSessionMode = (currentSessionMode == 2 || currentSessionMode == 5 || currentSessionMode == 6);
            
            if (!isRtmpInPlayMode && !isRtmpInSessionMode) {
                Logger.debug("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 非RTMP主频道模式(当前:" + currentPlayMode + ", 目标:" + currentSessionMode + ")，跳过重新绑定");
                return;
            }
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 检测到RTMP主频道模式(当前:" + currentPlayMode + ", 目标:" + currentSessionMode + ")，执行重新绑定");
            
            // 3. 确保FrameLayout（cloudVideoView）存在
            if (cloudVideoView == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ FrameLayout为空，尝试创建");
                // On the main looper this creates the view synchronously. Off it, the creation is
                // only posted, and the second check below then returns.
                ensureCloudVideoView();
            }
            
            if (cloudVideoView == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 创建FrameLayout失败");
                return;
            }
            
            // 4. 确保可见
            if (cloudVideoView.getVisibility() != View.VISIBLE) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ FrameLayout不可见，设置为VISIBLE");
                cloudVideoView.setVisibility(View.VISIBLE);
            }
            
            // 5. 重新绑定到PlayerManager
            playerManager.rebindPrimaryRtmpPlayerView(cloudVideoView);
            // The RTMP view is forced VISIBLE before rebindPrimaryRtmpPlayerView is called.
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 主频道RTMP视图重新绑定调用完成");
            
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] ❌ 重新绑定主频道RTMP视图失败", e);
        }
    }
    
    /**
     * 重新绑定副频道远程视频
     * 
     * - 播放模式4、5：转为重新绑定副频道RTMP视图
     * - 副频道targetUid无效且播放模式为0~2：每隔1秒重试，最多3次
     * - Surface未准备好：每隔200ms重试，最多3次
     */
    private void rebindSecondaryRemoteVideo() {
        // rebindSecondaryRemoteVideo runs from the 300 ms layout task, from the
        // secondaryChannelReady event and from its own retries. It sends modes 4 and 5 to the RTMP
        // rebind and binds RTC otherwise.
        try {
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 rebindSecondaryRemoteVideo开始（强制日志）");
            
            // 1. 获取PlayerManager实例
            PlayerManager playerManager = PlayerManager.getInstance();
            
            if (playerManager == null) {
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ PlayerManager为空，无法rebind");
                return;
            }
            
            // 2. 检查当前播放模式
            int currentPlayMode = playerManager.getCurrentPlayMode();
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 当前播放模式: " + currentPlayMode);
            
            // 播放模式4、5下由RTMP播放器管理视图
            if (currentPlayMode == 5 || currentPlayMode == 4) {
                // Modes 4 and 5 skip every uid and surface check. rebindSecondaryRtmpView applies
                // its own visibility and layout checks.
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 RTMP副频道模式，调用rebindSecondaryRtmpView");
                rebindSecondaryRtmpView(playerManager);
                return;
            }
            
            int targetUid2 = playerManager.getDstTargetRemoteUid2();
            
            // 检查targetUid是否有效
            if (targetUid2 <= 0) {
                // An invalid uid is retried only in modes 0, 1 and 2. Every other mode returns
                // without rescheduling.
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 副频道targetUid无效: " + targetUid2 + "，当前模式: " + currentPlayMode);
                
                if (currentPlayMode != 0 && currentPlayMode != 1 && currentPlayMode != 2) {
                    if (currentPlayMode == 2) {
                        Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 单RTMP模式但触发了副频道绑定，可能是PK升级中，尝试RTMP绑定");
                        rebindSecondaryRtmpView(playerManager);
                    }
                    return;
                }
                
                // 检查重试次数，避免无限重试
                if (++rebindRetryCount > 3) {
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ [PK升级重试] 已重试3次，仍是非PK模式(playMode=" + currentPlayMode + ")，停止重试");
                    Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 这可能是一个非PK房间，不需要副频道绑定");
                    rebindRetryCount = 0;  // 重置计数
                    return;
                }
                
                // The counter is incremented before the comparison. Calls 1 to 3 each schedule a
                // retry one second later, and the fourth call resets the counter to 0 and stops,
                // so there are at most four attempts.
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 playMode=" + currentPlayMode + "（非PK），可能PK正在升级中");
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 延迟1秒后重试rebind，等待PK数据准备 (第" + rebindRetryCount + "/3次)");
                
                // 延迟1秒后重新检查，给PK升级留出时间
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 延迟重试rebind开始");
                        rebindSecondaryRemoteVideo();
                    }
                }, 1000);
                return;
            }
            
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ✅ targetUid检查通过: " + targetUid2);
            
            // A valid uid resets the counter, so a later failure starts again from zero.
            if (rebindRetryCount > 0) {
                Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ PK升级成功，重置重试计数器(was " + rebindRetryCount + ")");
                rebindRetryCount = 0;
            }
            
            // 3. 确保TextureView存在
            if (textureView == null) {
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ TextureView为空，无法rebind");
                return;
            }
            
            // 4. 检查Surface是否可用
            if (!textureView.isAvailable()) {
                // A TextureView without an available surface is polled instead of bound. The
                // retries call rebindSecondaryRtcInternal directly, so they do not recheck the
                // mode.
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ TextureView Surface未准备好，安排延迟重试");
                
                // 记录TextureView当前状态用于诊断
                boolean isAttached = textureView.isAttachedToWindow();
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 TextureView状态: isAttached=" + isAttached);
                
                // 每隔200ms重新检查Surface，最多3次
                mainHandler.postDelayed(new Runnable() {
                    // The count lives in this anonymous runnable, which reposts itself. Checks run
                    // at 200, 400 and 600 ms, and the third failure gives up.
                    private int attemptCount = 0;
                    private final int MAX_ATTEMPTS = 3;
                    
                    @Override
                    public void run() {
                        attemptCount++;
                        if (textureView != null && textureView.isAvailable()) {
                            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 延迟重试第" + attemptCount + "次：Surface已准备好，执行rebind");
                            rebindSecondaryRtcInternal();
                        } else if (attemptCount < MAX_ATTEMPTS) {
                            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 延迟重试第" + attemptCount + "次：Surface仍未准备好，继续等待");
                            mainHandler.postDelayed(this, 200);
                        } else {
                            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ 延迟重试3次后Surface仍未准备好，放弃rebind");
                        }
                    }
                }, 200);
                return;
            }
            
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ✅ TextureView Surface检查通过");
            
            // 5. 直接绑定到SDK
            rebindSecondaryRtcInternal();
            
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] ❌ 重新绑定副频道远程视频失败", e);
        }
    }
    
    /**
     * 副频道rebind内部方法（真正的绑定逻辑）
     */
    private void rebindSecondaryRtcInternal() {
        try {
            // rebindSecondaryRtcInternal is reached only after a caller has found textureView
            // non-null and available. It rereads the uid, since the value may have changed during
            // the delays.
            PlayerManager playerManager = PlayerManager.getInstance();
            
            if (playerManager == null) {
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ rebindInternal: PlayerManager为空");
                return;
            }
            
            int targetUid2 = playerManager.getDstTargetRemoteUid2();
            if (targetUid2 <= 0) {
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ rebindInternal: targetUid无效: " + targetUid2);
                return;
            }
            
            ChannelManager channelManager = ChannelManager.getInstance();
            
            if (channelManager == null) {
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ rebindInternal: ChannelManager为空");
                return;
            }
            
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 调用ChannelManager.rebindSecondaryRemoteVideo - UID: " + targetUid2 + ", TextureView: " + Integer.toHexString(textureView.hashCode()));
            // The existing TextureView is handed over again with the current secondary uid. No new
            // view or surface is created.
            channelManager.rebindRemoteVideo(textureView, targetUid2);
            
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ✅ rebindSecondaryRemoteVideoInternal调用完成");
            
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] ❌ rebindSecondaryRemoteVideoInternal失败", e);
        }
    }
    
    /**
     * 重新绑定副频道RTMP视图
     * 仅对可见且布局为RIGHT_HALF的副频道槽位执行
     */
    private void rebindSecondaryRtmpView(PlayerManager playerManager) {
        // rebindSecondaryRtmpView requires the slot to be visible and in RIGHT_HALF. A sub_ slot
        // in LEFT_HALF or FULL_SCREEN is skipped even in modes 4 and 5.
        try {
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 开始重新绑定副频道RTMP视图");

            // 检查是否为活跃副频道
            if (!isVisible) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 槽位不可见(isVisible=false)，跳过副频道RTMP rebind");
                return;
            }
            
            if (layoutMode != LayoutMode.RIGHT_HALF) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ 布局模式不是RIGHT_HALF(当前:" + layoutMode + ")，跳过副频道RTMP rebind");
                return;
            }
            
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 活跃副频道槽位检查通过，继续执行rebind");

            // 1. 确保FrameLayout（cloudVideoView）存在
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 rebind前CloudVideoView状态: " + (cloudVideoView != null ? "存在" : "null"));
            
            // Creation here is synchronous only on the main looper. The second null check covers a
            // call from another thread, where the creation is only posted.
            if (cloudVideoView == null) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ FrameLayout为空，尝试创建");
                ensureCloudVideoView();
            }
            
            if (cloudVideoView == null) {
                Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ❌ 创建FrameLayout失败，无法绑定");
                return;
            }
            
            // 2. 确保可见
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 CloudVideoView详情:");
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "]   - visibility: " + cloudVideoView.getVisibility() + " (" + "0=VISIBLE, 4=INVISIBLE, 8=GONE)");
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "]   - alpha: " + cloudVideoView.getAlpha());
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "]   - parent: " + (cloudVideoView.getParent() != null ? "存在" : "null"));
            
            if (cloudVideoView.getVisibility() != View.VISIBLE) {
                Logger.warn("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ FrameLayout不可见，设置为VISIBLE");
                cloudVideoView.setVisibility(View.VISIBLE);
            }
            
            // 3. 重新绑定到PlayerManager
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] 🔗 调用PlayerManager.rebindSecondaryRtmpPlayerView");
            // The RTMP view is forced VISIBLE before PlayerManager rebinds the secondary player to
            // it.
            playerManager.rebindSecondaryRtmpPlayerView(cloudVideoView);
            Logger.force("PKV2-VideoViewSlot", "[" + slotId + "] ✅ 副频道RTMP视图重新绑定调用完成");
            
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewSlot", "[" + slotId + "] ❌ 重新绑定副频道RTMP视图失败", e);
        }
    }
    
    /**
     * 重建TextureView
     * 
     * 1. 移除旧的TextureView
     * 2. 重新创建新的TextureView
     * 3. 重置首帧状态，容器alpha置0等待新的首帧
     */
    public void recreateTextureView() {
        // recreateTextureView replaces the TextureView with a new one and puts the slot back into
        // the waiting state. The old surface stays referenced until the new view reports its own.
        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 [2025-12-28修复] 开始重新创建TextureView");
        
        // 1. 移除旧的TextureView
        if (textureView != null) {
            // Removing the view from the container detaches it. The surface listener then decides
            // through onSurfaceTextureDestroyed whether its surface is released at once.
            container.removeView(textureView);
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 已移除旧的TextureView: hashCode=" + Integer.toHexString(textureView.hashCode()));
            textureView = null;
        }
        
        // 2. 重新创建新的TextureView
        ensureTextureView();
        
        // 3. 确保新TextureView可见
        if (textureView != null) {
            // ensureTextureView already sets VISIBLE. This repeat only matters if creation ran
            // synchronously, and it is skipped when creation was posted from another thread.
            textureView.setVisibility(View.VISIBLE);
            Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 已创建新的TextureView: hashCode=" + Integer.toHexString(textureView.hashCode()));
        }
        
        // 4. 重置首帧状态，等待新Surface就绪
        hasFirstFrame = false;
        pendingVisible = true;
        // Alpha drops to 0 even for a hidden slot. For a visible slot, the new TextureView's first
        // frame update raises it back to 1 through the surface listener.
        container.setAlpha(0.0f);
        
        Logger.info("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 已重置首帧状态，等待新的首帧到达");
    }
}
